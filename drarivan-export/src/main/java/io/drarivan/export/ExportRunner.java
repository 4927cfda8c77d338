package io.drarivan.export;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.dml.SqlLiteral;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.ObjectName;
import io.drarivan.database.metadata.SchemaCandidates;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.query.ExportCommand;
import io.drarivan.utils.HumanReadable;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs export queries and routes the rows to sinks.
 *
 * <p>Two shapes, chosen by the format:
 * <ul>
 *   <li>a format that does not share a file (CSV) writes one file per table, named for it;</li>
 *   <li>every other format writes all tables of the run into <i>one</i> shared file.</li>
 * </ul>
 *
 * <p>Progress is reported as rows written, not as a percentage.
 */
public final class ExportRunner implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(ExportRunner.class);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /** Pulled per round trip. Large enough to hide latency, small enough that a cancel lands quickly. */
    private static final int PAGE = 5_000;

    private final AppPaths paths;
    private final StatementExecutor executor;
    private final MetadataService metadata;
    private final DatabaseSession session;
    private final String catalog;
    private final String baseName;

    /**
     * One sink per file path. The path depends only on the extension, so each sharing format gets
     * one sink per run.
     */
    private final Map<Path, ExportSink> shared = new LinkedHashMap<>();
    /**
     * Every file written, in creation order, for the summary.
     */
    private final Set<Path> files = new LinkedHashSet<>();
    /**
     * Lower-cased names without the schema, so the same name in two schemas counts once.
     */
    private final Set<String> tables = new LinkedHashSet<>();
    /**
     * Rows written across every call of this runner.
     */
    private long rows;

    public ExportRunner(AppPaths paths, StatementExecutor executor, MetadataService metadata,
                        DatabaseSession session, String catalog) {
        this.paths = paths;
        this.executor = executor;
        this.metadata = metadata;
        this.session = session;
        this.catalog = catalog == null ? "" : catalog;
        // Fixed at construction, so every file of this runner shares the same prefix.
        this.baseName = AppPaths.sanitize(session.profile().displayName()) + "_" + LocalDateTime.now().format(STAMP);
    }

    /** Whether any table has been exported yet. */
    public boolean hasRun() { return !tables.isEmpty(); }

    /** Caps on a cascade: rows kept per table for following its keys, and tables visited. */
    private static final int CASCADE_LIMIT = 50_000;
    private static final int CASCADE_STEPS = 200;

    /**
     * @return the number of rows written.
     */
    public long run(ExportCommand command, TaskHandle<?> handle, LongConsumer progress) throws IOException {
        // DDL ignores the cascade flag and adds no rows.
        if (command.type() == ExportCommand.Type.DDL) return exportStructure(command);
        return command.cascade()
            ? exportCascade(command, handle, progress)
            : exportRows(command, handle, progress).written();
    }

    /** What one table produced, kept in memory only when the cascade still has somewhere to go. */
    private record Written(long written, List<ColumnDescriptor> columns, List<Object[]> rows, boolean capped) {}

    /**
     * Breadth-first along the foreign keys that reference each exported table. Rows already
     * exported for a table are skipped, so a row reached through two keys is written once.
     */
    private long exportCascade(ExportCommand command, TaskHandle<?> handle, LongConsumer progress) throws IOException {
        // Keyed by key(table) and holding each written row's values. It is shared across steps, so
        // a table reached again skips the rows it already wrote.
        Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
        Deque<ExportCommand> queue = new ArrayDeque<>();
        // The starting command is step one; taking steps from the head keeps the walk
        // breadth-first.
        queue.add(command);

        long written = 0;
        int steps = 0;
        while (!queue.isEmpty()) {
            // Checked before each step; within a table, exportRows checks again after every page.
            if (handle != null && handle.isCancelled()) {
                cascadeNotes.add("Stopped before every table was followed.");
                break;
            }

            ExportCommand step = queue.poll();
            // Steps are counted on poll, so at most CASCADE_STEPS tables are exported; anything
            // still queued is dropped.
            if (++steps > CASCADE_STEPS) {
                cascadeNotes.add("Stopped after " + CASCADE_STEPS + " tables. The starting WHERE reaches "
                    + "more of the database than a cascade can usefully follow.");
                break;
            }

            Written result = exportRows(step, handle, progress,
                seen.computeIfAbsent(key(step.table()), k -> new LinkedHashSet<>()));
            written += result.written();

            if (result.capped()) {
                cascadeNotes.add(step.table() + ": more than " + CASCADE_LIMIT + " rows, so the tables "
                    + "referencing the rest were not followed.");
            }
            // Nothing new was written, because every row was already exported or none matched, so
            // there is nothing to follow.
            if (result.rows().isEmpty()) continue;

            queue.addAll(childrenOf(step, result));
        }
        return written;
    }

    /** Notes about where the cascade stopped — shown in the summary. */
    private final List<String> cascadeNotes = new ArrayList<>();

    /**
     * Export steps for the tables whose foreign keys reference the rows this step produced. The
     * exported columns carry the key values, so each child's WHERE is built from them.
     */
    private List<ExportCommand> childrenOf(ExportCommand parent, Written result) {
        List<ExportCommand> steps = new ArrayList<>();
        String[] parts = split(parent.table());

        // parts[0] is empty when the table was not qualified.
        for (ConstraintInfo key : foreignKeysTo(parts[0], parts[1])) {
            List<Integer> positions = new ArrayList<>();
            // Referenced columns are matched by label or name in the key's order, which must line
            // up with key.columns() for whereFor to pair them.
            for (String referenced : key.referencedColumns()) positions.add(indexOf(result.columns(), referenced));
            // The size check rejects a key whose column lists differ in length, since they cannot
            // be paired column by column.
            if (positions.contains(-1) || key.columns().size() != positions.size()) {
                // Referenced columns missing from the result cannot be followed.
                cascadeNotes.add(key.table().name() + " references " + parent.table() + " on "
                    + String.join(", ", key.referencedColumns()) + ", which this export did not "
                    + "select, so it was not followed.");
                continue;
            }

            String where = whereFor(key.columns(), positions, result.rows());
            if (where.isEmpty()) continue;  // every row carried a NULL — matches nothing.

            // Children select every column, so the columns their own children reference are in the
            // result when the cascade follows them.
            steps.add(new ExportCommand(parent.type(), true, List.of("*"), qualify(key.table()), where, ""));
        }
        return steps;
    }

    /**
     * Builds one WHERE clause joined by OR. For example, rows with id 1, 2 and 1 give "WHERE id =
     * 1" and "OR id = 2" on two lines. A two-column key gives "(a = 1 AND b = 2)" for each row.
     */
    private String whereFor(List<String> columns, List<Integer> positions, List<Object[]> rows) {
        Set<String> predicates = new LinkedHashSet<>();  // repeated key values yield one predicate
        for (Object[] row : rows) {
            List<String> parts = new ArrayList<>(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                Object value = row[positions.get(i)];
                // A NULL in any key column drops the whole row, since "= NULL" matches nothing in
                // SQL.
                if (value == null) { parts.clear(); break; }
                // Literals are formatted for the session's database family.
                parts.add(columns.get(i) + " = " + SqlLiteral.format(value, session.family()));
            }
            if (!parts.isEmpty())
                predicates.add(parts.size() == 1 ? parts.get(0) : "(" + String.join(" AND ", parts) + ")");
        }
        return predicates.isEmpty() ? "" : "WHERE " + String.join("\n    OR ", predicates);
    }

    /** The foreign keys pointing at {@code table}, from the first candidate schema that has tables. */
    private List<ConstraintInfo> foreignKeysTo(String schema, String table) {
        // The first candidate schema with any tables decides, even when it holds no matching keys.
        for (String candidate : SchemaCandidates.forSession(session, schema)) {
            try {
                SchemaContents contents = metadata.schema(session, catalog, candidate);
                List<ConstraintInfo> keys = contents.constraints().stream()
                    .filter(c -> c.type() == ConstraintInfo.ConstraintType.FOREIGN_KEY)
                    .filter(c -> c.referencedTable() != null && c.referencedTable().name().equalsIgnoreCase(table))
                    .toList();
                // A schema without tables counts as a miss, and the next candidate is tried.
                if (contents.tables().isEmpty()) continue;
                return keys;
            } catch (RuntimeException e) {
                // A candidate schema that fails to load is skipped.
                LOG.debug("Cannot read the foreign keys of {}.{}", candidate, table, e);
            }
        }
        // When no schema yields keys, the cascade ends at this table without a note.
        return List.of();
    }

    private static int indexOf(List<ColumnDescriptor> columns, String name) {
        // Returns the first column whose label or name matches, ignoring case.
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i).label().equalsIgnoreCase(name) || columns.get(i).name().equalsIgnoreCase(name))
                return i;
        return -1;
    }

    private static String qualify(ObjectName name) {
        return name.schema() == null || name.schema().isBlank() ? name.name()
            : name.schema() + "." + name.name();
    }

    /**
     * For example, "dbo.Orders" gives "orders". Locale.ROOT keeps the lower-casing the same under
     * every default locale.
     */
    private static String key(String table) { return table.substring(table.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT); }

    public long run(ExportCommand command) throws IOException {
        // Without a handle the run cannot be cancelled, and progress is discarded.
        return run(command, null, n -> {});
    }

    public String summary() {
        StringBuilder text = new StringBuilder()
            .append(HumanReadable.count(tables.size())).append(tables.size() == 1 ? " table, " : " tables, ")
            .append(HumanReadable.count(rows)).append(rows == 1 ? " row" : " rows")
            .append(" exported to ");
        // A single file is named inline; otherwise each file gets its own line.
        if (files.size() == 1 && cascadeNotes.isEmpty()) return text.append(files.iterator().next()).toString();
        if (files.size() == 1) {
            // One file, followed by the cascade notes.
            text.append(files.iterator().next());
            for (String note : cascadeNotes) text.append("\n    ").append(note);
            return text.toString();
        }

        text.append(files.size()).append(" files:");
        for (Path file : files) text.append("\n    ").append(file);
        for (String note : cascadeNotes) text.append("\n    ").append(note);
        return text.toString();
    }

    /**
     * {@code EXPORT DDL > * FROM table} — the definition, not the rows. The table is looked for in
     * each schema the user could have meant, and the first match is exported.
     */
    private long exportStructure(ExportCommand command) throws IOException {
        String[] parts = split(command.table());
        String table = parts[1];

        // An empty parts[0] means the table was not qualified, and the session supplies the
        // candidate schemas.
        List<String> looked = io.drarivan.database.metadata.SchemaCandidates.forSession(session, parts[0]);
        SchemaContents contents = null;
        TableInfo info = null;
        for (String candidate : looked) {
            try {
                SchemaContents found = metadata.schema(session, catalog, candidate);
                info = found.tables().stream()
                    .filter(t -> t.name().name().equalsIgnoreCase(table)).findFirst().orElse(null);
                // contents is set together with info, so it is non-null below.
                if (info != null) { contents = found; break; }
            } catch (RuntimeException e) {
                LOG.debug("Cannot read schema '{}' while looking for {}", candidate, table, e);
            }
        }
        if (info == null) {
            throw new DrarivanException("No table called '" + table + "' was found."
                + "\n\nLooked in: " + describe(looked)
                + "\n\nQualify it — EXPORT DDL > * FROM dbo." + table + " — if it is somewhere else.");
        }

        String name = info.name().name();
        // The cast relies on sinkFor mapping DDL to SqlExportSink. No columns are known and
        // startTable is never called, so the script is written raw.
        SqlExportSink sink = (SqlExportSink) sinkFor(command);
        tables.add(key(command.table()));

        // The heading names the schema, because a table can exist in several.
        sink.writeRaw("-- " + info.name().schemaQualified() + "\n");
        sink.writeRaw(new DdlGenerator(session.family()).fullScript(info,
            contents.constraintsOf(name), contents.indexesOf(name), contents.triggersOf(name)));
        sink.writeRaw("\n");
        // Structure only, so no rows are counted.
        return 0;
    }

    private static String[] split(String qualifiedName) {
        // Quoting is stripped first. For example, "[dbo].[Orders]" gives {"dbo", "Orders"},
        // "Orders" gives {"", "Orders"}, and "db.dbo.t" gives {"db.dbo", "t"}.
        String cleaned = qualifiedName.replace("[", "").replace("]", "").replace("\"", "").replace("`", "");
        int dot = cleaned.lastIndexOf('.');
        return dot < 0 ? new String[] {"", cleaned} : new String[] {cleaned.substring(0, dot), cleaned.substring(dot + 1)};
    }

    /**
     * @param progress rows written so far, invoked after each page. Cancelling the handle stops the
     *                 run between pages and leaves the rows already written in place.
     */
    private Written exportRows(ExportCommand command, TaskHandle<?> handle, LongConsumer progress) throws IOException {
        return exportRows(command, handle, progress, null);
    }

    /**
     * Streams the rows to the sink. When {@code seen} is given, rows already in it are skipped and
     * up to {@link #CASCADE_LIMIT} written rows are kept for the cascade to follow.
     */
    private Written exportRows(ExportCommand command, TaskHandle<?> handle, LongConsumer progress,
                               Set<List<Object>> seen) throws IOException {
        ExecutionResult result = executor.execute(session, catalog, command.toSelect(),
            new ExecutionOptions(PAGE, PAGE, 0, 0), handle);
        // A statement that is not a query leaves no cursor.
        if (result.cursor() == null)
            throw new DrarivanException("The export query returned no result set: " + command.toSelect());

        long written = 0;
        java.util.List<Object[]> captured = new ArrayList<>();
        boolean capped = false;
        boolean stopped = false;
        ExportSink sink = null;
        // The cursor is closed even when the sink throws.
        try (ResultCursor cursor = result.cursor()) {
            List<ColumnDescriptor> columns = cursor.columns();
            sink = sinkFor(command, columns);
            // The statement builder is set before startTable for each table, since every table has
            // its own columns.
            if (sink instanceof SqlExportSink script) script.useStatements(statementOf(command, columns));

            sink.startTable(command.table(), columns);
            ResultPage page = result.firstPage();
            while (page != null && !page.rows().isEmpty()) {
                for (Object[] row : page.rows()) {
                    // Rows are compared by their values; a repeat is neither written nor counted.
                    if (seen != null && !seen.add(Arrays.asList(row))) continue;  // already followed
                    sink.writeRow(row);
                    written++;
                    if (seen == null) continue;

                    // Keep the row for the cascade, up to the cap.
                    if (captured.size() < CASCADE_LIMIT) captured.add(row); else capped = true;
                }
                progress.accept(written);
                // Flushed before the cancel check, so the page just written reaches disk.
                sink.flush();

                // A stopped table is still ended, closed and counted, and it keeps its rows.
                if (handle != null && handle.isCancelled()) { stopped = true; break; }

                page = cursor.nextPage(PAGE);
            }
            sink.endTable();
            closeIfPrivate(command, sink);
            // Only tables that finished without an exception count in the summary.
            tables.add(key(command.table()));
            rows += written;
            LOG.info("Exported {} row(s) of {} as {}{}", written, command.table(), command.type(),
                stopped ? " (stopped)" : "");
            return new Written(written, columns, captured, capped);
        } catch (IOException | RuntimeException e) {
            // A per-table sink is closed even when the table fails.
            if (sink != null) {
                try { closeIfPrivate(command, sink); } catch (IOException | RuntimeException suppressed) { e.addSuppressed(suppressed); }
            }
            throw e;
        }
    }

    private ExportSink sinkFor(ExportCommand command) throws IOException {
        // DDL has no result columns.
        return sinkFor(command, java.util.List.of());
    }

    private ExportSink sinkFor(ExportCommand command, List<ColumnDescriptor> columns) throws IOException {
        if (!command.type().sharesOneFile()) {
            // Each table writes its own; the table the user named is in the file name.
            Path file = paths.exports().resolve(baseName + "_" + AppPaths.sanitize(command.table())
                + "." + command.type().extension());
            files.add(file);
            // A new sink on every call; closeIfPrivate closes it once the table ends.
            return new CsvExportSink(file);
        }

        // Every other format shares one file for the whole run, named by its extension.
        Path file = paths.exports().resolve(baseName + "." + command.type().extension());
        ExportSink existing = shared.get(file);
        if (existing != null) return existing;

        ExportSink sink = switch (command.type()) {
            case EXCEL -> new ExcelExportSink(file);
            case DDL, INSERT, UPDATE -> new SqlExportSink(file);
            case JSON -> new JsonExportSink(file);
            // Never reached while CSV does not share a file, but the switch must still cover every
            // type.
            case CSV -> throw new IllegalStateException("CSV never shares a file");
        };
        shared.put(file, sink);
        files.add(file);
        return sink;
    }

    /**
     * INSERT statements for every type but UPDATE, which needs the primary key of the table it
     * targets.
     */
    private Function<Object[], String> statementOf(ExportCommand command, java.util.List<ColumnDescriptor> columns) {
        if (command.type() != ExportCommand.Type.UPDATE) {
            // No key columns, because INSERT does not need them.
            DmlGenerator generator = new DmlGenerator(session.family(), command.table(), columns, java.util.List.of());
            return row -> generator.insert(row);
        }

        String[] parts = split(command.table());
        DmlGenerator generator = new DmlGenerator(session.family(), command.table(), columns,
            primaryKeyOf(parts[0], parts[1]));
        return row -> generator.update(row);
    }

    /** The key of {@code table}, wherever it lives in the connection. */
    private java.util.List<String> primaryKeyOf(String schema, String table) {
        for (String candidate : SchemaCandidates.forSession(session, schema)) {
            try {
                Optional<ConstraintInfo> key =
                    metadata.schema(session, catalog, candidate).primaryKeyOf(table);
                if (key.isPresent()) return key.get().columns();
            } catch (RuntimeException e) {
                LOG.debug("Cannot read the key of {}.{} for export", candidate, table, e);
            }
        }
        return java.util.List.of();
    }

    private static String describe(List<String> schemas) {
        // An empty schema, the unqualified case, is shown as "(no schema)".
        return String.join(", ", schemas.stream().map(s -> s.isEmpty() ? "(no schema)" : s).toList());
    }

    /** Shared sinks stay open for the whole run; {@link #close()} closes them, not the loop. */
    private void closeIfPrivate(ExportCommand command, ExportSink sink) throws IOException {
        // CSV sinks close as soon as their table ends.
        if (!command.type().sharesOneFile()) sink.close();
    }

    @Override
    public void close() throws IOException {
        for (ExportSink sink : shared.values()) sink.close();
        // Cleared so a second close() does not close the sinks again.
        shared.clear();
    }
}
