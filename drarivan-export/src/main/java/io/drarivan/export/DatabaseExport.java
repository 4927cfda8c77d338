package io.drarivan.export;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.compare.TableSelection;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.ObjectName;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.RoutineInfo;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.SequenceInfo;
import io.drarivan.database.metadata.SourceQuery;
import io.drarivan.database.metadata.SourceText;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TableOrder;
import io.drarivan.utils.HumanReadable;
import io.drarivan.utils.Stopwatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a schema's structures, rows and source text to a SQL script.
 *
 * <p>Each part ({@link Part}) is written only if it is asked for; a table whose rows cannot be read
 * is recorded in the notes and the export carries on.</p>
 */
public final class DatabaseExport {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseExport.class);

    /** The timestamp in the name of the exported file or directory. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Fixed to English, so the month name matches the language of the rest of the header.
     */
    private static final DateTimeFormatter WRITTEN = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.ENGLISH);

    /** How many rows to fetch in one page. */
    private static final int PAGE = 5000;

    /** How many rows are written before the separator ends a block. */
    private static final int ROWS_PER_BATCH = 1000;

    private final AppPaths paths;
    private final StatementExecutor executor;
    private final MetadataService metadata;

    /** A part of the schema that can be exported. */
    public enum Part {
        SEQUENCES("Sequences"),
        TABLES("Tables"),
        DATA("Data"),
        VIEWS("Views"),
        PROCEDURES("Procedures"),
        FUNCTIONS("Functions"),
        TRIGGERS("Triggers");

        private final String label;

        Part(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * What to export and where to write it.
     *
     * @param schema          the schema to read
     * @param parts           the parts to write
     * @param tables          which tables; blank means every table, otherwise the syntax of {@link TableSelection}
     * @param views           which views; blank means every view, otherwise the syntax of {@link TableSelection}
     * @param programmability which procedures, functions and triggers; blank means all of them, otherwise the
                              syntax of {@link TableSelection}
     * @param rowsPerTable    the most rows to write per table; {@code 0} writes them all
     * @param separator       what ends each statement and block in the script
     * @param filePerObject   write one file per table and per object instead of one file
     * @param skipLog         do not log each table's rows being read and read them quietly
     * @param target          the product the script is written for, which may not be the one it is
                              read from; {@code null} writes for the source server's own product
     * @param targetSchema    the schema the objects are created into; blank keeps their own schema
     */
    public record Request(String schema, Set<Part> parts, String tables, String views, String programmability,
                          int rowsPerTable, ScriptSeparator separator, boolean filePerObject,
                          boolean skipLog, DatabaseFamily target, String targetSchema) {

        /**
         * Writes for the source product and keeps each object's own schema.
         */
        public Request(final String schema, final Set<Part> parts, final String tables, final String views,
                       final String programmability, final int rowsPerTable, final ScriptSeparator separator,
                       final boolean filePerObject, final boolean skipLog) {
            this(schema, parts, tables, views, programmability, rowsPerTable, separator,
                 filePerObject, skipLog, null, "");
        }

        public Request(final String schema, final Set<Part> parts, final String tables, final String views,
                       final String programmability, final int rowsPerTable, final ScriptSeparator separator,
                       final boolean filePerObject, final boolean skipLog, final DatabaseFamily target) {
            this(schema, parts, tables, views, programmability, rowsPerTable, separator,
                 filePerObject, skipLog, target, "");
        }

        public Request(final String schema, final Set<Part> parts, final String tables, final String views,
                       final String programmability, final int rowsPerTable, final ScriptSeparator separator,
                       final boolean filePerObject) {
            // Writes one file and logs each table's reading.
            this(schema, parts, tables, views, programmability, rowsPerTable, separator, filePerObject, false);
        }

        public Request(final String schema, final Set<Part> parts, final String tables, final String views,
                       final String programmability, final int rowsPerTable, final ScriptSeparator separator) {
            this(schema, parts, tables, views, programmability, rowsPerTable, separator, false, false);
        }

        public Request {
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an
            // empty or null set becomes noneOf instead. The copy also keeps a caller's later
            // changes out of the request.
            parts = parts == null || parts.isEmpty() ? EnumSet.noneOf(Part.class) : EnumSet.copyOf(parts);
            tables = tables == null ? "" : tables.strip();
            views = views == null ? "" : views.strip();
            programmability = programmability == null ? "" : programmability.strip();
            // A negative limit is clamped to 0, which means every row.
            rowsPerTable = Math.max(rowsPerTable, 0);
            // With no separator given, the script uses SEMICOLON.
            separator = separator == null ? ScriptSeparator.SEMICOLON : separator;
        }

        /**
         * The name a table is written as: in the target schema when one is given, otherwise in its
         * own schema, or unqualified when it has none.
         */
        public String writtenAs(final ObjectName name) {
            // With target schema stage, table orders is written as stage.orders. With no target
            // schema and an empty schema of its own, it is written as just orders.
            final String into = targetSchema != null && !targetSchema.isBlank() ? targetSchema.strip() : name.schema();
            return into.isEmpty() ? name.name() : into + "." + name.name();
        }

        /** Whether the script is written for a different, specific product than the one it is read from. */
        public boolean isTranslated(final DatabaseFamily source) {
            // A GENERIC target, or one equal to the source product, never counts as translated.
            return target != null && target != source && target != DatabaseFamily.GENERIC;
        }

        /** Whether a part is asked for. */
        public boolean wants(final Part part) {
            return parts.contains(part);
        }

        /** Whether the table list will be needed, for the ordering and the data. */
        public boolean needsTables() {
            return wants(Part.TABLES) || wants(Part.DATA);
        }
    }

    /**
     * The files a script is written to: one shared file, or one per table and per object.
     *
     * <p>A file bearing only foreign keys takes the next number and the name "foreign_keys", so a
     * table or an object with that name cannot collide with it.</p>
     */
    private final class Scripts implements AutoCloseable {

        /**
         * A directory in per-object mode, the single script file otherwise.
         */
        private final Path target;
        private final boolean perObject;
        private final String header;
        private final List<Path> written = new ArrayList<>();

        private SqlExportSink open;
        /**
         * Starts at 0, so the first file in a directory is numbered 0001.
         */
        private int sequence;

        private Scripts(final Path target, final boolean perObject, final String header) {
            this.target = target;
            this.perObject = perObject;
            this.header = header;
        }

        /** The sink to write an object called {@code name} to, opening a new file when one must be. */
        private SqlExportSink next(final String name) throws IOException {
            // In single-file mode every call returns the one open sink and the name is ignored. In
            // per-object mode the previous file is closed before the next is opened, so at most
            // one file is open at a time.
            if (open != null && !perObject) {
                return open;
            }
            closeOpen();
            sequence++;
            final Path file = perObject
                    ? target.resolve(String.format("%04d", sequence) + "_" + AppPaths.sanitize(name) + ".sql")
                    : target;
            open = new SqlExportSink(file);
            // Every file starts with the same header, built once before the first file is opened.
            open.writeRaw(header);
            // Kept in the order the files were opened. This list becomes Outcome.files.
            written.add(file);
            return open;
        }

        private void closeOpen() throws IOException {
            if (open != null) {
                open.close();
                open = null;
            }
        }

        @Override
        public void close() throws IOException {
            closeOpen();
        }
    }

    /** A progress callback. */
    @FunctionalInterface
    public interface Progress {

        /**
         * Work on some {@code topic} is under way, {@code done} of {@code total} pieces written so far.
         *
         * @param topic the piece being written, shown as it stands
         * @param done  how many have been written
         * @param total how many there are
         */
        void at(String topic, int done, int total);

        /**
         * Called before the metadata of {@code schema} is read.
         *
         * @param schema the schema being read
         */
        default void reading(final String schema) {
        }
    }

    /**
     * What the export left behind.
     *
     * @param files   every file written, in the order written — one for a single file, one per object
                      when an object is a file each
     * @param written how many objects were included
     * @param rows    how many rows were exported
     * @param notes   the parts that could not be read or written, and why
     * @param stopped whether it was cancelled before finishing
     * @param took    how long the export took
     */
    public record Outcome(List<Path> files, int written, long rows, List<String> notes, boolean stopped,
                          Duration took) {

        public Outcome(final List<Path> files, final int written, final long rows, final List<String> notes,
                       final boolean stopped) {
            this(files, written, rows, notes, stopped, Duration.ZERO);
        }

        /** The defensive copies. */
        public Outcome {
            // These copies are immutable, and null lists become empty ones.
            files = files == null ? List.of() : List.copyOf(files);
            notes = notes == null ? List.of() : List.copyOf(notes);
        }

        /** The first file written, which is the file when there is one. */
        public Path file() {
            // Null when nothing was written.
            return files.isEmpty() ? null : files.get(0);
        }

        /** What was written, in words a person can skim. */
        public String summary() {
            final StringBuilder text = new StringBuilder()
                    .append(HumanReadable.count(written)).append(written == 1 ? " object" : " objects");
            // The row count is left out when no rows were exported.
            if (rows > 0) {
                text.append(" and ").append(HumanReadable.count(rows)).append(rows == 1 ? " row" : " rows");
            }
            if (files.size() == 1) {
                text.append(" written to ").append(files.get(0));
            } else if (!files.isEmpty()) {
                // With several files, the directory is taken from the first one, since all of them
                // are written into the same directory.
                text.append(" written as ").append(files.size()).append(" files in ")
                    .append(files.get(0).getParent());
            }
            // An Outcome built without a duration reports no time.
            if (!took.isZero()) {
                text.append(" in ").append(HumanReadable.duration(took));
            }
            for (String note : notes) {
                text.append("\n    ").append(note);
            }
            return text.toString();
        }
    }

    public DatabaseExport(final AppPaths paths, final StatementExecutor executor,
                          final MetadataService metadata) {
        this.paths = paths;
        this.executor = executor;
        this.metadata = metadata;
    }

    /**
     * Write the export to a file under the exports directory named for the time it was written.
     *
     * @param session    the open database session to read
     * @param catalog    the catalog to read
     * @param request    what to export and where to write it
     * @param handle     a task handle whose cancellation stops the export part-way, or {@code null}
     * @param progress   where each object's name is reported, as it is about to be written
     * @return what was written and any problems
     * @throws IOException if the file cannot be written
     */
    public Outcome run(final DatabaseSession session, final String catalog, final Request request,
                       final TaskHandle<?> handle, final Progress progress) throws IOException {
        // The name takes the shape <profile>_<schema>_yyyyMMdd_HHmmss, with the profile and schema
        // passed through AppPaths.sanitize.
        final String stamped = AppPaths.sanitize(session.profile().displayName()) + "_"
                + AppPaths.sanitize(request.schema()) + "_"
                + LocalDateTime.now().format(STAMP);
        final Path target = request.filePerObject()
                ? paths.exports().resolve(stamped)
                : paths.exports().resolve(stamped + ".sql");
        if (request.filePerObject()) {
            // In per-object mode the target is a directory that the files are resolved into, so it
            // must exist before the first file is opened.
            Files.createDirectories(target);
        }
        final List<String> notes = new ArrayList<>();
        int written = 0;
        long rows = 0;
        boolean stopped = false;
        final Stopwatch took = Stopwatch.start();

        /*
         * Reported before the read rather than after it, so the schema is shown while it is being read.
         */
        progress.reading(request.schema());
        // The metadata is read once, and every part writes from this one snapshot.
        final SchemaContents contents = metadata.schema(session, catalog, request.schema());

        final Ordering ordering = order(contents, request);
        final List<TableInfo> tables = ordering.tables();
        notes.addAll(ordering.notes());
        // Each part of the table pattern that matches no user table is reported, even though the
        // export goes on.
        for (String missing : TableSelection.unmatched(
                contents.userTables().stream().map(table -> table.name().name()).toList(), request.tables())) {
            notes.add("No table matches '" + missing + "'.");
        }

        final DdlGenerator ddl = new DdlGenerator(session.family(), request.target(), request.targetSchema());
        // The comparison ignores case, so a target schema that differs only in case adds no note.
        if (request.targetSchema() != null && !request.targetSchema().isBlank()
                && !request.targetSchema().equalsIgnoreCase(request.schema())) {
            notes.add("Created into schema " + request.targetSchema().strip() + " rather than " + request.schema()
                    + ". The schema itself is not created; it has to exist.");
        }
        if (request.isTranslated(session.family())) {
            notes.add("Written for " + request.target().displayName() + " rather than "
                    + session.family().displayName() + ". Column types are translated; defaults, views, routines "
                    + "and triggers are copied as they were written and are in the source product's SQL. "
                    + "Read it before you run it.");
        }

        try (Scripts scripts = new Scripts(target, request.filePerObject(),
                header(session, catalog, request, tables.size(), notes))) {
            if (!request.filePerObject()) {
                // In single-file mode the file is opened up front, so it exists with its header
                // even when no part writes anything. The name passed here is not used for the
                // path.
                scripts.next("script");
            }

            if (request.wants(Part.SEQUENCES) && !cancelled(handle)) {
                written += writeSequences(scripts.next("sequences"), contents, progress);
            }
            // This branch runs even when neither tables nor data are asked for. The table list is
            // then empty, so it writes nothing.
            if (request.filePerObject()) {

                /*
                 * One table at a time — its structure and its rows in its own file.
                 */
                final long[] counted = new long[1];
                // The method returns the object count, so the row count comes back through a
                // one-element array.
                written += writeTablesSeparately(scripts, ddl, session, catalog, contents,
                        tables, request, progress, handle, notes, counted);
                rows = counted[0];
            } else {
                if (request.wants(Part.TABLES) && !cancelled(handle)) {
                    written += writeTables(scripts.next("tables"), ddl, contents, tables, request, progress, handle);
                }
                if (request.wants(Part.DATA) && !cancelled(handle)) {
                    final long[] counted = new long[1];
                    written += writeData(scripts.next("data"), session, catalog, tables, request,
                            progress, handle, notes, counted);
                    rows = counted[0];
                }
            }
            /*
             * After the data in both shapes, so the rows are in before the foreign keys are enforced.
             */
            if (request.wants(Part.TABLES) && !cancelled(handle)) {
                writeForeignKeys(scripts, ddl, contents, tables, request.separator());
            }
            if (request.wants(Part.VIEWS) && !cancelled(handle)) {
                written += writeSources(scripts, session, catalog, request, "Views",
                        matching(contents.views().stream()
                                .map(view -> new Source(view.name().name(), ObjectType.VIEW))
                                .toList(), request.views()), progress, handle, notes);
            }
            if (request.wants(Part.PROCEDURES) && !cancelled(handle)) {
                written += writeSources(scripts, session, catalog, request, "Procedures",
                        matching(named(contents.procedures(), ObjectType.PROCEDURE),
                                request.programmability()), progress, handle, notes);
            }
            if (request.wants(Part.FUNCTIONS) && !cancelled(handle)) {
                written += writeSources(scripts, session, catalog, request, "Functions",
                        matching(named(contents.functions(), ObjectType.FUNCTION),
                                request.programmability()), progress, handle, notes);
            }
            if (request.wants(Part.TRIGGERS) && !cancelled(handle)) {
                written += writeSources(scripts, session, catalog, request, "Triggers",
                        matching(contents.triggers().stream()
                                .map(trigger -> new Source(trigger.name().name(), ObjectType.TRIGGER))
                                .toList(), request.programmability()), progress, handle, notes);
            }

            // Set if cancellation happened at any point. A part skipped by cancellation leaves no
            // trace except this flag and the closing line.
            stopped = cancelled(handle);
            if (stopped && scripts.open != null) {
                // The closing line goes only into the file that is still open, which is the last
                // one written.
                scripts.open.writeRaw("\n-- Stopped before the script was complete.\n");
            }
            // Closed before the Outcome is built so every listed file is complete. The
            // try-with-resources close then finds nothing open.
            scripts.closeOpen();
            LOG.info("Exported {} object(s) of {} to {} in {}",
                    written, request.schema(), target, took.stop().format());
            return new Outcome(scripts.written, written, rows, notes, stopped, took.elapsed());
        }
    }

    /** One object to read: its name and what kind of source it is. */
    private record Source(String name, ObjectType type) {
    }

    private static List<Source> named(final List<RoutineInfo> routines, final ObjectType type) {
        return routines.stream().map(routine -> new Source(routine.name().name(), type)).toList();
    }

    private static List<Source> matching(final List<Source> objects, final String pattern) {
        if (pattern.isBlank()) {
            return objects;
        }
        final List<String> chosen = TableSelection.matching(
                objects.stream().map(Source::name).toList(), pattern);
        // Keeps the objects in their listed order, not the pattern's order. Every object sharing a
        // chosen name is kept, so overloaded routines with the same name all stay.
        return objects.stream().filter(object -> chosen.contains(object.name())).toList();
    }

    /**
     * A null handle is never cancelled.
     */
    private static boolean cancelled(final TaskHandle<?> handle) {
        return handle != null && handle.isCancelled();
    }

    /** The tables to write in order, and anything odd about the order. */
    private record Ordering(List<TableInfo> tables, List<String> notes) {
    }

    /**
     * The chosen tables, referenced tables first, and a note when no order satisfies every foreign key
     * or when no foreign keys were read to order them by.
     */
    private Ordering order(final SchemaContents contents, final Request request) {
        // With neither tables nor data asked for, the table selection is skipped and nothing is
        // reported as unmatched by the ordering.
        if (!request.needsTables()) {
            return new Ordering(List.of(), List.of());
        }

        /*
         * The name box's syntax, so a table can be picked by part of its name rather than only by
         * naming it exactly.
         */
        final List<String> names = TableSelection.matching(
                contents.userTables().stream().map(table -> table.name().name()).toList(), request.tables());
        final List<TableInfo> chosen = contents.userTables().stream()
                .filter(table -> names.contains(table.name().name()))
                .toList();
        // Referenced tables come before the tables that reference them, so the rows can go in
        // while the keys are enforced.
        final TableOrder.Ordered ordered = TableOrder.apply(contents, chosen, TableOrder.Order.INDEPENDENT_FIRST);
        final List<String> notes = new ArrayList<>();
        if (!ordered.broken().isEmpty()) {

            /*
             * A cycle no order can satisfy.  The tables are kept, but the matching references have
             * to be added once every row is in.
             */
            notes.add("Foreign keys form a cycle between " + String.join(", ", ordered.broken())
                    + ", so no order satisfies all of them. Those tables may need their references added "
                    + "after the rows.");
        } else if (chosen.size() > 1 && !hasForeignKeys(contents)) {

            /*
             * Without any foreign keys the tables stay in catalogue order; say so.
             */
            notes.add("No foreign keys were read for this schema, so the tables are in catalogue order "
                    + "rather than in reference order. If this database does have them, the account may "
                    + "not be able to read them.");
        }
        return new Ordering(ordered.tables(), notes);
    }

    /** Whether any table in the schema has a foreign key at all. */
    private static boolean hasForeignKeys(final SchemaContents contents) {
        // Looks at the whole schema, not just the chosen tables.
        return contents.constraints().stream().anyMatch(
                constraint -> constraint.type() == ConstraintInfo.ConstraintType.FOREIGN_KEY);
    }

    /**
     * The comment block written at the top of every file: where it was read from, when, and what it holds.
     */
    private String header(final DatabaseSession session, final String catalog, final Request request,
                          final int tables, final List<String> notes) {
        StringBuilder text = new StringBuilder("-- ").append(session.profile().displayName());
        if (catalog != null && !catalog.isBlank()) {
            text.append(" / ").append(catalog);
        }
        text.append(" / ").append(request.schema()).append('\n');
        text.append("-- Written by Drarivan on ").append(LocalDateTime.now().format(WRITTEN)).append('\n');
        // The parts are listed in the enum's declaration order, because the set is an EnumSet.
        text.append("-- Contains: ").append(String.join(", ", request.parts().stream()
                .map(Part::toString).toList())).append('\n');
        if (!request.tables().isBlank()) {
            text.append("-- Tables: ").append(request.tables())
                .append(" (").append(tables).append(" matched)\n");
        }
        text.append("-- Separator: ").append(request.separator()).append('\n');
        if (request.targetSchema() != null && !request.targetSchema().isBlank()) {
            text.append("-- Created into: ").append(request.targetSchema().strip()).append('\n');
        }
        if (request.isTranslated(session.family())) {
            text.append("-- Written for: ").append(request.target().displayName())
                .append(" (read from ").append(session.family().displayName()).append(")\n");
        }
        for (String note : notes) {
            text.append("-- ").append(note).append('\n');
        }
        text.append("-- Read it before you run it.\n\n");
        return text.toString();
    }

    /**
     * Write the sequences, each as a comment line with its name and increment.
     */
    private int writeSequences(final SqlExportSink script, final SchemaContents contents,
                               final Progress progress) throws IOException {
        // With no sequences there is no section heading and nothing is counted.
        if (contents.sequences().isEmpty()) {
            return 0;
        }
        progress.at("Sequences", 0, contents.sequences().size());
        script.writeRaw(section("Sequences"));
        int written = 0;
        for (SequenceInfo sequence : contents.sequences()) {
            // Sequences are written as comment lines only, so running the script creates none.
            script.writeRaw("-- SEQUENCE " + sequence.name().schemaQualified()
                    + " (increment " + sequence.increment() + ")\n");
            written++;
        }
        script.writeRaw("\n");
        return written;
    }

    /** The structure of each table: the table itself, then its indexes and triggers. */
    private int writeTables(final SqlExportSink script, final DdlGenerator ddl,
                            final SchemaContents contents,
                            final List<TableInfo> tables, final Request request,
                            final Progress progress, final TaskHandle<?> handle) throws IOException {
	      ScriptSeparator separator = request.separator();
        if (tables.isEmpty()) {
            return 0;
        }
        script.writeRaw(section("Tables"));
        int written = 0;
        for (TableInfo table : tables) {
            if (cancelled(handle)) {
                break;
            }
            // Reported before the table is written, so done counts the tables finished so far.
            progress.at("Table " + table.name().name(), written, tables.size());
            final String name = table.name().name();
            script.writeRaw("-- " + request.writtenAs(table.name()) + "\n");

            /*
             * Without the foreign keys, which are written in their own section after every table
             * has its rows.
             */
            script.writeRaw(separator.after(ddl.fullScript(table, contents.constraintsOf(name),
                    contents.indexesOf(name), contents.triggersOf(name), false)));
            written++;
        }
        return written;
    }

    /**
     * The structure and rows of each table in a file of its own.
     */
    private int writeTablesSeparately(final Scripts scripts, final DdlGenerator ddl, final DatabaseSession session,
                                      final String catalog, final SchemaContents contents, final List<TableInfo> tables,
                                      final Request request, final Progress progress, final TaskHandle<?> handle,
                                      final List<String> notes, final long[] rows) throws IOException {
        int written = 0;
        // Cancellation is checked before each table, so a table already started is finished in
        // full.
        for (int index = 0; index < tables.size() && !cancelled(handle); index++) {
            TableInfo table = tables.get(index);
            final String name = table.name().name();
            progress.at("Table " + name, index, tables.size());
            // In per-object mode each table gets its own file, even when only its rows are asked
            // for.
            final SqlExportSink script = scripts.next(name);
            if (request.wants(Part.TABLES)) {
                script.writeRaw("-- " + request.writtenAs(table.name()) + "\n");

                /*
                 * The table with its indexes and triggers; its foreign keys go into a file of their
                 * own after every table.
                 */
                script.writeRaw(request.separator().after(ddl.fullScript(table, contents.constraintsOf(name),
                        contents.indexesOf(name), contents.triggersOf(name), false)));
                // Counts structures only. Rows are counted through rows[0].
                written++;
            }
            if (request.wants(Part.DATA)) {
                try {
                    rows[0] += writeRowsOf(script, session, catalog, table, request, handle, progress,
                            index, tables.size());
                } catch (RuntimeException e) {

                    /*
                     * One table not being read does not stand in the way of the others — and the
                     * file still exists, holding the structure that could be read.
                     */
                    notes.add(name + ": " + rootMessage(e));
                    script.writeRaw("-- rows could not be read (" + rootMessage(e) + ")\n\n");
                }
            }
        }
        return written;
    }

    /**
     * The foreign keys, written after every table and its rows.
     *
     * <p>Kept apart because a table with a reference to itself cannot take its own rows in any order
     * while the key is enforced.</p>
     */
    private void writeForeignKeys(final Scripts scripts, final DdlGenerator ddl,
                                  final SchemaContents contents, final List<TableInfo> tables,
                                  final ScriptSeparator separator) throws IOException {
        final StringBuilder keys = new StringBuilder();
        for (TableInfo table : tables) {
            keys.append(ddl.foreignKeysOf(table, contents.constraintsOf(table.name().name())));
        }
        // With no keys there is no foreign_keys file at all, and no sequence number is used up.
        if (keys.isEmpty()) {
            return;
        }
        // In single-file mode this is the shared file, so the keys follow the data there too.
        final SqlExportSink script = scripts.next("foreign_keys");
        script.writeRaw(section("Foreign keys"));
        script.writeRaw("-- Added after the rows: a table with a reference to itself cannot take\n"
                + "-- its own rows in any order while the key is enforced.\n");
        script.writeRaw(separator.after(keys.toString()));
    }

    /**
     * The rows of each table, written as they stream off the server so none needs to be held in full.
     *
     * <p>Each table is written in the order {@link #order} gave it.</p>
     */
    private int writeData(final SqlExportSink script, final DatabaseSession session, final String catalog,
                          final List<TableInfo> tables, final Request request,
                          final Progress progress, final TaskHandle<?> handle,
                          final List<String> notes, final long[] rows) throws IOException {
        if (tables.isEmpty()) {
            return 0;
        }
        script.writeRaw(section("Data"));
        int written = 0;
        for (TableInfo table : tables) {
            if (cancelled(handle)) {
                break;
            }
            progress.at("Rows of " + table.name().name(), written, tables.size());
            try {
                // The progress count advances only for tables whose rows were read.
                rows[0] += writeRowsOf(script, session, catalog, table, request, handle, progress,
                        written, tables.size());
                written++;
            } catch (RuntimeException e) {

                /*
                 * One table that cannot be read does not stop the others from being exported: the
                 * export runs to the end and reports what it could not do.
                 */
                notes.add(table.name().name() + ": " + rootMessage(e));
                script.writeRaw("-- " + table.name().schemaQualified()
                        + ": rows could not be read (" + rootMessage(e) + ")\n\n");
            }
        }
        return written;
    }

    private long writeRowsOf(final SqlExportSink script, final DatabaseSession session,
                             final String catalog, final TableInfo table, final Request request,
                             final TaskHandle<?> handle, final Progress progress,
                             final int done, final int of) throws IOException {
        // The rows are read from the table's own schema-qualified name, while the inserts are
        // written under request.writtenAs, which may name a different schema.
        final String select = "SELECT * FROM " + table.name().schemaQualified();
        if (!request.skipLog()) {
            LOG.info("Reading the rows of {}", table.name().schemaQualified());
        }
        final Stopwatch elapsed = Stopwatch.start();
        ExecutionOptions options = new ExecutionOptions(PAGE, PAGE, 0, request.rowsPerTable());
        final ExecutionResult result = executor.execute(session, catalog, select,
                request.skipLog() ? options.quietly() : options, handle);
        // With no cursor, nothing is written for this table, not even startTable, and it counts as
        // zero rows.
        if (result.cursor() == null) {
            return 0;
        }
        long written = 0;
        try (ResultCursor cursor = result.cursor()) {
            List<ColumnDescriptor> columns = cursor.columns();
            final DmlGenerator inserts = new DmlGenerator(
                    request.target() == null ? session.family() : request.target(),
                    request.writtenAs(table.name()), columns, List.of());
            final ScriptSeparator separator = request.separator();
            // Set again for each table, because the generator is bound to this table's name and
            // columns.
            script.useStatements(values -> separator.statement(inserts.insert(values)));
            script.startTable(request.writtenAs(table.name()), columns);

            /*
             * One statement per row; every ROWS_PER_BATCH rows the separator ends a block.
             */
            ResultPage page = result.firstPage();
            long sinceBatch = 0;
            // Stops on a null page as well as an empty one, so a cursor may signal its end either
            // way.
            while (page != null && !page.rows().isEmpty()) {
                for (Object[] row : page.rows()) {
                    script.writeRow(row);
                    written++;
                    sinceBatch++;
                    // With 2,500 rows the block separator is written after rows 1,000 and 2,000,
                    // and the last 500 are closed by the separator after the loop.
                    if (sinceBatch >= ROWS_PER_BATCH) {
                        script.writeRaw(separator.afterBlock());
                        sinceBatch = 0;
                    }
                }

                /*
                 * Flushed after every page rather than left to close().
                 */
                script.flush();

                /*
                 * Inside the loop, so a large table shows progress while it is written. The count is
                 * shown because the number of rows is not known in advance.
                 */
                progress.at("Rows of " + table.name().name()
                        + " — " + HumanReadable.count(written) + " written", done, of);
                // Cancellation is checked only after a whole page has been written and flushed, so
                // a page is never left half-written. The table is still closed with its final
                // separator and endTable.
                if (cancelled(handle)) {
                    break;
                }
                page = cursor.nextPage(PAGE);
            }

            /*
             * Ends the last, partial block.
             */
            if (sinceBatch > 0) {
                script.writeRaw(separator.afterBlock());
            }
            script.endTable();
            if (!request.skipLog()) {
                LOG.info("Exported {} row(s) of {} in {}", written, table.name().name(),
                        elapsed.stop().format());
            }
            return written;
        }
    }

    private int writeSources(final Scripts scripts, final DatabaseSession session, final String catalog,
                             final Request request, final String heading,
                             final List<Source> objects, final Progress progress, final TaskHandle<?> handle,
                             final List<String> notes) throws IOException {
        if (objects.isEmpty()) {
            return 0;
        }
        // In per-object mode this opens a file named after the heading, such as views, that holds
        // only the section heading. Each object then gets its own file below.
        SqlExportSink script = scripts.next(heading.toLowerCase(Locale.ROOT));
        script.writeRaw(section(heading));
        int written = 0;
        for (Source object : objects) {
            if (cancelled(handle)) {
                break;
            }
            progress.at(heading + ": " + object.name(), written, objects.size());
            if (scripts.perObject) {
                script = scripts.next(object.name());
            }
            final String source = sourceOf(session, catalog, request.schema(), object);
            // A blank source is reported in the notes and is not counted in written. sourceOf
            // turns both an unsupported object type and a read failure into a blank source.
            if (source.isBlank()) {
                notes.add(heading + ": " + object.name() + " — the server did not return its source.");
                script.writeRaw("-- " + object.type() + " " + object.name()
                        + ": source not available from this server\n\n");
                continue;
            }
            script.writeRaw("-- " + object.type() + " " + object.name() + "\n");

            /*
             * The separator decides how the source is terminated, since a routine body can contain it.
             */
            script.writeRaw(request.separator().after(source));
            written++;
        }
        return written;
    }

    /**
     * An object's source, or an empty string when it cannot be read.
     *
     * @return the source, or {@code ""} when the server would not give it
     */
    private String sourceOf(final DatabaseSession session, final String catalog, final String schema,
                             final Source object) {
        try {
            return SourceQuery.forObject(session.family(), object.type(), schema, object.name())
                    .map(query -> SourceText.read(session, catalog, query))
                    .orElse("");
        } catch (RuntimeException e) {
            LOG.debug("Cannot read the source of {}", object.name(), e);
            return "";
        }
    }

    private static String section(final String heading) {
        return "-- ----------------------------------------------------------\n"
                + "-- " + heading + "\n"
                + "-- ----------------------------------------------------------\n\n";
    }

    private static String rootMessage(final Throwable error) {
        Throwable cause = error;
        // Walks down to the innermost cause. The self-reference check stops the loop at an
        // exception that names itself as its cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        final String message = cause.getMessage();
        // A null or blank message falls back to the simple class name, for example
        // NullPointerException.
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
