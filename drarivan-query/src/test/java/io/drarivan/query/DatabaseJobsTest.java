/*
 * Runs query jobs against an H2 database opened in a temporary home folder. The first test runs a
 * GO-separated script larger than the reader's blocks and checks the counts and the error and
 * quiet files. The second checks that a folder run which fails to read a file leaves the table
 * empty. The third checks completion of table names after FROM and of column names after an alias.
 */
package io.drarivan.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.TestHome;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.query.completion.CompletionContext;
import io.drarivan.query.completion.CompletionEngine;
import io.drarivan.query.completion.CompletionItem;
import io.drarivan.query.completion.CompletionModel;
import io.drarivan.query.script.ScriptHeader;
import io.drarivan.query.script.ScriptRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The query jobs that need a database, on H2. */
class DatabaseJobsTest {

    /**
     * JUnit creates a fresh folder for each test, and each test opens its own TestHome there.
     */
    @TempDir
    Path home;

    @Test
    void scriptFileRunsAndItsFailuresGoToAnErrorsFile() throws Exception {
        // Closing the TestHome at the end of the block ends what the test opened.
        try (TestHome h2 = new TestHome(home)) {
            // The primary key on id makes a second row with id 1 fail. That failure is what puts a
            // statement in the error file.
            DatabaseSession session = h2.openH2("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(300))");
            // Over 64 K characters, so statements and GO lines are cut by the reader's blocks.
            StringBuilder script = new StringBuilder("-- Separator: GO\n");
            for (int i = 1; i <= 400; i++) {
                // Each literal holds "a\nGO\n" forty times, so every name is 200 characters long
                // and contains 40 GO lines. Those lines sit inside quotes and must not split the
                // statement. At roughly 230 characters a statement, 400 of them pass 64 K.
                script.append("INSERT INTO item VALUES (").append(i).append(", '").append("a\nGO\n".repeat(40)).append("')\nGO\n");
            }
            // Adds the two statements that go wrong: a repeated id 1 that fails, and an UPDATE
            // that matches no row because the ids run from 1 to 400. The closing comment must not
            // count as a statement.
            script.append("INSERT INTO item VALUES (1, 'twice')\nGO\nUPDATE item SET name = 'none' WHERE id = 0\nGO\n-- end");
            Path file = home.resolve("load.sql");
            Files.writeString(file, script);
            // The separator is read from the "-- Separator: GO" header line.
            assertEquals(StatementDelimiter.GO, ScriptHeader.separatorOf(file, StandardCharsets.UTF_8).orElseThrow());

            // The file is read in the encoding SqlFile detects for it, with GO lines as the
            // separator.
            ScriptRunner.Result result = new ScriptRunner(h2.paths, new StatementExecutor()).run(session, "",
                    new ScriptRunner.Request(file, SqlFile.encodingOf(file), StatementDelimiter.GO, false),
                    ScriptRunner.Progress.SILENT);

            // 400 inserts, plus the repeated insert, plus the UPDATE, makes 402.
            assertEquals(402, result.statements());
            assertEquals(1, result.failed());
            assertEquals(1, result.changedNothing());
            // All 400 names kept their full 200 characters, so no GO line inside a literal split a
            // statement, even where a block boundary fell inside one.
            assertEquals(400, TestHome.count(session, "SELECT COUNT(*) FROM item WHERE LENGTH(name) = 200"));
            String errors = Files.readString(result.errorFile());
            // The error file opens with a heading that names the script, followed by a comment
            // line.
            assertTrue(errors.contains("-- ---- load.sql ----\n-- "), errors);
            // The failed statement is written ended with ";", followed by a blank line.
            assertTrue(errors.endsWith("INSERT INTO item VALUES (1, 'twice');\n\n"), errors);
            // The UPDATE that changed no row goes to the quiet file, ended with ";".
            assertTrue(Files.readString(result.quietFile()).contains("UPDATE item SET name = 'none' WHERE id = 0;"));
            assertNull(result.undoFile());
        }
    }

    @Test
    void aSingleTransactionThatCannotReadAFileLeavesNothingBehind() throws Exception {
        try (TestHome h2 = new TestHome(home)) {
            DatabaseSession session = h2.openH2("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(30))");
            // a.sql is written in UTF-8. In b.sql the é is written as a single ISO-8859-1 byte,
            // which is not valid UTF-8, so b.sql cannot be read as UTF-8.
            Path folder = Files.createDirectories(home.resolve("scripts"));
            Files.writeString(folder.resolve("a.sql"), "INSERT INTO item VALUES (1, 'café');\n");
            Files.write(folder.resolve("b.sql"), "INSERT INTO item VALUES (2, 'café');\n".getBytes(StandardCharsets.ISO_8859_1));

            // The folder is run with UTF-8 as its encoding, and the run is expected to end with an
            // IOException.
            assertThrows(IOException.class, () -> new ScriptRunner(h2.paths, new StatementExecutor()).run(session, "",
                    new ScriptRunner.Request(folder, StandardCharsets.UTF_8, StatementDelimiter.SEMICOLON, false, true, false),
                    ScriptRunner.Progress.SILENT));
            // Nothing is left in the table after the failed read, the row from a.sql included.
            assertEquals(0, TestHome.count(session, "SELECT COUNT(*) FROM item"));
        }
    }

    @Test
    void completionAfterFromOffersTheTablesThenTheirColumns() {
        try (TestHome h2 = new TestHome(home)) {
            DatabaseSession session = h2.openH2("CREATE TABLE orders(id INT PRIMARY KEY, order_total INT)",
                    "CREATE TABLE customer(id INT PRIMARY KEY)");
            // The completion model is built from the PUBLIC schema as H2 reports it, so names come
            // back upper-case.
            CompletionModel model = CompletionModel.of(List.of(h2.metadata.schema(session, "", "PUBLIC")));

            String typing = "SELECT * FROM ord";
            // The caret sits at the end, right after the FROM keyword and the partial word "ord".
            CompletionContext afterFrom = CompletionContext.at(typing, typing.length());
            assertEquals(CompletionContext.Expectation.TABLE, afterFrom.expects());
            // ORDERS is the only table that starts with "ord"; CUSTOMER is left out.
            assertEquals(List.of("ORDERS"), CompletionEngine.complete(model, afterFrom).stream()
                    .map(CompletionItem::insertText).toList());

            String member = "SELECT o.ord FROM orders o WHERE";
            // The caret is just after "o.ord". The alias o is only defined later in the text, in
            // the FROM clause.
            CompletionContext alias = CompletionContext.at(member, "SELECT o.ord".length());
            // The alias maps to the table name as it is written in the query, which here is
            // lower-case.
            assertEquals("orders", alias.sources().get("o").table());
            // Position 9 is just past "c." in "SELECT c.". STRAIGHT_JOIN is read as a join, so the
            // alias c still resolves to customer.
            assertEquals("customer", CompletionContext.at("SELECT c. FROM orders STRAIGHT_JOIN customer c", 9)
                    .sources().get("c").table());
            // ORDER_TOTAL is the only column of ORDERS that starts with ORD; ID is left out.
            assertEquals(List.of("ORDER_TOTAL"), CompletionEngine.complete(model, alias).stream()
                    .map(CompletionItem::insertText).toList());
        }
    }
}
