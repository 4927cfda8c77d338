package io.drarivan.export;

import io.drarivan.database.exec.ColumnDescriptor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Where export rows go, one table at a time. The format ends here; the streaming/paging logic
 * does not care whether it is writing CSV, a SQL script or a spreadsheet sheet.
 *
 * <p>Rows are handed over one at a time as the result is read page by page (see
 * {@code ResultCursor}).
 */
public interface ExportSink extends AutoCloseable {
    /**
     * For each table the calls run startTable, then writeRow for every row, then endTable. close
     * runs once, after the last table.
     */
    void startTable(String table, List<ColumnDescriptor> columns) throws IOException;

    /**
     * The values follow the column order given to startTable.
     */
    void writeRow(Object[] values) throws IOException;

    void endTable() throws IOException;

    /**
     * Make what has been written reach disk. Called between pages, so a cancelled export keeps
     * the rows already written.
     */
    default void flush() throws IOException {}

    /** The file this sink writes to. */
    Path file();

    /** Finishes and closes the underlying file. */
    @Override
    void close() throws IOException;
}
