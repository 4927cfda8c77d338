package io.drarivan.database.metadata;

/**
 * Groups constraint rows by table, constraint name and type.
 *
 * <p>Equality over all three components makes this the grouping key for constraint rows.
 */
record ConstraintKey(String table, String name, String type) {

}
