package io.drarivan.database.connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.driver.BuiltInDrivers;
import io.drarivan.database.driver.DriverDefinition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads connections saved by the previous tool, one JSON document per line, into
 * {@link ConnectionProfile}s.
 *
 * <p>Everything that has a place in a profile is carried across. What could not be kept as it was
 * is reported in the notes of each imported entry.
 *
 * @ThreadSafety Stateless.
 */
public final class LegacyConnectionImport {

    /**
     * The outcome of importing one line.
     *
     * @param profile  the profile read, or {@code null} when the line could not be imported
     * @param name     the name that was on it, for telling lines apart in the report
     * @param notes    things the import had to do with the data rather than keep, in the order
     *                 noticed. Never null, may be empty.
     * @param failure  why the line produced no profile, or {@code ""} when it did
     */
    public record Imported(ConnectionProfile profile, String name, List<String> notes, String failure) {

        public Imported {
            // Copied, so later changes to the caller's list do not reach the entry.
            notes = notes == null ? List.of() : List.copyOf(notes);
            failure = failure == null ? "" : failure;
        }

        /** Whether a profile was produced. */
        public boolean isUsable() {
            return profile != null;
        }
    }

    /**
     * Everything a file produced.
     *
     * @param entries what each entry line came to
     * @param lines   how many entry lines there were
     */
    public record Outcome(List<Imported> entries, int lines) {

        public long usable() {
            // lines counts every entry line, failed or not, so it always equals entries.size().
            // This counts only those that produced a profile.
            return entries.stream().filter(Imported::isUsable).count();
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private LegacyConnectionImport() {
    }

    /**
     * Reads every line as its own profile.
     *
     * @param source the file's JSON. Blank lines and lines holding only an array bracket are
     *               skipped; a line that does not read becomes a failed entry, so one bad entry does
     *               not lose the rest.
     * @return what was read, with anything that could not be read kept and said why
     * @throws IOException when {@code source} cannot be read at all, as distinct from its contents
     */
    public static Outcome read(Reader source) throws IOException {
        List<Imported> entries = new ArrayList<>();
        int lines = 0;
        // Closing the BufferedReader also closes the caller's source.
        try (BufferedReader reader = new BufferedReader(source)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.strip();
                if (text.isEmpty() || text.equals("[") || text.equals("]")) {
                    // Array brackets on their own lines, and the trailing commas below, let a JSON
                    // array with one entry per line be read as well.
                    continue;
                }
                // Only one trailing comma is removed, for example {"Description":"A"}, becomes
                // {"Description":"A"}. An object spread over several lines does not parse, and
                // each of its lines becomes a failed entry.
                if (text.endsWith(",")) {
                    text = text.substring(0, text.length() - 1);
                }
                // Counted after the skips, so brackets and blank lines are not counted as entries.
                lines++;
                entries.add(readOne(text));
            }
        }
        return new Outcome(List.copyOf(entries), lines);
    }

    /**
     * Reads one JSON document into one profile.
     *
     * <p>Never throws for data it does not recognise. A line that will not parse or a provider there
     * is no driver for produces an entry with a failure instead of a profile.
     */
    public static Imported readOne(String json) {
        JsonNode node;
        try {
            node = JSON.readTree(json);
        } catch (IOException e) {
            // No name is recorded, because nothing could be read from the line.
            return new Imported(null, "", List.of(), "Not readable as JSON: " + e.getMessage());
        }

        String name = text(node, "Description");
        // A missing provider reads as -1, which driverFor turns into null.
        DriverDefinition driver = driverFor(node.path("DatabaseProvider").asInt(-1));
        if (driver == null) {
            return new Imported(null, name, List.of(),
                    "Unknown database provider " + node.path("DatabaseProvider").asText("?"));
        }

        List<String> notes = new ArrayList<>();
        // The port defaults to the driver's when the field names none.
        Server server = Server.parse(text(node, "Server"), driver.defaultPort());
        String database = text(node, "DatabaseName");

        ConnectionProfile profile = new ConnectionProfile();
        // Falls back to the database name, and is empty when both are blank.
        profile.setName(name.isBlank() ? database : name);
        profile.setDriverId(driver.id());
        profile.setDriverClassName(driver.driverClassName());
        profile.setUrl(urlFor(driver, server, database, notes));
        profile.setUsername(text(node, "UserName"));
        profile.setPassword(text(node, "UserPassword"));
        // The password is marked to be saved only when one came across.
        profile.setSavePassword(!profile.getPassword().isEmpty());

        // The database name becomes the default catalog and the owner the default schema.
        profile.setDefaultCatalog(database);
        profile.setDefaultSchema(text(node, "Owner"));

        profile.setFolder(folderOf(text(node, "GeoLocation")));
        profile.setProjects(tagsOf(text(node, "Tags")));
        profile.setDescription(descriptionOf(node, notes));

        if (node.path("UseIntegratedSecurity").asBoolean(false)) {
            notes.add("Used Windows authentication; set that up by hand, the user name and password here are empty");
        }
        // This matches urlFor, which uses localhost for an empty host.
        if (server.host().isEmpty()) {
            notes.add("No server was named; assumed localhost");
        }

        // Uses the profile's name, so the report shows the fallback name when the description was
        // blank.
        return new Imported(profile, profile.getName(), notes, "");
    }

