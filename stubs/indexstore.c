/*
 * Stand-in for libIndexStore, which ships only inside Swift and Apple toolchains: the functions
 * that IndexStoreLibrary binds, with their C shapes, over a plain text store of its own.
 * Fields are tab-separated, numbers decimal; a directory without units/ holds no store.
 *   units/<unit name>      main file, provider version, system flag (0/1), then one line a
 *                          dependency: kind (2: record), system flag, name, file path
 *   records/<record name>  one line an occurrence: line, column, roles, symbol kind, USR, name
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    const char *data;
    size_t length;
} indexstore_string_ref_t;

struct dependency {
    int kind;
    bool system;
    char *name;
    char *path;
};

struct unit_reader {
    char *text;
    char *main_file;
    char *provider_version;
    bool system;
    size_t count;
    struct dependency dependencies[];
};

/* An occurrence is its own symbol handle too. */
struct occurrence {
    unsigned line;
    unsigned column;
    uint64_t roles;
    int kind;
    char *usr;
    char *name;
};

struct record_reader {
    char *text;
    size_t count;
    struct occurrence occurrences[];
};

static indexstore_string_ref_t string_ref(const char *value) {
    return (indexstore_string_ref_t){value, strlen(value)};
}

/* An error handle is its message, made from format and argument. */
static void *fail(char **error, const char *format, const char *argument) {
    if (error != NULL && asprintf(error, format, argument) < 0) *error = NULL;
    return NULL;
}

/* The next field up to delimiter, or "" past the end. */
static char *field(char **cursor, const char *delimiter) {
    char *value = strsep(cursor, delimiter);
    return value != NULL ? value : "";
}

/* The whole of <store>/<folder>/<name>, or NULL when there is no such file. */
static char *read_file(const char *store, const char *folder, const char *name) {
    char *path, *text = NULL;
    size_t size = 0;
    if (asprintf(&path, "%s/%s/%s", store, folder, name) < 0) return NULL;
    FILE *file = fopen(path, "r");
    free(path);
    if (file == NULL) return NULL;
    if (getdelim(&text, &size, '\0', file) < 0) {
        free(text);
        text = strdup("");
    }
    fclose(file);
    return text;
}

/* How many lines text may hold, to size the array of its entries. */
static size_t line_count(const char *text) {
    size_t count = 1;
    for (; *text != '\0'; text++) count += *text == '\n';
    return count;
}

const char *indexstore_error_get_description(char *error) {
    return error;
}

void indexstore_error_dispose(char *error) {
    free(error);
}

/* The store handle is its path. */
char *indexstore_store_create(const char *store_path, char **error) {
    char *units;
    struct stat info;
    if (asprintf(&units, "%s/units", store_path) < 0) return NULL;
    bool found = stat(units, &info) == 0 && S_ISDIR(info.st_mode);
    free(units);
    return found ? strdup(store_path) : fail(error, "no index store at %s", store_path);
}

void indexstore_store_dispose(char *store) {
    free(store);
}

static int visible(const struct dirent *entry) {
    return entry->d_name[0] != '.';
}

bool indexstore_store_units_apply_f(
    const char *store, unsigned sorted, void *context, bool (*applier)(void *, indexstore_string_ref_t)) {
    char *units;
    struct dirent **entries;
    if (asprintf(&units, "%s/units", store) < 0) return false;
    int count = scandir(units, &entries, visible, sorted ? alphasort : NULL);
    free(units);
    if (count < 0) return false;
    bool going = true;
    for (int i = 0; i < count; i++) {
        if (going) going = applier(context, string_ref(entries[i]->d_name));
        free(entries[i]);
    }
    free(entries);
    return going;
}

