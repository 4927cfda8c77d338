/*
 * Owns one Settings instance for the life of the service and keeps it in step with the "settings"
 * document in the ConfigStore. reload copies the sections of a freshly loaded object into that
 * instance rather than replacing it, so the reference returned by settings() never changes. update
 * and resetToDefaults change that instance, write it back, then publish a SettingsChangedEvent
 * carrying the same live object. The methods that change or persist state are synchronized on the
 * service.
 */
package io.drarivan.settings;

import io.drarivan.core.config.ConfigStore;
import io.drarivan.core.event.EventBus;

import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultSettingsService implements SettingsService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultSettingsService.class);
    private static final String DOCUMENT = "settings";

    private final ConfigStore configStore;
    private final EventBus eventBus;
    private final Settings settings = new Settings();

    public DefaultSettingsService(ConfigStore configStore, EventBus eventBus) {
        this.configStore = Objects.requireNonNull(configStore, "configStore");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    @Override
    public void start() {
        reload();
        // start always reloads, but writes the document only when it does not exist yet, so an
        // existing file is not rewritten at startup.
        if (!configStore.exists(DOCUMENT)) {
            save();
        }
        LOG.info("Settings loaded from {}", configStore.fileOf(DOCUMENT));
    }

    @Override
    public void stop() {
        save();
    }

    @Override
    public Settings settings() {
        return settings;
    }

    @Override
    public synchronized void update(Consumer<Settings> mutator) {
        // The mutator runs under the service lock. If it throws, both the save and the event are
        // skipped, but any changes it already made stay in memory.
        Objects.requireNonNull(mutator, "mutator").accept(settings);
        save();
        eventBus.publish(new SettingsChangedEvent(settings));
    }

    @Override
    public synchronized void reload() {
        Settings loaded = configStore.load(DOCUMENT, Settings.class, Settings::new);
        copyInto(loaded, settings);
    }

    @Override
    public synchronized void save() {
        configStore.save(DOCUMENT, settings);
    }

    @Override
    public synchronized void resetToDefaults() {
        copyInto(new Settings(), settings);
        save();
        eventBus.publish(new SettingsChangedEvent(settings));
    }

    private static void copyInto(Settings source, Settings target) {
        // Copies section references, not values, so target shares each section object with source.
        // A null section becomes a fresh default through the Settings setters.
        target.setGeneral(source.getGeneral());
        target.setEditor(source.getEditor());
        target.setGrid(source.getGrid());
        target.setFormat(source.getFormat());
        target.setExport(source.getExport());
        target.setDataImport(source.getDataImport());
        target.setConnection(source.getConnection());
        target.setKeymap(source.getKeymap());
    }
}
