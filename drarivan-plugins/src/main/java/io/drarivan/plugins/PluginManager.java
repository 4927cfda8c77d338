/*
 * Finds Plugin providers on the classpath and in the plugin directory's jars, keeps one handle per
 * descriptor id, and runs their lifecycle as a Lifecycle component. start() first discovers,
 * marking handles INCOMPATIBLE or DISABLED or leaving them DISCOVERED, then repeatedly starts
 * plugins whose dependencies are all STARTED, recording them in startOrder. stop() walks
 * startOrder backwards, removing each plugin's contributions, then closes the jar class loaders.
 */
package io.drarivan.plugins;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.lifecycle.Lifecycle;
import io.drarivan.utils.Closeables;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers plugins through {@link ServiceLoader} and drives their lifecycle.
 *
 * <p>Plugins are discovered from two sources: the application classpath and
 * the plugin directory of JAR files. Plugins start in dependency order and
 * stop in the reverse order; their extension contributions are owned by the
 * plugin.
 */
public final class PluginManager implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(PluginManager.class);
    private static final int START_PRIORITY = 100;

    private final ApplicationContext application;
    private final ExtensionRegistry extensions;
    private final Path pluginDirectory;
    private final Predicate<PluginDescriptor> enabledFilter;

    /**
     * LinkedHashMap keeps discovery order, which plugins() exposes and which startAll follows in
     * each pass.
     */
    private final Map<String, PluginHandle> handles = new LinkedHashMap<>();
    /**
     * Holds only plugins whose start returned normally, in start order; stopAll reverses it so a
     * plugin stops before the plugins it depends on.
     */
    private final List<PluginHandle> startOrder = new ArrayList<>();
    /**
     * One loader per scanned jar, kept open while plugins run.
     */
    private final List<URLClassLoader> classLoaders = new ArrayList<>();

    public PluginManager(ApplicationContext application,
                         ExtensionRegistry extensions,
                         Path pluginDirectory,
                         Predicate<PluginDescriptor> enabledFilter) {
        this.application = Objects.requireNonNull(application, "application");
        this.extensions = Objects.requireNonNull(extensions, "extensions");
        this.pluginDirectory = Objects.requireNonNull(pluginDirectory, "pluginDirectory");
        this.enabledFilter = enabledFilter == null ? descriptor -> true : enabledFilter;
    }

    @Override
    public int priority() {
        return START_PRIORITY;
    }

    @Override
    public void start() {
        discover();
        startAll();
    }

    @Override
    public void stop() {
        stopAll();
        // Runs after stopAll so that plugin classes loaded from jars are still reachable while
        // their stop methods run.
        Closeables.closeQuietly(classLoaders.toArray(new AutoCloseable[0]));
        classLoaders.clear();
    }

    /** All known plugins, in discovery order. */
    public Collection<PluginHandle> plugins() {
        synchronized (handles) {
            return List.copyOf(handles.values());
        }
    }

    /** The plugin with the given id, when discovered. */
    public Optional<PluginHandle> find(String pluginId) {
        synchronized (handles) {
            return Optional.ofNullable(handles.get(pluginId));
        }
    }

    /** The registry backing all plugin contributions. */
    public ExtensionRegistry extensions() {
        return extensions;
    }

    // --- discovery ----------------------------------------------------------

    private void discover() {
        // Classpath plugins.
        loadFrom(ServiceLoader.load(Plugin.class, getClass().getClassLoader()), null);

        // External jars from the plugin directory.
        discoverExternalJars();

        LOG.info("Discovered {} plugin(s)", handles.size());
    }

    private void discoverExternalJars() {
        // A missing plugin directory is not an error; only classpath plugins are used then.
        if (!Files.isDirectory(pluginDirectory)) {
            return;
        }
        // The order the directory stream yields jars in decides which jar wins when two declare
        // the same id.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginDirectory, "*.jar")) {
            for (Path jar : jars) {
                loadJar(jar);
            }
        } catch (IOException e) {
            LOG.warn("Cannot scan plugin directory {}", pluginDirectory, e);
        }
    }

    private void loadJar(Path jar) {
        try {
            URL url = jar.toUri().toURL();
            // Each jar gets its own loader whose parent is this class's loader, so plugin code
            // sees the host types but not the classes of other jars.
            URLClassLoader loader = new URLClassLoader(
                    "plugin:" + jar.getFileName(),
                    new URL[]{url},
                    getClass().getClassLoader());
            // Added before providers are loaded, so the loader is closed in stop even if the jar
            // yields no plugins.
            classLoaders.add(loader);
            loadFrom(ServiceLoader.load(Plugin.class, loader), jar);
        } catch (MalformedURLException e) {
            LOG.warn("Skipping unreadable plugin jar {}", jar, e);
        }
    }

    private void loadFrom(ServiceLoader<Plugin> loader, Path source) {
        Iterator<Plugin> iterator = loader.iterator();
        while (true) {
            Plugin plugin;
            try {
                // Both hasNext and next may throw ServiceConfigurationError for a broken provider
                // entry; the catch logs it with its source and asks the iterator again rather than
                // abandoning the remaining providers.
                if (!iterator.hasNext()) {
                    return;
                }
                plugin = iterator.next();
            } catch (ServiceConfigurationError e) {
                LOG.error("Broken plugin provider in {}", source == null ? "classpath" : source, e);
                continue;
            }
            registerDiscovered(plugin, source);
        }
    }

    private void registerDiscovered(Plugin plugin, Path source) {
        PluginDescriptor descriptor;
        try {
            // Plugin code: a plugin whose descriptor call throws gets no handle and never appears
            // in plugins().
            descriptor = plugin.descriptor();
        } catch (RuntimeException e) {
            LOG.error("Plugin {} failed to provide a descriptor", plugin.getClass().getName(), e);
            return;
        }

        synchronized (handles) {
            // The first id wins. Classpath plugins load before jars, so a jar plugin reusing a
            // classpath plugin's id is dropped silently.
            if (handles.containsKey(descriptor.id())) {
                return;
            }
            PluginHandle handle = new PluginHandle(plugin, descriptor, source);
            // Compatibility is checked first, so an incompatible plugin shows INCOMPATIBLE even if
            // the filter would reject it.
            if (!descriptor.isApiCompatible()) {
                handle.state(PluginState.INCOMPATIBLE);
                LOG.warn("Plugin {} targets API version {} and will not be started",
                        descriptor.id(), descriptor.apiVersion());
            } else if (!enabledFilter.test(descriptor)) {
                handle.state(PluginState.DISABLED);
            }
            handles.put(descriptor.id(), handle);
        }
    }

    // --- lifecycle ----------------------------------------------------------

    private void startAll() {
        List<PluginHandle> pending;
        synchronized (handles) {
            // Only DISCOVERED handles are candidates; a plugin depending on a DISABLED or
            // INCOMPATIBLE one can never start.
            pending = handles.values().stream()
                    .filter(handle -> handle.state() == PluginState.DISCOVERED)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        boolean progressed = true;
        // Passes repeat until one starts nothing. If A depends on B and A is listed first, pass
        // one skips A and starts B, and pass two starts A. If A and B depend on each other, pass
        // one starts neither and the loop ends.
        while (progressed && !pending.isEmpty()) {
            progressed = false;
            for (Iterator<PluginHandle> iterator = pending.iterator(); iterator.hasNext(); ) {
                PluginHandle handle = iterator.next();
                if (dependenciesSatisfied(handle)) {
                    iterator.remove();
                    // A plugin that fails here still leaves pending, as FAILED, so plugins
                    // depending on it end UNRESOLVED.
                    startPlugin(handle);
                    progressed = true;
                }
            }
        }

        for (PluginHandle handle : pending) {
            handle.state(PluginState.UNRESOLVED);
            LOG.warn("Plugin {} not started, unresolved dependencies {}",
                    handle.id(), handle.descriptor().dependencies());
        }
    }

    private boolean dependenciesSatisfied(PluginHandle handle) {
        for (String dependency : handle.descriptor().dependencies()) {
            PluginHandle required;
            synchronized (handles) {
                required = handles.get(dependency);
            }
            // A missing id and any state other than STARTED both count as unsatisfied; an empty
            // dependency list is satisfied.
            if (required == null || required.state() != PluginState.STARTED) {
                return false;
            }
        }
        return true;
    }

    private void startPlugin(PluginHandle handle) {
        PluginDescriptor descriptor = handle.descriptor();
        Path dataDirectory = application.paths().pluginData(descriptor.id());
        PluginContext context = new DefaultPluginContext(
                application, extensions, descriptor, handle.plugin(), dataDirectory);
        // Stored before start runs; since stopAll visits only startOrder, stop is never called for
        // a plugin whose start threw.
        handle.context(context);
        try {
            handle.plugin().start(context);
            handle.state(PluginState.STARTED);
            startOrder.add(handle);
            LOG.info("Started plugin {} {}", descriptor.id(), descriptor.version());
        } catch (RuntimeException | Error e) {
            // Roll back the contributions this plugin made before failing.
            extensions.unregisterOwner(handle.plugin());
            handle.failed(e);
            LOG.error("Plugin {} failed to start", descriptor.id(), e);
        }
    }

    private void stopAll() {
        for (int i = startOrder.size() - 1; i >= 0; i--) {
            PluginHandle handle = startOrder.get(i);
            try {
                handle.context().ifPresent(context -> handle.plugin().stop(context));
            } catch (RuntimeException | Error e) {
                LOG.warn("Plugin {} failed to stop cleanly", handle.id(), e);
            } finally {
                // In finally, so contributions are removed and the state becomes STOPPED even when
                // stop throws.
                extensions.unregisterOwner(handle.plugin());
                handle.state(PluginState.STOPPED);
            }
        }
        startOrder.clear();
    }
}
