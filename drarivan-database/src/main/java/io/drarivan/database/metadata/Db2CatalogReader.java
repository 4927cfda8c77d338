/*
 * Reads Db2 schema metadata over JDBC with catalog queries, trying each kind of question against a
 * fixed list of alternative queries until one returns rows. Each public reader passes its queries,
 * an empty-container factory and a row reader to askInTurn, which prepares each statement, binds
 * the schema when the text has a placeholder, and keeps the first non-empty answer. Rows are
 * grouped in insertion-ordered maps keyed by table and object name, then turned into unmodifiable
 * lists of info records. Constraints are built in stages: key columns, then the parent table of
 * each foreign key, then the parent columns, with CHECK rows appended last. Catalog listing is
 * handed to the JDBC reader given to the constructor.
 */
package io.drarivan.database.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.drarivan.database.metadata.ConstraintInfo.ConstraintType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads IBM Db2 metadata from the system catalog. Each question is asked of
 * the SYSCAT views first and, when those refuse or return nothing, of the
 * SYSIBM tables and the SQT catalog views in turn. Refusals are logged
 * rather than swallowed.
 */
public final class Db2CatalogReader implements MetadataReader {
    /**
     * Receives the warnings written when every query for a question was refused, and the debug
     * lines for refusals and empty runs.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Db2CatalogReader.class);

    /**
     * First choice for schemas. It has no placeholder, so askInTurn binds nothing and the null
     * schema that schemas() passes is never used.
     */
    private static final String SCHEMAS =
            """
            SELECT SCHEMANAME, OWNER
            FROM SYSCAT.SCHEMATA
            ORDER BY SCHEMANAME
            """;

    /**
     * CARD comes back as -1 when no row count is known; tables() turns any negative count into
     * null.
     */
    private static final String TABLES =
            """
            SELECT TABSCHEMA, TABNAME, TYPE, REMARKS, CARD
            FROM SYSCAT.TABLES
            WHERE TABSCHEMA = ?
            ORDER BY TABNAME
            """;

    /**
     * DEFAULT and IDENTITY are quoted and aliased so every column query exposes the same
     * COLDEFAULT and ISIDENTITY labels to readColumn. SYSCAT COLNO is zero-based, and readColumn
     * adds one.
     */
    private static final String COLUMNS =
            """
            SELECT TABNAME, COLNAME, COLNO, TYPENAME, LENGTH, SCALE,
                   NULLS, "DEFAULT" AS COLDEFAULT, "IDENTITY" AS ISIDENTITY, REMARKS
            FROM SYSCAT.COLUMNS
            WHERE TABSCHEMA = ?
            ORDER BY TABNAME, COLNO
            """;

    /** One row per index column. */
    private static final String INDEXES =
            """
            SELECT i.INDNAME, i.TABNAME, i.UNIQUERULE, c.COLNAME, c.COLSEQ
            FROM SYSCAT.INDEXES i
            JOIN SYSCAT.INDEXCOLUSE c
              ON c.INDSCHEMA = i.INDSCHEMA AND c.INDNAME = i.INDNAME
            WHERE i.TABSCHEMA = ?
            ORDER BY i.TABNAME, i.INDNAME, c.COLSEQ
            """;

    /**
     * Key columns of each table constraint. For a foreign key these are the
     * referencing columns; the referenced side is read separately.
     */
    private static final String KEY_CONSTRAINTS =
            """
            SELECT t.CONSTNAME, t.TABNAME, t.TYPE, k.COLNAME, k.COLSEQ
            FROM SYSCAT.TABCONST t
            JOIN SYSCAT.KEYCOLUSE k
              ON k.CONSTNAME = t.CONSTNAME AND k.TABSCHEMA = t.TABSCHEMA
             AND k.TABNAME = t.TABNAME
            WHERE t.TABSCHEMA = ?
            ORDER BY t.TABNAME, t.CONSTNAME, k.COLSEQ
            """;

    /**
     * Gives the parent table of each foreign key, one row per constraint, keyed in constraints()
     * by child table and constraint name.
     */
    private static final String FOREIGN_KEY_TARGETS =
            """
            SELECT CONSTNAME, TABNAME, REFTABSCHEMA, REFTABNAME
            FROM SYSCAT.REFERENCES
            WHERE TABSCHEMA = ?
            """;

    /** The parent half of each foreign key. */
    private static final String FOREIGN_KEY_TARGET_COLUMNS =
            """
            SELECT r.CONSTNAME, r.TABNAME, k.COLNAME AS REFCOLNAME
            FROM SYSCAT.REFERENCES r
            JOIN SYSCAT.KEYCOLUSE k
              ON k.CONSTNAME = r.REFKEYNAME
             AND k.TABSCHEMA = r.REFTABSCHEMA
             AND k.TABNAME = r.REFTABNAME
            WHERE r.TABSCHEMA = ?
            ORDER BY r.CONSTNAME, k.COLSEQ
            """;

