package io.drarivan.database.exec;

import io.drarivan.core.config.AppPaths;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.SqlTerminator;
import io.drarivan.utils.HumanReadable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An append-only log of every statement Drarivan has sent to a database that
 * <em>could modify it</em>, one file per connection per day, under the logs
 * folder.
 *
 * <ul>
 *   <li>Every statement that ran ends with its terminator.</li>
 *   <li>A statement that failed is commented out.</li>
 *   <li>The result, the error and the time are written as comments.</li>
 *   <li>A change of catalog is written as a USE statement where the product has
 *       one, and as a comment otherwise.</li>
 * </ul>
 */
public final class SqlAuditLog {

    private static final Logger LOG = LoggerFactory.getLogger(SqlAuditLog.class);

    private static final DateTimeFormatter TIMESTAMP   = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter FILE_DATE   = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HEADER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * "-- " followed by 72 '=' characters.
     */
    private static final String RULE = "-- " + "=".repeat(72);

    private final AppPaths paths;

    /** The catalog the last statement of each file ran against. */
    private final Map<Path, String> lastCatalog = new ConcurrentHashMap<>();

    public SqlAuditLog(AppPaths paths) {
        this.paths = Objects.requireNonNull(paths, "paths");
    }

    /**
     * Whether the statement is one that should be in the audit log.
     *
     * @see StatementKind#isRecordable(String)
     */
    public static boolean isModifying(String sql) {
        return StatementKind.isRecordable(sql);
    }

    /**
     * Writes a statement that was executed, with its result and its time.
     */
    public void recordSuccess(ConnectionProfile profile, DatabaseFamily family, String catalog,
                               String sql, String outcome, Duration elapsed) {
        record(profile, family, catalog, sql, "OK  " + outcome, elapsed, true);
    }

    /**
     * Writes a statement that was sent and came back with an error.
     *
     * <p>It is commented out.
     */
    public void recordFailure(ConnectionProfile profile, DatabaseFamily family, String catalog,
                               String sql, String reason, Duration elapsed) {
        // The reason is collapsed to one line because the outcome shares a single comment line.
        record(profile, family, catalog, sql, "FAILED  " + singleLine(reason), elapsed, false);
    }

    /** The file a statement against this connection, on this date, is written to. */
    public Path fileFor(ConnectionProfile profile, LocalDate date) {
        // The file is logs/sql/<sanitized display name>_yyyyMMdd.sql.
        return paths.logs().resolve("sql")
                .resolve(AppPaths.sanitize(profile.displayName()) + "_" + date.format(FILE_DATE) + ".sql");
    }

    private synchronized void record(ConnectionProfile profile, DatabaseFamily family, String catalog,
                         String sql, String outcome, Duration elapsed, boolean executable) {
        // A statement that is not recordable writes nothing and creates no file.
        if (isModifying(sql) == false) return;
        // The date is taken per call, so a session running past midnight starts a new file.
        Path file = fileFor(profile, LocalDate.now());
        StringBuilder entry = new StringBuilder();
        try {
            Files.createDirectories(file.getParent());
            if (Files.notExists(file)) {
                entry.append(header(profile, family));
                // A new file, for example one deleted while the application runs, gets the header
                // and restates its catalog.
                lastCatalog.remove(file);
            }
            appendCatalogSwitch(entry, file, family, catalog);
            entry.append("-- ").append(LocalDateTime.now().format(TIMESTAMP))
                    .append("  user=").append(orUnknown(profile.getUsername()))
                    .append("  catalog=").append(orUnknown(catalog))
                    .append("  ").append(outcome)
                    .append("  ").append(HumanReadable.duration(elapsed)).append('\n')
                    .append(executable ? terminated(sql) : commentOut(sql))
                    .append('\n');
            // The whole entry goes out in one append, and the file is created if it is absent.
            Files.writeString(file, entry.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) {
            // Logged only; the caller is not told
            LOG.error("Cannot write the SQL audit log at {}", file, e);
        }
    }

    private String header(ConnectionProfile profile, DatabaseFamily family) {
        return RULE + "\n"
                + "-- Drarivan SQL audit\n"
                + "--\n"
                + "-- Connection : " + profile.displayName() + "\n"
                + "-- Product    : " + (family == null ? "?" : family.displayName()) + "\n"
                + "-- URL        : " + orUnknown(profile.getUrl()) + "\n"
                + "-- Date       : " + LocalDate.now().format(HEADER_DATE) + "\n"
                + "--\n"
                + "-- Only statements that change data or structure are recorded;\n"
                + "-- queries are not. Results and errors are comments, and failed\n"
                + "-- statements are commented out, so this file can be replayed\n"
                + "-- against another environment as it stands.\n"
                + "--\n"
                + "-- Read it before you run it.\n"
                + RULE + "\n"
                + "\n";
    }

    /**
     * Records which catalog the following statements ran against, when it has
     * changed.
     *
     * <p>Where the product has a statement to switch catalog it is written;
     * otherwise the switch is written as a comment.
     */
    private void appendCatalogSwitch(StringBuilder entry, Path file, DatabaseFamily family, String catalog) {
        String target = catalog == null ? "" : catalog.strip();
        // A blank catalog, or the same catalog as the last entry, writes no switch.
        if (target.isEmpty() || target.equals(lastCatalog.get(file))) return;
        lastCatalog.put(file, target);

        Optional<String> statement = catalogStatement(family, target);
        entry.append(statement
                .map(sql -> sql + "\n")
                .orElse("-- Statements below ran against catalog: " + target + "\n"))
                .append('\n');
    }

    /**
     * The statement that switches to the catalog on this product, if there is one.
     */
    static Optional<String> catalogStatement(DatabaseFamily family, String catalog) {
        // Without a family the switch is written as a comment.
        if (family == null) return Optional.empty();
        return switch (family) {
            // The name is written as given
            case SQLSERVER, MYSQL, MARIADB -> Optional.of("USE " + catalog + ";");
            default -> Optional.empty();
        };
    }

    /** Terminates the statement so that no two of them run as one. */
    static String terminated(String sql) {
        return SqlTerminator.terminated(sql);
    }

    /**
     * Comments a statement out line by line, so that it cannot be run and the
     * reader can still see what was refused.
     */
    static String commentOut(String sql) {
        StringBuilder commented = new StringBuilder();
        // Stripped first, so leading and trailing blank lines vanish. A limit of -1 keeps inner
        // empty lines, which each become "-- ".
        for (String line : sql.strip().split("\n", -1)) {
            commented.append("-- ").append(line).append('\n');
        }
        return commented.toString();
    }

    /** A server message as one line, because everything goes on one comment line. */
    private static String singleLine(String text) {
        // "Deadlock\n   retry" becomes "Deadlock retry".
        return text == null ? "" : text.replaceAll("\\s+", " ").strip();
    }

    private static String orUnknown(String value) {
        // Null or blank prints as "?".
        return value == null || value.isBlank() ? "?" : value;
    }
}
