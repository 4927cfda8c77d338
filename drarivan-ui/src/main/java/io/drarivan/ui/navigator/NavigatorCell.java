/*
 * Draws each navigator row as one reusable horizontal box holding an optional colour dot, an
 * optional icon, the node name and a muted detail label, plus a tooltip and two CSS pseudo-classes
 * set from the node. updateItem rebuilds the box's children on every call because JavaFX recycles
 * a cell across different nodes. createBadge and createIcon may each contribute nothing, and
 * defaultIcon supplies a path by kind when the node gives none.
 */
package io.drarivan.ui.navigator;

import io.drarivan.ui.control.Icons;
import io.drarivan.utils.Strings;

import java.util.Optional;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Renders a {@link NavigatorNode}: a coloured environment badge, an icon,
 * a primary name and a muted detail label, with placeholder and active states.
 */
final class NavigatorCell extends TreeCell<NavigatorNode> {

    /**
     * Toggled for each item so stylesheets can target :placeholder and :active rows without extra
     * style classes.
     */
    private static final PseudoClass PLACEHOLDER = PseudoClass.getPseudoClass("placeholder");
    private static final PseudoClass ACTIVE = PseudoClass.getPseudoClass("active");

    /**
     * Created once per cell and reused for every node the cell shows; only their text and
     * visibility change between items.
     */
    private final Label name = new Label();
    private final Label details = new Label();
    private final HBox layout = new HBox(6);

    NavigatorCell() {
        name.getStyleClass().add("node-name");
        details.getStyleClass().add("node-details");
        layout.setAlignment(Pos.CENTER_LEFT);
        layout.getChildren().addAll(name, details);
    }

    @Override
    protected void updateItem(NavigatorNode node, boolean empty) {
        super.updateItem(node, empty);
        // Blank rows must drop text, graphic and tooltip, or a recycled cell would keep showing
        // the previous node.
        if (empty || node == null) {
            setText(null);
            setGraphic(null);
            setTooltip(null);
            return;
        }

        name.setText(node.displayName());
        details.setText(node.details());
        details.setVisible(Strings.isNotBlank(node.details()));
        // Managed follows visible so that a hidden detail label takes no width in the box.
        details.setManaged(details.isVisible());

        // Children are rebuilt rather than patched because a badge or icon may appear or vanish
        // between nodes; the resulting order is badge, icon, name, details.
        layout.getChildren().clear();
        createBadge(node).ifPresent(layout.getChildren()::add);
        Node icon = createIcon(node);
        if (icon != null) {
            layout.getChildren().add(icon);
        }
        layout.getChildren().addAll(name, details);

        // The row is drawn entirely by the graphic, so any text is cleared to avoid a second label
        // beside it.
        setText(null);
        setGraphic(layout);

        // Because the default tooltip is the detail text, a node with blank details gets no
        // tooltip unless it overrides tooltip().
        String tooltip = node.tooltip();
        setTooltip(Strings.isBlank(tooltip) ? null : new Tooltip(tooltip));

        pseudoClassStateChanged(PLACEHOLDER, node.kind() == NavigatorNode.Kind.PLACEHOLDER);
        pseudoClassStateChanged(ACTIVE, node.isActive());
    }

    private static Optional<Node> createBadge(NavigatorNode node) {
        String color = node.colorHint();
        if (color == null || color.isBlank()) {
            return Optional.empty();
        }
        Circle swatch = new Circle(4);
        // Any string Color.web accepts works, such as "#3a7" or "teal"; one it rejects, such as
        // "blue-ish", yields a gray dot instead of breaking the cell.
        try {
            swatch.setFill(Color.web(color));
        } catch (IllegalArgumentException e) {
            swatch.setFill(Color.GRAY);
        }
        swatch.getStyleClass().add("environment-badge");
        return Optional.of(swatch);
    }

    private static Node createIcon(NavigatorNode node) {
        // An explicit icon path wins over the kind; a PLACEHOLDER node without one gets null here
        // and so shows no icon.
        String path = node.iconPath() != null ? node.iconPath() : defaultIcon(node.kind());
        return path == null ? null : Icons.of(path, 14.0);
    }

    /** Fallback SVG path per node kind, used when a node has no explicit icon. */
    private static String defaultIcon(NavigatorNode.Kind kind) {
        return switch (kind) {
            case CONNECTION, CATALOG -> "M12 3C7.58 3 4 4.79 4 7s3.58 4 8 4 8-1.79 8-4-3.58-4-8-4zM4 9v3c0 2.21 3.58 4 8 4s8-1.79 8-4V9c0 2.21-3.58 4-8 4s-8-1.79-8-4zm0 5v3c0 2.21 3.58 4 8 4s8-1.79 8-4v-3c0 2.21-3.58 4-8 4s-8-1.79-8-4z";
            case SCHEMA -> "M12 12c2.21 0 4-1.79 4-4s-1.79-4-4-4-4 1.79-4 4 1.79 4 4 4zm0 2c-2.67 0-8 1.34-8 4v2h16v-2c0-2.66-5.33-4-8-4z";
            case TABLE, TABLE_GROUP, VIEW, VIEW_GROUP -> "M20 2H4c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM8 20H4v-4h4v4zm0-6H4v-4h4v4zm0-6H4V4h4v4zm6 12h-4v-4h4v4zm0-6h-4v-4h4v4zm0-6h-4V4h4v4zm6 12h-4v-4h4v4zm0-6h-4v-4h4v4zm0-6h-4V4h4v4z";
            case PROCEDURE, PROCEDURE_GROUP, FUNCTION, FUNCTION_GROUP -> "M8 5v14l11-7z";
            case INDEX, INDEX_GROUP -> "M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z";
            case FOLDER -> "M14 2H6c-1.1 0-1.99.9-1.99 2L4 20c0 1.1.89 2 1.99 2H18c1.1 0 2-.9 2-2V8l-6-6zm2 16H8v-2h8v2zm0-4H8v-2h8v2zm-3-5V3.5L18.5 9H13z";
            case PLACEHOLDER -> null;
            // Kinds with no case of their own, such as SEQUENCE, TRIGGER or COLUMN, end up here
            // and share the same path as FOLDER.
            default -> "M14 2H6c-1.1 0-1.99.9-1.99 2L4 20c0 1.1.89 2 1.99 2H18c1.1 0 2-.9 2-2V8l-6-6zm2 16H8v-2h8v2zm0-4H8v-2h8v2zm-3-5V3.5L18.5 9H13z";
        };
    }
}
