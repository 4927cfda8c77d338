package io.drarivan.ui.spi;

import io.drarivan.ui.UiContext;

import javafx.scene.Node;

/**
 * Adds a panel to the sidebar activity bar.
 */
public interface SidebarContribution {

    /** @return the panel title shown in the sidebar. */
    String title();

    /**
     * Creates the panel's content node.
     *
     * @param context the scoped context, granting access to application
     *                services
     * @return the content node shown when the panel is selected
     */
    Node createContent(UiContext context);

    /**
     * @return an optional icon resource path; {@code null} for a text-only
     *         activity-bar entry.
     */
    default String iconPath() {
        // A null path gives a text-only entry, labelled with title().
        return null;
    }

    /** @return position in the activity bar, ascending; lower first. */
    default int order() {
        // Contributions that don't override this share 1000, so any lower value puts a panel ahead
        // of them.
        return 1000;
    }
}
