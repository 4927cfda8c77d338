/*
 * Checks how database structure is read and searched. app.metadata lists schemas and returns a
 * SchemaContents with tables, columns, keys, checks and views. JdbcMetadataReader reads through
 * JDBC metadata, SourceText fetches an object's source, and DatabaseSearch looks for values across
 * a schema's tables, with SearchStateStore keeping the last search. Before each test a new
 * TestHome opens a PostgreSQL session with a fresh schema in which orders references customer; the
 * MariaDB and H2 tests open sessions of their own on top of that.
 */
package io.drarivan.database.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.core.config.ConfigStore;
import io.drarivan.database.TestHome;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.exec.StatementExecutor;
import io.drarivan.database.search.DatabaseSearch;
import io.drarivan.database.search.SearchCriteria;
import io.drarivan.database.search.SearchState;
import io.drarivan.database.search.SearchStateStore;
import io.drarivan.database.search.SearchTerm;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataAndSearchTest {

    @TempDir
    Path home;

    TestHome app;
    /**
     * The PostgreSQL session opened in start, used by every test except the H2 one.
     */
    DatabaseSession session;
    /**
     * The name app.schema returns, used to qualify every table the PostgreSQL tests touch.
     */
    String schema;

    @BeforeEach
    void start() {
        app = new TestHome(home);
        session = app.connections.connect(TestHome.postgres());
        // 'Ann Smith' and the order total 4711 are what the search test later finds. Bob has a
        // NULL join date.
        schema = app.schema(session,
                "CREATE TABLE %s.customer(id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, joined DATE)",
                "CREATE TABLE %s.orders(id INT PRIMARY KEY, customer_id INT REFERENCES %s.customer(id), total NUMERIC(9,2))",
                "INSERT INTO %s.customer VALUES (1, 'Ann Smith', '2024-01-02'), (2, 'Bob', NULL)",
                "INSERT INTO %s.orders VALUES (10, 1, 4711), (11, 2, 5)");
    }

    @AfterEach
    void stop() {
        // Closes the TestHome from start after each test, passed or failed.
        app.close();
    }

    @Test
    void postgresStructureIsReadThroughTheMetadataService() {
        assertEquals(MetadataStrategy.AUTOMATIC, app.metadata.strategyFor(session.profile()));
        // The catalog is passed as "postgres", and the fresh schema must be among those listed.
        assertTrue(app.metadata.schemas(session, "postgres").stream().anyMatch(s -> s.name().equals(schema)));

        SchemaContents contents = app.metadata.schema(session, "postgres", schema);
        // The names are sorted first, since the order of userTables is not what is checked.
        assertEquals(List.of("customer", "orders"), contents.userTables().stream().map(t -> t.name().name()).sorted().toList());
        TableInfo customer = contents.tablesByName().get("customer");
        // Not sorted: the columns are expected in the order the CREATE TABLE declared them.
        assertEquals(List.of("id", "name", "joined"), customer.columns().stream().map(ColumnInfo::name).toList());
        // The size comes from VARCHAR(40).
        assertEquals(40, customer.column("name").orElseThrow().size());
        assertEquals(List.of("id"), contents.primaryKeyOf("orders").orElseThrow().columns());
        // The REFERENCES clause on orders gives a foreign key whose own columns are the
        // referencing side, customer_id, and whose referencedTable is customer.
        ConstraintInfo foreignKey = contents.constraintsOf("orders").stream()
                .filter(c -> c.type() == ConstraintInfo.ConstraintType.FOREIGN_KEY).findFirst().orElseThrow();
        assertEquals("customer", foreignKey.referencedTable().name());
        assertEquals(List.of("customer_id"), foreignKey.columns());

        // The function and the trigger go in as two statements in one call. Dollar quoting keeps
        // the body's semicolon inside the function.
        TestHome.run(session, "CREATE FUNCTION " + schema + ".stamp() RETURNS trigger LANGUAGE plpgsql AS $$BEGIN RETURN NEW; END$$;"
                + " CREATE TRIGGER stamped BEFORE INSERT ON " + schema + ".orders FOR EACH ROW EXECUTE FUNCTION " + schema + ".stamp()");
        // forObject yields an Optional query for the trigger, and the source read back must begin
        // as the CREATE TRIGGER clause was written, name and timing included.
        assertTrue(SourceText.read(session, "postgres", SourceQuery.forObject(DatabaseFamily.POSTGRESQL, ObjectType.TRIGGER,
                schema, "stamped").orElseThrow()).startsWith("CREATE TRIGGER stamped BEFORE INSERT"));
    }

    @Test
    void postgresKeysAndChecksOfTheSameNameOnTwoTablesStayApart() {
        // Both new tables get a foreign key named owner and a check named sane, so two constraints
        // share each name within the schema.
        TestHome.run(session, "CREATE TABLE " + schema + ".lines(order_id INT CONSTRAINT owner REFERENCES " + schema
                + ".orders(id), qty INT CONSTRAINT sane CHECK (qty > 0)); CREATE TABLE " + schema + ".notes(customer_id INT"
                + " CONSTRAINT owner REFERENCES " + schema + ".customer(id), body TEXT CONSTRAINT sane CHECK (body <> ''))");
        SchemaContents contents = app.metadata.schema(session, "postgres", schema);
        // Each name must stay paired with its own table. Keys show the referenced table and
        // columns, and checks show the expression as PostgreSQL stores it, with extra parentheses
        // and the ''::text cast.
        assertEquals(List.of("lines owner orders [id]", "lines sane ((qty > 0))", "notes owner customer [id]",
                "notes sane ((body <> ''::text))"), contents.constraints().stream().filter(c -> c.name().matches("owner|sane"))
                .map(c -> c.table().name() + " " + c.name() + " " + (c.referencedTable() == null ? c.checkExpression()
                        : c.referencedTable().name() + " " + c.referencedColumns())).sorted().toList());
    }

    @Test
    void mariaDbCurrentDatabaseIsReadAsTheSchemaWithItsKeys() {
        // The tables are made in the MariaDB session's current database, with no schema qualifier.
        DatabaseSession maria = app.openMariaDb(
                "CREATE TABLE customers(id INT PRIMARY KEY, name VARCHAR(40), CHECK (id > 0))",
                "CREATE TABLE orders(id INT PRIMARY KEY, customer_id INT REFERENCES customers(id), CHECK (id < 99))",
                "CREATE TABLE order_lines(order_id INT REFERENCES orders(id), line INT, PRIMARY KEY (order_id, line))",
                "CREATE VIEW named AS SELECT name FROM customers");
        String database = maria.info().catalog();
        // Asked with an empty hint, the candidates put the session's current database first.
        assertEquals(database, SchemaCandidates.forSession(maria, "").getFirst());
        // Only that one database is listed, even when it is passed as the catalog.
        assertEquals(List.of(database), app.metadata.schemas(maria, database).stream().map(SchemaInfo::name).toList());

        // The database name serves as both catalog and schema.
        SchemaContents contents = app.metadata.schema(maria, database, database);
        // Only the view is listed here, not the three tables.
        assertEquals(List.of("named"), contents.views().stream().map(t -> t.name().name()).toList());
        // The composite key is expected in its declared order, order_id then line.
        assertEquals(List.of("order_id", "line"), contents.primaryKeyOf("order_lines").orElseThrow().columns());
        ConstraintInfo lines = contents.constraintsOf("order_lines").stream()
                .filter(c -> c.type() == ConstraintInfo.ConstraintType.FOREIGN_KEY).findFirst().orElseThrow();
        assertEquals("orders", lines.referencedTable().name());
        assertEquals(List.of("id"), lines.referencedColumns());
        // Only the check on customers is wanted, in MariaDB's form: a backquoted column and no
        // outer parentheses.
        assertEquals(List.of("`id` > 0"), contents.constraintsOf("customers").stream()
                .filter(c -> c.type() == ConstraintInfo.ConstraintType.CHECK).map(ConstraintInfo::checkExpression).toList());
    }

    @Test
    void jdbcReaderKeepsSameNamedTablesOfTwoSchemasApart() {
        // Two schemas each hold a table T, and S2 declares its key as (C, B), the opposite of its
        // column order.
        DatabaseSession h2 = app.openH2("CREATE SCHEMA S1", "CREATE SCHEMA S2",
                "CREATE TABLE S1.T(A INT PRIMARY KEY)", "CREATE TABLE S2.T(B INT, C INT, PRIMARY KEY (C, B))");
        JdbcMetadataReader reader = new JdbcMetadataReader();
        // The reader works on the raw connection handed over by execute. With empty catalog and
        // schema arguments it returns both T tables.
        List<TableInfo> tables = h2.execute(c -> reader.tables(c, "", "")).stream()
                .filter(t -> t.name().name().equals("T")).toList();
        // Columns come out in declaration order, so S2 lists [B, C].
        assertEquals(List.of("S1.T [A]", "S2.T [B, C]"), tables.stream().map(t -> t.name().schema() + ".T "
                + t.columns().stream().map(ColumnInfo::name).toList()).sorted().toList());
        // Key columns come out in key order, so S2's key reads [C, B] and is not mixed with S1's
        // key on A.
        assertEquals(List.of("S1 [A]", "S2 [C, B]"), h2.execute(c -> reader.constraints(c, "", "")).stream()
                .filter(k -> k.table().name().equals("T")).map(k -> k.table().schema() + " " + k.columns()).sorted().toList());
    }

    @Test
    void schemaIsSearchedForAValueAndTheSearchRemembered() {
        // Two terms: text containing lower-case "smith" is expected to match 'Ann Smith', and a
        // number equal to 4711 matches the total of order 10.
        SearchCriteria criteria = SearchCriteria.of(false,
                SearchTerm.of(SearchTerm.Kind.TEXT, SearchTerm.Match.CONTAINS, "smith"),
                SearchTerm.of(SearchTerm.Kind.NUMBER, SearchTerm.Match.EQUALS, "4711"));
        // The progress callback ignores every report.
        DatabaseSearch.Outcome outcome = new DatabaseSearch(new StatementExecutor(), app.metadata)
                .run(session, "postgres", schema, criteria, null, (current, total, table, found) -> { });
        // One row per table is expected: customer 1 by name and order 10 by total.
        assertEquals(List.of("customer:1", "orders:1"),
                outcome.results().stream().map(r -> r.table() + ":" + r.rows()).sorted().toList());

        // The state is put together by hand from the criteria and outcome, through Term.of and
        // Result.of.
        SearchState state = new SearchState();
        state.setProfileId(session.profileId());
        state.setCatalog(null);
        state.setTerms(criteria.terms().stream().map(SearchState.Term::of).toList());
        state.setResults(outcome.results().stream().map(SearchState.Result::of).toList());
        // A new store over the same app.config reads it back below, so what is remembered lives in
        // the config and not in the store object.
        new SearchStateStore(app.config).remember(state);

        SearchState read = new SearchStateStore(app.config).lastFor(session.profileId(), "").orElseThrow();
        assertEquals(criteria.terms(), read.searchTerms());
        // Both lists are sorted by table first, since their order is not kept and not checked.
        assertEquals(outcome.results().stream().sorted(java.util.Comparator.comparing(DatabaseSearch.TableResult::table)).toList(),
                read.tableResults().stream().sorted(java.util.Comparator.comparing(DatabaseSearch.TableResult::table)).toList());
    }
}
