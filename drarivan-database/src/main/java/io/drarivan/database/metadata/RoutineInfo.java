package io.drarivan.database.metadata;

/**
 * A stored procedure or function: its identity, kind, return type and comment.
 */
public record RoutineInfo(
        ObjectName name,
        ObjectType type,
        String returnType,
        String comment) {

    /**
     * A null return type or comment becomes "". The name and type are kept as given.
     */
    public RoutineInfo {
        returnType = returnType == null ? "" : returnType;
        comment = comment == null ? "" : comment;
    }

    /**
     * Only FUNCTION counts. Every other type, including null, is listed as a procedure by
     * SchemaContents.procedures().
     */
    public boolean isFunction() {
        return type == ObjectType.FUNCTION;
    }
}
