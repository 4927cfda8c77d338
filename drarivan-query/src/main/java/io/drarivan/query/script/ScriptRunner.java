package io.drarivan.query.script;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.exec.StatementKind;
import io.drarivan.database.safety.GuardedExecution;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.utils.Closeables;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a .sql file — several statements, and possibly the files of a whole folder — and reports
 * what failed, and what was submitted and changed nothing.
 *
 * <p>What makes it different from pasting in the editor:
 * <ul>
 *   <li>Statements the database refused are copied to a new file that contains nothing else, so they
 *       can be corrected and run again.</li>
 *   <li>Statements that should change rows but changed nothing are set aside in a file of their own.</li>
 *   <li>When undo is asked for, the changes are written in the opposite form at the same time, so an
 *       error caught halfway can still be reversed.</li>
 * </ul>
 *
 * <p>Outside a single transaction the run does not stop at an error: a single mistake in a large
 * migration should not cost everything that came after it.
 */
public final class ScriptRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Receives the progress of a run and can cancel it.
     */
    public interface Progress {

        /** Called after every statement; carries the share of the work done. */
        void at(double fraction, long statements, long failed);

        /** Whether the run should stop. */
        default boolean isCancelled() {
            return false;
        }

        /**
         * Never cancels and ignores all progress.
         */
        Progress SILENT = (fraction, statements, failed) -> { };
    }

    /** What a run produced and where it wrote it. */
    public record Result(int files, long statements, long failed, long changedNothing,
                         long rowsAffected, Path errorFile, Path quietFile, Path undoFile,
                         boolean cancelled, boolean rolledBack) {

        /**
         * Defaults rolledBack to false.
         */
        public Result(int files, long statements, long failed, long changedNothing, long rowsAffected,
                      Path errorFile, Path quietFile, Path undoFile, boolean cancelled) {
            this(files, statements, failed, changedNothing, rowsAffected, errorFile, quietFile,
                    undoFile, cancelled, false);
        }

        public String summary() {
            // A rollback takes precedence over a cancel in the opening words.
            StringBuilder s = new StringBuilder(rolledBack ? "Rolled back after "
                    : cancelled
                            ? "Stopped after " : "Finished: ");
            // The file count appears only when more than one file ran.
            s.append(files > 1 ? files + " files, " : "").append(statements)
                    .append(statements == 1 ? " statement" : " statements")
                    .append(", ").append(rowsAffected).append(" row(s) affected");
            if (failed > 0) {
                s.append(", ").append(failed).append(" failed");
            }
            if (changedNothing > 0) {
                s.append(", ").append(changedNothing).append(" changed nothing");
            }
            s.append('.');
            if (rolledBack) {
                s.append("\nNothing was committed: the whole file ran as one transaction, and it was undone.");
            }
            if (errorFile != null) {
                s.append("\nErrors: ").append(errorFile);
            }
            if (quietFile != null) {
                s.append("\nChanged nothing: ").append(quietFile);
            }
            if (undoFile != null) {
                s.append("\nUndo: ").append(undoFile);
            }
            return s.toString();
        }
    }

    /**
     * Files given by the user: the encoding to read them in, the delimiter between statements, and
     * whether the changed rows are to be written in their opposite form.
     */
    public record Request(Path file, Charset charset, StatementDelimiter delimiter, boolean writeUndo,
                          boolean singleTransaction, boolean skipLog) {

        /**
         * Defaults to running statement by statement, with logging on.
         */
        public Request(Path file, Charset charset, StatementDelimiter delimiter, boolean writeUndo) {
            this(file, charset, delimiter, writeUndo, false, false);
        }

        /**
         * @param singleTransaction run the whole file on one connection inside one transaction:
         *     either every statement commits at the end, or one failure rolls back all of them.
         */
        public Request(Path file, Charset charset, StatementDelimiter delimiter, boolean writeUndo,
                       boolean singleTransaction) {
            this(file, charset, delimiter, writeUndo, singleTransaction, false);
        }
    }

    private final AppPaths paths;
    private final StatementExecutor executor;

    public ScriptRunner(AppPaths paths, StatementExecutor executor) {
        this.paths = paths;
        this.executor = executor;
    }

    /**
     * The files to read: a .sql file as it is, or the .sql files one folder directly holds,
     * sorted by name.
     */
    public static List<Path> filesOf(Path file) throws IOException {
        // Anything that is not a directory is returned as it is, whatever its extension.
        if (!Files.isDirectory(file)) {
            return List.of(file);
        }
        try (Stream<Path> entries = Files.list(file)) {
            // Only entries directly in the folder are considered. The extension check ignores
            // case, and so does the sort order: "a.sql" comes before "B.sql".
            return entries.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(SCRIPT_EXTENSION))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString(),
                            String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    /**
     * @param catalog the catalog to run the statements in.
     */
    public Result run(DatabaseSession session, String catalog, Request request, Progress progress) throws IOException {
        Files.createDirectories(paths.scripts());
        List<Path> files = filesOf(request.file());
        // An empty folder fails here, before any report file is created or any transaction is
        // opened.
        if (files.isEmpty()) {
            throw new DrarivanException("No .sql file in " + request.file() + ".");
        }

        // The stamp has one-second precision. Two runs of the same name in the same second resolve
        // to the same report files, and the later run truncates them.
        String base = AppPaths.sanitize(nameOf(request.file())) + "_" + LocalDateTime.now().format(STAMP);
        Path errorFile = paths.scripts().resolve(base + ".errors.sql");
        Path quietFile = paths.scripts().resolve(base + ".changed-nothing.sql");

        long total = 0;
        for (Path f : files) {
            total += Files.size(f);
        }

        var totals = new Totals();

        // Reports open their file only on the first write. A run with no failures creates no
        // errors file, and the Result then holds null for it.
        try (var errors = new Report(errorFile, header(request, "failed"));
             var quiet = new Report(quietFile, header(request, "changed no rows"))) {

            Transaction transaction = request.singleTransaction() ? Transaction.open(session) : null;
            try {
                long done = 0;
                for (Path file : files) {
                    if (progress.isCancelled()) {
                        totals.cancelled = true;
                        break;
                    }
                    totals.files++;
                    runOne(session, catalog, file, request, progress, errors, quiet, totals, done, total, transaction);
                    // The size is read again after the file has run, so the progress of the next
                    // file starts where this one ended.
                    done += Files.size(file);
                    // Only set in single-transaction mode.
                    if (totals.stopped) {
                        break;
                    }
                }
                // On failure or cancel: undo everything.
                if (transaction != null) {
                    // A failed commit counts as rolled back, since nothing was committed. A
                    // rollback that itself throws leaves rolledBack false, so the summary does not
                    // claim the work was undone.
                    totals.rolledBack = totals.failed > 0 || totals.cancelled ? transaction.rollback() : !transaction.commit();
                }
            } finally {
                // This runs even when reading a file throws, so the borrowed connection is always
                // given back.
                if (transaction != null) {
                    transaction.close();
                }
            }

            // In single-transaction mode statements bypass GuardedExecution, so any undo file
            // returned here was written by guarded writes on this session, not by the transaction.
            Path undo = request.writeUndo() ? undo(session) : null;

            LOG.info("Ran {} statement(s) of {}: {} failed, {} changed nothing{}",
                    totals.statements, request.file(), totals.failed, totals.quiet,
                    totals.rolledBack ? ", rolled back" : "");
            return new Result(totals.files, totals.statements, totals.failed, totals.quiet, totals.rows,
                    errors.written() ? errorFile : null, quiet.written() ? quietFile : null, undo,
                    totals.cancelled, totals.rolledBack);
        }
    }

    /** What accumulates across the files of one run. */
    private static final class Totals {
        private int files;
        private long statements;
        private long failed;
        private long quiet;
        private long rows;
        /** The user cancelled the run. */
        private boolean cancelled;
        /** A statement failed inside the single transaction, so the run ended early. */
        private boolean stopped;
        /** The file ran as one transaction and this is what came of it. */
        private boolean rolledBack;
    }

    private void runOne(DatabaseSession session, String catalog, Path file, Request request,
                        Progress progress, Report errors, Report quiet, Totals totals,
                        long bytesBefore, long bytesTotal, Transaction transaction) throws IOException {
        try (var reader = new ScriptReader(file, request.charset(), request.delimiter())) {
            String sql;
            while ((sql = reader.next()) != null) {
                // A cancelled statement is not counted. The check comes before the statement runs.
                if (progress.isCancelled()) {
                    totals.cancelled = true;
                    return;
                }
                totals.statements++;
                try {
                    long affected = transaction == null ? run(session, catalog, sql, request) : transaction.run(catalog, sql);
                    // Statements that return rows report -1, which adds nothing to the row total.
                    totals.rows += Math.max(affected, 0);
                    // Only statements of a row-changing kind count as changing nothing. A query
                    // reports -1, never 0, so it is never set aside.
                    if (affected == 0 && StatementKind.changesRows(sql)) {
                        totals.quiet++;
                        quiet.write(file, sql, null);
                    }
                } catch (RuntimeException e) {
                    totals.failed++;
                    errors.write(file, sql, e.getMessage());
                    // Inside the transaction, the first failure ends the whole run, and the loop
                    // in run() then rolls everything back. Outside it, the run carries on with the
                    // next statement.
                    if (transaction != null) {
                        totals.stopped = true;
                        return;
                    }
                    // one bad statement must not stop the rest
                }
                // Progress is measured in bytes across all files. An empty total reports 1.0
                // rather than dividing by zero. The cap keeps the fraction at or below 1.0 if a
                // file grew after its size was taken. Example: files of 1000 and 3000 bytes, 1500
                // bytes into the second, gives (1000 + 1500) / 4000 = 0.625.
                double fraction = bytesTotal <= 0 ? 1.0
                        : Math.min(1.0, (bytesBefore + reader.bytesRead()) / (double) bytesTotal);
                progress.at(fraction, totals.statements, totals.failed);
            }
        }
    }

    private long run(DatabaseSession session, String catalog, String sql, Request request) {
        if (request.writeUndo() && StatementKind.isWrite(sql)) {
            // Guarded execution records the undo of the write; every row count is accepted.
            return new GuardedExecution(paths)
                    .run(session, catalog, sql, new GuardedExecution.Policy(false, Integer.MAX_VALUE, Integer.MAX_VALUE),
                            (rows, columns) -> true)
                    .rowsAffected();
        }
        var options = new ExecutionOptions(1, 1, 0, 0);
        ExecutionResult result = executor.execute(session, catalog, sql, request.skipLog() ? options.quietly() : options, null);
        // Only the update count is used. The cursor is closed at once and any rows are not read.
        try (ResultCursor cursor = result.cursor()) {
            return result.hasRows() ? -1 : result.updateCount();
        }
    }

    /**
     * One connection shared by the whole run, with auto-commit off: committed at the end, or
     * rolled back as a whole.
     */
    private static final class Transaction implements AutoCloseable {

        private final Connection connection;
        private final boolean wasAutoCommit;

        private Transaction(Connection connection, boolean wasAutoCommit) {
            this.connection = connection;
            this.wasAutoCommit = wasAutoCommit;
        }

        private static Transaction open(DatabaseSession session) {
            Connection connection = null;
            try {
                connection = session.borrow();
                boolean wasAutoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                return new Transaction(connection, wasAutoCommit);
            } catch (SQLException e) {
                Closeables.closeQuietly(connection);
                throw new DatabaseException("This connection cannot be put into a transaction: " + e.getMessage(), e);
            }
        }

        private long run(String catalog, String sql) {
            try {
                // The catalog is set before every statement, so each one starts in the requested
                // catalog even if an earlier statement switched it.
                applyCatalog(connection, catalog);
                try (Statement statement = connection.createStatement()) {
                    boolean hasRows = statement.execute(sql);
                    return hasRows ? -1 : statement.getUpdateCount();
                }
            } catch (SQLException e) {
                throw new DatabaseException(e.getMessage(), e, sql);
            }
        }

        private boolean commit() {
            try {
                connection.commit();
                return true;
            } catch (SQLException e) {
                LOG.warn("The transaction could not be committed", e);
                return false;
            }
        }

        private boolean rollback() {
            try {
                connection.rollback();
                return true;
            } catch (SQLException e) {
                LOG.warn("The transaction could not be rolled back", e);
                return false;
            }
        }

        @Override
        public void close() {
            // Whatever was neither committed nor rolled back is undone first, so putting
            // auto-commit back does not commit it.
            rollback();
            try {
                // Auto-commit is put back as it was before the connection is closed, so the
                // session does not get it back with auto-commit still off.
                connection.setAutoCommit(wasAutoCommit);
            } catch (SQLException e) {
                LOG.debug("Cannot restore auto-commit before returning the connection", e);
            }
            Closeables.closeQuietly(connection);
        }

        private static void applyCatalog(Connection connection, String catalog) {
            // A null or blank catalog leaves the connection's current catalog in place.
            if (catalog == null || catalog.isBlank()) {
                return;
            }
            try {
                connection.setCatalog(catalog);
            } catch (SQLException e) {
                // Not every driver supports switching catalogs.
                LOG.debug("The driver would not switch catalog to {}", catalog, e);
            }
        }
    }

    /**
     * The undo file guarded statements on this session wrote, or null if there is none.
     */
    private Path undo(DatabaseSession session) {
        Path file = new GuardedExecution(paths).undoFile(session);
        return Files.exists(file) ? file : null;
    }

    private static String nameOf(Path file) {
        String name = file.getFileName().toString();
        // A dot at index 0 is not treated as an extension: ".sql" stays ".sql", while
        // "migrate.v2.sql" becomes "migrate.v2".
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String header(Request request, String what) {
        return "-- Statements of " + request.file() + " that " + what + "\n"
                + "-- " + LocalDateTime.now() + "\n"
                + "-- Correct them and run this file.\n\n";
    }

    /**
     * A file of statements that failed or changed nothing: a header, the file they came from, then
     * the statements.
     */
    private static final class Report implements AutoCloseable {

        private final Path file;
        private final String header;
        private BufferedWriter writer;
        private Path lastSource;

        private Report(Path file, String header) {
            this.file = file;
            this.header = header;
        }

        private boolean written() {
            return writer != null;
        }

        private void write(Path source, String sql, String problem) throws IOException {
            if (writer == null) {
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                writer.write(header);
            }
            // A file-name line is written whenever the source changes, so each source file's
            // statements sit under their own heading.
            if (!source.equals(lastSource)) {
                writer.write("-- ---- " + source.getFileName() + " ----\n");
                lastSource = source;
            }
            if (problem != null) {
                // Every line of a multi-line message is prefixed with "-- ", so the report file
                // stays runnable as it is.
                writer.write("-- " + problem.replace("\n", "\n-- ") + "\n");
            }
            // Statements are always written with ";" as the terminator, whatever delimiter the
            // request used.
            writer.write(sql.strip());
            writer.write(";\n\n");
        }

        @Override
        public void close() throws IOException {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static final String SCRIPT_EXTENSION = ".sql";
}
