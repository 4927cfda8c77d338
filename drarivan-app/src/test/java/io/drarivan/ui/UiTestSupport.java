package io.drarivan.ui;

import static org.junit.jupiter.api.Assertions.fail;

import io.drarivan.app.TestBootstrap;
import io.drarivan.core.ApplicationContext;
import io.drarivan.core.config.AppPaths;
import io.drarivan.database.TestHome;
import io.drarivan.database.connection.ConnectionManager;
import io.drarivan.database.connection.ConnectionProfile;
import io.drarivan.database.connection.ConnectionProfileStore;
import io.drarivan.settings.SettingsService;
import io.drarivan.ui.action.ActionRegistry;
import io.drarivan.ui.editor.QueryActions;
import io.drarivan.ui.navigator.ConnectionNode;
import io.drarivan.ui.navigator.NavigatorNode;
import io.drarivan.ui.shell.ConnectionActions;
import io.drarivan.ui.shell.CoreActions;
import io.drarivan.ui.shell.MainWindow;
import io.drarivan.ui.theme.ThemeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the workbench the way DrarivanApplication does once the licence gate has let it through:
 * the context of ApplicationBootstrap on a scratch home, then the UI context, the actions and the
 * main window, all on the FX thread. The gate itself is never passed here.
 */
public abstract class UiTestSupport {

    protected static Path home;
    protected static ApplicationContext context;
    protected static UiContext ui;
    protected static MainWindow window;
    protected static QueryActions queryActions;

