package io.drarivan.ui.control;

import io.drarivan.core.event.EventBus;
import io.drarivan.core.event.Subscription;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glue between background work and the JavaFX event loop.
 *
 * <p>
 * A {@link CompletableFuture} may finish on any thread, and an {@link EventBus} event can be
 * published from any thread; the JavaFX scene graph, by contrast, may only be touched on the FX
 * application thread. These helpers cross that boundary.
 * </p>
 */
public final class FxTasks {

    private static final Logger LOG = LoggerFactory.getLogger(FxTasks.class);

    private FxTasks() {
    }

    /**
     * Runs the action on the FX application thread: immediately when the caller is already there, and
     * queued through {@link Platform#runLater} otherwise.
     *
     * @param action the scene-graph mutation to perform
     */
    public static void runOnFx(Runnable action) {
        // On the FX thread the action runs before this returns. From any other thread it runs
        // later, in runLater order.
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Delivers the outcome of the future on the FX application thread once it finishes.
     *
     * <p>
     * A failure that is a {@link CancellationException} is not routed to {@code onFailure}; it is
     * only logged.
     * </p>
     *
     * @param future      the background work
     * @param onSuccess   invoked with the produced value
     * @param onFailure   invoked with the failure cause, unless it is a cancellation
     * @param <T>         value type of the future
     */
    public static <T> void onFx(CompletableFuture<T> future, Consumer<T> onSuccess,
            Consumer<Throwable> onFailure) {
        onFx(future, onSuccess, onFailure, () -> LOG.debug("Background task cancelled"));
    }

    /**
     * Delivers the outcome of the future on the FX application thread, routing cancellation to
     * {@code onCancelled}.
     *
     * @param future      the background work
     * @param onSuccess   invoked with the produced value
     * @param onFailure   invoked with the failure cause, unless it is a cancellation
     * @param onCancelled invoked when the work was cancelled
     * @param <T>         value type of the future
     */
    public static <T> void onFx(CompletableFuture<T> future, Consumer<T> onSuccess,
            Consumer<Throwable> onFailure, Runnable onCancelled) {
        complete(future, onSuccess, onFailure, onCancelled, FxTasks::runOnFx);
    }

    /**
     * The same contract with an explicit dispatcher, so the routing is testable without a running
     * FX application thread.
     *
     * <p>
     * Production code reaches it through {@link #onFx}, which passes {@link #runOnFx}.
     * </p>
     */
    static <T> void complete(CompletableFuture<T> future, Consumer<T> onSuccess,
            Consumer<Throwable> onFailure, Runnable onCancelled, Consumer<Runnable> dispatcher) {
        // whenComplete fires on the completing thread, or at once on the caller's thread when the
        // future is already done. The dispatcher moves the handlers to the FX side, and exactly
        // one of the three runs.
        future.whenComplete((value, error) -> dispatcher.accept(() -> {
            // Success is signalled by a null error; the value itself may be null.
            if (error == null) {
                onSuccess.accept(value);
                return;
            }
            // A dependent stage reports cancellation wrapped in CompletionException, while the
            // cancelled future itself reports it bare. Unwrapping catches both.
            var cause = unwrap(error);
            if (cause instanceof CancellationException) {
                LOG.debug("Background task cancelled");
                onCancelled.run();
                return;
            }
            onFailure.accept(cause);
        }));
    }

    /**
     * Subscribes to an event and delivers it on the FX application thread.
     *
     * @param bus      the bus to subscribe to
     * @param type     the event type to dispatch on
     * @param listener invoked on the FX application thread
     * @param <E>      event type
     * @return a disposable handle; see {@link EventBus#subscribe}
     */
    public static <E> Subscription subscribeOnFx(EventBus bus, Class<E> type, Consumer<E> listener) {
        // Published on the FX thread, the listener runs inline; from any other thread it is
        // queued.
        return bus.subscribe(type, event -> runOnFx(() -> listener.accept(event)));
    }

    /**
     * Turns a failure into words a user can act on.
     *
     * <p>
     * Some failures carry no message at all; then the class name is used as a fallback.
     * </p>
     *
     * @param error the failure, possibly wrapped in a {@link CompletionException}
     * @return a message fit for an alert or a status bar
     */
    public static String describe(Throwable error) {
        var cause = unwrap(error);
        // error must not be null: unwrap passes a null through and this call would then throw.
        var message = cause.getMessage();
        // A NullPointerException without a message yields "NullPointerException (the driver or the
        // server gave no message)".
        return message == null || message.isBlank()
                ? cause.getClass().getSimpleName() + " (the driver or the server gave no message)"
                : message;
    }

    /** Strips the wrappers an asynchronous boundary adds, down to the cause that matters. */
    public static Throwable unwrap(Throwable error) {
        var current = error;
        // Nested wrappers are peeled in turn. A wrapper with no cause is returned as it is.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
