package io.drarivan.ui.dialogs;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.license.License;
import io.drarivan.core.license.LicenseService;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Asks for the email address under which the Drarivan licence is issued, then activates it.
 *
 * <p>The dialog states in plain language what is sent: the email address, a random installation
 * identifier, the application version and the operating system name.
 *
 * <p>The call runs on a worker thread so that the FX thread is never blocked. Success closes the
 * dialog with the licence; failure leaves it open with an explanation, so that the user can try
 * again or correct the email.
 *
 * <p>The buttons are "Activate" and "Quit"; "Quit" closes the dialog with a {@code null} result.
 */
public final class ActivationDialog extends AbstractDialog<License> {

    /**
     * CANCEL_CLOSE makes Quit the dialog's cancel button, which JavaFX needs before the window's
     * own close control can close a dialog.
     */
    private static final ButtonType ACTIVATE = new ButtonType("Activate", ButtonBar.ButtonData.OK_DONE);
    private static final ButtonType QUIT = new ButtonType("Quit", ButtonBar.ButtonData.CANCEL_CLOSE);

    private final LicenseService licences;
    private final String appVersion;
    private final String reason;

    private final TextField email = new TextField();
    private final Label message = new Label();
    private final ProgressIndicator spinner = new ProgressIndicator();

    /**
     * @param licences   the service performing the activation
     * @param appVersion the application version sent with the activation request
     * @param reason     the header text explaining why activation is needed
     */
    public ActivationDialog(LicenseService licences, String appVersion, String reason) {
        super("Activate Drarivan");
        this.licences = licences;
        this.appVersion = appVersion;
        this.reason = reason;
    }

    @Override
    protected Node buildContent() {
        setPreferredSize(560, 340);
        setHeader(reason);

        email.setPromptText("you@company.com");
        // While the email field fails this rule, Activate stays disabled through the
        // confirm-button binding.
        validation().require(email, "An email address is needed to issue the licence");

        Label explains = new Label("Drarivan is free to use. Activation issues a licence for one year, "
                + "stored on this computer — the application then works without a network connection "
                + "until it expires.");
        explains.setWrapText(true);
        explains.getStyleClass().add("form-section");

        Label sends = new Label("Sent to licensing.example: your email address, a random identifier "
                + "for this installation, the application version and the operating system name. Nothing "
                + "about your databases or their contents.");
        sends.setWrapText(true);
        sends.getStyleClass().add("form-hint");

        message.setWrapText(true);
        message.setVisible(false);
        message.getStyleClass().add("form-error");
        spinner.setPrefSize(18, 18);
        spinner.setVisible(false);

        HBox working = new HBox(8, spinner, message);
        working.setAlignment(Pos.CENTER_LEFT);

        FormBuilder form = new FormBuilder();
        form.row("Email", email);

        // "Activate" keeps the dialog open while the request runs; success closes it with the licence.
        registerNonClosingButton(ACTIVATE, this::activate);

        return new VBox(12, explains, form.build(), sends, working);
    }

    @Override
    protected List<ButtonType> buildButtons() {
        return List.of(ACTIVATE, QUIT);
    }

    @Override
    protected ButtonType confirmButton() {
        return ACTIVATE;
    }

    private void activate() {
        String address = email.getText().strip();
        // Strips the address first, so a whitespace-only address ends here without sending a
        // request.
        if (address.isEmpty()) {
            return;
        }
        // Busy keeps Activate disabled while the request runs, so it cannot be sent twice.
        setBusy(true);
        spinner.setVisible(true);
        message.setVisible(true);
        // The progress text must not look like an error; failed() puts the error style back.
        message.getStyleClass().remove("form-error");
        message.setText("Contacting licensing.example…");

        Thread worker = new Thread(() -> {
            try {
                License licence = licences.activate(address, appVersion);
                // All UI changes go back to the FX thread. close sets the licence as the result
                // directly, bypassing buildResult.
                Platform.runLater(() -> close(licence));
            } catch (DrarivanException e) {
                Platform.runLater(() -> failed(e.userMessage()));
            } catch (RuntimeException e) {
                Platform.runLater(() -> failed(String.valueOf(e.getMessage())));
            }
        }, "drarivan-activation");
        // A daemon thread keeps a pending request from holding the JVM open after the application
        // exits.
        worker.setDaemon(true);
        worker.start();
    }

    private void failed(String text) {
        setBusy(false);
        spinner.setVisible(false);
        message.setVisible(true);
        // Style classes are a list that accepts duplicates, so the class is only added when it is
        // missing after repeated failures.
        if (!message.getStyleClass().contains("form-error")) {
            message.getStyleClass().add("form-error");
        }
        message.setText(text);
    }

    @Override
    protected License buildResult(ButtonType buttonType) {
        return null; // "Quit" closes without a licence; a licence arrives through close(licence)
    }
}
