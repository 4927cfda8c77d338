/*
 * Builds and shows modal JavaFX alerts for information, warnings, yes/no questions and errors.
 * Every public method goes through build, which sets the title, header and content text, attaches
 * the owner window when one is given, applies the theme when one is given, adds the
 * drarivan-dialog style class and makes the alert resizable. Each public method then blocks in
 * showAndWait until the user closes the alert. The two error variants replace the plain content
 * with a read-only text area and add an expandable technical report from buildReport, which holds
 * the title, message and runtime details, plus the stack trace when a throwable is given.
 */
package io.drarivan.ui.dialogs;

import io.drarivan.core.DrarivanException;
import io.drarivan.core.ApplicationInfo;
import io.drarivan.ui.control.ClipboardSupport;
import io.drarivan.ui.theme.ThemeManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * Convenience factories for common modal dialogs. The theme is applied when one is given.
 */
public final class Dialogs {

  /**
   * The private constructor stops callers from creating instances, since every member is static.
   */
  private Dialogs() {}

  /**
   * Both info and warning pass a null header, so the alert shows only the title and the message.
   */
  public static void info(Window owner, ThemeManager themes, String title, String message) {
    show(owner, themes, AlertType.INFORMATION, title, null, message);
  }

  public static void warning(Window owner, ThemeManager themes, String title, String message) {
    show(owner, themes, AlertType.WARNING, title, null, message);
  }

  /**
   * Asks a yes/no question.
   *
   * @return {@code true} for "yes".
   */
  public static boolean confirm(Window owner, ThemeManager themes, String title, String message) {
    Alert alert = build(owner, themes, AlertType.CONFIRMATION, title, null, message);
    // Replaces the confirmation alert's default OK and Cancel buttons with Yes and No.
    alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
    Optional<ButtonType> answer = alert.showAndWait();
    // Any result other than the Yes button yields false, including an empty result.
    return answer.isPresent() && answer.get() == ButtonType.YES;
  }

  /**
   * Shows an error in a resizable dialog carrying the full technical details.
   *
   * <p>The technical report – message, environment and stack trace – sits behind an expandable
   * section in a selectable, copyable text area.
   */
  public static void error(Window owner, ThemeManager themes, String title, Throwable error) {
    // An DrarivanException supplies its own user-facing text. Any other throwable falls back to its
    // message, or to its class name when the message is null or blank.
    String message = error instanceof DrarivanException drarivan ? drarivan.userMessage() : describe(error);
    // The message is placed in the header with null content text, and the next line puts the same
    // message into a copyable text area as the body.
    Alert alert = build(owner, themes, AlertType.ERROR, title, message, null);
    alert.getDialogPane().setContent(copyableMessage(message));
    // Passing the throwable makes the expandable report end with its stack trace.
    alert.getDialogPane().setExpandableContent(detailsPane(title, message, error));
    alert.showAndWait();
  }

  public static void error(Window owner, ThemeManager themes, String title, String message) {
    // With no throwable, no header is set, and the report holds only the title, the message and
    // the environment line.
    Alert alert = build(owner, themes, AlertType.ERROR, title, null, null);
    alert.getDialogPane().setContent(copyableMessage(message));
    alert.getDialogPane().setExpandableContent(detailsPane(title, message, null));
    alert.showAndWait();
  }

  private static void show(
      Window owner, ThemeManager themes, AlertType type, String title, String header, String message) {
    build(owner, themes, type, title, header, message).showAndWait();
  }

  private static Alert build(
      Window owner, ThemeManager themes, AlertType type, String title, String header, String message) {
    Alert alert = new Alert(type);
    alert.setTitle(title);
    alert.setHeaderText(header);
    alert.setContentText(message);
    // initOwner has to run before the alert is shown, so it happens here while building; a null
    // owner leaves the alert without an owner.
    if (owner != null) {
      alert.initOwner(owner);
    }
    if (themes != null) {
      themes.apply(alert.getDialogPane());
    }
    alert.getDialogPane().getStyleClass().add("drarivan-dialog");
    alert.setResizable(true);
    return alert;
  }

  private static javafx.scene.control.TextArea copyableMessage(String message) {
    javafx.scene.control.TextArea text = new javafx.scene.control.TextArea(
        message == null ? "" : message);
    text.setEditable(false);
    text.setWrapText(true);
    // The row count is the number of lines plus one, held between 2 and 8. A null or one-line
    // message gives 2 rows, four lines give 5, and twelve lines stop at 8.
    text.setPrefRowCount(java.lang.Math.clamp(countLines(message) + 1, 2, 8));
    text.getStyleClass().add("message-area");
    text.setMaxWidth(Double.MAX_VALUE);
    return text;
  }

  private static GridPane detailsPane(String title, String message, Throwable error) {
    String report = buildReport(title, message, error);
    javafx.scene.control.TextArea details = new javafx.scene.control.TextArea(report);
    details.setEditable(false);
    // Without wrapping, stack-trace lines stay whole and long lines scroll sideways instead.
    details.setWrapText(false);
    details.setMaxWidth(Double.MAX_VALUE);
    details.setMaxHeight(Double.MAX_VALUE);
    // These grow priorities let the text area fill the expanded section when the resizable dialog
    // is enlarged.
    GridPane.setVgrow(details, Priority.ALWAYS);
    GridPane.setHgrow(details, Priority.ALWAYS);

    Button copy = new Button("Copy to clipboard");
    copy.setOnAction(
        event -> {
          // The report string is built once, so the clipboard gets exactly what the area shows.
          // The label then reads Copied for the rest of the dialog's life.
          ClipboardSupport.copy(report);
          copy.setText("Copied");
        });

    GridPane content = new GridPane();
    content.setVgap(6);
    content.setMaxWidth(Double.MAX_VALUE);
    content.add(new javafx.scene.control.Label("Technical details:"), 0, 0);
    content.add(details, 0, 1);
    content.add(copy, 0, 2);
    return content;
  }

  private static String buildReport(String title, String message, Throwable error) {
    StringBuilder report = new StringBuilder();
    // The report is laid out as the title line, an optional message line, a blank line, then "<app
    // title> | Java <java.version> | <os.name> <os.version>". A blank line and the stack trace
    // follow when there is a throwable.
    report.append(title).append('\n');
    // A null or blank message is left out instead of adding an empty line.
    if (message != null && !message.isBlank()) {
      report.append(message).append('\n');
    }
    report.append('\n')
        .append(ApplicationInfo.title())
        .append(" | Java ")
        .append(System.getProperty("java.version"))
        .append(" | ")
        .append(System.getProperty("os.name"))
        .append(' ')
        .append(System.getProperty("os.version"))
        .append('\n');
    if (error != null) {
      StringWriter buffer = new StringWriter();
      error.printStackTrace(new PrintWriter(buffer));
      report.append('\n').append(buffer);
    }
    return report.toString();
  }

  private static int countLines(String text) {
    if (text == null) {
      return 0;
    }
    // Counting starts at one because text with no newline is still one line. "a\nb" gives 2, a
    // trailing newline adds an empty line, and "" gives 1.
    int lines = 1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lines++;
      }
    }
    return lines;
  }

  private static String describe(Throwable error) {
    String message = error.getMessage();
    // A null or blank message falls back to the simple class name, so an IllegalStateException
    // with no message shows as "IllegalStateException".
    return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
  }
}
