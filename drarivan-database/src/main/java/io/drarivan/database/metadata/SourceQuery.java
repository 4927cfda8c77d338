package io.drarivan.database.metadata;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.Locale;
import java.util.Optional;

/**
 * Builds the engine-specific query that returns the DDL of a live object, and
 * how its rows assemble into the source text.
 *
 * <p>Most engines hand the object's text back as a single row
 * ({@code OBJECT_DEFINITION} on SQL Server, {@code pg_get_functiondef} on
 * PostgreSQL, {@code TEXT} from {@code SYSCAT} on DB2, {@code SHOW CREATE} on
 * MySQL, {@code ROUTINE_DEFINITION} from information_schema on
 * H2/HSQLDB, the {@code SYS} catalog on Derby). Oracle keeps the source of
 * everything but views in {@code ALL_SOURCE}, one line
 * per row, which must be reassembled in line order. Other engines get no
 * query.
 */
public final class SourceQuery {

    /** How the returned rows become the source text. */
    public enum Shape {
        /** A single value — the whole text. */
        SINGLE_VALUE,
        /** One line per row, in line order, to be joined. */
        LINES
    }

    /** A statement that returns the object's DDL. */
    public record Query(String sql, Shape shape) {}

    private SourceQuery() {
    }

    /**
     * Builds the query for {@code family}, or {@link Optional#empty()} when the
     * engine has no known way to read an object's source. {@code schema} may be
     * blank.
     */
    public static Optional<Query> forObject(
            DatabaseFamily family, ObjectType type, String schema, String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        // The result is "schema.name" unquoted, or the bare name when the schema is blank. It is
        // used by SQL Server and PostgreSQL.
        String qualified = schema == null || schema.isBlank() ? name : schema + "." + name;
        return switch (family) {
            case SQLSERVER -> Optional.of(new Query(
                    "SELECT OBJECT_DEFINITION(OBJECT_ID('" + escape(qualified) + "'))",
                    Shape.SINGLE_VALUE));
            // Views read ALL_VIEWS; otherwise the type is not used for Oracle. Name and owner are
            // uppercased, and ORDER BY LINE gives the row order that Shape.LINES joins.
            case ORACLE -> Optional.of(type == ObjectType.VIEW
                    ? new Query(
                            "SELECT TEXT FROM ALL_VIEWS"
                                    + " WHERE VIEW_NAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "OWNER"),
                            Shape.SINGLE_VALUE)
                    : new Query(
                    "SELECT TEXT FROM ALL_SOURCE"
                            + " WHERE NAME = '" + escape(upper(name)) + "'"
                            + schemaClause(schema, "OWNER")
                            + " ORDER BY LINE",
                    Shape.LINES));
            // Triggers read SYSCAT.TRIGGERS, views SYSCAT.VIEWS; every other type reads
            // SYSCAT.ROUTINES.
            case DB2 -> Optional.of(new Query(
                    type == ObjectType.TRIGGER
                            ? "SELECT TEXT FROM SYSCAT.TRIGGERS"
                                    + " WHERE TRIGNAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "TRIGSCHEMA")
                            : type == ObjectType.VIEW
                            ? "SELECT TEXT FROM SYSCAT.VIEWS"
                                    + " WHERE VIEWNAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "VIEWSCHEMA")
                            : "SELECT TEXT FROM SYSCAT.ROUTINES"
                                    + " WHERE ROUTINENAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "ROUTINESCHEMA"),
                    Shape.SINGLE_VALUE));
            // Only VIEW uses pg_get_viewdef with a regclass cast, which gives the body alone, so
            // the query puts the CREATE in front; TRIGGER uses pg_get_triggerdef over pg_trigger;
            // every other type is read as a function through regproc. Those two get the semicolon
            // behind that pg_get_viewdef already ends with.
            case POSTGRESQL -> Optional.of(new Query(
                    type == ObjectType.VIEW
                            ? "SELECT 'CREATE OR REPLACE VIEW " + escape(qualified) + " AS' || pg_get_viewdef('"
                                    + escape(qualified) + "'::regclass, true)"
                            : type == ObjectType.TRIGGER
                            ? "SELECT pg_get_triggerdef(t.oid, true) || ';' FROM pg_trigger t"
                                    + " JOIN pg_class c ON c.oid = t.tgrelid"
                                    + " JOIN pg_namespace n ON n.oid = c.relnamespace"
                                    + " WHERE NOT t.tgisinternal AND t.tgname = '" + escape(name) + "'"
                                    + (schema == null || schema.isBlank() ? "" : " AND n.nspname = '" + escape(schema) + "'")
                            : "SELECT rtrim(pg_get_functiondef('" + escape(qualified) + "'::regproc), E'\\n') || ';'",
                    Shape.SINGLE_VALUE));
            // Identifiers are backtick-quoted so a name cannot alter the statement.
            case MYSQL, MARIADB -> Optional.of(new Query(
                    "SHOW CREATE " + showKeyword(type) + " "
                            + (schema == null || schema.isBlank() ? "" : quoteIdentifier(schema) + ".")
                            + quoteIdentifier(name),
                    Shape.SINGLE_VALUE));
            // Name and schema are compared uppercased here, as for Oracle and DB2. A view's query
            // is in INFORMATION_SCHEMA.VIEWS, and it gets the CREATE in front and the semicolon
            // behind, as on PostgreSQL. An HSQLDB trigger's action is in INFORMATION_SCHEMA.TRIGGERS.
            case H2, HSQLDB -> Optional.of(new Query(
                    type == ObjectType.VIEW
                            ? "SELECT 'CREATE OR REPLACE VIEW " + escape(qualified) + " AS ' || VIEW_DEFINITION || ';'"
                                    + " FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "TABLE_SCHEMA")
                            : type == ObjectType.TRIGGER && family == DatabaseFamily.HSQLDB
                            ? "SELECT ACTION_STATEMENT FROM INFORMATION_SCHEMA.TRIGGERS"
                                    + " WHERE TRIGGER_NAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "TRIGGER_SCHEMA")
                            : "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES"
                            + " WHERE ROUTINE_NAME = '" + escape(upper(name)) + "'"
                            + schemaClause(schema, "ROUTINE_SCHEMA"),
                    Shape.SINGLE_VALUE));
            // Derby has no information schema; views and triggers keep their text in the SYS
            // catalog, and routines are Java methods with no stored source.
            case DERBY -> type == ObjectType.VIEW
                    ? Optional.of(new Query(
                            "SELECT v.VIEWDEFINITION FROM SYS.SYSVIEWS v"
                                    + " JOIN SYS.SYSTABLES t ON t.TABLEID = v.TABLEID"
                                    + " JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = t.SCHEMAID"
                                    + " WHERE t.TABLENAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "s.SCHEMANAME"),
                            Shape.SINGLE_VALUE))
                    : type == ObjectType.TRIGGER
                    ? Optional.of(new Query(
                            "SELECT g.TRIGGERDEFINITION FROM SYS.SYSTRIGGERS g"
                                    + " JOIN SYS.SYSSCHEMAS s ON s.SCHEMAID = g.SCHEMAID"
                                    + " WHERE g.TRIGGERNAME = '" + escape(upper(name)) + "'"
                                    + schemaClause(schema, "s.SCHEMANAME"),
                            Shape.SINGLE_VALUE))
                    : Optional.empty();
            default -> Optional.empty();
        };
    }