    /** The definition text CHECK expressions live in. */
    private static final String CHECKS =
            """
            SELECT CONSTNAME, TABNAME, TEXT
            FROM SYSCAT.CHECKS
            WHERE TABSCHEMA = ?
            ORDER BY TABNAME, CONSTNAME
            """;

    /**
     * ROUTINETYPE is read in routines(), where only F counts as a function.
     */
    private static final String ROUTINES =
            """
            SELECT ROUTINENAME, ROUTINETYPE, REMARKS
            FROM SYSCAT.ROUTINES
            WHERE ROUTINESCHEMA = ?
            ORDER BY ROUTINENAME
            """;

    /**
     * The INCREMENT value is read with getLong, so an SQL NULL would come back as 0.
     */
    private static final String SEQUENCES =
            """
            SELECT SEQNAME, INCREMENT
            FROM SYSCAT.SEQUENCES
            WHERE SEQSCHEMA = ?
            ORDER BY SEQNAME
            """;

    /**
     * TRIGTIME and TRIGEVENT are single-letter codes that triggerTiming and triggerEvent spell
     * out.
     */
    private static final String TRIGGERS =
            """
            SELECT TRIGNAME, TABNAME, TRIGTIME, TRIGEVENT
            FROM SYSCAT.TRIGGERS
            WHERE TRIGSCHEMA = ?
            ORDER BY TRIGNAME
            """;

    /** Fallback for a Db2 whose SYSCAT views cannot be read. */
    private static final String SCHEMAS_SYSIBM =
            """
            SELECT DISTINCT CREATOR AS SCHEMANAME, CREATOR AS OWNER
            FROM SYSIBM.SYSTABLES
            ORDER BY 1
            """;

    /**
     * CREATOR serves as the schema here. TYPE, REMARKS and CARD keep their SYSCAT labels, so the
     * tables() row reader works unchanged.
     */
    private static final String TABLES_SYSIBM =
            """
            SELECT NAME AS TABNAME, TYPE, REMARKS, CARD
            FROM SYSIBM.SYSTABLES
            WHERE CREATOR = ?
            ORDER BY NAME
            """;

    /** The column default spelled {@code DEFAULTVALUE}. */
    private static final String COLUMNS_SYSIBM_ZOS =
            """
            SELECT TBNAME AS TABNAME, NAME AS COLNAME, COLNO - 1 AS COLNO, COLTYPE AS TYPENAME,
                   LENGTH, SCALE, NULLS, DEFAULTVALUE AS COLDEFAULT, REMARKS
            FROM SYSIBM.SYSCOLUMNS
            WHERE TBCREATOR = ?
            ORDER BY TBNAME, COLNO
            """;

    /** The column default under its quoted name {@code "DEFAULT"}. */
    private static final String COLUMNS_SYSIBM =
            """
            SELECT TBNAME AS TABNAME, NAME AS COLNAME, COLNO, COLTYPE AS TYPENAME,
                   LENGTH, SCALE, NULLS, "DEFAULT" AS COLDEFAULT, REMARKS
            FROM SYSIBM.SYSCOLUMNS
            WHERE TBCREATOR = ?
            ORDER BY TBNAME, COLNO
            """;

    /** Without a default column, for catalogs that accept neither spelling. */
    private static final String COLUMNS_SYSIBM_PLAIN =
            """
            SELECT TBNAME AS TABNAME, NAME AS COLNAME, COLNO, COLTYPE AS TYPENAME,
                   LENGTH, SCALE, NULLS, REMARKS
            FROM SYSIBM.SYSCOLUMNS
            WHERE TBCREATOR = ?
            ORDER BY TBNAME, COLNO
            """;

    /**
     * Ordered by index name alone, so indexes() returns indexes in name order rather than grouped
     * by table as the SYSCAT query does.
     */
    private static final String INDEXES_SYSIBM =
            """
            SELECT i.NAME AS INDNAME, i.TBNAME AS TABNAME, i.UNIQUERULE,
                   k.COLNAME, k.COLSEQ, k.ORDERING
            FROM SYSIBM.SYSINDEXES i
            JOIN SYSIBM.SYSKEYS k
              ON k.IXNAME = i.NAME AND k.IXCREATOR = i.CREATOR
            WHERE i.TBCREATOR = ?
            ORDER BY i.NAME, k.COLSEQ
            """;

    /**
     * One row per foreign-key column. constraints() reads it both for the child columns and,
     * keeping only the last row per key, for the parent table.
     */
    private static final String FOREIGN_KEYS_SYSIBM =
            """
            SELECT a.RELNAME AS CONSTNAME, a.TBNAME AS TABNAME, b.COLNAME,
                   a.REFTBNAME AS REFTABNAME, a.REFTBCREATOR AS REFTABSCHEMA
            FROM SYSIBM.SYSRELS a
            JOIN SYSIBM.SYSFOREIGNKEYS b
              ON a.CREATOR = b.CREATOR AND a.TBNAME = b.TBNAME
             AND a.RELNAME = b.RELNAME
            WHERE a.CREATOR = ?
            ORDER BY a.TBNAME, a.RELNAME, b.COLSEQ
            """;

