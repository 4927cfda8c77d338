/*
 * Holds the string ids shared by every action, grouped by area into dotted "area.name" values.
 * ActionRegistry stores actions under these strings, throws a DrarivanException when a second
 * action registers with an id already present, and asks KeymapSettings for a user shortcut under
 * the same string. The constants are therefore only labels for the values: any lookup matches on
 * the string itself. Nothing here checks that the values are unique, so a duplicate surfaces only
 * when both actions are registered.
 */
package io.drarivan.ui.action;

/**
 * Stable action ids, so the keymap, the toolbar, the menu and the command palette refer to the
 * same thing. Centralising them avoids typo-driven mismatches between the menu that registers an
 * Action and the shortcut that triggers it.
 */
public final class ActionIds {

    /**
     * The private constructor stops instantiation, so the class is used only for its static
     * constants.
     */
    private ActionIds() {
    }

    // --- Application ---
    public static final String APP_PREFERENCES = "app.preferences";
    public static final String APP_ABOUT = "app.about";
    public static final String APP_USER_GUIDE = "app.userGuide";
    public static final String APP_EXIT = "app.exit";
    public static final String APP_TOGGLE_THEME = "app.toggleTheme";
    public static final String APP_EDITOR_COLORS = "app.editorColors";
    /**
     * The constant name and the value differ. ActionRegistry and the keymap see only the value, so
     * renaming the constant changes nothing at runtime.
     */
    public static final String APP_LEGACY_CRYPTO = "app.legacyCryptography";
    public static final String APP_OPEN_LOGS = "app.openLogs";
    public static final String APP_OPEN_EXPORTS = "app.openExports";
    /**
     * The open-folder ids share the "app.open" prefix but are separate keys, and each one can get
     * its own shortcut override.
     */
    public static final String APP_OPEN_UNDO = "app.openUndo";
    public static final String APP_OPEN_SCRIPTS = "app.openScripts";
    public static final String APP_OPEN_CONFIG = "app.openConfig";
    public static final String APP_OPEN_DRIVERS = "app.openDrivers";
    public static final String APP_OPEN_HOME = "app.openHome";

    // --- Connections / sessions ---
    public static final String CONNECTION_NEW = "connection.new";
    public static final String CONNECTION_EDIT = "connection.edit";
    public static final String CONNECTION_DELETE = "connection.delete";
    public static final String CONNECTION_CONNECT = "connection.connect";
    public static final String CONNECTION_DISCONNECT = "connection.disconnect";
    public static final String CONNECTION_TEST = "connection.test";
    public static final String CONNECTION_ENVIRONMENTS = "connection.environments";
    public static final String CONNECTION_DRIVER_MANAGER = "connection.driverManager";
    public static final String CONNECTION_REFRESH = "connection.refresh";
    /**
     * This value is distinct from DATA_IMPORT's "data.import", so the two imports can carry
     * different shortcuts.
     */
    public static final String CONNECTION_IMPORT = "connection.import";
    public static final String CONNECTION_SERVER_PROPERTIES = "connection.serverProperties";

    // --- Database objects ---
    public static final String OBJECT_SHOW_SOURCE = "object.showSource";
    public static final String OBJECT_PROPERTIES = "object.properties";

    // --- Editors / files ---
    public static final String EDITOR_NEW = "editor.new";
    /**
     * The workspace ids sit in the editors group but use their own "workspace" prefix. Group
     * comments are only layout and do not affect matching.
     */
    public static final String WORKSPACE_SAVE = "workspace.save";
    public static final String WORKSPACE_OPEN = "workspace.open";
    public static final String WORKSPACE_CLEAR = "workspace.clear";
    public static final String EDITOR_FIND = "editor.find";
    public static final String EDITOR_REPLACE = "editor.replace";

