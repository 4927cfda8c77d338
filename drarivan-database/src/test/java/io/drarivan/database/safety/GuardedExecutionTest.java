/*
 * Runs modifying statements through GuardedExecution on a PostgreSQL schema and checks which ones
 * its policy refuses, and that the undo script it writes puts the old rows back when run. A last
 * test checks the SqlText, InsertStatement and ModifyingStatement parsers on plain strings. Each
 * database test opens its own TestHome in try-with-resources, so it is closed even when an
 * assertion fails.
 */
package io.drarivan.database.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.core.DrarivanException;
import io.drarivan.database.TestHome;
import io.drarivan.database.connection.DatabaseSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardedExecutionTest {

    @TempDir
    Path home;

    @Test
    void guardedDeleteWritesAnUndoThatPutsTheRowsBack() throws Exception {
        try (TestHome app = new TestHome(home)) {
            DatabaseSession session = app.connections.connect(TestHome.postgres());
            // The doubled quote stores O'Brien, so the undo must write the quote back escaped for
            // the restore check to find the row.
            String schema = app.schema(session, "CREATE TABLE %s.person(id INT PRIMARY KEY, name VARCHAR(20))",
                    "INSERT INTO %s.person VALUES (1, 'Ann'), (2, 'O''Brien'), (3, 'Cy')");
            String table = schema + ".person";
            GuardedExecution guarded = new GuardedExecution(app.paths);

            // A DELETE with no WHERE on the three rows is refused under this policy. The count of
            // 3 afterwards shows no row was removed.
            assertThrows(DrarivanException.class, () -> guarded.run(session, "",
                    "DELETE FROM " + table, new GuardedExecution.Policy(true, 2, 100)));
            assertEquals(3, TestHome.count(session, "SELECT COUNT(*) FROM " + table));

            // The block comment sits between the table and the WHERE. The statement removes ids 1
            // and 2, two rows, which this policy lets through, and the undo holds the same two
            // rows.
            GuardedExecution.Outcome outcome = guarded.run(session, "",
                    "DELETE FROM " + table + " /* two */ WHERE id <= 2", new GuardedExecution.Policy(true, 2, 100));
            assertEquals(2, outcome.rowsAffected());
            assertEquals(2, outcome.undoRows());
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + table));

            // Running the undo script brings the deleted rows back, and the O'Brien row shows the
            // quote survived.
            TestHome.run(session, Files.readString(outcome.undoFile()));
            assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + table + " WHERE name = 'O''Brien'"));
        }
    }

    @Test
    void anUpdateIsUndoneByThePrimaryKeyAndFailedStatementsLeaveNoUndo() throws Exception {
        try (TestHome app = new TestHome(home)) {
            DatabaseSession session = app.connections.connect(TestHome.postgres());
            String table = app.schema(session, "CREATE TABLE %s.acct(id INT PRIMARY KEY, bal INT NOT NULL)",
                    "INSERT INTO %s.acct VALUES (1, 10)") + ".acct";
            GuardedExecution guarded = new GuardedExecution(app.paths);
            // Here the second policy value is 1, and the single-row update below goes through.
            GuardedExecution.Policy policy = new GuardedExecution.Policy(true, 1, 100);

            // bal goes from 10 to 20. The undo file's path is kept so its text can be compared
            // after the failures.
            Path undo = guarded.run(session, "", "UPDATE " + table + " SET bal = 20 WHERE id = 1", policy).undoFile();
            String written = Files.readString(undo);
            // A duplicate key and a NULL in a NOT NULL column both fail. The undo file must still
            // hold exactly the update's text afterwards.
            assertThrows(DrarivanException.class, () -> guarded.run(session, "", "INSERT INTO " + table + " VALUES (1, 5)", policy));
            assertThrows(DrarivanException.class, () -> guarded.run(session, "", "UPDATE " + table + " SET bal = NULL", policy));
            assertEquals(written, Files.readString(undo));

            // The undo keys on id, so running it sets the row's bal back to 10.
            TestHome.run(session, written);
            assertEquals(10, TestHome.count(session, "SELECT bal FROM " + table));
        }
    }

    @Test
    void sqlTextReadsCommentsQuotesAndNames() {
        assertEquals("DELETE  FROM t WHERE a = '--;/*' \n", SqlText.withoutComments("DELETE/*x*/ FROM t WHERE a = '--;/*' -- c\n"));
        // Spaces around the dot and the brackets are dropped.
        assertEquals("dbo.Orders", SqlText.unquote(" dbo . [Orders] "));
        // A doubled double quote inside a quoted name reads as one quote.
        assertEquals("a\"b.c", SqlText.unquote("\"a\"\"b\".c"));
        // The doubled quote is skipped. The closing quote is at index 6, and 7, one past it, is
        // returned.
        assertEquals(7, SqlText.endOfQuoted("'it''s' x", 0));
        // A bracket that never closes gives -1.
        assertEquals(-1, SqlText.endOfQuoted("[open", 0));
        // The comma inside the quoted literal does not split the value. Values come back as source
        // text, quotes included.
        assertEquals(List.of(List.of("'a,b'", "2")),
                InsertStatement.parse("INSERT INTO [s].[t] (x, y) VALUES ('a,b', 2)").orElseThrow().values());
        // The WHERE inside the string literal is not a clause, so the count has no WHERE and every
        // row counts as affected.
        ModifyingStatement quoted = ModifyingStatement.parse("UPDATE t SET note = 'see where it goes'").orElseThrow();
        assertEquals("SELECT COUNT(*) FROM t", quoted.countAffected());
        assertTrue(quoted.affectsEveryRow());
    }
}
