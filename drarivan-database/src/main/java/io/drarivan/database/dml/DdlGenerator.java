package io.drarivan.database.dml;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dialect.TypeMapping;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.IndexInfo;
import io.drarivan.database.metadata.ObjectName;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TriggerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Writes the script that recreates a table, using the column types of the <em>target</em> database.
 *
 * <p>Unique, check and foreign-key constraints are added with {@code ALTER TABLE} rather than written inline.
 */
public final class DdlGenerator {

    private final DatabaseFamily family;
    private final DatabaseFamily target;
    private final String targetSchema;

    public DdlGenerator(DatabaseFamily family) {
        this(family, family);
    }

    public DdlGenerator(DatabaseFamily family, DatabaseFamily target) {
        this(family, target, "");
    }

    /**
     * @param targetSchema the schema to create in, or empty to keep each table's own.
     */
    public DdlGenerator(DatabaseFamily family, DatabaseFamily target, String targetSchema) {
        // A null source family falls back to GENERIC, and a null target falls back to the source,
        // so the generator recreates in the same dialect unless told otherwise.
        this.family = family == null ? DatabaseFamily.GENERIC : family;
        this.target = target == null ? this.family : target;
        // Stripped so that a blank schema counts as empty, which means each table keeps its own
        // schema.
        this.targetSchema = targetSchema == null ? "" : targetSchema.strip();
    }

    /**
     * A complete script: table, keys, indexes, foreign keys, and a note on the triggers.
     */
    public String fullScript(TableInfo table, List<ConstraintInfo> constraints,
                             List<IndexInfo> indexes, List<TriggerInfo> triggers) {
        return fullScript(table, constraints, indexes, triggers, true);
    }

    /**
     * As {@link #fullScript(TableInfo, List, List, List)}, optionally leaving out the foreign keys.
     */
    public String fullScript(TableInfo table, List<ConstraintInfo> constraints, List<IndexInfo> indexes,
                             List<TriggerInfo> triggers, boolean withForeignKeys) {
        List<ConstraintInfo> all = constraints == null ? List.of() : constraints;
        // Only the first PRIMARY_KEY constraint is used. With no primary key the table is created
        // without one. Its name is kept for the same product, so that a name the target makes up
        // for it (H2's CONSTRAINT_2) cannot clash with those copied for the other constraints.
        ConstraintInfo key = all.stream()
                .filter(c -> c.type() == ConstraintInfo.ConstraintType.PRIMARY_KEY)
                .findFirst().orElse(ConstraintInfo.primaryKey(table.name(), "", List.of()));

        // Order matters: the table must exist before ALTER TABLE and CREATE INDEX can run. Foreign
        // keys come last because they may name tables this script does not create.
        StringBuilder script = new StringBuilder();
        script.append(createTable(table, key.columns(), family == target ? key.name() : ""));
        script.append(uniqueAndChecks(table, all));
        script.append(indexes(table, indexes, all));
        if (withForeignKeys) {
            script.append(foreignKeys(table, all));
        }
        script.append(triggerNotes(triggers));
        return script.toString();
    }

    /** The {@code CREATE TABLE} statement, with the primary key inline, named unless its name is blank. */
    public String createTable(TableInfo table, List<String> keyColumns, String keyName) {
        List<String> lines = new ArrayList<>();
        for (ColumnInfo column : table.columns()) {
            lines.add("    " + quote(column.name()) + " " + typeOf(column)
                    + (column.nullable() ? " NULL" : " NOT NULL")
                    + defaultOf(column));
        }
        if (keyColumns != null && !keyColumns.isEmpty()) {
            lines.add("    " + (keyName.isBlank() ? "" : "CONSTRAINT " + quote(keyName) + " ")
                    + "PRIMARY KEY (" + columnList(keyColumns) + ")");
        }
        // The primary key, if any, is the last entry inside the parentheses, so the comma join
        // never leaves a trailing comma.
        return "CREATE TABLE " + qualify(table) + " (\n" + String.join(",\n", lines) + "\n);\n";
    }

