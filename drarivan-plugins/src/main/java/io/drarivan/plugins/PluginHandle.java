/*
 * Holds one discovered plugin with its descriptor and optional source jar, plus mutable lifecycle
 * data: its state, its failure cause and the context it was started with. Readers are public while
 * the setters are package-private, so only code in this package, PluginManager here, moves a
 * handle between states.
 */
package io.drarivan.plugins;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** A plugin together with its descriptor, source and current lifecycle state. */
public final class PluginHandle {

    private final Plugin plugin;
    private final PluginDescriptor descriptor;
    /** The jar the plugin was loaded from, or {@code null} for classpath plugins. */
    private final Path source;

    /**
     * Volatile so that callers reading state, error or context from other threads see the latest
     * value the manager wrote; every new handle starts as DISCOVERED.
     */
    private volatile PluginState state = PluginState.DISCOVERED;
    private volatile Throwable error;
    private volatile PluginContext context;

    PluginHandle(Plugin plugin, PluginDescriptor descriptor, Path source) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.source = source;
    }

    public Plugin plugin() {
        return plugin;
    }

    public PluginDescriptor descriptor() {
        return descriptor;
    }

    public String id() {
        return descriptor.id();
    }

    public Optional<Path> source() {
        return Optional.ofNullable(source);
    }

    public PluginState state() {
        return state;
    }

    public Optional<Throwable> error() {
        return Optional.ofNullable(error);
    }

    Optional<PluginContext> context() {
        return Optional.ofNullable(context);
    }

    // --- package-private mutation for the manager ---------------------------

    void state(PluginState newState) {
        this.state = newState;
    }

    void failed(Throwable cause) {
        // The cause is written before the volatile state, so a reader that sees FAILED also finds
        // the cause.
        this.error = cause;
        this.state = PluginState.FAILED;
    }

    void context(PluginContext pluginContext) {
        this.context = pluginContext;
    }

    @Override
    public String toString() {
        return descriptor.id() + " " + descriptor.version() + " [" + state + "]";
    }
}