    // --- Query execution ---
    public static final String EXECUTE_STATEMENT = "execute.statement";
    public static final String EXECUTE_SCRIPT = "execute.script";
    public static final String EXECUTE_STOP = "execute.stop";
    /**
     * EDITOR_COMPLETE is listed under query execution but keeps the "editor" prefix, so its place
     * in this file does not follow its value.
     */
    public static final String EDITOR_COMPLETE = "editor.complete";
    public static final String EDITOR_TOGGLE_LIST = "editor.toggleList";
    public static final String EDITOR_MATCH_BRACKET = "editor.matchBracket";
    public static final String EDITOR_LAYOUT = "editor.layout";
    public static final String EDITOR_EDIT_INSERTS = "editor.editInserts";

    // --- Result grid / data editing ---
    public static final String DATA_REFRESH = "data.refresh";
    public static final String DATA_ADD_ROW = "data.addRow";
    public static final String DATA_DELETE_ROW = "data.deleteRow";
    /**
     * This value is separate from EDITOR_SAVE's "editor.save", so saving grid edits and saving an
     * editor stay as two actions and two keymap entries.
     */
    public static final String DATA_SAVE_CHANGES = "data.saveChanges";
    public static final String DATA_REVERT_CHANGES = "data.revertChanges";
    public static final String DATA_COPY = "data.copy";
    public static final String DATA_COPY_WITH_HEADERS = "data.copyWithHeaders";

    // --- Tools ---
    public static final String TOOLS_SQL_TEMPLATE = "tools.sqlTemplate";
    public static final String TOOLS_RUN_SCRIPT = "tools.runScript";
    public static final String TOOLS_FIND_TABLES = "tools.findTables";
    public static final String TOOLS_SEARCH_DATABASE = "tools.searchDatabase";
    public static final String TOOLS_EXPORT_DATABASE = "tools.exportDatabase";
    /**
     * The constant name is shorter than its value "tools.compareDatabases". A keymap entry must
     * use the value.
     */
    public static final String TOOLS_COMPARE = "tools.compareDatabases";
    public static final String TOOLS_DUPLICATE = "tools.duplicateConfiguration";

    // --- Monitoring / extensibility ---
    public static final String APP_TASK_MONITOR = "app.taskMonitor";
    /**
     * This value uses the "app" prefix even though it sits under monitoring. Only the string
     * counts when matching.
     */
    public static final String APP_PLUGIN_MANAGER = "app.pluginManager";

    // --- Editor / workbench essentials ---
    public static final String EDITOR_OPEN = "editor.open";
    public static final String EDITOR_SAVE = "editor.save";
    public static final String EDITOR_GOTO_LINE = "editor.gotoLine";
    public static final String EDITOR_TOGGLE_COMMENT = "editor.toggleComment";
    public static final String EDITOR_FORMAT = "editor.format";
    public static final String EDITOR_TOGGLE_BOOKMARK = "editor.toggleBookmark";

    // --- Execution extras ---
    public static final String EXECUTE_EXPLAIN = "execute.explain";

    // --- Transactions ---
    public static final String TRANSACTION_COMMIT = "transaction.commit";
    public static final String TRANSACTION_ROLLBACK = "transaction.rollback";
    /**
     * This value mixes case inside its last part. Keymap lookups use the exact string, so an entry
     * written with different letter case would not match.
     */
    public static final String TRANSACTION_TOGGLE_AUTOCOMMIT = "transaction.toggleAutoCommit";

    // --- Data ---
    public static final String DATA_EXPORT = "data.export";
    public static final String DATA_IMPORT = "data.import";

    // --- Tools ---
    public static final String TOOLS_HISTORY = "tools.history";
    public static final String TOOLS_SNIPPETS = "tools.snippets";
    public static final String TOOLS_SEARCH_EVERYWHERE = "tools.searchEverywhere";
    public static final String TOOLS_QUERY_BUILDER = "tools.queryBuilder";
    public static final String TOOLS_TABLE_DESIGNER = "tools.tableDesigner";
    /**
     * This is the last id. A new constant can be added to any group, since nothing depends on the
     * order of declaration.
     */
    public static final String TOOLS_SESSION_MANAGER = "tools.sessionManager";
}
