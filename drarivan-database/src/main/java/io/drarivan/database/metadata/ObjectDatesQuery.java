package io.drarivan.database.metadata;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.Locale;
import java.util.Optional;

/**
 * Builds the engine-specific SQL asking when an object was created and when
 * its definition last changed.
 *
 * <p>No engine exposes both uniformly: MySQL keeps them on
 * {@code information_schema.TABLES}, SQL Server has {@code sys.objects},
 * Oracle exposes {@code all_objects.CREATED} / {@code LAST_DDL_TIME}, and
 * DB2 has them in its catalog tables. An engine without a known formula gets
 * {@link Optional#empty()} rather than a guessed query.
 *
 * <p>DB2 has a second catalog layout: besides the {@code SYSCAT} views
 * ({@code SYSCAT.TABLES}, {@code CREATE_TIME}, {@code ALTER_TIME}) there is
 * {@code SYSIBM.SYSTABLES}. {@link #mainframeFallback} supplies that second
 * attempt.
 */
public final class ObjectDatesQuery {

    /** A SQL statement whose first row yields the two dates as its leading columns. */
    public record Query(String sql) {}

    private ObjectDatesQuery() {
    }

    /**
     * Builds the query for {@code family}, or {@link Optional#empty()} when the
     * engine has no known formula. {@code owner} may be blank. A blank
     * {@code objectName} also answers empty — there is nothing to look up.
     */
    public static Optional<Query> forObject(DatabaseFamily family, String owner, String objectName) {
        if (objectName == null || objectName.isBlank()) {
            return Optional.empty();
        }
        // Single quotes are doubled so the name stays inside its SQL literal, e.g. O'Neil becomes
        // O''Neil.
        String name = escape(objectName);
        // A null or empty owner leaves the result empty, and an empty result drops the owner
        // condition entirely.
        String owned = owner == null ? "" : escape(owner);
        // A null family throws NullPointerException here, before any query is chosen. The
        // blank-name check above runs first, so a blank name with a null family answers empty
        // instead.
        return switch (family) {
            case SQLSERVER -> Optional.of(new Query("SELECT create_date AS CREATED, modify_date AS CHANGED"
                    + " FROM sys.objects WHERE name = '" + name + "'"
                    + (owned.isEmpty() ? "" : " AND SCHEMA_NAME(schema_id) = '" + owned + "'")));
            // Oracle and DB2 compare against the uppercased name and owner. SQL Server and
            // MySQL/MariaDB compare the text as given.
            case ORACLE -> Optional.of(new Query("SELECT CREATED, LAST_DDL_TIME AS CHANGED"
                    + " FROM ALL_OBJECTS WHERE OBJECT_NAME = '" + up(name) + "'"
                    + (owned.isEmpty() ? "" : " AND OWNER = '" + up(owned) + "'")));
            case DB2 -> Optional.of(new Query("SELECT CREATE_TIME AS CREATED, ALTER_TIME AS CHANGED"
                    + " FROM SYSCAT.TABLES WHERE TABNAME = '" + up(name) + "'"
                    + (owned.isEmpty() ? "" : " AND TABSCHEMA = '" + up(owned) + "'")));
            case MYSQL, MARIADB -> Optional.of(new Query("SELECT CREATE_TIME AS CREATED, UPDATE_TIME AS CHANGED"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + name + "'"
                    + (owned.isEmpty() ? "" : " AND TABLE_SCHEMA = '" + owned + "'")));
            // Any family without a case gets no query, and isAvailable reports false for it.
            default -> Optional.empty();
        };
    }

    /**
     * The DB2 second attempt for {@code forObject}, reading
     * {@code SYSIBM.SYSTABLES}. Empty for every family but
     * {@link DatabaseFamily#DB2} and for a blank name.
     */
    public static Optional<Query> mainframeFallback(DatabaseFamily family, String owner, String objectName) {
        if (family != DatabaseFamily.DB2 || objectName == null || objectName.isBlank()) {
            return Optional.empty();
        }
        // Escaping before uppercasing gives the same text as the reverse order, because neither
        // step touches what the other changes.
        String name = up(escape(objectName));
        String owned = owner == null ? "" : up(escape(owner));
        return Optional.of(new Query("SELECT CREATEDTS AS CREATED, ALTEREDTS AS CHANGED"
                + " FROM SYSIBM.SYSTABLES WHERE NAME = '" + name + "'"
                + (owned.isEmpty() ? "" : " AND CREATOR = '" + owned + "'")));
    }

    /**
     * Whether {@link #forObject} has a formula for {@code family} at all.
     */
    public static boolean isAvailable(DatabaseFamily family) {
        // This probes with a blank owner and the placeholder name "x". It holds only while
        // forObject decides by family alone once the name is non-blank.
        return forObject(family, "", "x").isPresent();
    }

    private static String escape(String text) {
        return text.replace("'", "''");
    }

    /**
     * Locale.ROOT keeps the uppercasing independent of the default locale, so a Turkish locale
     * cannot turn "i" into a dotted capital I.
     */
    private static String up(String text) {
        return text.toUpperCase(Locale.ROOT);
    }
}
