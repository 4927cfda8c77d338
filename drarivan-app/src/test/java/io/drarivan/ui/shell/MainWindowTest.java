/*
 * Tests the main window's shell: the menu and toolbar contents, that each tool and help action
 * opens its dialog or writes its files, that the legacy cryptography item and theme switches
 * persist, and that the exit prompt follows its setting. Settings checks read the configuration
 * back through a new settings service over the same config folder, so they prove what was written
 * to disk and not only what is held in memory. UI state is read and changed inside fx, while
 * actions that open a modal window are fired with later and their window is awaited by title.
 */
package io.drarivan.ui.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.core.config.DefaultConfigStore;
import io.drarivan.core.config.JsonStore;
import io.drarivan.core.event.DefaultEventBus;
import io.drarivan.settings.DefaultSettingsService;
import io.drarivan.settings.Theme;
import io.drarivan.ui.UiTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest extends UiTestSupport {

    @Test
    void theMenusAndTheToolbarShowTheShellsOwnActions() throws Exception {
        // Menu titles map to their item texts; the LinkedHashMap keeps the menus in order for the
        // first assertion, and separators are left out so only named items are compared.
        Map<String, List<String>> menus = fx(() -> {
            Map<String, List<String>> found = new LinkedHashMap<>();
            for (Menu menu : first(window.root(), MenuBar.class, bar -> true).getMenus()) {
                found.put(menu.getText(), menu.getItems().stream()
                        .filter(item -> !(item instanceof SeparatorMenuItem)).map(MenuItem::getText).toList());
            }
            return found;
        });
        assertEquals(List.of("File", "Edit", "View", "Database", "SQL", "Tools", "Help"), List.copyOf(menus.keySet()));
        // Only the last item of File and of Database is fixed, so items before it can change
        // without failing the test.
        assertEquals("Exit", menus.get("File").getLast());
        assertEquals(List.of("Theme", "Toggle Theme", "Editor Colours…"), menus.get("View"));
        assertEquals("Environments…", menus.get("Database").getLast());
        assertEquals(List.of("Compare Databases…", "Duplicate a Configuration…", "Find Tables…", "Search Database…",
                "Export Database…", "Generate SQL from a Table…", "Run a Script File…", "Preferences…",
                "Allow Legacy Cryptography"), menus.get("Tools"));
        assertEquals(List.of("User Guide", "Open Logs Folder", "Open Exports Folder", "Open Undo Folder",
                "Open Script Reports Folder", "Open Configuration Folder", "Open Drivers Folder", "Open Home Folder",
                "About Drarivan"), menus.get("Help"));
        // A toolbar button shows only its graphic, so a button without one would be blank.
        List<Button> blank = fx(() -> first(window.root(), ToolBar.class, bar -> true).getItems().stream()
                .filter(item -> item instanceof Button button && button.getGraphic() == null)
                .map(item -> (Button) item).toList());
        // The accessible texts of blank buttons are listed so that a failure names them; an empty
        // list means every button has a graphic.
        assertEquals(List.of(), blank.stream().map(Button::getAccessibleText).toList());
    }

    @Test
    void eachToolOpensItsDialog() throws Exception {
        openH2("tools", "CREATE TABLE IF NOT EXISTS T(ID INT PRIMARY KEY)");
        // Action ids map to the title of the window each one opens; insertion order sets the order
        // in which the dialogs are opened.
        Map<String, String> dialogs = new LinkedHashMap<>();
        dialogs.put("tools.compareDatabases", "Compare Databases");
        dialogs.put("tools.duplicateConfiguration", "Duplicate a Configuration");
        dialogs.put("tools.findTables", "Find Tables");
        dialogs.put("tools.searchDatabase", "Search Database");
        dialogs.put("tools.exportDatabase", "Export Database");
        dialogs.put("tools.sqlTemplate", "Generate SQL from a Table");
        dialogs.put("tools.runScript", "Run a Script File");
        dialogs.put("app.preferences", "Preferences");
        dialogs.put("app.editorColors", "Editor Colours");
        dialogs.put("connection.environments", "Environments");
        dialogs.put("app.about", "About Drarivan");
        for (var entry : dialogs.entrySet()) {
            later(() -> ui.actions().require(entry.getKey()).fire());
            Stage dialog = awaitWindow(entry.getValue());
            // Each dialog is hidden before the next action fires, so only one is open when the
            // next title is awaited.
            fx(() -> {
                dialog.hide();
                return null;
            });
        }
    }

    @Test
    void theLegacyCryptographyItemSavesTheSetting() throws Exception {
        fx(() -> {
            Menu tools = first(window.root(), MenuBar.class, bar -> true).getMenus().stream()
                    .filter(menu -> "Tools".equals(menu.getText())).findFirst().orElseThrow();
            // The legacy item is taken as the last item of Tools, as the menu list checked above
            // places it; the cast fails if it is not a CheckMenuItem.
            CheckMenuItem legacy = (CheckMenuItem) tools.getItems().getLast();
            // Both steps are done, as a click on the menu would: the item is checked, then its
            // action is fired.
            legacy.setSelected(true);
            legacy.fire();
            return null;
        });
        // Read through a fresh settings service, so this passes only if the value reached the
        // config file.
        assertTrue(savedSettings().settings().getConnection().isAllowLegacyCryptography());
    }

    @Test
    void theHelpMenuWritesTheUserGuideAndOpensTheFolders() throws Exception {
        Path guide = home.resolve("Drarivan User Guide.pdf");
        fx(() -> {
            ui.actions().require("app.userGuide").fire();
            ui.actions().require("app.openUndo").fire();
            ui.actions().require("app.openScripts").fire();
            return null;
        });
        // A file of over 1000 bytes that begins with %PDF shows a real PDF was written, not an
        // empty or cut-off file.
        await("the user guide", () -> Files.isRegularFile(guide) && Files.size(guide) > 1000);
        assertEquals("%PDF", new String(Files.readAllBytes(guide), 0, 4));
        // Firing the undo and scripts actions must create those folders, even where no desktop can
        // show them.
        await("the folders", () -> Files.isDirectory(home.resolve("undo")) && Files.isDirectory(home.resolve("scripts")));
        // Opening needs a desktop; where there is none the error is reported in a dialog.
        await("the background work", () -> ui.tasks().activeCount() == 0);
    }

    @Test
    void aThemeSwitchRestylesTheSceneAndIsSaved() throws Exception {
        fx(() -> {
            // The theme action is built for LIGHT and fired directly, while the toggle below goes
            // through the registered action.
            CoreActions.themeAction(ui, Theme.LIGHT).fire();
            return null;
        });
        // The icon fill and the theme-light style class both show the light stylesheet is in use.
        assertEquals(Color.web("#3c434d"), iconColour());
        assertTrue(fx(() -> window.root().getStyleClass().contains("theme-light")));
        assertEquals(Theme.LIGHT, savedSettings().settings().getGeneral().getTheme());

        // Toggling from LIGHT must give DARK, checked by the other icon colour and by the saved
        // theme.
        fx(() -> {
            ui.actions().require("app.toggleTheme").fire();
            return null;
        });
        assertEquals(Color.web("#c2c6cd"), iconColour());
        assertEquals(Theme.DARK, savedSettings().settings().getGeneral().getTheme());
    }

    @Test
    void exitAsksOnlyWhenTheSettingIsOn() throws Exception {
        // With the setting on, confirmExit opens a window titled Exit; it runs through later, so
        // its answer arrives in the future once NO is pressed.
        setConfirmOnExit(true);
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        later(() -> answer.complete(CoreActions.confirmExit(ui)));
        press(awaitWindow("Exit"), ButtonType.NO);
        // Pressing NO must make confirmExit return false; the 10 second limit stops the test
        // hanging if the future is never completed.
        assertFalse(answer.get(10, TimeUnit.SECONDS));

        setConfirmOnExit(false);
        // With the setting off no window opens, so confirmExit can run inside fx and return true
        // at once.
        assertTrue(fx(() -> CoreActions.confirmExit(ui)));
    }

    /**
     * Changes the confirm-on-exit setting through the running settings service before the next
     * confirmExit call.
     */
    private static void setConfirmOnExit(boolean ask) throws Exception {
        fx(() -> {
            ui.settingsService().update(settings -> settings.getGeneral().setConfirmOnExit(ask));
            return null;
        });
    }

    /** The fill the stylesheets give the toolbar's first filled icon. */
    private static Color iconColour() throws Exception {
        return fx(() -> {
            // applyCss applies the stylesheets now, so the fill reflects the theme just switched.
            window.root().applyCss();
            // lookup gives the first node with the icon-fill class; assertNotNull fails clearly if
            // there is none.
            Shape icon = (Shape) window.root().lookup(".icon-fill");
            assertNotNull(icon);
            return (Color) icon.getFill();
        });
    }

    /** The settings as a fresh start would read them from the scratch home. */
    private static DefaultSettingsService savedSettings() {
        DefaultSettingsService settings = new DefaultSettingsService(
                new DefaultConfigStore(new JsonStore(), context.paths().config()), new DefaultEventBus());
        // start is called before the settings are read, as a fresh start of the program would.
        settings.start();
        return settings;
    }
}
