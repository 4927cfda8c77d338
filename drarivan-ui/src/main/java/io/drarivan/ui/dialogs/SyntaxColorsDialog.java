package io.drarivan.ui.dialogs;

import io.drarivan.settings.SyntaxColorSettings;
import io.drarivan.settings.Theme;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.editor.SqlHighlighter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

import org.fxmisc.richtext.CodeArea;

/**
 * Edits the SQL-editor and result-grid colours for the <em>current</em> theme.
 *
 * <p>The two themes keep independent colour sets (see
 * {@link SyntaxColorSettings}); this dialog edits the one active theme and says so
 * plainly. Each swatch's {@linkplain #themeDefault(String) default} is
 * <em>read from the live scene</em> rather than holding a second copy of the
 * stylesheet's values, so "Reset" snaps back to the stylesheet by construction.
 *
 * <p>The preview is a fixed-height, syntax-highlighted sample whose colours are
 * driven by setStyle rather than the theme's stylesheet.
 */
public final class SyntaxColorsDialog extends AbstractDialog<Void> {

    /** Clears every role for the active theme without closing the dialog. */
    private static final ButtonType RESET =
            new ButtonType("Reset to theme defaults", ButtonBar.ButtonData.LEFT);

    /** Sample query shown in the preview. */
    private static final String PREVIEW_SQL = """
            -- Orders placed this month, by customer
            SELECT c.name, COUNT(*) AS order_count, SUM(o.total) AS revenue
            FROM customer c
                JOIN orders o ON o.customer_id = c.id
            WHERE o.placed_at >= DATE '2026-08-01'
              AND o.status <> 'CANCELLED'
            GROUP BY c.name
            HAVING SUM(o.total) > 1000.50
            ORDER BY revenue DESC;
            """;

    private final UiContext ui;

    /** The theme whose colours this dialog edits. */
    private final Theme theme;

    /**
     * Insertion order is editor roles then grid roles, and both the preview style and save walk
     * this order. A role listed in both groups would keep only its last picker.
     */
    private final Map<String, ColorPicker> pickers = new LinkedHashMap<>();

    private final CodeArea preview = new CodeArea();

    public SyntaxColorsDialog(UiContext ui) {
        super("Editor Colours");
        this.ui = ui;
        // The theme is fixed when the dialog is built, so every read, save and reset here targets
        // this theme even if the active theme changes while the dialog is open.
        this.theme = ui.themes().currentTheme();
    }

    @Override protected List<ButtonType> buildButtons() {
        return List.of(RESET, ButtonType.OK, ButtonType.CANCEL);
    }

    @Override protected ButtonType confirmButton() { return ButtonType.OK; }

    @Override protected Node buildContent() {
        setPreferredSize(720, 640);

        setHeader("Colours for the " + theme.displayName().toLowerCase(Locale.ROOT) + " theme."
                + " The other theme keeps its own.");
        // Reset must leave the dialog open so the restored swatches can be seen and edited
        // further.
        registerNonClosingButton(RESET, this::resetToDefaults);

        FormBuilder form = new FormBuilder();

        form.section("SQL editor");
        SyntaxColorSettings.EDITOR_ROLES.forEach(role ->
                form.row(SyntaxColorSettings.displayName(role), pickerFor(role)));

        form.section("Result grid");
        SyntaxColorSettings.GRID_ROLES.forEach(role ->
                form.row(SyntaxColorSettings.displayName(role), pickerFor(role)));

        // A read-only editor wearing the real theme, so a change is visible the
        // moment a swatch moves.
        preview.getStyleClass().add("sql-editor");
        preview.setEditable(false);
        preview.setPrefHeight(200);
        preview.replaceText(PREVIEW_SQL);
        // The sample is highlighted once, because the preview is read-only and its text never
        // changes.
        preview.setStyleSpans(0, SqlHighlighter.highlight(PREVIEW_SQL));

        Label previewLabel = new Label("Preview");
        previewLabel.getStyleClass().add("form-section");

        BorderPane content = new BorderPane();
        ScrollPane scroll = new ScrollPane(form.build());
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("form-scroll");
        scroll.setPadding(new Insets(8));
        content.setCenter(scroll);

        BorderPane previewPane = new BorderPane(preview);
        previewPane.setTop(previewLabel);
        BorderPane.setMargin(previewLabel, new Insets(6, 0, 4, 0));
        content.setBottom(previewPane);

        // This runs after every picker exists, so the preview opens with the effective colours,
        // including saved overrides, not the stylesheet's.
        applyPreviewColours();
        return content;
    }

    @Override protected Void buildResult(ButtonType button) {
        if (button == ButtonType.OK) save();
        return null;
    }

    private ColorPicker pickerFor(String role) {
        ColorPicker picker = new ColorPicker();
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.setValue(currentColour(role));
        // Any swatch change rebuilds the whole inline style from every picker, not only this role.
        picker.valueProperty().addListener((observable, previous, current) -> applyPreviewColours());
        pickers.put(role, picker);
        return picker;
    }

