package io.drarivan.export.pdf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * A small PDFBox wrapper that lays out structured text: a title block, headings, wrapped body
 * paragraphs, bullets, and monospaced blocks, on as many A4 pages as they need.
 *
 * <p>Long content simply continues onto new pages, and every page is footed with its number.
 */
public final class PdfDocument implements AutoCloseable {

    /**
     * All sizes are PDF points (1/72 inch) and are measured from the bottom-left corner.
     */
    private static final PDRectangle PAGE = PDRectangle.A4;
    private static final float MARGIN = 56f;
    /**
     * This is the lowest baseline for body text. The page-number footer at 40 sits below it.
     */
    private static final float BOTTOM = 64f;
    private static final float BODY_SIZE = 10.5f;
    /**
     * The line height is size times LEADING. For example, body text gets 10.5 × 1.45 = 15.225 pt
     * per line.
     */
    private static final float LEADING = 1.45f;

    private final PDDocument document = new PDDocument();
    private final List<PDPage> pages = new ArrayList<>();
    private PDPageContentStream content;
    /**
     * y is the baseline of the next line to draw. It only decreases on a page and resets in
     * newPage.
     */
    private float y;

    /**
     * The first page is opened here, so content is non-null until writeTo or close.
     */
    public PdfDocument() throws IOException {
        newPage();
    }

    private float textWidth() {
        return PAGE.getWidth() - 2 * MARGIN;
    }

    /** A cover-ish title block: the document name, and what it is. */
    public PdfDocument title(String heading, String subtitle) throws IOException {
        y -= 40f;
        write(heading, font(Style.BOLD), 22f, 0f);
        if (subtitle != null && !subtitle.isBlank()) {
            space(6f);
            write(subtitle, font(Style.ITALIC), 11f, 0f);
        }
        space(28f);
        return this;
    }

    /** A section heading. */
    public PdfDocument heading(String text) throws IOException {
        // Keep a heading with a little of what follows it rather than stranding it at the foot of a page.
        if (y < BOTTOM + 90f) {
            newPage();
        } else {
            space(16f);
        }
        write(text, font(Style.BOLD), 14f, 0f);
        space(8f);
        return this;
    }

    /** A minor heading inside a section. */
    public PdfDocument subheading(String text) throws IOException {
        // The keep-with-next threshold here is smaller than for headings.
        if (y < BOTTOM + 70f) {
            newPage();
        } else {
            space(12f);
        }
        write(text, font(Style.BOLD), 11.5f, 0f);
        space(5f);
        return this;
    }

    /** A body paragraph, wrapped to the page width. */
    public PdfDocument paragraph(String text) throws IOException {
        write(text, font(Style.REGULAR), BODY_SIZE, 0f);
        space(9f);
        return this;
    }

    /** A bulleted line. */
    public PdfDocument bullet(String text) throws IOException {
        // The indent applies to every wrapped line, so continuation lines start at the bullet's x,
        // not under its text.
        write("•  " + text, font(Style.REGULAR), BODY_SIZE, 14f);
        space(5f);
        return this;
    }

    /** A monospaced block. Lines are written as-is, without wrapping. */
    public PdfDocument code(String block) throws IOException {
        space(3f);
        // The -1 limit keeps trailing empty lines, so blank lines at the end of the block still
        // take space.
        String[] lines = block.split("\n", -1);
        for (String line : lines) {
            if (y < BOTTOM + 14f) {
                newPage();
            }
            // An empty line is drawn as a single space, and y still advances by one line.
            drawLine(line.isEmpty() ? " " : line, new PDType1Font(Standard14Fonts.FontName.COURIER), 9.5f,
                    MARGIN + 14f);
            // Line height of the monospaced block.
            y -= 12.349999f;
        }
        space(10f);
        return this;
    }

    /**
     * This may push y below BOTTOM. The page break happens only at the next drawn line.
     */
    public PdfDocument space(float points) {
        y -= points;
        return this;
    }

    // ==========================================================================
    // Layout
    // ==========================================================================

