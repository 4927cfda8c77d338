package io.drarivan.database.duplicate;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.dml.SqlLiteral;
import io.drarivan.database.dml.ValueParser;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TableOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Generates INSERT ... SELECT scripts that duplicate rows of a table, with
 * chosen column values substituted.
 *
 * <p>A rule names a column, a value to {@code WHERE} on and a value to
 * substitute.
 */
public final class DuplicationScript {

    /**
     * A rule: what to filter on and what to substitute.
     *
     * <p>Either half may be empty. A rule with no match value substitutes
     * everywhere. A rule with no substitution value only filters.
     */
    public record Rule(String column, String matchValue, String newValue) {

        /**
         * Nulls become empty strings and the column name is stripped. Match and new values keep
         * their whitespace.
         */
        public Rule {
            column = column == null ? "" : column.strip();
            matchValue = matchValue == null ? "" : matchValue;
            newValue = newValue == null ? "" : newValue;
        }

        public boolean filters() {
            return matchValue.isEmpty() == false;
        }

        public boolean replaces() {
            return newValue.isEmpty() == false;
        }

        public boolean isEmpty() {
            // A rule without a column, or with neither value, takes part in nothing.
            return column.isEmpty() || (filters() == false && replaces() == false);
        }
    }

    /**
     * The generated script.
     *
     * <p>{@code statements} run in order. {@code skipped} are tables left out,
     * with the reason why. {@code cycles} are the tables that could not be
     * ordered by foreign key.
     */
    public record Script(List<String> statements, List<String> skipped, List<String> cycles) {

        public Script {
            statements = List.copyOf(statements);
            skipped = List.copyOf(skipped);
            cycles = List.copyOf(cycles);
        }
    }

    private DuplicationScript() {}

    /**
     * Builds the script for the given tables, independent tables first.
     *
     * @param contents the metadata the tables were read from
     * @param tables    the tables to copy
     * @param schema    the schema, or {@code null} for the default
     * @param rules     the rules to apply; without any, the tables are skipped
     * @param family    the product, used for quoting and literals
     */
    public static Script forTables(SchemaContents contents, List<TableInfo> tables, String schema, List<Rule> rules,
            DatabaseFamily family) {

        // Tables are visited in the order TableOrder returns. Its broken list becomes the script's
        // cycles.
        TableOrder.Ordered ordered = TableOrder.apply(contents, tables, TableOrder.Order.INDEPENDENT_FIRST);
        List<String> statements = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (TableInfo table : ordered.tables()) {
            // Each table yields either one statement or one skip reason, never both.
            statementFor(table, schema, rules, family)
                    .ifPresentOrElse(statements::add, () -> skipped.add(reasonForSkipping(table, rules)));
        }
        return new Script(statements, skipped, ordered.broken());
    }

    /**
     * The INSERT ... SELECT for one table, or nothing when the rules do not
     * apply to it.
     *
     * <p>A table with no match-value rule is skipped, since every row of it would
     * be copied.
     */
    public static Optional<String> statementFor(TableInfo table, String schema, List<Rule> rules,
            DatabaseFamily family) {

        // Only rules with content whose column exists in this table, compared case-insensitively,
        // apply.
        List<Rule> applicable = rules.stream()
                .filter(rule -> rule.isEmpty() == false)
                .filter(rule -> columnOf(table, rule.column()) != null)
                .toList();

        boolean anyFilter = applicable.stream().anyMatch(Rule::filters);
        // Without a filtering rule the WHERE would be empty and every row would be copied, so the
        // table is refused.
        if (applicable.isEmpty() || anyFilter == false) return Optional.empty();

        String name = qualify(schema, table.name().name(), family);

        // Column list and SELECT list are built in the table's own order, and a
        // replacement is matched to its column by name.
        List<String> targets = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (ColumnInfo column : table.columns()) {
            targets.add(quote(column.name(), family));
            // When two rules replace the same column, the first in the list wins.
            Rule replacement = applicable.stream()
                    .filter(Rule::replaces)
                    .filter(rule -> matches(rule, column))
                    .findFirst()
                    .orElse(null);
            // A column with no replacement selects itself, so the copy keeps the source row's
            // value.
            values.add(replacement == null
                    ? quote(column.name(), family)
                    : literal(replacement.newValue(), column, family));
        }

        List<String> conditions = new ArrayList<>();
        // Every filtering rule adds one condition, all joined by AND. Two rules on one column with
        // different values, such as "id = 1 AND id = 2", match no row.
        for (Rule rule : applicable) {
            if (rule.filters() == false) continue;
            // Never null here, since applicable only holds rules whose column is in the table.
            ColumnInfo column = columnOf(table, rule.column());
            conditions.add(quote(column.name(), family) + " = " + literal(rule.matchValue(), column, family));
        }

        // For example: INSERT INTO T (A, B) SELECT A, 'x' FROM T WHERE A = 5;
        String statement = "INSERT INTO " + name
                + " (" + String.join(", ", targets) + ")\n"
                + "SELECT " + String.join(", ", values) + "\n"
                + "  FROM " + name + "\n"
                + " WHERE " + String.join("\n   AND ", conditions) + ";";
        return Optional.of(statement);
    }

    /** Why a table was left out. */
    public static String reasonForSkipping(TableInfo table, List<Rule> rules) {
        // Uses the same filters as statementFor, so the reason agrees with why no statement was
        // built.
        boolean hasAnyColumn = rules.stream()
                .filter(rule -> rule.isEmpty() == false)
                .anyMatch(rule -> columnOf(table, rule.column()) != null);
        return hasAnyColumn
                ? table.name().name() + ": no rule with a value to match, so every row would be copied."
                : table.name().name() + ": none of the rule columns are in it.";
    }

    /** A literal of the column's own type, falling back to a quoted string. */
    private static String literal(String value, ColumnInfo column, DatabaseFamily family) {
        try {
            return SqlLiteral.format(ValueParser.parse(value, column.jdbcType(), column.name()), family);
        }
        catch (RuntimeException notParsable) {
            // A value that does not parse as the column's type is written as a quoted string.
            return SqlLiteral.format(value, family);
        }
    }

    private static boolean matches(Rule rule, ColumnInfo column) {
        return rule.column().equalsIgnoreCase(column.name());
    }

    private static ColumnInfo columnOf(TableInfo table, String name) {
        return table.columns().stream()
                .filter(column -> column.name().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    private static String qualify(String schema, String table, DatabaseFamily family) {
        return schema == null || schema.isBlank()
                ? quote(table, family)
                : quote(schema, family) + "." + quote(table, family);
    }

    /**
     * SQL Server uses brackets and MySQL or MariaDB backticks. Other products use double quotes,
     * and only when needed.
     */
    private static String quote(String identifier, DatabaseFamily family) {
        return switch (family) {
            case SQLSERVER -> "[" + identifier + "]";
            case MYSQL, MARIADB -> "`" + identifier + "`";
            default -> DdlGenerator.needsQuoting(identifier) ? "\"" + identifier + "\"" : identifier;
        };
    }
}
