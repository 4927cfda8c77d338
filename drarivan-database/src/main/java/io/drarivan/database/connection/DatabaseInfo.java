package io.drarivan.database.connection;

import io.drarivan.database.dialect.DatabaseFamily;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * What a live connection reports about the database behind it: product, driver, dialect family,
 * user, catalog and schema in use, and whether it can be written.
 *
 * <p>All of it is read from {@link DatabaseMetaData} and the {@link Connection}. Drivers differ in
 * what they implement, so nothing here assumes a read worked: every field has a fallback, and a
 * failure to read one field does not fail the connection.
 *
 * <p>{@link DatabaseFamily} is decided from the product name first and from the URL only when the
 * product name does not match a known family.
 *
 * @param productName          the server's product name, as it reports it
 * @param productVersion       the server's product version
 * @param driverName           the JDBC driver that is talking
 * @param driverVersion        the JDBC driver's version
 * @param family               the matched dialect family
 * @param username             the user the connection authenticated as
 * @param catalog              the default catalog, when the dialect has one
 * @param schema               the default schema, when the dialect has one
 * @param readOnly             whether the connection refuses writes
 * @param supportsTransactions whether the server advertises transactions
 *
 * @ThreadSafety Value type, immutable.
 */
public record DatabaseInfo(String productName, String productVersion, String driverName,
                           String driverVersion, DatabaseFamily family, String username,
                           String catalog, String schema, boolean readOnly,
                           boolean supportsTransactions) {

    /**
     * Reads what can be learned about the database from an open connection.
     *
     * <p>Never fails on account of a field it could not read; such a field is empty, or takes its
     * fallback value.
     *
     * @param connection an open connection
     * @return everything that could be read
     * @throws SQLException when {@link DatabaseMetaData} itself cannot be obtained
     */
    public static DatabaseInfo read(Connection connection) throws SQLException {
        // Only this call may throw out of read. Every later read goes through text or flag, so a
        // driver that lacks one method still yields a record.
        DatabaseMetaData metaData = connection.getMetaData();

        String product = text(metaData::getDatabaseProductName);
        String version = text(metaData::getDatabaseProductVersion);
        String driverName = text(metaData::getDriverName);
        String driverVersion = text(metaData::getDriverVersion);
        // The URL is used only to resolve the family and is not kept in the record.
        String url = text(metaData::getURL);

        // Runs after both the product name and the URL have been read, since it needs both.
        DatabaseFamily family = resolveFamily(product, url);

        String user = text(metaData::getUserName);
        String catalog = text(connection::getCatalog);
        // MySQL and MariaDB have no schema below the database, so the current database stands as it.
        String schema = family == DatabaseFamily.MYSQL || family == DatabaseFamily.MARIADB
                ? catalog : text(connection::getSchema);

        // Falls back to false, so a connection whose read-only state cannot be read is recorded as
        // writable.
        boolean readOnly = flag(connection::isReadOnly, false);
        // Falls back to true, so a driver that cannot answer is taken to support transactions.
        boolean transactions = flag(metaData::supportsTransactions, true);

        return new DatabaseInfo(product, version, driverName, driverVersion, family, user,
                catalog, schema, readOnly, transactions);
    }

    /** The product and its version, or the product alone when no version is known. */
    public String displayName() {
        // Needs a non-null version. read always supplies one, because text turns null into "".
        return productVersion.isBlank() ? productName : productName + " " + productVersion;
    }

    /** The driver and its version, or the driver alone when no version is known. */
    public String driverDisplayName() {
        return driverVersion.isBlank() ? driverName : driverName + " " + driverVersion;
    }

    /**
     * Matches on the product name first, then falls back to the URL when the product name gave
     * only {@link DatabaseFamily#GENERIC}.
     */
    private static DatabaseFamily resolveFamily(String productName, String jdbcUrl) {
        DatabaseFamily fromName = DatabaseFamily.fromProductName(productName);
        if (fromName != DatabaseFamily.GENERIC) {
            return fromName;
        }
        return DatabaseFamily.fromJdbcUrl(jdbcUrl);
    }

    /** Reads one piece of metadata, returning an empty string when the driver returns null or throws. */
    private static String text(TextSupplier supplier) {
        // LinkageError is caught too. A driver built against an older JDBC can throw
        // AbstractMethodError for a method it never implemented.
        try {
            String value = supplier.get();
            // Callers of the record can use isBlank without a null check because null becomes ""
            // here.
            return value == null ? "" : value;
        } catch (SQLException | RuntimeException | LinkageError ignored) {
            // Advisory only. A fact we could not read should not stop the connection working.
            return "";
        }
    }

    /** Reads one flag, returning the given value when the driver throws. */
    private static boolean flag(FlagSupplier supplier, boolean def) {
        // Unlike text there is no null case, because the result is a primitive. Only a throw
        // selects the default.
        try {
            return supplier.get();
        } catch (SQLException | RuntimeException | LinkageError ignored) {
            return def;
        }
    }

    /** Reads a piece of text from a connection or its metadata. */
    @FunctionalInterface
    private interface TextSupplier {
        String get() throws SQLException;
    }

    /** Reads a flag from a connection or its metadata. */
    @FunctionalInterface
    private interface FlagSupplier {
        boolean get() throws SQLException;
    }
}
