package io.drarivan.plugins;

import java.util.Objects;

/**
 * A named place where plugins contribute extensions of one type. Two points with the same id and
 * type are equal, so a point can key the {@link ExtensionRegistry}.
 *
 * @param id   unique id, such as {@code ui.toolbar}
 * @param type the type every contribution must have
 * @param <T>  the contribution type
 */
public record ExtensionPoint<T>(String id, Class<T> type) {

    public ExtensionPoint {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
    }

    public static <T> ExtensionPoint<T> of(String id, Class<T> type) {
        return new ExtensionPoint<>(id, type);
    }
}
