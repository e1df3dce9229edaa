package support

/** Which libIndexStore symbol kinds (`indexstore_symbol_kind_t`) become SCIP occurrences. */
object IndexableKinds {

    private const val KIND_UNKNOWN = 0
    private const val KIND_COMMENT_TAG = 1000

    fun isIndexable(kind: Int): Boolean = kind != KIND_UNKNOWN && kind != KIND_COMMENT_TAG
}
