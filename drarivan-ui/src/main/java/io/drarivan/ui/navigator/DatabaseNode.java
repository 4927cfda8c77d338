/*
 * Models each kind of database object the navigator shows as its own record, carrying the profile
 * id plus the metadata descriptor it renders. Each record maps that descriptor onto the
 * NavigatorNode presentation methods: name, kind, details, tooltip, icon and whether it expands.
 * Group records also carry catalog, schema and optional table names, so expanding a folder can
 * requery the schema without walking up the tree. Column, Index, Constraint, Routine, Sequence and
 * Trigger do not override hasChildren.
 */
package io.drarivan.ui.navigator;

import io.drarivan.database.metadata.CatalogInfo;
import io.drarivan.database.metadata.ColumnInfo;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.IndexInfo;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.RoutineInfo;
import io.drarivan.database.metadata.SchemaInfo;
import io.drarivan.database.metadata.SequenceInfo;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.database.metadata.TriggerInfo;
import io.drarivan.utils.HumanReadable;

import java.util.List;

/**
 * One object inside a connection.
 * <p>
 * These nodes never own a connection: they carry the profile id, which is
 * used to find the session when their children are listed.
 */
public interface DatabaseNode extends NavigatorNode {

    /** The profile this object belongs to, used to find the session. */
    String profileId();

    /**
     * A catalog always reports children, so it can be expanded before its schemas are known; they
     * are listed on expansion.
     */
    record Catalog(String profileId, CatalogInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.CATALOG;
        }

