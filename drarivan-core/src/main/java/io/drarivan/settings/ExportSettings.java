/*
 * Holds options for exporting result data, including CSV delimiter, quoting, header and
 * line-ending values. Only three setters adjust their input: quote mode and null text replace
 * null, and the row limit is floored at 0. Every other setter stores its argument unchanged, null
 * included.
 */
package io.drarivan.settings;

public class ExportSettings {

    /**
     * Declares only the four names. No behaviour is attached to them in this class.
     */
    public enum QuoteMode {
        MINIMAL, ALL, NON_NUMERIC, NONE
    }

    private String defaultFormat = "CSV";
    private String encoding = "UTF-8";

    private String csvDelimiter = ",";
    private String csvQuoteCharacter = "\"";
    private QuoteMode quoteMode = QuoteMode.MINIMAL;
    private boolean includeHeader = true;
    /**
     * The default is a single line feed, fixed rather than taken from the platform.
     */
    private String lineSeparator = "\n";

    /**
     * Empty by default, whereas GridSettings uses "[NULL]".
     */
    private String nullText = "";

    private String outputDirectory = "";
    private boolean openFileAfterExport = false;
    private int maxRows = 0;

    public ExportSettings() {
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(String defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCsvDelimiter() {
        return csvDelimiter;
    }

    public void setCsvDelimiter(String csvDelimiter) {
        // Held as a String and stored without checks, so an empty or multi-character value is
        // accepted. The same holds for the quote character.
        this.csvDelimiter = csvDelimiter;
    }

    public String getCsvQuoteCharacter() {
        return csvQuoteCharacter;
    }

    public void setCsvQuoteCharacter(String csvQuoteCharacter) {
        this.csvQuoteCharacter = csvQuoteCharacter;
    }

    public QuoteMode getQuoteMode() {
        return quoteMode;
    }

    public void setQuoteMode(QuoteMode quoteMode) {
        // Null resets to MINIMAL, the same value as the field default.
        this.quoteMode = quoteMode == null ? QuoteMode.MINIMAL : quoteMode;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public void setIncludeHeader(boolean includeHeader) {
        this.includeHeader = includeHeader;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getNullText() {
        return nullText;
    }

    public void setNullText(String nullText) {
        this.nullText = nullText == null ? "" : nullText;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public boolean isOpenFileAfterExport() {
        return openFileAfterExport;
    }

    public void setOpenFileAfterExport(boolean openFileAfterExport) {
        this.openFileAfterExport = openFileAfterExport;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        // Negative input becomes 0, so -5 gives 0. There is no upper bound.
        this.maxRows = Math.max(0, maxRows);
    }
}
