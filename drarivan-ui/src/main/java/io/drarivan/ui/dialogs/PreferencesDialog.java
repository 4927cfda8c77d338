/*
 * Lets the user edit the application settings on three tabs (General, Editor and Results), each a
 * scrollable form built with FormBuilder. buildContent fills the font lists first, then copies the
 * current values from ui.settings() into the controls, then lays out the tabs. The controls are
 * fields, so the forms, the preview button and save all read and write the same widgets. save
 * copies every control back into the settings in one settingsService().update call; Apply runs it
 * and leaves the dialog open, and OK runs it through buildResult.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.settings.EditorSettings;
import io.drarivan.settings.GeneralSettings;
import io.drarivan.settings.GridSettings;
import io.drarivan.settings.Settings;
import io.drarivan.settings.Theme;
import io.drarivan.ui.UiContext;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;

/**
 * The application settings, in three tabs.
 *
 * <p>Every change is written when <em>OK</em> or <em>Apply</em> is pressed.
 */
public final class PreferencesDialog extends AbstractDialog<Void> {

    /**
     * Extra button placed beside OK and Cancel; buildContent registers it as non-closing and wires
     * it to save.
     */
    private static final ButtonType APPLY = new ButtonType("Apply", ButtonBar.ButtonData.APPLY);

    /**
     * Bounds shared by the three font-size spinners and by clamp, so a stored size the spinners
     * cannot show is never loaded into them.
     */
    private static final int MIN_FONT_SIZE = 8;
    private static final int MAX_FONT_SIZE = 32;

    /**
     * Gives access to the current settings, read once by loadValues, and to the settings service
     * that save writes through.
     */
    private final UiContext ui;

    // General.
    private final ComboBox<Theme> themeCombo = new ComboBox<>();
    private final ComboBox<String> fontFamily = new ComboBox<>();
    /**
     * The starting value 13 is replaced by loadValues; it matches the fallback clamp uses when the
     * stored size is out of range.
     */
    private final Spinner<Integer> fontSize = new Spinner<>(MIN_FONT_SIZE, MAX_FONT_SIZE, 13);
    private final CheckBox showToolbar = new CheckBox("Show the toolbar");
    private final CheckBox showStatusBar = new CheckBox("Show the status bar");
    private final CheckBox confirmOnExit = new CheckBox("Ask before closing the application");
    private final CheckBox restoreSession = new CheckBox("Reopen the last session's query windows");

    // Editor.
    private final ComboBox<String> editorFontFamily = new ComboBox<>();
    private final Spinner<Integer> editorFontSize = new Spinner<>(MIN_FONT_SIZE, MAX_FONT_SIZE, 13);
    private final CheckBox completionEnabled = new CheckBox("Suggest tables and columns");
    /**
     * The 2 to 6 range matches the bounds loadValues forces on the stored minimum.
     */
    private final Spinner<Integer> completionChars = new Spinner<>(2, 6, 2);

    // Results.
    private final ComboBox<String> gridFontFamily = new ComboBox<>();
    private final Spinner<Integer> gridFontSize = new Spinner<>(MIN_FONT_SIZE, MAX_FONT_SIZE, 12);
    /**
     * Only the lower bound of 10 is reapplied on load; see loadValues.
     */
    private final Spinner<Integer> pageSize = new Spinner<>(10, 100_000, 200);
    private final TextField nullText = new TextField();
    private final CheckBox showRowNumbers = new CheckBox("Show row numbers");
    private final CheckBox confirmDeletion = new CheckBox("Confirm before deleting rows");

    /**
     * @param ui the application context
     */
    public PreferencesDialog(UiContext ui) {
        super("Preferences");
        this.ui = ui;
    }

    @Override
    protected java.util.List<ButtonType> buildButtons() {
        return java.util.List.of(APPLY, ButtonType.OK, ButtonType.CANCEL);
    }

    @Override
    protected ButtonType confirmButton() {
        return ButtonType.OK;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(680, 620);
        setHeader("Changes take effect immediately, except where noted.");

        // Apply saves without closing the dialog.
        registerNonClosingButton(APPLY, this::save);

        // Fonts are loaded first so the lists and their cells are in place when loadValues selects
        // each current family.
        loadFonts();
        loadValues();

        TabPane tabs = new TabPane(
                tab("General", generalForm()),
                tab("Editor", editorForm()),
                tab("Results", gridForm())
        );
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        return tabs;
    }

