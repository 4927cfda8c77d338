package io.drarivan.database.connection;

/**
 * Connection lifecycle events published on the application {@link io.drarivan.core.event.EventBus}.
 */
public final class ConnectionEvents {

    /**
     * Holder for the event records only; never instantiated.
     */
    private ConnectionEvents() {
    }

    /** A profile connected successfully. */
    public record ConnectionOpened(DatabaseSession session) {

        /** The profile the session was opened for. */
        public String profileId() {
            // Read from the session itself, so the id always matches the session the event
            // carries.
            return session.profileId();
        }
    }

    /** A profile's session was closed. */
    public record ConnectionClosed(String profileId, String profileName) {
    }

    /** Establishing a connection failed. */
    public record ConnectionFailed(String profileId, Throwable error) {
    }
}
