/*
 * Loads the children of a navigator node on demand. load hands the work to the UI task runner, and
 * children dispatches on the parent's type: a connection yields catalogs or schemas, and each
 * database node yields the next level down. Every level first resolves the open session by profile
 * id, then queries the metadata service, which is looked up from the application on each call.
 * Folders are added only for object kinds with at least one member. The exception is the table and
 * view folders shown when a catalog has no schemas.
 */
package io.drarivan.ui.navigator;

import io.drarivan.database.DatabaseException;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.DatabaseSession;
import io.drarivan.database.metadata.CatalogInfo;
import io.drarivan.database.metadata.ConstraintInfo;
import io.drarivan.database.metadata.MetadataService;
import io.drarivan.database.metadata.ObjectType;
import io.drarivan.database.metadata.SchemaContents;
import io.drarivan.database.metadata.SchemaInfo;
import io.drarivan.database.metadata.TableInfo;
import io.drarivan.ui.UiContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/**
 * Expands the navigator on top of the metadata service.
 * <p>
 * Every listing goes through the open session of the node's profile; a
 * closed connection fails the expansion.
 */
public final class DatabaseObjectLoader implements LazyTreeItem.ChildLoader {

    /**
     * Gives access to the task runner and the application services; the loader keeps no other
     * state.
     */
    private final UiContext ui;

    public DatabaseObjectLoader(UiContext ui) {
        this.ui = ui;
    }

    @Override
    public CompletableFuture<List<NavigatorNode>> load(NavigatorNode parent) {
        // The task is named after the parent, e.g. "Expand orders". The returned future completes
        // with the children list, or carries whatever children throws, such as the
        // closed-connection error.
        return ui.tasks().submit("Expand " + parent.displayName(), () -> children(parent)).future();
    }

    /** Runs as a background task; everything in here touches the database. */
    private List<NavigatorNode> children(NavigatorNode parent) {
        // Connection nodes and database nodes are the only parents with children; any other node
        // type gets an empty list.
        if (parent instanceof ConnectionNode node) {
            return connectionChildren(node);
        }
        if (parent instanceof DatabaseNode node) {
            return databaseChildren(node);
        }
        return List.of();
    }

    /**
     * The catalogs the connection can see. With several, the connected one's
     * schemas are listed directly and the rest are folded into one node; with
     * one or none, the schemas come without a catalog node in between.
     */
    private List<NavigatorNode> connectionChildren(ConnectionNode node) {
        // Fails when the profile has no open session, before any metadata query runs.
        DatabaseSession session = requireSession(node.profile().getId());
        MetadataService metadata = metadata();
        List<CatalogInfo> catalogs = metadata.catalogs(session);

        // Example: with catalogs A, B and C and current catalog "b", B's schemas are listed at top
        // level, followed by an Other databases node holding A and C.
        if (catalogs.size() > 1) {
            CatalogInfo connected = connectedCatalog(session.info().catalog(), catalogs);
            // Without a known current catalog there is nothing to fold away,
            // so the catalogs are listed flat.
            if (connected != null) {
                List<NavigatorNode> children = new ArrayList<>(schemaNodes(session, connected.name()));
                children.add(new DatabaseNode.OtherCatalogs(session.profileId(), others(catalogs, connected)));
                return children;
            }
            return catalogNodes(session, catalogs);
        }

        // No catalogs at all: the schemas are listed with an empty catalog.
        String catalog = catalogs.size() == 1 ? catalogs.get(0).name() : "";
        // A single catalog never gets a node of its own: its schemas, or its table and view
        // folders, appear directly under the connection.
        return schemaNodes(session, catalog);
    }

