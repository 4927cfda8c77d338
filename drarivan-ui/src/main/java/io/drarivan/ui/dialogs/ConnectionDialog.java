/*
 * Edits one ConnectionProfile in a four-tab dialog and returns it when OK is pressed. buildContent
 * builds the tabs, then loadProfile copies the profile into the widgets. On OK, applyToProfile
 * writes every widget back into that same profile object, which buildResult returns. The JDBC URL
 * is either built from the host, port and database fields through the selected driver's template
 * or typed by hand, and the synchronisingUrl flag stops the fields and the URL from rewriting each
 * other. Driver class detection, driver download and the connection test run as background tasks
 * through ui.tasks(), and their results come back on the JavaFX thread through FxTasks.onFx before
 * any widget is touched.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.database.connection.Environment;
import io.drarivan.database.connection.EnvironmentRegistry;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.driver.DriverDefinition;
import io.drarivan.database.driver.DriverDownloader;
import io.drarivan.database.driver.DriverLoader;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.database.driver.JdbcUrlTemplate;
import io.drarivan.database.metadata.MetadataStrategy;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.control.PathListEditor;
import io.drarivan.ui.control.PropertiesEditor;
import io.drarivan.ui.control.TagEditor;
import io.drarivan.utils.HumanReadable;
import io.drarivan.utils.Strings;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * The connection editor: driver, URL and credentials, driver files, the
 * attributes used by environments and the navigator, and advanced settings.
 */
public final class ConnectionDialog extends AbstractDialog<ConnectionProfile> {

    /**
     * Registered in buildContent as a non-closing button, so pressing it runs testConnection and
     * the dialog stays open.
     */
    private static final ButtonType TEST = new ButtonType("Test Connection", ButtonBar.ButtonData.OTHER);
    /**
     * These strings are both what the combos show and the values the code compares against.
     * loadProfile turns a null setting into the inherit text, and metadataStrategy turns it back
     * into null. This inherit text must not equal any MetadataStrategy display name, or that
     * strategy would read back as null.
     */
    private static final String METADATA_INHERIT = "Inherit from preferences";
    /**
     * The three auto-commit texts stand for null, TRUE and FALSE. Being constants is what lets
     * applyToProfile use them as switch case labels, and ON and OFF must differ or that switch
     * will not compile.
     */
    private static final String AUTO_COMMIT_INHERIT = "Inherit from environment";
    private static final String AUTO_COMMIT_ON = "On";
    private static final String AUTO_COMMIT_OFF = "Off (manual commit)";

    private final UiContext ui;
    /**
     * The working profile. loadProfile reads it once, applyToProfile overwrites its fields from
     * the widgets, and buildResult returns this same object on OK. With no source it starts as a
     * new ConnectionProfile.
     */
    private final ConnectionProfile profile;

    /**
     * Services fetched once in the constructor through ui.application().require(...); the later
     * methods use these fields rather than looking the services up again.
     */
    private final DriverRegistry drivers;
    private final EnvironmentRegistry environments;
    private final ConnectionProfileStore store;
    private final ConnectionManager connections;
    private final DriverLoader driverLoader;
    private final DriverDownloader downloader;

    // ---- general ------------------------------------------------------------
    private final TextField nameField = new TextField();
    /**
     * Its items are set in buildGeneralTab and replaced again by reselectDriver after a download.
     * Its value drives the port and class defaults, the form layout, URL generation and the jar
     * hint.
     */
    private final ComboBox<DriverDefinition> driverCombo = new ComboBox<>();
    private final TextField hostField = new TextField();
    private final TextField portField = new TextField();
    private final TextField databaseField = new TextField();
    private final TextField urlField = new TextField();
    /**
     * Switches between a generated URL and a hand-written one; see applyUrlMode and the listener
     * in buildGeneralTab.
     */
    private final CheckBox manualUrlCheck = new CheckBox("Edit manually");
    private final TextField userField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final CheckBox savePasswordCheck = new CheckBox("Save password");
    // The safety net and the defaults.
    private final CheckBox protectCheck = new CheckBox("Protect against accidental updates");
    private final TextArea defaultWhereArea = new TextArea();
    /**
     * Range 0 to 1,000,000 with a starting value of 0, which loadProfile replaces with the
     * profile's undo row limit.
     */
    private final Spinner<Integer> undoLimit = new Spinner<>(0, 1_000_000, 0);

    /** Whole form rows, so a driver can hide the ones that do not apply. */
    private FormBuilder.FormRow serverRow;
    /**
     * These stay null until buildGeneralTab runs, which is why applyDriverLayout and applyUrlMode
     * check them before use.
     */
    private FormBuilder.FormRow databaseRow;
    private Button browseFileButton;

    // ---- attributes ---------------------------------------------------------
    private final ComboBox<Environment> environmentCombo = new ComboBox<>();
    /**
     * Editable combos. applyToProfile reads them through comboText, which prefers text still
     * sitting in the editor.
     */
    private final ComboBox<String> locationCombo = new ComboBox<>();
    private final ComboBox<String> folderCombo = new ComboBox<>();
    private final TagEditor projectsEditor = new TagEditor("Add a project and press Enter");
    private final TextArea descriptionArea = new TextArea();

