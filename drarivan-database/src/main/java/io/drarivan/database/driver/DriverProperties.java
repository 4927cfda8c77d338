/*
 * Serves fixed advice about JDBC connection properties, grouped by database family. forFamily
 * switches on the family to one private builder, and each builder returns a new unmodifiable list
 * of Property records whose name, purpose and example are plain strings. documented derives its
 * answer by calling forFamily for every family. buffering returns the general text that the
 * per-family entries refine. Nothing is cached or mutable.
 */
package io.drarivan.database.driver;

import io.drarivan.database.dialect.DatabaseFamily;

import java.util.ArrayList;
import java.util.List;

/**
 * JDBC driver properties worth knowing, per database family.
 *
 * <p>Most of them concern buffering: a driver that holds the whole result set
 * in memory stalls a large read. Fetch size is only a hint to the driver;
 * buffering is governed by properties, so it has to be set there.
 */
public final class DriverProperties {

    /**
     * One property worth knowing about.
     *
     * @param name what to set
     * @param purpose why, in one sentence that makes sense without the driver's
     *                manual in front of you
     * @param example a value to copy
     */
    public record Property(String name, String purpose, String example) {
    }

    /**
     * The private constructor keeps the class to its static methods, so no instance is ever
     * created.
     */
    private DriverProperties() {
    }

    /** The properties worth knowing about for a product - possibly none. */
    public static List<Property> forFamily(DatabaseFamily family) {
        // The switch maps six family constants to five builders and every other constant to an
        // empty list. A null family throws NullPointerException, as a switch on an enum does.
        return switch (family) {
            case POSTGRESQL -> postgres();
            // MySQL and MariaDB share one list, so the useCursorFetch and defaultFetchSize advice
            // is given for both.
            case MYSQL, MARIADB -> mysql();
            case ORACLE -> oracle();
            case SQLSERVER -> sqlServer();
            case DB2 -> db2();
            // No vendor properties are listed for the other families.
            default -> List.of();
        };
    }

    /** Products with something to say, in {@link DatabaseFamily} order. */
    public static List<DatabaseFamily> documented() {
        // Rebuilds every family's list on each call and keeps a family only when its list is
        // non-empty. The result therefore follows the declaration order of DatabaseFamily and
        // holds exactly the six families the switch handles.
        List<DatabaseFamily> families = new ArrayList<>();
        for (DatabaseFamily family : DatabaseFamily.values()) {
            if (!forFamily(family).isEmpty() && !families.contains(family)) {
                families.add(family);
            }
        }
        return families;
    }

    /** The shared part of the answer to "why is my export so slow". */
    public static String buffering() {
        // The text refers to "the property marked below". In the lists that role is stated inside
        // the purpose text of one entry per family, such as defaultRowFetchSize for PostgreSQL or
        // fullyMaterializeLobData for DB2.
        return "A driver that holds the whole result set in memory turns a large read into "
                + "a stalled application - no error, nothing in the log, and a file that stops "
                + "growing. The fetch size in Advanced is only a hint to the driver; the "
                + "property marked below is what actually decides it.";
    }

    // The cursor property differs per driver, and getting that wrong is the
    // difference between streaming and a hang.
    private static List<Property> sqlServer() {
        // Mixes entries for two drivers, jTDS and the Microsoft driver, and only the purpose text
        // says which driver takes which name. useCursors=true and selectMethod=cursor are the two
        // spellings of the same cursor read. Values follow the units the text states:
        // bufferMaxMemory 4096 is 4096 KB, about 4 MB, and socketTimeout 120 is two minutes.
        return List.of(
                new Property(
                        "useCursors",
                        "jTDS only. Reads through a server-side cursor instead of fetching the whole "
                                + "result set before returning the first row. This is the buffering "
                                + "property for jTDS.",
                        "true"),
                new Property(
                        "selectMethod",
                        "Microsoft driver only. The same thing under another name: cursor reads "
                                + "through a server-side cursor. The Microsoft driver also has "
                                + "responseBuffering=adaptive, which is its default and already streams.",
                        "cursor"),
                new Property(
                        "sendStringParametersAsUnicode",
                        "Sends VARCHAR rather than NVARCHAR. On an indexed VARCHAR column this is "
                                + "the difference between a seek and a scan, and it is the most common "
                                + "performance surprise on SQL Server.",
                        "false"),
                new Property(
                        "useLOBs",
                        "jTDS only. Returns text and binary columns as String and byte[] rather than "
                                + "as LOB objects, which older jTDS builds do not fully implement.",
                        "false"),
                new Property(
                        "bufferMaxMemory",
                        "jTDS only, in kilobytes. How much of a result set is held in memory before "
                                + "the rest goes to disk. A second line of defence where cursors are not "
                                + "an option.",
                        "4096"),
                new Property(
                        "appName",
                        "jTDS; applicationName on the Microsoft driver. Shows in sp_who2 and "
                                + "Activity Monitor, which is how anyone finds out whose session is "
                                + "holding a lock.",
                        "Drarivan"),
                new Property(
                        "socketTimeout",
                        "Seconds before a silent connection is treated as dead. Without it a lost "
                                + "server is an application that waits for ever.",
                        "120"),
                new Property(
                        "prepareSQL",
                        "jTDS only. How statements are prepared: 0 none, 1 temporary stored "
                                + "procedures, 2 sp_prepare, 3 sp_executesql.",
                        "3"));
    }

