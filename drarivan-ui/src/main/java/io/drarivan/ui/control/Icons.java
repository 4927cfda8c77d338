package io.drarivan.ui.control;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * Icons drawn from SVG path data written inline by the actions, such as {@code "M8 5v14l11-7z"}.
 *
 * <p>Every path is drawn filled on a {@value GRID}-unit grid and scaled to the size asked for. The
 * shape carries the {@value STYLE_CLASS} style class, so its colour comes from the theme's
 * stylesheet. Unlike {@link SvgIcon}, which reads outline drawings from files, nothing is cached:
 * a JavaFX node has only one parent, so each call builds a new node.
 */
public final class Icons {

    /** The style class of the filled shape; the stylesheets give it its colour. */
    public static final String STYLE_CLASS = "icon-fill";

    /** Path data is written on this grid, whatever size the icon is shown at. */
    private static final double GRID = 24;

    private static final double DEFAULT_SIZE = 16;

    private Icons() {
    }

    /** The path drawn at 16 pixels. */
    public static Node of(String svgPathData) {
        return of(svgPathData, DEFAULT_SIZE);
    }

    /**
     * The path drawn at {@code size} pixels.
     *
     * @param svgPathData path data on the 24-unit grid
     * @param size the edge length in pixels
     * @return a new node on every call
     */
    public static Node of(String svgPathData, double size) {
        SVGPath path = new SVGPath();
        path.setContent(svgPathData);
        path.getStyleClass().add(STYLE_CLASS);
        // A transparent square the size of the grid keeps every icon the same size, however much
        // of the grid its path covers, and keeps the path where it was drawn on the grid.
        Rectangle grid = new Rectangle(GRID, GRID, Color.TRANSPARENT);
        grid.setMouseTransparent(true);
        Group icon = new Group(grid, path);
        double scale = size / GRID;
        icon.setScaleX(scale);
        icon.setScaleY(scale);
        // The wrapping group lays out by the scaled bounds.
        return new Group(icon);
    }
}
