package io.drarivan.database.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Everything read from one database or schema: the objects plus the name of
 * the reader the data was gathered with ({@link #readerName}).
 */
public record SchemaContents(
        String catalog,
        String schema,
        List<TableInfo> tables,
        List<IndexInfo> indexes,
        List<ConstraintInfo> constraints,
        List<RoutineInfo> routines,
        List<SequenceInfo> sequences,
        List<TriggerInfo> triggers,
        String readerName) {

    /**
     * Null lists become empty. List.copyOf makes immutable copies and throws on a null element, so
     * no list holds nulls.
     */
    public SchemaContents {
        tables = copy(tables);
        indexes = copy(indexes);
        constraints = copy(constraints);
        routines = copy(routines);
        sequences = copy(sequences);
        triggers = copy(triggers);
    }

    private static <T> List<T> copy(List<T> values) {
        return values == null ? List.of() : List.copyOf(values);
    }

    /** User tables — base tables only, not views nor system tables. */
    public List<TableInfo> userTables() {
        // Only TABLE counts. Views and SYSTEM_TABLE entries are left out.
        return tables.stream()
                .filter(table -> table.type() == ObjectType.TABLE)
                .toList();
    }

    /** Views. */
    public List<TableInfo> views() {
        return tables.stream().filter(TableInfo::isView).toList();
    }

    /** Stored procedures, excluding functions. */
    public List<RoutineInfo> procedures() {
        // Anything whose type is not FUNCTION is treated as a procedure.
        return routines.stream().filter(routine -> !routine.isFunction()).toList();
    }

    /** Stored functions, excluding procedures. */
    public List<RoutineInfo> functions() {
        return routines.stream().filter(RoutineInfo::isFunction).toList();
    }

    /** Indexes defined on {@code tableName}. */
    public List<IndexInfo> indexesOf(String tableName) {
        // The match is case-insensitive on the bare object name only, so same-named tables in
        // different schemas share their indexes here.
        return indexes.stream()
                .filter(index -> index.table().name().equalsIgnoreCase(tableName))
                .toList();
    }

    /** Constraints defined on {@code tableName}. */
    public List<ConstraintInfo> constraintsOf(String tableName) {
        return constraints.stream()
                .filter(constraint -> constraint.table().name().equalsIgnoreCase(tableName))
                .toList();
    }

    /** Triggers attached to {@code tableName}. */
    public List<TriggerInfo> triggersOf(String tableName) {
        // Triggers without a table are skipped instead of failing on a null table.
        return triggers.stream()
                .filter(trigger -> trigger.table() != null
                        && trigger.table().name().equalsIgnoreCase(tableName))
                .toList();
    }

    /** The primary key of {@code tableName}, if it has one. */
    public Optional<ConstraintInfo> primaryKeyOf(String tableName) {
        // When several constraints are primary keys, the first in reader order is returned.
        return constraintsOf(tableName).stream()
                .filter(ConstraintInfo::isPrimaryKey)
                .findFirst();
    }

    /** Tables indexed by name, preserving the reader's order. */
    public Map<String, TableInfo> tablesByName() {
        // Keys are case-sensitive. A later duplicate name replaces the value but keeps the first
        // entry's position.
        Map<String, TableInfo> byName = new LinkedHashMap<>();
        for (TableInfo table : tables) {
            byName.put(table.name().name(), table);
        }
        return byName;
    }

    /** The number of objects of every kind. */
    public int objectCount() {
        // Only the six object lists are counted; catalog and schema are not.
        List<Integer> sizes = new ArrayList<>(List.of(
                tables.size(), indexes.size(), constraints.size(),
                routines.size(), sequences.size(), triggers.size()));
        return sizes.stream().mapToInt(Integer::intValue).sum();
    }
}
