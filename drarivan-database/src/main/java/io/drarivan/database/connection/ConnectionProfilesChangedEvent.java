package io.drarivan.database.connection;

/**
 * Published when connection profiles are saved or deleted.
 */
public record ConnectionProfilesChangedEvent() {
}
