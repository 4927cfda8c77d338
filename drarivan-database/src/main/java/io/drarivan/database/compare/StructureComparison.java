package io.drarivan.database.compare;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dialect.TypeMapping;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.IndexInfo;
import io.drarivan.database.metadata.ObjectName;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Compares the structure of two databases and produces the DDL that would make the target match the
 * source.
 * <p>
 * A <em>fixable</em> change is one whose fix cannot lose data: a table missing entirely, a column
 * missing entirely, a column narrower than the source, an index or foreign key that is not there yet.
 * A <em>reported</em> change is only described: a column wider than the source, a column of another
 * type, a differing default or nullability, and a column that exists only in the target. Those
 * surface as notes in the script and are resolved by hand.
 * <p>
 * Created tables are resolved into the <em>target</em> schema.
 */
public final class StructureComparison {

    /** What the caller wants compared and fixed. */
    public record Options(boolean createMissingTables, boolean addMissingColumns, boolean widenColumns,
                          boolean addIndexes, boolean addForeignKeys, boolean compareSizes,
                          boolean compareDefaults, boolean compareForeignKeys) {
        /** Sizes and foreign keys are compared; defaults are not. */
        public Options(boolean createMissingTables, boolean addMissingColumns, boolean widenColumns,
                       boolean addIndexes, boolean addForeignKeys) {
            this(createMissingTables, addMissingColumns, widenColumns, addIndexes, addForeignKeys,
                    true, false, true);
        }

        public static Options all() {
            return new Options(true, true, true, true, true, true, true, true);
        }
    }

    /** Whether a change comes with DDL to fix it or is only reported. */
    public enum Severity { FIXABLE, REPORTED }

    /** One difference and, when there is a safe fix, the DDL for it. */
    public record Change(String table, String description, String sql, Severity severity) {
        public boolean isFixable() {
            // A FIXABLE change whose SQL is blank still counts as not fixable, so notesOf lists it
            // and scriptOf leaves it out.
            return severity == Severity.FIXABLE && !sql.isBlank();
        }
    }

    private final DatabaseFamily family;
    /** The database family the <em>source</em> is written in. It differs from {@link #family} when
     *  the two sides come from different products. */
    private final DatabaseFamily sourceFamily;

    public StructureComparison(DatabaseFamily family) {
        this(family, family);
    }

    /**
     * @param family       the TARGET's database family – the script is written for it.
     * @param sourceFamily the SOURCE's database family – the one its type names are written in.
     */
    public StructureComparison(DatabaseFamily family, DatabaseFamily sourceFamily) {
        this.family = family == null ? DatabaseFamily.GENERIC : family;
        this.sourceFamily = sourceFamily == null ? this.family : sourceFamily;
    }

    /** Whether the two sides arrive from families that spell types differently, so a comparison
     *  has to be made between what the types MEAN rather than how a product happened to name them. */
    private boolean acrossProducts() {
        // If either side is GENERIC, types are compared by name, as they would be for a single
        // product.
        return sourceFamily != family
                && sourceFamily != DatabaseFamily.GENERIC && family != DatabaseFamily.GENERIC;
    }

    /**
     * Compares the two schemas for the tables selected.
     *
     * @param source what the target should look like
     * @param target what exists now
     * @param tables the source tables to consider
     */
    public List<Change> compare(SchemaContents source, SchemaContents target, List<String> tables,
                                Options options) {
        List<Change> changes = new ArrayList<>();
        for (String name : tables) {
            TableInfo from = find(source, name);
            if (from == null) continue;
            TableInfo to = find(target, name);
            if (to == null) {
                // The created table goes into the target's schema, not the schema the source table
                // was read from.
                missingTable(changes, source, from, schemaOf(target), options);
                continue;
            }
            compareColumns(changes, from, to, options);
            compareIndexes(changes, source, target, name, options);
            compareForeignKeys(changes, source, target, name, options);
        }
        return changes;
    }

