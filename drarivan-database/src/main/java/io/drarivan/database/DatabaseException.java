package io.drarivan.database;

import io.drarivan.core.DrarivanException;

import java.sql.SQLException;
import java.util.Optional;

/**
 * Raised when a database operation fails.
 *
 * <p>Connection failures, lost connectivity, statement failures, and metadata
 * acquisition failures all surface as this type, so callers can catch one
 * exception and still present precise detail to the user.
 */
public class DatabaseException extends DrarivanException {

    /** The vendor-independent SQLSTATE code, when one was reported. */
    private final String sqlState;

    /** The vendor-specific error code, when one was reported. */
    private final int vendorCode;

    /** The statement that failed, retained for diagnostic display. */
    private final String statement;

    /**
     * Creates an exception carrying a message and its underlying cause.
     *
     * @param message the failure detail
     * @param cause   the underlying cause
     */
    public DatabaseException(String message, Throwable cause) {
        this(message, cause, null);
    }

    /**
     * Creates an exception carrying a message, cause, and the failing statement.
     *
     * @param message   the failure detail
     * @param cause     the underlying cause
     * @param statement the statement that was running, or {@code null}
     */
    public DatabaseException(String message, Throwable cause, String statement) {
        super(message, cause);
        this.statement = statement;
        // Only an SQLException carries a SQLSTATE and a vendor code. Any other cause, or no cause,
        // leaves them null and 0, which userMessage reads as nothing to add.
        if (cause instanceof SQLException sqlException) {
            this.sqlState = sqlException.getSQLState();
            this.vendorCode = sqlException.getErrorCode();
        } else {
            this.sqlState = null;
            this.vendorCode = 0;
        }
    }

    /**
     * Creates an exception with a bare message and no cause.
     *
     * @param message the failure detail
     */
    public DatabaseException(String message) {
        super(message);
        this.sqlState = null;
        this.vendorCode = 0;
        this.statement = null;
    }

    /**
     * The vendor-independent SQLSTATE code.
     *
     * @return the SQLSTATE, or empty when none was reported
     */
    public Optional<String> sqlState() {
        return Optional.ofNullable(sqlState);
    }

    /**
     * The vendor-specific error code.
     *
     * @return the vendor code, {@code 0} when none was reported
     */
    public int vendorCode() {
        return vendorCode;
    }

    /**
     * The statement that failed, when one was known.
     *
     * @return the statement text, or empty when not applicable
     */
    public Optional<String> statement() {
        return Optional.ofNullable(statement);
    }

    @Override
    public String userMessage() {
        String base = super.userMessage();
        // A vendor code of 0 cannot be told apart from no code, so it is never shown.
        if (sqlState == null && vendorCode == 0) {
            return base;
        }
        // With base text "Insert failed", SQLSTATE "23505" and code 1, the result is "Insert
        // failed [SQLState 23505, code 1]". With only the code, it is "Insert failed [code 1]".
        StringBuilder text = new StringBuilder(base).append(" [");
        if (sqlState != null) {
            text.append("SQLState ").append(sqlState);
        }
        if (vendorCode != 0) {
            // The separator goes in only when both parts are present.
            if (sqlState != null) {
                text.append(", ");
            }
            text.append("code ").append(vendorCode);
        }
        return text.append(']').toString();
    }
}
