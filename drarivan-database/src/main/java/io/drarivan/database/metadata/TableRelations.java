package io.drarivan.database.metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The foreign-key neighbours of one table, read off the schema's constraint metadata already in memory. */
public record TableRelations(List<Link> parents, List<Link> children) {

    /** One foreign key: {@code columns} of the referencing table map onto {@code references} of the referenced table. */
    public record Link(String table, String constraint, List<String> columns, List<String> references) {
        /** {@code "user_id, tenant_id → id, tenant_id"} */
        public String describe() {
            return String.join(", ", columns) + " → " + String.join(", ", references);
        }
    }

    /** Builds the relations for {@code table} from {@code contents}' foreign-key constraints. Never null. */
    public static TableRelations of(SchemaContents contents, String table) {
        if (contents == null || table == null || table.isBlank()) {
            return new TableRelations(List.of(), List.of());
        }
        List<Link> parents = new ArrayList<>();
        List<Link> children = new ArrayList<>();
        for (ConstraintInfo constraint : contents.constraints()) {
            if (constraint.type() != ConstraintInfo.ConstraintType.FOREIGN_KEY
                    || constraint.referencedTable() == null
                    || constraint.table() == null) {
                continue;
            }
            // Matches on the unqualified name only, so same-named tables in other schemas match
            // too. A self-referencing key lands in both lists.
            if (table.equalsIgnoreCase(constraint.table().name())) {
                // Columns always belong to the referencing table and references to the referenced
                // one, in both parent and child links.
                parents.add(new Link(qualified(contents, constraint.referencedTable()), constraint.name(),
                        constraint.columns(), constraint.referencedColumns()));
            }
            if (table.equalsIgnoreCase(constraint.referencedTable().name())) {
                children.add(new Link(qualified(contents, constraint.table()), constraint.name(),
                        constraint.columns(), constraint.referencedColumns()));
            }
        }
        return new TableRelations(sorted(parents), sorted(children));
    }

    /** Schema-qualified only when the reference lives outside the browsed schema. */
    private static String qualified(SchemaContents contents, ObjectName name) {
        String schema = name.schema() == null ? "" : name.schema();
        // For example, when browsing "public", public.users gives "users" and audit.log gives
        // "audit.log". A null or blank schema gives the bare name.
        return schema.isBlank() || schema.equalsIgnoreCase(contents.schema())
                ? name.name()
                : schema + "." + name.name();
    }

    private static List<Link> sorted(List<Link> links) {
        // Sorts the caller's list in place, then returns an immutable copy.
        links.sort(Comparator.comparing(Link::table, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Link::constraint, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(links);
    }
}