    // ---- driver -------------------------------------------------------------
    private final TextField driverClassField = new TextField();
    /**
     * Per-connection jars. When this list is empty, effectiveJars falls back to the driver
     * definition's jars.
     */
    private final PathListEditor jarEditor = new PathListEditor(
            "Select driver jars", "JAR files", "*.jar");
    /**
     * Text kept up to date by updateEffectiveJars whenever the driver or the jar list changes.
     */
    private final Label effectiveJarsLabel = new Label();
    private final Button downloadButton = new Button("Download driver");

    // ---- advanced -----------------------------------------------------------
    private final ComboBox<String> autoCommitCombo = new ComboBox<>();
    /** Fetch size; empty inherits. */
    private final TextField fetchSizeField = new TextField();
    /** Statement timeout in seconds; empty inherits. */
    private final TextField queryTimeoutField = new TextField();
    private final TextField poolSizeField = new TextField();
    private final TextField catalogField = new TextField();
    private final TextField schemaField = new TextField();
    private final TextArea bootstrapArea = new TextArea();
    /**
     * The first item is the inherit text, then each MetadataStrategy display name in enum order,
     * as filled by buildAdvancedTab.
     */
    private final ComboBox<String> metadataStrategyCombo = new ComboBox<>();
    private final PropertiesEditor propertiesEditor = new PropertiesEditor();

    /**
     * Status line under the tabs, written only through showStatus.
     */
    private final MessageArea statusLabel = new MessageArea();

    /** A guard against the URL fields and the URL feeding each other. */
    private boolean synchronisingUrl;

    /**
     * The title depends only on whether a source was given. The tab layouts are not assembled
     * here; that happens in buildContent.
     */
    public ConnectionDialog(UiContext ui, ConnectionProfile source) {
        super(source == null ? "New Connection" : "Edit Connection");
        this.ui = ui;
        this.profile = source == null ? new ConnectionProfile() : source.copy();

        this.drivers = ui.application().require(DriverRegistry.class);
        this.environments = ui.application().require(EnvironmentRegistry.class);
        this.store = ui.application().require(ConnectionProfileStore.class);
        this.connections = ui.application().require(ConnectionManager.class);
        this.driverLoader = ui.application().require(DriverLoader.class);
        this.downloader = ui.application().require(DriverDownloader.class);
    }

