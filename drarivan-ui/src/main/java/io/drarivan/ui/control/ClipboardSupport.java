package io.drarivan.ui.control;

import java.util.List;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Puts text on the system clipboard, for every Copy entry of the application: the grid, the tree,
 * the message areas and the dialogs.
 *
 * <p>Must be called on the FX thread, as the system clipboard is only reachable from there.
 */
public final class ClipboardSupport {

    private static final String CELL_SEPARATOR = "\t";
    private static final String LINE_SEPARATOR = "\n";

    private ClipboardSupport() {
    }

    /**
     * Replaces the clipboard's content with {@code text}.
     *
     * @param text the text to copy; {@code ""} is copied as an empty value (the grid copies NULL
     *     that way), and {@code null} is treated the same
     */
    public static void copy(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text == null ? "" : text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Copies rows as a spreadsheet does: one line per row, the values separated by tabs, so they
     * paste into a spreadsheet cell by cell and read back through {@code TabularText}.
     *
     * @param headers the column names written as the first line, or {@code null} for none
     * @param rows the values, row by row
     */
    public static void copyTable(List<String> headers, List<List<String>> rows) {
        StringBuilder text = new StringBuilder();
        if (headers != null) {
            appendLine(text, headers);
        }
        for (List<String> row : rows) {
            appendLine(text, row);
        }
        copy(text.toString());
    }

    /** Each line ends with a line break, the last one included, as spreadsheets write them. */
    private static void appendLine(StringBuilder text, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                text.append(CELL_SEPARATOR);
            }
            text.append(cell(values.get(i)));
        }
        text.append(LINE_SEPARATOR);
    }

    /**
     * A value holding a tab, a line break or a quote is quoted, with its quotes doubled, so it
     * stays one cell; every other value is written as it is. A null is written as an empty cell.
     */
    private static String cell(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf('\t') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0
                && value.indexOf('"') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