    /** Maps the provider numbers of the previous tool to built-in drivers; others give null. */
    private static DriverDefinition driverFor(int provider) {
        // Any other number, including the -1 for a missing field, gives null, and the line fails.
        return switch (provider) {
            case 1 -> BuiltInDrivers.SQLSERVER;
            case 2 -> BuiltInDrivers.DB2;
            case 3 -> BuiltInDrivers.MYSQL;
            case 4 -> BuiltInDrivers.ORACLE;
            default -> null;
        };
    }

    /** Builds the URL from the driver's scheme with the host, port and database that were kept. */
    private static String urlFor(DriverDefinition driver, Server server,
                                 String database, List<String> notes) {
        String host = server.host().isEmpty() ? "localhost" : server.host();
        String url = driver.buildUrl(host, server.port(), database);

        // For example, a URL ending in ":3306/" loses the slash, and ";databaseName=;" collapses
        // to ";".
        if (database.isBlank()) {
            // Strip the empty database part the URL scheme leaves behind.
            url = url.replace(";databaseName=;", ";").replace(";databaseName=", "");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            if (driver.family() == DatabaseFamily.DB2) {
                notes.add("No database was named, and DB2 needs one in the URL");
            }
        }

        // Added for every Oracle entry, whether or not a database was named.
        if (driver.family() == DatabaseFamily.ORACLE) {
            notes.add("Oracle: read as a service name. If it will not connect, change the driver to "
                    + "\"Oracle (SID, older servers)\"");
        }
        return url;
    }

    /**
     * The folder path arrives with escaped backslashes, so one backslash arrives as two. Undoes
     * that and turns the separators into forward slashes.
     */
    static String folderOf(String geoLocation) {
        // For example, a field holding A\\B becomes A/B. A single backslash also becomes a slash.
        return geoLocation.replace("\\\\", "\\").replace('\\', '/').strip();
    }

    /** Splits the comma-separated tag field into a list, dropping blanks and repeats, keeping order. */
    static List<String> tagsOf(String tags) {
        Set<String> kept = new LinkedHashSet<>();
        // For example, "a, b,,a" gives [a, b]. An empty field gives an empty list.
        for (String tag : tags.split(",")) {
            String cleaned = tag.strip();
            if (!cleaned.isEmpty()) {
                kept.add(cleaned);
            }
        }
        return List.copyOf(kept);
    }

    /**
     * Collects the connection variables and encodings, which have no field of their own in a
     * profile, into its description. Variables that are only comments are dropped. Whatever is
     * kept is also mentioned in the notes.
     */
    private static String descriptionOf(JsonNode node, List<String> notes) {
        StringBuilder text = new StringBuilder();

        String variables = text(node, "ConnectionRelatedVariables");
        if (!variables.isBlank() && !isOnlyTheExample(variables)) {
            text.append("Variables from the previous tool:\n").append(variables.strip());
            notes.add("Variables kept in the description; this program declares them per query window instead");
        }

        String database = text(node, "DatabaseEncoding");
        String client = text(node, "ClientEncoding");
        if (!database.isBlank() || !client.isBlank()) {
            // The blank line separating the sections appears only when the variables section was
            // written.
            text.append(text.isEmpty() ? "" : "\n\n")
                    .append("Encodings from the previous tool: database ")
                    .append(database.isBlank() ? "(none)" : database)
                    .append(", client ").append(client.isBlank() ? "(none)" : client);
            notes.add("Encodings kept in the description; a JDBC driver reads them from the server");
        }
        return text.toString();
    }

    /**
     * Whether every non-blank line of the variables field is a comment, so nothing was actually
     * declared there.
     */
    private static boolean isOnlyTheExample(String variables) {
        // An empty field would count as all comments, but the caller has already rejected blank
        // input.
        return variables.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .allMatch(line -> line.startsWith("//") || line.startsWith("\"//") || line.startsWith("/*"));
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // A missing or null field gives "". Numbers and booleans come back as their text.
        return value.isMissingNode() || value.isNull() ? "" : value.asText("").strip();
    }

    /**
     * The "Server" field, which holds host and port as one string: {@code host:port} or a bare
     * host.
     */
    record Server(String host, int port) {

        static Server parse(String value, int defaultPort) {
            // A null value is treated as empty.
            String text = value == null ? "" : value.strip();
            // Un-escape first, so that what remains is the form a person would have written.
            text = text.replace("\\\\", "\\");

            // For example, "db1:" becomes "db1" and takes the default port.
            if (text.endsWith(":")) {
                // A trailing colon with no port after it.
                text = text.substring(0, text.length() - 1);
            }
            if (text.isEmpty()) {
                return new Server("", defaultPort);
            }
            // The last colon separates the port, so "host:1433" gives host "host" and port 1433.
            int colon = text.lastIndexOf(':');
            if (colon < 0) {
                return new Server(text, defaultPort);
            }
            try {
                // For example, "host:abc" does not parse, so the whole "host:abc" is kept as the
                // host with the default port.
                int port = Integer.parseInt(text.substring(colon + 1).strip());
                return new Server(text.substring(0, colon).strip(), port);
            } catch (NumberFormatException e) {
                // Not a port at all, so keep it with the host rather than guess one.
                return new Server(text, defaultPort);
            }
        }
    }
}
