/*
 * Runs the program's script writers against live databases and checks what the scripts do once
 * executed, not only their text. Each test gets a fresh scratch home and a PostgreSQL session from
 * start, plus a source schema holding a customer table with two rows and an empty tag table. stop
 * closes the home, which drops every schema and database made through it and closes every pool,
 * the H2 and MariaDB sessions included. Comparison scripts are written to a file and read back to
 * run; DDL, DML and duplication statements are run as they are returned.
 */
package io.drarivan.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.compare.ComparisonRunner;
import io.drarivan.database.compare.RowComparison;
import io.drarivan.database.compare.StructureComparison;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.dml.DdlGenerator;
import io.drarivan.database.dml.DmlGenerator;
import io.drarivan.database.dml.SqlTerminator;
import io.drarivan.database.duplicate.DuplicationScript;
import io.drarivan.database.exec.ExecutionOptions;
import io.drarivan.database.exec.ColumnDescriptor;
import io.drarivan.database.exec.ExecutionResult;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Scripts written from what the metadata reader finds on PostgreSQL, run back against it.
class ScriptsTest {

    /**
     * JUnit gives each test a new empty directory, so every TestHome starts with no saved settings
     * or profiles.
     */
    @TempDir
    Path home;

    TestHome app;
    DatabaseSession session;
    /**
     * Name of the source schema, made per test with a random suffix, so tests sharing the server
     * do not collide.
     */
    String source;

    @BeforeEach
    void start() {
        app = new TestHome(home);
        session = app.connections.connect(TestHome.postgres());
        // Ann has NULL visits and photo while Bob has both set, including a two-byte BYTEA value,
        // so the scripts meet NULLs and binary data alike.
        source = app.schema(session,
                "CREATE TABLE %s.customer(id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, city VARCHAR(20),"
                        + " visits INT, photo BYTEA)",
                "CREATE TABLE %s.tag(id INT PRIMARY KEY)",
                "INSERT INTO %s.customer VALUES (1, 'Ann', 'Rome', NULL, NULL), (2, 'Bob', 'Oslo', 3, '\\x01ff')");
    }

    @AfterEach
    void stop() {
        app.close();
    }

    @Test
    void twoSchemasAreComparedIntoScriptsThatAlignTheTarget() throws Exception {
        // The target lacks the tag table and the city, visits and photo columns, and its name is
        // VARCHAR(30) against 40: five differences, which the first run must count.
        String target = app.schema(session, "CREATE TABLE %s.customer(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL)",
                "INSERT INTO %s.customer VALUES (1, 'Ann')");
        Path output = home.resolve("compare/script.sql");
        ComparisonRunner.Request request = new ComparisonRunner.Request(session, "postgres", source, session, "postgres",
                target, "*", true, StructureComparison.Options.all(), true,
                new RowComparison.Options(true, true, true, SqlTerminator::terminated), output);

        ComparisonRunner.Result structure = new ComparisonRunner(new StatementExecutor(), app.metadata).run(request, ComparisonRunner.Progress.SILENT);
        assertEquals(5, structure.structureChanges());
        // Running the script aligns the target; the profile's metadata is then invalidated so the
        // second run reads the target as altered rather than as first read.
        TestHome.run(session, Files.readString(output));
        app.metadata.invalidate(session.profileId());

        // With the structures equal the same request yields rows: Ann exists on both sides but has
        // no city in the target, so she is an update; Bob is missing, so he is an insert; tag is
        // empty on both sides.
        ComparisonRunner.Result data = new ComparisonRunner(new StatementExecutor(), app.metadata).run(request, ComparisonRunner.Progress.SILENT);
        assertEquals("2 tables compared, 1 to insert, 1 to update, 0 to delete.", data.summary());
        TestHome.run(session, Files.readString(output));
        // After the data script both customers carry a city, so the count is 2 where the target
        // started at 0.
        assertEquals(2, TestHome.count(session, "SELECT COUNT(*) FROM " + target + ".customer WHERE city IS NOT NULL"));
    }

