package io.drarivan.query.script;

import io.drarivan.core.DrarivanException;
import io.drarivan.query.SqlScriptSplitter;
import io.drarivan.query.SqlStatement;
import io.drarivan.query.StatementDelimiter;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Streams the statements of a SQL script from disk without reading the whole file into memory.
 *
 * <p>Only the text between the last separator read and the current position is held. A file that
 * goes past {@value #LARGEST_STATEMENT} characters without offering a further separator is
 * rejected, as that usually means the wrong separator was chosen.</p>
 *
 * <p>The parsing itself is delegated to {@link SqlScriptSplitter}. Bytes read from the file are
 * counted so progress can be reported as a fraction of the file's size.</p>
 */
public final class ScriptReader implements AutoCloseable {

    private static final int BLOCK = 64 * 1024;

    private static final int LARGEST_STATEMENT = 64 * 1024 * 1024;

    private final Reader reader;
    private final SqlScriptSplitter splitter;
    private final CountingStream bytes;
    private final long totalBytes;
    private final String name;
    private final int largestStatement;

    /**
     * Statements carved so far but not yet handed to a caller. The statement still receiving text
     * is left to {@link #carry} until more text follows it.
     */
    private final Deque<String> pending = new ArrayDeque<>();

    private final char[] buffer = new char[BLOCK];
    private StringBuilder carry = new StringBuilder();
    private boolean exhausted;

    public ScriptReader(Path file, Charset charset, StatementDelimiter delimiter) throws IOException {
        this(file, charset, delimiter, LARGEST_STATEMENT);
    }

    // Package-private: allows a different statement size limit.
    ScriptReader(Path file, Charset charset, StatementDelimiter delimiter, int largestStatement) throws IOException {
        this.largestStatement = largestStatement;
        // The size is taken once at open. If the file grows afterwards, progress is capped at 1.0.
        this.totalBytes = Files.size(file);
        this.name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        // The count sits between the file and the decoder. InputStreamReader reads ahead, so
        // progress can run ahead of the statements handed out.
        InputStream raw = new BufferedInputStream(Files.newInputStream(file));
        this.bytes = new CountingStream(raw);
        this.reader = new InputStreamReader(bytes, charset.newDecoder());
        this.splitter = new SqlScriptSplitter(delimiter);
    }

    /**
     * Returns the next statement, or {@code null} at the end of the script. A statement is returned
     * even when no separator was seen before end-of-file, and empty text is skipped.
     *
     * @throws IOException                  if the file cannot be read, or is not valid in its charset
     * @throws DrarivanException if a statement grows implausibly large without a separator, which usually means the wrong separator was chosen
     */
    public String next() throws IOException {
        // A block may complete no statement, so reading continues until one is queued or the file
        // ends.
        while (pending.isEmpty() && !exhausted) {
            fill();
        }
        return pending.poll();
    }

    /** @return fraction of the file consumed so far, for a progress bar (0.0–1.0) */
    public double progress() {
        // An empty file reports complete progress instead of dividing by zero.
        if (totalBytes <= 0) {
            return 1.0;
        }
        long consumed  =  bytes.count();
        return Math.min(1.0, (double) consumed / totalBytes );
    }

    /** @return bytes read from disk so far */
    public long bytesRead() {
        return bytes.count();
    }

    /** @return the file's size on disk */
    public long totalBytes() {
        return totalBytes;
    }

    @Override
    public void close() throws IOException {
        // Closing the reader closes the counting and buffered streams and the file beneath it.
        reader.close();
    }

    /**
     * Reads another block and carves whatever statements it completed.
     *
     * <p>The last piece the splitter returns is left in {@link #carry} rather than handed over,
     * since it may still be incomplete until more text arrives.</p>
     */
    private void fill() throws IOException {
        int read  =  reader.read(buffer);
        // At end of file every remaining piece is queued, including the last one, and the size
        // limit is no longer applied.
        if (read < 0) {
            String last = carry.toString();
            carry = new StringBuilder();
            exhausted = true;
            for (SqlStatement part : splitter.split(last)) {
                queue(part.text());
            }
            // The length check is for finding a separator while reading, not for discarding
            // statements we have already decided are complete.
            return;
        }
        carry.append(buffer, 0, read);

        // The carry holds everything since the last complete statement. For example, with a 64 MiB
        // limit the error is thrown on the first 64 K block that takes the carry past it. The
        // message rounds a limit under 1 MiB up to 1 MB.
        if (carry.length() > largestStatement) {
            throw new DrarivanException("No statement separator was found in the first "
                + Math.max(1, largestStatement / (1024 * 1024)) + " MB of " + name + ".\n\n"
                + "The file is being read as one enormous statement, which is what happens when the separator is not the one the file uses. "
                + "Check the Separator setting: a semicolon, a line containing only GO, or one statement per line.");
        }

        String block = carry.toString();
        List<SqlStatement> parts = splitter.split(block);
        // With zero or one piece, nothing is known to be complete, so the whole text stays in the
        // carry.
        if (parts.size() <= 1) {
            return;
        }
        for (int i = 0; i < parts.size() - 1; i++) {
            queue(parts.get(i).text());
        }
        SqlStatement last = parts.get(parts.size() - 1);
        // The last piece is split again together with the next block, so a statement or separator
        // cut at a block boundary is still seen whole. The offset is clamped to the text's length.
        carry = new StringBuilder(block.substring(Math.min(Math.max(last.startOffset(), 0), block.length())));
    }

    private void queue(String text) {
        // A null piece is treated as empty, and pieces that are only whitespace are dropped.
        String statement = text == null ? "" : text.strip();
        if (!statement.isEmpty()) {
            pending.add(statement);
        }
    }

    /** Counts bytes taken from the file, which is what the progress bar is a fraction of. */
    private static final class CountingStream extends FilterInputStream {
        private long count;

        private CountingStream(InputStream in) {
            super(in);
        }

        long count() {
            return count;
        }

        @Override
        public int read() throws IOException {
            int b  =  super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            int read  =  super.read(target, offset, length);
            // The -1 returned at end of stream is not added to the count.
            if (read > 0) {
                count += read;
            }
            return read;
        }
    }
}