    /**
     * OK and Cancel close the dialog. Test is kept open by registerNonClosingButton in
     * buildContent.
     */
    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(TEST, ButtonType.OK, ButtonType.CANCEL);
    }

    @Override
    protected Node buildContent() {
        // Order matters below. The four tab builders create the form rows and fill the combo
        // items. loadProfile then selects values among those items and calls applyDriverLayout on
        // the rows. Validation is registered last.
        setPreferredSize(720, 620);

        // Test must not close the dialog, it has to be pressed again and again
        // while the URL is being fixed.
        registerNonClosingButton(TEST, this::testConnection);

        TabPane tabs = new TabPane(
                tab("General", buildGeneralTab()),
                tab("Driver", buildDriverTab()),
                tab("Attributes", buildAttributesTab()),
                tab("Advanced", buildAdvancedTab()));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        statusLabel.getStyleClass().add("dialog-status");
        BorderPane.setMargin(statusLabel, new Insets(8, 4, 0, 4));

        BorderPane content = new BorderPane(tabs);
        content.setBottom(statusLabel);

        loadProfile();
        registerValidation();
        return content;
    }

    /**
     * Cancel, or any button other than OK, yields null and leaves the profile unwritten. OK first
     * copies every widget into profile.
     */
    @Override
    protected ConnectionProfile buildResult(ButtonType button) {
        if (button != ButtonType.OK) {
            return null;
        }
        applyToProfile();
        return profile;
    }

    /**
     * Puts the cursor in the name field once the dialog is on screen.
     */
    @Override
    protected void onShown() {
        nameField.requestFocus();
    }

    // ============================================================================
    // General
    // ============================================================================

    private Node buildGeneralTab() {
        // The combo is not editable, so text never has to be turned back into a driver, and
        // fromString simply returns null.
        driverCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(DriverDefinition definition) {
                return definition == null ? "" : definition.name();
            }

            @Override
            public DriverDefinition fromString(String value) {
                return null;
            }
        });
        // The driver list is read from the registry when the tab is built; after a download,
        // reselectDriver reloads it.
        driverCombo.getItems().setAll(drivers.all());
        // Passing the previous value lets onDriverSelected tell the old driver's defaults apart
        // from values the user typed.
        driverCombo.valueProperty().addListener((observable, previous, selected) -> onDriverSelected(previous, selected));

        portField.setPrefColumnCount(6);

        // The host field grows with the row while the port keeps its six-column width.
        HBox server = new HBox(6, hostField, new Label(":"), portField);
        server.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(hostField, Priority.ALWAYS);

        // Shown only for embedded drivers, by applyDriverLayout.
        browseFileButton = new Button("Browse…");
        browseFileButton.setOnAction(event -> chooseDatabaseFile());

        HBox database = new HBox(6, databaseField, browseFileButton);
        database.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(databaseField, Priority.ALWAYS);

        HBox url = new HBox(6, urlField, manualUrlCheck);
        url.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(urlField, Priority.ALWAYS);
        // Turning manual mode on keeps the URL text as it is. Turning it off rebuilds the URL from
        // host, port and database, which discards a hand-edited URL.
        manualUrlCheck.selectedProperty().addListener((observable, was, manual) -> {
            applyUrlMode();
            if (!manual) {
                regenerateUrl();
            }
        });

        // Each keystroke in a part field rebuilds the URL. regenerateUrl ignores these calls while
        // manual mode is on, while no driver is chosen, or while synchronisingUrl is set.
        hostField.textProperty().addListener((observable, was, is) -> regenerateUrl());
        portField.textProperty().addListener((observable, was, is) -> regenerateUrl());
        databaseField.textProperty().addListener((observable, was, is) -> regenerateUrl());

        // While the password is not saved the field stays open, and Test uses its text.
        savePasswordCheck.setSelected(true);

        FormBuilder form = new FormBuilder();
        form.row("Connection name", nameField);
        form.row("Driver", driverCombo);
        // serverRow and databaseRow are kept from addRow so applyDriverLayout can hide or relabel
        // them later.
        serverRow = form.addRow("Server", server);
        databaseRow = form.addRow("Database", database);
        form.row("JDBC URL", url);
        form.section("Credentials");
        form.row("User", userField);
        form.row("Password", passwordField);
        form.wide(savePasswordCheck);
        return scrollable(form.build());
    }

    // ============================================================================
    // Driver
    // ============================================================================

    private Node buildDriverTab() {
        // Prompt text only. An empty class field is stored as an empty driver class name.
        driverClassField.setPromptText("com.example.jdbc.Driver");
        Button detect = new Button("Detect from jars");
        detect.setOnAction(event -> detectDriverClass());
        HBox driverClass = new HBox(6, driverClassField, detect);
        driverClass.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(driverClassField, Priority.ALWAYS);

        // Every edit to the jar list refreshes the hint saying which jars this connection will
        // load.
        jarEditor.setOnChanged(this::updateEffectiveJars);
        effectiveJarsLabel.getStyleClass().add("form-hint");
        effectiveJarsLabel.setWrapText(true);

        downloadButton.setOnAction(event -> downloadDriver());
        Label downloadHint = new Label();
        downloadHint.getStyleClass().add("form-hint");
        downloadHint.setWrapText(true);
        downloadHint.setText("Fetches the driver from Maven Central into the workspace and "
                + "registers it on the driver definition, so every connection using this driver "
                + "finds it.");
        HBox downloadRow = new HBox(10, downloadButton, downloadHint);
        downloadRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(downloadHint, Priority.ALWAYS);

        FormBuilder form = new FormBuilder();
        form.section("Driver class");
        form.row("Class name", driverClass,
                "Leave empty to use the class declared by the driver definition.");
        form.section("Driver files");
        form.wide(downloadRow);
        form.section("Driver files for this connection");
        form.wide(new WrappedHint("Jars listed here are used by this connection only, loaded in their "
                + "own class loader. That is how two connections can use two different versions of the "
                + "same driver at the same time. Leave the list empty to use the jars registered on "
                + "the driver definition."));
        form.wide(jarEditor);
        form.wide(effectiveJarsLabel);
        return scrollable(form.build());
    }

    // ============================================================================
    // Attributes
    // ============================================================================

    private Node buildAttributesTab() {
        // The pickers offer what the registry and the store hold at build time. Location and
        // folder are editable, so a new value can be typed.
        environmentCombo.getItems().setAll(environments.all());
        environmentCombo.setButtonCell(new EnvironmentCell());
        environmentCombo.setCellFactory(view -> new EnvironmentCell());

        locationCombo.setEditable(true);
        locationCombo.getItems().setAll(store.locations());
        locationCombo.setPromptText("Frankfurt, eu-central-1, on-premise…");

        folderCombo.setEditable(true);
        folderCombo.getItems().setAll(store.folders());
        folderCombo.setPromptText("Optional navigator folder");

        projectsEditor.setSuggestions(store.projects());

        descriptionArea.setPrefRowCount(3);
        descriptionArea.setWrapText(true);

        FormBuilder form = new FormBuilder();
        form.row("Environment", environmentCombo,
                "Environments carry a safety policy: production defaults to manual commit "
                        + "and asks before every data modification.");
        form.row("Location", locationCombo,
                "Where the server physically lives.");
        form.row("Projects", projectsEditor);
        form.row("Folder", folderCombo);
        form.row("Description", descriptionArea);
        return scrollable(form.build());
    }

    // ============================================================================
    // Advanced
    // ============================================================================

    private Node buildAdvancedTab() {
        // Fetch size, timeout and pool size are plain text fields. Empty or non-numeric text is
        // saved as null, which the prompts present as inherit.
        autoCommitCombo.getItems().setAll(
                AUTO_COMMIT_INHERIT, AUTO_COMMIT_ON, AUTO_COMMIT_OFF);
        fetchSizeField.setPromptText("inherit");
        queryTimeoutField.setPromptText("inherit (0 = no limit)");
        poolSizeField.setPromptText("inherit");

        bootstrapArea.setPrefRowCount(3);
        bootstrapArea.setPromptText("SQL executed on every new connection, e.g. SET search_path TO app");

        FormBuilder form = new FormBuilder();
        form.section("Safety");
        form.wide(protectCheck);
        form.row("", new Label(
                "A query window then carries an \"Expected rows affected\" box, and a statement "
                        + "that would change more is refused."));
        undoLimit.setEditable(true);
        form.row("Write undo SQL up to", undoLimit,
                "Rows for which the statements that would put them back are written to "
                        + "~/.drarivan/undo. Zero writes none, and the protection is a transaction "
                        + "that rolls back instead. Above zero the rows are read first, which is "
                        + "what makes the count exact before anything changes.");
        defaultWhereArea.setPrefRowCount(4);
        defaultWhereArea.setPromptText("CO = '01'\nSTATUS in (1, 2, 3)\n-- DELETED is null");
        form.row("Default where", defaultWhereArea,
                "One condition per line, starting with the column. Each is added to a SELECT when a "
                        + "table it reads has that column, and to nothing else; UPDATE and DELETE are "
                        + "never touched. A line starting with -- is ignored, which is how a rule is "
                        + "switched off without losing it. Every query window opened on this connection "
                        + "starts with these and can change its own copy.");
        form.section("Transactions");
        form.row("Auto-commit", autoCommitCombo);

        form.section("Performance");
        form.row("Fetch size", fetchSizeField);
        form.row("Query timeout (s)", queryTimeoutField);
        form.row("Max pool size", poolSizeField);

        form.section("Reading structure");
        // The combo holds display names, so metadataStrategy() has to find the enum value again by
        // comparing names.
        metadataStrategyCombo.getItems().add(METADATA_INHERIT);
        for (MetadataStrategy strategy : MetadataStrategy.values()) {
            metadataStrategyCombo.getItems().add(strategy.displayName());
        }
        form.row("Object list", metadataStrategyCombo,
                "Querying the system catalog reads a whole schema in a few statements; the JDBC "
                        + "API needs one round trip per table but works with any driver.");

        form.section("Defaults");
        form.row("Catalog", catalogField);
        form.row("Schema", schemaField);
        form.row("Bootstrap SQL", bootstrapArea);

        form.section("JDBC properties");
        Button propertiesHelp = new Button("What are these?");
        propertiesHelp.setTooltip(new Tooltip("The properties that decide whether a connection behaves"));
        propertiesHelp.setOnAction(event -> showPropertiesHelp());
        Region helpSpacer = new Region();
        HBox.setHgrow(helpSpacer, Priority.ALWAYS);
        form.wide(new HBox(6, helpSpacer, propertiesHelp));
        form.wide(propertiesEditor);
        return scrollable(form.build());
    }

    /** Opens the JDBC properties help for the selected driver's database family. */
    private void showPropertiesHelp() {
        // Without a selected driver, the help falls back to the GENERIC family.
        DatabaseFamily family = driverCombo.getValue() == null
                ? DatabaseFamily.GENERIC
                : driverCombo.getValue().family();
        new DriverPropertiesHelpDialog(family).showAndWait(pane().getScene().getWindow(), ui.themes());
    }

    // ============================================================================
    // Data <-> widgets
    // ============================================================================

    private void loadProfile() {
        // Fills the widgets from profile. Selecting the driver below fires onDriverSelected, which
        // may fill the class, port and host and regenerate the URL, so the driver class and the
        // URL are written again after it.
        nameField.setText(profile.getName());
        userField.setText(profile.getUsername());
        passwordField.setText(profile.getPassword());
        savePasswordCheck.setSelected(profile.isSavePassword());
        protectCheck.setSelected(profile.isProtectAgainstAccidents());
        undoLimit.getValueFactory().setValue(profile.getUndoRowLimit());
        defaultWhereArea.setText(profile.getDefaultWhere());
        urlField.setText(profile.getUrl());

        // The driver is found by id first, and by driver class name when the id matches none. If
        // neither matches, the combo stays empty and no listener fires.
        drivers.find(profile.getDriverId())
                .or(() -> drivers.findByDriverClass(profile.getDriverClassName()))
                .ifPresent(driverCombo::setValue);
        // Overwrites whatever default class onDriverSelected just put in, so the stored class
        // wins.
        driverClassField.setText(profile.getDriverClassName());
        jarEditor.setPaths(profile.getDriverJarPaths());

        environmentCombo.setValue(environments.resolve(profile.getEnvironmentId()));
        locationCombo.setValue(profile.getLocation());
        folderCombo.setValue(profile.getFolder());
        projectsEditor.setTags(profile.getProjects());
        descriptionArea.setText(profile.getDescription());

        // Tri-state: null maps to the inherit text, true to On, false to Off.
        autoCommitCombo.setValue(profile.getAutoCommit() == null
                ? AUTO_COMMIT_INHERIT
                : profile.getAutoCommit() ? AUTO_COMMIT_ON : AUTO_COMMIT_OFF);
        // Null settings become empty text, so the inherit prompt shows.
        fetchSizeField.setText(text(profile.getFetchSize()));
        queryTimeoutField.setText(text(profile.getQueryTimeoutSeconds()));
        poolSizeField.setText(text(profile.getPoolMaximumSize()));
        metadataStrategyCombo.setValue(profile.getMetadataStrategy() == null
                ? METADATA_INHERIT : profile.getMetadataStrategy().displayName());
        catalogField.setText(profile.getDefaultCatalog());
        schemaField.setText(profile.getDefaultSchema());
        bootstrapArea.setText(profile.getBootstrapSql());
        propertiesEditor.setProperties(profile.getProperties());

        // Decide whether the URL is fields or free text. A URL we could take
        // apart goes back as fields, so the user sees host and port; one we could
        // not is never thrown away.
        DriverDefinition definition = driverCombo.getValue();
        // Only a chosen driver with a non-blank URL is parsed. Otherwise the mode stays automatic
        // and the part fields keep what onDriverSelected left in them.
        if (definition != null && Strings.isNotBlank(profile.getUrl())) {
            Optional<JdbcUrlTemplate.UrlParts> parts =
                    JdbcUrlTemplate.parse(definition.urlTemplate(), profile.getUrl());
            if (parts.isPresent()) {
                // applyParts fills host, port and database under the synchronisingUrl guard, so
                // the URL is not rebuilt from them.
                applyParts(parts.get(), definition);
            } else {
                // Selecting manual mode fires the check's listener, which makes the URL editable
                // and disables the part fields.
                manualUrlCheck.setSelected(true);
            }
        }
        // Restores the stored URL verbatim, since selecting the driver above may have replaced it
        // with a generated one.
        urlField.setText(profile.getUrl());
        // Mode and layout are applied again directly because the listeners fire only on a change.
        // With no matching driver, this call hides the server row.
        applyUrlMode();
        applyDriverLayout(driverCombo.getValue());
        updateEffectiveJars();
    }

    /**
     * Copies every widget back into profile. Name, URL, user and most other text fields are
     * stripped, while the default-where text is kept as typed so its lines stay intact.
     */
    private void applyToProfile() {
        profile.setName(nameField.getText().strip());
        profile.setUrl(urlField.getText().strip());
        profile.setUsername(userField.getText().strip());
        profile.setSavePassword(savePasswordCheck.isSelected());
        profile.setProtectAgainstAccidents(protectCheck.isSelected());
        profile.setUndoRowLimit(undoLimit.getValue());
        profile.setDefaultWhere(defaultWhereArea.getText());
        // An unsaved password is stored as empty text; currentProfile puts the typed one back on
        // its test copy.
        profile.setPassword(savePasswordCheck.isSelected() ? passwordField.getText() : "");

        DriverDefinition definition = driverCombo.getValue();
        // No driver is stored as an empty id, and an unselected environment is stored as dev.
        profile.setDriverId(definition == null ? "" : definition.id());
        profile.setDriverClassName(driverClassField.getText().strip());
        // List.copyOf stores an unmodifiable snapshot, so later edits in the editor do not reach
        // the profile.
        profile.setDriverJarPaths(List.copyOf(jarEditor.paths()));

        Environment environment = environmentCombo.getValue();
        profile.setEnvironmentId(environment == null ? "dev" : environment.id());
        profile.setLocation(comboText(locationCombo));
        profile.setFolder(comboText(folderCombo));
        profile.setProjects(List.copyOf(projectsEditor.tags()));
        profile.setDescription(descriptionArea.getText().strip());

        // A null combo value counts as inherit. ON gives TRUE, OFF gives FALSE, and anything else
        // gives null.
        profile.setAutoCommit(switch (autoCommitCombo.getValue() == null ? AUTO_COMMIT_INHERIT : autoCommitCombo.getValue()) {
            case AUTO_COMMIT_ON -> Boolean.TRUE;
            case AUTO_COMMIT_OFF -> Boolean.FALSE;
            default -> null;
        });
        // number() turns empty or non-integer text into null: " 500 " gives 500, "abc" gives null.
        profile.setFetchSize(number(fetchSizeField));
        profile.setQueryTimeoutSeconds(number(queryTimeoutField));
        profile.setPoolMaximumSize(number(poolSizeField));

        profile.setMetadataStrategy(metadataStrategy());
        profile.setDefaultCatalog(catalogField.getText().strip());
        profile.setDefaultSchema(schemaField.getText().strip());
        profile.setBootstrapSql(bootstrapArea.getText().strip());
        profile.setProperties(propertiesEditor.properties());
    }

    /**
     * Maps the combo text back to a MetadataStrategy by display name. The inherit text, no
     * selection, or a name that matches no strategy all give null.
     */
    private MetadataStrategy metadataStrategy() {
        String chosen = metadataStrategyCombo.getValue();
        if (chosen == null || METADATA_INHERIT.equals(chosen)) {
            return null;
        }
        for (MetadataStrategy strategy : MetadataStrategy.values()) {
            if (strategy.displayName().equals(chosen)) {
                return strategy;
            }
        }
        return null;
    }

    /** The profile as it currently stands, including unsaved widget values. */
    private ConnectionProfile currentProfile() {
        // Writes the widgets into profile first so the test sees unsaved edits, then works on a
        // copy of it.
        applyToProfile();
        ConnectionProfile candidate = profile.copy();
        // applyToProfile has just stored an empty password when saving is off, so the typed one
        // has to be set again on the candidate.
        if (!savePasswordCheck.isSelected()) {
            // Test with what was typed even when it is not going to be saved.
            candidate.setPassword(passwordField.getText());
        }
        return candidate;
    }

    // ============================================================================
    // The URL
    // ============================================================================

    private void onDriverSelected(DriverDefinition previous, DriverDefinition selected) {
        // A cleared selection leaves every field as it is.
        if (selected == null) {
            return;
        }

        // Only overwrite what the user has not edited. A driver class typed by
        // hand belongs to someone who knows what they are doing.
        boolean classIsDefault = driverClassField.getText().isBlank()
                || previous != null && driverClassField.getText().equals(previous.driverClassName());
        // Example: the previous driver's class is X and the field holds X, so the new driver's
        // class replaces it. A field holding a typed Y is kept.
        if (classIsDefault) {
            driverClassField.setText(selected.driverClassName());
        }

        // The same rule applies to the port: text that is blank, or equal to the previous driver's
        // default port, is replaced. With a previous default of 1000 and field text "1000",
        // choosing a driver whose default is 2000 gives "2000". A default of 0 or less gives an
        // empty field.
        if (portField.getText().isBlank()
                || previous != null && portField.getText().equals(String.valueOf(previous.defaultPort()))) {
            portField.setText(selected.defaultPort() > 0 ? String.valueOf(selected.defaultPort()) : "");
        }
        // Server drivers get localhost only while the host is still blank; embedded drivers get no
        // host.
        if (hostField.getText().isBlank() && !selected.embedded()) {
            hostField.setText("localhost");
        }

        // The URL is rebuilt after the port and host defaults above, so it uses them, and the jar
        // hint then reflects the new driver.
        applyDriverLayout(selected);
        regenerateUrl();
        updateEffectiveJars();
    }

    /**
     * Shows exactly the fields the selected driver uses. Embedded databases
     * get a file picker instead of server and port, and on z/OS the middle
     * field is not a database at all.
     */
    private void applyDriverLayout(DriverDefinition definition) {
        // No driver counts as not embedded. The server row is then hidden and the database row
        // labelled Database.
        boolean embedded = definition != null && definition.embedded();
        if (serverRow != null) {
            // Shown only once a driver is selected.
            serverRow.setVisible(definition != null && !embedded);
        }
        if (databaseRow != null) {
            databaseRow.setText(databaseLabelFor(definition, embedded));
        }
        // setManaged(false) also frees the button's space in the row instead of only hiding it.
        if (browseFileButton != null) {
            browseFileButton.setVisible(embedded);
            browseFileButton.setManaged(embedded);
        }
    }

    /**
     * Embedded is checked first, so an embedded driver always gets the file label whatever its id.
     */
    private static String databaseLabelFor(DriverDefinition definition, boolean embedded) {
        if (embedded) {
            return "Database file";
        }
        // On z/OS the middle part of the URL is a location, not a database.
        if (definition != null && "db2-zos".equals(definition.id())) {
            return "Location";
        }
        return "Database";
    }

    /**
     * Manual mode makes the URL the only editable source and disables the part fields and the file
     * button. Automatic mode does the reverse and leaves the URL read-only.
     */
    private void applyUrlMode() {
        boolean manual = manualUrlCheck.isSelected();
        urlField.setEditable(manual);
        hostField.setDisable(manual);
        portField.setDisable(manual);
        databaseField.setDisable(manual);
        if (browseFileButton != null) {
            browseFileButton.setDisable(manual);
        }
    }

    /**
     * Rebuilds the URL from the part fields through definition.buildUrl. Example: an empty or
     * non-numeric port text uses the driver's default port instead.
     */
    private void regenerateUrl() {
        DriverDefinition definition = driverCombo.getValue();
        if (synchronisingUrl || manualUrlCheck.isSelected() || definition == null) {
            return;
        }
        // The flag is cleared in finally, so a failing buildUrl does not leave URL generation
        // switched off for good.
        synchronisingUrl = true;
        try {
            int port = parsePort(portField.getText(), definition.defaultPort());
            urlField.setText(definition.buildUrl(hostField.getText().strip(), port, databaseField.getText().strip()));
        } finally {
            synchronisingUrl = false;
        }
    }

    /**
     * Shows parsed URL parts in the fields. The port is the parsed one if above zero, else the
     * driver's default if above zero, else empty. The guard keeps the three setText calls from
     * each rebuilding the URL.
     */
    private void applyParts(JdbcUrlTemplate.UrlParts parts, DriverDefinition definition) {
        synchronisingUrl = true;
        try {
            hostField.setText(parts.host());
            portField.setText(parts.port() > 0 ? String.valueOf(parts.port())
                    : definition.defaultPort() > 0 ? String.valueOf(definition.defaultPort()) : "");
            databaseField.setText(parts.database());
        } finally {
            synchronisingUrl = false;
        }
    }

    /**
     * Cancelling the chooser returns null and leaves the field alone. A chosen file goes in as an
     * absolute path, which rebuilds the URL through the field's listener.
     */
    private void chooseDatabaseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select database file");
        File chosen = chooser.showOpenDialog(pane().getScene().getWindow());
        if (chosen != null) {
            databaseField.setText(chosen.getAbsolutePath());
        }
    }

    // ============================================================================
    // Driver detection and download
    // ============================================================================

    private void detectDriverClass() {
        // There must be jars to inspect: the connection's own or, failing those, the driver
        // definition's.
        List<String> jars = effectiveJars();
        if (jars.isEmpty()) {
            showStatus("Add the driver jars first, or press \"Download driver\".", false);
            return;
        }
        // The URL is read here on the JavaFX thread; the background task uses only this string and
        // the jar list, not the widgets.
        String url = urlField.getText().strip();
        showStatus("Inspecting driver files…", true);

        // Both searches run off the UI thread. applyDetection receives the pair on the JavaFX
        // thread, and a failure shows its message, with String.valueOf keeping a null message from
        // throwing.
        TaskHandle<DetectionResult> handle = ui.tasks().submit("Detect driver class", () -> {
            List<String> candidates = driverLoader.discoverDriverClasses(jars);
            // The URL settles it: the right driver is the one that accepts it.
            String accepting = driverLoader.findDriverAccepting(url, jars).orElse(null);
            return new DetectionResult(candidates, accepting);
        });
        FxTasks.onFx(handle.future(), this::applyDetection,
                error -> showStatus(String.valueOf(error.getMessage()), false));
    }

    /**
     * Chooses the class in this order: when no candidate is found it reports a failure; next comes
     * the class that accepted the URL, then a single candidate with a warning; otherwise the user
     * picks from all candidates, with the first preselected.
     */
    private void applyDetection(DetectionResult result) {
        if (result.candidates().isEmpty()) {
            showStatus("No JDBC driver class was found in these jars. Check that they are "
                    + "the driver, not its documentation or sources.", false);
            return;
        }
        if (result.acceptingUrl() != null) {
            driverClassField.setText(result.acceptingUrl());
            showStatus("Using " + result.acceptingUrl() + " — it accepts this URL.", true);
            return;
        }
        if (result.candidates().size() == 1) {
            String only = result.candidates().get(0);
            driverClassField.setText(only);
            showStatus("Found driver class " + only + ". It did not confirm the URL, so "
                    + "check the URL format for this driver.", true);
            return;
        }
        // Dismissing this chooser leaves the class field unchanged.
        ChoiceDialog<String> chooser = new ChoiceDialog<>(result.candidates().get(0), result.candidates());
        chooser.setTitle("Driver class");
        chooser.setHeaderText("These jars contain several JDBC drivers.");
        chooser.setContentText("Driver class:");
        chooser.initOwner(pane().getScene().getWindow());
        ui.themes().apply(chooser.getDialogPane());
        chooser.showAndWait().ifPresent(chosen -> {
            driverClassField.setText(chosen);
            showStatus("Using " + chosen, true);
        });
    }

    /** Jars on the dialog win; then the driver definition; then nothing. */
    private List<String> effectiveJars() {
        // The dialog's own jars win, then the selected driver's jars; with no driver the result is
        // an empty list.
        if (!jarEditor.paths().isEmpty()) {
            return List.copyOf(jarEditor.paths());
        }
        DriverDefinition definition = driverCombo.getValue();
        return definition == null ? List.of() : definition.jarPaths();
    }

    /** Says plainly where the jars will come from. */
    private void updateEffectiveJars() {
        // Download is possible only with a driver that reports isDownloadable. The label then
        // states one of four cases: the connection's own jars with their count, inherited jars by
        // path, a built-in driver, or nothing registered.
        DriverDefinition definition = driverCombo.getValue();
        downloadButton.setDisable(definition == null || !definition.isDownloadable());
        if (!jarEditor.paths().isEmpty()) {
            effectiveJarsLabel.setText("This connection uses " + jarEditor.paths().size()
                    + " jar(s) of its own, overriding the driver definition.");
            return;
        }
        List<String> inherited = definition == null ? List.of() : definition.jarPaths();
        if (!inherited.isEmpty()) {
            effectiveJarsLabel.setText("This connection will use the driver definition's jars: "
                    + String.join(", ", inherited));
        } else if (definition != null && definition.builtIn()) {
            effectiveJarsLabel.setText("This driver is bundled with the application; nothing to download.");
        } else {
            effectiveJarsLabel.setText(
                    "No driver files registered yet. Use \"Download driver\", or add a jar below.");
        }
    }

    /**
     * Needs a selected driver with download coordinates. Otherwise it explains why in the status,
     * adding the driver's website when it has one.
     */
    private void downloadDriver() {
        DriverDefinition definition = driverCombo.getValue();
        if (definition == null) {
            showStatus("Select a driver first.", false);
            return;
        }
        if (!definition.isDownloadable()) {
            String site = definition.website();
            showStatus("This driver has no download coordinates. Add its jar manually"
                    + (site.isBlank() ? "." : " — see " + site), false);
            return;
        }

        // One directory per driver id.
        Path target = ui.application().paths().drivers().resolve(definition.id());
        // The button stays disabled until the task ends. On failure it is re-enabled below; on
        // success updateEffectiveJars sets it from the reselected definition.
        downloadButton.setDisable(true);
        showStatus("Starting download…", true);

        // The progress callback runs on the worker thread, so each message is handed to the JavaFX
        // thread before it reaches the status line.
        TaskHandle<List<Path>> handle = ui.tasks().submit("Download " + definition.name(), () ->
                downloader.download(definition, target,
                        (message, fraction) -> FxTasks.runOnFx(() -> showStatus(message, true))));
        // On success the jar paths are saved on the driver definition in the registry, not in this
        // connection's own jar list.
        FxTasks.onFx(handle.future(), jars -> {
            List<String> paths = jars.stream().map(Path::toString).toList();
            // Registered on the definition, so every connection using this driver finds it.
            drivers.save(definition.withJarPaths(paths));
            reselectDriver(definition.id());
            showStatus("Driver ready — " + paths.size() + " jar(s) in " + target, true);
        }, error -> {
            downloadButton.setDisable(false);
            showStatus(String.valueOf(error.getMessage()), false);
        });
    }

    /**
     * Reloads the combo from the registry and selects the same id again, so the combo holds what
     * the registry now has for that driver before the hint is refreshed.
     */
    private void reselectDriver(String driverId) {
        driverCombo.getItems().setAll(drivers.all());
        drivers.find(driverId).ifPresent(driverCombo::setValue);
        updateEffectiveJars();
    }

    // ============================================================================
    // Test
    // ============================================================================

    private void testConnection() {
        // The test uses currentProfile, so it sees every unsaved widget value. A blank URL stops
        // before any task is started.
        ConnectionProfile candidate = currentProfile();
        if (Strings.isBlank(candidate.getUrl())) {
            showStatus("Enter a JDBC URL first.", false);
            return;
        }

        // Test stays disabled while a test runs and is enabled again on both the result path and
        // the error path.
        setButtonDisabled(TEST, true);
        showStatus("Connecting…", true);

        TaskHandle<ConnectionManager.ConnectionTestResult> handle = ui.tasks()
                .submit("Test connection", () -> connections.test(candidate));
        FxTasks.onFx(handle.future(), result -> {
            setButtonDisabled(TEST, false);
            // A completed test can still fail, and its message then shows as a failure. An
            // exception from the task shows its own message instead.
            if (result.successful()) {
                showStatus("Connected to " + result.info().displayName()
                        + " using " + result.info().driverDisplayName()
                        + " in " + HumanReadable.duration(result.elapsed()), true);
            } else {
                showStatus(result.message(), false);
            }
        }, error -> {
            setButtonDisabled(TEST, false);
            showStatus(String.valueOf(error.getMessage()), false);
        });
    }

    private void showStatus(String message, boolean success) {
        if (success) {
            statusLabel.showSuccess(message);
        } else {
            statusLabel.showFailure(message);
        }
    }

    /**
     * The name must be filled, the URL must be non-blank and a driver must be chosen. The last two
     * checks are tied to the text and value properties they read.
     */
    private void registerValidation() {
        validation().require(nameField, "Connection name is required");
        validation().check(urlField, () -> !urlField.getText().isBlank(),
                "JDBC URL is required", urlField.textProperty());
        validation().check(driverCombo, () -> driverCombo.getValue() != null,
                "Select a driver", driverCombo.valueProperty());
    }

    // ============================================================================
    // Small helpers
    // ============================================================================

    private static Tab tab(String title, Node content) {
        Tab tab = new Tab(title, content);
        tab.setClosable(false);
        return tab;
    }

    /** Wraps a form in a scroll pane that fits its width. */
    private static Node scrollable(Node content) {
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("form-scroll");
        scroll.setPadding(new Insets(10));
        return scroll;
    }

    /**
     * Inverse of number(): null becomes empty text.
     */
    private static String text(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Empty text, non-integer text and numbers outside the int range all give null, meaning
     * inherit. Surrounding spaces are ignored.
     */
    private static Integer number(TextField field) {
        String value = field.getText().strip();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Blank or unparsable text gives the fallback, which regenerateUrl passes as the driver's
     * default port. " 2000 " gives 2000.
     */
    private static int parsePort(String value, int fallback) {
        try {
            return value.isBlank() ? fallback : Integer.parseInt(value.strip());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String comboText(ComboBox<String> combo) {
        // An editable combo holds what was typed in the editor, which is not
        // necessarily pushed into the value until focus moves.
        String typed = combo.getEditor().getText();
        // Typed text wins when it is not blank. Otherwise the result is the selected value,
        // stripped, or empty when there is none.
        if (Strings.isNotBlank(typed)) {
            return typed.strip();
        }
        return combo.getValue() == null ? "" : combo.getValue().strip();
    }

    /**
     * acceptingUrl holds the class name that accepted the URL, or null when none did;
     * applyDetection puts it in the class field.
     */
    private record DetectionResult(List<String> candidates, String acceptingUrl) {
    }

    /** Shows an environment with its colour swatch. */
    private static final class EnvironmentCell extends ListCell<Environment> {
        /**
         * Cells are reused, so an empty cell clears both text and swatch. A colour string that
         * Color.web cannot parse falls back to grey.
         */
        @Override
        protected void updateItem(Environment environment, boolean empty) {
            super.updateItem(environment, empty);
            if (empty || environment == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            Circle swatch = new Circle(5);
            try {
                swatch.setFill(Color.web(environment.color()));
            } catch (IllegalArgumentException e) {
                swatch.setFill(Color.GRAY);
            }
            setGraphic(swatch);
            setText(environment.name());
        }
    }

    /** A wrapping label styled as a form hint. */
    private static final class WrappedHint extends Label {
        /**
         * Gives the text the form-hint style class and turns on wrapping.
         */
        WrappedHint(String text) {
            super(text);
            getStyleClass().add("form-hint");
            setWrapText(true);
        }
    }
}
