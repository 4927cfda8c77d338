package io.drarivan.database.driver;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Blueprint of a JDBC driver: which class it is, how its URL looks and which
 * {@link DatabaseFamily} dialect it maps to.
 *
 * <p>URL templates contain the placeholders {@code {host}}, {@code {port}} and
 * {@code {database}}; {@link #buildUrl(String, int, String)} substitutes them.
 *
 * @param id                  stable identifier (e.g. {@code postgresql})
 * @param name                display name
 * @param family              the dialect family of the driver
 * @param driverClassName     fully qualified driver class name
 * @param urlTemplate         JDBC URL with {@code {host}}, {@code {port}}, {@code {database}} placeholders
 * @param defaultPort         port used when no port is given
 * @param embedded            true for file based drivers (SQLite, H2, DuckDB)
 * @param builtIn             true if the corresponding driver library ships with the app
 * @param jarPaths            paths of the driver jars
 * @param mavenCoordinates    {@code group:artifact:version} coordinates to download on demand
 * @param defaultProperties   default JDBC properties of the driver
 * @param website             project page of the driver
 */
public record DriverDefinition(
        String id,
        String name,
        DatabaseFamily family,
        String driverClassName,
        String urlTemplate,
        int defaultPort,
        boolean embedded,
        boolean builtIn,
        List<String> jarPaths,
        List<String> mavenCoordinates,
        Map<String, String> defaultProperties,
        String website) {

    public static final String TOKEN_HOST = "{host}";
    public static final String TOKEN_PORT = "{port}";
    public static final String TOKEN_DATABASE = "{database}";

    public DriverDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        family = family == null ? DatabaseFamily.GENERIC : family;
        driverClassName = driverClassName == null ? "" : driverClassName;
        urlTemplate = urlTemplate == null ? "" : urlTemplate;
        jarPaths = jarPaths == null ? List.of() : List.copyOf(jarPaths);
        mavenCoordinates = mavenCoordinates == null ? List.of() : List.copyOf(mavenCoordinates);
        defaultProperties = defaultProperties == null ? Map.of() : Map.copyOf(defaultProperties);
        website = website == null ? "" : website;
    }

    /** Builds the JDBC URL for the given connection coordinates using the template's placeholders. */
    public String buildUrl(String host, int port, String database) {
        int effectivePort = port > 0 ? port : defaultPort;
        return urlTemplate
                .replace(TOKEN_HOST, host == null ? "" : host)
                .replace(TOKEN_PORT, String.valueOf(effectivePort))
                .replace(TOKEN_DATABASE, database == null ? "" : database);
    }

    /** True when the driver is not bundled and no jars have been set for it. */
    public boolean requiresExternalJars() {
        return !builtIn && jarPaths.isEmpty();
    }

    /** True when the driver can be downloaded on demand. */
    public boolean isDownloadable() {
        return !mavenCoordinates.isEmpty();
    }

    /** Returns a copy whose jar paths are replaced by the given ones. */
    public DriverDefinition withJarPaths(List<String> paths) {
        return new DriverDefinition(id, name, family, driverClassName, urlTemplate, defaultPort,
                embedded, builtIn, paths, mavenCoordinates, defaultProperties, website);
    }

    /** Returns a copy with one default property added. */
    public DriverDefinition withProperty(String key, String value) {
        Map<String, String> merged = new LinkedHashMap<>(defaultProperties);
        merged.put(key, value);
        return new DriverDefinition(id, name, family, driverClassName, urlTemplate, defaultPort,
                embedded, builtIn, jarPaths, mavenCoordinates, merged, website);
    }

    /** Fluent builder used by {@link BuiltInDrivers}. */
    public static Builder builder(String id, String name) {
        return new Builder(id, name);
    }

    public static final class Builder {
        private final String id;
        private final String name;
        private DatabaseFamily family = DatabaseFamily.GENERIC;
        private String driverClassName = "";
        private String urlTemplate = "";
        private int defaultPort;
        private boolean embedded;
        private boolean builtIn;
        private final List<String> jarPaths = new ArrayList<>();
        private final List<String> mavenCoordinates = new ArrayList<>();
        private final Map<String, String> defaultProperties = new LinkedHashMap<>();
        private String website = "";

        private Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder family(DatabaseFamily value) { this.family = value; return this; }
        public Builder driverClass(String value) { this.driverClassName = value; return this; }
        public Builder urlTemplate(String value) { this.urlTemplate = value; return this; }
        public Builder defaultPort(int value) { this.defaultPort = value; return this; }
        public Builder embedded(boolean value) { this.embedded = value; return this; }
        public Builder builtIn(boolean value) { this.builtIn = value; return this; }
        public Builder jars(List<String> values) { this.jarPaths.addAll(values); return this; }
        public Builder maven(String... values) { this.mavenCoordinates.addAll(List.of(values)); return this; }
        public Builder property(String key, String value) { this.defaultProperties.put(key, value); return this; }
        public Builder website(String value) { this.website = value; return this; }

        public DriverDefinition build() {
            return new DriverDefinition(id, name, family, driverClassName, urlTemplate,
                    defaultPort, embedded, builtIn, jarPaths, mavenCoordinates,
                    defaultProperties, website);
        }
    }
}
