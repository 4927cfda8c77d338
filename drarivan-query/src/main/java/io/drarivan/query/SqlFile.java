package io.drarivan.query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

/**
 * A script file on disk: its text in whatever encoding it was written, and a path pasted as text.
 *
 * <p>The encoding is a byte-order mark when there is one, else UTF-8 when the bytes are valid
 * UTF-8, else windows-1252, which is what older tools on Windows wrote.
 */
public final class SqlFile {

    /** How much of a file decides its encoding: scripts may be hundreds of megabytes. */
    private static final int SAMPLE = 1024 * 1024;

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    private SqlFile() {
    }

    /** The whole text of {@code file}, in its detected encoding, without a byte-order mark. */
    public static String read(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        Charset charset = encodingOf(bytes, bytes.length, true);
        String text = new String(bytes, charset);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** The encoding of {@code file}, judged from its start. */
    public static Charset encodingOf(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] sample = in.readNBytes(SAMPLE);
            // A sample that stops short of the end may cut a character in two.
            boolean whole = in.read() < 0;
            return encodingOf(sample, sample.length, whole);
        }
    }

    private static Charset encodingOf(byte[] bytes, int length, boolean whole) {
        if (length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (length >= 2 && ((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF
                || (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)) {
            // UTF-16 reads the mark, takes the byte order from it and drops it.
            return StandardCharsets.UTF_16;
        }
        return isUtf8(bytes, length, whole) ? StandardCharsets.UTF_8 : WINDOWS_1252;
    }

    private static boolean isUtf8(byte[] bytes, int length, boolean whole) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        if (whole) {
            try {
                decoder.decode(ByteBuffer.wrap(bytes, 0, length));
                return true;
            } catch (CharacterCodingException e) {
                return false;
            }
        }
        ByteBuffer in = ByteBuffer.wrap(bytes, 0, length);
        CharBuffer out = CharBuffer.allocate(8192);
        while (true) {
            CoderResult result = decoder.decode(in, out, false);
            if (result.isError()) {
                return false;
            }
            if (result.isUnderflow()) {
                // What is left is at most the start of a character cut off by the sample.
                return true;
            }
            out.clear();
        }
    }

    /**
     * The existing file that pasted text names, if it names one: the text may be quoted, escape
     * its spaces with backslashes as a shell does, be a {@code file://} URL, or start with
     * {@code ~}. Text over several lines is never a path.
     */
    public static Optional<Path> pathIn(String clipboardText) {
        if (clipboardText == null || clipboardText.isBlank()) {
            return Optional.empty();
        }
        String text = clipboardText.strip();
        if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            return Optional.empty();
        }
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"")
                || text.startsWith("'") && text.endsWith("'"))) {
            text = text.substring(1, text.length() - 1).strip();
        }
        for (String candidate : Arrays.asList(text, text.replace("\\ ", " "))) {
            Optional<Path> file = existing(candidate);
            if (file.isPresent()) {
                return file;
            }
        }
        return Optional.empty();
    }

    private static Optional<Path> existing(String text) {
        try {
            Path path;
            if (text.regionMatches(true, 0, "file:", 0, 5)) {
                path = Path.of(URI.create(text.replace(" ", "%20")));
            } else if (text.equals("~") || text.startsWith("~/") || text.startsWith("~\\")) {
                path = Path.of(System.getProperty("user.home") + text.substring(1));
            } else {
                path = Path.of(text);
            }
            return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
        } catch (RuntimeException notAPath) {
            // An invalid path or URL names no file.
            return Optional.empty();
        }
    }
}
