package io.drarivan.database.metadata;

/**
 * A schema or database namespace. {@code catalog} is empty for engines that do
 * not distinguish catalogs; {@code owner} may be empty when the driver does not
 * report it.
 */
public record SchemaInfo(String catalog, String name, String owner) {

    /**
     * Only catalog and owner are normalized. The name is stored as given, null included.
     */
    public SchemaInfo {
        catalog = catalog == null ? "" : catalog;
        owner = owner == null ? "" : owner;
    }

    public static SchemaInfo of(String name) {
        return new SchemaInfo("", name, "");
    }
}