    // ---------------------------------------------------------------- colours

    /** A role's effective colour: the user's override if set, else the theme's own. */
    private Color currentColour(String role) {
        // A stored value that cannot be parsed shows as gray, not as the theme default.
        return colours().find(theme, role)
                .map(SyntaxColorsDialog::parse)
                .orElseGet(() -> themeDefault(role));
    }

    /**
     * The colour the stylesheet itself paints {@code role} with.
     *
     * <p>Measured off a throwaway node carrying the same style classes the real
     * control has, attached to the live scene so the theme's own CSS applies.
     *
     * @param role a {@code SyntaxColorSettings} role
     * @return the colour the active theme paints it with, or gray when it cannot be read
     */
    private Color themeDefault(String role) {
        Parent root = ui.primaryStage().getScene().getRoot();
        // The probe needs a Pane root to be attached to. Any other root type yields gray for every
        // role.
        if (!(root instanceof Pane host)) return Color.GRAY;

        boolean editor = SyntaxColorSettings.EDITOR_ROLES.contains(role);
        Pane probe = new Pane();
        probe.getStyleClass().add(editor ? "sql-editor" : "result-grid");
        // The probe is hidden and unmanaged so its brief attachment neither shows nor shifts the
        // host's layout.
        probe.setVisible(false);
        probe.setManaged(false);

        Node sample;
        if (editor) {
            Text text = new Text("x");
            text.getStyleClass().add("text");
            // "text" is the base rule; every other role adds its own class on top.
            if (!"text".equals(role)) text.getStyleClass().add("sql-" + role);
            sample = text;
        } else {
            Label label = new Label("x");
            label.getStyleClass().add(gridStyleClass(role));
            sample = label;
        }
        probe.getChildren().add(sample);

        // CSS applies only to nodes in a scene, so the probe is attached before styling is forced.
        host.getChildren().add(probe);
        try {
            // applyCss styles the nodes now rather than waiting for the next pulse, so the fill
            // can be read straight away.
            probe.applyCss();
            sample.applyCss();
            Paint fill = sample instanceof Text text ? text.getFill() : ((Label) sample).getTextFill();
            // A gradient or other non-Color paint cannot feed a ColorPicker, so it falls back to
            // gray.
            return fill instanceof Color color ? color : Color.GRAY;
        } finally {
            // The probe is removed even if reading the fill throws, so the scene is left as it was
            // found.
            host.getChildren().remove(probe);
        }
    }

    /** The grid style class that carries a grid role's foreground; NULL values otherwise. */
    private static String gridStyleClass(String role) {
        return switch (role) {
            case "gridNumber" -> "numeric-column";
            case "gridTemporal" -> "temporal-column";
            case "gridBoolean" -> "boolean-column";
            // Every other role, including an unknown one, is measured from the NULL-value style.
            default -> "null-value";
        };
    }

    /**
     * Builds one declaration per role, such as "<cssVariable(role)>: #FF8000; ".
     */
    private void applyPreviewColours() {
        StringBuilder style = new StringBuilder();
        pickers.forEach((role, picker) -> style
                .append(SyntaxColorSettings.cssVariable(role)).append(": ")
                .append(toWebColour(picker.getValue())).append("; "));
        // Inline custom-property overrides win over the sheet's own declarations.
        preview.setStyle(style.toString());
    }

    private void save() {
        ui.settingsService().update(settings -> {
            SyntaxColorSettings colors = settings.getEditor().getColors();
            // Every role is written, even one that equals the theme default, so after OK all roles
            // hold explicit values.
            pickers.forEach((role, picker) -> colors.set(theme, role, toWebColour(picker.getValue())));
        });
    }

    private void resetToDefaults() {
        // The stored overrides are cleared at once. A later Cancel does not bring them back.
        ui.settingsService().update(settings -> settings.getEditor().getColors().reset(theme));
        pickers.forEach((role, picker) -> picker.setValue(themeDefault(role)));
        // Setting a picker to the value it already holds fires no listener, so the preview is
        // refreshed explicitly.
        applyPreviewColours();
    }

    private SyntaxColorSettings colours() {
        return ui.settings().getEditor().getColors();
    }

    // -------------------------------------------------------------- conversion

    private static Color parse(String webColour) {
        try {
            return Color.web(webColour);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    private static String toWebColour(Color colour) {
        // A missing colour is written as the same gray used for unreadable values.
        if (colour == null) return "#808080";
        // Alpha is dropped. For example, red 1.0, green 0.5, blue 0.0 gives 255, round(127.5) =
        // 128 and 0, so the result is "#FF8000".
        return String.format("#%02X%02X%02X",
                Math.round(colour.getRed() * 255),
                Math.round(colour.getGreen() * 255),
                Math.round(colour.getBlue() * 255));
    }
}