    /** Whether {@code type} has source worth reading at all. */
    public static boolean hasSource(ObjectType type) {
        // Tables, sequences and the other types are reported as having no source.
        return type == ObjectType.PROCEDURE
                || type == ObjectType.FUNCTION
                || type == ObjectType.TRIGGER
                || type == ObjectType.VIEW;
    }

    /**
     * Any type other than FUNCTION, TRIGGER or VIEW falls back to PROCEDURE.
     */
    private static String showKeyword(ObjectType type) {
        return switch (type) {
            case FUNCTION -> "FUNCTION";
            case TRIGGER -> "TRIGGER";
            case VIEW -> "VIEW";
            default -> "PROCEDURE";
        };
    }

    /**
     * The result starts with " AND", so it only fits after a WHERE clause. The schema is
     * uppercased and escaped.
     */
    private static String schemaClause(String schema, String column) {
        return schema == null || schema.isBlank()
                ? ""
                : " AND " + column + " = '" + escape(upper(schema)) + "'";
    }

    private static String upper(String value) {
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Doubling single quotes keeps the value inside its literal, e.g. a'b becomes a''b.
     */
    private static String escape(String value) {
        return value.replace("'", "''");
    }

    /**
     * Backticks are doubled, e.g. a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String value) {
        return "`" + value.replace("`", "``") + "`";
    }
}