    /**
     * Only OK saves. Cancel or any other close returns null without writing, but it does not undo
     * what an earlier Apply already saved.
     */
    @Override
    protected Void buildResult(ButtonType button) {
        if (button == ButtonType.OK) {
            save();
        }
        return null;
    }

    // --- Layout ------------------------------------------------------------

    private static Tab tab(String title, Node content) {
        // Fit-to-width lets form rows stretch with the dialog while a long form scrolls
        // vertically.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("form-scroll");
        scroll.setPadding(new Insets(10));
        Tab tab = new Tab(title, scroll);
        tab.setClosable(false);
        return tab;
    }

    private Node generalForm() {
        FormBuilder form = new FormBuilder();

        form.section("Appearance");
        // setAll replaces the items rather than appending, so each Theme appears once even if the
        // form is built again.
        themeCombo.getItems().setAll(Theme.values());
        form.row("Theme", themeCombo);
        form.row("Font", fontFamily, "Applies to menus, dialogs and the navigator. "
                + "Empty uses the system font.");
        form.row("Font size", fontSize);

        Button preview = new Button("Preview without saving");
        // Previews the chosen family and size on this dialog only; nothing is stored until Apply
        // or OK.
        preview.setOnAction(event -> applyFontPreview());
        form.row("", preview);

        form.section("Window");
        form.wide(showToolbar);
        form.wide(showStatusBar);

        form.section("On start-up and exit");
        form.wide(restoreSession);
        form.wide(confirmOnExit);
        return form.build();
    }

    private Node editorForm() {
        FormBuilder form = new FormBuilder();

        form.section("Text");
        form.row("Font", editorFontFamily, "A monospaced font keeps columns of SQL aligned.");
        form.row("Font size", editorFontSize);

        form.section("Completion");
        form.wide(completionEnabled);
        form.row("Open after", completionChars, "Characters typed before the list appears by itself. "
                + "Ctrl+Space, Alt+Space or SQL ▸ Complete opens it at any point.");
        // While completion is unticked the character spinner is disabled. Its value is still saved
        // as it stands.
        completionChars.disableProperty().bind(completionEnabled.selectedProperty().not());
        return form.build();
    }

    private Node gridForm() {
        FormBuilder form = new FormBuilder();

        form.section("Text");
        form.row("Font", gridFontFamily, "A monospaced font lines figures up column-wise, "
                + "which makes a wrong digit count visible. Empty follows the application font.");
        form.row("Font size", gridFontSize);

        form.section("Reading");
        form.row("Rows per page", pageSize,
                "The default a new query window starts with; each window can change its own.");

        form.section("Display");
        form.row("Text shown for NULL", nullText);
        form.wide(showRowNumbers);

        form.section("Editing");
        form.wide(confirmDeletion);
        return form.build();
    }

    // --- Population --------------------------------------------------------

    private void loadFonts() {
        java.util.List<String> families = Font.getFamilies();
        // The blank entry comes first and stands for "use the default font"; systemDefaultCell
        // shows it as "System default".
        fontFamily.getItems().add("");
        fontFamily.getItems().addAll(families);
        // The closed combo shows its button cell and the drop-down builds cells from the factory,
        // so both are set to show the blank entry by the same label.
        fontFamily.setButtonCell(systemDefaultCell());
        fontFamily.setCellFactory(view -> systemDefaultCell());

        editorFontFamily.getItems().add("");
        editorFontFamily.getItems().addAll(families);
        editorFontFamily.setButtonCell(systemDefaultCell());
        editorFontFamily.setCellFactory(view -> systemDefaultCell());

        gridFontFamily.getItems().add("");
        gridFontFamily.getItems().addAll(families);
        gridFontFamily.setButtonCell(systemDefaultCell());
        gridFontFamily.setCellFactory(view -> systemDefaultCell());
    }

