/*
 * Gives one plugin its view of the host. Most accessors return values fixed at construction or
 * forward to the application context, while register tags each contribution with the stored owner.
 * PluginManager builds one per plugin start and passes the plugin instance as owner, so
 * ExtensionRegistry.unregisterOwner on that instance removes everything registered through this
 * context.
 */
package io.drarivan.plugins;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.event.EventBus;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link PluginContext}: registrations made through it are owned by the
 * plugin instance, so they are removed together with the plugin.
 */
final class DefaultPluginContext implements PluginContext {

    private final ApplicationContext application;
    private final ExtensionRegistry extensions;
    private final PluginDescriptor descriptor;
    /**
     * Matched by identity (==) in ExtensionRegistry.unregisterOwner, so it must be the very object
     * later passed there.
     */
    private final Object owner;
    private final Path dataDirectory;
    private final Logger logger;

    DefaultPluginContext(ApplicationContext application,
                         ExtensionRegistry extensions,
                         PluginDescriptor descriptor,
                         Object owner,
                         Path dataDirectory) {
        this.application = Objects.requireNonNull(application, "application");
        this.extensions = Objects.requireNonNull(extensions, "extensions");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.owner = Objects.requireNonNull(owner, "owner");
        this.dataDirectory = Objects.requireNonNull(dataDirectory, "dataDirectory");
        // Per-plugin logger category: a descriptor id of "search" yields the logger
        // "plugin.search".
        this.logger = LoggerFactory.getLogger("plugin." + descriptor.id());
    }

    @Override
    public PluginDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public ApplicationContext application() {
        return application;
    }

    @Override
    public EventBus events() {
        return application.events();
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public Path dataDirectory() {
        return dataDirectory;
    }

    @Override
    public <T> void register(ExtensionPoint<T> point, T extension) {
        // The registry throws IllegalArgumentException when the extension is not an instance of
        // the point's type, and NullPointerException for a null point, extension or owner.
        extensions.register(point, extension, owner);
    }

    @Override
    public <T> List<T> extensions(ExtensionPoint<T> point) {
        // Not filtered by owner: returns an immutable copy of every contribution at the point, in
        // registration order, or an empty list when there are none.
        return extensions.extensions(point);
    }

    @Override
    public <T> Optional<T> service(Class<T> type) {
        return application.find(type);
    }

    @Override
    public <T> T requireService(Class<T> type) {
        return application.require(type);
    }
}
