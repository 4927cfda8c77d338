package io.drarivan.export;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import io.drarivan.database.exec.ColumnDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON output through Jackson. A generator rather than an {@code ObjectMapper} over a list,
 * because a table can be millions of rows — holding them in a {@code List} first would put the
 * whole export on the heap, which is precisely the failure the paged {@code ResultCursor} exists
 * to avoid.
 *
 * <p>The shape is what makes a rowset of several tables possible at all: one array, one object per
 * table. A top-level array of row objects cannot say which table any row came from.
 */
public final class JsonExportSink implements ExportSink {
    private final Path file;
    private final JsonGenerator json;
    private List<String> fields = List.of();

    public JsonExportSink(Path file) throws IOException {
        this.file = file;
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The generator owns the stream and closes it in close(). The opening bracket is written
        // at once, so the file is complete JSON only after close() writes the closing one.
        this.json = new JsonFactory().createGenerator(Files.newOutputStream(file), JsonEncoding.UTF8);
        json.setPrettyPrinter(new DefaultPrettyPrinter());
        json.writeStartArray();
    }

    @Override
    public void startTable(String table, List<ColumnDescriptor> columns) throws IOException {
        // Field names are fixed per table and reused for every row.
        fields = fieldNames(columns);
        json.writeStartObject();
        // Each table becomes an object with a "table" name and a "rows" array.
        json.writeStringField("table", table);
        json.writeArrayFieldStart("rows");
    }

    @Override
    public void writeRow(Object[] values) throws IOException {
        json.writeStartObject();
        // Values past the last field name are dropped, and a short row leaves out the remaining
        // fields.
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            json.writeFieldName(fields.get(i));
            writeValue(values[i]);
        }
        json.writeEndObject();
    }

    @Override
    public void endTable() throws IOException {
        json.writeEndArray();   // rows
        json.writeEndObject();  // the table
        // The buffered output reaches the file, but the rowset stays open until close().
        json.flush();
    }

    @Override
    public void flush() throws IOException {
        json.flush();
    }

    @Override
    public Path file() {
        return file;
    }

    @Override
    public void close() throws IOException {
        try {
            json.writeEndArray();   // the rowset
        } finally {
            json.close();
        }
    }

    /**
     * For example, the labels id, name, id and a blank one give id, name, id_2 and column_4.
     */
    private static List<String> fieldNames(List<ColumnDescriptor> columns) {
        List<String> names = new ArrayList<>(columns.size());
        Map<String, Integer> used = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            // Blank labels get a positional name; repeated names get a numeric suffix, because an
            // object with duplicate names would lose all but one of them.
            String label = columns.get(i).label();
            String name = label == null || label.isBlank() ? "column_" + (i + 1) : label;
            Integer seen = used.get(name);
            if (seen == null) {
                used.put(name, 1);
            } else {
                String base = name;
                int n = seen;
                do {
                    n++;
                    name = base + "_" + n;
                } while (used.containsKey(name));
                used.put(base, n);
                used.put(name, 1);
            }
            names.add(name);
        }
        return names;
    }

    private void writeValue(Object value) throws IOException {
        switch (value) {
            case null -> json.writeNull();
            // Integer and decimal types keep their exact value, with no trip through double.
            case BigDecimal decimal -> json.writeNumber(decimal);
            case BigInteger integer -> json.writeNumber(integer);
            case Long n -> json.writeNumber(n.longValue());
            case Integer n -> json.writeNumber(n.intValue());
            case Short n -> json.writeNumber(n.intValue());
            case Byte n -> json.writeNumber(n.intValue());
            case Double d -> writeFinite(d);
            case Float f -> writeFinite(f.doubleValue());
            // Any other Number is written as its own text, unquoted.
            case Number n -> json.writeNumber(n.toString());
            case Boolean b -> json.writeBoolean(b);
            // Binary values go out as Base64 text.
            case byte[] bytes -> json.writeBinary(bytes);

            // Dates as ISO-8601 — what a consumer can parse without guessing the locale.
            case Date date -> json.writeString(date.toLocalDate().toString());
            // The java.sql types must come before java.util.Date, because they are its subclasses.
            case Time time -> json.writeString(time.toLocalTime().toString());
            // The timestamp's wall-clock time is written without a zone.
            case Timestamp ts -> json.writeString(ts.toLocalDateTime().toString());
            // Any other java.util.Date becomes a UTC instant ending in Z.
            case java.util.Date date -> json.writeString(date.toInstant().toString());
            case Temporal temporal -> json.writeString(temporal.toString());

            case String s -> json.writeString(s);
            // The whole value is read into memory.
            case Clob clob -> json.writeString(readClob(clob)); // a full CLOB, never a truncated one

            default -> json.writeString(String.valueOf(value));
        }
    }

    private void writeFinite(double number) throws IOException {
        // For example, NaN is written as the string "NaN".
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            // JSON has no NaN or Infinity; a bare token would make the document unparseable.
            json.writeString(Double.toString(number));
            return;
        }
        json.writeNumber(number);
    }

    private static String readClob(Clob clob) throws IOException {
        try (Reader in = clob.getCharacterStream()) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) text.append(buffer, 0, read);
            return text.toString();
        } catch (SQLException e) {
            throw new IOException("Cannot read a text value for the JSON export", e);
        }
    }
}
