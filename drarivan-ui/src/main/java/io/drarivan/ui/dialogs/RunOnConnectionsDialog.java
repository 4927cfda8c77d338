/*
 * Lists each available connection profile as a checkbox, ticked when its id is already in chosen,
 * and returns the ids of the ticked boxes when the confirm button closes the dialog. buildContent
 * fills boxes and buildResult reads them back, so the result depends on the content having been
 * built first. The ids come back in the order of available, and any other button yields null.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.database.connection.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * Chooses the connections a query window runs its statements against, beside its
 * own; the result is the ids of the ticked connections.
 */
public final class RunOnConnectionsDialog extends AbstractDialog<List<String>> {

    private final String ownName;
    private final List<ConnectionProfile> available;
    private final List<String> chosen;

    /**
     * One box per profile, in the order of available; each carries its profile id as user data.
     */
    private final List<CheckBox> boxes = new ArrayList<>();

    /** @param chosen the ids of the connections already in the set */
    public RunOnConnectionsDialog(String ownName, List<ConnectionProfile> available, List<String> chosen) {
        super("Run On");
        this.ownName = ownName;
        this.available = available;
        this.chosen = chosen;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(520, 480);
        setHeader("Statements from this window run on " + ownName
                + " and on everything ticked here.\n"
                + "A query comes back as one grid with the answers side by side; "
                + "anything else runs on each and reports separately.");

        VBox list = new VBox(4);
        list.setPadding(new Insets(4));
        for (ConnectionProfile profile : available) {
            CheckBox box = new CheckBox(profile.displayName());
            // Keeping the id on the box lets buildResult read it straight from each ticked box.
            box.setUserData(profile.getId());
            box.setSelected(chosen.contains(profile.getId()));
            boxes.add(box);
            list.getChildren().add(box);
        }
        // With no profiles a notice replaces the empty list; confirming then returns an empty
        // list.
        if (available.isEmpty()) {
            list.getChildren().add(new Label("There is no other saved connection."));
        }

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        // The scroll pane takes the spare height, so the note below keeps its natural size.
        javafx.scene.layout.VBox.setVgrow(scroll, javafx.scene.layout.Priority.ALWAYS);

        Label note = new Label(
                "Rows are lined up on the table's primary key, so the servers may answer in "
                        + "any order. Where no key applies — a join, an aggregate, a result that "
                        + "leaves the key columns out — they are lined up by position and the "
                        + "result says so.\n\n"
                        + "A connection that is not open is opened when you run; one that will not "
                        + "open is named in the messages and left out.");
        note.getStyleClass().add("form-hint");
        note.setWrapText(true);

        return new VBox(8, scroll, note);
    }

    @Override
    protected List<String> buildResult(ButtonType button) {
        // Null for any button but confirm, which keeps a cancel apart from an empty list meaning
        // nothing was ticked.
        if (button != confirmButton()) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        // Keeps the ticked boxes in list order and collects the id each one holds as user data.
        boxes.stream().filter(CheckBox::isSelected).forEach(box -> ids.add((String) box.getUserData()));
        return ids;
    }
}
