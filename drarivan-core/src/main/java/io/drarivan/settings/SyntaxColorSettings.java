/*
 * Keeps colour overrides for SQL token and grid cell roles in two ordered maps, one per theme,
 * keyed by the role constants below. Lookups, edits and resets all go through forTheme, which
 * picks the light map for Theme.LIGHT and the dark map for any other value, null included. The
 * static helpers turn a role into a display label or a CSS variable name and never touch the maps.
 */
package io.drarivan.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * User-defined colours for SQL token and grid cell roles, kept separately for the
 * light and dark themes. Each theme's map holds only the roles it overrides.
 */
public class SyntaxColorSettings {

    /**
     * These strings are the map keys, so changing one means find no longer matches overrides
     * stored under the old key.
     */
    public static final String KEYWORD = "keyword";
    public static final String TYPE = "type";
    public static final String FUNCTION = "function";
    public static final String STRING = "string";
    public static final String NUMBER = "number";
    public static final String COMMENT = "comment";
    public static final String PLAIN_TEXT = "text";

    /** Grid cell roles. */
    public static final String GRID_NULL = "gridNull";
    public static final String GRID_NUMBER = "gridNumber";
    public static final String GRID_TEMPORAL = "gridTemporal";
    public static final String GRID_BOOLEAN = "gridBoolean";

    /**
     * Both lists are immutable. EDITOR_ROLES holds the seven token roles and GRID_ROLES the four
     * grid roles.
     */
    public static final List<String> EDITOR_ROLES = List.of(
            KEYWORD, TYPE, FUNCTION, STRING, NUMBER, COMMENT, PLAIN_TEXT);

    public static final List<String> GRID_ROLES = List.of(
            GRID_NULL, GRID_NUMBER, GRID_TEMPORAL, GRID_BOOLEAN);

    private Map<String, String> dark = new LinkedHashMap<>();
    private Map<String, String> light = new LinkedHashMap<>();

    public SyntaxColorSettings() {
    }

    public Map<String, String> getDark() {
        return dark;
    }

    public void setDark(Map<String, String> dark) {
        // Copies into a new LinkedHashMap, so the caller's map is not shared, and null gives an
        // empty map. Values are not checked here; setLight behaves the same way.
        this.dark = dark == null ? new LinkedHashMap<>() : new LinkedHashMap<>(dark);
    }

    public Map<String, String> getLight() {
        return light;
    }

    public void setLight(Map<String, String> light) {
        this.light = light == null ? new LinkedHashMap<>() : new LinkedHashMap<>(light);
    }

    public Map<String, String> forTheme(Theme theme) {
        return theme == Theme.LIGHT ? light : dark;
    }

    public Optional<String> find(Theme theme, String role) {
        String value = forTheme(theme).get(role);
        // A blank stored value, which can only arrive through setDark or setLight, is treated as
        // absent, just like a missing key.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    public void set(Theme theme, String role, String colour) {
        if (colour == null || colour.isBlank()) {
            // A null or blank colour deletes the override instead of storing it, so set never
            // leaves blank entries.
            forTheme(theme).remove(role);
        } else {
            forTheme(theme).put(role, colour);
        }
    }

    public void reset(Theme theme) {
        // Clears only the chosen theme's map. The other theme keeps its overrides.
        forTheme(theme).clear();
    }

    public static String displayName(String role) {
        // NUMBER and GRID_NUMBER share the label "Numbers". Any unrecognised role is returned
        // unchanged, and a null role throws NullPointerException from the String switch, as it
        // does in cssVariable.
        return switch (role) {
            case KEYWORD -> "Keywords";
            case TYPE -> "Data types";
            case FUNCTION -> "Functions";
            case STRING -> "Strings";
            case NUMBER -> "Numbers";
            case COMMENT -> "Comments";
            case PLAIN_TEXT -> "Identifiers and everything else";
            case GRID_NULL -> "NULL values";
            case GRID_NUMBER -> "Numbers";
            case GRID_TEMPORAL -> "Dates and times";
            case GRID_BOOLEAN -> "Booleans";
            default -> role;
        };
    }

    /** Name of the CSS variable for a role. */
    public static String cssVariable(String role) {
        // PLAIN_TEXT and the grid roles have explicit names. Any other role gets the -drarivan-sql-
        // prefix, e.g. keyword gives -drarivan-sql-keyword.
        return switch (role) {
            case PLAIN_TEXT -> "-drarivan-text";
            case GRID_NULL -> "-drarivan-grid-null";
            case GRID_NUMBER -> "-drarivan-grid-number";
            case GRID_TEMPORAL -> "-drarivan-grid-temporal";
            case GRID_BOOLEAN -> "-drarivan-grid-boolean";
            default -> "-drarivan-sql-" + role;
        };
    }
}
