package io.drarivan.ui.spi;

/**
 * Identifiers for the menu groups the host defines.
 *
 * <p>A plugin contributes items to a group by naming one of these.</p>
 */
public final class MenuIds {

    /**
     * Plugins name a group through these constants, so each value must stay exactly as the host
     * declares it.
     */
    public static final String FILE = "menu.file";
    public static final String EDIT = "menu.edit";
    public static final String VIEW = "menu.view";
    public static final String DATABASE = "menu.database";
    public static final String SQL = "menu.sql";
    public static final String TOOLS = "menu.tools";
    public static final String HELP = "menu.help";

    /**
     * Constants only; never instantiated.
     */
    private MenuIds() {
    }
}
