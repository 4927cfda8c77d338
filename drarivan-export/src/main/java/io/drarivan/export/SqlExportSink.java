package io.drarivan.export;

import io.drarivan.database.exec.ColumnDescriptor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Function;

/**
 * Writes exported tables out as a SQL script: each row becomes one statement, produced by a generator
 * set by the caller.
 */
public final class SqlExportSink implements ExportSink {

    private final Path file;
    private final BufferedWriter writer;
    /**
     * Until useStatements is called, every row fails loudly instead of silently writing nothing.
     */
    private Function<Object[], String> statementOf = row -> {
        throw new IllegalStateException("No statement generator was set for this table");
    };

    /** Open the SQL script at {@code file} for appending, creating its parent directory if needed. */
    public SqlExportSink(Path file) throws IOException {
        this.file = file;
        // toAbsolutePath gives a bare file name a parent directory, which getParent would
        // otherwise return as null.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // APPEND keeps existing content, so exporting again to the same file adds to the end
        // rather than replacing it.
        this.writer = Files.newBufferedWriter(
                file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The per-row statement generator for the table being exported. */
    public void useStatements(Function<Object[], String> statementOf) {
        this.statementOf = statementOf;
    }

    @Override
    public void startTable(String table, List<ColumnDescriptor> columns) throws IOException {
        writer.write("-- " + table + "\n");
    }

    @Override
    public void writeRow(Object[] row) throws IOException {
        // The generator's output is written as-is, so any terminator must come from the generator.
        // Only a newline is added here.
        writer.write(statementOf.apply(row));
        writer.write('\n');
    }

    @Override
    public void endTable() throws IOException {
        writer.write('\n');
    }

    /** Emit raw SQL {@code sql} verbatim. */
    public void writeRaw(String sql) throws IOException {
        // No newline is added, so the caller supplies any line breaks.
        writer.write(sql);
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
}