    /**
     * Second choice for parent columns. It reads the key columns of the index the relationship
     * points at, ordered by that index's COLSEQ.
     */
    private static final String FOREIGN_KEY_TARGET_COLUMNS_INDEX =
            """
            SELECT a.RELNAME AS CONSTNAME, a.TBNAME AS TABNAME, k.COLNAME AS REFCOLNAME
            FROM SYSIBM.SYSRELS a
            JOIN SYSIBM.SYSKEYS k
              ON k.IXNAME = a.IXNAME AND k.IXCREATOR = a.IXOWNER
            WHERE a.CREATOR = ? AND a.IXNAME <> ''
            ORDER BY a.TBNAME, a.RELNAME, k.COLSEQ
            """;

    /** Referenced columns found by matching the parent's key sequence to the foreign key's column sequence. */
    private static final String FOREIGN_KEY_TARGET_COLUMNS_SYSIBM =
            """
            SELECT a.RELNAME AS CONSTNAME, a.TBNAME AS TABNAME, c.NAME AS REFCOLNAME
            FROM SYSIBM.SYSRELS a
            JOIN SYSIBM.SYSFOREIGNKEYS b
              ON a.CREATOR = b.CREATOR AND a.TBNAME = b.TBNAME
             AND a.RELNAME = b.RELNAME
            JOIN SYSIBM.SYSCOLUMNS c
              ON a.REFTBNAME = c.TBNAME AND a.REFTBCREATOR = c.TBCREATOR
             AND c.KEYSEQ = b.COLSEQ
            WHERE a.CREATOR = ?
            ORDER BY a.TBNAME, a.RELNAME, b.COLSEQ
            """;

    /**
     * Non-zero KEYSEQ marks primary-key membership. constraints() names each resulting key after
     * its table with a _PK suffix.
     */
    private static final String PRIMARY_KEYS_SYSIBM =
            """
            SELECT TBNAME AS TABNAME, NAME AS COLNAME, KEYSEQ
            FROM SYSIBM.SYSCOLUMNS
            WHERE TBCREATOR = ? AND KEYSEQ > 0
            ORDER BY TBNAME, KEYSEQ
            """;

    /**
     * KEY_SEQ is used only for ordering, so column order follows the key sequence while the rows
     * keep the same labels as PRIMARY_KEYS_SYSIBM.
     */
    private static final String PRIMARY_KEYS_SQT =
            """
            SELECT TABLE_NAME AS TABNAME, COLUMN_NAME AS COLNAME
            FROM SYSIBM.SQTPRIMARYKEYS
            WHERE TABLE_SCHEM = ?
            ORDER BY TABLE_NAME, KEY_SEQ
            """;

    /**
     * The SYSIBM check table is filtered by TBOWNER, and CHECKCONDITION is aliased to TEXT so the
     * same row reader serves both check queries.
     */
    private static final String CHECKS_SYSIBM =
            """
            SELECT CHECKNAME AS CONSTNAME, TBNAME AS TABNAME,
                   CHECKCONDITION AS TEXT
            FROM SYSIBM.SYSCHECKS
            WHERE TBOWNER = ?
            ORDER BY TBNAME, CHECKNAME
            """;

    /** Columns are aliased to the {@code SYSCAT.ROUTINES} names; the reserved word {@code SCHEMA} is quoted. */
    private static final String ROUTINES_SYSIBM =
            """
            SELECT NAME AS ROUTINENAME, ROUTINETYPE, REMARKS
            FROM SYSIBM.SYSROUTINES
            WHERE "SCHEMA" = ?
            ORDER BY NAME
            """;

    /**
     * Columns are aliased to the SYSCAT.SEQUENCES labels so sequences() reads both queries with
     * one row reader.
     */
    private static final String SEQUENCES_SYSIBM =
            """
            SELECT NAME AS SEQNAME, INCREMENT
            FROM SYSIBM.SYSSEQUENCES
            WHERE "SCHEMA" = ? AND SEQTYPE = 'S'
            ORDER BY NAME
            """;

    /** {@code SEQNO = 1} keeps one row per trigger. */
    private static final String TRIGGERS_SYSIBM =
            """
            SELECT NAME AS TRIGNAME, TBNAME AS TABNAME, TRIGTIME, TRIGEVENT
            FROM SYSIBM.SYSTRIGGERS
            WHERE "SCHEMA" = ? AND SEQNO = 1
            ORDER BY NAME
            """;

    /** The last schema fallbacks, read from the SQT catalog views; neither takes a schema parameter. */
    private static final String SCHEMAS_SQT =
            """
            SELECT DISTINCT TABLE_SCHEM AS SCHEMANAME, TABLE_SCHEM AS OWNER
            FROM SYSIBM.SQTSCHEMAS
            ORDER BY 1
            """;

