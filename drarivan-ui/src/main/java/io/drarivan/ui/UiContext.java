package io.drarivan.ui;

import io.drarivan.core.ApplicationContext;
import io.drarivan.core.concurrent.TaskService;
import io.drarivan.core.event.EventBus;
import io.drarivan.plugins.ExtensionRegistry;
import io.drarivan.settings.Settings;
import io.drarivan.settings.SettingsService;
import io.drarivan.ui.action.ActionRegistry;
import io.drarivan.ui.theme.ThemeManager;

import java.util.Objects;

import javafx.stage.Stage;

/**
 * Handles passed along to UI contributions — broader than the core {@link ApplicationContext}: it
 * adds the primary window and the actions/theme registries, which are only meaningful once a JavaFX
 * window exists.
 */
public final class UiContext {

    private final ApplicationContext application;
    private final Stage primaryStage;
    private final ActionRegistry actions;
    private final ThemeManager themes;

    /**
     * All four handles are required, so a null fails here at construction instead of later inside
     * a contribution.
     */
    public UiContext(ApplicationContext application, Stage primaryStage, ActionRegistry actions, ThemeManager themes) {
        this.application = Objects.requireNonNull(application, "application");
        this.primaryStage = Objects.requireNonNull(primaryStage, "primaryStage");
        this.actions = Objects.requireNonNull(actions, "actions");
        this.themes = Objects.requireNonNull(themes, "themes");
    }

    /** The core application context (services, plugin registry, …). */
    public ApplicationContext application() {
        return application;
    }

    /** The main window. */
    public Stage primaryStage() {
        return primaryStage;
    }

    /** The action/shortcut registry — register your actions here. */
    public ActionRegistry actions() {
        return actions;
    }

    /** The theme manager. */
    public ThemeManager themes() {
        return themes;
    }

    /** Convenience: the application event bus. */
    public EventBus events() {
        return application.events();
    }

    /** Convenience: the background task service. */
    public TaskService tasks() {
        // Looked up through the application on every call rather than cached at construction; the
        // same holds for the settings service and the extension registry.
        return application.require(TaskService.class);
    }

    /** Convenience: the mutable settings service. */
    public SettingsService settingsService() {
        return application.require(SettingsService.class);
    }

    /** Convenience: the current settings snapshot. */
    public Settings settings() {
        // Not cached: every call goes back to the settings service, so call again to see settings
        // changed after an earlier read.
        return settingsService().settings();
    }

    /** Convenience: the extension registry (so a plugin can discover other extensions). */
    public ExtensionRegistry extensions() {
        return application.require(ExtensionRegistry.class);
    }
}
