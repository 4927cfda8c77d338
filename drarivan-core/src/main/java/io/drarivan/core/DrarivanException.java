package io.drarivan.core;

/**
 * Base unchecked exception for Drarivan-internal failures.
 */
public class DrarivanException extends RuntimeException {

    public DrarivanException(String message) {
        super(message);
    }

    public DrarivanException(String message, Throwable cause) {
        super(message, cause);
    }

    public DrarivanException(Throwable cause) {
        super(cause);
    }

    /**
     * A human-oriented short message, suitable for dialogs. Walks the cause
     * chain until a non-blank message is found and falls back to the simple
     * class name.
     */
    public String userMessage() {
        String message = getMessage();
        Throwable cause = getCause();
        // Takes the first non-blank message down the chain, e.g. blank outer message and cause
        // message "disk full" gives "disk full".
        while ((message == null || message.isBlank()) && cause != null) {
            message = cause.getMessage();
            cause = cause.getCause();
        }
        return (message == null || message.isBlank()) ? getClass().getSimpleName() : message;
    }
}
