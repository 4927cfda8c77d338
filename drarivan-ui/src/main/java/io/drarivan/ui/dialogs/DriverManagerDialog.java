/*
 * Runs the driver manager, with the registry's driver definitions in a list on the left, an edit
 * form for the selected one on the right and a status line below. Selecting a list item calls
 * showDefinition, which fills the form and records the item in selected. New, Delete and Save
 * driver change the registry, as does a successful download, and each then calls refresh. refresh
 * reloads the list and reselects the entry by id, so the selection listener refills the form.
 * Downloads run as background tasks through the UI task service. The downloading set of ids keeps
 * the download button disabled for a definition while its download runs, even after the user
 * switches away and back. Saving and downloading also ask the driver loader to invalidate the
 * affected jar paths.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.concurrent.TaskHandle;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.dialect.DatabaseFamily;
import io.drarivan.database.driver.DriverDefinition;
import io.drarivan.database.driver.DriverDownloader;
import io.drarivan.database.driver.DriverLoader;
import io.drarivan.database.driver.DriverRegistry;
import io.drarivan.ui.UiContext;
import io.drarivan.ui.control.FxTasks;
import io.drarivan.ui.control.MessageArea;
import io.drarivan.ui.control.PathListEditor;
import io.drarivan.utils.Strings;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Lists the known driver definitions and lets the user edit them, download them or register
 * additional jars.
 */
public final class DriverManagerDialog extends AbstractDialog<Void> {

  private final UiContext ui;
  private final DriverRegistry registry;
  private final DriverLoader driverLoader;
  private final DriverDownloader downloader;
  private final AppPaths paths;

  /**
   * A field rather than a local, because showDefinition and downloadDriver both change whether it
   * is disabled.
   */
  private final Button downloadButton = new Button("Download from Maven Central");
  private final ObservableList<DriverDefinition> definitions = FXCollections.observableArrayList();
  private final ListView<DriverDefinition> list = new ListView<>(definitions);
  private final TextField idField = new TextField();
  private final TextField nameField = new TextField();
  private final TextField driverClassField = new TextField();
  private final TextField urlTemplateField = new TextField();
  private final TextField portField = new TextField();
  private final CheckBox embeddedCheck = new CheckBox("Embedded (file or in-process database)");
  private final PathListEditor jarEditor =
      new PathListEditor("Select driver jars", "JAR files", "*.jar");
  private final MessageArea statusLabel = new MessageArea();
  /**
   * Holds the ids of definitions whose download is still running. Each recalculation of the
   * download button's disabled state reads it.
   */
  private final Set<String> downloading = new HashSet<>();

  /**
   * Holds the definition shown in the form, or null. Only showDefinition sets it, and the delete,
   * save and download handlers read it.
   */
  private DriverDefinition selected;

  public DriverManagerDialog(UiContext ui) {
    super("Driver Manager");
    this.ui = ui;
    // The three driver services are looked up once from the application, while the form controls
    // are only laid out later in buildContent.
    this.registry = ui.application().require(DriverRegistry.class);
    this.driverLoader = ui.application().require(DriverLoader.class);
    this.downloader = ui.application().require(DriverDownloader.class);
    this.paths = ui.application().paths();
  }

  @Override
  protected List<ButtonType> buildButtons() {
    return List.of(ButtonType.CLOSE);
  }

  @Override
  protected ButtonType confirmButton() {
    // No confirm button is named and only Close is offered. Edits are stored through the form's
    // Save driver button, not when the dialog closes.
    return null;
  }

  @Override
  protected Void buildResult(ButtonType button) {
    return null;
  }

  @Override
  protected Node buildContent() {
    setPreferredSize(860, 560);
    setHeader(
        "Drivers shipped with the application can be extended with your own jars. Definitions you add"
            + " appear in the connection dialog.");
    definitions.setAll(registry.all());
    list.setCellFactory(view -> new DriverCell());
    list.getSelectionModel()
        .selectedItemProperty()
        .addListener((observable, previous, current) -> showDefinition(current));
    list.setPrefWidth(240);

    Node listPanel = withListButtons();
    SplitPane split = new SplitPane(listPanel, buildForm());
    split.setDividerPositions(0.30);
    // The list panel keeps its width when the dialog resizes, so extra space goes to the form.
    SplitPane.setResizableWithParent(listPanel, Boolean.FALSE);

    statusLabel.getStyleClass().add("dialog-status");
    BorderPane content = new BorderPane(split);
    content.setBottom(statusLabel);
    BorderPane.setMargin(statusLabel, new Insets(8, 4, 0, 4));

    // The first definition is selected only after buildForm has laid out the form, so the listener
    // fills a finished form. With an empty registry nothing is selected and the form stays blank.
    if (!definitions.isEmpty()) {
      list.getSelectionModel().selectFirst();
    }
    return content;
  }

