/*
 * Builds the application's menus from action ids looked up in the UI action registry and skips ids
 * that are not registered. rebuild clears and recreates every menu, so it can run again after
 * actions or extensions change. addMenu applies the separator rules and leaves out a menu that
 * ends up empty, while the View menu is built separately and always added. Contributions from the
 * MENU extension point are appended to the menu whose id they target, after that menu's registry
 * items.
 */
package io.drarivan.ui.shell;

import io.drarivan.settings.Theme;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.UiExtensionPoints;
import io.drarivan.ui.action.Action;
import io.drarivan.ui.spi.MenuContribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The application's menu bar, built from the action registry: {@code
 * File | Edit | View | Database | SQL | Tools | Help}, with third-party menu contributions
 * appended to the menu they target.
 */
final class MainMenuBar extends MenuBar {

    /**
     * Marker in addMenu's item lists; it is compared by value and never looked up as an action id.
     */
    private static final String SEPARATOR = "-";

    private final UiContext ui;

    MainMenuBar(UiContext ui) {
        this.ui = ui;
        getStyleClass().add("main-menu");
        // The native global menu bar on macOS.
        setUseSystemMenuBar(
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac"));
        // The menus are built once here; MainWindow.rebuildChrome calls rebuild again later.
        rebuild();
    }

    /** Rebuilds every menu from the currently registered actions and extensions. */
    void rebuild() {
        // Clearing first lets rebuild run repeatedly without duplicating menus.
        getMenus().clear();
        addMenu(
                "menu.file",
                "File",
                "editor.new",
                SEPARATOR,
                "workspace.save",
                "workspace.open",
                "workspace.clear",
                SEPARATOR,
                "connection.new",
                SEPARATOR,
                "app.exit");
        // If neither find nor replace is registered and no contribution targets Edit, addMenu
        // leaves the menu out.
        addMenu("menu.edit", "Edit", "editor.find", "editor.replace");
        addViewMenu();
        addMenu(
                "menu.database",
                "Database",
                "connection.connect",
                "connection.disconnect",
                "connection.refresh",
                "connection.serverProperties",
                "connection.import",
                SEPARATOR,
                "connection.edit",
                "connection.delete",
                SEPARATOR,
                "connection.driverManager",
                "connection.environments");
        addMenu(
                "menu.sql",
                "SQL",
                "execute.statement",
                "execute.script",
                "execute.stop",
                SEPARATOR,
                "editor.complete",
                "editor.toggleList",
                "editor.editInserts",
                "editor.matchBracket",
                "editor.layout");
        addMenu(
                "menu.tools",
                "Tools",
                "tools.compareDatabases",
                "tools.duplicateConfiguration",
                "tools.findTables",
                "tools.searchDatabase",
                "tools.exportDatabase",
                "tools.sqlTemplate",
                SEPARATOR,
                "tools.runScript",
                SEPARATOR,
                "app.preferences");
        // The legacy cryptography toggle goes at the end of the Tools menu as a check item.
        ui.actions()
                .find("app.legacyCryptography")
                .ifPresent(
                        legacy ->
                                getMenus().stream()
                                        .filter(menu -> "menu.tools".equals(menu.getId()))
                                        .findFirst()
                                        .ifPresent(
                                                tools -> {
                                                    // The toggle lands after any Tools contributions,
                                                    // because addMenu has already appended them. If the
                                                    // Tools menu was left out for being empty, the
                                                    // filter finds nothing and the toggle is not shown.
                                                    tools.getItems().add(new SeparatorMenuItem());
                                                    tools.getItems()
                                                            .add(legacy.toCheckMenuItem());
                                                }));
        addMenu(
                "menu.help",
                "Help",
                "app.userGuide",
                SEPARATOR,
                "app.openLogs",
                "app.openExports",
                "app.openUndo",
                "app.openScripts",
                "app.openConfig",
                "app.openDrivers",
                "app.openHome",
                SEPARATOR,
                "app.about");
    }

    /**
     * A separator is remembered only when items already precede it, and it is inserted only just
     * before the next found action, so leading, trailing and repeated separators disappear.
     * Example: a File menu with only connection.new and app.exit registered shows connection.new,
     * one separator, then app.exit.
     */
    private void addMenu(String menuId, String title, String... itemIds) {
        Menu menu = new Menu(title);
        menu.setId(menuId);
        boolean pendingSeparator = false;
        for (String itemId : itemIds) {
            if (SEPARATOR.equals(itemId)) {
                pendingSeparator = !menu.getItems().isEmpty();
                continue;
            }
            Optional<Action> action = ui.actions().find(itemId);
            if (action.isEmpty()) {
                continue;
            }
            if (pendingSeparator) {
                menu.getItems().add(new SeparatorMenuItem());
                pendingSeparator = false;
            }
            menu.getItems().add(action.get().toMenuItem());
        }
        // Contributions are added before the emptiness check, so a menu made only of contributions
        // is still shown.
        appendContributions(menu, menuId);
        if (!menu.getItems().isEmpty()) {
            getMenus().add(menu);
        }
    }

    private void addViewMenu() {
        // The Theme submenu gets one item for each Theme value from CoreActions.themeAction, so
        // View is added without the emptiness check addMenu makes.
        Menu menu = new Menu("View");
        menu.setId("menu.view");
        Menu themes = new Menu("Theme");
        for (Theme theme : Theme.values()) {
            themes.getItems().add(CoreActions.themeAction(ui, theme).toMenuItem());
        }
        menu.getItems().add(themes);
        ui.actions().find("app.toggleTheme").ifPresent(action -> menu.getItems().add(action.toMenuItem()));
        ui.actions().find("app.editorColors").ifPresent(action -> menu.getItems().add(action.toMenuItem()));
        appendContributions(menu, "menu.view");
        getMenus().add(menu);
    }

    private void appendContributions(Menu menu, String menuId) {
        // Contributions are filtered on a copy of the extension list, keeping those whose menuId
        // matches, and sorted by order. A separator goes before them only if the menu already has
        // items, and a createItem that returns null adds nothing.
        List<MenuContribution> contributions = new ArrayList<>(ui.extensions().extensions(UiExtensionPoints.MENU));
        contributions.removeIf(candidate -> !menuId.equals(candidate.menuId()));
        if (contributions.isEmpty()) {
            return;
        }
        contributions.sort(Comparator.comparingInt(MenuContribution::order));
        if (!menu.getItems().isEmpty()) {
            menu.getItems().add(new SeparatorMenuItem());
        }
        for (MenuContribution contribution : contributions) {
            var item = contribution.createItem(ui);
            if (item != null) {
                menu.getItems().add(item);
            }
        }
    }
}
