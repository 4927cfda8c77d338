package io.drarivan.database.connection;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Recognises common connection failures whose cause is not obvious from the error message, and
 * says what to do about them.
 */
public final class ConnectionTroubleshooter {

    /** Advice to append to a failure message, applying when every fragment appears in the lower-cased failure text. */
    private record Rule(List<String> allOf, String advice) {

        boolean matches(final String text) {
            // A rule matches only when all its fragments appear as substrings. Fragments must be
            // lower-case, because the text they are matched against is lower-cased.
            return allOf.stream().allMatch(text::contains);
        }
    }

    /**
     * Rules are checked in order and only the first match is used. A more specific rule must sit
     * above a broader one that could also match.
     */
    private static final List<Rule> RULES = List.of(
            new Rule(List.of("-4499", "which was either not found or does not support transactions"), """
                    On DB2 for z/OS the name after the port is the DDF location, not the subsystem \
                    id and not an SQL database. They are usually different: a subsystem called DB2T \
                    commonly answers to a location like DALLASDB2T.

                    Ask the DBA, or run -DISPLAY DDF on the mainframe and use the LOCATION field. \
                    Check the port is the one on the same line, too.

                    If the location is right, the other cause is a missing licence: the IBM jcc \
                    driver needs db2jcc_license_cisuz.jar beside it for z/OS, and without it the \
                    server rejects the connection in the same way."""),
            new Rule(List.of("sqlstate=08004", "sysibm"), """
                    The server accepted the connection and refused the database. On DB2 for z/OS the \
                    name in the URL is the DDF location, which -DISPLAY DDF reports as LOCATION."""),
            new Rule(List.of("dh key size"), """
                    This server negotiates its password exchange with a Diffie-Hellman key smaller \
                    than modern Java accepts, and that minimum cannot be configured. For DB2, switch \
                    to the "IBM DB2 for LUW (legacy servers)" driver, or add the JDBC property \
                    securityMechanism=3 in the Advanced tab — that uses clear-text password \
                    authentication instead, so use it only on a trusted network or through an \
                    encrypted tunnel."""),
            new Rule(List.of("could not establish a secure connection"), """
                    The Microsoft SQL Server driver always encrypts the login exchange, even with \
                    encrypt=false, and this server is too old for the TLS version it requires. \
                    Switch the connection to the "Microsoft SQL Server (jTDS, legacy servers)" \
                    driver."""),
            new Rule(List.of("no appropriate protocol"), """
                    The server offers only TLS versions this Java disables by default. Enable Tools \
                    ▸ Allow Legacy Cryptography and restart, or use a driver that does not require \
                    TLS."""),
            new Rule(List.of("handshake_failure"), """
                    The TLS handshake failed, usually because the server only offers protocols or \
                    ciphers this Java disables by default. Enable Tools ▸ Allow Legacy Cryptography \
                    and restart."""),
            new Rule(List.of("unsupported class file major version"), """
                    This driver jar was compiled for a newer Java than the one running, or the jar \
                    is not a driver at all. Check the driver files on the Driver tab."""),
            new Rule(List.of("connection is not available", "request timed out"), """
                    Every connection of this pool is in use. Results still being paged hold one \
                    each, so close some query windows, or raise the maximum pool size on the \
                    connection's Advanced tab."""),
            new Rule(List.of("connection refused"), """
                    Nothing is listening on that host and port. Check the address, the port and \
                    whether the database is running."""),
            new Rule(List.of("error establishing socket"), """
                    The driver could not open a socket to the server. Check the host, the port and \
                    any firewall between you and it."""),
            new Rule(List.of("connection timed out"), """
                    The server did not answer in time. It may be behind a firewall, or the address \
                    may be wrong."""),
            new Rule(List.of("unknownhost"), """
                    The host name could not be resolved. Check the spelling, or use the IP address."""),
            new Rule(List.of("ora-12505"), """
                    The Oracle listener does not know that SID. If the database is addressed by \
                    service name, use the "Oracle (service name)" driver instead."""),
            new Rule(List.of("ora-12514"), """
                    The Oracle listener does not know that service name. If the database is \
                    addressed by SID, use the "Oracle (SID, older servers)" driver instead."""),
            new Rule(List.of("login failed for user"), """
                    The server rejected these credentials."""),
            new Rule(List.of("password authentication failed"), """
                    The server rejected these credentials."""),
            new Rule(List.of("invalid authorization specification"), """
                    The server rejected these credentials."""),
            new Rule(List.of("no suitable driver"), """
                    The driver does not recognise this URL. Check that the URL format matches the \
                    selected driver — legacy drivers usually expect a different one."""));

    private ConnectionTroubleshooter() {
    }

    /**
     * Advice for a failure, read from the error and everything it was caused by.
     *
     * @param error the failure
     * @return advice to show beneath the error, if the failure is one this application knows about
     */
    public static Optional<String> adviseFor(final Throwable error) {
        // A null error yields no advice.
        if (error == null) {
            return Optional.empty();
        }
        final StringBuilder text = new StringBuilder();
        // Walk at most 20 links of the cause chain, so a cyclic chain cannot loop forever.
        int depth = 0;
        // A cause that refers to itself ends the walk at once. Longer cycles stop after 20 links.
        for (Throwable current = error; current != null && depth < 20;
                current = current.getCause() == current ? null : current.getCause(), depth++) {
            // Class names are included so rules can match on exception type. Example:
            // UnknownHostException lower-cases to text containing "unknownhost", even with no
            // message.
            text.append(current.getClass().getSimpleName()).append(' ');
            if (current.getMessage() != null) {
                text.append(current.getMessage()).append('\n');
            }
        }
        return adviseFor(text.toString());
    }

    /**
     * Advice for a failure whose text has already been gathered.
     *
     * @param message the failure text
     * @return advice to show beneath it, if the failure is one this application knows about
     */
    public static Optional<String> adviseFor(final String message) {
        if (message == null || message.isBlank()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lower-casing independent of the default locale, which can otherwise
        // change letters such as "I".
        final String normalised = message.toLowerCase(Locale.ROOT);
        return RULES.stream()
                .filter(rule -> rule.matches(normalised))
                .findFirst()
                .map(Rule::advice);
    }

    /**
     * The message with its advice appended, when the failure has any.
     *
     * @param message what the user already sees
     * @param error   the failure
     * @return the message, plus blank line and advice when known
     */
    public static String explain(final String message, final Throwable error) {
        final Optional<String> advice = adviseFor(error);
        // Advice from the exception chain wins; the message text is matched only when that has none.
        final Optional<String> fallback = advice.or(() -> adviseFor(message));
        return fallback
                .map(text -> message + "\n\n" + text)
                .orElse(message);
    }
}
