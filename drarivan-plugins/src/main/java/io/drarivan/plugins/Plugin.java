package io.drarivan.plugins;

/**
 * The entry point of a plugin.
 *
 * <p>Plugins declare their entry point through the
 * {@code META-INF/services/io.drarivan.plugins.Plugin} service file and are
 * found with {@link java.util.ServiceLoader}.
 */
public interface Plugin {

    /** Metadata for this plugin. */
    PluginDescriptor descriptor();

    /**
     * Start the plugin: register extensions, subscribe to events and create
     * resources through the given context.
     */
    void start(PluginContext context);

    /** Release resources acquired in {@link #start(PluginContext)}. Registrations are removed automatically. */
    default void stop(PluginContext context) {
        // No resources by default.
    }
}
