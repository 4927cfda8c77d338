package io.drarivan.ui.spi;

import io.drarivan.ui.UiContext;

import javafx.scene.control.MenuItem;

/**
 * Adds items to a named main-menu group.
 */
public interface MenuContribution {

    /**
     * @return the identifier of the menu group the item belongs to, as
     *         declared by the host (for example {@code "menu.database"}).
     */
    String menuId();

    /**
     * @param context the scoped context, granting access to application
     *                services
     * @return the menu item
     */
    MenuItem createItem(UiContext context);

    /** @return position within menuId, ascending; lower first. */
    default int order() {
        // Contributions that don't override this share 1000, so any lower value puts an item ahead
        // of them.
        return 1000;
    }
}
