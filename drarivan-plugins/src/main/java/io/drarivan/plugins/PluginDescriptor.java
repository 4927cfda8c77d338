package io.drarivan.plugins;

import io.drarivan.core.ApplicationInfo;

import java.util.List;
import java.util.Objects;

/**
 * What a plugin says about itself in {@link Plugin#descriptor()}.
 *
 * @param id           unique plugin id
 * @param version      the plugin's own version
 * @param apiVersion   the plugin API version it was built against
 * @param dependencies ids of plugins that must start before this one
 */
public record PluginDescriptor(String id, String version, int apiVersion, List<String> dependencies) {

    public PluginDescriptor {
        Objects.requireNonNull(id, "id");
        version = version == null ? "" : version;
        dependencies = dependencies == null ? List.of() : List.copyOf(dependencies);
    }

    /** Whether the plugin targets the API version this application offers. */
    public boolean isApiCompatible() {
        return apiVersion == ApplicationInfo.PLUGIN_API_VERSION;
    }
}
