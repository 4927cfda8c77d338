package io.drarivan.database.connection;

/**
 * Published whenever the environment catalogue changes: an environment added, edited, removed or
 * the catalogue reset to defaults.
 *
 * <p>Carries no payload; subscribers read the catalogue again.
 *
 * @ThreadSafety Immutable event payload.
 */
public record EnvironmentsChangedEvent() {
}