    /**
     * The listed catalog whose name matches the current one, ignoring case,
     * or null when there is no current catalog or no match.
     */
    static CatalogInfo connectedCatalog(String current, List<CatalogInfo> catalogs) {
        // A null or blank current catalog gives null, which makes the caller list all catalogs
        // flat.
        if (current == null || current.isBlank()) {
            return null;
        }
        // The current name is stripped before the case-insensitive compare, so " Sales " matches
        // "SALES". The first match in list order wins.
        return catalogs.stream()
                .filter(catalog -> catalog.name().equalsIgnoreCase(current.strip()))
                .findFirst()
                .orElse(null);
    }

    /** Everything except the connected catalog, original order intact. */
    static List<CatalogInfo> others(List<CatalogInfo> catalogs, CatalogInfo connected) {
        // Filters by case-insensitive name, so every catalog whose name equals the connected one
        // in any case is dropped.
        return catalogs.stream().filter(catalog -> !catalog.name().equalsIgnoreCase(connected.name())).toList();
    }

    private static List<NavigatorNode> catalogNodes(DatabaseSession session, List<CatalogInfo> catalogs) {
        // Builds one Catalog node per entry and keeps the listed order.
        return catalogs.stream()
                .<NavigatorNode>map(catalog -> new DatabaseNode.Catalog(session.profileId(), catalog))
                .toList();
    }

    private List<NavigatorNode> databaseChildren(DatabaseNode node) {
        // The session is required before the switch. A closed connection therefore fails even the
        // Other databases folder, which needs no query.
        DatabaseSession session = requireSession(node.profileId());
        return switch (node) {
            case DatabaseNode.Catalog catalog -> schemaNodes(session, catalog.info().name());
            // Expands from the node's stored list without another metadata query.
            case DatabaseNode.OtherCatalogs others -> others.others().stream()
                    .<NavigatorNode>map(catalog -> new DatabaseNode.Catalog(node.profileId(), catalog))
                    .toList();
            case DatabaseNode.Schema schema -> schemaGroups(session, schema);
            case DatabaseNode.Group group -> groupChildren(session, group);
            case DatabaseNode.Table table -> tableGroups(session, table);
            // Columns, indexes, constraints, routines, sequences and triggers yield no children.
            default -> List.of();
        };
    }

    /**
     * The schemas of a catalog, or the table and view folders directly when
     * it has none, queried with an empty schema name.
     */
    private List<NavigatorNode> schemaNodes(DatabaseSession session, String catalog) {
        List<SchemaInfo> schemas = metadata().schemas(session, catalog);
        // With no schemas, the table and view folders are shown with unknown counts under an empty
        // schema name.
        if (schemas.isEmpty()) {
            return objectGroups(session.profileId(), catalog, "");
        }
        return schemas.stream()
                .<NavigatorNode>map(schema -> new DatabaseNode.Schema(session.profileId(), catalog, schema))
                .toList();
    }

    private List<NavigatorNode> schemaGroups(DatabaseSession session, DatabaseNode.Schema schema) {
        // Loads the schema's contents once and derives every folder count from them.
        SchemaContents contents = metadata().schema(session, schema.catalog(), schema.info().name());
        String profileId = session.profileId();
        String catalog = schema.catalog();
        String name = schema.info().name();

        List<NavigatorNode> groups = new ArrayList<>();
        // Folder order is fixed: tables, views, procedures, functions, sequences, triggers. A kind
        // with zero members gets no folder.
        addGroup(groups, contents.userTables().size(), profileId, catalog, name, ObjectType.TABLE);
        addGroup(groups, contents.views().size(), profileId, catalog, name, ObjectType.VIEW);
        addGroup(groups, contents.procedures().size(), profileId, catalog, name, ObjectType.PROCEDURE);
        addGroup(groups, contents.functions().size(), profileId, catalog, name, ObjectType.FUNCTION);
        addGroup(groups, contents.sequences().size(), profileId, catalog, name, ObjectType.SEQUENCE);
        addGroup(groups, contents.triggers().size(), profileId, catalog, name, ObjectType.TRIGGER);
        return groups;
    }

