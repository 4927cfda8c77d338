package io.drarivan.settings;

/** Published on the event bus when settings are updated or reset to defaults. */
public record SettingsChangedEvent(Settings settings) {
}
