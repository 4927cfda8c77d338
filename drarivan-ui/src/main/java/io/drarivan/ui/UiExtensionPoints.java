package io.drarivan.ui;

import io.drarivan.plugins.ExtensionPoint;
import io.drarivan.ui.spi.MenuContribution;
import io.drarivan.ui.spi.SidebarContribution;
import io.drarivan.ui.spi.ToolbarContribution;

/**
 * The {@link ExtensionPoint}s the workbench shell exposes to plugins.
 */
public final class UiExtensionPoints {

    /** Extra toolbar buttons. */
    public static final ExtensionPoint<ToolbarContribution> TOOLBAR = ExtensionPoint.of("ui.toolbar", ToolbarContribution.class);

    /** Extra menu entries. */
    public static final ExtensionPoint<MenuContribution> MENU = ExtensionPoint.of("ui.menu", MenuContribution.class);

    /** Extra sidebar panels. */
    public static final ExtensionPoint<SidebarContribution> SIDEBAR = ExtensionPoint.of("ui.sidebar", SidebarContribution.class);

    /**
     * Holds only static constants; the private constructor keeps the class from being
     * instantiated.
     */
    private UiExtensionPoints() {
    }
}