    // The IBM driver takes its buffering from fullyMaterializeLobData and
    // queryDataSize rather than from a cursor property.
    private static List<Property> db2() {
        // queryDataSize 65535 is bytes per block, just under 64 KB. The texts of
        // fullyMaterializeLobData=false and progressiveStreaming=1 tie the two together, so they
        // are meant to be set as a pair. APPUSER is only a sample schema name for currentSchema.
        return List.of(
                new Property(
                        "retrieveMessagesFromServerOnGetMessage",
                        "Returns the server's own error text instead of a bare code. On z/OS this is "
                                + "the difference between a diagnosis and a search through a manual.",
                        "true"),
                new Property(
                        "fullyMaterializeLobData",
                        "false streams large objects instead of reading each one whole before the "
                                + "row is returned. This is the buffering property for DB2.",
                        "false"),
                new Property(
                        "progressiveStreaming",
                        "How large objects arrive: 1 progressive, 2 locator. Goes with the "
                                + "property above.",
                        "1"),
                new Property(
                        "queryDataSize",
                        "Bytes per block of query results. Larger blocks mean fewer round trips, "
                                + "which matters most over a slow link to a mainframe.",
                        "65535"),
                new Property(
                        "currentSchema",
                        "The default schema for unqualified names, without a SET SCHEMA in the "
                                + "bootstrap SQL.",
                        "APPUSER"),
                new Property(
                        "clientProgramName",
                        "Shows against the thread in -DISPLAY THREAD, which is how a session is "
                                + "identified on the mainframe.",
                        "Drarivan"),
                new Property(
                        "deferPrepares",
                        "false prepares statements when they are prepared rather than when they "
                                + "are executed, which surfaces a bad statement at once.",
                        "false"),
                new Property(
                        "sslConnection",
                        "Encrypts the connection. The IBM driver also needs its licence jar for "
                                + "z/OS: db2jcc_license_cisuz.jar.",
                        "true"));
    }

    /**
     * Like every builder here, this returns List.of(...), so callers get an unmodifiable list, and
     * any add or remove on it throws UnsupportedOperationException.
     */
    private static List<Property> postgres() {
        // defaultRowFetchSize comes first as the PostgreSQL buffering property. socketTimeout here
        // is in seconds, so 120 is two minutes, the same span as the 120000 milliseconds in the
        // MySQL and Oracle lists.
        return List.of(
                new Property(
                        "defaultRowFetchSize",
                        "Without this the driver reads the entire result set into memory before "
                                + "returning a row. This is the buffering property for PostgreSQL, and "
                                + "the default really is unlimited.",
                        "1000"),
                new Property(
                        "reWriteBatchedInserts",
                        "Rewrites a batch of INSERTs into one multi-row statement. On a large load "
                                + "it is the single biggest difference available.",
                        "true"),
                new Property(
                        "ApplicationName",
                        "Shows in pg_stat_activity, which is where anyone looks to find out what a "
                                + "connection is doing.",
                        "Drarivan"),
                new Property(
                        "socketTimeout",
                        "Seconds before a silent connection is treated as dead.",
                        "120"),
                new Property(
                        "prepareThreshold",
                        "How many executions before a statement is prepared on the server. 0 turns "
                                + "server-side prepares off, which some poolers require.",
                        "5"),
                new Property(
                        "sslmode",
                        "require, verify-ca or verify-full. disable is the other end of it.",
                        "require"));
    }

    /**
     * The example values for connectionTimeZone and connectionAttributes are written in the
     * driver's own syntax. The attribute takes the form key:value.
     */
    private static List<Property> mysql() {
        // useCursorFetch and defaultFetchSize only stream together. With cursor fetch on and a
        // fetch size of 1000, rows arrive 1000 at a time, while either property alone leaves the
        // whole result held in memory, as the two purpose texts put it.
        return List.of(
                new Property(
                        "useCursorFetch",
                        "With defaultFetchSize, reads through a server-side cursor instead of "
                                + "holding the whole result set. This is the buffering property for "
                                + "MySQL and MariaDB.",
                        "true"),
                new Property(
                        "defaultFetchSize",
                        "Rows per fetch, and only effective with useCursorFetch above.",
                        "1000"),
                new Property(
                        "rewriteBatchedStatements",
                        "Combines a batch of INSERTs into one statement. The largest single gain "
                                + "on a load.",
                        "true"),
                new Property(
                        "connectionTimeZone",
                        "How the driver reads dates and times. Wrong, it shifts every timestamp by "
                                + "the difference and nothing reports an error.",
                        "SERVER"),
                new Property(
                        "socketTimeout",
                        "Milliseconds before a silent connection is treated as dead.",
                        "120000"),
                new Property(
                        "connectionAttributes",
                        "Arbitrary attributes shown in performance_schema.session_connect_attrs.",
                        "program_name:Drarivan"));
    }

    /**
     * useFetchSizeWithLongColumn carries false as its example, and its text asks the reader to
     * check the driver's warning before turning it on.
     */
    private static List<Property> oracle() {
        // defaultRowPrefetch 100 means 100 rows per round trip, so a 10,000-row read takes 100
        // round trips. Both timeouts are in milliseconds: 120000 for a silent read and 10000, ten
        // seconds, for the connection itself.
        return List.of(
                new Property(
                        "defaultRowPrefetch",
                        "Rows fetched per round trip. Oracle's fetch size, and the property that "
                                + "decides how much arrives at once.",
                        "100"),
                new Property(
                        "oracle.jdbc.ReadTimeout",
                        "Milliseconds before a silent connection is treated as dead.",
                        "120000"),
                new Property(
                        "oracle.net.CONNECT_TIMEOUT",
                        "Milliseconds to wait for the connection itself.",
                        "10000"),
                new Property(
                        "v$session.program",
                        "Shows in v$session, which is where a session is identified.",
                        "Drarivan"),
                new Property(
                        "useFetchSizeWithLongColumn",
                        "Lets a fetch size apply to LONG columns as well. Read the driver's warning "
                                + "about it before turning it on.",
                        "false"));
    }
}