  private Node withListButtons() {
    Button add = new Button("New");
    add.setMaxWidth(Double.MAX_VALUE);
    add.setOnAction(event -> createDefinition());
    Button delete = new Button("Delete");
    delete.setMaxWidth(Double.MAX_VALUE);
    delete.setOnAction(event -> deleteSelected());
    HBox buttons = new HBox(6, add, delete);
    HBox.setHgrow(add, Priority.ALWAYS);
    HBox.setHgrow(delete, Priority.ALWAYS);
    buttons.setPadding(new Insets(6, 0, 0, 0));
    BorderPane panel = new BorderPane(list);
    panel.setBottom(buttons);
    return panel;
  }

  private Node buildForm() {
    // The id is shown but can't be edited, because applyChanges always reuses the selected
    // definition's id.
    idField.setDisable(true);
    urlTemplateField.setPromptText("jdbc:example://{host}:{port}/{database}");
    portField.setPrefColumnCount(8);
    Button detect = new Button("Detect");
    detect.setOnAction(event -> detectDriverClass());
    HBox driverClass = new HBox(6, driverClassField, detect);
    driverClass.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(driverClassField, Priority.ALWAYS);

    downloadButton.setOnAction(event -> downloadDriver());
    HBox jarActions = new HBox(6, downloadButton);
    jarActions.setAlignment(Pos.CENTER_LEFT);

    Button apply = new Button("Save driver");
    apply.setOnAction(event -> applyChanges());
    HBox actions = new HBox(6, apply);
    actions.setAlignment(Pos.CENTER_RIGHT);

    FormBuilder form = new FormBuilder();
    form.row("Id", idField);
    form.row("Name", nameField);
    form.row("Driver class", driverClass);
    form.row("URL template", urlTemplateField, "Tokens: {host}, {port}, {database}");
    form.row("Default port", portField);
    form.wide(embeddedCheck);
    form.section("Driver jars");
    form.wide(jarActions);
    form.wide(jarEditor);
    form.wide(actions);

    ScrollPane scroll = new ScrollPane(form.build());
    scroll.setFitToWidth(true);
    scroll.setPadding(new Insets(10));
    return scroll;
  }

  private void showDefinition(DriverDefinition definition) {
    selected = definition;
    if (definition == null) {
      idField.clear();
      nameField.clear();
      driverClassField.clear();
      urlTemplateField.clear();
      portField.clear();
      embeddedCheck.setSelected(false);
      jarEditor.setPaths(List.of());
      return;
    }
    idField.setText(definition.id());
    nameField.setText(definition.name());
    driverClassField.setText(definition.driverClassName());
    urlTemplateField.setText(definition.urlTemplate());
    // A port of zero or less shows as an empty field, and parsePort turns an empty field back into
    // 0 on save.
    portField.setText(definition.defaultPort() > 0 ? String.valueOf(definition.defaultPort()) : "");
    embeddedCheck.setSelected(definition.embedded());
    jarEditor.setPaths(definition.jarPaths());
    // The button is disabled when the definition has no download coordinates or its download is
    // still listed in downloading.
    downloadButton.setDisable(!definition.isDownloadable() || downloading.contains(definition.id()));
    // Clears any leftover success or failure styling so the hint below looks neutral.
    statusLabel.getStyleClass().removeAll("status-success", "status-failure");
    // The shipped-driver hint comes first. The missing-jars hint only shows for custom definitions
    // that could be downloaded.
    if (definition.builtIn()) {
      statusLabel.setText("Shipped definition. Adding jars here overrides the bundled driver.");
    } else if (definition.jarPaths().isEmpty() && definition.isDownloadable()) {
      statusLabel.setText("No jars registered. Download them, or add them manually.");
    } else {
      statusLabel.setText("");
    }
  }

  private void createDefinition() {
    String id = uniqueId();
    DriverDefinition definition =
        DriverDefinition.builder(id, "New driver").family(DatabaseFamily.GENERIC).urlTemplate("jdbc:").build();
    registry.save(definition);
    refresh(id);
    nameField.requestFocus();
  }

  private void deleteSelected() {
    if (selected == null) {
      return;
    }
    // A false return means the registry kept the entry. The message assumes that only happens for
    // shipped drivers, and the entry is reselected to redisplay it. The status follows refresh,
    // whose selection change shows the definition's own hint.
    if (!registry.remove(selected.id())) {
      refresh(selected.id());
      showStatus("Shipped drivers cannot be deleted. Clear their jars instead.", false);
      return;
    }
    // After a successful removal the first remaining definition is selected, or none if the list
    // is now empty.
    refresh(null);
    showStatus("Driver removed.", true);
  }