    private enum Style {
        REGULAR,
        BOLD,
        ITALIC
    }

    private static PDType1Font font(Style style) {
        return switch (style) {
            case REGULAR -> new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            case BOLD -> new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            case ITALIC -> new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        };
    }

    /** Wrap {@code text} to the page width (the {@code indent} leaves a hanging margin) and write it. */
    private void write(String text, PDType1Font font, float size, float indent) throws IOException {
        float lineWidth = textWidth() - indent;
        for (String line : wrap(text, font, size, lineWidth)) {
            // The check runs before each line, so no body line is drawn below BOTTOM.
            if (y < BOTTOM) {
                newPage();
            }
            drawLine(line, font, size, MARGIN + indent);
            y -= size * LEADING;
        }
    }

    private void drawLine(String line, PDType1Font font, float size, float x) throws IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, y);
        // The code() path reaches here unsanitized, so this call is what keeps its text within the
        // standard font's range.
        content.showText(sanitize(line));
        content.endText();
    }

    /** Greedy word-wrap of {@code text} to fit {@code width}, measuring with the font's real metrics. */
    private static List<String> wrap(String text, PDType1Font font, float size, float width)
            throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Newlines become "?" in sanitize, so text is split only on spaces. Runs of spaces yield
        // empty words.
        for (String word : sanitize(text).split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word wider than the line is never broken and goes on its own line, since a break
            // needs a non-empty line.
            if (widthOf(candidate, font, size) > width && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        // Empty text produces no lines, so nothing is drawn and y does not move.
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static float widthOf(String text, PDType1Font font, float size) throws IOException {
        // Type 1 widths are in thousandths of the font size. For example, 500 units at 10 pt is 5
        // pt.
        return font.getStringWidth(text) / 1000f * size;
    }

    /**
     * The standard fonts cover little beyond Latin-1, so fold common typographic characters to plain
     * ASCII and replace anything else outside {@code \x20-\xFF} with {@code ?}.
     */
    private static String sanitize(String text) {
        return text.replace('—', '-')
                .replace('–', '-')
                .replace('’', '\'')
                .replace('‘', '\'')
                .replace('“', '"')
                .replace('”', '"')
                .replace('…', '.')
                .replaceAll("[^\\x20-\\xFF\\u2022]", "?");
    }

    private void newPage() throws IOException {
        if (content != null) {
            content.close();
        }
        PDPage page = new PDPage(PAGE);
        document.addPage(page);
        pages.add(page);
        content = new PDPageContentStream(document, page);
        y = PAGE.getHeight() - MARGIN;
    }

    /** Stamp every page with {@code page / total}, once the whole body is laid out and the count is known. */
    private void numberPages() throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        for (int i = 0; i < pages.size(); i++) {
            String label = (i + 1) + " / " + pages.size();
            // APPEND leaves the body stream intact, and the final true resets the graphics state
            // so the body's settings don't affect the stamp.
            try (PDPageContentStream stamp = new PDPageContentStream(document, pages.get(i),
                    PDPageContentStream.AppendMode.APPEND, true)) {
                stamp.beginText();
                stamp.setFont(font, 8.5f);
                // The label is right-aligned to the margin. For example, it ends at 595.28 − 56 ≈
                // 539 pt on A4.
                stamp.newLineAtOffset(PAGE.getWidth() - MARGIN - widthOf(label, font, 8.5f), 40f);
                stamp.showText(label);
                stamp.endText();
            }
        }
    }

    /** Close the open page, number all pages, and save to {@code path}. */
    public void writeTo(Path path) throws IOException {
        // The open body stream must be closed before stamp streams are appended to its page and
        // before saving.
        if (content != null) {
            content.close();
            content = null;
        }
        // Numbering has to wait until layout is complete, because only then is the total page
        // count known.
        numberPages();
        Files.createDirectories(path.toAbsolutePath().getParent());
        document.save(path.toFile());
    }

    @Override
    public void close() throws IOException {
        // Closing without writeTo discards the document without saving.
        if (content != null) {
            content.close();
            content = null;
        }
        document.close();
    }
}