    private void missingTable(List<Change> changes, SchemaContents source, TableInfo table,
                              String targetSchema, Options options) {
        String name = table.name().name();
        if (!options.createMissingTables()) {
            changes.add(new Change(name, "Table is missing", "", Severity.REPORTED));
            return;
        }
        // The source family comes first, so the generator reads type names as the source spells
        // them and writes them for the target.
        DdlGenerator ddl = new DdlGenerator(sourceFamily, family, targetSchema);
        changes.add(new Change(name, "Table is missing", ddl.fullScript(table,
                source.constraintsOf(name), source.indexesOf(name), List.of()), Severity.FIXABLE));
    }

    private void compareColumns(List<Change> changes, TableInfo from, TableInfo to, Options options) {
        String name = from.name().name();
        for (ColumnInfo column : from.columns()) {
            ColumnInfo other = columnOf(to, column.name());
            if (other == null) {
                changes.add(options.addMissingColumns()
                        ? new Change(name, "Column " + column.name() + " is missing",
                                alterAddColumn(to, column), Severity.FIXABLE)
                        : new Change(name, "Column " + column.name() + " is missing",
                                "", Severity.REPORTED));
                continue;
            }
            compareOneColumn(changes, to, column, other, options);
        }
        // A column that exists only in the target is reported but never dropped.
        for (ColumnInfo extra : to.columns()) {
            if (columnOf(from, extra.name()) == null) {
                changes.add(new Change(name, "Column " + extra.name() + " exists only in the target",
                        "", Severity.REPORTED));
            }
        }
    }

    private void compareOneColumn(List<Change> changes, TableInfo target, ColumnInfo source,
                                  ColumnInfo other, Options options) {
        String table = target.name().name();
        // Across products, types match on the JDBC type code, because the names differ; otherwise
        // they match on the name, ignoring case.
        boolean sameType = acrossProducts()
                ? source.jdbcType() == other.jdbcType()
                : source.typeName().equalsIgnoreCase(other.typeName());
        if (!sameType) {
            changes.add(new Change(table, "Column " + source.name() + " is " + other.declaredType()
                    + " but should be " + source.declaredType(), "", Severity.REPORTED));
            // A type mismatch ends the check for this column, so its default, size and nullability
            // are not reported on top of it.
            return;
        }
        // A changed default is reported, never fixed.
        if (options.compareDefaults() && !sameDefault(source, other)) {
            changes.add(new Change(table, "Column " + source.name()
                    + " defaults to " + describe(other.defaultValue())
                    + " but should default to " + describe(source.defaultValue()),
                    "", Severity.REPORTED));
        }
        if (options.compareSizes()) {
            // For example, a source VARCHAR(100) against a target VARCHAR(50) gives 100 > 50, and
            // the column is widened to the source's declared type.
            if (source.size() > other.size()) {
                changes.add(options.widenColumns()
                        ? new Change(table, "Column " + source.name() + " is " + other.declaredType()
                                + ", narrower than " + source.declaredType(),
                                alterColumn(target, source), Severity.FIXABLE)
                        : new Change(table, "Column " + source.name() + " is narrower than "
                                + source.declaredType(), "", Severity.REPORTED));
            } else if (source.size() < other.size() && other.size() > 0) {
                // Wider than the source is allowed – data that fits the source fits here – but it
                // is still worth knowing.
                changes.add(new Change(table, "Column " + source.name() + " is " + other.declaredType()
                        + ", wider than " + source.declaredType(), "", Severity.REPORTED));
            }
        }
        // Nullability is compared whatever the options say, and a difference is only ever
        // reported.
        if (source.nullable() != other.nullable()) {
            changes.add(new Change(table, "Column " + source.name()
                    + " is " + (other.nullable() ? "nullable" : "NOT NULL")
                    + " but should be " + (source.nullable() ? "nullable" : "NOT NULL"),
                    "", Severity.REPORTED));
        }
    }

