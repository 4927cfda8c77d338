package io.drarivan.database.metadata;

import java.util.Objects;

/**
 * The identity of a database object, carrying each qualifier the engine reported.
 *
 * <p>Not every engine has every qualifier, so an absent qualifier is the empty
 * string here rather than {@code null}; {@link #qualified()} joins only the
 * parts that exist.
 */
public record ObjectName(String catalog, String schema, String name) {

    /**
     * A null catalog or schema becomes "", so qualified() can test isEmpty() without null checks.
     * A null name throws here, but an empty name is accepted.
     */
    public ObjectName {
        catalog = catalog == null ? "" : catalog;
        schema = schema == null ? "" : schema;
        Objects.requireNonNull(name, "name");
    }

    public static ObjectName of(String name) {
        return new ObjectName("", "", name);
    }

    public static ObjectName of(String schema, String name) {
        return new ObjectName("", schema, name);
    }

    /**
     * The object as the engine spells it, from the parts that are present,
     * including the catalog.
     */
    public String qualified() {
        // ("db", "dbo", "t") gives "db.dbo.t", ("", "s", "t") gives "s.t", and ("", "", "t") gives
        // "t". The parts are joined unquoted.
        StringBuilder text = new StringBuilder();
        if (!catalog.isEmpty()) {
            text.append(catalog).append('.');
        }
        if (!schema.isEmpty()) {
            text.append(schema).append('.');
        }
        return text.append(name).toString();
    }

    /**
     * The object without its catalog.
     */
    public String schemaQualified() {
        // ("db", "s", "t") gives "s.t", and an empty schema gives just "t".
        return schema.isEmpty() ? name : schema + "." + name;
    }

    /**
     * String concatenation and logging therefore show the catalog as well.
     */
    @Override
    public String toString() {
        return qualified();
    }
}
