package io.drarivan.app;

import io.drarivan.core.config.AppPaths;

import javafx.application.Application;

/**
 * The process entry point, kept apart from {@link DrarivanApplication}.
 *
 * <p>It records the home directory and hands over to the application.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        AppPaths paths = AppPaths.resolve();
        // The property is set before launch, so everything the application starts can read the
        // home directory.
        System.setProperty(AppPaths.HOME_PROPERTY, paths.home().toString());
        // The log binding reads its file when the first logger is made, so this comes before any.
        System.setProperty("org.slf4j.simpleLogger.logFile", paths.logs().resolve("drarivan.log").toString());
        Application.launch(DrarivanApplication.class, args);
    }
}
