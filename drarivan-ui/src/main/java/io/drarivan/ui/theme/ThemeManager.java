package io.drarivan.ui.theme;

import io.drarivan.core.event.EventBus;
import io.drarivan.settings.GeneralSettings;
import io.drarivan.settings.SettingsChangedEvent;
import io.drarivan.settings.SettingsService;
import io.drarivan.settings.SyntaxColorSettings;
import io.drarivan.settings.Theme;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the active theme's stylesheets to every registered {@link Scene} and
 * {@link DialogPane}, and keeps them in step with {@link SettingsChangedEvent}.
 *
 * <p>The base stylesheet is followed by the theme's stylesheet, and the user's
 * font and colour overrides are applied as inline styles on the root node.
 * Swapping a theme is a single {@link #refreshAll()}.</p>
 */
public final class ThemeManager {

    private static final Logger LOG = LoggerFactory.getLogger(ThemeManager.class);

    private static final String BASE_STYLESHEET = "/io/drarivan/ui/css/base.css";
    private static final String DARK_STYLESHEET = "/io/drarivan/ui/css/theme-dark.css";
    private static final String LIGHT_STYLESHEET = "/io/drarivan/ui/css/theme-light.css";

    private final SettingsService settings;

    /**
     * Copy-on-write lists let refreshAll iterate over a snapshot while scenes or panes are
     * registered or removed, with no ConcurrentModificationException.
     */
    private final List<Scene> scenes = new CopyOnWriteArrayList<>();
    private final List<DialogPane> dialogPanes = new CopyOnWriteArrayList<>();

    /**
     * @param settings the settings service
     * @param eventBus the application event bus
     */
    public ThemeManager(SettingsService settings, EventBus eventBus) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // Every SettingsChangedEvent restyles everything, whichever setting changed.
        Objects.requireNonNull(eventBus, "eventBus").subscribe(SettingsChangedEvent.class,
                event -> refreshAll());
    }

    /**
     * @return the theme currently in effect; {@link Theme#SYSTEM} is resolved
     *         to a concrete theme.
     */
    public Theme currentTheme() {
        Theme configured = settings.settings().getGeneral().getTheme();
        // SYSTEM is never returned; it is resolved before callers see it.
        return configured == Theme.SYSTEM ? resolveSystemTheme() : configured;
    }

    /**
     * Stores the theme in the settings; styling follows on the settings change.
     *
     * @param theme the theme to activate
     */
    public void setTheme(Theme theme) {
        settings.update(current -> current.getGeneral().setTheme(theme));
    }

    /**
     * Toggles between the dark and light themes.
     */
    public void toggleTheme() {
        // A SYSTEM setting resolves to DARK, so toggling stores LIGHT and replaces SYSTEM with a
        // concrete theme.
        setTheme(currentTheme() == Theme.DARK ? Theme.LIGHT : Theme.DARK);
    }

    /**
     * Registers a scene so it receives theme updates.
     *
     * @param scene the scene to style
     */
    public void register(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        // Duplicates are kept out so refreshAll styles each scene once; registering again still
        // re-applies the styling.
        if (!scenes.contains(scene)) {
            scenes.add(scene);
        }
        apply(scene);
    }

    /**
     * Registers a dialog pane so it receives theme updates.
     *
     * @param pane the dialog pane to style
     */
    public void register(DialogPane pane) {
        Objects.requireNonNull(pane, "pane");
        if (!dialogPanes.contains(pane)) {
            dialogPanes.add(pane);
        }
        apply(pane);
    }

    /**
     * Removes a scene from the registry (e.g. when its stage closes).
     *
     * @param scene the scene to forget
     */
    public void unregister(Scene scene) {
        scenes.remove(scene);
    }

    /**
     * Removes a dialog pane from the registry.
     *
     * @param pane the dialog pane to forget
     */
    public void unregister(DialogPane pane) {
        dialogPanes.remove(pane);
    }

    /**
     * Re-applies the full stylesheet stack and font overrides to one scene.
     *
     * @param scene the scene to style
     */
    public void apply(Scene scene) {
        // setAll replaces the list rather than adding to it, so repeated applies never stack
        // sheets. It also drops any sheet added to the scene elsewhere.
        scene.getStylesheets().setAll(stylesheets());
        applyRootStyleClass(scene.getRoot());
    }

    /**
     * Re-applies the full stylesheet stack and overrides to one dialog pane.
     *
     * @param pane the dialog pane to style
     */
    public void apply(DialogPane pane) {
        pane.getStylesheets().setAll(stylesheets());
        applyRootStyleClass(pane);
    }

    /**
     * Re-applies styling to every registered scene and dialog pane.
     */
    public void refreshAll() {
        // Resolved once here and shared by every target.
        List<String> sheets = stylesheets();
        for (Scene scene : scenes) {
            scene.getStylesheets().setAll(sheets);
            applyRootStyleClass(scene.getRoot());
        }
        for (DialogPane pane : dialogPanes) {
            pane.getStylesheets().setAll(sheets);
            applyRootStyleClass(pane);
        }
        LOG.debug("Applied theme {} to {} scene(s) and {} dialog(s)",
                currentTheme(), scenes.size(), dialogPanes.size());
    }

    /**
     * Toggles the theme style classes on a root node and applies the user's
     * font and colour-token inline-style overrides (if any).
     */
    private void applyRootStyleClass(Parent root) {
        if (root == null) {
            return;
        }
        // Both theme classes are removed first, so exactly one remains and repeated applies don't
        // duplicate it.
        root.getStyleClass().removeAll("theme-dark", "theme-light");
        root.getStyleClass().add(currentTheme() == Theme.DARK ? "theme-dark" : "theme-light");
        // setStyle replaces the whole inline style of the root. An empty result clears earlier
        // overrides, and any inline style set on the root elsewhere is lost.
        root.setStyle(fontOverrides() + colourOverrides());
    }

    /**
     * @return font overrides as a CSS fragment for explicitly configured fonts
     */
    private String fontOverrides() {
        GeneralSettings general = settings.settings().getGeneral();
        StringBuilder style = new StringBuilder();
        // Blank family names are skipped. The quotes keep names with spaces intact, e.g.
        // -fx-font-family: "My Font"; .
        if (general.getFontFamily() != null && !general.getFontFamily().isBlank()) {
            style.append("-fx-font-family: \"").append(general.getFontFamily()).append("\"; ");
        }
        // A size of zero or less leaves the stylesheet's font size in effect.
        if (general.getFontSize() > 0) {
            style.append("-fx-font-size: ").append(general.getFontSize()).append("px; ");
        }
        return style.toString();
    }

    /**
     * @return one CSS variable declaration per configured colour role for the
     *         active theme
     */
    private String colourOverrides() {
        SyntaxColorSettings colors = settings.settings().getEditor().getColors();
        Theme theme = currentTheme();
        StringBuilder style = new StringBuilder();
        // Only roles with a value for the active theme emit a declaration; the others keep the
        // stylesheet defaults.
        for (String role : allRoles()) {
            colors.find(theme, role).ifPresent(value -> style
                    .append(SyntaxColorSettings.cssVariable(role)).append(": ")
                    .append(value).append("; "));
        }
        return style.toString();
    }

    private static List<String> allRoles() {
        // A new list is built so that adding the grid roles never alters the EDITOR_ROLES
        // constant; editor roles come first.
        List<String> roles = new ArrayList<>(SyntaxColorSettings.EDITOR_ROLES);
        roles.addAll(SyntaxColorSettings.GRID_ROLES);
        return roles;
    }

    /**
     * @return the ordered list of stylesheet URLs: base tokens first, then the
     *         theme override
     */
    private List<String> stylesheets() {
        // Order matters: the theme sheet follows the base sheet, so its rules win over base rules
        // of equal specificity.
        List<String> sheets = new ArrayList<>(2);
        sheets.add(resource(BASE_STYLESHEET));
        sheets.add(resource(currentTheme() == Theme.DARK ? DARK_STYLESHEET : LIGHT_STYLESHEET));
        // A missing sheet is logged in resource() and dropped here, so setAll never gets a null.
        // The list may end up with one entry or none.
        sheets.removeIf(Objects::isNull);
        return sheets;
    }

    private String resource(String path) {
        URL url = getClass().getResource(path);
        if (url == null) {
            LOG.error("Stylesheet {} is missing from the classpath", path);
            return null;
        }
        return url.toExternalForm();
    }

    /**
     * Resolves {@link Theme#SYSTEM} to a concrete theme; currently always dark.
     *
     * @return the resolved theme
     */
    private Theme resolveSystemTheme() {
        return Theme.DARK;
    }
}
