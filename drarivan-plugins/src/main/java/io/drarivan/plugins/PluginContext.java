package io.drarivan.plugins;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.event.EventBus;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * The capabilities the application exposes to a plugin.
 *
 * <p>Everything registered through a plugin context is owned by that plugin
 * and is removed again when the plugin stops.
 */
public interface PluginContext {

    /**
     * Metadata of the plugin this context was created for.
     */
    PluginDescriptor descriptor();

    /** The host application. */
    ApplicationContext application();

    /** The shared event bus. */
    EventBus events();

    /**
     * Logger reserved for this plugin's own messages.
     */
    Logger logger();

    /** A directory reserved for this plugin. */
    Path dataDirectory();

    /** Contribute an implementation to an extension point. */
    <T> void register(ExtensionPoint<T> point, T extension);

    /** Extensions currently contributed to a point (by all plugins and the host). */
    <T> List<T> extensions(ExtensionPoint<T> point);

    /** A host service, when present. */
    <T> Optional<T> service(Class<T> type);

    /** A host service, failing fast when absent. */
    <T> T requireService(Class<T> type);
}
