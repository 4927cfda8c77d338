package io.drarivan.ui.dialogs;

import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.driver.JdbcUrl;
import io.drarivan.ui.UiContext;

/**
 * How a connection is named in titles: the profile's display name followed by where it points, as
 * {@link JdbcUrl#describe(String)} gives it from the profile's URL, with the catalog put in as the
 * database when one is given.
 */
public final class ConnectionLabel {

    private ConnectionLabel() {
    }

    /**
     * The title followed by the connection description, or the bare {@code title} when the
     * description is empty.
     */
    public static String titled(String title, UiContext ui, String profileId, String catalog) {
        String where = describe(ui, profileId, catalog);
        return where.isEmpty() ? title : title + " \u2014 " + where;
    }

    /**
     * The connection part of a title. Without an open session for the profile it is only the
     * catalog, which may be empty.
     */
    public static String describe(UiContext ui, String profileId, String catalog) {
        // A missing ConnectionManager is treated like having no open session.
        ConnectionProfile profile = ui.application().find(ConnectionManager.class)
                .flatMap(connections -> connections.session(profileId))
                .map(session -> session.profile())
                .orElse(null);
        // A null catalog counts as empty, and surrounding whitespace is ignored.
        String database = catalog == null ? "" : catalog.strip();

        if (profile == null) {
            return database;
        }

        // A given catalog replaces the database part of the URL description.
        String fromUrl = JdbcUrl.describe(profile.getUrl()).orElse("");
        // For example, withDatabase("sa@host:1433", "sales") gives "sales@host:1433". When fromUrl
        // is empty, the catalog alone is used.
        String where = database.isEmpty() ? fromUrl : withDatabase(fromUrl, database);

        String name = profile.displayName();
        if (where.isEmpty()) {
            // Nothing to point at: the name alone.
            return name == null ? "" : name;
        }
        // A blank display name is dropped, with no leading ": ".
        return name == null || name.isBlank() ? where : name + ": " + where;
    }

    /**
     * Puts the catalog in front of the part of the URL description from its {@code '@'} on; without
     * an {@code '@'} the catalog stands alone.
     */
    private static String withDatabase(String fromUrl, String database) {
        int at = fromUrl.indexOf('@');
        if (at < 0) {
            return database;
        }
        return database + fromUrl.substring(at);
    }
}
