package io.drarivan.ui.shell;

import io.drarivan.core.ApplicationInfo;
import io.drarivan.settings.Theme;
import io.drarivan.ui.control.AppImages;
import io.drarivan.ui.theme.ThemeManager;

import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The splash screen shown while the application starts.
 */
public final class SplashScreen {

    private static final Logger LOG = LoggerFactory.getLogger(SplashScreen.class);

    /** Logical size at which the logo is drawn on the splash screen. */
    private static final double LOGO_SIZE = 360;

    /** How long the splash stays on screen at least. */
    private static final Duration MINIMUM_VISIBLE = Duration.seconds(1);

    private final Stage stage;
    private final Label status;

    /** When the splash first became visible, so close can honour the minimum. */
    private long shownAt;

    /**
     * stage and status are either both set or both null; null means the splash could not be built,
     * and every public method then does nothing or runs its work directly. shownAt is set here so
     * closeWhenSeen still has a start time if whenVisible is never called.
     */
    private SplashScreen(Stage stage, Label status) {
        this.stage = stage;
        this.status = status;
        this.shownAt = System.nanoTime();
    }

    /**
     * Runs work once this splash has been rendered, rather than once it has
     * merely been opened. Waits for two animation pulses before handing over.
     *
     * @param work the work to run on the FX thread once the splash is drawn
     */
    public void whenVisible(Runnable work) {
        // With no stage there is nothing to wait for, but the work must still run, so it is only
        // deferred onto the FX thread.
        if (stage == null) {
            Platform.runLater(work);
            return;
        }
        AnimationTimer first = new AnimationTimer() {
            private int frames;
            @Override
            public void handle(long now) {
                // The counter reaches 1 on the first pulse and 2 on the second, so the work runs
                // on the second pulse.
                if (++frames < 2) {
                    return;
                }
                // The timer stops before the work runs, so a slow or throwing task is never
                // started again by a later pulse.
                stop();
                // The minimum runs from when the splash is seen, not from when
                // the timer happened to start counting.
                shownAt = System.nanoTime();
                work.run();
            }
        };
        first.start();
    }

    /**
     * Shows the splash screen.
     *
     * @param themes the themes, whose current one picks the logo and background and styles the text
     * @return the shown splash screen
     */
    public static SplashScreen show(ThemeManager themes) {
        // Errors are caught as well as runtime exceptions; the fallback instance has a null stage,
        // which turns every later call into a no-op.
        try {
            return build(themes);
        } catch (RuntimeException | Error e) {
            // A missing splash must never stop the application from starting.
            LOG.warn("Cannot show the splash screen; starting without it", e);
            return new SplashScreen(null, null);
        }
    }

    private static SplashScreen build(ThemeManager themes) {
        Theme theme = themes.currentTheme();
        Image logo = AppImages.logo(theme, LOGO_SIZE);

        VBox content = new VBox(10);
        content.setAlignment(Pos.CENTER);
        content.getStyleClass().add("splash");

        // Without a logo image the application name is shown as text in its place.
        if (logo != null) {
            ImageView logoView = new ImageView(logo);
            logoView.setPreserveRatio(true);
            logoView.setFitWidth(LOGO_SIZE);
            content.getChildren().add(logoView);
        } else {
            Label name = new Label("Drarivan");
            name.getStyleClass().add("splash-name");
            content.getChildren().add(name);
        }

        Label status = new Label("Starting…");
        status.getStyleClass().add("splash-status");
        content.getChildren().add(status);

        Scene scene = new Scene(content);
        // The stylesheets carry the .splash rules, which colour the text for the theme.
        themes.apply(scene);
        // Every theme other than DARK gets the light background, SYSTEM included.
        scene.setFill(theme == Theme.DARK
                ? Color.web("#1b1e24") : Color.web("#f6f6f4"));

        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setTitle(ApplicationInfo.title());
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        stage.centerOnScreen();
        stage.show();

        return new SplashScreen(stage, status);
    }

    /**
     * Updates the status line, e.g. "Loading plugins…".
     *
     * @param message the new status text
     */
    public void say(String message) {
        if (status != null) {
            status.setText(message);
        }
    }

    /**
     * Closes the splash once the minimum visibility time has elapsed. Call this
     * from the FX thread when startup completes.
     */
    public void closeWhenSeen() {
        if (stage == null) {
            return;
        }
        // Elapsed time in milliseconds from the monotonic clock. For example, 400 ms shown against
        // a 1000 ms minimum leaves a 600 ms pause before closing.
        double shown = (System.nanoTime() - shownAt) / 1_000_000.0;
        double remaining = MINIMUM_VISIBLE.toMillis() - shown;
        if (remaining <= 0) {
            close();
            return;
        }
        // The pause's finish handler runs on the FX thread, so close() is called there.
        PauseTransition wait = new PauseTransition(Duration.millis(remaining));
        wait.setOnFinished(event -> close());
        wait.play();
    }

    /**
     * Closes the splash screen.
     */
    public void close() {
        if (stage != null) {
            stage.close();
        }
    }
}
