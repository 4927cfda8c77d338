package io.drarivan.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.drarivan.core.config.DefaultConfigStore;
import io.drarivan.core.config.JsonStore;
import io.drarivan.core.event.DefaultEventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsServiceTest {

    @TempDir
    Path config;

    private DefaultSettingsService started() {
        var service = new DefaultSettingsService(new DefaultConfigStore(new JsonStore(), config), new DefaultEventBus());
        service.start();
        return service;
    }

    @Test
    void firstStartWritesDefaultsAndUpdatesAreReadBack() throws Exception {
        var events = new ArrayList<SettingsChangedEvent>();
        var bus = new DefaultEventBus();
        bus.subscribe(SettingsChangedEvent.class, events::add);
        var service = new DefaultSettingsService(new DefaultConfigStore(new JsonStore(), config), bus);
        service.start();
        assertTrue(Files.isRegularFile(config.resolve("settings.json")));
        assertEquals(Theme.SYSTEM, service.settings().getGeneral().getTheme());

        service.update(s -> {
            s.getGeneral().setTheme(Theme.LIGHT);
            s.getEditor().setFontSize(50);
        });
        assertEquals(1, events.size());
        assertTrue(Files.readString(config.resolve("settings.json")).contains("\"import\""));

        var reread = started().settings();
        assertEquals(Theme.LIGHT, reread.getGeneral().getTheme());
        assertEquals(40, reread.getEditor().getFontSize());
    }

    @Test
    void corruptSettingsAreSetAsideAndDefaultsUsed() throws Exception {
        Files.writeString(config.resolve("settings.json"), "{ not json");
        var service = started();
        assertEquals(Theme.SYSTEM, service.settings().getGeneral().getTheme());
        try (var files = Files.list(config)) {
            List<String> names = files.map(p -> p.getFileName().toString()).toList();
            assertTrue(names.stream().anyMatch(n -> n.startsWith("settings.corrupt-")), names::toString);
            assertTrue(names.contains("settings.json"));
        }
    }
}
