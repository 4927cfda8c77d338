/*
 * Checks that a plugin manager started over a fresh temporary home finds the greeter plugin listed
 * as a service, marks it started, and keeps its one contribution in the registry until stop
 * removes it.
 */
package io.drarivan.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.config.AppPaths;
import io.drarivan.core.event.DefaultEventBus;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerTest {

    static final ExtensionPoint<Runnable> GREETERS = ExtensionPoint.of("test.greeters", Runnable.class);

    /** Found through META-INF/services in the test resources. */
    public static final class GreeterPlugin implements Plugin {
        @Override
        public PluginDescriptor descriptor() {
            return new PluginDescriptor("test.greeter", "1.0", 1, List.of());
        }

        @Override
        public void start(PluginContext context) {
            // The no-op runnable is the single contribution the test counts.
            context.register(GREETERS, () -> { });
        }
    }

    @Test
    void discoversStartsAndHoldsContributionsUntilStopped(@TempDir Path home) {
        var context = new ApplicationContext(new AppPaths(home), new DefaultEventBus());
        var registry = new ExtensionRegistry();
        var manager = new PluginManager(context, registry, home.resolve("plugins"), null);
        manager.start();

        assertEquals(PluginState.STARTED, manager.find("test.greeter").orElseThrow().state());
        // A newly built point with the same id and type equals GREETERS, so it looks up the same
        // contributions.
        assertEquals(1, registry.extensions(ExtensionPoint.of("test.greeters", Runnable.class)).size());

        manager.stop();
        // Stopping must take back what start registered, leaving an empty list.
        assertEquals(List.of(), registry.extensions(GREETERS));
    }
}
