/*
 * Static helpers shared by the dialogs: a locale direction check, key tests, a screen-size
 * calculation, recursive mnemonic clearing, and window icon setup done through reflection.
 */
package com.lannotia.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import com.lannotia.platform.PlatformInfo;

public class GuiUtils {
    private static boolean initialized = false;

    /**
     * Treats the default locale's language codes ar, he and fa as right-to-left; every other
     * language counts as left-to-right.
     */
    public static boolean isRtlLanguage() {
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        return language.equalsIgnoreCase("ar") || language.equalsIgnoreCase("he") || language.equalsIgnoreCase("fa");
    }

    public static boolean isEnterKey(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER) {
            return false;
        }
        return true;
    }

    public static boolean isEscapeKey(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ESCAPE) {
            return false;
        }
        return true;
    }

    /**
     * Halves the width only when the screen is more than twice as wide as it is tall: 3840x1080
     * becomes 1920x1080, while 2560x1440 is returned unchanged.
     */
    public static Dimension getScaledScreenSize() {
        Dimension unscaledDimension = Toolkit.getDefaultToolkit().getScreenSize();
        if (unscaledDimension.width > 2 * unscaledDimension.height) {
            return new Dimension(unscaledDimension.width / 2, unscaledDimension.height);
        }
        return unscaledDimension;
    }

    /**
     * Walks a component tree setting mnemonics to -1. JLabel is tested first, so a label's
     * children are not visited, and JMenu comes before Container because a menu's items are
     * reached through getMenuComponents, not getComponents.
     */
    public static void clearMnemonics(Object component) {
        if (component instanceof JLabel) {
            ((JLabel) component).setDisplayedMnemonicIndex(-1);
        } else if (component instanceof JMenu) {
            ((JMenu) component).setMnemonic(-1);
            Component[] components = ((JMenu) component).getMenuComponents();
            if (components.length > 0) {
                for (int i = 0; i < components.length; i++) {
                    clearMnemonics(components[i]);
                }
            }
        } else if (component instanceof Container) {
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).setMnemonic(-1);
            }
            Component[] components2 = ((Container) component).getComponents();
            if (components2.length > 0) {
                for (int i2 = 0; i2 < components2.length; i2++) {
                    clearMnemonics(components2[i2]);
                }
            }
        } else if ((component instanceof AbstractButton) || (component instanceof JMenuItem)) {
            ((AbstractButton) component).setDisplayedMnemonicIndex(-1);
        }
    }

    /**
     * Calls Window.setIconImages by reflection, so the code still links on runtimes older than
     * Java 6. The call is skipped before 1.6 and on Mac OS X, and a failure is printed rather than
     * thrown.
     */
    public static void setWindowIcons(Window window, ArrayList iconImages) {
        if (PlatformInfo.isJavaVersionAtLeast(1.6f) && !PlatformInfo.isMacOsX()) {
            try {
                window.getClass().getMethod("setIconImages", new Class[]{Class.forName("java.util.List")}).invoke(window, new Object[]{iconImages});
            } catch (Exception e) {
                System.out.println("Unable to set this Window's icon");
                e.printStackTrace();
            }
        }
    }
}