    /** Used when {@code SQTSCHEMAS} is empty or refused. */
    private static final String SCHEMAS_SQT_TABLES =
            """
            SELECT DISTINCT TABLE_SCHEM AS SCHEMANAME, TABLE_SCHEM AS OWNER
            FROM SYSIBM.SQTTABLES
            ORDER BY 1
            """;

    /** Row counts are not available here, so {@code CARD} is -1. */
    private static final String TABLES_SQT =
            """
            SELECT TABLE_NAME AS TABNAME,
                   CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'T' END AS TYPE,
                   REMARKS, CAST(-1 AS BIGINT) AS CARD
            FROM SYSIBM.SQTTABLES
            WHERE TABLE_SCHEM = ?
            ORDER BY TABLE_NAME
            """;

    /** Ordinals are made zero-based to match {@code COLNO}. */
    private static final String COLUMNS_SQT =
            """
            SELECT TABLE_NAME AS TABNAME, COLUMN_NAME AS COLNAME,
                   ORDINAL_POSITION - 1 AS COLNO, TYPE_NAME AS TYPENAME,
                   COLUMN_SIZE AS LENGTH, DECIMAL_DIGITS AS SCALE,
                   CASE WHEN NULLABLE = 1 THEN 'Y' ELSE 'N' END AS NULLS,
                   COLUMN_DEF AS COLDEFAULT, REMARKS
            FROM SYSIBM.SQTCOLUMNS
            WHERE TABLE_SCHEM = ?
            ORDER BY TABLE_NAME, ORDINAL_POSITION
            """;

    /** {@code NON_UNIQUE} is mapped onto the {@code UNIQUERULE} codes. */
    private static final String INDEXES_SQT =
            """
            SELECT INDEX_NAME AS INDNAME, TABLE_NAME AS TABNAME,
                   CASE WHEN NON_UNIQUE = 0 THEN 'U' ELSE 'D' END AS UNIQUERULE,
                   COLUMN_NAME AS COLNAME
            FROM SYSIBM.SQTSTATISTICS
            WHERE TABLE_SCHEM = ? AND INDEX_NAME IS NOT NULL
            ORDER BY INDEX_NAME, ORDINAL_POSITION
            """;

    /**
     * Carries both halves of each foreign key in one row. It is the last choice for child columns,
     * parent tables and parent columns alike.
     */
    private static final String FOREIGN_KEYS_SQT =
            """
            SELECT FK_NAME AS CONSTNAME, FKTABLE_NAME AS TABNAME,
                   FKCOLUMN_NAME AS COLNAME, PKTABLE_NAME AS REFTABNAME,
                   PKTABLE_SCHEM AS REFTABSCHEMA, PKCOLUMN_NAME AS REFCOLNAME
            FROM SYSIBM.SQTFOREIGNKEYS
            WHERE FKTABLE_SCHEM = ?
            ORDER BY FKTABLE_NAME, FK_NAME, KEY_SEQ
            """;

    /**
     * Used only by catalogs(). Every other question goes to the catalog queries above.
     */
    private final JdbcMetadataReader fallback;

    /**
     * Rejects a null reader at construction, so catalogs() can always delegate.
     */
    public Db2CatalogReader(final JdbcMetadataReader fallback) {
        this.fallback = Objects.requireNonNull(fallback, "fallback");
    }

    @Override
    public String displayName() {
        return "System catalog (SYSCAT)";
    }

    @Override
    public MetadataStrategy strategy() {
        return MetadataStrategy.SYSTEM_CATALOG;
    }

