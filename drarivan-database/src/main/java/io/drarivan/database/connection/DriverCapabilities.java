package io.drarivan.database.connection;

import io.drarivan.database.dialect.DatabaseFamily;

import java.sql.Connection;

/**
 * What a JDBC driver can do beyond the basics.
 *
 * <p>Calls that a modern driver supports may throw, for example {@link AbstractMethodError},
 * against an older driver. This record holds the result of probing for them once.
 *
 * @ThreadSafety Value type, immutable.
 */
public record DriverCapabilities(boolean supportsIsValid,
                                 boolean supportsNetworkTimeout,
                                 int jdbcMajorVersion) {

    /** Capabilities assumed for a JDBC 4 driver that supports everything probed here. */
    public static DriverCapabilities modern() {
        return new DriverCapabilities(true, true, 4);
    }

    /** Probes an open connection; any call that throws counts as unsupported. */
    public static DriverCapabilities detect(Connection connection) {
        // isValid(2) makes a live check that waits at most two seconds. Each probe is caught on
        // its own, so one failure does not mark the others unsupported.
        return new DriverCapabilities(
                works(() -> connection.isValid(2)),
                works(() -> connection.getNetworkTimeout()),
                jdbcVersion(connection));
    }

    /**
     * A minimal query in the family's dialect, for validating connections.
     *
     * @param family the family the connection reached
     * @return a query that returns a row
     */
    public String validationQuery(DatabaseFamily family) {
        // ORACLE, DB2 and FIREBIRD select from a one-row system table. DERBY and HSQLDB use
        // VALUES. Every other family, GENERIC included, gets a bare SELECT 1.
        return switch (family) {
            case DB2 -> "SELECT 1 FROM SYSIBM.SYSDUMMY1";
            case ORACLE -> "SELECT 1 FROM DUAL";
            case FIREBIRD -> "SELECT 1 FROM RDB$DATABASE";
            case DERBY, HSQLDB -> "VALUES 1";
            default -> "SELECT 1";
        };
    }

    /** Whether the pool needs a query to validate connections rather than {@code isValid}. */
    public boolean needsValidationQuery() {
        // Only isValid support decides this. Network timeout support plays no part.
        return !supportsIsValid;
    }

    /** Whether the probe ran without throwing. */
    private static boolean works(java.util.concurrent.Callable<?> probe) {
        try {
            probe.call();
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private static int jdbcVersion(Connection connection) {
        try {
            return connection.getMetaData().getJDBCMajorVersion();
        } catch (Exception | LinkageError e) {
            // 0 means the version could not be read. It is not a real JDBC version.
            return 0;
        }
    }
}
