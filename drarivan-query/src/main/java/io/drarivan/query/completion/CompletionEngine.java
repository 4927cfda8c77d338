package io.drarivan.query.completion;

import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns a {@link CompletionContext} and a {@link CompletionModel} into ranked suggestions.
 *
 * <p>
 * The engine never parses SQL. A statement mid-keystroke might not parse, and must still complete.
 * It only needs enough structure to know which name follows a full stop, which tables are in scope,
 * and which table-position word the caret is after.
 */
public final class CompletionEngine {

    /** How many suggestions a list may carry, so a huge schema does not flood the popup. */
    private static final int MAX_ITEMS = 200;

    private CompletionEngine() { }

    /** Suggestions for {@code context}, best first. */
    public static List<CompletionItem> complete(CompletionModel model, CompletionContext context) {
        // Nothing is offered while typing inside a string literal or a comment.
        if (context.suppressed()) {
            return List.of();
        }
        List<CompletionItem> candidates = switch (context.expects()) {
            case MEMBER -> membersOf(model, context);
            case TABLE -> tablesAndSchemas(model);
            case ANY -> everything(model, context);
        };
        // The expected kind picks the candidates; rank then filters them by the prefix.
        return rank(candidates, context.prefix());
    }

    /** The columns of the table a {@code qualifier.} names. */
    private static List<CompletionItem> membersOf(CompletionModel model, CompletionContext context) {
        CompletionContext.TableRef reference = context.qualifiedTable().orElse(null);
        // Empty only when there is no qualifier.
        if (reference == null) {
            return List.of();
        }
        List<CompletionItem> items = new ArrayList<>();
        model.table(reference.schema(), reference.table()).ifPresent(table -> items.addAll(columnsOf(table)));
        // With no columns found, the qualifier is tried as a schema, so "sales." lists the tables
        // of schema sales.
        if (items.isEmpty()) {
            // The qualifier may be a schema rather than a table.
            for (TableInfo table : model.tables()) {
                if (reference.table().equalsIgnoreCase(table.name().schema())) {
                    items.add(tableItem(table));
                }
            }
        }
        return items;
    }

    /** Table-like items for a {@code FROM}/{@code JOIN} position. */
    private static List<CompletionItem> tablesAndSchemas(CompletionModel model) {
        List<CompletionItem> items = new ArrayList<>();
        for (TableInfo table : model.tables()) {
            items.add(tableItem(table));
        }
        for (String schema : model.schemas()) {
            items.add(CompletionItem.of(schema, "schema", CompletionKind.SCHEMA));
        }
        return items;
    }

    /** Everything known: in-scope columns first, then tables, then the SQL vocabulary. */
    private static List<CompletionItem> everything(CompletionModel model, CompletionContext context) {
        List<CompletionItem> items = new ArrayList<>();
        // Column names are deduplicated case-insensitively across sources, so an "id" in two
        // tables is offered once, from the first source.
        Set<String> seen = new LinkedHashSet<>();

        for (CompletionContext.TableRef reference : context.sources().values()) {
            model.table(reference.schema(), reference.table()).ifPresent(table -> {
                for (CompletionItem column : columnsOf(table)) {
                    if (seen.add(column.insertText().toLowerCase(Locale.ROOT))) {
                        items.add(column);
                    }
                }
            });
            if (!reference.alias().isEmpty()) {
                // An alias is offered with its table name as the detail.
                items.add(CompletionItem.of(reference.alias(), reference.table(), CompletionKind.ALIAS));
            }
        }

        items.addAll(tablesAndSchemas(model));

        for (String keyword : SqlVocabulary.KEYWORDS) {
            items.add(CompletionItem.of(keyword, "keyword", CompletionKind.KEYWORD));
        }
        for (String function : SqlVocabulary.FUNCTIONS) {
            items.add(CompletionItem.of(function, "function", CompletionKind.FUNCTION));
        }
        return items;
    }

    private static List<CompletionItem> columnsOf(TableInfo table) {
        List<CompletionItem> items = new ArrayList<>(table.columns().size());
        for (ColumnInfo column : table.columns()) {
            // The detail reads like "INTEGER  ·  orders".
            items.add(new CompletionItem(column.name(), column.name(),
                    column.declaredType() + "  ·  " + table.name().name(), CompletionKind.COLUMN));
        }
        return items;
    }

    private static CompletionItem tableItem(TableInfo table) {
        // A schema name is shown when there is one, otherwise whether it is a view or a table.
        String detail = table.name().schema().isEmpty()
                ? (table.isView() ? "view" : "table")
                : table.name().schema();
        return new CompletionItem(table.name().name(), table.name().name(), detail,
                table.isView() ? CompletionKind.VIEW : CompletionKind.TABLE);
    }

    /**
     * Keeps matching items and orders them: database names before keywords, a prefix match before a
     * mid-word one, then by kind and by name.
     */
    private static List<CompletionItem> rank(List<CompletionItem> candidates, String prefix) {
        String needle = prefix.toLowerCase(Locale.ROOT);
        List<CompletionItem> matches = new ArrayList<>();
        for (CompletionItem item : candidates) {
            // An empty prefix keeps every candidate; otherwise any case-insensitive substring
            // match stays.
            if (!needle.isEmpty() && !item.insertText().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            matches.add(item);
        }
        // With prefix "id", column "id" comes before column "order_id", and both come before
        // keyword "IDENTITY". Kinds tie-break in their declaration order.
        matches.sort(Comparator
                .comparingInt((CompletionItem item) -> item.kind().isFromDatabase() ? 0 : 1)
                .thenComparingInt(item -> startsWith(item, needle) ? 0 : 1)
                .thenComparing(CompletionItem::kind)
                .thenComparing(item -> item.insertText().toLowerCase(Locale.ROOT)));
        // The cap is applied after sorting, so the best-ranked items are the ones kept.
        return matches.size() > MAX_ITEMS ? List.copyOf(matches.subList(0, MAX_ITEMS)) : matches;
    }

    private static boolean startsWith(CompletionItem item, String needle) {
        // With an empty needle every item counts as a prefix match.
        return item.insertText().toLowerCase(Locale.ROOT).startsWith(needle);
    }
}
