package io.drarivan.export;

import io.drarivan.database.exec.ColumnDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * {@code .xlsx} output through <b>SXSSF</b>, the streaming form of Apache POI. A export can be a
 * million rows; SXSSF keeps only a {@value #WINDOW}-row window in memory and spills the rest to a
 * temporary file as it goes.
 *
 * <p>Excel's own ceiling is 1,048,576 rows per sheet. Rows past it are dropped, and
 * {@link #hitSheetLimit()} tells whether that happened.
 */
public final class ExcelExportSink implements ExportSink {
    /** Excel's hard limit on rows in one sheet — the header row takes one of them. */
    private static final int MAX_ROWS_PER_SHEET = 1_048_575;

    /**
     * Rows held in memory; once a row leaves this window it is written to the temporary file and
     * can no longer be changed.
     */
    private static final int WINDOW = 500;

    private final Path file;
    private final SXSSFWorkbook workbook;

    private final CellStyle headerStyle;
    private final CellStyle dateStyle;
    private final CellStyle timestampStyle;
    private Sheet sheet;
    private List<ColumnDescriptor> columns = List.of();
    private int rowIndex;

    public ExcelExportSink(Path file) {
        this.file = file;
        // Styles are created once and shared by every cell, because a workbook can hold only a
        // limited number of cell styles.
        this.workbook = new SXSSFWorkbook(WINDOW);

        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle = workbook.createCellStyle();
        headerStyle.setFont(bold);

        dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));

        timestampStyle = workbook.createCellStyle();
        timestampStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
    }

    @Override
    public void startTable(String table, List<ColumnDescriptor> columns) {
        // A name longer than 31 characters keeps its last 31, so a long schema prefix is cut
        // before the table name is.
        this.columns = columns;
        // Sheet names are limited to 31 characters and a small set of punctuation.
        sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
            table.length() > 31 ? table.substring(table.length() - 31) : table));
        // The counter restarts for every sheet, so the row limit and hitSheetLimit() apply to the
        // current sheet only.
        rowIndex = 0;

        Row header = sheet.createRow(rowIndex++);
        for (int i = 0; i < columns.size(); i++) {
            Cell cell = header.createCell(i);
            cell.setCellValue(columns.get(i).label());
            cell.setCellStyle(headerStyle);
        }
        // Freezes the header row only: no columns, one row.
        sheet.createFreezePane(0, 1);
    }

    @Override
    public void writeRow(Object[] values) {
        // Rows past the sheet limit are dropped; the caller can ask whether that happened.
        if (rowIndex > MAX_ROWS_PER_SHEET) return;

        // The check above lets rowIndex reach 1,048,575, the last index of a 1,048,576-row sheet,
        // so the header plus 1,048,575 data rows fit.
        Row row = sheet.createRow(rowIndex++);
        for (int i = 0; i < values.length; i++) {
            write(row.createCell(i), values[i]);
        }
    }

    /**
     * True once rowIndex has passed 1,048,575, for the current sheet only.
     */
    public boolean hitSheetLimit() {
        return rowIndex > MAX_ROWS_PER_SHEET;
    }

    /**
     * Nothing to finish per sheet; the workbook reaches disk only in close().
     */
    @Override
    public void endTable() {}

    @Override
    public Path file() { return file; }

    @Override
    public void close() throws IOException {
        try {
            // The export folder may not exist yet.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
        } finally {
            // SXSSF keeps temp files on disk; dispose() removes them.
            workbook.dispose();
            // dispose() and close() run even when write fails, so the temporary files do not stay
            // behind.
            workbook.close();
        }
    }

    private void write(Cell cell, Object value) {
        switch (value) {
            case null -> cell.setBlank();

            // 15 significant digits is all a double can hold; anything beyond is fiction.
            case BigDecimal decimal when decimal.precision() <= 15 -> cell.setCellValue(decimal.doubleValue());
            // Decimals wider than 15 digits are written as plain text, never in exponent notation.
            // For example, 12345678901234567 has precision 17 and becomes text. The guarded case
            // above must stay ahead of this one and ahead of Number.
            case BigDecimal decimal -> cell.setCellValue(decimal.toPlainString());
            case Number number -> cell.setCellValue(number.doubleValue());
            case Boolean flag -> cell.setCellValue(flag);

            // Cells carry their own date type; leaving them as strings makes every column unsortable.
            case Date date -> { cell.setCellValue(date.toLocalDate()); cell.setCellStyle(dateStyle); }
            case Timestamp timestamp -> { cell.setCellValue(timestamp.toLocalDateTime()); cell.setCellStyle(timestampStyle); }
            case LocalDate date -> { cell.setCellValue(date); cell.setCellStyle(dateStyle); }
            case LocalDateTime moment -> { cell.setCellValue(moment); cell.setCellStyle(timestampStyle); }
            // Everything else, including java.sql.Time, goes out as text.
            default -> cell.setCellValue(String.valueOf(value));
        }
    }
}
