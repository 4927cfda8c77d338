package io.drarivan.app;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.config.AppPaths;

/// Lets the UI tests, which live in the packages they test, build the context as the program does.
public final class TestBootstrap {

    private TestBootstrap() {
    }

    public static ApplicationContext createContext(AppPaths paths) {
        return ApplicationBootstrap.createContext(paths);
    }
}
