package io.drarivan.settings;

/** Colour theme of the application; {@link #SYSTEM} follows the operating system. */
public enum Theme {
    SYSTEM("System"),
    DARK("Dark"),
    LIGHT("Light");

    private final String displayName;

    Theme(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /** The display name, since combo boxes show the enum unconverted. */
    @Override
    public String toString() {
        return displayName;
    }
}
