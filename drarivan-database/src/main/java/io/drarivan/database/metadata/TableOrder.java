package io.drarivan.database.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reorders a flat table list by name or by foreign-key dependency.
 */
public final class TableOrder {

    /** The available sort modes, labelled for display. */
    public enum Order {
        ALPHABETICAL("Name"),
        INDEPENDENT_FIRST("Foreign keys, independent first"),
        DEPENDENT_FIRST("Foreign keys, dependent first");

        private final String label;

        Order(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Tables in their final order, plus the names of tables whose remaining dependencies were ignored to break cycles. */
    public record Ordered(List<TableInfo> tables, List<String> broken) {
        public Ordered {
            tables = List.copyOf(tables);
            broken = List.copyOf(broken);
        }
    }

    private TableOrder() {
    }

    /** Orders {@code tables} per {@code order}; dependency modes need the constraints from {@code contents}. Never null. */
    public static Ordered apply(SchemaContents contents, List<TableInfo> tables, Order order) {
        List<TableInfo> wanted = new ArrayList<>(tables);
        // Name pre-sort first; List.sort is stable, so the later position sort keeps name order
        // among ties.
        wanted.sort(Comparator.comparing(TableOrder::key));
        // Without contents there are no constraints, so both dependency modes fall back to name
        // order with nothing broken.
        if (order == Order.ALPHABETICAL || contents == null) {
            return new Ordered(wanted, List.of());
        }
        Ordered full = topological(contents);
        Map<String, Integer> position = new HashMap<>();
        for (int i = 0; i < full.tables().size(); i++) {
            position.put(key(full.tables().get(i)), i);
        }
        // Tables absent from contents share this past-the-end position and land after all known
        // ones (before them once reversed).
        int unknown = full.tables().size();
        wanted.sort(Comparator.comparingInt(t -> position.getOrDefault(key(t), unknown)));
        if (order == Order.DEPENDENT_FIRST) {
            // Reversing also flips name order among tables with equal positions.
            Collections.reverse(wanted);
        }
        return new Ordered(wanted, full.broken());
    }

    /**
     * Kahn's algorithm with a sorted ready set, so the result is deterministic and independent-first.
     * When only cycles remain, the alphabetically first waiting table is released and recorded as broken.
     */
    private static Ordered topological(SchemaContents contents) {
        List<TableInfo> tables = contents.tables();
        Map<String, TableInfo> byKey = new HashMap<>();
        for (TableInfo table : tables) {
            byKey.put(key(table), table);
        }
        Map<String, Set<String>> dependents = new HashMap<>();
        Map<String, Integer> waitingOn = new HashMap<>();
        byKey.keySet().forEach(t -> {
            dependents.put(t, new LinkedHashSet<>());
            waitingOn.put(t, 0);
        });
        for (ConstraintInfo constraint : contents.constraints()) {
            if (constraint.type() != ConstraintInfo.ConstraintType.FOREIGN_KEY
                    || constraint.referencedTable() == null) {
                continue;
            }
            String dependent = key(constraint.table());
            String referenced = key(constraint.referencedTable());
            // Self-references always pass; a FK to a table not in the list has nothing
            // to order against.
            if (dependent.equals(referenced) || !byKey.containsKey(dependent) || !byKey.containsKey(referenced)) {
                continue;
            }
            // A second foreign key between the same pair is skipped, so waitingOn counts distinct
            // referenced tables, not constraints.
            if (dependents.get(referenced).add(dependent)) {
                waitingOn.merge(dependent, 1, Integer::sum);
            }
        }
        List<TableInfo> ordered = new ArrayList<>(tables.size());
        List<String> broken = new ArrayList<>();
        TreeSet<String> ready = new TreeSet<>();
        waitingOn.forEach((t, count) -> {
            if (count == 0) {
                ready.add(t);
            }
        });
        while (ordered.size() < byKey.size()) {
            // Ready is empty only when every remaining table waits inside a cycle. Cutting the
            // alphabetically first one keeps output deterministic. For example, if a and b
            // reference each other, a is cut and placed, then b is placed.
            if (ready.isEmpty()) {
                String cut = waitingOn.entrySet().stream()
                        .filter(e -> e.getValue() > 0)
                        .map(Map.Entry::getKey)
                        .min(Comparator.naturalOrder())
                        .orElseThrow();
                // Records the bare table name, not the lowercased key.
                broken.add(byKey.get(cut).name().name());
                waitingOn.put(cut, 0);
                ready.add(cut);
            }
            String next = ready.pollFirst();
            // Placed tables leave waitingOn, so later decrements skip them. This covers a cut
            // table reached again through its own cycle.
            waitingOn.remove(next);
            ordered.add(byKey.get(next));
            for (String dependent : dependents.getOrDefault(next, Set.of())) {
                Integer remaining = waitingOn.get(dependent);
                if (remaining == null) {
                    continue;
                }
                if (remaining <= 1) {
                    waitingOn.put(dependent, 0);
                    ready.add(dependent);
                } else {
                    waitingOn.put(dependent, remaining - 1);
                }
            }
        }
        return new Ordered(ordered, broken);
    }

    private static String key(TableInfo table) {
        return key(table.name());
    }

    private static String key(ObjectName name) {
        // Locale.ROOT lowercasing makes "Sales.Orders" and "sales.orders" the same key whatever
        // the default locale.
        return (name.schema() + "." + name.name()).toLowerCase(Locale.ROOT);
    }
}
