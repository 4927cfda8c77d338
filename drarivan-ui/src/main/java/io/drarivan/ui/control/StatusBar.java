/*
 * Builds a one-line status strip with a message on the left and, on the right, an active-task
 * count with a spinner and a heap-usage readout. The task part is recomputed from
 * TaskService.activeCount() whenever a TaskStateChangedEvent arrives through
 * FxTasks.subscribeOnFx. The memory label is refreshed by a repeating timeline and on each click.
 * setMessage, setError and clearError hand their label changes to FxTasks.runOnFx.
 */
package io.drarivan.ui.control;

import io.drarivan.core.concurrent.TaskService;
import io.drarivan.core.concurrent.TaskStateChangedEvent;
import io.drarivan.core.event.EventBus;
import io.drarivan.utils.HumanReadable;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Bottom strip: last status/error message on the left, plus a background-task indicator and the
 * memory gauge on the right.
 *
 * <p>{@link HumanReadable#bytes used / max} is the JVM heap figure — {@code max} is the
 * ceiling actually in effect. Clicking the gauge requests a GC.
 */
public final class StatusBar extends HBox
{

    /**
     * Period of the memory timeline, whose first tick fires only after this delay; the
     * constructor's direct updateMemory() call fills the label before then.
     */
    private static final Duration MEMORY_REFRESH = Duration.seconds(2);

    private final Label message = new Label();
    private final Label taskSummary = new Label();
    private final Label memory = new Label();
    private final ProgressIndicator busy = new ProgressIndicator();
    private final TaskService tasks;

    public StatusBar(TaskService tasks, EventBus eventBus)
    {
        this.tasks = tasks;
        getStyleClass().add("status-bar");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(10);
        setPadding(new Insets(3, 10, 3, 10));

        message.getStyleClass().add("status-message");
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        busy.setPrefSize(14, 14);
        busy.setMaxSize(14, 14);
        // Hidden and unmanaged together so the spinner takes no room in the row until a task is
        // active; updateTasks keeps both flags in step.
        busy.setVisible(false);
        busy.setManaged(false);

        taskSummary.getStyleClass().add("status-detail");
        memory.getStyleClass().add("status-detail");
        memory.setTooltip(new Tooltip("Heap used / heap maximum. Click to request a GC."));
        // Requests a collection and redraws at once, so the reading shows what was freed without
        // waiting for the next tick.
        memory.setOnMouseClicked(evt -> { System.gc(); updateMemory(); });

        getChildren().addAll(message, spacer, taskSummary, busy, memory);

        FxTasks.subscribeOnFx(eventBus, TaskStateChangedEvent.class, evt -> updateTasks());
        startMemoryMonitor();
        // These first calls fill both labels before any task event or timer tick arrives.
        updateTasks();
        updateMemory();
    }

    /** Thread-safe: posts to the FX thread. */
    public void setMessage(String text)
    {
        FxTasks.runOnFx(() -> message.setText(text == null ? "" : text));
    }

    public void setError(String text)
    {
        FxTasks.runOnFx(() -> {
            message.setText(text == null ? "" : text);
            // Keeps the style class from being added twice on repeated errors. setMessage never
            // removes it, so later messages stay styled as errors until clearError is called.
            if (!message.getStyleClass().contains("error"))
            {
                message.getStyleClass().add("error");
            }
        });
    }

    public void clearError()
    {
        FxTasks.runOnFx(() -> message.getStyleClass().remove("error"));
    }

    private void updateTasks()
    {
        int active = tasks.activeCount();
        boolean showWork = active > 0;
        busy.setVisible(showWork);
        busy.setManaged(showWork);
        // For example, 1 gives "1 task", 3 gives "3 tasks", and 0 clears the label.
        taskSummary.setText(showWork ? active + (active == 1 ? " task" : " tasks") : "");
    }

    private void startMemoryMonitor()
    {
        var timeline = new Timeline(new KeyFrame(MEMORY_REFRESH, evt -> updateMemory()));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    private void updateMemory()
    {
        var runtime = Runtime.getRuntime();
        // Used heap is the allocated total minus its free part, and maxMemory is the ceiling the
        // heap may grow to, so the label compares current use with that limit rather than with the
        // current allocation.
        long used = runtime.totalMemory() - runtime.freeMemory();
        memory.setText(HumanReadable.bytes(used) + " / " + HumanReadable.bytes(runtime.maxMemory()));
    }
}
