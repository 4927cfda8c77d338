/*
 * Adapts a connection profile to the navigator tree. The name, a short URL description, a
 * multi-line tooltip and a colour are read from the profile and the optional environment. The
 * connected flag alone decides whether the node shows as active and whether it can be expanded.
 */
package io.drarivan.ui.navigator;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.Environment;
import io.drarivan.database.driver.JdbcUrl;
import io.drarivan.utils.Strings;

/**
 * A connection profile in the navigator. It has children only while
 * connected; the {@link Environment}, if any, supplies its colour.
 */
public record ConnectionNode(ConnectionProfile profile, boolean connected, Environment environment)
        implements NavigatorNode {

    @Override
    public String displayName() {
        return profile.displayName();
    }

    @Override
    public NavigatorNode.Kind kind() {
        return NavigatorNode.Kind.CONNECTION;
    }

    @Override
    public String details() {
        // When JdbcUrl.describe yields nothing, the details column gets an empty string rather
        // than null.
        return JdbcUrl.describe(profile.getUrl()).orElse("");
    }

    @Override
    public String tooltip() {
        // The tooltip always starts with the name and then the URL. Each later line is added only
        // when its field is present, in the order projects, environment, location, driver jars,
        // description, so a bare profile gives just two lines.
        StringBuilder text = new StringBuilder(profile.displayName());
        text.append('\n').append(profile.getUrl());
        if (!profile.getProjects().isEmpty()) {
            text.append("\nProjects: ").append(String.join(", ", profile.getProjects()));
        }
        if (environment != null) {
            text.append("\nEnvironment: ").append(environment.name());
        }
        if (Strings.isNotBlank(profile.getLocation())) {
            text.append("\nLocation: ").append(profile.getLocation());
        }
        if (profile.hasOwnDriverJars()) {
            text.append("\nDriver jars: ").append(String.join(", ", profile.getDriverJarPaths()));
        }
        if (Strings.isNotBlank(profile.getDescription())) {
            text.append('\n').append(profile.getDescription());
        }
        return text.toString();
    }

    @Override
    public String colorHint() {
        // Without an environment there is no colour hint, and null is returned.
        return environment == null ? null : environment.color();
    }

    @Override
    public boolean isActive() {
        return connected;
    }

    @Override
    public boolean hasChildren() {
        // A disconnected profile reports no children, so the tree offers no expansion until a
        // session exists.
        return connected;
    }
}
