package io.drarivan.database.metadata;

/**
 * A catalog (database) on the server.
 */
public record CatalogInfo(String name) {

}
