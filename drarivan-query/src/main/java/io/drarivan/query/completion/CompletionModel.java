package io.drarivan.query.completion;

import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The set of names offered by completion: every given schema's tables and columns.
 *
 * <p>
 * The caller chooses which schemas to include; this type only indexes what it is given.
 */
public final class CompletionModel {

    /**
     * One shared instance serves as the empty model.
     */
    private static final CompletionModel EMPTY = new CompletionModel(List.of());

    private final List<TableInfo> tables;
    private final Map<String, List<TableInfo>> byName;
    private final List<String> schemas;
    /** Primary-key columns by lower-cased {@code schema.table}. */
    private final Map<String, List<String>> keys;

    private CompletionModel(List<SchemaContents> contents) {
        List<TableInfo> allTables = new ArrayList<>();
        Map<String, List<TableInfo>> index = new LinkedHashMap<>();
        List<String> schemaNames = new ArrayList<>();
        Map<String, List<String>> primaryKeys = new LinkedHashMap<>();

        for (SchemaContents schema : contents) {
            // Null entries in the list are skipped.
            if (schema == null) {
                continue;
            }
            // Blank schema names are not offered. Each name is kept once, in first-seen order.
            if (!schema.schema().isBlank() && !schemaNames.contains(schema.schema())) {
                schemaNames.add(schema.schema());
            }
            for (TableInfo table : schema.tables()) {
                allTables.add(table);
                // Tables of the same name in different schemas share one list, in load order.
                index.computeIfAbsent(lower(table.name().name()), key -> new ArrayList<>()).add(table);
                schema.primaryKeyOf(table.name().name()).ifPresent(constraint ->
                        primaryKeys.put(lower(table.name().schema()) + "." + lower(table.name().name()),
                                List.copyOf(constraint.columns())));
            }
        }
        this.tables = List.copyOf(allTables);
        this.byName = Map.copyOf(index);
        this.schemas = List.copyOf(schemaNames);
        this.keys = Map.copyOf(primaryKeys);
    }

    /**
     * The primary-key columns of a table, or empty when it has none.
     *
     * <p>
     * When several loaded schemas define a table with the same name and no schema is given, this is
     * empty rather than a guess.
     */
    public List<String> primaryKeyOf(String schema, String name) {
        if (schema == null || schema.isBlank()) {
            List<TableInfo> found = byName.getOrDefault(lower(name), List.of());
            // No match, or the same name in several schemas, gives no key.
            if (found.size() != 1) {
                return List.of();
            }
            return keys.getOrDefault(lower(found.get(0).name().schema()) + "." + lower(name), List.of());
        }
        return keys.getOrDefault(lower(schema) + "." + lower(name), List.of());
    }

    /** A model with nothing in it. */
    public static CompletionModel empty() {
        return EMPTY;
    }

    public static CompletionModel of(List<SchemaContents> contents) {
        // A null or empty list returns the shared empty model.
        return contents == null || contents.isEmpty() ? EMPTY : new CompletionModel(contents);
    }

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public List<TableInfo> tables() {
        return tables;
    }

    public List<String> schemas() {
        return schemas;
    }

    /**
     * The table named {@code name}, optionally in {@code schema}. With no schema, or when no table of
     * that name is in the schema, the first loaded table of that name is taken.
     */
    public Optional<TableInfo> table(String schema, String name) {
        List<TableInfo> candidates = byName.get(lower(name));
        // An unknown name gives empty whatever the schema.
        if (candidates == null || candidates.isEmpty()) {
            return Optional.empty();
        }
        if (schema == null || schema.isBlank()) {
            return Optional.of(candidates.get(0));
        }
        return candidates.stream()
                .filter(table -> schema.equalsIgnoreCase(table.name().schema()))
                .findFirst()
                .or(() -> Optional.of(candidates.get(0)));
    }

    private static String lower(String value) {
        // Null becomes "", so a null name looks up the empty key.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