    @Test
    void aComparisonAcrossProductsWritesTheTargetsTypes() throws Exception {
        // MariaDB's city is VARCHAR(10) against PostgreSQL's 20 and it has no photo column, so the
        // script must widen one column and add another.
        DatabaseSession maria = app.openMariaDb("CREATE TABLE customer(id INT PRIMARY KEY, name VARCHAR(40) NOT NULL,"
                + " city VARCHAR(10), visits INT)");
        // The MariaDB database serves as both catalog and schema of the target in the request
        // below.
        String database = maria.info().catalog();
        Path output = home.resolve("compare/across.sql");
        new ComparisonRunner(new StatementExecutor(), app.metadata).run(new ComparisonRunner.Request(session, "postgres",
                source, maria, database, database, "customer", true, StructureComparison.Options.all(), false,
                new RowComparison.Options(true, true, true, SqlTerminator::terminated), output), ComparisonRunner.Progress.SILENT);
        String script = Files.readString(output);
        // Backtick quoting and MODIFY COLUMN show the script is written in the target product's
        // syntax, not the source's.
        assertTrue(script.contains("MODIFY COLUMN `city` VARCHAR(20);"), script);
        // Statements are split on the semicolon and line break the terminator leaves, and only the
        // ALTER ones are run, one per call, leaving out the data part.
        Arrays.stream(script.split(";\n")).filter(sql -> sql.contains("ALTER")).forEach(sql -> TestHome.run(maria, sql));
        // The added photo column shows the BYTEA column was written with a type MariaDB accepts.
        assertEquals(1, TestHome.count(maria, "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '"
                + database + "' AND COLUMN_NAME = 'photo'"));
    }

