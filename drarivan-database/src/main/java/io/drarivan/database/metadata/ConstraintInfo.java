package io.drarivan.database.metadata;

import java.util.List;

/**
 * A constraint declared on a table.
 *
 * @param table             table the constraint is declared on
 * @param name              constraint name, or empty for one the engine left unnamed
 * @param type              kind of constraint
 * @param columns           columns it covers, position order
 * @param referencedTable   for {@code FOREIGN_KEY} only, otherwise {@code null}
 * @param referencedColumns for {@code FOREIGN_KEY} only
 * @param checkExpression   for {@code CHECK} only, otherwise empty
 */
public record ConstraintInfo(
        ObjectName table,
        String name,
        ConstraintType type,
        List<String> columns,
        ObjectName referencedTable,
        List<String> referencedColumns,
        String checkExpression) {

    public enum ConstraintType {
        PRIMARY_KEY,
        FOREIGN_KEY,
        UNIQUE,
        CHECK
    }

    public ConstraintInfo {
        name = name == null ? "" : name;
        // List.copyOf gives an immutable copy and throws on a null element, so later changes to
        // the caller's list do not show here.
        columns = columns == null ? List.of() : List.copyOf(columns);
        referencedColumns = referencedColumns == null ? List.of() : List.copyOf(referencedColumns);
        checkExpression = checkExpression == null ? "" : checkExpression;
    }

    /** A primary key with no referenced table, columns or check expression. */
    public static ConstraintInfo primaryKey(ObjectName table, String name, List<String> columns) {
        return new ConstraintInfo(table, name, ConstraintType.PRIMARY_KEY, columns, null, List.of(), "");
    }

    public boolean isPrimaryKey() {
        return type == ConstraintType.PRIMARY_KEY;
    }

    /** Short definition: the column list, the reference for a foreign key, or the check expression. */
    public String signature() {
        // This switch has no default, so adding a ConstraintType constant fails to compile until
        // it is handled here.
        return switch (type) {
            case PRIMARY_KEY, UNIQUE -> "(" + String.join(", ", columns) + ")";
            // A foreign key with no referenced table prints "?", e.g. "(a) -> ?(id)".
            case FOREIGN_KEY -> "(" + String.join(", ", columns) + ") -> "
                    + (referencedTable == null ? "?" : referencedTable.schemaQualified())
                    + "(" + String.join(", ", referencedColumns) + ")";
            case CHECK -> checkExpression;
        };
    }
}
