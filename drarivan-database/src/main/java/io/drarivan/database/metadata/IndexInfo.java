package io.drarivan.database.metadata;

import java.util.List;

/**
 * An index.
 *
 * @param table    table the index belongs to
 * @param name     index name
 * @param unique   whether duplicate values are rejected
 * @param columns  indexed columns in order
 * @param typeName index type name, or empty
 */
public record IndexInfo(ObjectName table, String name, boolean unique, List<String> columns, String typeName) {
    public IndexInfo {
        name = name == null ? "" : name;
        // The copy is immutable and a null list becomes empty.
        columns = columns == null ? List.of() : List.copyOf(columns);
        typeName = typeName == null ? "" : typeName;
    }

    /** {@code UNIQUE (tenant_id, email)} or {@code (created_at)}. */
    public String signature() {
        // An index with no columns prints "()" or "UNIQUE ()".
        return (unique ? "UNIQUE (" : "(") + String.join(", ", columns) + ")";
    }
}
