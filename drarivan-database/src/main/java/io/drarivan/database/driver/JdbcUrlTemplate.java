package io.drarivan.database.driver;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a JDBC URL into its host, port and database parts using a
 * {@code {host}} / {@code {port}} / {@code {database}} template.
 */
public final class JdbcUrlTemplate {

    /** The parts of a URL that fit the template. Empty strings are legitimate. */
    public record UrlParts(String host, int port, String database) {}

    private JdbcUrlTemplate() {}

    /**
     * Splits {@code url} against {@code template}.
     *
     * <p>Empty when the template or the URL is blank, or the URL does not fit the
     * template. A malformed template is treated the same way.
     */
    public static Optional<UrlParts> parse(String template, String url) {
        // A null or blank template or URL is answered with empty before any pattern is built.
        if (isBlank(template) || isBlank(url)) return Optional.empty();
        try {
            Pattern pattern = Pattern.compile(toRegex(template));
            // Only the URL is stripped, so whitespace around it does not defeat the anchored
            // match.
            Matcher matcher = pattern.matcher(url.strip());
            if (matcher.matches() == false) return Optional.empty();
            return Optional.of(new UrlParts(group(matcher, "host"),
                    parsePort(group(matcher, "port")), group(matcher, "database")));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Builds an anchored regular expression from the template, literal text quoted. */
    private static String toRegex(String urlTemplate) {
        StringBuilder regex = new StringBuilder("^");
        int cursor = 0;
        while (cursor < urlTemplate.length()) {
            int token = nextTokenStart(urlTemplate, cursor);
            if (token < 0) {
                regex.append(Pattern.quote(urlTemplate.substring(cursor)));
                break;
            }
            if (token > cursor) {
                regex.append(Pattern.quote(urlTemplate.substring(cursor, token)));
            }
            if (urlTemplate.startsWith("{host}", token)) {
                // The host stops at '/', ':', ';' or '?', so it cannot swallow the port or the
                // path.
                regex.append("(?<host>[^/:;?]*)");
                cursor = token + "{host}".length();
            }
            else if (urlTemplate.startsWith("{port}", token)) {
                // Digits only, possibly none. An empty port becomes 0 in parsePort.
                regex.append("(?<port>\\d*)");
                cursor = token + "{port}".length();
            }
            else {
                // Lazy, so literal text after it in the template still binds. The trailing '$'
                // lets it run to the end when nothing follows.
                regex.append("(?<database>.*?)");
                cursor = token + "{database}".length();
            }
        }
        // Anchored at both ends, so the whole URL must fit the template.
        return regex.append('$').toString();
    }

    /** The index at which the next placeholder starts, or -1 if there is none. */
    private static int nextTokenStart(String urlTemplate, int from) {
        int host = urlTemplate.indexOf("{host}", from);
        int port = urlTemplate.indexOf("{port}", from);
        int database = urlTemplate.indexOf("{database}", from);
        int earliest = -1;
        // The smallest non-negative index wins, or -1 when no placeholder remains.
        for (int candidate : new int[] {host, port, database}) {
            if (candidate >= 0 && (earliest < 0 || candidate < earliest)) earliest = candidate;
        }
        return earliest;
    }

    /** A named group; a pattern that does not capture it yields the empty string. */
    private static String group(Matcher matcher, String name) {
        try {
            String value = matcher.group(name);
            return value == null ? "" : value;
        }
        catch (IllegalArgumentException absentGroup) {
            return "";
        }
    }

    private static int parsePort(String value) {
        try {
            // A blank port gives 0, and so does a number past int range such as "99999999999".
            return value.isBlank() ? 0 : Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
