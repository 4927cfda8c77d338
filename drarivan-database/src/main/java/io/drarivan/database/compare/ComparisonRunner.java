package io.drarivan.database.compare;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.ResultCursor;
import io.drarivan.database.exec.ResultPage;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TableOrder;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two databases and writes the result to an editable SQL script.
 *
 * <p>Structure first: tables are created before they are populated and parents
 * before children, so the scripts run in the order they are written. The order
 * comes from the foreign keys, with every cycle reported to the user.
 *
 * <p>Rows are streamed: both sides are read in key order one page at a time and
 * compared as they arrive, so a table of any size costs a page, not a table.
 */
public final class ComparisonRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ComparisonRunner.class);

    /** Page size used while comparing rows. */
    private static final int PAGE = 2000;

    private final StatementExecutor executor;
    private final MetadataService metadata;

    /**
     * What to compare and where to write it.
     *
     * @param source          the live side read from
     * @param sourceCatalog   its catalog, or {@code null}
     * @param sourceSchema    its schema
     * @param target          the side to be aligned
     * @param targetCatalog   its catalog, or {@code null}
     * @param targetSchema    its schema
     * @param tableSpec       comma-separated names; wildcards allowed
     * @param compareStructure whether to compare structure
     * @param structure       structure comparison options
     * @param compareData     whether to compare data
     * @param data            data comparison options
     * @param output          the script to write
     */
    public record Request(
            DatabaseSession source, String sourceCatalog, String sourceSchema,
            DatabaseSession target, String targetCatalog, String targetSchema,
            String tableSpec,
            boolean compareStructure, StructureComparison.Options structure,
            boolean compareData, RowComparison.Options data,
            Path output) {
    }

    /**
     * What a run produced.
     *
     * @param file          the script written
     * @param bytes         its size
     * @param notes         things the user is told about rather than handed a
     *                      script that silently did not fix them
     * @param tablesCompared           how many tables were reviewed
     * @param structureChanges         statements of structural change
     * @param rowsInserted             rows to insert
     * @param rowsUpdated              rows to update
     * @param rowsDeleted              rows to delete
     */
    public record Result(
            Path file,
            long bytes,
            List<String> notes,
            int tablesCompared,
            int structureChanges,
            int rowsInserted,
            int rowsUpdated,
            int rowsDeleted) {

        /** The summary line shown to the user. */
        public String summary() {
            // For one table with no differences this gives "1 table compared.". For three tables
            // with two missing rows it gives "3 tables compared, 2 to insert, 0 to update, 0 to
            // delete."
            StringBuilder text = new StringBuilder()
                    .append(tablesCompared).append(tablesCompared == 1 ? " table" : " tables")
                    .append(" compared");
            if (structureChanges > 0) {
                text.append(", ").append(structureChanges).append(" structure difference(s)");
            }
            // These counts are differences found. They are not statements written: a row counts
            // even when its kind of statement was turned off.
            if (rowsInserted + rowsUpdated + rowsDeleted > 0) {
                text.append(", ").append(rowsInserted).append(" to insert")
                        .append(", ").append(rowsUpdated).append(" to update")
                        .append(", ").append(rowsDeleted).append(" to delete");
            }
            return text.append('.').toString();
        }
    }

    /** Reports progress back to the dialog. */
    public interface Progress {

        /** Progress is dropped — for callers that only want the result. */
        Progress SILENT = (table, number, total, bytes) -> { };

        /**
         * A table is about to be compared.
         *
         * @param table  the table
         * @param number its 1-based position
         * @param total  the number of tables
         * @param bytes  the size of the script so far
         */
        void table(String table, int number, int total, long bytes);
    }

    /**
     * Creates the runner.
     *
     * @param executor executes the queries
     * @param metadata reads the schemas
     */
    public ComparisonRunner(StatementExecutor executor, MetadataService metadata) {
        this.executor = executor;
        this.metadata = metadata;
    }

    /**
     * Runs the comparison, writing the script as it goes.
     *
     * <p>Errors after the output file has been opened leave a partial file on
     * disk.
     *
     * @param request  what to compare and where
     * @param progress the progress sink
     * @return the result
     * @throws IOException when the output file cannot be written
     */
    public Result run(Request request, Progress progress) throws IOException {
        SchemaContents source = metadata.schema(
                request.source(), request.sourceCatalog(), request.sourceSchema());
        SchemaContents target = metadata.schema(
                request.target(), request.targetCatalog(), request.targetSchema());

        // Views are left out, so only base tables are selected, ordered and compared.
        List<String> sourceTables = source.tables().stream()
                .filter(table -> !table.isView())
                .map(table -> table.name().name())
                .toList();

        List<String> selected = TableSelection.matching(sourceTables, request.tableSpec());
        List<String> notes = new ArrayList<>();
        // A pattern that matched nothing becomes a note rather than an error. The run fails only
        // when the whole spec matched no table.
        for (String unmatched : TableSelection.unmatched(sourceTables, request.tableSpec())) {
            notes.add("Nothing matched '" + unmatched + "' in the source.");
        }
        // This throws before the output directory or file is touched, so a failed selection leaves
        // nothing on disk.
        if (selected.isEmpty()) {
            throw new DrarivanException("No table in " + request.sourceSchema()
                    + " matched '" + request.tableSpec() + "'.");
        }

        // A name with no TableInfo drops out here. The loop below puts it back at the end.
        TableOrder.Ordered ordered = TableOrder.apply(source,
                selected.stream()
                        .map(name -> tableOf(source, name))
                        .filter(Objects::nonNull)
                        .toList(),
                TableOrder.Order.INDEPENDENT_FIRST);
        // The list is copied so that tables the ordering left out can be appended.
        List<String> ordering = new ArrayList<>(ordered.tables().stream()
                .map(table -> table.name().name()).toList());
        // Tables the ordering left out keep their selected order, at the end.
        selected.stream()
                .filter(name -> ordering.stream().noneMatch(name::equalsIgnoreCase))
                .forEach(ordering::add);
        selected = ordering;
        // A cycle is not an error. The script is still written, and the user is told which tables
        // may need reordering.
        if (!ordered.broken().isEmpty()) {
            notes.add(String.join(", ", ordered.broken())
                    + (ordered.broken().size() == 1 ? " is" : " are")
                    + " in a foreign key cycle, so no order satisfies every key. "
                    + "Those statements may have to be reordered, or the keys disabled while the script runs.");
        }

        Path output = request.output();
        // This creates any missing directories above the script.
        Files.createDirectories(output.toAbsolutePath().getParent());

        int structureChanges = 0;
        RowComparison.Summary data = new RowComparison.Summary(0, 0, 0, 0);

        // Deletions have to run children before their parents — the mirror of
        // creation — or the script fails at the first parent. They are stored
        // as they are found and written back last, reversed.
        Deletions deletions = new Deletions(output);

        // The finally block removes the side file of deletions on every path, so only the script,
        // possibly partial, is left behind.
        try {
            // The script writer must be closed before appendReversedTo runs. The deletions are
            // appended through a separate channel, and text still buffered here would otherwise
            // land after them.
            try (BufferedWriter script = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
                script.write(header(request, selected.size()));

                if (request.compareStructure()) {
                    List<StructureComparison.Change> changes =
                            new StructureComparison(request.target().family(),
                                    request.source().family())
                                    .compare(source, target, selected, request.structure());
                    structureChanges = changes.size();
                    // The data options' terminator also ends the structure statements, so both
                    // sections end their statements the same way.
                    String statements = StructureComparison.scriptOf(changes, request.data().terminator());
                    script.write("-- ---- Structure ----------------------------------------\n\n");
                    script.write(StructureComparison.notesOf(changes));
                    script.write(statements.isEmpty()
                            ? "-- Nothing to change.\n\n"
                            : statements);
                }

                if (request.compareData()) {
                    script.write("-- ---- Data ---------------------------------------------\n\n");
                    data = compareData(request, source, target, selected, script, notes,
                            progress, deletions);
                    // This heading is written while the writer is still open. The deletion blocks
                    // are appended after it once the writer is closed.
                    if (!deletions.isEmpty()) {
                        script.write("\n-- ---- Deletions ------------------------------------\n"
                                + "-- Last, and children before parents: a row cannot be removed"
                                + " while another still points at it.\n\n");
                    }
                }
            }

            // Write the deletions back, reversed, into the finished script.
            deletions.appendReversedTo(output);

            // The size is read after the deletions are appended, so it covers the whole script.
            return new Result(output, Files.size(output), notes, selected.size(),
                    structureChanges,
                    data.inserted(), data.updated(), data.deleted());
        } finally {
            deletions.discard();
        }
    }

    /**
     * Compares the rows of each table in order.
     *
     * @param request  what was asked
     * @param source   the live structure
     * @param target   the target structure
     * @param tables   the tables to review, in script order
     * @param script   where the statements are written
     * @param notes    warnings, appended to
     * @param progress the progress sink
     * @param deletions where deletions are held for the end
     * @return the running totals
     * @throws IOException when the script cannot be written
     */
    private RowComparison.Summary compareData(
            Request request,
            SchemaContents source,
            SchemaContents target,
            List<String> tables,
            Writer script,
            List<String> notes,
            Progress progress,
            Deletions deletions) throws IOException {

        int inserted = 0, updated = 0, deleted = 0;
        long progressBytes = 0;

        for (int position = 0; position < tables.size(); position++) {
            String name = tables.get(position);
            // The flush makes the file size reported to progress include everything written so
            // far.
            script.flush();
            progressBytes = Files.size(request.output());
            progress.table(name, position + 1, tables.size(), progressBytes);
            TableInfo sourceTable = source.tables().stream()
                    .filter(table -> table.name().name().equalsIgnoreCase(name))
                    .findFirst().orElse(null);
            // Table names match case-insensitively on both sides.
            if (sourceTable == null || target.tables().stream()
                    .noneMatch(table -> table.name().name().equalsIgnoreCase(name))) {
                // The row statements would fail against a table that is absent.
                notes.add(name + ": not compared, it does not exist on both sides.");
                continue;
            }
            // The key comes from the source schema only. The target is queried with the same ORDER
            // BY.
            List<String> key = source.primaryKeyOf(name)
                    .map(constraint -> constraint.columns()).orElse(List.of());
            if (key.isEmpty()) {
                // Without a key there is no way to match a row to its
                // counterpart.
                notes.add(name + ": not compared, it has no primary key.");
                continue;
            }

            RowComparison.Summary summary = compareOne(
                    request, sourceTable, key, script, notes, deletions);
            inserted += summary.inserted();
            updated += summary.updated();
            deleted += summary.deleted();
        }

        // Identical rows are not carried into the run totals, so that count is always 0 here.
        return new RowComparison.Summary(inserted, updated, deleted, 0);
    }

    /**
     * Compares the rows of one table, streaming both sides in key order.
     */
    private RowComparison.Summary compareOne(
            Request request,
            TableInfo table,
            List<String> key,
            Writer script,
            List<String> notes,
            Deletions deletions) throws IOException {

        String columns = String.join(", ",
                table.columns().stream().map(column -> column.name()).toList());
        String order = String.join(", ", key);
        // Both queries must be ordered by the key, because RowComparison pairs rows by merging the
        // two streams. The column list comes from the source table. A column the target lacks
        // makes the target query fail, and that failure is turned into a note below.
        String sourceSql = "SELECT " + columns + " FROM "
                + qualify(request.sourceSchema(), table.name().name()) + " ORDER BY " + order;
        String targetSql = "SELECT " + columns + " FROM "
                + qualify(request.targetSchema(), table.name().name()) + " ORDER BY " + order;

        ExecutionResult left = executor.execute(
                request.source(), request.sourceCatalog(), sourceSql,
                new ExecutionOptions(PAGE, PAGE, 0, 0), null);
        try (ResultCursor leftCursor = left.cursor()) {
            ExecutionResult right = executor.execute(
                    request.target(), request.targetCatalog(), targetSql,
                    new ExecutionOptions(PAGE, PAGE, 0, 0), null);
            try (ResultCursor rightCursor = right.cursor()) {
                // The source cursor's columns drive both the comparison and the generated
                // statements. Target rows are read by the same positions because the same column
                // list is selected.
                List<ColumnDescriptor> descriptors = leftCursor.columns();
                DmlGenerator generator = new DmlGenerator(request.target().family(),
                        qualify(request.targetSchema(), table.name().name()),
                        descriptors, key);
                // Insertions and updates are collected for the table and then
                // written to the script; deletions are held by their table and
                // written at the end, reversed.
                StringBuilder forTable = new StringBuilder();
                StringBuilder removals = new StringBuilder();
                RowComparison.Summary summary =
                        new RowComparison(descriptors, key, generator)
                                .compare(pagesOf(leftCursor, left.firstPage()),
                                        pagesOf(rightCursor, right.firstPage()),
                                        request.data(), forTable, removals);
                // A table with nothing to insert or update adds nothing to the script, not even
                // its heading.
                if (forTable.length() > 0) {
                    script.write("-- " + table.name().name() + "\n");
                    script.write(forTable.toString());
                    script.write("\n");
                }
                // Blocks are stored in visiting order, parents first. Deletions reverses them when
                // writing.
                if (removals.length() > 0) {
                    deletions.add(table.name().name(), removals.toString());
                }
                LOG.info("Compared {}: {} to insert, {} to update, {} to delete",
                        table.name().name(), summary.inserted(), summary.updated(),
                        summary.deleted());
                return summary;
            }
        } catch (RuntimeException e) {
            notes.add(table.name().name() + ": not compared, " + e.getMessage());
            return new RowComparison.Summary(0, 0, 0, 0);
        }
    }

    /**
     * Presents the pages of a result as one row source, keeping only a page in
     * memory.
     */
    private static RowComparison.RowSource pagesOf(ResultCursor cursor, ResultPage first) {
        return new RowComparison.RowSource() {

            private ResultPage page = first;
            private int index;

            @Override
            public Object[] next() {
                // Once the current page is used up, the next one is fetched. With a page of 2000
                // rows, index 2000 triggers nextPage. An empty page ends the stream without asking
                // the cursor again.
                while (page != null && index >= page.rows().size()) {
                    page = page.rows().isEmpty() ? null : cursor.nextPage(PAGE);
                    index = 0;
                }
                // This also covers an empty or missing first page.
                if (page == null || page.rows().isEmpty()) {
                    return null;
                }
                return page.rows().get(index++);
            }
        };
    }

    private static TableInfo tableOf(SchemaContents contents, String name) {
        return contents.tables().stream()
                .filter(table -> table.name().name().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /**
     * Holds deletion statements as they are generated, in a file beside the
     * script, and writes them back at the end, reversed.
     *
     * <p>Tables are visited parents first, the order in which rows are added;
     * rows have to be taken away children first, so the blocks are stored in
     * visiting order and written back in the opposite one.
     */
    private static final class Deletions {

        /** A block of statements belonging to one table, at a known offset. */
        private record Block(long offset, long length) {
        }

        private final Path file;
        private final List<Block> blocks = new ArrayList<>();
        private OutputStream out;
        private long position;

        /**
         * Creates the store beside the script.
         *
         * @param script the script being written
         */
        Deletions(Path script) {
            // A script named "diff.sql" keeps its deletions in "diff.sql.deletions" in the same
            // directory. An existing file of that name is overwritten and later deleted.
            this.file = script.toAbsolutePath().getParent()
                    .resolve(script.getFileName() + ".deletions");
        }

        /** Whether no deletions were recorded. */
        boolean isEmpty() {
            return blocks.isEmpty();
        }

        /**
         * Records the deletions found in one table.
         *
         * @param table the table
         * @param sql   the statements
         * @throws IOException when the store cannot be written
         */
        void add(String table, String sql) throws IOException {
            // The store is opened lazily, so no side file is created when no table has deletions.
            if (out == null) {
                out = new BufferedOutputStream(Files.newOutputStream(file));
            }
            // Offsets and lengths are in UTF-8 bytes, the unit the channel copy below works in.
            byte[] bytes = ("-- " + table + "\n" + sql + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            // For example, a first block of 120 bytes is recorded at offset 0, and the next starts
            // at 120.
            blocks.add(new Block(position, bytes.length));
            position += bytes.length;
        }

        /**
         * Writes the deletions into the script, in reverse visiting order.
         *
         * @param script the finished deletion-free script
         * @throws IOException when either file cannot be read or written
         */
        void appendReversedTo(Path script) throws IOException {
            if (blocks.isEmpty()) {
                return;
            }
            // Closing flushes the buffered bytes, so the channel reads every block. Clearing the
            // field stops discard from closing the stream twice.
            out.close();
            out = null;
            // APPEND places the blocks after the end of the closed script.
            try (var in = FileChannel.open(file,
                    StandardOpenOption.READ);
                    var channel = FileChannel.open(script,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND)) {
                // The loop walks backwards, so the last table visited, a child, has its rows
                // deleted first.
                for (int index = blocks.size() - 1; index >= 0; index--) {
                    Block block = blocks.get(index);
                    long from = block.offset();
                    long remaining = block.length();
                    while (remaining > 0) {
                        // transferTo may copy fewer bytes than asked, so the loop continues from
                        // the new offset. A copy of zero ends the loop instead of spinning.
                        long copied = in.transferTo(from, remaining, channel);
                        if (copied <= 0) {
                            break;
                        }
                        from += copied;
                        remaining -= copied;
                    }
                }
            }
        }

        /** Deletes the temporary store. */
        void discard() {
            // Failures here are only logged, so cleanup never replaces an exception already
            // leaving run.
            try {
                if (out != null) {
                    out.close();
                }
                Files.deleteIfExists(file);
            } catch (IOException e) {
                LOG.debug("Cannot remove the deletions file {}", file, e);
            }
        }
    }

    private static String qualify(String schema, String table) {
        // A null or blank schema leaves the table name unqualified.
        return schema == null || schema.isBlank() ? table : schema + "." + table;
    }

    private String header(Request request, int tables) {
        return "-- Comparison of " + describe(request.target(), request.targetCatalog())
                + "\n--        against " + describe(request.source(), request.sourceCatalog())
                + "\n--\n-- " + tables + " table(s). Run this against the target to align it.\n"
                + "-- Read it first: it was generated from a comparison, not reviewed.\n\n";
    }

    private static String describe(DatabaseSession session, String catalog) {
        return session.profile().displayName()
                + (catalog == null || catalog.isBlank() ? "" : " / " + catalog);
    }
}
