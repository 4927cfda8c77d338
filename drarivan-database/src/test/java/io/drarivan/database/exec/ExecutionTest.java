/*
 * Runs SQL through StatementExecutor and checks what comes back: a query's rows read page by page,
 * a float column's descriptor taking typed input, and what the SQL audit log records. Each test
 * gets a new TestHome in a JUnit temporary folder, and that TestHome is closed after the test. The
 * H2 test drives the result cursor directly. The PostgreSQL tests connect through
 * TestHome.postgres() and work in a schema made by TestHome.schema.
 */
package io.drarivan.database.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.TestHome;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dml.ColumnInput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecutionTest {

    @TempDir
    Path home;

    /**
     * Shared by start, the tests and stop, and replaced before each test.
     */
    TestHome app;

    @BeforeEach
    void start() {
        app = new TestHome(home);
    }

    @AfterEach
    void stop() {
        // Runs after every test, passed or failed, so the TestHome built in start never outlives
        // its test.
        app.close();
    }

    @Test
    void queryOnH2IsReadPageByPage() {
        DatabaseSession session = app.connections.connect(app.h2());
        TestHome.run(session, "CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(10))");
        TestHome.run(session, "INSERT INTO item VALUES (1,'a'),(2,'b'),(3,'c'),(4,'d'),(5,'e')");

        // The first option, 2, is the page size the test relies on: of the five rows, the first
        // page holds ids 1 and 2 and so reports more to come.
        ExecutionResult result = new StatementExecutor().execute(session, "SELECT id, name FROM item ORDER BY id",
                new ExecutionOptions(2, 0, 0, 0), null);
        assertTrue(result.hasRows());
        // Compared in upper case, so the check holds whatever case the driver reports the label
        // in.
        assertEquals("ID", result.cursor().columns().get(0).name().toUpperCase());
        assertTrue(result.firstPage().hasMore());
        // Index 2 is the third row, counted from zero, so the page starts at id 3 and its second
        // field is 'c'.
        ResultPage second = result.cursor().nextPage(2);
        assertEquals(2, second.firstIndex());
        assertEquals("c", second.rows().get(0)[1]);
        // Five rows in pages of two give 2, 2 and 1 rows. Reading the last page ends the rows and
        // leaves the cursor closed without an explicit close.
        ResultPage last = result.cursor().nextPage(2);
        assertEquals(1, last.size());
        assertFalse(last.hasMore());
        assertTrue(result.cursor().isClosed());
    }

    @Test
    void aFloatColumnTakesFractionsWhateverScaleItsDriverReports() {
        DatabaseSession session = app.connections.connect(TestHome.postgres());
        // The float8 cast makes a double column. Its descriptor must accept a value with two
        // fraction digits, 12.25, and an empty Optional from problem means no objection.
        ColumnDescriptor real = new StatementExecutor().execute(session, "SELECT 1.5::float8 AS d",
                ExecutionOptions.defaults(), null).cursor().columns().get(0);
        assertTrue(ColumnInput.isTypable(real, "1.5"));
        assertEquals(Optional.empty(), ColumnInput.problem(real, "12.25", true));
    }

    @Test
    void updateIsRecordedInTheSqlLogAndAFailureCommentedOut() throws Exception {
        ConnectionProfile profile = TestHome.postgres();
        DatabaseSession session = app.connections.connect(profile);
        String schema = app.schema(session, "CREATE TABLE %s.acct(id INT PRIMARY KEY, v INT)",
                "INSERT INTO %s.acct VALUES (1, 10), (2, 20)");
        // Only this executor is given an audit log, writing under app.paths.
        StatementExecutor executor = new StatementExecutor(new SqlAuditLog(app.paths));

        // The trailing line comment stays part of the statement. The log is expected to hold it as
        // typed, followed by a newline, a semicolon and a newline.
        String update = "UPDATE " + schema + ".acct SET v = v + 1 WHERE id = 2 -- bump";
        assertEquals(1, executor.execute(session, update, ExecutionOptions.defaults(), null).updateCount());
        // This query runs and its cursor is closed, and the log is later checked to contain no
        // SELECT at all.
        executor.execute(session, "SELECT * FROM " + schema + ".acct", ExecutionOptions.defaults(), null).cursor().close();
        // The failing DELETE still reaches the log, written there as a commented-out line.
        assertThrows(DatabaseException.class, () -> executor.execute(session,
                "DELETE FROM " + schema + ".missing", ExecutionOptions.defaults(), null));

        // Reads the file that a new SqlAuditLog over the same paths names for this profile and
        // today's date.
        String log = Files.readString(new SqlAuditLog(app.paths).fileFor(profile, LocalDate.now()));
        assertTrue(log.contains(update + "\n;\n"), log);
        assertTrue(log.contains("OK  1 row(s) affected"), log);
        assertTrue(log.contains("-- DELETE FROM " + schema + ".missing"), log);
        assertFalse(log.contains("SELECT"), log);
        // Row 2 started at 20, and the logged update added one, so 21 shows the change was kept.
        assertEquals(21, TestHome.count(session, "SELECT v FROM " + schema + ".acct WHERE id = 2"));
    }
}
