package io.drarivan.ui.control;

import io.drarivan.settings.Settings;
import io.drarivan.settings.SettingsService;

import java.util.function.IntUnaryOperator;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scales the application's text with {@code Ctrl+wheel} and the pinch gesture.
 *
 * <p>
 * It is installed on a scene once and watches every scroll and pinch that passes through it. The
 * target is whichever surface the event lands on: the SQL editor, the results grid, or the
 * general interface for anything else.
 * </p>
 *
 * <p>
 * The new size is written back to the settings.
 * </p>
 */
public final class FontZoom {

    private static final Logger LOG = LoggerFactory.getLogger(FontZoom.class);

    /**
     * The ratio a pinch must accumulate before it counts as a zoom step.
     *
     * <p>
     * The zoom factor is continuous and drifts around 1.0. Accumulating towards a threshold turns
     * the drift into nothing, and each threshold passed counts as exactly one step.
     * </p>
     */
    private static final double PINCH_STEP = 1.12;

    /** Where a zoom lands, decided by what the event targets. */
    enum Target {

        /** The SQL editor. */
        EDITOR("sql-editor"),

        /** The results grid. */
        GRID("result-grid"),

        /** Anything else: the text follows the general setting. */
        APPLICATION(null);

        private final String styleClass;

        Target(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    private final SettingsService settings;
    /**
     * Running product of zoom factors since the last step; 1.0 means nothing is banked.
     */
    private double pinch = 1.0;

    private FontZoom(SettingsService settings) {
        this.settings = settings;
    }

    /**
     * Starts zooming for the scene that holds the given node, now and for any scene it is later
     * attached to.
     *
     * @param node     a node of the window, typically its root
     * @param settings the store the new size is written to
     */
    public static void installFor(Node node, SettingsService settings) {
        if (node.getScene() != null) {
            installOn(node.getScene(), settings);
        }
        // The listener fires for every new scene, so each one gets handlers. Handlers on a former
        // scene stay in place.
        node.sceneProperty().addListener((observable, was, now) -> {
            if (now != null) {
                installOn(now, settings);
            }
        });
    }

    /**
     * Identity key in the scene's property map, marking a scene as already handled.
     */
    private static final Object INSTALLED = new Object();

    /**
     * Installs the handlers on a scene once, however often it is called for that scene.
     */
    public static void installOn(Scene scene, SettingsService settings) {
        // putIfAbsent returns null only on the first call for a scene, so handlers are never added
        // twice.
        if (scene.getProperties().putIfAbsent(INSTALLED, Boolean.TRUE) != null) {
            return;
        }
        var zoom = new FontZoom(settings);
        scene.addEventFilter(ScrollEvent.SCROLL, event -> {
            // Without the shortcut key the scroll passes on untouched. A zero vertical delta, as
            // from a sideways scroll, is ignored.
            if (!event.isShortcutDown() || event.getDeltaY() == 0) {
                return;
            }
            // One step per wheel event, whatever the size of the delta.
            zoom.step(targetOf(event.getTarget()), event.getDeltaY() > 0 ? +1 : -1);
            event.consume();
        });
        // The trackpad pinch arrives as its own gesture, not as wheel deltas, and is accumulated
        // into steps in both directions.
        scene.addEventFilter(ZoomEvent.ZOOM, event -> {
            zoom.pinch(targetOf(event.getTarget()), event.getZoomFactor());
            event.consume();
        });
        // A fresh gesture starts from nothing: residue from the last one must not carry a step over.
        scene.addEventFilter(ZoomEvent.ZOOM_STARTED, event -> zoom.pinch = 1.0);
    }

    /** Turns the incremental ZOOM factor into at most one step, banking whatever has not yet reached one. */
    private void pinch(Target target, double factor) {
        var by = accumulate(factor);
        if (by != 0) {
            step(target, by);
        }
    }

    /** The accumulation rule as pure arithmetic, measured from the last step. */
    int accumulate(double factor) {
        // A non-positive factor would zero or flip the product, so it is ignored.
        if (factor <= 0) {
            return 0;
        }
        pinch *= factor;
        // Three factors of 1.05 give 1.05, then 1.1025, then 1.158, which passes 1.12: +1 on the
        // third. The overshoot is discarded, so even a single factor of 1.5 is one step.
        if (pinch >= PINCH_STEP) {
            pinch = 1.0;
            return +1;
        }
        // The lower bound is 1/1.12, about 0.893.
        if (pinch <= 1.0 / PINCH_STEP) {
            pinch = 1.0;
            return -1;
        }
        return 0;
    }

    static FontZoom forTesting(SettingsService settings) {
        return new FontZoom(settings);
    }

    private void step(Target target, int by) {
        settings.update(current -> apply(current, target, size -> size + by));
        LOG.debug("Font size of {} changed by {}", target, by);
    }

    /**
     * Applies a change to the font size a target owns, in place. It does not clamp.
     */
    static void apply(Settings settings, Target target, IntUnaryOperator change) {
        switch (target) {
            case EDITOR -> settings.getEditor().setFontSize(change.applyAsInt(settings.getEditor().getFontSize()));
            case GRID -> settings.getGrid().setFontSize(change.applyAsInt(settings.getGrid().getFontSize()));
            case APPLICATION -> settings.getGeneral().setFontSize(change.applyAsInt(settings.getGeneral().getFontSize()));
        }
    }

    private static Target targetOf(Object eventTarget) {
        var node = eventTarget instanceof Node n ? n : null;
        while (node != null) {
            for (var target : Target.values()) {
                // The nearest ancestor with a matching class wins, and on the same node EDITOR is
                // checked before GRID. A target that is not a node falls to APPLICATION.
                if (target.styleClass != null && node.getStyleClass().contains(target.styleClass)) {
                    return target;
                }
            }
            node = node.getParent();
        }
        return Target.APPLICATION;
    }
}