    /**
     * Builds a new cell on each call, as a cell factory needs one per visible row.
     */
    private static javafx.scene.control.ListCell<String> systemDefaultCell() {
        return new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(String family, boolean empty) {
                super.updateItem(family, empty);
                // An empty row or null item shows no text, "" shows "System default", and any
                // other family shows its own name.
                setText(empty || family == null ? null : (family.isEmpty() ? "System default" : family));
            }
        };
    }

    private void loadValues() {
        Settings settings = ui.settings();

        GeneralSettings general = settings.getGeneral();
        themeCombo.setValue(general.getTheme());
        // A null family selects the blank entry, so the combo never holds null after loading.
        fontFamily.setValue(general.getFontFamily() == null ? "" : general.getFontFamily());
        // Out-of-range sizes fall back to a default rather than to the nearest bound: a stored 40
        // or 5 both load as 13 here.
        fontSize.getValueFactory().setValue(clamp(general.getFontSize(), 13));
        showToolbar.setSelected(general.isShowToolbar());
        showStatusBar.setSelected(general.isShowStatusBar());
        confirmOnExit.setSelected(general.isConfirmOnExit());
        restoreSession.setSelected(general.isRestoreLastSession());

        EditorSettings editor = settings.getEditor();
        editorFontFamily.setValue(editor.getFontFamily() == null ? "" : editor.getFontFamily());
        editorFontSize.getValueFactory().setValue(clamp(editor.getFontSize(), 13));
        completionEnabled.setSelected(editor.isAutoCompleteEnabled());
        // Unlike the font sizes, this value is clamped to the nearest bound: a stored 9 loads as 6
        // and a stored 0 loads as 2.
        completionChars.getValueFactory().setValue(
                Math.max(2, Math.min(6, editor.getAutoCompleteMinimumChars())));

        GridSettings grid = settings.getGrid();
        gridFontFamily.setValue(grid.getFontFamily() == null ? "" : grid.getFontFamily());
        // The grid falls back to 12, not 13, matching its spinner's starting value.
        gridFontSize.getValueFactory().setValue(clamp(grid.getFontSize(), 12));
        // Only the minimum is enforced here: a stored 5 loads as 10.
        pageSize.getValueFactory().setValue(Math.max(10, grid.getPageSize()));
        nullText.setText(grid.getNullText());
        showRowNumbers.setSelected(grid.isShowRowNumbers());
        confirmDeletion.setSelected(grid.isConfirmRowDeletion());
    }

    /**
     * Returns value unchanged when it lies in MIN_FONT_SIZE..MAX_FONT_SIZE inclusive, otherwise
     * the given fallback. For example, clamp(8, 13) is 8 and clamp(33, 13) is 13.
     */
    private static int clamp(int value, int fallback) {
        return value >= MIN_FONT_SIZE && value <= MAX_FONT_SIZE ? value : fallback;
    }

    // --- Behaviour ---------------------------------------------------------

    /** Applies the chosen font to this dialog's pane without saving it. */
    private void applyFontPreview() {
        // A null selection is treated like the blank system-default entry.
        String family = fontFamily.getValue() == null ? "" : fontFamily.getValue();
        // A blank or whitespace-only family adds no font-family rule, so only the size is set.
        // With family Serif and size 14 the style becomes -fx-font-family: "Serif"; -fx-font-size:
        // 14px;
        String style = family.isBlank() ? "" : "-fx-font-family: \"" + family + "\"; ";
        // Replaces any earlier preview style on the pane rather than adding to it.
        pane().setStyle(style + "-fx-font-size: " + fontSize.getValue() + "px;");
    }

    private void save() {
        // Every field is written inside one update callback, on the settings object the service
        // passes in, not on the copy loadValues read.
        ui.settingsService().update(settings -> {
            GeneralSettings general = settings.getGeneral();
            general.setTheme(themeCombo.getValue());
            // A null combo value is stored as "", the same marker the blank list entry uses.
            general.setFontFamily(fontFamily.getValue() == null ? "" : fontFamily.getValue());
            general.setFontSize(fontSize.getValue());
            general.setShowToolbar(showToolbar.isSelected());
            general.setShowStatusBar(showStatusBar.isSelected());
            general.setConfirmOnExit(confirmOnExit.isSelected());
            general.setRestoreLastSession(restoreSession.isSelected());

            EditorSettings editor = settings.getEditor();
            editor.setFontFamily(editorFontFamily.getValue() == null ? "" : editorFontFamily.getValue());
            editor.setFontSize(editorFontSize.getValue());
            editor.setAutoCompleteEnabled(completionEnabled.isSelected());
            editor.setAutoCompleteMinimumChars(completionChars.getValue());

            GridSettings grid = settings.getGrid();
            grid.setFontFamily(gridFontFamily.getValue() == null ? "" : gridFontFamily.getValue());
            grid.setFontSize(gridFontSize.getValue());
            grid.setPageSize(pageSize.getValue());
            grid.setNullText(nullText.getText());
            grid.setShowRowNumbers(showRowNumbers.isSelected());
            grid.setConfirmRowDeletion(confirmDeletion.isSelected());
        });
    }

    @Override
    protected void onShown() {
        // Focus starts on the theme combo, the first control on the General tab.
        themeCombo.requestFocus();
    }
}
