/*
 * Builds small databases in TestHome folders, runs EXPORT commands or a whole-schema
 * DatabaseExport against them, and reads back what lands in the exports folder.
 * ExportCommand.commandsOf turns EXPORT text into commands, ExportRunner runs them on one session
 * and tallies rows and files, and ScriptSeparator decides what follows each script statement.
 * Written scripts are run through ScriptRunner into a second, empty home or schema to show they
 * rebuild tables, rows, keys and views. SHOP gives each H2 test the same two related tables. The
 * last test writes the user guide PDF and reads its text back.
 */
package io.drarivan.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.TestHome;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.export.pdf.UserGuide;
import io.drarivan.query.ExportCommand;
import io.drarivan.query.StatementDelimiter;
import io.drarivan.query.script.ScriptRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EXPORT statements, Export Database and the user guide, on H2 and PostgreSQL. */
class ExportTest {

    /**
     * Order 2's note holds quotes and a comma for the CSV and JSON checks, and only its total is
     * over 100. Order 1 has one line and order 2 has two.
     */
    private static final String[] SHOP = {
            "CREATE TABLE orders(id INT PRIMARY KEY, note VARCHAR(50), total DECIMAL(10,2))",
            "CREATE TABLE line(id INT PRIMARY KEY, order_id INT REFERENCES orders(id), item VARCHAR(20))",
            "INSERT INTO orders VALUES (1, 'plain', 10.50), (2, 'say \"hi\", ok', 200)",
            "INSERT INTO line VALUES (10, 1, 'a'), (11, 2, 'b'), (12, 2, 'c')"};

    /**
     * Tests resolve "source" and "target" under it so that two homes never share a folder.
     */
    @TempDir
    Path home;

