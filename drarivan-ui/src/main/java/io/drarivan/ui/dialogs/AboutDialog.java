/*
 * Builds the About dialog's body: a version header and a two-column grid of runtime details, with
 * the theme's logo above it when one is available. addRow fills one row at a time and returns the
 * next free index; the workspace row is added last. The dialog has only a Close button, which
 * validation never disables, and its result is always null.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.ApplicationInfo;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.AppImages;
import io.drarivan.ui.control.ClipboardSupport;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * "About Drarivan": the product logo and version, with the runtime environment — Java, JavaFX, the
 * plugin API version, the operating system and the workspace location.
 */
public final class AboutDialog extends AbstractDialog<Void> {

    /** Width of the logo shown above the details. */
    private static final double LOGO_SIZE = 200;
    private final ApplicationContext application;
    private final UiContext ui;

    public AboutDialog(UiContext ui) {
        super("About Drarivan");
        this.ui = ui;
        this.application = ui.application();
    }

    @Override
    protected Node buildContent() {
        // The line break puts the tagline on its own line below the version.
        setHeader("Drarivan " + ApplicationInfo.version() + "\nModular JDBC database workbench");

        GridPane grid = new GridPane();
        grid.getStyleClass().add("form-grid");
        grid.setHgap(12);
        grid.setVgap(6);
        grid.setPadding(new Insets(10, 0, 0, 0));
        // The first column keeps labels at least 120 wide; the second takes the remaining width,
        // so long values wrap there instead.
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(120);
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labels, values);
        // The five addRow calls fill rows 0 to 4, so row is 5 when the workspace link is placed.
        int row = 0;
        row = addRow(grid, row, "Vendor", "Drarivan Project");
        row = addRow(grid, row, "Plugin API", String.valueOf(1));
        row = addRow(grid, row, "Java", System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ")");
        // Falls back to "unknown" when the runtime does not set this property.
        row = addRow(grid, row, "JavaFX", System.getProperty("javafx.runtime.version", "unknown"));
        row = addRow(grid, row, "Operating system", System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        // Clicking the workspace path copies it to the clipboard.
        Hyperlink workspace = new Hyperlink(application.paths().home().toString());
        workspace.setOnAction(event -> ClipboardSupport.copy(workspace.getText()));
        workspace.setTooltip(new Tooltip("Click to copy the path"));
        grid.add(new Label("Workspace"), 0, row);
        grid.add(workspace, 1, row);

        // With no logo for the current theme, the grid alone is the content and the VBox wrapper
        // is skipped.
        Image logo = AppImages.logo(ui.themes().currentTheme(), LOGO_SIZE);
        if (logo == null) {
            return grid;
        }
        ImageView view = new ImageView(logo);
        view.setPreserveRatio(true);
        // With the ratio preserved, only the width is fixed at 200 and the height follows the
        // image.
        view.setFitWidth(LOGO_SIZE);
        VBox content = new VBox(12, view, grid);
        content.setAlignment(Pos.CENTER);
        VBox.setVgrow(grid, Priority.ALWAYS);
        grid.setMaxWidth(Double.MAX_VALUE);
        return content;
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(ButtonType.CLOSE);
    }

    @Override
    protected ButtonType confirmButton() {
        // Returning null tells the base class not to bind the Close button's disabled state.
        return null;
    }

    @Override
    protected Void buildResult(ButtonType button) {
        return null;
    }

    /**
     * Label cells get the form-label style; value cells wrap so long paths or version strings stay
     * within the grid.
     */
    private static int addRow(GridPane grid, int row, String label, String value) {
        Label name = new Label(label);
        name.getStyleClass().add("form-label");
        Label content = new Label(value);
        content.setWrapText(true);
        grid.add(name, 0, row);
        grid.add(content, 1, row);
        return row + 1;
    }
}
