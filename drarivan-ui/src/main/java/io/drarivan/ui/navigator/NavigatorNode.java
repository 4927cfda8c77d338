package io.drarivan.ui.navigator;

/**
 * A node to display in the connection navigator tree.
 */
public interface NavigatorNode {

    /** Primary label shown for the node. */
    String displayName();

    /** Semantic kind, used to pick an icon and styling. */
    Kind kind();

    /** Optional secondary line of metadata; empty by default. */
    default String details() {
        return "";
    }

    /** Optional icon path; {@code null} = derive from {@link #kind()}. */
    default String iconPath() {
        return null;
    }

    /** Optional environment colour hint (CSS colour) shown as a badge; may be null. */
    default String colorHint() {
        return null;
    }

    /** Whether this node is shown in the active state. */
    default boolean isActive() {
        return false;
    }

    /** Tooltip text shown on hover; defaults to {@link #details()}. */
    default String tooltip() {
        // The tooltip follows details unless it is overridden. The cell shows no tooltip when this
        // is blank.
        return details();
    }

    /** Semantic kinds a navigator node can take. */
    enum Kind {
        // Organisational
        FOLDER,
        CONNECTION,
        // Database objects
        CATALOG,
        SCHEMA,
        TABLE_GROUP,
        TABLE,
        VIEW_GROUP,
        VIEW,
        INDEX_GROUP,
        INDEX,
        PROCEDURE_GROUP,
        PROCEDURE,
        FUNCTION_GROUP,
        FUNCTION,
        SEQUENCE_GROUP,
        SEQUENCE,
        SYNONYM_GROUP,
        SYNONYM,
        TRIGGER_GROUP,
        TRIGGER,
        COLUMN,
        // Non-interactive placeholders
        PLACEHOLDER
    }

    /**
     * Whether this node has children that should be loaded lazily on expand;
     * {@code false} by default.
     */
    default boolean hasChildren() {
        // LazyTreeItem uses this both for the expand arrow and to decide whether to call the
        // loader at all.
        return false;
    }
}
