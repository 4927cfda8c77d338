/*
 * Holds SQL editor preferences together with a nested colour-override object. Numeric setters
 * clamp into fixed ranges, and the delimiter and colour setters replace missing input with a
 * default. The font family and boolean setters store their argument unchanged. Defaults come from
 * the field initializers and lie inside each setter's range.
 */
package io.drarivan.settings;

public class EditorSettings {

    private String fontFamily = "monospace";
    private int fontSize = 13;
    private int tabSize = 4;
    private boolean insertSpacesForTabs = true;

    private boolean showLineNumbers = true;
    private boolean highlightCurrentLine = true;
    private boolean highlightMatchingBrackets = true;
    private boolean wordWrap = false;
    private boolean showWhitespace = false;

    private boolean autoCompleteEnabled = true;
    private int autoCompleteDelayMillis = 250;
    private int autoCompleteMinimumChars = 1;
    private boolean upperCaseKeywords = true;

    private boolean autoSaveScripts = true;

    /** Statement delimiter; null or empty falls back to ";". */
    private String statementDelimiter = ";";

    /** Per-theme SQL token colour role overrides and grid cell role colours. */
    private SyntaxColorSettings colors = new SyntaxColorSettings();

    public EditorSettings() {
        /* populated with defaults above */
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        // Stored as given, null included. Unlike GridSettings.setFontFamily, there is no fallback
        // here.
        this.fontFamily = fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // Clamped to 8–40, so 6 becomes 8 and 48 becomes 40. The grid font setter caps at 32
        // instead.
        this.fontSize = Math.clamp(fontSize, 8, 40);
    }

    public int getTabSize() {
        return tabSize;
    }

    public void setTabSize(int tabSize) {
        // Clamped to 1–16, so 0 becomes 1 and 20 becomes 16.
        this.tabSize = Math.clamp(tabSize, 1, 16);
    }

    public boolean isInsertSpacesForTabs() {
        return insertSpacesForTabs;
    }

    public void setInsertSpacesForTabs(boolean insertSpacesForTabs) {
        this.insertSpacesForTabs = insertSpacesForTabs;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
    }

    public boolean isHighlightCurrentLine() {
        return highlightCurrentLine;
    }

    public void setHighlightCurrentLine(boolean highlightCurrentLine) {
        this.highlightCurrentLine = highlightCurrentLine;
    }

    public boolean isHighlightMatchingBrackets() {
        return highlightMatchingBrackets;
    }

    public void setHighlightMatchingBrackets(boolean highlightMatchingBrackets) {
        this.highlightMatchingBrackets = highlightMatchingBrackets;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    public boolean isShowWhitespace() {
        return showWhitespace;
    }

    public void setShowWhitespace(boolean showWhitespace) {
        this.showWhitespace = showWhitespace;
    }

    public boolean isAutoCompleteEnabled() {
        return autoCompleteEnabled;
    }

    public void setAutoCompleteEnabled(boolean autoCompleteEnabled) {
        this.autoCompleteEnabled = autoCompleteEnabled;
    }

    public int getAutoCompleteDelayMillis() {
        return autoCompleteDelayMillis;
    }

    public void setAutoCompleteDelayMillis(int autoCompleteDelayMillis) {
        // Clamped to 0–5000, so 10000 becomes 5000. Zero is accepted.
        this.autoCompleteDelayMillis = Math.clamp(autoCompleteDelayMillis, 0, 5000);
    }

    public int getAutoCompleteMinimumChars() {
        return autoCompleteMinimumChars;
    }

    public void setAutoCompleteMinimumChars(int autoCompleteMinimumChars) {
        // Clamped to 0–10, so a negative count becomes 0 and 12 becomes 10.
        this.autoCompleteMinimumChars = Math.clamp(autoCompleteMinimumChars, 0, 10);
    }

    public boolean isUpperCaseKeywords() {
        return upperCaseKeywords;
    }

    public void setUpperCaseKeywords(boolean upperCaseKeywords) {
        this.upperCaseKeywords = upperCaseKeywords;
    }

    public boolean isAutoSaveScripts() {
        return autoSaveScripts;
    }

    public void setAutoSaveScripts(boolean autoSaveScripts) {
        this.autoSaveScripts = autoSaveScripts;
    }

    public SyntaxColorSettings getColors() {
        return colors;
    }

    public void setColors(SyntaxColorSettings colors) {
        // Null is replaced by an empty SyntaxColorSettings, so getColors never returns null. A
        // non-null argument is kept by reference, not copied, so later changes to that object show
        // here.
        this.colors = colors == null ? new SyntaxColorSettings() : colors;
    }

    public String getStatementDelimiter() {
        return statementDelimiter;
    }

    public void setStatementDelimiter(String statementDelimiter) {
        // Only null and "" fall back. A whitespace-only delimiter such as a single space is kept,
        // because this uses isEmpty where ConnectionSettings uses isBlank.
        this.statementDelimiter = statementDelimiter == null || statementDelimiter.isEmpty() ? ";"
                : statementDelimiter;
    }
}