    @Test
    void duplicationScriptCopiesTheMatchingRowsParentsFirst() {
        String schema = app.schema(session,
                "CREATE TABLE %s.note(tenant VARCHAR(5), id INT, text VARCHAR(20), PRIMARY KEY (tenant, id))",
                "CREATE TABLE %s.remark(tenant VARCHAR(5), id INT, note_id INT, PRIMARY KEY (tenant, id),"
                        + " FOREIGN KEY (tenant, note_id) REFERENCES %s.note(tenant, id))",
                "INSERT INTO %s.note VALUES ('a', 1, 'x'), ('c', 1, 'y')",
                "INSERT INTO %s.remark VALUES ('a', 1, 1)");
        SchemaContents contents = app.metadata.schema(session, "postgres", schema);
        // Sorting by name descending puts remark before note in the input, so the script, not the
        // list, has to put the parent first.
        List<TableInfo> tables = contents.userTables().stream().sorted((x, y) -> y.name().name().compareTo(x.name().name())).toList();

        // The rule rewrites tenant a to b; the copied remark, now tenant b, references note (b, 1)
        // through the composite foreign key, so that note has to be inserted first.
        DuplicationScript.Script script = DuplicationScript.forTables(contents, tables, schema,
                List.of(new DuplicationScript.Rule("tenant", "a", "b")), DatabaseFamily.POSTGRESQL);
        assertEquals(2, script.statements().size());
        assertTrue(script.statements().get(0).contains(".\"note\""), script.statements().get(0));
        script.statements().forEach(sql -> TestHome.run(session, sql));
        assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + schema + ".remark WHERE tenant = 'b'"));
    }

    @Test
    void ddlRecreatesATableAndDmlWritesItsRows() {
        SchemaContents contents = app.metadata.schema(session, "postgres", source);
        TableInfo customer = contents.tablesByName().get("customer");
        String copy = app.schema(session);
        // The full script recreates customer, with its key, constraints, indexes and triggers, in
        // the empty copy schema.
        TestHome.run(session, new DdlGenerator(DatabaseFamily.POSTGRESQL, DatabaseFamily.POSTGRESQL, copy).fullScript(
                customer, contents.constraintsOf("customer"), contents.indexesOf("customer"), contents.triggersOf("customer")));

        // The rows are read through the executor, so the DML generator works from its column
        // descriptors and row values.
        ExecutionResult read = new StatementExecutor().execute(session, "SELECT * FROM " + source + ".customer ORDER BY id",
                ExecutionOptions.defaults(), null);
        DmlGenerator dml = new DmlGenerator(DatabaseFamily.POSTGRESQL, copy + ".customer", read.cursor().columns(), List.of("id"));
        Object[] bob = read.firstPage().rows().get(1);
        // Both inserts are sent as one text, so each insert has to stand as a statement of its
        // own.
        TestHome.run(session, dml.insert(read.firstPage().rows().get(0)) + dml.insert(bob));
        // The new city holds an apostrophe; the update is valid SQL only if the generator escapes
        // it, and the count below matches the stored O'Hare.
        TestHome.run(session, dml.update(bob, Map.of("city", "O'Hare")));
        // Deleting Ann by her key leaves only Bob, which the next two counts check.
        TestHome.run(session, dml.delete(read.firstPage().rows().get(0)));

        assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + copy + ".customer WHERE id = 2 AND city = 'O''Hare'"));
        assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM " + copy + ".customer"));
        // One primary key in the copy schema shows the DDL kept the key on id.
        assertEquals(1, TestHome.count(session, "SELECT COUNT(*) FROM information_schema.table_constraints"
                + " WHERE table_schema = '" + copy + "' AND constraint_type = 'PRIMARY KEY'"));
    }

    @Test
    void bigKeysThatADoubleWouldRoundStayTwoRows() throws Exception {
        // Both columns are BIGINT; id is the key and v is equal on both sides.
        List<ColumnDescriptor> columns = List.of(new ColumnDescriptor("id", "id", "", "t", "int8", Types.BIGINT, "", false, 19, 0),
                new ColumnDescriptor("v", "v", "", "t", "int8", Types.BIGINT, "", true, 19, 0));
        // 9007199254740993 is 2^53 + 1, which a double cannot hold: converted it becomes
        // 9007199254740992, the target's key. Compared as doubles the rows would match with
        // nothing to do; compared as longs they are two keys, one only in the source and one only
        // in the target.
        Iterator<Object[]> source = List.<Object[]>of(new Object[] {9007199254740993L, 1L}).iterator();
        Iterator<Object[]> target = List.<Object[]>of(new Object[] {9007199254740992L, 1L}).iterator();
        StringBuilder sql = new StringBuilder();
        // Each supplier returns null once its rows run out, marking the end of that side.
        RowComparison.Summary summary = new RowComparison(columns, List.of("id"),
                new DmlGenerator(DatabaseFamily.POSTGRESQL, "t", columns, List.of("id"))).compare(
                () -> source.hasNext() ? source.next() : null, () -> target.hasNext() ? target.next() : null,
                new RowComparison.Options(true, true, true), sql);
        // The generated SQL is the failure message, so a mismatch shows what the comparison wrote.
        assertEquals(new RowComparison.Summary(1, 0, 1, 0), summary, sql.toString());
    }

    @Test
    void aReservedWordAsANameIsQuotedInTheScripts() {
        // ORDER is a reserved word, so the column works only when the generators quote it; COPY is
        // a second schema to recreate T in.
        DatabaseSession h2 = app.openH2("CREATE TABLE T(ID INT PRIMARY KEY, \"ORDER\" INT)", "CREATE SCHEMA COPY",
                "INSERT INTO T VALUES (1, 2)");
        // No catalog is given for H2, so "" is passed, and PUBLIC is H2's default schema.
        SchemaContents contents = app.metadata.schema(h2, "", "PUBLIC");
        TestHome.run(h2, new DdlGenerator(DatabaseFamily.H2, DatabaseFamily.H2, "COPY").fullScript(
                contents.tablesByName().get("T"), contents.constraintsOf("T"), contents.indexesOf("T"), contents.triggersOf("T")));
        ExecutionResult read = new StatementExecutor().execute(h2, "SELECT * FROM T", ExecutionOptions.defaults(), null);
        TestHome.run(h2, new DmlGenerator(DatabaseFamily.H2, "COPY.T", read.cursor().columns(), List.of("ID"))
                .insert(read.firstPage().rows().get(0)));
        // The value is found through the quoted name, so both the DDL and the insert quoted it.
        assertEquals(1, TestHome.count(h2, "SELECT COUNT(*) FROM COPY.T WHERE \"ORDER\" = 2"));
    }

    @Test
    void terminatorKeepsTheSemicolonOutOfComments() {
        assertEquals("DELETE FROM t;", SqlTerminator.terminated("  DELETE FROM t \n"));
        // A semicolon after the line comment would be part of it, so it goes on a line of its own.
        assertEquals("DELETE FROM t -- x\n;", SqlTerminator.terminated("DELETE FROM t -- x"));
        // The code before the comment already ends with a semicolon, so the text comes back
        // unchanged.
        assertEquals("DELETE FROM t; -- done", SqlTerminator.terminated("DELETE FROM t; -- done"));
        // The -- inside quotes is no comment, so the semicolon is simply appended after the last
        // line.
        assertEquals("UPDATE t SET a = '--x'\n WHERE b = 1;", SqlTerminator.terminated("UPDATE t SET a = '--x'\n WHERE b = 1"));
    }
}
