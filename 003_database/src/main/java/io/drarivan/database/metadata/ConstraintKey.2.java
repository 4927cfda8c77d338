package io.drarivan.database.metadata;

/**
 * Equality over all three components makes this the grouping key for constraint rows.
 */
record ConstraintKey(String table, String name, String type) {
}
