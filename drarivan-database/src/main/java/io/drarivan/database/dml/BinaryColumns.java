package io.drarivan.database.dml;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.utils.Closeables;
import io.drarivan.utils.HumanReadable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moving bytes between a binary column and a file on the disc.
 *
 * <p>Every exchange runs on a connection borrowed from the session.
 *
 * <p>A stream is preferred when the driver offers one, and the bytes are read
 * whole when it does not.
 */
public final class BinaryColumns {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryColumns.class);

    private BinaryColumns() {
    }

    /**
     * Write the blob column's bytes into a file.
     *
     * @return the number of bytes written
     */
    public static long download(final DatabaseSession session,
                                final String catalog,
                                final String table,
                                final String blobColumn,
                                final String whereClause,
                                final Path target) {
        final String query = "SELECT " + blobColumn + " FROM " + table + " " + whereClause;
        Connection connection = null;

        try {
            connection = session.borrow();
            applyCatalog(connection, catalog);

            try (Statement select = connection.createStatement();
                 ResultSet result = select.executeQuery(query)) {
                if (!result.next()) {
                    throw new DatabaseException(
                            "That row is no longer there, so " + blobColumn + " could not be read.");
                }

                try (InputStream in = result.getBinaryStream(1)) {
                    if (in == null) {
                        // NULL: the file is left empty.
                        Files.write(target, new byte[0]);
                        return 0L;
                    }
                    try (OutputStream out = Files.newOutputStream(target)) {
                        final long written = in.transferTo(out);
                        LOG.info("Wrote {} byte(s) of {} to {}", written, blobColumn, target);
                        return written;
                    }
                }
            }

        } catch (final SQLException e) {
            throw new DatabaseException("Cannot read " + blobColumn + ": " + e.getMessage(), e, query);
        } catch (final IOException e) {
            throw new DatabaseException("Cannot write " + target + ": " + e.getMessage(), e);
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /**
     * Set the blob column's bytes from a file.
     *
     * @return the number of rows affected
     */
    public static int upload(final DatabaseSession session,
                             final String catalog,
                             final String table,
                             final String blobColumn,
                             final String whereClause,
                             final Path source) {
        final String statement = "UPDATE " + table + " SET " + blobColumn + " = ? " + whereClause;
        Connection connection = null;

        try {
            final long length = Files.size(source);
            connection = session.borrow();
            applyCatalog(connection, catalog);

            // Try each binding the file's size allows, strongest first, with a
            // fresh statement and stream for each attempt.
            for (final Binding binding : Binding.values()) {
                if (!binding.canCarry(length)) {
                    continue;
                }
                try (PreparedStatement prepared = connection.prepareStatement(statement);
                     InputStream in = Files.newInputStream(source)) {
                    if (!binding.bind(prepared, in, length)) {
                        continue;
                    }
                    final int affected = prepared.executeUpdate();
                    LOG.info("Wrote {} byte(s) from {} into {} using {}", length, source, blobColumn, binding);
                    return affected;
                }
            }

            throw new DatabaseException("This driver has no way to write "
                    + HumanReadable.bytes(length) + " into " + blobColumn + ".\n\n"
                    + "Older drivers can only send a value they hold in memory; "
                    + "try a smaller file, or a driver built for a later JDBC version.");

        } catch (final SQLException e) {
            throw new DatabaseException("Cannot write " + blobColumn + ": " + e.getMessage(), e, statement);
        } catch (final IOException e) {
            throw new DatabaseException("Cannot read " + source + ": " + e.getMessage(), e);
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /**
     * Bind the column, falling back through what the driver answers to. Returns
     * whether a binding ran at all.
     */
    static boolean bind(final PreparedStatement prepared, final InputStream in, final long length)
            throws SQLException {
        for (final Binding binding : Binding.values()) {
            if (binding.canCarry(length) && binding.bind(prepared, in, length)) {
                return true;
            }
        }
        return false;
    }

    /**
     * How a driver can be addressed, strongest first: a stream with a long
     * length, a stream with an int length while the size fits in one, and the
     * bytes held whole while they stay within {@link #MEMORY_LIMIT}.
     */
    private enum Binding {
        STREAM_LONG {
            @Override
            boolean bind(final PreparedStatement prepared, final InputStream in, final long length)
                    throws SQLException {
                return attempt(() -> prepared.setBinaryStream(1, in, length));
            }
        },
        STREAM_INT {
            @Override
            boolean canCarry(final long length) {
                return length <= Integer.MAX_VALUE;
            }

            @Override
            boolean bind(final PreparedStatement prepared, final InputStream in, final long length)
                    throws SQLException {
                return attempt(() -> prepared.setBinaryStream(1, in, (int) length));
            }
        },
        BYTES {
            @Override
            boolean canCarry(final long length) {
                return length <= MEMORY_LIMIT;
            }

            @Override
            boolean bind(final PreparedStatement prepared, final InputStream in, final long length)
                    throws SQLException {
                final byte[] content;
                try {
                    content = in.readAllBytes();
                } catch (final IOException e) {
                    throw new DatabaseException("Cannot read the file: " + e.getMessage(), e);
                }
                return attempt(() -> prepared.setBytes(1, content));
            }
        };

        /** 64 MB: the largest value read whole into memory. */
        private static final long MEMORY_LIMIT = 64L * 1024 * 1024;

        boolean canCarry(final long length) {
            return true;
        }

        abstract boolean bind(PreparedStatement prepared, InputStream in, long length) throws SQLException;

        /**
         * Run the binding, answering whether it took. Only the failures that
         * mean "this method does not exist on the driver" pass; any other
         * refusal surfaces for what it is.
         */
        private static boolean attempt(final Bind binding) throws SQLException {
            try {
                binding.run();
                return true;
            } catch (final AbstractMethodError
                           | UnsupportedOperationException
                           | SQLFeatureNotSupportedException e) {
                LOG.debug("The driver does not support this binding", e);
                return false;
            }
        }

        @FunctionalInterface
        private interface Bind {
            void run() throws SQLException;
        }
    }

    /** Set the blob column to NULL. Returns the number of rows updated. */
    public static int clear(final DatabaseSession session,
                            final String catalog,
                            final String table,
                            final String blobColumn,
                            final String whereClause) {
        final String statement = "UPDATE " + table + " SET " + blobColumn + " = NULL " + whereClause;
        Connection connection = null;

        try {
            connection = session.borrow();
            applyCatalog(connection, catalog);

            try (Statement clear = connection.createStatement()) {
                return clear.executeUpdate(statement);
            }

        } catch (final SQLException e) {
            throw new DatabaseException("Cannot clear " + blobColumn + ": " + e.getMessage(), e, statement);
        } finally {
            Closeables.closeQuietly(connection);
        }
    }

    /** Best-effort switch to the catalog; a failure is only logged. */
    private static void applyCatalog(final Connection connection, final String catalog) {
        if (catalog == null || catalog.isBlank()) {
            return;
        }
        try {
            connection.setCatalog(catalog);
        } catch (final SQLException | RuntimeException | LinkageError e) {
            LOG.debug("Cannot switch to catalog {}", catalog, e);
        }
    }

}
