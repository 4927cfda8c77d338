package io.drarivan.database.driver;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls connection details out of a JDBC URL, as written by the user.
 *
 * <p>Not implemented in terms of {@code java.net.URI}: a JDBC URL is not a URL -
 * {@code jdbc:oracle:thin:@host:1521:sid} has no {@code //}, and embedded
 * databases have no host at all.
 *
 * <p>Every lookup is optional, and an empty result means the field stays empty.
 */
public final class JdbcUrl {

    private static final Pattern AUTHORITY =
            Pattern.compile("//(?<host>\\[[^\\]]+\\]|[^/:;?,]+)(?::(?<port>\\d+))?");
    /**
     * Matches database=, databaseName= or db= after ; ? or &, in any case; "//h;databaseName=crm"
     * gives crm.
     */
    private static final Pattern PROPERTY =
            Pattern.compile("[;?&](?:database(?:Name)?|db)=(?<database>[^;?&]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The first path segment after the authority; "//db1:5432/sales?ssl=true" gives sales.
     */
    private static final Pattern PATH =
            Pattern.compile("//(?:\\[[^\\]]+\\]|[^/:;?,]+)(?::\\d+)?/(?<database>[^;?&/]+)");
    private static final Pattern ORACLE_SID =
            Pattern.compile("@(?:[^:/@]+)(?::\\d+)?:(?<database>[^:/;?]+)$");

    private JdbcUrl() {
    }

    /**
     * A short name for the target, as a tree node or a dialog title can show it.
     *
     * @return {@code database@host}, whichever part is known, or empty
     */
    public static Optional<String> describe(String url) {
        String database = database(url).orElse("");
        String host = host(url).orElse("");
        if (database.isEmpty() && host.isEmpty()) {
            return Optional.empty();
        }
        if (host.isEmpty()) {
            return Optional.of(database);
        }
        return Optional.of(database.isEmpty() ? host : database + "@" + host);
    }

    /** @return the host, without port, when the URL names one */
    public static Optional<String> host(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        Matcher authority = AUTHORITY.matcher(url);
        if (authority.find()) {
            return text(authority.group("host"));
        }
        // Oracle without //: jdbc:oracle:thin:@host:1521:sid
        Matcher oracle = Pattern.compile("@(?<host>[^:/@]+)(?::\\d+)?:").matcher(url);
        return oracle.find() ? text(oracle.group("host")) : Optional.empty();
    }

    /** @return the database or catalog name, when the URL names one */
    public static Optional<String> database(String url) {
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        // A database given as a property wins over one in the path.
        Matcher property = PROPERTY.matcher(url);
        if (property.find()) {
            return text(property.group("database"));
        }
        Matcher path = PATH.matcher(url);
        if (path.find()) {
            return text(path.group("database"));
        }
        Matcher sid = ORACLE_SID.matcher(url);
        if (sid.find()) {
            return text(sid.group("database"));
        }
        return embedded(url);
    }

    // jdbc:derby:memory:orders;create=true / jdbc:sqlite:/var/db/crm.sqlite / jdbc:h2:mem:test
    //
    // Reduces the part after the sub-protocol to a short name: properties,
    // path and extension are cut off.
    private static Optional<String> embedded(String url) {
        String rest = afterSubprotocol(url);
        // A URL with // is a network URL, and a database not found above stays unknown.
        if (rest.isEmpty() || rest.contains("//")) {
            return Optional.empty();
        }
        String name = rest;
        int marker = name.indexOf(';');
        if (marker >= 0) {
            name = name.substring(0, marker);
        }
        // "jdbc:derby:memory:orders;create=true" leaves "memory:orders", and this cut gives
        // "orders". "jdbc:sqlite:/var/db/crm.sqlite" ends as "crm" after the path and extension
        // cuts.
        name = name.substring(name.lastIndexOf(':') + 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf('\\') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot, such as ".db".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return text(name);
    }

    private static String afterSubprotocol(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("jdbc:")) {
            return "";
        }
        // The sub-protocol ends at the first colon after "jdbc:"; with none the result is "".
        int colon = url.indexOf(':', "jdbc:".length());
        return colon < 0 ? "" : url.substring(colon + 1).strip();
    }

    private static Optional<String> text(String value) {
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value.strip());
    }
}
