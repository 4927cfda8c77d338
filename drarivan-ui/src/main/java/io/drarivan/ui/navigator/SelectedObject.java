package io.drarivan.ui.navigator;

import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.SourceQuery;

import java.util.Optional;

/**
 * The database object a navigator selection points at: its profile, identity, and the object kind
 * the navigator itself observed.
 */
public record SelectedObject(
        String profileId, String catalog, String schema, String name, ObjectType type) {

    /** The database object {@code node} stands for, or empty for null, folders, groups and states. */
    public static Optional<SelectedObject> of(final NavigatorNode node) {
        return switch (node) {
            // A table's catalog and schema come from the node itself and only its bare name from
            // the info record; isView alone decides between VIEW and TABLE.
            case DatabaseNode.Table table -> Optional.of(new SelectedObject(
                    table.profileId(),
                    table.catalog(),
                    table.schema(),
                    table.info().name().name(),
                    table.info().isView() ? ObjectType.VIEW : ObjectType.TABLE));
            case DatabaseNode.Routine routine -> Optional.of(new SelectedObject(
                    routine.profileId(),
                    routine.info().name().catalog(),
                    routine.info().name().schema(),
                    routine.info().name().name(),
                    routine.info().type()));
            case DatabaseNode.Trigger trigger -> Optional.of(new SelectedObject(
                    trigger.profileId(),
                    trigger.info().name().catalog(),
                    trigger.info().name().schema(),
                    trigger.info().name().name(),
                    ObjectType.TRIGGER));
            // Without case null the switch would throw NullPointerException on a null node; naming
            // it here makes null yield empty like any non-object node.
            case null, default -> Optional.empty();
        };
    }

    /** Whether this object's kind has source text. */
    public boolean hasSource() {
        return SourceQuery.hasSource(type);
    }
}
