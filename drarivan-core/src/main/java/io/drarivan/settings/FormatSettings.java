package io.drarivan.settings;

/** SQL formatting options; the section is kept in the document though it holds no option yet. */
public class FormatSettings {

    public FormatSettings() {
    }
}
