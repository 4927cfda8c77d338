/*
 * Drives the connection dialogs through the registered actions. One test creates an H2 connection,
 * renames it and deletes it, checking the profile store after each step; the other opens the
 * driver manager and looks for the h2 driver. Actions that open a window are fired with later, and
 * each window is then found by its title. Edit and delete act on the navigator's selection, so the
 * tree is refreshed and the connection selected before each.
 */
package io.drarivan.ui.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.driver.DriverDefinition;
import io.drarivan.ui.UiTestSupport;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ConnectionDialogsTest extends UiTestSupport {

    @Test
    void aConnectionIsCreatedEditedAndDeleted() throws Exception {
        // The store is read directly to confirm that the OK and YES presses were persisted.
        ConnectionProfileStore store = context.require(ConnectionProfileStore.class);
        later(() -> ui.actions().require("connection.new").fire());
        Stage create = awaitWindow("New Connection");
        fx(() -> {
            first(field(create, "Connection name"), TextField.class, found -> true).setText("sales");
            @SuppressWarnings("unchecked")
            ComboBox<DriverDefinition> driver = (ComboBox<DriverDefinition>) field(create, "Driver");
            driver.setValue(driver.getItems().stream().filter(definition -> "h2".equals(definition.id())).findFirst().orElseThrow());
            // The database path sits under the scratch home; the saved URL checked below must be
            // exactly jdbc:h2: followed by this path.
            first(field(create, "Database"), TextField.class, found -> true).setText(home.resolve("db/sales").toString());
            // Save password is switched off so the next assertion can check that the password
            // field stays editable in that state.
            first(create.getScene().getRoot(), CheckBox.class, box -> "Save password".equals(box.getText())).setSelected(false);
            return null;
        });
        assertFalse(fx(() -> field(create, "Password").isDisabled()), "a password that is not saved can still be typed for Test");
        press(create, ButtonType.OK);
        // Saving is not seen at once after OK, so the store is polled.
        await("the new connection", () -> store.findByName("sales").isPresent());
        ConnectionProfile saved = store.findByName("sales").orElseThrow();
        assertEquals("jdbc:h2:" + home.resolve("db/sales"), saved.getUrl());

        // The refresh makes the tree hold the new connection before it is selected for the edit
        // action.
        fx(() -> {
            window.navigator().refresh();
            window.navigator().tree().getSelectionModel().select(connectionItem(saved.getId()));
            return null;
        });
        later(() -> ui.actions().require("connection.edit").fire());
        Stage edit = awaitWindow("Edit Connection");
        fx(() -> {
            first(field(edit, "Connection name"), TextField.class, found -> true).setText("sales (old)");
            return null;
        });
        press(edit, ButtonType.OK);
        // Looked up by id rather than by name, since the rename is what changes the name.
        await("the edit", () -> "sales (old)".equals(store.find(saved.getId()).orElseThrow().getName()));

        fx(() -> {
            window.navigator().refresh();
            window.navigator().tree().getSelectionModel().select(connectionItem(saved.getId()));
            return null;
        });
        later(() -> ui.actions().require("connection.delete").fire());
        // The delete asks for confirmation in a window titled Delete connection, answered here
        // with YES.
        press(awaitWindow("Delete connection"), ButtonType.YES);
        await("the delete", () -> store.find(saved.getId()).isEmpty());
    }

    @Test
    void theDriverManagerListsTheShippedDrivers() throws Exception {
        later(() -> ui.actions().require("connection.driverManager").fire());
        Stage manager = awaitWindow("Driver Manager");
        // The list's items are untyped here, hence the cast to DriverDefinition before ids are
        // compared.
        assertTrue(fx(() -> first(manager.getScene().getRoot(), ListView.class, list -> true).getItems().stream()
                .anyMatch(item -> "h2".equals(((DriverDefinition) item).id()))));
    }
}