  private void applyChanges() {
    if (selected == null) {
      return;
    }
    // Only the name is required. A blank driver class or URL template is saved as an empty string.
    if (Strings.isBlank(nameField.getText())) {
      showStatus("The driver needs a name.", false);
      return;
    }
    // Family, built-in flag, Maven coordinates, default properties and website are not editable
    // here, so they are copied from the selected definition. The id is kept.
    DriverDefinition.Builder builder =
        DriverDefinition.builder(selected.id(), nameField.getText().strip());
    selected.defaultProperties().forEach(builder::property);
    DriverDefinition updated =
        builder
            .family(selected.family())
            .driverClass(driverClassField.getText().strip())
            .urlTemplate(urlTemplateField.getText().strip())
            .defaultPort(parsePort(portField.getText()))
            .embedded(embeddedCheck.isSelected())
            .builtIn(selected.builtIn())
            .jars(List.copyOf(jarEditor.paths()))
            .maven(selected.mavenCoordinates().toArray(String[]::new))
            .website(selected.website())
            .build();
    registry.save(updated);
    // The loader is told about the saved jar list, and refresh then shows the stored copy in the
    // form.
    driverLoader.invalidate(updated.jarPaths());
    refresh(updated.id());
    showStatus("Saved.", true);
  }

  private void downloadDriver() {
    if (selected == null) {
      return;
    }
    // Without Maven coordinates, the user is sent to the definition's website if it has one.
    if (!selected.isDownloadable()) {
      String site = selected.website();
      showStatus(
          "This driver has no download coordinates. Add its jar manually"
              + (site.isBlank() ? "." : " — see " + site),
          false);
      return;
    }
    // The selection is copied to a local because selected can change while the task runs, and all
    // completion work uses this copy.
    DriverDefinition definition = selected;
    // Files go into a per-driver folder under the drivers directory, such as <drivers>/custom1.
    Path target = paths.drivers().resolve(definition.id());
    downloadButton.setDisable(true);
    // The id is recorded before the task starts, so reselecting this definition mid-download keeps
    // the button disabled.
    downloading.add(definition.id());
    showStatus("Starting download…", true);
    TaskHandle<List<Path>> handle =
        ui.tasks()
            .submit(
                "Download " + definition.name(),
                () -> downloader.download(
                    definition,
                    target,
                    (message, fraction) -> FxTasks.runOnFx(() -> showStatus(message, true))));
    FxTasks.onFx(handle.future(),
        jars -> {
          downloading.remove(definition.id());
          // The button state is worked out for whatever is selected now, which may not be the
          // definition that just finished.
          downloadButton.setDisable(selected != null && downloading.contains(selected.id()));
          // Saves the captured definition with its jar paths replaced by the downloaded files as
          // strings, and the loader is then told about those paths.
          registry.save(definition.withJarPaths(jars.stream().map(Path::toString).toList()));
          driverLoader.invalidate(jars.stream().map(Path::toString).toList());
          refresh(definition.id());
          showStatus("Driver ready — " + jars.size() + " jar(s) in " + target, true);
        },
        error -> {
          downloading.remove(definition.id());
          downloadButton.setDisable(selected != null && downloading.contains(selected.id()));
          // String.valueOf lets a null exception message appear as the text "null" instead of
          // failing.
          showStatus(String.valueOf(error.getMessage()), false);
        });
  }

  private void detectDriverClass() {
    // Scans the jars now in the editor, whether saved or not, fills in the first declared driver
    // class and lists every name found in the status.
    List<String> declared = driverLoader.discoverDriverClasses(List.copyOf(jarEditor.paths()));
    if (declared.isEmpty()) {
      showStatus("No JDBC driver declaration found in the selected jars.", false);
      return;
    }
    driverClassField.setText(declared.get(0));
    showStatus("Found " + String.join(", ", declared), true);
  }

  /**
   * Replacing the items may change the selection, so the wanted entry is found again by id. If
   * that id is missing, no explicit selection is made.
   */
  private void refresh(String selectId) {
    definitions.setAll(registry.all());
    if (selectId == null) {
      list.getSelectionModel().selectFirst();
      return;
    }
    definitions.stream()
        .filter(definition -> definition.id().equals(selectId))
        .findFirst()
        .ifPresent(definition -> list.getSelectionModel().select(definition));
  }

  private String uniqueId() {
    String base = "custom";
    int suffix = 1;
    // Tries custom1, custom2 and so on, and returns the first id the registry doesn't know. With
    // custom1 and custom2 taken, it returns custom3.
    while (registry.find(base + suffix).isPresent()) {
      suffix++;
    }
    return base + suffix;
  }

  private void showStatus(String message, boolean success) {
    if (success) {
      statusLabel.showSuccess(message);
    } else {
      statusLabel.showFailure(message);
    }
  }

  private static int parsePort(String value) {
    try {
      // Blank or non-numeric input gives 0, which showDefinition then shows as no port. " 5432 "
      // gives 5432 and "abc" gives 0.
      return value.isBlank() ? 0 : Integer.parseInt(value.strip());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Shows the definition's name, plus the jar count when there are jars, for example "My driver
   * (2 jar)".
   */
  private static final class DriverCell extends ListCell<DriverDefinition> {
    @Override
    protected void updateItem(DriverDefinition definition, boolean empty) {
      super.updateItem(definition, empty);
      // Reused cells must clear their text when they become empty, or they would keep showing a
      // stale name.
      if (empty || definition == null) {
        setText(null);
      } else {
        int jars = definition.jarPaths().size();
        setText(jars == 0 ? definition.name() : definition.name() + "  (" + jars + " jar)");
      }
    }
  }
}