    private void compareIndexes(List<Change> changes, SchemaContents source, SchemaContents target,
                                String table, Options options) {
        for (IndexInfo index : source.indexesOf(table)) {
            // A CREATE INDEX statement needs a name, so an index without one cannot be written.
            if (index.name().isBlank()) continue; // unnamed indexes are skipped
            // Indexes match on uniqueness and the ordered column list, not on name, so an index
            // under another name on the same columns counts as present.
            if (hasIndex(target.indexesOf(table), index)) continue;
            String sql = "CREATE " + (index.unique() ? "UNIQUE " : "") + "INDEX "
                    + quote(index.name()) + " ON " + qualify(schemaOf(target), table)
                    + " (" + columns(index.columns()) + ");";
            changes.add(options.addIndexes()
                    ? new Change(table, "Index " + index.name() + " is missing", sql, Severity.FIXABLE)
                    : new Change(table, "Index " + index.name() + " is missing", "", Severity.REPORTED));
        }
    }

    private void compareForeignKeys(List<Change> changes, SchemaContents source, SchemaContents target,
                                    String table, Options options) {
        if (!options.compareForeignKeys()) return;
        for (ConstraintInfo key : source.constraintsOf(table)) {
            // Only foreign keys that name a referenced table are compared; other constraint types
            // are ignored here.
            if (key.type() != ConstraintInfo.ConstraintType.FOREIGN_KEY
                    || key.referencedTable() == null) continue;
            if (hasConstraint(target.constraintsOf(table), key)) continue;
            String into = schemaOf(target);
            // The referenced table is also placed in the target schema, whatever schema the source
            // key pointed at.
            String sql = "ALTER TABLE " + qualify(into, table) + " ADD CONSTRAINT "
                    + quote(key.name()) + " FOREIGN KEY (" + columns(key.columns()) + ") REFERENCES "
                    + qualify(into, key.referencedTable().name())
                    + " (" + columns(key.referencedColumns()) + ");";
            changes.add(options.addForeignKeys()
                    ? new Change(table, "Foreign key " + key.name() + " is missing", sql, Severity.FIXABLE)
                    : new Change(table, "Foreign key " + key.name() + " is missing",
                            "", Severity.REPORTED));
        }
    }

    private String alterAddColumn(TableInfo table, ColumnInfo column) {
        // The column is always added as NULL, even when the source says NOT NULL, so the statement
        // works on a table that already has rows. The nullability difference then shows up as a
        // note on the next comparison.
        return "ALTER TABLE " + qualify(table.name().schema(), table.name().name())
                + " ADD " + quote(column.name()) + " " + typeOf(column) + " NULL;";
    }

    private String alterColumn(TableInfo table, ColumnInfo column) {
        // The clause differs by product because Oracle and MySQL/MariaDB change a column with
        // MODIFY rather than ALTER COLUMN, and PostgreSQL names the new type after TYPE.
        String clause = switch (family) {
            case SQLSERVER -> "ALTER COLUMN ";
            case ORACLE -> "MODIFY ";
            case MYSQL, MARIADB -> "MODIFY COLUMN ";
            default -> "ALTER COLUMN ";
        };
        return "ALTER TABLE " + qualify(table.name().schema(), table.name().name()) + " " + clause
                + quote(column.name()) + (family == DatabaseFamily.POSTGRESQL ? " TYPE " : " ")
                + typeOf(column) + ";";
    }

    /** The source column's type as the target spells it; the same product keeps its declared type. */
    private String typeOf(ColumnInfo column) {
        return acrossProducts() ? TypeMapping.forTarget(column, sourceFamily, family) : column.declaredType();
    }

    private String columns(List<String> names) {
        return String.join(", ", names.stream().map(this::quote).toList());
    }

    private static String schemaOf(SchemaContents target) {
        // A missing target or schema gives "", which makes qualify write unqualified names.
        return target == null || target.schema() == null ? "" : target.schema().strip();
    }

    private String qualify(String schema, String name) {
        return schema == null || schema.isEmpty()
                ? quote(name) : quote(schema) + "." + quote(name);
    }

    private String quote(String identifier) {
        return switch (family) {
            case SQLSERVER -> "[" + identifier + "]";
            case MYSQL, MARIADB -> "`" + identifier + "`";
            // Other families get the name unquoted, so the product applies its own case rules to
            // it, unless it is a reserved word.
            default -> DdlGenerator.isReserved(identifier) ? "\"" + identifier + "\"" : identifier;
        };
    }

