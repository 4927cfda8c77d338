package io.drarivan.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Narrows a list of statements to the ones holding some phrases and not others, and writes the
 * ones kept back out as a script.
 */
public final class StatementFilter {

    /**
     * Phrases every kept statement holds, and phrases none of them holds, lower-cased.
     */
    public record Criteria(List<String> include, List<String> exclude) {

        public Criteria {
            include = List.copyOf(include);
            exclude = List.copyOf(exclude);
        }

        /**
         * Comma-separated phrases: commas separate and nothing else does, so {@code SET TOTAL} is
         * one phrase. Blank phrases are ignored.
         */
        public static Criteria of(String include, String exclude) {
            return new Criteria(phrases(include), phrases(exclude));
        }

        private static List<String> phrases(String text) {
            List<String> phrases = new ArrayList<>();
            if (text == null) {
                return phrases;
            }
            for (String phrase : text.split(",")) {
                if (!phrase.isBlank()) {
                    phrases.add(phrase.strip().toLowerCase(Locale.ROOT));
                }
            }
            return phrases;
        }
    }

    private StatementFilter() {
    }

    /**
     * The statements holding every include phrase and no exclude phrase, in their order. Case is
     * ignored and a phrase matches anywhere in the text as written, not only as a whole word.
     */
    public static List<SqlStatement> apply(List<SqlStatement> statements, Criteria criteria) {
        return statements.stream().filter(statement -> {
            String text = statement.text().toLowerCase(Locale.ROOT);
            return criteria.include().stream().allMatch(text::contains)
                    && criteria.exclude().stream().noneMatch(text::contains);
        }).toList();
    }

    /** The statements as a script, each ended for {@code delimiter}. */
    public static String asScript(List<SqlStatement> statements, StatementDelimiter delimiter) {
        StringBuilder script = new StringBuilder();
        for (SqlStatement statement : statements) {
            script.append(StatementTerminator.apply(statement.text(), delimiter));
        }
        return script.toString();
    }
}
