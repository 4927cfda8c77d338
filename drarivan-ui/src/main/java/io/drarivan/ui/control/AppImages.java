package io.drarivan.ui.control;

import io.drarivan.settings.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's own images, currently the logo.
 *
 * <p>
 * The logo follows the theme: the dark theme gets the dark variant, the light theme the light one.
 * </p>
 *
 * <p>
 * Images are decoded once per theme and size. A missing or unreadable resource yields {@code null}
 * rather than an exception: the logo is decoration.
 * </p>
 */
public final class AppImages {

    private static final Logger LOG = LoggerFactory.getLogger(AppImages.class);

    private static final String LIGHT = "/io/drarivan/ui/images/drarivan-light.png";
    private static final String DARK = "/io/drarivan/ui/images/drarivan-dark.png";

    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    private AppImages() {
    }

    /**
     * The application logo for the given theme, {@code size} pixels square.
     *
     * @param theme the active theme
     * @param size  the edge length in pixels
     * @return the logo, or {@code null} when it cannot be loaded
     */
    public static Image logo(Theme theme, double size) {
        // Every theme other than DARK gets the light variant.
        var path = theme == Theme.DARK ? DARK : LIGHT;
        // The key truncates the size, so 32.0 and 32.7 share whichever entry was decoded first. A
        // null from load is not stored, so a missing logo is looked up, and warned about, again on
        // every call.
        return CACHE.computeIfAbsent(path + "@" + (int) size, key -> load(path, size));
    }

    private static Image load(String path, double size) {
        try (InputStream source = AppImages.class.getResourceAsStream(path)) {
            if (source == null) {
                LOG.warn("The application logo is not on the classpath: {}", path);
                return null;
            }
            // Decoded here, before the stream closes. The ratio is kept and smoothing is used, so
            // the image fits within size by size.
            return new Image(source, size, size, true, true);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot read the application logo {}: {}", path, e.getMessage());
            return null;
        }
    }
}