    private static TableInfo find(SchemaContents schema, String name) {
        // Matching ignores case, and the first table found wins when names differ only in case.
        return schema == null ? null : schema.tables().stream()
                .filter(table -> table.name().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static ColumnInfo columnOf(TableInfo table, String name) {
        return table.columns().stream()
                .filter(column -> column.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static boolean hasIndex(List<IndexInfo> indexes, IndexInfo wanted) {
        return indexes.stream().anyMatch(index -> index.unique() == wanted.unique()
                && sameNames(index.columns(), wanted.columns()));
    }

    private static boolean hasConstraint(List<ConstraintInfo> constraints, ConstraintInfo wanted) {
        return constraints.stream().anyMatch(constraint -> constraint.type() == wanted.type()
                && sameNames(constraint.columns(), wanted.columns())
                && sameTable(constraint.referencedTable(), wanted.referencedTable())
                && sameNames(constraint.referencedColumns(), wanted.referencedColumns()));
    }

    private static boolean sameTable(ObjectName left, ObjectName right) {
        // Two missing references count as equal; one missing reference never matches a present
        // one.
        if (left == null || right == null) return left == right;
        return left.name().equalsIgnoreCase(right.name());
    }

    private static String describe(String value) {
        return value == null || value.isBlank() ? "nothing" : value;
    }

    /**
     * Whether two columns default to the same value. Both sides are stripped of wrapping
     * parentheses and case, so {@code (getdate())} and {@code getdate()} – the same default,
     * spelled differently – do not read as a difference.
     */
    private static boolean sameDefault(ColumnInfo a, ColumnInfo b) {
        return normalise(a.defaultValue()).equals(normalise(b.defaultValue()));
    }

    private static String normalise(String value) {
        // A null default becomes "", so null and a blank default compare as equal.
        if (value == null) return "";
        String text = value.strip();
        // Nested parentheses are peeled repeatedly. For example, " ((getdate())) " becomes
        // "GETDATE()".
        while (text.length() > 1 && text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1).strip();
        }
        return text.toUpperCase(Locale.ROOT);
    }

    private static boolean sameNames(List<String> left, List<String> right) {
        // Empty lists never match, so an index or key with no columns is always treated as
        // missing. Order matters: (A, B) does not match (B, A).
        if (left.size() != right.size() || left.isEmpty()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!left.get(i).equalsIgnoreCase(right.get(i))) return false;
        }
        return true;
    }

    /**
     * The fixable changes as a script, each prefixed with a comment naming its table and reason.
     * Reported changes are not here; {@link #notesOf} renders them separately.
     */
    public static String scriptOf(List<Change> changes) {
        return scriptOf(changes, sql -> sql + "\n");
    }

    /**
     * The fixable changes as a script, with each statement passed through {@code terminator}.
     */
    public static String scriptOf(List<Change> changes, UnaryOperator<String> terminator) {
        StringBuilder sql = new StringBuilder();
        for (Change change : changes) {
            if (!change.isFixable()) continue;
            // Trailing whitespace is stripped first so the terminator sees the statement ending at
            // its semicolon. With the default terminator each statement is followed by a blank
            // line.
            sql.append("-- ").append(change.table()).append(": ").append(change.description()).append('\n')
                    .append(terminator.apply(change.sql().stripTrailing())).append('\n');
        }
        return sql.toString();
    }

    /**
     * The differences that were found but not written, as comment lines for a script.
     * Empty when there are none, so a clean comparison yields no comment at all.
     */
    public static String notesOf(List<Change> changes) {
        StringBuilder notes = new StringBuilder();
        for (Change change : changes) {
            if (change.isFixable()) continue;
            notes.append("--   ").append(change.table()).append(": ").append(change.description()).append('\n');
        }
        // The header is written only when at least one note exists.
        return notes.isEmpty() ? "" : "-- Differences found but not written, because fixing them could lose data:\n"
                + notes + "\n";
    }
}
