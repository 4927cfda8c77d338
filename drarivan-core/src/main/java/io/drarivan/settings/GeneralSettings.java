package io.drarivan.settings;

/**
 * Application-wide look and behaviour. The theme setter maps null to {@link Theme#SYSTEM}, and the
 * font size setter keeps the size above 0.
 */
public class GeneralSettings {

    private Theme theme = Theme.SYSTEM;
    /** Empty means the system font. */
    private String fontFamily = "";
    private int fontSize = 13;
    private boolean showToolbar = true;
    private boolean showStatusBar = true;
    private boolean confirmOnExit = true;
    private boolean restoreLastSession = true;

    public GeneralSettings() {
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme == null ? Theme.SYSTEM : theme;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily == null ? "" : fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // Kept above 0: 0 or a negative value becomes 1.
        this.fontSize = Math.max(1, fontSize);
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public void setShowToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
    }

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    public boolean isConfirmOnExit() {
        return confirmOnExit;
    }

    public void setConfirmOnExit(boolean confirmOnExit) {
        this.confirmOnExit = confirmOnExit;
    }

    public boolean isRestoreLastSession() {
        return restoreLastSession;
    }

    public void setRestoreLastSession(boolean restoreLastSession) {
        this.restoreLastSession = restoreLastSession;
    }
}
