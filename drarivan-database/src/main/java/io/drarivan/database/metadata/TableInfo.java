package io.drarivan.database.metadata;

import java.util.List;
import java.util.Optional;

/** A table or view; a null comment becomes empty and a null column list becomes an empty one. */
public record TableInfo(
        ObjectName name,
        ObjectType type,
        String comment,
        List<ColumnInfo> columns,
        Long rowEstimate
) {
    public TableInfo {
        comment = comment == null ? "" : comment;
        // Defensive immutable copy; List.copyOf also rejects null elements, and withColumns passes
        // through here, so it keeps both rules.
        columns = columns == null ? List.of() : List.copyOf(columns);
    }

    public TableInfo withColumns(List<ColumnInfo> newColumns) {
        return new TableInfo(name, type, comment, newColumns, rowEstimate);
    }

    public Optional<ColumnInfo> column(String columnName) {
        // Case-insensitive; if two columns differ only by case, the first in list order wins.
        return columns.stream().filter(c -> c.name().equalsIgnoreCase(columnName)).findFirst();
    }

    public boolean isView() {
        return type == ObjectType.VIEW;
    }
}