    @BeforeAll
    static void startWorkbench() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // One FX toolkit serves every test class.
        }
        Platform.setImplicitExit(false);
        home = Files.createTempDirectory("drarivan-ui-test");
        context = TestBootstrap.createContext(new AppPaths(home));
        context.start();
        fx(() -> {
            SettingsService settings = context.require(SettingsService.class);
            ThemeManager themes = new ThemeManager(settings, context.events());
            ActionRegistry actions = new ActionRegistry(settings.settings().getKeymap());
            ui = new UiContext(context, new Stage(), actions, themes);
            context.register(UiContext.class, ui);
            context.register(ActionRegistry.class, actions);
            context.register(ThemeManager.class, themes);
            CoreActions.register(ui);
            ConnectionActions connectionActions = ConnectionActions.register(ui);
            queryActions = QueryActions.register(ui);
            context.register(QueryActions.class, queryActions);
            window = new MainWindow(ui);
            context.register(MainWindow.class, window);
            window.attachTo(ui.primaryStage());
            connectionActions.attach(window);
            queryActions.attach(window);
            window.rebuildChrome();
            return null;
        });
    }

    @AfterEach
    void closeDialogs() throws Exception {
        fx(() -> {
            for (Window open : new ArrayList<>(Window.getWindows())) {
                if (open != ui.primaryStage()) {
                    open.hide();
                }
            }
            return null;
        });
    }

    @AfterAll
    static void stopWorkbench() throws Exception {
        fx(() -> {
            ui.primaryStage().hide();
            return null;
        });
        context.close();
    }

    // ------------------------------------------------------------------ FX thread

    /** Runs {@code work} on the FX thread and waits for its answer. */
    protected static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                answer.complete(work.call());
            } catch (Throwable e) {
                answer.completeExceptionally(e);
            }
        });
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** Starts {@code work} on the FX thread without waiting: for what blocks on a dialog. */
    protected static void later(Runnable work) {
        Platform.runLater(work);
    }

    /** Waits until {@code condition}, read on the FX thread, holds. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for a window other than the main one, whose title starts with {@code title}. */
    protected static Stage awaitWindow(String title) throws Exception {
        Supplier<Optional<Stage>> find = () -> Window.getWindows().stream()
                .filter(open -> open != ui.primaryStage() && open instanceof Stage)
                .map(open -> (Stage) open)
                .filter(stage -> stage.isShowing() && stage.getTitle() != null && stage.getTitle().startsWith(title))
                .findFirst();
        await("a window titled '" + title + "'", () -> find.get().isPresent());
        return fx(() -> find.get().orElseThrow());
    }

    /** Presses a button of a dialog's button bar. */
    protected static void press(Stage dialog, ButtonType type) throws Exception {
        fx(() -> {
            ((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(type)).fire();
            return null;
        });
    }

    /** The field beside the form label {@code label} in a window. Call on the FX thread. */
    protected static Node field(Stage dialog, String label) {
        for (Node found : dialog.getScene().getRoot().lookupAll(".form-label")) {
            if (found instanceof Label name && name.getText().startsWith(label)
                    && name.getParent() instanceof GridPane grid) {
                Integer row = GridPane.getRowIndex(name);
                for (Node cell : grid.getChildren()) {
                    if (Integer.valueOf(1).equals(GridPane.getColumnIndex(cell)) && row.equals(GridPane.getRowIndex(cell))) {
                        return cell;
                    }
                }
            }
        }
        throw new AssertionError("No field labelled " + label);
    }

    /** The first node of {@code type} in or under {@code root}. */
    protected static <T> T first(Node root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Parent parent) {
            // A tool bar's items are its children only once its skin has laid them out.
            List<Node> children = root instanceof ToolBar bar ? bar.getItems() : parent.getChildrenUnmodifiable();
            for (Node child : children) {
                T found = first(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ database

    /**
     * A saved H2 connection on a file in the scratch home, opened, with the navigator rebuilt and
     * the connection selected in it.
     */
    protected static ConnectionProfile openH2(String name, String... setupSql) throws Exception {
        String url = "jdbc:h2:" + home.resolve("db").resolve(name).toAbsolutePath();
        try (var connection = DriverManager.getConnection(url, "sa", ""); var statement = connection.createStatement()) {
            for (String sql : setupSql) {
                statement.execute(sql);
            }
        }
        ConnectionProfile profile = new ConnectionProfile();
        profile.setName(name);
        profile.setDriverId("h2");
        profile.setUrl(url);
        profile.setUsername("sa");
        profile.setPassword("");
        return open(profile);
    }

    /** A saved connection on a new database of the test MariaDB server, opened as openH2's is. */
    protected static ConnectionProfile openMariaDb(String... setupSql) throws Exception {
        String database = TestHome.unique("ui");
        TestHome.run(context.require(ConnectionManager.class).connect(TestHome.mariadb("")), "CREATE DATABASE " + database);
        ConnectionProfile saved = open(TestHome.mariadb(database));
        for (String sql : setupSql) {
            TestHome.run(context.require(ConnectionManager.class).session(saved.getId()).orElseThrow(), sql);
        }
        return saved;
    }

    private static ConnectionProfile open(ConnectionProfile profile) throws Exception {
        ConnectionProfile saved = context.require(ConnectionProfileStore.class).save(profile);
        context.require(ConnectionManager.class).connect(saved);
        fx(() -> {
            window.navigator().refresh();
            TreeItem<NavigatorNode> item = connectionItem(saved.getId());
            window.navigator().tree().getSelectionModel().select(item);
            return null;
        });
        return saved;
    }

    /** The navigator's item for a connection, wherever the grouping put it. Call on the FX thread. */
    protected static TreeItem<NavigatorNode> connectionItem(String profileId) {
        List<TreeItem<NavigatorNode>> pending = new ArrayList<>(List.of(window.navigator().tree().getRoot()));
        while (!pending.isEmpty()) {
            TreeItem<NavigatorNode> item = pending.remove(0);
            if (item.getValue() instanceof ConnectionNode node && node.profile().getId().equals(profileId)) {
                return item;
            }
            if (!(item.getValue() instanceof ConnectionNode)) {
                pending.addAll(item.getChildren());
            }
        }
        return null;
    }
}
