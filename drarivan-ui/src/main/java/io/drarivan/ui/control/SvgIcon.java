package io.drarivan.ui.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The toolbar and menu icons, read from the SVG files that sit in {@code /io/drarivan/ui/icons} and drawn as JavaFX
 * shapes.
 *
 * <p>Only the few elements the icons use are read, not the whole format. An element we do not know is skipped and
 * logged, which is a better failure than refusing to render the icon: a missing glyph is a cosmetic defect, a thrown
 * exception in a toolbar is not.
 *
 * <p>Every icon is drawn on a {@value GRID}-unit grid and scaled to the size asked for.
 */
public final class SvgIcon
{

    private static final Logger LOG = LoggerFactory.getLogger(SvgIcon.class);

    private static final String FOLDER = "/io/drarivan/ui/icons/";
    /** Every icon is drawn on this grid, whatever size it ends up being shown at. */
    private static final double GRID = 24;

    /**
     * "</" and "<!" do not match \w, so closing tags and comments are skipped. A '>' inside an
     * attribute value cuts the element short.
     */
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)([^>]*)/?>");
    /**
     * Only double-quoted attributes are read. A single-quoted attribute falls back to its default.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /** Icons do not change at runtime, so each file is read once for the lifetime of the process. */
    private static final Map<String, String> CACHE = new HashMap<>();

    private SvgIcon()
    {
    }

    /** The icon {@code name} drawn at 16 pixels. */
    public static Node of(String name)
    {
        return of(name, 16);
    }

    /**
     * The icon {@code name} drawn at {@code size} pixels, with every shape carrying the {@code icon-stroke} style
     * class.
     *
     * @return {@code null} rather than a broken node when the icon does not exist or has nothing to draw, so a missing
     *         file leaves a gap in a toolbar instead of taking it out.
     */
    public static Node of(String name, double size)
    {
        var source = read(name);
        if (source == null)
        {
            return null;
        }

        var icon = new javafx.scene.Group();
        for (var shape : shapesIn(source))
        {
            shape.getStyleClass().add("icon-stroke");
            // Icons are drawn as outlines only. The style class lets stylesheets choose the stroke
            // colour.
            shape.setFill(Color.TRANSPARENT);
            shape.setStrokeWidth(2);
            shape.setStrokeLineCap(StrokeLineCap.ROUND);
            shape.setStrokeLineJoin(StrokeLineJoin.ROUND);
            icon.getChildren().add(shape);
        }
        if (icon.getChildren().isEmpty())
        {
            // This covers a file whose elements were all skipped or drew nothing.
            return null;
        }

        // Drawn on the grid above, shown at the size asked for. The wrapping Group lays out by the scaled bounds.
        double scale = size / GRID;
        icon.setScaleX(scale);
        icon.setScaleY(scale);
        return new javafx.scene.Group(icon);
    }

    /** The shapes drawn in {@code name}, or {@code null} when the icon cannot be read. */
    static List<Shape> shapesOf(String name)
    {
        var source = read(name);
        return source == null ? null : shapesIn(source);
    }

    /**
     * Every shape in {@code svg}. Anything that is not one of the shapes we read is skipped, so an icon that
     * outgrows the supported set degrades one element at a time instead of not at all.
     */
    static List<Shape> shapesIn(String svg)
    {
        var shapes = new ArrayList<Shape>();
        var elements = ELEMENT.matcher(svg);
        while (elements.find())
        {
            // The tag is lower-cased, so <Path> is read the same as <path>. The root <svg> is
            // skipped without logging.
            var tag = elements.group(1).toLowerCase(Locale.ROOT);
            if ("svg".equals(tag))
            {
                continue;
            }
            var shape = shapeOf(tag, attributesOf(elements.group(2)));
            if (shape == null)
            {
                LOG.debug("Skipped <{}> in an icon: not one of the shapes this reads", tag);
                continue;
            }
            shapes.add(shape);
        }
        return shapes;
    }

    /** @return the shape for {@code tag}, or {@code null} for an element this does not read or that draws nothing. */
    private static Shape shapeOf(String tag, Map<String, String> a)
    {
        return switch (tag)
        {
            case "path" ->
            {
                var path = new SVGPath();
                path.setContent(a.getOrDefault("d", ""));
                // An empty path draws nothing, so it is treated like an element this does not read.
                yield path.getContent().isEmpty() ? null : path;
            }
            // A missing or unparsable coordinate counts as 0.
            case "line" -> new Line(number(a, "x1"), number(a, "y1"), number(a, "x2"), number(a, "y2"));
            case "circle" -> new Circle(number(a, "cx"), number(a, "cy"), number(a, "r"));
            case "ellipse" -> new Ellipse(number(a, "cx"), number(a, "cy"), number(a, "rx"), number(a, "ry"));
            case "rect" ->
            {
                var rect = new Rectangle(number(a, "x"), number(a, "y"), number(a, "width"), number(a, "height"));
                // SVG gives corner radii, while JavaFX arcs are diameters. For example, rx="2"
                // gives arcWidth 4. A missing rx or ry takes the value of the other.
                rect.setArcWidth(number(a, a.containsKey("rx") ? "rx" : "ry") * 2);
                rect.setArcHeight(number(a, a.containsKey("ry") ? "ry" : "rx") * 2);
                yield rect;
            }
            case "polyline" ->
            {
                var line = new Polyline();
                line.getPoints().addAll(points(a.get("points")));
                yield line.getPoints().isEmpty() ? null : line;
            }
            case "polygon" ->
            {
                var shape = new Polygon();
                shape.getPoints().addAll(points(a.get("points")));
                yield shape.getPoints().isEmpty() ? null : shape;
            }
            default -> null;
        };
    }

    private static Map<String, String> attributesOf(String attributes)
    {
        var values = new HashMap<String, String>();
        var matcher = ATTRIBUTE.matcher(attributes);
        while (matcher.find())
        {
            // Names are lower-cased, so lookups must use lower-case keys such as "x1".
            values.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
        }
        return values;
    }

    private static double number(Map<String, String> attributes, String name)
    {
        try
        {
            // A missing attribute is read as "0"; a malformed one also becomes 0 instead of
            // failing the shape.
            return Double.parseDouble(attributes.getOrDefault(name, "0").strip());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** A {@code points} attribute is a run of numbers, comma- or space-separated, as the SVG spec allows both. */
    private static List<Double> points(String attribute)
    {
        var values = new ArrayList<Double>();
        if (attribute == null)
        {
            return values;
        }
        // Stripping first avoids an empty leading token. For example, " 1,2 3 4" gives [1, 2, 3,
        // 4].
        for (var token : attribute.strip().split("[,\\s]+"))
        {
            try
            {
                values.add(Double.parseDouble(token));
            }
            catch (NumberFormatException e)
            {
                // One bad token drops every point, so the polyline or polygon ends up empty and is
                // skipped. An empty attribute ends here too, because parsing "" fails.
                return List.of();
            }
        }
        // Points come in (x, y) pairs; a trailing orphan value is dropped.
        return values.size() % 2 == 0 ? values : values.subList(0, values.size() - 1);
    }

    private static synchronized String read(String name)
    {
        // The synchronized method guards both the check and the fill of the unsynchronized cache.
        return CACHE.computeIfAbsent(name, key -> {
            try (var in = SvgIcon.class.getResourceAsStream(FOLDER + key + ".svg"))
            {
                if (in == null)
                {
                    LOG.warn("No icon called {}", key);
                    return "";
                }
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                LOG.warn("Cannot read the icon {}", key, e);
                return "";
            }
        }).isEmpty() ? null : CACHE.get(name);
    }
}