    private List<NavigatorNode> objectGroups(String profileId, String catalog, String schema) {
        return List.of(
                DatabaseNode.Group.of(profileId, catalog, schema, ObjectType.TABLE),
                DatabaseNode.Group.of(profileId, catalog, schema, ObjectType.VIEW));
    }

    private List<NavigatorNode> groupChildren(DatabaseSession session, DatabaseNode.Group group) {
        // Reloads the schema contents on each expansion, for folders beneath a table as well as
        // folders beneath a schema.
        SchemaContents contents = metadata().schema(session, group.catalog(), group.schema());
        String profileId = session.profileId();

        // A non-empty table name marks a folder beneath a table, whose members are filtered to
        // that table.
        if (!group.table().isEmpty()) {
            return switch (group.type()) {
                case COLUMN -> columnNodes(profileId, contents, group.table());
                case INDEX -> contents.indexesOf(group.table()).stream()
                        .map(index -> (NavigatorNode) new DatabaseNode.Index(profileId, index))
                        .toList();
                // All four constraint folders share one branch; constraintsOfKind maps the folder
                // type back to a constraint type.
                case PRIMARY_KEY, FOREIGN_KEY, UNIQUE_CONSTRAINT, CHECK_CONSTRAINT ->
                        constraintsOfKind(profileId, contents, group).stream()
                        .map(constraint -> (NavigatorNode) new DatabaseNode.Constraint(profileId, constraint))
                        .toList();
                case TRIGGER -> contents.triggersOf(group.table()).stream()
                        .map(trigger -> (NavigatorNode) new DatabaseNode.Trigger(profileId, trigger))
                        .toList();
                default -> List.of();
            };
        }

        return switch (group.type()) {
            // Tables and views both become Table nodes that carry the folder's catalog and schema.
            case TABLE -> tableNodes(profileId, group, contents.userTables());
            case VIEW -> tableNodes(profileId, group, contents.views());
            case PROCEDURE -> contents.procedures().stream()
                    .map(routine -> (NavigatorNode) new DatabaseNode.Routine(profileId, routine))
                    .toList();
            case FUNCTION -> contents.functions().stream()
                    .map(routine -> (NavigatorNode) new DatabaseNode.Routine(profileId, routine))
                    .toList();
            case SEQUENCE -> contents.sequences().stream()
                    .map(sequence -> (NavigatorNode) new DatabaseNode.Sequence(profileId, sequence))
                    .toList();
            case TRIGGER -> contents.triggers().stream()
                    .map(trigger -> (NavigatorNode) new DatabaseNode.Trigger(profileId, trigger))
                    .toList();
            // Any other folder type at schema level, e.g. COLUMN without a table, produces
            // nothing.
            default -> List.of();
        };
    }

    private List<NavigatorNode> tableGroups(DatabaseSession session, DatabaseNode.Table table) {
        // The unqualified name is the key for every per-table lookup in the schema contents.
        String name = table.info().name().name();
        SchemaContents contents = metadata().schema(session, table.catalog(), table.schema());
        List<NavigatorNode> groups = new ArrayList<>();
        // The column count comes from the table descriptor, while every other count is taken from
        // the schema contents.
        addTableGroup(groups, table, name, ObjectType.COLUMN, table.info().columns().size());
        addTableGroup(groups, table, name, ObjectType.INDEX, contents.indexesOf(name).size());
        // Each constraint kind gets a folder only when the table has one of it.
        addTableGroup(groups, table, name, ObjectType.PRIMARY_KEY,
                constraints(contents, name, ConstraintInfo.ConstraintType.PRIMARY_KEY));
        addTableGroup(groups, table, name, ObjectType.FOREIGN_KEY,
                constraints(contents, name, ConstraintInfo.ConstraintType.FOREIGN_KEY));
        addTableGroup(groups, table, name, ObjectType.UNIQUE_CONSTRAINT,
                constraints(contents, name, ConstraintInfo.ConstraintType.UNIQUE));
        addTableGroup(groups, table, name, ObjectType.CHECK_CONSTRAINT,
                constraints(contents, name, ConstraintInfo.ConstraintType.CHECK));
        // Triggers come last, after the four constraint folders, each added only when non-empty.
        addTableGroup(groups, table, name, ObjectType.TRIGGER, contents.triggersOf(name).size());
        return groups;
    }