    /**
     * Adds the referenced columns read by {@code sql} for every foreign key
     * that has none in {@code into} yet. A refused query leaves {@code into}
     * unchanged.
     */
    private void completeColumns(final Connection connection, final String schema,
            final Map<String, List<String>> into, final String sql) {
        // Collects into a separate map so that a query refused partway through leaves the caller's
        // map untouched.
        final Map<String, List<String>> extra = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Unlike askInTurn, this binds the first parameter unconditionally, so sql must
            // contain exactly one placeholder for the schema.
            statement.setString(1, schema);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Groups parent column names under the same table-and-constraint key that
                    // constraints() uses to look them up.
                    extra.computeIfAbsent(fkKey(trimmed(rows.getString("TABNAME")),
                                    trimmed(rows.getString("CONSTNAME"))), ignored -> new ArrayList<>())
                            .add(trimmed(rows.getString("REFCOLNAME")));
                }
            }
        } catch (SQLException e) {
            // A refusal only ends this extra pass. The answers already gathered stand.
            LOG.debug("No parent columns from {}: {}", firstLineOf(sql), e.getMessage());
            return;
        }
        // putIfAbsent fills only keys that have no list yet. A foreign key with a partial column
        // list keeps it and gains nothing from this pass.
        extra.forEach(into::putIfAbsent);
    }

    /**
     * Same as the other overload, with notes nobody else reads.
     *
     * @param what the question's name for the log.
     */
    private <T> T askInTurn(final String what, final Connection connection, final String schema,
            final Supplier<T> empty, final Predicate<T> hasContent, final RowReader<T> reader,
            final String... queries) {
        // Passes a fresh list, so refusals and empty runs go only to the log.
        return askInTurn(what, connection, schema, empty, hasContent, reader, new ArrayList<>(), queries);
    }

    /**
     * Runs the queries in turn and returns the first answer that
     * {@code hasContent} accepts; failing that, the last answer that ran,
     * or an empty one if every query was refused. Each attempt fills a fresh
     * container, so a query that fails halfway leaves nothing behind.
     *
     * <p>A warning is logged only when every query was refused; anything
     * else is logged at debug level.</p>
     *
     * @param notes receives the refusals and the empty runs.
     */
    private <T> T askInTurn(final String what, final Connection connection, final String schema,
            final Supplier<T> empty, final Predicate<T> hasContent, final RowReader<T> reader,
            final List<String> notes, final String... queries) {
        // Stays the factory's empty container if every query is refused, which is what the caller
        // then receives.
        T collected = empty.get();
        final List<String> refusals = new ArrayList<>();
        final List<String> silent = new ArrayList<>();
        for (final String sql : queries) {
            // Each query fills its own container, so rows from a query that fails mid-read are
            // dropped, not mixed with the next query's rows.
            final T attempt = empty.get();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Schema-listing queries have no placeholder. Binding a parameter there would
                // fail, so the schema is only set when the text contains a question mark.
                if (sql.contains("?")) {
                    statement.setString(1, schema);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // A SQLException thrown by the row reader, such as a missing column label,
                        // lands in the catch below and counts as a refusal like a failed prepare.
                        reader.read(rows, attempt);
                    }
                }
            } catch (SQLException e) {
                refusals.add(firstLineOf(sql) + " -> " + e.getMessage());
                // A refused query never replaces collected, so an earlier empty run still wins
                // over later refusals.
                continue;
            }
            // Remembered before the content test so that, when no query yields rows, the last
            // query that ran decides the answer.
            collected = attempt;
            if (hasContent.test(attempt)) {
                // Returning here skips the note and log steps below. Refusals from earlier queries
                // are neither copied into notes nor logged once a later query succeeds.
                return attempt;
            }
            silent.add(firstLineOf(sql) + " -> ran, no rows");
        }
        notes.addAll(refusals);
        notes.addAll(silent);
        // Example: with three queries all refused, refusals.size() is 3 and a warning lists them;
        // with one refused and two empty, only a debug line is written.
        if (refusals.size() == queries.length) {
            LOG.warn("Nothing could read the {} of schema {}; every query was refused:\n  {}",
                    what, schema, String.join("\n  ", refusals));
        } else if (!notes.isEmpty()) {
            LOG.debug("Reading the {} of schema {}:\n  {}",
                    what, schema, String.join("\n  ", notes));
        }
        return collected;
    }

    /** The first line of a query, used to name it in log lines. */
    private static String firstLineOf(final String sql) {
        // Stripping first drops the line break after the opening text-block quotes and the
        // trailing one, so the result starts at the SELECT.
        final String line = sql.strip();
        final int newline = line.indexOf('\n');
        // For SCHEMAS this gives "SELECT SCHEMANAME, OWNER ...". A one-line query is returned
        // whole, without the ellipsis.
        return newline < 0 ? line : line.substring(0, newline) + " ...";
    }

    @Override
    public List<CatalogInfo> catalogs(final Connection connection) throws SQLException {
        // Catalog listing is not answered from the Db2 catalog views. It goes straight to the JDBC
        // reader.
        return fallback.catalogs(connection);
    }

    @Override
    public List<SchemaInfo> schemas(final Connection connection, final String catalog) throws SQLException {
        // The null schema is harmless because none of the four schema queries has a placeholder.
        // The two SQT queries run only when SYSCAT and SYSIBM give nothing.
        final List<SchemaInfo> schemas = askInTurn("schemas", connection, null, ArrayList::new, found -> !found.isEmpty(),
                (rows, into) -> into.add(new SchemaInfo(catalog,
                        rows.getString("SCHEMANAME").strip(), trimmed(rows.getString("OWNER")))),
                SCHEMAS, SCHEMAS_SYSIBM, SCHEMAS_SQT, SCHEMAS_SQT_TABLES);
        // Returns an unmodifiable copy, so callers cannot alter the working list.
        return List.copyOf(schemas);
    }

    @Override
    public List<TableInfo> tables(final Connection connection, final String catalog, final String schema) throws SQLException {
        // Receives the refusal and empty-run notes, but only when no table query returned rows,
        // because askInTurn returns before filling notes on success.
        final List<String> notes = new ArrayList<>();
        final Map<String, TableInfo> tables = askInTurn("tables", connection, schema,
                LinkedHashMap::new, found -> !found.isEmpty(),
                (rows, into) -> {
                    // Tables are keyed by trimmed name so the column map built below, keyed the
                    // same way, can be joined by name.
                    final String name = trimmed(rows.getString("TABNAME"));
                    // JDBC getLong returns 0 for SQL NULL, so a missing count becomes 0 and is
                    // kept. Only negative values such as the -1 from TABLES_SQT become null.
                    final long card = rows.getLong("CARD");
                    into.put(name, new TableInfo(new ObjectName(catalog, schema, name),
                            tableType(trimmed(rows.getString("TYPE"))),
                            trimmed(rows.getString("REMARKS")),
                            List.of(), card >= 0 ? card : null));
                }, notes, TABLES, TABLES_SYSIBM, TABLES_SQT);
        // An empty map means every query was refused or ran with no rows. Columns are then not
        // queried at all.
        if (tables.isEmpty()) {
            // No tables: list every attempt so the cause can be found.
            LOG.warn("Schema {} shows no tables. Every way of asking was tried:\n  {}",
                    schema, String.join("\n  ", notes));
            return List.of();
        }
        // The column queries run from most to least detailed. COLUMNS_SYSIBM_PLAIN drops the
        // default, which readColumn then reads as empty.
        final Map<String, List<ColumnInfo>> columns = askInTurn("columns", connection, schema,
                LinkedHashMap::new, found -> !found.isEmpty(),
                (rows, into) -> into.computeIfAbsent(trimmed(rows.getString("TABNAME")),
                        ignored -> new ArrayList<>()).add(readColumn(rows)),
                COLUMNS, COLUMNS_SYSIBM_ZOS, COLUMNS_SYSIBM, COLUMNS_SYSIBM_PLAIN, COLUMNS_SQT);

        final List<TableInfo> result = new ArrayList<>(tables.size());
        // Walks the table map in query order. A table with no column rows gets an empty list, not
        // null.
        tables.forEach((name, table) -> result.add(
                table.withColumns(columns.getOrDefault(name, List.of()))));
        return List.copyOf(result);
    }

    @Override
    public List<IndexInfo> indexes(final Connection connection, final String catalog, final String schema) throws SQLException {
        // The uniqueness flag is part of the key, so the columns of one index are grouped under a
        // single key only when all its rows carry the same rule.
        record IndexKey(String table, String index, boolean unique) {
        }

        final Map<IndexKey, List<String>> columns = askInTurn("indexes", connection, schema, LinkedHashMap::new,
                found -> !found.isEmpty(),
                (rows, into) -> {
                    // trimmed turns a null rule into an empty string. That is not D, so such an
                    // index counts as unique.
                    final String rule = trimmed(rows.getString("UNIQUERULE"));
                    final IndexKey key = new IndexKey(
                            trimmed(rows.getString("TABNAME")),
                            trimmed(rows.getString("INDNAME")),
                            !"D".equals(rule));
                    // Column names are appended in row order. For INDEXES that is COLSEQ order
                    // within each index.
                    into.computeIfAbsent(key, ignored -> new ArrayList<>())
                            .add(trimmed(rows.getString("COLNAME")));
                },
                INDEXES, INDEXES_SYSIBM, INDEXES_SQT);
        final List<IndexInfo> indexes = new ArrayList<>(columns.size());
        // Indexes come out in the order their first row arrived, each with the columns gathered
        // for its key.
        columns.forEach((key, indexColumns) -> indexes.add(new IndexInfo(
                new ObjectName(catalog, schema, key.table()),
                key.index(), key.unique(), indexColumns, "")));
        return List.copyOf(indexes);
    }

    @Override
    public List<ConstraintInfo> constraints(final Connection connection, final String catalog, final String schema) throws SQLException {
        // The type code is part of the key, so a constraint is keyed by table, name and its P, F,
        // K or other code.
        record ConstraintKey(String table, String name, String type) {
        }

        final Map<ConstraintKey, List<String>> columns = askInTurn("constraints", connection, schema,
                LinkedHashMap::new, found -> !found.isEmpty(),
                (rows, into) -> {
                    // One row per key column, so a two-column primary key adds two rows under the
                    // same key and yields a list of two names.
                    final ConstraintKey key = new ConstraintKey(
                            trimmed(rows.getString("TABNAME")),
                            trimmed(rows.getString("CONSTNAME")),
                            trimmed(rows.getString("TYPE")));
                    into.computeIfAbsent(key, ignored -> new ArrayList<>())
                            .add(trimmed(rows.getString("COLNAME")));
                },
                KEY_CONSTRAINTS);
        // Without SYSCAT, primary and foreign keys are read from the SYSIBM or SQT catalogs instead.
        if (columns.isEmpty()) {
            // Primary keys are named from the table, so a key on ORDERS is reported as ORDERS_PK
            // with type P.
            columns.putAll(askInTurn("primary keys", connection, schema, LinkedHashMap::new,
                    found -> !found.isEmpty(),
                    (rows, into) -> into.computeIfAbsent(new ConstraintKey(
                                    trimmed(rows.getString("TABNAME")),
                                    trimmed(rows.getString("TABNAME")) + "_PK", "P"),
                            ignored -> new ArrayList<>())
                            .add(trimmed(rows.getString("COLNAME"))),
                    PRIMARY_KEYS_SYSIBM, PRIMARY_KEYS_SQT));
            // putAll after the primary keys keeps both sets. Foreign keys are typed F directly,
            // since these queries carry no type column.
            columns.putAll(askInTurn("foreign keys", connection, schema, LinkedHashMap::new,
                    found -> !found.isEmpty(),
                    (rows, into) -> into.computeIfAbsent(new ConstraintKey(
                                    trimmed(rows.getString("TABNAME")),
                                    trimmed(rows.getString("CONSTNAME")), "F"),
                            ignored -> new ArrayList<>())
                            .add(trimmed(rows.getString("COLNAME"))),
                    FOREIGN_KEYS_SYSIBM, FOREIGN_KEYS_SQT));
        }
        // Keyed by table and constraint name, so a later row with the same key replaces the earlier
        // one. FOREIGN_KEYS_SYSIBM gives one row per column, each naming the same parent table.
        final Map<String, ObjectName> referenced = askInTurn("foreign key targets", connection, schema,
                LinkedHashMap::new, found -> !found.isEmpty(),
                (rows, into) -> into.put(fkKey(trimmed(rows.getString("TABNAME")),
                        trimmed(rows.getString("CONSTNAME"))), new ObjectName(catalog,
                        trimmed(rows.getString("REFTABSCHEMA")), trimmed(rows.getString("REFTABNAME")))),
                FOREIGN_KEY_TARGETS, FOREIGN_KEYS_SYSIBM, FOREIGN_KEYS_SQT);
        // Parent column lists are keyed by child table and constraint name, matching the
        // referenced map, so a foreign key's two halves meet by key.
        final Map<String, List<String>> referencedColumns = askInTurn("foreign key target columns",
                connection, schema, LinkedHashMap::new, found -> !found.isEmpty(),
                (rows, into) -> into.computeIfAbsent(fkKey(trimmed(rows.getString("TABNAME")),
                                trimmed(rows.getString("CONSTNAME"))), ignored -> new ArrayList<>())
                        .add(trimmed(rows.getString("REFCOLNAME"))),
                FOREIGN_KEY_TARGET_COLUMNS, FOREIGN_KEY_TARGET_COLUMNS_INDEX, FOREIGN_KEYS_SQT);
        // Fill in referenced columns still missing after the queries above.
        completeColumns(connection, schema, referencedColumns, FOREIGN_KEY_TARGET_COLUMNS_SYSIBM);

        final List<ConstraintInfo> constraints = new ArrayList<>();
        // Every key becomes one constraint in map order. Only foreign keys look up a parent table
        // and columns.
        columns.forEach((key, constraintColumns) -> {
            // Codes outside P, F and K, including U, map to UNIQUE.
            final ConstraintType type = constraintType(key.type());
            // A foreign key with no parent row gets a null referenced name, and one with no parent
            // columns gets an empty list.
            constraints.add(new ConstraintInfo(
                    new ObjectName(catalog, schema, key.table()),
                    key.name(), type, constraintColumns,
                    type == ConstraintType.FOREIGN_KEY ? referenced.get(fkKey(key.table(), key.name())) : null,
                    type == ConstraintType.FOREIGN_KEY
                            ? referencedColumns.getOrDefault(fkKey(key.table(), key.name()), List.of()) : List.of(),
                    ""));
        });
        // Check constraints carry no key columns and no parent, and are appended after all
        // key-based constraints.
        constraints.addAll(askInTurn("check constraints", connection, schema, ArrayList::new,
                found -> !found.isEmpty(),
                (rows, into) -> into.add(new ConstraintInfo(
                        new ObjectName(catalog, schema, trimmed(rows.getString("TABNAME"))),
                        trimmed(rows.getString("CONSTNAME")), ConstraintType.CHECK,
                        List.of(), null, List.of(), trimmed(rows.getString("TEXT")))),
                CHECKS, CHECKS_SYSIBM));
        return List.copyOf(constraints);
    }

    @Override
    public List<RoutineInfo> routines(final Connection connection, final String catalog, final String schema) throws SQLException {
        return List.copyOf(askInTurn("routines", connection, schema, ArrayList::new, found -> !found.isEmpty(),
                (rows, into) -> {
                    // Only the F code counts as a function. Every other ROUTINETYPE value,
                    // including an empty one, is reported as a procedure.
                    final boolean function = "F".equals(trimmed(rows.getString("ROUTINETYPE")));
                    into.add(new RoutineInfo(
                            new ObjectName(catalog, schema, trimmed(rows.getString("ROUTINENAME"))),
                            function ? ObjectType.FUNCTION : ObjectType.PROCEDURE,
                            "", trimmed(rows.getString("REMARKS"))));
                },
                ROUTINES, ROUTINES_SYSIBM));
    }

    @Override
    public List<SequenceInfo> sequences(final Connection connection, final String catalog, final String schema) throws SQLException {
        // The second SequenceInfo argument is always null here. Only the name and increment come
        // from the catalog.
        return List.copyOf(askInTurn("sequences", connection, schema, ArrayList::new, found -> !found.isEmpty(),
                (rows, into) -> into.add(new SequenceInfo(
                        new ObjectName(catalog, schema, trimmed(rows.getString("SEQNAME"))),
                        null, rows.getLong("INCREMENT"))),
                SEQUENCES, SEQUENCES_SYSIBM));
    }

    @Override
    public List<TriggerInfo> triggers(final Connection connection, final String catalog, final String schema) throws SQLException {
        // Both the trigger and its table are named in the schema that was asked for, with codes
        // spelled out by the helpers below.
        return List.copyOf(askInTurn("triggers", connection, schema, ArrayList::new, found -> !found.isEmpty(),
                (rows, into) -> into.add(new TriggerInfo(
                        new ObjectName(catalog, schema, trimmed(rows.getString("TRIGNAME"))),
                        new ObjectName(catalog, schema, trimmed(rows.getString("TABNAME"))),
                        triggerTiming(trimmed(rows.getString("TRIGTIME"))),
                        triggerEvent(trimmed(rows.getString("TRIGEVENT"))), true)),
                TRIGGERS, TRIGGERS_SYSIBM));
    }

    /**
     * Any value but Y in NULLS means not nullable, and an absent default, identity flag or remark
     * comes back as an empty string through optional.
     */
    private static ColumnInfo readColumn(final ResultSet rows) throws SQLException {
        // COLNO is zero-based in every query that feeds this (the SQT and z/OS queries subtract
        // one first), so adding one gives a 1-based ordinal; SQT ordinal 1 becomes 0, then 1
        // again.
        return new ColumnInfo(
                trimmed(rows.getString("COLNAME")),
                rows.getInt("COLNO") + 1,
                trimmed(rows.getString("TYPENAME")),
                InformationSchemaReader.SqlTypeNames.toJdbcType(trimmed(rows.getString("TYPENAME"))),
                rows.getInt("LENGTH"), rows.getInt("SCALE"),
                "Y".equals(trimmed(rows.getString("NULLS"))),
                optional(rows, "COLDEFAULT"),
                "Y".equals(optional(rows, "ISIDENTITY")),
                optional(rows, "REMARKS"));
    }

    /**
     * Reads a column that not every query selects; a column the driver
     * cannot read comes back empty.
     */
    private static String optional(final ResultSet rows, final String column) {
        // Queries without COLDEFAULT or ISIDENTITY make getString throw. That column is treated as
        // empty and the row is not rejected.
        try {
            return trimmed(rows.getString(column));
        } catch (SQLException e) {
            // Example: for SYSIBM rows, ISIDENTITY is missing, so this returns an empty string and
            // the identity test in readColumn is false.
            return "";
        }
    }

    private static ObjectType tableType(final String type) {
        // trimmed never returns null, so the switch always gets a string. An empty type falls to
        // TABLE.
        return switch (type) {
            case "V", "W" -> ObjectType.VIEW;
            case "A", "N" -> ObjectType.SYSTEM_TABLE;
            default -> ObjectType.TABLE;
        };
    }

    private static ConstraintType constraintType(final String type) {
        // Used only for keys read from the catalog. CHECK rows from the check queries are built
        // with ConstraintType.CHECK directly.
        return switch (type) {
            case "P" -> ConstraintType.PRIMARY_KEY;
            case "F" -> ConstraintType.FOREIGN_KEY;
            case "K" -> ConstraintType.CHECK;
            default -> ConstraintType.UNIQUE;
        };
    }

    private static String triggerTiming(final String code) {
        // Unknown codes are returned as they stand, so an unexpected timing appears raw, not
        // blank.
        return switch (code) {
            case "B" -> "BEFORE";
            case "A" -> "AFTER";
            case "I" -> "INSTEAD OF";
            default -> code;
        };
    }

    private static String triggerEvent(final String code) {
        // Any code other than I, U or D, including a multi-letter one, is passed through
        // unchanged.
        return switch (code) {
            case "I" -> "INSERT";
            case "U" -> "UPDATE";
            case "D" -> "DELETE";
            default -> code;
        };
    }

    /** Db2 pads fixed-width catalog columns. */
    private static String trimmed(final String value) {
        // Null becomes an empty string, so every caller can compare and switch on the result
        // without null checks.
        return value == null ? "" : value.strip();
    }

    /** Identifies a foreign key by its table and name. */
    private static String fkKey(final String table, final String name) {
        // The NUL separator keeps keys distinct where plain joining would not: table A with
        // constraint BC and table AB with constraint C both join to ABC, but differ here.
        return table + '\0' + name;
    }

    /** Reads one result row into the accumulator. */
    @FunctionalInterface
    private interface RowReader<T> {
        /**
         * Declared to throw SQLException so reader failures reach the catch in askInTurn and
         * discard that query's attempt.
         */
        void read(ResultSet rows, T into) throws SQLException;
    }
}
