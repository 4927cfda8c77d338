package io.drarivan.ui.navigator;

/**
 * A synthetic tree node the model invents, not schema reality: a grouping folder or a placeholder.
 *
 * @param displayName the row text shown for this node
 * @param kind the node's {@link NavigatorNode.Kind}
 * @param details the text shown in the details column, or empty for none
 * @param hasChildren whether the node expands (folders and groups do, placeholders do not)
 */
public record StaticNode(
        String displayName,
        NavigatorNode.Kind kind,
        String details,
        boolean hasChildren)
        implements NavigatorNode {

    /**
     * Null text becomes empty, so displayName and details are never null, and error(null) shows an
     * empty details column.
     */
    public StaticNode {
        displayName = displayName == null ? "" : displayName;
        details = details == null ? "" : details;
    }

    /** An expandable grouping folder labelled {@code name}. */
    public static StaticNode folder(final String name) {
        return new StaticNode(name, NavigatorNode.Kind.FOLDER, "", true);
    }

    /** An expandable grouping node tagged {@code kind} and labelled {@code name}. */
    public static StaticNode group(final String name, final NavigatorNode.Kind kind) {
        return new StaticNode(name, kind, "", true);
    }

    /** The placeholder shown while a row's children load. */
    static StaticNode loading() {
        // Placeholders pass false for hasChildren, so these rows never offer to expand.
        return new StaticNode("Loading\u2026", NavigatorNode.Kind.PLACEHOLDER, "", false);
    }

    /** The placeholder shown for a topic that holds no rows. */
    static StaticNode empty() {
        return new StaticNode("(empty)", NavigatorNode.Kind.PLACEHOLDER, "", false);
    }

    /** The placeholder shown when a topic's children fail to load, carrying the failure text. */
    static StaticNode error(final String message) {
        // The failure text goes to the details column; the row label stays fixed.
        return new StaticNode("Cannot load", NavigatorNode.Kind.PLACEHOLDER, message, false);
    }
}
