package io.drarivan.database.dml;

/**
 * Ends a statement with {@code ;} so that a file of statements runs as it stands.
 */
public final class SqlTerminator {

    private SqlTerminator() {
    }

    /**
     * The statement, stripped, ending with {@code ;}.
     *
     * <p>A statement already ending with {@code ;} is left as it is. When its last line ends in a
     * {@code --} comment, the {@code ;} goes on a line of its own, because after the comment it
     * would be part of the comment.
     *
     * @param sql the statement
     * @return the terminated statement; {@code ""} for null or blank input
     */
    public static String terminated(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        String statement = sql.strip();
        int comment = trailingComment(statement);
        if (comment < 0) {
            return statement.endsWith(";") ? statement : statement + ";";
        }
        // "DELETE FROM t; -- done" is terminated before its comment already.
        String code = statement.substring(0, comment).strip();
        return code.endsWith(";") ? statement : statement + "\n;";
    }

    /**
     * Where a {@code --} comment running to the end of the statement starts, or {@code -1}. The
     * text is read from the start, so quoted text and block comments, over several lines or not,
     * hide any {@code --} inside them.
     */
    private static int trailingComment(String statement) {
        int index = 0;
        while (index < statement.length()) {
            char character = statement.charAt(index);
            if (character == '\'' || character == '"') {
                int end = statement.indexOf(character, index + 1);
                // A doubled quote closes and reopens, which this skip handles by itself.
                if (end < 0) {
                    return -1;
                }
                index = end + 1;
            } else if (statement.startsWith("/*", index)) {
                int end = statement.indexOf("*/", index + 2);
                if (end < 0) {
                    return -1;
                }
                index = end + 2;
            } else if (statement.startsWith("--", index)) {
                int eol = statement.indexOf('\n', index);
                if (eol < 0) {
                    return index;
                }
                index = eol + 1;
            } else {
                index++;
            }
        }
        return -1;
    }
}
