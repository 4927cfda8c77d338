package io.drarivan.database.metadata;

/** Groups index rows by table, index name and uniqueness. */
record IndexKey(String table, String index, boolean unique) {

}