struct unit_reader *indexstore_unit_reader_create(const char *store, const char *unit_name, char **error) {
    char *text = read_file(store, "units", unit_name);
    if (text == NULL) return fail(error, "no unit named %s", unit_name);
    struct unit_reader *reader = calloc(1, sizeof *reader + line_count(text) * sizeof(struct dependency));
    char *cursor = text;
    reader->text = text;
    reader->main_file = field(&cursor, "\n");
    reader->provider_version = field(&cursor, "\n");
    reader->system = atoi(field(&cursor, "\n")) != 0;
    for (char *line; (line = strsep(&cursor, "\n")) != NULL;) {
        if (*line == '\0') continue;
        struct dependency *dependency = &reader->dependencies[reader->count++];
        dependency->kind = atoi(field(&line, "\t"));
        dependency->system = atoi(field(&line, "\t")) != 0;
        dependency->name = field(&line, "\t");
        dependency->path = field(&line, "\t");
    }
    return reader;
}

void indexstore_unit_reader_dispose(struct unit_reader *reader) {
    free(reader->text);
    free(reader);
}

bool indexstore_unit_reader_is_system_unit(struct unit_reader *reader) {
    return reader->system;
}

indexstore_string_ref_t indexstore_unit_reader_get_main_file(struct unit_reader *reader) {
    return string_ref(reader->main_file);
}

indexstore_string_ref_t indexstore_unit_reader_get_provider_version(struct unit_reader *reader) {
    return string_ref(reader->provider_version);
}

bool indexstore_unit_reader_dependencies_apply_f(
    struct unit_reader *reader, void *context, bool (*applier)(void *, struct dependency *)) {
    for (size_t i = 0; i < reader->count; i++) {
        if (!applier(context, &reader->dependencies[i])) return false;
    }
    return true;
}

int indexstore_unit_dependency_get_kind(struct dependency *dependency) {
    return dependency->kind;
}

bool indexstore_unit_dependency_is_system(struct dependency *dependency) {
    return dependency->system;
}

indexstore_string_ref_t indexstore_unit_dependency_get_filepath(struct dependency *dependency) {
    return string_ref(dependency->path);
}

indexstore_string_ref_t indexstore_unit_dependency_get_name(struct dependency *dependency) {
    return string_ref(dependency->name);
}

struct record_reader *indexstore_record_reader_create(const char *store, const char *record_name, char **error) {
    char *text = read_file(store, "records", record_name);
    if (text == NULL) return fail(error, "no record named %s", record_name);
    struct record_reader *reader = calloc(1, sizeof *reader + line_count(text) * sizeof(struct occurrence));
    char *cursor = text;
    reader->text = text;
    for (char *line; (line = strsep(&cursor, "\n")) != NULL;) {
        if (*line == '\0') continue;
        struct occurrence *occurrence = &reader->occurrences[reader->count++];
        occurrence->line = strtoul(field(&line, "\t"), NULL, 10);
        occurrence->column = strtoul(field(&line, "\t"), NULL, 10);
        occurrence->roles = strtoull(field(&line, "\t"), NULL, 10);
        occurrence->kind = atoi(field(&line, "\t"));
        occurrence->usr = field(&line, "\t");
        occurrence->name = field(&line, "\t");
    }
    return reader;
}

void indexstore_record_reader_dispose(struct record_reader *reader) {
    free(reader->text);
    free(reader);
}

bool indexstore_record_reader_occurrences_apply_f(
    struct record_reader *reader, void *context, bool (*applier)(void *, struct occurrence *)) {
    for (size_t i = 0; i < reader->count; i++) {
        if (!applier(context, &reader->occurrences[i])) return false;
    }
    return true;
}

struct occurrence *indexstore_occurrence_get_symbol(struct occurrence *occurrence) {
    return occurrence;
}

uint64_t indexstore_occurrence_get_roles(struct occurrence *occurrence) {
    return occurrence->roles;
}

void indexstore_occurrence_get_line_col(struct occurrence *occurrence, unsigned *line, unsigned *column) {
    *line = occurrence->line;
    *column = occurrence->column;
}

int indexstore_symbol_get_kind(struct occurrence *symbol) {
    return symbol->kind;
}

indexstore_string_ref_t indexstore_symbol_get_name(struct occurrence *symbol) {
    return string_ref(symbol->name);
}

indexstore_string_ref_t indexstore_symbol_get_usr(struct occurrence *symbol) {
    return string_ref(symbol->usr);
}
