package io.drarivan.export;

import io.drarivan.database.exec.ColumnDescriptor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * One table as a CSV file, as RFC 4180 has it: a header row of the column labels, a comma between
 * fields, CRLF after each row, and a field holding a comma, a quote or a line break put in double
 * quotes with its quotes doubled.
 *
 * <p>A NULL is an empty field. Dates are ISO-8601 and bytes Base64, as in the JSON export.
 */
public final class CsvExportSink implements ExportSink {

    private static final String ROW_END = "\r\n";

    private final Path file;
    private final BufferedWriter writer;

    /** Open {@code file} for writing, replacing it, creating its parent directory if needed. */
    public CsvExportSink(Path file) throws IOException {
        this.file = file;
        Files.createDirectories(file.toAbsolutePath().getParent());
        this.writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
    }

    @Override
    public void startTable(String table, List<ColumnDescriptor> columns) throws IOException {
        List<Object> labels = new ArrayList<>(columns.size());
        for (ColumnDescriptor column : columns) {
            labels.add(column.label());
        }
        writeRow(labels.toArray());
    }

    @Override
    public void writeRow(Object[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(field(text(values[i])));
        }
        writer.write(ROW_END);
    }

    @Override
    public void endTable() throws IOException {
        writer.flush();
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public Path file() {
        return file;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /** The value quoted when it has to be. */
    private static String field(String value) {
        boolean quote = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        return quote ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }

    private static String text(Object value) throws IOException {
        return switch (value) {
            case null -> "";
            // Never in exponent notation: 1E+3 is not what the column held.
            case BigDecimal decimal -> decimal.toPlainString();
            case byte[] bytes -> Base64.getEncoder().encodeToString(bytes);
            // The java.sql types come before java.util.Date, because they are its subclasses.
            case Date date -> date.toLocalDate().toString();
            case Time time -> time.toLocalTime().toString();
            case Timestamp timestamp -> timestamp.toLocalDateTime().toString();
            case Clob clob -> read(clob);
            default -> String.valueOf(value);
        };
    }

    private static String read(Clob clob) throws IOException {
        try (Reader in = clob.getCharacterStream()) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                text.append(buffer, 0, read);
            }
            return text.toString();
        } catch (SQLException e) {
            throw new IOException("Cannot read a text value for the CSV export", e);
        }
    }
}