    private static void addTableGroup(List<NavigatorNode> groups, DatabaseNode.Table table, String name,
                                      ObjectType type, int count) {
        // Empty kinds are skipped, so a table without indexes shows no index folder.
        if (count > 0) {
            groups.add(DatabaseNode.Group.ofTable(table.profileId(), table.catalog(), table.schema(), name, type, count));
        }
    }

    /**
     * Columns are built from the table descriptors already in the schema
     * contents, with primary key columns matched ignoring case.
     */
    static List<NavigatorNode> columnNodes(String profileId, SchemaContents contents, String table) {
        // Looks up the table by exact name. A table missing from the map yields no columns rather
        // than an error.
        TableInfo info = contents.tablesByName().get(table);
        if (info == null) {
            return List.of();
        }
        // The set ignores case, so a key column listed as "ID" flags a column named "id". With no
        // primary key the set stays empty and no column is flagged.
        Set<String> keyColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        contents.primaryKeyOf(table).ifPresent(key -> keyColumns.addAll(key.columns()));
        return info.columns().stream()
                .<NavigatorNode>map(column -> new DatabaseNode.Column(profileId, column, keyColumns.contains(column.name())))
                .toList();
    }

    private static int constraints(SchemaContents contents, String table, ConstraintInfo.ConstraintType kind) {
        // Counts the table's constraints of one type, e.g. two foreign keys give 2; the long count
        // is cast to int.
        return (int) contents.constraintsOf(table).stream().filter(constraint -> constraint.type() == kind).count();
    }

    private static List<ConstraintInfo> constraintsOfKind(String profileId, SchemaContents contents,
                                                          DatabaseNode.Group group) {
        // PRIMARY_KEY, and any folder type not listed, maps to the primary key constraint type.
        ConstraintInfo.ConstraintType kind = switch (group.type()) {
            case FOREIGN_KEY -> ConstraintInfo.ConstraintType.FOREIGN_KEY;
            case UNIQUE_CONSTRAINT -> ConstraintInfo.ConstraintType.UNIQUE;
            case CHECK_CONSTRAINT -> ConstraintInfo.ConstraintType.CHECK;
            default -> ConstraintInfo.ConstraintType.PRIMARY_KEY;
        };
        // Keeps only the table's constraints of the chosen type, in the order the contents provide
        // them.
        return contents.constraintsOf(group.table()).stream().filter(constraint -> constraint.type() == kind).toList();
    }

    private static List<NavigatorNode> tableNodes(String profileId, DatabaseNode.Group group, List<TableInfo> tables) {
        // Each table keeps the folder's catalog and schema, so its own expansion can requery the
        // same schema.
        return tables.stream()
                .<NavigatorNode>map(table -> new DatabaseNode.Table(profileId, group.catalog(), group.schema(), table))
                .toList();
    }

    private static void addGroup(List<NavigatorNode> groups, int count, String profileId, String catalog,
                                 String schema, ObjectType type) {
        // Same zero-skip rule as addTableGroup, applied to schema-level folders.
        if (count > 0) {
            groups.add(DatabaseNode.Group.of(profileId, catalog, schema, type, count));
        }
    }

    private MetadataService metadata() {
        // Resolved from the application on every call instead of being cached in a field.
        return ui.application().require(MetadataService.class);
    }

    private DatabaseSession requireSession(String profileId) {
        // A missing session becomes a DatabaseException whose message asks the user to connect
        // again.
        return ui.application().require(ConnectionManager.class)
                .session(profileId)
                .orElseThrow(() -> new DatabaseException(
                        "This connection is closed. Connect again to browse its objects."));
    }
}
