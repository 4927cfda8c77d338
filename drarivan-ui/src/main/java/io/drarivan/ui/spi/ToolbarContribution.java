package io.drarivan.ui.spi;

import io.drarivan.ui.UiContext;

import javafx.scene.Node;

/**
 * Adds an item to the top toolbar.
 */
@FunctionalInterface
public interface ToolbarContribution {

    /**
     * @param context the scoped context, granting access to application
     *                services
     * @return the toolbar item (typically a {@link javafx.scene.control.Button})
     */
    Node createItem(UiContext context);

    /** @return position in the toolbar, ascending; lower first. */
    default int order() {
        // A lambda implementation always uses this default of 1000.
        return 1000;
    }
}
