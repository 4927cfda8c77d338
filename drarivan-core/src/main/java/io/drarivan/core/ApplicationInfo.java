package io.drarivan.core;

/** Static metadata about the running application, read from the jar manifest. */
public final class ApplicationInfo {

    public static final String NAME = "Drarivan";
    public static final String VENDOR = "Drarivan Project";

    /** Version of the plugin API contract. */
    public static final int PLUGIN_API_VERSION = 1;

    private static final String FALLBACK_VERSION = "0.1.0-SNAPSHOT";

    private ApplicationInfo() {
    }

    public static String version() {
        String version = ApplicationInfo.class.getPackage().getImplementationVersion();
        // getImplementationVersion() is null when the manifest has no Implementation-Version
        // entry, so the fallback applies then.
        return version == null || version.isBlank() ? FALLBACK_VERSION : version;
    }

    public static String title() {
        return NAME + " " + version();
    }
}
