package io.drarivan.query.template;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows pasted from a spreadsheet: a line per row, a tab between cells.
 *
 * <p>A cell the spreadsheet put in double quotes, because it holds a tab, a line break or a quote,
 * is read back without them, with {@code ""} as one quote.
 */
public final class TabularText {

    private TabularText() {
    }

    /** The rows of {@code text}, each its cells in order; rows may differ in width, blank lines are dropped. */
    public static List<List<String>> parse(String text) {
        List<List<String>> rows = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return rows;
        }
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        int index = 0;
        boolean cellStart = true;
        while (index < text.length()) {
            char c = text.charAt(index);
            if (cellStart && c == '"') {
                int end = closingQuote(text, index);
                if (end > 0) {
                    cell.append(text.substring(index + 1, end).replace("\"\"", "\""));
                    index = end + 1;
                    cellStart = false;
                    continue;
                }
            }
            cellStart = false;
            if (c == '\t') {
                row.add(cell.toString());
                cell.setLength(0);
                cellStart = true;
            } else if (c == '\n' || c == '\r') {
                row.add(cell.toString());
                addRow(rows, row);
                row = new ArrayList<>();
                cell.setLength(0);
                cellStart = true;
                // CRLF is one line break.
                if (c == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') {
                    index++;
                }
            } else {
                cell.append(c);
            }
            index++;
        }
        row.add(cell.toString());
        addRow(rows, row);
        return rows;
    }

    /**
     * The quote closing the quoted cell opened at {@code open}, when it is followed by the end of
     * the cell; {@code -1} when the cell is not quoted after all.
     */
    private static int closingQuote(String text, int open) {
        int index = open + 1;
        while (index < text.length()) {
            if (text.charAt(index) == '"') {
                if (index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    index += 2;
                    continue;
                }
                boolean endsCell = index + 1 == text.length() || "\t\r\n".indexOf(text.charAt(index + 1)) >= 0;
                return endsCell ? index : -1;
            }
            index++;
        }
        return -1;
    }

    private static void addRow(List<List<String>> rows, List<String> row) {
        // A line with nothing on it but tabs and spaces is no row of data.
        if (row.stream().anyMatch(cell -> !cell.isBlank())) {
            rows.add(row);
        }
    }
}
