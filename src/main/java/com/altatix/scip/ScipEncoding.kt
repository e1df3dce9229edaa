package com.altatix.scip

/** How a document's character positions are counted, with SCIP's PositionEncoding number. */
enum class ScipEncoding(val value: Int) {
    // UTF8CodeUnitOffsetFromLineStart: columns count UTF-8 bytes from the line start.
    UTF8(1),
}
