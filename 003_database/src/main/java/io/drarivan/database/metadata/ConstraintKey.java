package io.drarivan.database.metadata;

/** Groups constraint rows by table, constraint name and type. */
record ConstraintKey(String table, String name, String type) {

}
