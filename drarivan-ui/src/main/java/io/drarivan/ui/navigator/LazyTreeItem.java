package io.drarivan.ui.navigator;

import io.drarivan.core.DrarivanException;
import io.drarivan.ui.control.FxTasks;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tree item that loads its children on first expansion.
 *
 * <p>While a branch loads asynchronously, a single {@link StaticNode#loading()
 * loading} placeholder child is shown; on completion it is replaced by real
 * children, an {@link StaticNode#empty() empty} marker, or an error node.
 */
public class LazyTreeItem extends TreeItem<NavigatorNode> {

    private static final Logger LOG = LoggerFactory.getLogger(LazyTreeItem.class);

    /** Asynchronously produces a branch's children. */
    @FunctionalInterface
    public interface ChildLoader {

        CompletableFuture<List<NavigatorNode>> load(NavigatorNode parent);
    }

    private final ChildLoader loader;
    /**
     * Set once a load starts or finishes, so repeated expansion never loads twice; invalidate and
     * showError clear it to allow a reload.
     */
    private final AtomicBoolean loadStarted = new AtomicBoolean();

    public LazyTreeItem(NavigatorNode value, ChildLoader loader) {
        super(value);
        this.loader = loader;
        if (value.hasChildren()) {
            /* Show an expand arrow and a placeholder until we know the children. */
            super.getChildren().add(new TreeItem<>(StaticNode.loading()));
        }
        expandedProperty().addListener((observable, wasExpanded, isExpanded) -> {
            if (isExpanded) {
                ensureLoaded();
            }
        });
    }

    @Override
    public boolean isLeaf() {
        /* Drive the expand arrow from our own model, not the placeholder child. */
        return !getValue().hasChildren();
    }

    /** Resets this branch to the loading placeholder and reloads it right away if expanded. */
    public void invalidate() {
        loadStarted.set(false);
        super.getChildren().setAll(new TreeItem<>(StaticNode.loading()));
        if (isExpanded()) {
            ensureLoaded();
        }
    }

    /**
     * Starts loading this branch's children if they have not been loaded yet.
     */
    public void ensureLoaded() {
        // Leaves never load, and compareAndSet lets only the first of several concurrent callers
        // start the loader.
        if (!getValue().hasChildren() || !loadStarted.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture<List<NavigatorNode>> pending;
        try {
            pending = loader.load(getValue());
        } catch (RuntimeException e) {
            showError(e);
            return;
        }
        FxTasks.onFx(pending, this::showChildren, this::showError);
    }

    private void showChildren(List<NavigatorNode> children) {
        // A null result is treated like an empty one and shows the empty marker instead of no
        // children at all.
        if (children == null || children.isEmpty()) {
            super.getChildren().setAll(new TreeItem<>(StaticNode.empty()));
            return;
        }
        List<TreeItem<NavigatorNode>> items = children.stream()
                .map(child -> (TreeItem<NavigatorNode>) new LazyTreeItem(child, loader))
                .toList();
        super.getChildren().setAll(items);
    }

    private void showError(Throwable error) {
        Throwable cause = FxTasks.unwrap(error);
        // String.valueOf turns a missing exception message into the text "null" rather than
        // failing.
        String message = cause instanceof DrarivanException drarivan ? drarivan.userMessage()
                : String.valueOf(cause.getMessage());
        LOG.warn("Failed to expand '{}'", getValue().displayName(), cause);
        super.getChildren().setAll(new TreeItem<>(StaticNode.error(message)));
        /* Allow a retry on the next expansion: the error state must not be sticky. */
        loadStarted.set(false);
    }
}
