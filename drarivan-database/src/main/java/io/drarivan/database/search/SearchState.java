package io.drarivan.database.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One search of a database as it was last left: the criteria on screen and the tables found.
 *
 * <p>A bean stored by {@link SearchStateStore}, one per connection profile and catalog. Texts and
 * lists are never {@code null}. {@code ranAt} is the ISO-8601 instant the search finished, or
 * {@code ""} when it never ran.</p>
 */
public final class SearchState {

    private String profileId = "";
    private String catalog = "";
    private String schema = "";
    private String tables = "";
    private boolean includeViews;
    private boolean matchAll;
    private int countUpTo;
    private String ranAt = "";
    private List<Term> terms = new ArrayList<>();
    private List<Result> results = new ArrayList<>();

    public SearchState() {
    }

    /** Whether this is the search of that profile and catalog; {@code null} counts as {@code ""}. */
    public boolean isFor(String profileId, String catalog) {
        return this.profileId.equals(text(profileId)) && this.catalog.equals(text(catalog));
    }

    /** The stored terms as terms to search with; entries missing their kind or match are left out. */
    public List<SearchTerm> searchTerms() {
        return terms.stream()
                .filter(term -> term != null && term.kind() != null && term.match() != null)
                .map(Term::toSearchTerm)
                .toList();
    }

    /** The stored results as the search reported them. */
    public List<DatabaseSearch.TableResult> tableResults() {
        return results.stream()
                .filter(Objects::nonNull)
                .map(Result::toTableResult)
                .toList();
    }

    public String getProfileId() { return profileId; }
    public void setProfileId(String profileId) { this.profileId = text(profileId); }

    public String getCatalog() { return catalog; }
    public void setCatalog(String catalog) { this.catalog = text(catalog); }

    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = text(schema); }

    public String getTables() { return tables; }
    public void setTables(String tables) { this.tables = text(tables); }

    public boolean isIncludeViews() { return includeViews; }
    public void setIncludeViews(boolean includeViews) { this.includeViews = includeViews; }

    public boolean isMatchAll() { return matchAll; }
    public void setMatchAll(boolean matchAll) { this.matchAll = matchAll; }

    public int getCountUpTo() { return countUpTo; }
    public void setCountUpTo(int countUpTo) { this.countUpTo = countUpTo; }

    public String getRanAt() { return ranAt; }
    public void setRanAt(String ranAt) { this.ranAt = text(ranAt); }

    public List<Term> getTerms() { return terms; }
    public void setTerms(List<Term> terms) {
        this.terms = terms == null ? new ArrayList<>() : new ArrayList<>(terms);
    }

    public List<Result> getResults() { return results; }
    public void setResults(List<Result> results) {
        // Copied, so a subList handed in by the store does not keep its parent alive.
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** A {@link SearchTerm} as stored. */
    public record Term(SearchTerm.Kind kind, SearchTerm.Match match, String first, String second) {

        public static Term of(SearchTerm term) {
            return new Term(term.kind(), term.match(), term.first(), term.second());
        }

        SearchTerm toSearchTerm() {
            return new SearchTerm(kind, match, first, second);
        }
    }

    /** A {@link DatabaseSearch.TableResult} as stored. */
    public record Result(String schema, String table, long rows, boolean atLeast,
                         List<String> columns, String query) {

        public static Result of(DatabaseSearch.TableResult result) {
            return new Result(result.schema(), result.table(), result.rows(), result.atLeast(),
                    result.columns(), result.query());
        }

        DatabaseSearch.TableResult toTableResult() {
            return new DatabaseSearch.TableResult(schema, table, rows, atLeast, columns, query);
        }
    }
}
