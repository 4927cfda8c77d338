/*
 * Holds result-grid display and fetch options. Numeric setters clamp into fixed ranges, the two
 * text setters map null to an empty string, and booleans are stored as given. All field defaults
 * lie inside the setters' ranges, for example a page size of 200 in 10–100000.
 */
package io.drarivan.settings;

public class GridSettings {

    private String fontFamily = "";
    private int fontSize = 12;
    private int pageSize = 200;
    private int fetchSize = 500;
    private int maxCellLength = 4000;
    private String nullText = "[NULL]";
    private boolean showRowNumbers = true;
    private boolean alternateRowColors = true;
    private boolean autoFitColumnWidth = true;
    private int maxColumnWidth = 400;
    private boolean confirmRowDeletion = true;
    private boolean markPendingChanges = true;

    public GridSettings() {
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily == null ? "" : fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // Clamped to 8–32, a lower ceiling than the editor font's 40, so 36 becomes 32.
        this.fontSize = Math.clamp(fontSize, 8, 32);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Clamped to 10–100000, so 5 becomes 10. Nothing here relates it to fetchSize.
        this.pageSize = Math.clamp(pageSize, 10, 100000);
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        // Clamped to 1–100000, so 0 or any negative value becomes 1.
        this.fetchSize = Math.clamp(fetchSize, 1, 100000);
    }

    public int getMaxCellLength() {
        return maxCellLength;
    }

    public void setMaxCellLength(int maxCellLength) {
        // Clamped to 32–1000000, so 10 becomes 32.
        this.maxCellLength = Math.clamp(maxCellLength, 32, 1000000);
    }

    public String getNullText() {
        return nullText;
    }

    public void setNullText(String nullText) {
        // Null becomes "", not the "[NULL]" default. Passing null therefore leaves empty text
        // rather than restoring the initial value.
        this.nullText = nullText == null ? "" : nullText;
    }

    public boolean isShowRowNumbers() {
        return showRowNumbers;
    }

    public void setShowRowNumbers(boolean showRowNumbers) {
        this.showRowNumbers = showRowNumbers;
    }

    public boolean isAlternateRowColors() {
        return alternateRowColors;
    }

    public void setAlternateRowColors(boolean alternateRowColors) {
        this.alternateRowColors = alternateRowColors;
    }

    public boolean isAutoFitColumnWidth() {
        return autoFitColumnWidth;
    }

    public void setAutoFitColumnWidth(boolean autoFitColumnWidth) {
        this.autoFitColumnWidth = autoFitColumnWidth;
    }

    public int getMaxColumnWidth() {
        return maxColumnWidth;
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        // Clamped to 40–4000, so 20 becomes 40 and 5000 becomes 4000.
        this.maxColumnWidth = Math.clamp(maxColumnWidth, 40, 4000);
    }

    public boolean isConfirmRowDeletion() {
        return confirmRowDeletion;
    }

    public void setConfirmRowDeletion(boolean confirmRowDeletion) {
        this.confirmRowDeletion = confirmRowDeletion;
    }

    public boolean isMarkPendingChanges() {
        return markPendingChanges;
    }

    public void setMarkPendingChanges(boolean markPendingChanges) {
        this.markPendingChanges = markPendingChanges;
    }
}
