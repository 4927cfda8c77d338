package io.drarivan.settings;

/** Data import options; the section is kept in the document though it holds no option yet. */
public class ImportSettings {

    public ImportSettings() {
    }
}