        @Override
        public boolean hasChildren() {
            return true;
        }
    }

    /**
     * The catalogs that are not the one the connection opened on, folded into
     * one node.
     */
    record OtherCatalogs(String profileId, List<CatalogInfo> others) implements DatabaseNode {
        public OtherCatalogs {
            // The list is copied, so later changes to the caller's list do not alter the node;
            // List.copyOf also throws on a null list or null elements.
            others = List.copyOf(others);
        }

        @Override
        public String displayName() {
            return "Other databases";
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.FOLDER;
        }

        @Override
        public String details() {
            // Shows how many catalogs are folded in, e.g. "3" for three others.
            return String.valueOf(others.size());
        }

        @Override
        public boolean hasChildren() {
            // With no other catalogs the folder cannot be expanded.
            return !others.isEmpty();
        }
    }

    record Schema(String profileId, String catalog, SchemaInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.SCHEMA;
        }

        @Override
        public String details() {
            // Shows the schema owner taken from the descriptor.
            return info.owner();
        }

        @Override
        public boolean hasChildren() {
            return true;
        }
    }

    /** A folder of objects of one type, beneath a schema or a table. */
    record Group(String profileId, String catalog, String schema, ObjectType type, String table, int count)
            implements DatabaseNode {

        /** An object folder directly beneath a schema. */
        public static Group of(String profileId, String catalog, String schema, ObjectType type) {
            // An empty table name marks a schema-level folder, and a count of -1 means unknown,
            // which leaves details blank.
            return new Group(profileId, catalog, schema, type, "", -1);
        }

        /** An object folder directly beneath a schema, with its member count. */
        public static Group of(String profileId, String catalog, String schema, ObjectType type, int count) {
            return new Group(profileId, catalog, schema, type, "", count);
        }

        /** An object folder beneath one table. */
        public static Group ofTable(String profileId, String catalog, String schema, String table, ObjectType type) {
            // A table-level folder without a known count; details stay blank as with the -1 above.
            return new Group(profileId, catalog, schema, type, table, -1);
        }

        /** An object folder beneath one table, with its member count. */
        public static Group ofTable(String profileId, String catalog, String schema, String table, ObjectType type, int count) {
            return new Group(profileId, catalog, schema, type, table, count);
        }

        @Override
        public String displayName() {
            return type.plural();
        }

        @Override
        public String details() {
            // A negative count shows nothing; zero or more is formatted by HumanReadable, so a
            // count of 0 is still shown.
            return count < 0 ? "" : HumanReadable.count(count);
        }

        @Override
        public NavigatorNode.Kind kind() {
            // The seven listed object types map to their own group kinds. Any other type, such as
            // COLUMN or the constraint types used under a table, falls back to FOLDER.
            return switch (type) {
                case TABLE -> NavigatorNode.Kind.TABLE_GROUP;
                case VIEW -> NavigatorNode.Kind.VIEW_GROUP;
                case INDEX -> NavigatorNode.Kind.INDEX_GROUP;
                case PROCEDURE -> NavigatorNode.Kind.PROCEDURE_GROUP;
                case FUNCTION -> NavigatorNode.Kind.FUNCTION_GROUP;
                case SEQUENCE -> NavigatorNode.Kind.SEQUENCE_GROUP;
                case TRIGGER -> NavigatorNode.Kind.TRIGGER_GROUP;
                default -> NavigatorNode.Kind.FOLDER;
            };
        }

        @Override
        public boolean hasChildren() {
            return true;
        }
    }

    record Table(String profileId, String catalog, String schema, TableInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            // Shows the unqualified name; the qualified form appears in the tooltip.
            return info.name().name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            // Tables and views share this record, and isView picks the kind.
            return info.isView() ? NavigatorNode.Kind.VIEW : NavigatorNode.Kind.TABLE;
        }

        @Override
        public String details() {
            // A known non-negative row estimate wins, e.g. an estimate of 1200 shows the formatted
            // count followed by " rows". A null or negative estimate falls back to the column
            // count, and a table with no columns gets empty details.
            if (info.rowEstimate() != null && info.rowEstimate() >= 0) {
                return HumanReadable.count(info.rowEstimate()) + " rows";
            }
            return info.columns().isEmpty() ? "" : info.columns().size() + " columns";
        }

        @Override
        public String tooltip() {
            // The tooltip is the qualified name alone, or the name with the comment on a second
            // line when the comment is not blank.
            return info.comment().isBlank()
                    ? info.name().qualified()
                    : info.name().qualified() + "\n" + info.comment();
        }

        @Override
        public boolean hasChildren() {
            // Tables always expand; the loader then builds folders only for the columns, indexes,
            // constraints and triggers that exist.
            return true;
        }
    }

    record Column(String profileId, ColumnInfo info, boolean primaryKey) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.COLUMN;
        }

        @Override
        public String iconPath() {
            // Primary key columns get an inline icon path, while other columns return null.
            return primaryKey
                    ? "M12.65 10C11.83 7.67 9.61 6 7 6c-3.31 0-6 2.69-6 6s2.69 6 6 6c2.61 0 4.83-1.67 5.65-4H17v4h4v-4h2v-4H12.65zM7 14c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2z"
                    : null;
        }

        @Override
        public String details() {
            return info.signature();
        }

        @Override
        public String tooltip() {
            // Key columns start with a "Primary key" line, then the signature, then any non-blank
            // comment.
            String what = (primaryKey ? "Primary key\n" : "") + info.signature();
            return info.comment().isBlank() ? what : what + "\n" + info.comment();
        }
    }

    record Index(String profileId, IndexInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.INDEX;
        }

        @Override
        public String details() {
            return info.signature();
        }
    }

    record Constraint(String profileId, ConstraintInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            // Primary key constraints use the INDEX kind; every other constraint type uses the
            // COLUMN kind.
            return info.isPrimaryKey() ? NavigatorNode.Kind.INDEX : NavigatorNode.Kind.COLUMN;
        }

        @Override
        public String details() {
            // Details join the constraint type and its signature with a single space.
            return info.type() + " " + info.signature();
        }
    }

    record Routine(String profileId, RoutineInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name().name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            // One record covers both routine kinds, and isFunction chooses FUNCTION or PROCEDURE.
            return info.isFunction() ? NavigatorNode.Kind.FUNCTION : NavigatorNode.Kind.PROCEDURE;
        }

        @Override
        public String details() {
            // Details show the routine's return type.
            return info.returnType();
        }
    }

    record Sequence(String profileId, SequenceInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name().name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.SEQUENCE;
        }
    }

    record Trigger(String profileId, TriggerInfo info) implements DatabaseNode {
        @Override
        public String displayName() {
            return info.name().name();
        }

        @Override
        public NavigatorNode.Kind kind() {
            return NavigatorNode.Kind.TRIGGER;
        }

        @Override
        public String details() {
            // Details show the trigger's signature.
            return info.signature();
        }
    }
}