    /**
     * Returns the first file listed with the extension, and throws when there is none. An .xlsx
     * comes back as its path for XSSFWorkbook to open, and anything else comes back as its text.
     */
    private static String written(Path folder, String extension) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            Path file = files.filter(f -> f.toString().endsWith(extension)).findFirst().orElseThrow();
            return extension.equals(".xlsx") ? file.toString() : Files.readString(file);
        }
    }

    @Test
    void exportStatementsWriteTheirFiles() throws Exception {
        try (TestHome h2 = new TestHome(home.resolve("source"))) {
            DatabaseSession session = h2.openH2(SHOP);
            // Five commands, the last ended by a semicolon: three file formats with a select list
            // after '>', a cascading INSERT and an UPDATE.
            List<ExportCommand> commands = ExportCommand.commandsOf("""
                    -- the month's exports
                    EXPORT CSV    > id, note FROM orders WHERE total > 100
                    EXPORT JSON   > * FROM orders ORDER BY id DESC
                    EXPORT EXCEL  > id, total FROM orders
                    EXPORT CASCADE INSERT * FROM orders WHERE note = 'say "hi", ok'
                    EXPORT UPDATE > id, item FROM line WHERE id = 10;""");
            assertEquals(List.of(ExportCommand.Type.CSV, ExportCommand.Type.JSON, ExportCommand.Type.EXCEL,
                    ExportCommand.Type.INSERT, ExportCommand.Type.UPDATE), commands.stream().map(ExportCommand::type).toList());
            // The runner is closed at the end of this block, before any of its files are read.
            try (ExportRunner runner = new ExportRunner(h2.paths, new StatementExecutor(), h2.metadata, session, "")) {
                long rows = 0;
                for (ExportCommand command : commands) {
                    rows += runner.run(command);
                }
                // CSV 1 (only order 2 is over 100), JSON 2, Excel 2, the cascade 3 (order 2 and
                // its two lines), and the UPDATE 1 line, for 9 in all.
                assertEquals(1 + 2 + 2 + 3 + 1, rows);
                // Four files: the CSV, the JSON, the workbook and one SQL script holding both the
                // INSERT and the UPDATE output.
                assertTrue(runner.summary().startsWith("2 tables, 9 rows exported to 4 files:"), runner.summary());
            }
            Path exports = h2.paths.exports();
            // The header uses H2's upper-case labels, and the note is quoted with its quotes
            // doubled because it holds both quotes and a comma.
            assertEquals("ID,NOTE\r\n2,\"say \"\"hi\"\", ok\"\r\n", written(exports, ".csv"));
            // All whitespace is stripped before matching, the space inside the note included. DESC
            // puts order 2 first, and TOTAL keeps its scale as 200.00.
            assertTrue(written(exports, ".json").replaceAll("\\s", "").contains(
                    "[{\"table\":\"orders\",\"rows\":[{\"ID\":2,\"NOTE\":\"say\\\"hi\\\",ok\",\"TOTAL\":200.00}"));
            try (XSSFWorkbook book = new XSSFWorkbook(written(exports, ".xlsx"))) {
                // Row 0 is the header and cell 1 is total, so order 1's 10.50 must arrive as a
                // number.
                assertEquals(10.5, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
            }
            String sql = written(exports, ".sql");
            // The cascade follows the key from orders 2 to its two lines, and no further.
            assertTrue(sql.contains("-- orders\nINSERT INTO orders"), sql);
            assertEquals(3, sql.lines().filter(line -> line.startsWith("INSERT INTO")).count(), sql);
            // The selected non-key column becomes the SET and the key becomes the WHERE.
            assertTrue(sql.contains("-- line\nUPDATE line\nSET ITEM = 'a'\nWHERE ID = 10;"), sql);
        }
    }

    @Test
    void tableExportIsStructureThenRowsAndRunsElsewhere() throws Exception {
        // A bare EXPORT of a table gives a DDL command then an INSERT command, so two tables give
        // four.
        List<ExportCommand> commands = ExportCommand.commandsOf("EXPORT orders WHERE id > 0 ORDER BY id\nEXPORT line");
        assertEquals(List.of(ExportCommand.Type.DDL, ExportCommand.Type.INSERT, ExportCommand.Type.DDL,
                ExportCommand.Type.INSERT), commands.stream().map(ExportCommand::type).toList());
        // The INSERT half carries the WHERE and ORDER BY into a SELECT * over the table.
        assertEquals("SELECT * FROM orders WHERE id > 0 ORDER BY id", commands.get(1).toSelect());
        // Refused forms: CASCADE with DDL, CASCADE with a bare table name, and a select that lacks
        // FROM.
        assertThrows(DrarivanException.class, () -> ExportCommand.commandsOf("EXPORT CASCADE DDL > * FROM orders"));
        assertThrows(DrarivanException.class, () -> ExportCommand.commandsOf("EXPORT CASCADE orders"));
        assertThrows(DrarivanException.class, () -> ExportCommand.commandsOf("EXPORT CSV > * orders"));

        Path script;
        // Resources close in reverse order, so the runner closes before the source home.
        try (TestHome source = new TestHome(home.resolve("source"));
             ExportRunner runner = new ExportRunner(source.paths, new StatementExecutor(), source.metadata, source.openH2(SHOP), "")) {
            for (ExportCommand command : commands) {
                runner.run(command);
            }
            // Takes whichever file is listed first, relying on the four commands leaving a single
            // file.
            script = firstFile(source.paths.exports());
        }
        try (TestHome target = new TestHome(home.resolve("target"))) {
            DatabaseSession session = target.openH2();
            // Read as UTF-8 and split on semicolons, with progress reports discarded.
            ScriptRunner.Result result = new ScriptRunner(target.paths, new StatementExecutor()).run(session, "",
                    new ScriptRunner.Request(script, StandardCharsets.UTF_8, StatementDelimiter.SEMICOLON, false),
                    ScriptRunner.Progress.SILENT);
            assertEquals(0, result.failed(), result.summary());
            // All three lines join to their orders, so structure and rows were written in an order
            // the foreign key accepts.
            assertEquals(3, TestHome.count(session, "SELECT COUNT(*) FROM line JOIN orders ON orders.id = line.order_id"));
        }
    }

    private static Path firstFile(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.findFirst().orElseThrow();
        }
    }

    @Test
    void exportDatabaseWritesAScriptThatRebuildsTheSchema() throws Exception {
        DatabaseExport.Outcome outcome;
        try (TestHome source = new TestHome(home.resolve("source"))) {
            DatabaseSession session = source.openH2(SHOP);
            // The check takes the name H2 makes up first, the key added after it the next one.
            TestHome.run(session, "CREATE TABLE doc(id INT NOT NULL, pages INT CHECK (pages > 0), scan BLOB, text CLOB)");
            TestHome.run(session, "ALTER TABLE doc ADD PRIMARY KEY (id)");
            TestHome.run(session, "CREATE VIEW big AS SELECT id FROM orders WHERE total > 100");
            TestHome.run(session, "CREATE VIEW cheap AS SELECT id FROM big");
            // Exports schema PUBLIC with tables, data and views, separated by semicolons, and
            // ignores progress.
            outcome = new DatabaseExport(source.paths, new StatementExecutor(), source.metadata).run(session, "",
                    new DatabaseExport.Request("PUBLIC", EnumSet.of(DatabaseExport.Part.TABLES, DatabaseExport.Part.DATA,
                            DatabaseExport.Part.VIEWS), "", "", "", 0, ScriptSeparator.SEMICOLON), null, (topic, done, total) -> { });
        }
        assertFalse(outcome.stopped());
        // Two orders and three lines; doc has no rows.
        assertEquals(5, outcome.rows(), outcome.summary());
        try (TestHome target = new TestHome(home.resolve("target"))) {
            DatabaseSession session = target.openH2();
            // Zero failed statements is expected, with the script's text as the failure message.
            assertEquals(0, runBack(target, session, outcome.file()), Files.readString(outcome.file()));
            assertEquals(3, TestHome.count(session, "SELECT COUNT(*) FROM line JOIN orders ON orders.id = line.order_id"));
            // cheap reads from big, so one row here shows both views were rebuilt, big before
            // cheap, and only order 2 passes big's filter.
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM cheap"));
            // Only doc's pages check is counted.
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS"));
        }
    }

    /**
     * Returns the number of failed statements.
     */
    private static long runBack(TestHome home, DatabaseSession session, Path script) throws Exception {
        return new ScriptRunner(home.paths, new StatementExecutor()).run(session, "",
                new ScriptRunner.Request(script, StandardCharsets.UTF_8, StatementDelimiter.SEMICOLON, false),
                ScriptRunner.Progress.SILENT).failed();
    }

    @Test
    void postgresExportRunsBackWithItsViewChecksAndBytes() throws Exception {
        try (TestHome app = new TestHome(home)) {
            DatabaseSession session = app.connections.connect(TestHome.postgres());
            // doc has a key, a NOT NULL column with a check and a bytea value, and is followed by
            // a view, a function and a procedure that use it.
            String schema = app.schema(session,
                    "CREATE TABLE %s.doc(id INT PRIMARY KEY, pages INT NOT NULL CHECK (pages > 0), scan BYTEA)",
                    "INSERT INTO %s.doc VALUES (1, 3, '\\x01ff')",
                    "CREATE VIEW %s.thick AS SELECT id FROM %s.doc WHERE pages > 2",
                    "CREATE FUNCTION %s.doc_count(c int) RETURNS bigint LANGUAGE sql AS $$ SELECT count(*) FROM %s.doc WHERE id = c $$",
                    "CREATE PROCEDURE %s.renumber(c int, n int) LANGUAGE sql AS $$ UPDATE %s.doc SET id = n WHERE id = c $$");
            Path script = new DatabaseExport(app.paths, new StatementExecutor(), app.metadata).run(session, "",
                    new DatabaseExport.Request(schema, EnumSet.of(DatabaseExport.Part.TABLES, DatabaseExport.Part.DATA,
                            DatabaseExport.Part.VIEWS, DatabaseExport.Part.FUNCTIONS, DatabaseExport.Part.PROCEDURES),
                            "", "", "", 0, ScriptSeparator.SEMICOLON), null, (topic, done, total) -> { }).file();
            // Drops the schema with everything in it and recreates it empty, so the script runs
            // back into the same name.
            TestHome.run(session, "DROP SCHEMA " + schema + " CASCADE; CREATE SCHEMA " + schema);

            assertEquals(0, runBack(app, session, script), Files.readString(script));
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + schema + ".thick"));
            // Two routines: the function and the procedure.
            assertEquals(2, TestHome.count(session, "SELECT COUNT(*) FROM pg_proc WHERE pronamespace = '" + schema + "'::regnamespace"));
            // The key's and the column's NOT NULL are not written again as checks of their own.
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM pg_constraint WHERE contype = 'c'"
                    + " AND connamespace = '" + schema + "'::regnamespace"));
        }
    }

    @Test
    void mariaDbTablesExportFromTheCurrentDatabaseWithKeysAndBytes() throws Exception {
        try (TestHome maria = new TestHome(home)) {
            // Another database on the server has a table of the same name, with an index of its own.
            maria.openMariaDb("CREATE TABLE orders(id INT PRIMARY KEY, status INT, INDEX other_status (status))");
            // This second session's database is the one exported, and it holds a table named
            // orders like the other database.
            DatabaseSession session = maria.openMariaDb(
                    "CREATE TABLE customers(id INT PRIMARY KEY, photo BLOB)",
                    "CREATE TABLE orders(id INT PRIMARY KEY, customer_id INT REFERENCES customers(id), status INT, INDEX by_status (status))",
                    "CREATE TABLE order_lines(order_id INT REFERENCES orders(id), line INT, PRIMARY KEY (order_id, line))",
                    "INSERT INTO customers VALUES (1, x'CAFE'), (2, NULL)",
                    "INSERT INTO orders(id, customer_id) VALUES (10, 1), (20, 2)",
                    "INSERT INTO order_lines VALUES (10, 1), (10, 2), (20, 1)");
            String database = session.info().catalog();
            // The catalog is left empty, as a new query tab leaves it.
            try (ExportRunner runner = new ExportRunner(maria.paths, new StatementExecutor(), maria.metadata, session, "")) {
                // customers and orders get DDL, and the cascade starts from customer 1, qualified
                // by the database name.
                for (ExportCommand command : ExportCommand.commandsOf("EXPORT DDL * FROM customers\nEXPORT DDL * FROM orders\n"
                        + "EXPORT CASCADE INSERT * FROM " + database + ".customers WHERE id = 1")) {
                    runner.run(command);
                }
            }
            String sql = written(maria.paths.exports(), ".sql");
            assertTrue(sql.contains("CREATE TABLE"), sql);
            // The BLOB value is written as a hex literal.
            assertTrue(sql.contains("X'CAFE'"), sql);
            // The index of this database's orders appears on exactly one line, and the other
            // database's index on none.
            assertEquals(1, sql.lines().filter(line -> line.contains("by_status")).count(), sql);
            assertFalse(sql.contains("other_status"), sql);
            // The cascade follows customer 1 to its order and on to that order's two lines.
            assertEquals(4, sql.lines().filter(line -> line.startsWith("INSERT INTO")).count(), sql);
            // Three lines name order_lines, and taking one off leaves the two inserts for order
            // 10's lines; order 20's line is not among them.
            assertEquals(2, sql.lines().filter(line -> line.contains("order_lines")).count() - 1, sql);
        }
    }

    @Test
    void slashSeparatorKeepsTheSemicolonsOfABlockOnly() {
        // The statement's own semicolon is dropped and a slash follows on a line of its own, then
        // a blank line.
        assertEquals("CREATE TABLE t (a INT)\n/\n\n", ScriptSeparator.SLASH.after("CREATE TABLE t (a INT);"));
        String procedure = "CREATE OR REPLACE PROCEDURE p AS\nBEGIN\n  NULL;\nEND;";
        // A block ending in END keeps every semicolon, the last included, and only the slash is
        // added.
        assertEquals(procedure + "\n/\n\n", ScriptSeparator.SLASH.after(procedure));
    }

    @Test
    void userGuidePdfIsWrittenWithItsBullets() throws Exception {
        Path pdf = home.resolve("guide.pdf");
        UserGuide.writeTo(pdf, "1.0");
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            String text = new PDFTextStripper().getText(document);
            // The bullet character followed by two spaces must come through, and not a question
            // mark in its place.
            assertTrue(text.contains("\u2022  Words to include are required together."), text);
            assertFalse(text.contains("?  Words to include"));
        }
    }
}
