/*
 * Aggregates the eight settings sections into the one object that is loaded, saved and shared as a
 * whole. Every field starts as a fresh default, and every setter turns null into a new default, so
 * no getter returns null. A non-null argument is stored by reference, not copied.
 */
package io.drarivan.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Settings {

    private GeneralSettings general = new GeneralSettings();
    private EditorSettings editor = new EditorSettings();
    private GridSettings grid = new GridSettings();
    private FormatSettings format = new FormatSettings();
    private ExportSettings export = new ExportSettings();
    private ImportSettings dataImport = new ImportSettings();
    private ConnectionSettings connection = new ConnectionSettings();
    private KeymapSettings keymap = new KeymapSettings();

    public Settings() {
    }

    public GeneralSettings getGeneral() {
        return general;
    }

    public void setGeneral(GeneralSettings general) {
        this.general = general == null ? new GeneralSettings() : general;
    }

    public EditorSettings getEditor() {
        return editor;
    }

    public void setEditor(EditorSettings editor) {
        this.editor = editor == null ? new EditorSettings() : editor;
    }

    public GridSettings getGrid() {
        return grid;
    }

    public void setGrid(GridSettings grid) {
        this.grid = grid == null ? new GridSettings() : grid;
    }

    public FormatSettings getFormat() {
        return format;
    }

    public void setFormat(FormatSettings format) {
        this.format = format == null ? new FormatSettings() : format;
    }

    public ExportSettings getExport() {
        return export;
    }

    public void setExport(ExportSettings export) {
        this.export = export == null ? new ExportSettings() : export;
    }

    /**
     * Serialized under the key "import" instead of the default "dataImport". Both accessors carry
     * the same annotation, so reading and writing use one key.
     */
    @JsonProperty("import")
    public ImportSettings getDataImport() {
        return dataImport;
    }

    @JsonProperty("import")
    public void setDataImport(ImportSettings dataImport) {
        this.dataImport = dataImport == null ? new ImportSettings() : dataImport;
    }

    public ConnectionSettings getConnection() {
        return connection;
    }

    public void setConnection(ConnectionSettings connection) {
        this.connection = connection == null ? new ConnectionSettings() : connection;
    }

    public KeymapSettings getKeymap() {
        return keymap;
    }

    public void setKeymap(KeymapSettings keymap) {
        this.keymap = keymap == null ? new KeymapSettings() : keymap;
    }
}