    private String uniqueAndChecks(TableInfo table, List<ConstraintInfo> constraints) {
        StringBuilder sql = new StringBuilder();
        for (ConstraintInfo c : constraints) {
            switch (c.type()) {
                case UNIQUE -> sql.append(alterAdd(table, c))
                        .append("UNIQUE (").append(columnList(c.columns())).append(");\n");
                case CHECK -> {
                    // A blank check expression is skipped, because an empty CHECK () is not valid
                    // SQL.
                    if (!c.checkExpression().isBlank()) {
                        sql.append(alterAdd(table, c))
                                .append("CHECK (").append(c.checkExpression()).append(");\n");
                    }
                }
                default -> { }
            }
        }
        // The leading newline only separates sections. A table without unique or check constraints
        // adds nothing at all.
        return sql.isEmpty() ? "" : "\n" + sql;
    }

    private String indexes(TableInfo table, List<IndexInfo> indexes, List<ConstraintInfo> constraints) {
        if (indexes == null || indexes.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        for (IndexInfo index : indexes) {
            // An index with a blank name cannot be written as CREATE INDEX, so it is skipped.
            if (index.name().isBlank() || backsAConstraint(index, constraints)) {
                // Creating it again would fail: the key or unique constraint already built it.
                continue;
            }
            sql.append("CREATE ").append(index.unique() ? "UNIQUE " : "").append("INDEX ")
                    .append(quote(index.name())).append(" ON ").append(qualify(table))
                    .append(" (").append(columnList(index.columns())).append(");\n");
        }
        return sql.isEmpty() ? "" : "\n" + sql;
    }

    /**
     * Only primary-key and unique constraints count. An index matches one either by name (ignoring
     * case) or by the same column list.
     */
    private static boolean backsAConstraint(IndexInfo index, List<ConstraintInfo> constraints) {
        for (ConstraintInfo c : constraints) {
            boolean byName = (c.type() == ConstraintInfo.ConstraintType.PRIMARY_KEY
                    || c.type() == ConstraintInfo.ConstraintType.UNIQUE)
                    && index.name().equalsIgnoreCase(c.name());
            boolean bySameColumns = (c.type() == ConstraintInfo.ConstraintType.PRIMARY_KEY
                    || c.type() == ConstraintInfo.ConstraintType.UNIQUE)
                    && sameColumns(index.columns(), c.columns());
            if (byName || bySameColumns) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameColumns(List<String> a, List<String> b) {
        // Column order counts, so (a, b) does not match (b, a). Two empty lists never match, so an
        // index without columns is never treated as one that backs a constraint.
        if (a.size() != b.size() || a.isEmpty()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Just the foreign keys of one table, for restoring the relations once every table exists.
     */
    public String foreignKeysOf(TableInfo table, List<ConstraintInfo> constraints) {
        StringBuilder sql = new StringBuilder();
        // Unlike foreignKeys, this output has no header comment and no leading blank line. It is
        // empty when the table has no foreign keys.
        for (ConstraintInfo c : constraints == null ? List.<ConstraintInfo>of() : constraints) {
            // A foreign key without a referenced table cannot be written, so it is left out rather
            // than emitted half-formed.
            if (c.type() != ConstraintInfo.ConstraintType.FOREIGN_KEY || c.referencedTable() == null) {
                continue;
            }
            sql.append(alterAdd(table, c))
                    .append("FOREIGN KEY (").append(columnList(c.columns()))
                    .append(") REFERENCES ").append(qualify(c.referencedTable()))
                    .append(" (").append(columnList(c.referencedColumns())).append(");\n");
        }
        return sql.toString();
    }

    private String foreignKeys(TableInfo table, List<ConstraintInfo> constraints) {
        StringBuilder sql = new StringBuilder();
        for (ConstraintInfo c : constraints) {
            if (c.type() == ConstraintInfo.ConstraintType.FOREIGN_KEY && c.referencedTable() != null) {
                sql.append(alterAdd(table, c))
                        .append("FOREIGN KEY (").append(columnList(c.columns())).append(") REFERENCES ")
                        .append(qualify(c.referencedTable())).append(" (").append(columnList(c.referencedColumns()))
                        .append(");\n");
            }
        }
        return sql.isEmpty() ? "" : "\n-- Foreign keys last: they name tables this script may not create.\n" + sql;
    }

    private String triggerNotes(List<TriggerInfo> triggers) {
        if (triggers == null || triggers.isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder("\n-- Triggers on this table. Their bodies are not in the catalog view this\n"
                + "-- reads, so they are listed rather than recreated:\n");
        for (TriggerInfo t : triggers) {
            sql.append("--   ").append(t.name().name()).append("  ").append(t.timing()).append(' ')
                    .append(t.event())
                    .append(t.enabled() ? "" : "  (disabled)").append('\n');
        }
        return sql.toString();
    }

    private String alterAdd(TableInfo table, ConstraintInfo constraint) {
        // An unnamed constraint gets no CONSTRAINT clause, so the database chooses its name.
        String name = constraint.name().isBlank() ? "" : "CONSTRAINT " + quote(constraint.name()) + " ";
        return "ALTER TABLE " + qualify(table) + " ADD " + name;
    }

    private String columnList(List<String> columns) {
        return String.join(", ", columns.stream().map(this::quote).toList());
    }

    private String typeOf(ColumnInfo column) {
        // Maps from the source family's types to the target's, so a script read from one database
        // can run on another.
        return TypeMapping.forTarget(column, family, target);
    }

    private String defaultOf(ColumnInfo column) {
        String value = column.defaultValue();
        // The default is copied verbatim as an expression, not quoted as a literal.
        return value == null || value.isBlank() ? "" : " DEFAULT " + value;
    }

    private String qualify(TableInfo table) {
        return qualify(table.name());
    }

    /**
     * The configured target schema wins, then the source's.
     */
    private String qualify(ObjectName name) {
        // This also applies to the referenced table of a foreign key, so relations point into the
        // target schema as well.
        String schema = targetSchema.isEmpty() ? name.schema() : targetSchema;
        return schema.isEmpty() ? quote(name.name()) : quote(schema) + "." + quote(name.name());
    }

    private String quote(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            // Null and empty names are returned as they are, so an empty schema is never quoted.
            return identifier;
        }
        return switch (target) {
            case SQLSERVER -> "[" + identifier + "]";
            case MYSQL, MARIADB -> "`" + identifier + "`";
            // Only names that are all upper case, made of letters, digits and underscores, and not
            // reserved words stay bare. For example, ORDERS stays bare, while orders, ORDER and
            // MY COL are double-quoted, which keeps their case and spacing.
            default -> needsQuoting(identifier) ? "\"" + identifier + "\"" : identifier;
        };
    }

    private static final Set<String> RESERVED = Set.of(
            "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK",
            "COLUMN", "CONSTRAINT", "CREATE", "CROSS", "CURRENT_DATE", "CURRENT_TIME",
            "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP",
            "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL",
            "GRANT", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN",
            "KEY", "LEFT", "LIKE", "LIMIT", "NATURAL", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER",
            "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "ROW", "ROWS", "SELECT", "SESSION_USER",
            "SET", "SOME", "TABLE", "THEN", "TO", "TRUE", "UNION", "UNIQUE", "UPDATE", "USER",
            "USING", "VALUE", "VALUES", "WHEN", "WHERE", "WITH");

    /**
     * Whether a name has to be double-quoted to keep its spelling: ORDERS is written bare, while
     * Orders, ORDER LINES, 2X and the reserved word ORDER are quoted.
     */
    public static boolean needsQuoting(String identifier) {
        return !identifier.equals(identifier.toUpperCase(Locale.ROOT))
                || !identifier.matches("[A-Za-z_][A-Za-z0-9_]*")
                || isReserved(identifier);
    }

    /** Whether the name, in any case, is a reserved word that has to be quoted to stand as a name. */
    public static boolean isReserved(String identifier) {
        return RESERVED.contains(identifier.toUpperCase(Locale.ROOT));
    }
}
