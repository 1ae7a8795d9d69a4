/*
 * Static helpers shared by the dialogs: one wraps message text in HTML with a sans-serif font
 * face, one picks a background color for a dialog's text area from the look and feel and the
 * platform, and an instance method shows a dialog while a GrowablePromptThread enlarges it in the
 * background. A single static debug flag, set through setDebug, switches diagnostic printing on
 * for all of them at once, so whichever caller set it last decides.
 */
package com.lannotia.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.UIManager;

import com.lannotia.platform.PlatformInfo;

public class DialogUtils {
    
    // Class variables
    static boolean debug = false;
 
    /**
     * The flag is static, so every dialog using these helpers shares it; MessageDialog.setMessage
     * resets it from its own flag on each call.
     */
    public static void setDebug(boolean newDebug) {
        debug = newDebug;
    }
    
    /**
     * Only the first <html> and first </html> are used: the font tag goes right after the first
     * and its closing tag right before the second. For example "Hi" and "<html>Hi" both become
     * <html><font face="Verdana, Arial, Helvetica, sans-serif">Hi</font></html>. A null message
     * throws NullPointerException at indexOf.
     */
    public static String addSansSerifFont(String message) {
        int openHtmlTagPosition = message.indexOf("<html>");
        int closeHtmlTagPosition = message.indexOf("</html>");
        StringBuffer buffer = null;
        
        // If <html> tag exists
        if (openHtmlTagPosition > -1) {
            buffer = new StringBuffer(message);

            // Add font face after <html> opening tag
            buffer.insert(buffer.indexOf("<html>") + 6, "<font face=\"Verdana, Arial, Helvetica, sans-serif\">");
            
            // If </html> exists
            if (closeHtmlTagPosition > -1) {
                // Add close tag BEFORE </html>
                buffer.insert(buffer.indexOf("</html>"), "</font>");
            } else {
                // Just add </font></html> to end of buffer
                buffer.append("</font>");
                buffer.append("</html>");
            }

        } else {
            // <html> tag did not exist so we create one and add font + </font> 
            buffer = new StringBuffer(message.length() + 64);
            buffer.append("<html>");
            buffer.append("<font face=\"Verdana, Arial, Helvetica, sans-serif\">");
            buffer.append(message);
            buffer.append("</font>");
            buffer.append("</html>");
        }
        
        if (debug) System.out.println("San Serif fix up [" + buffer.toString() + "]");
        return buffer.toString();
    }

    /**
     * Chooses in fixed order: the look and feel's Panel.background wins whenever set; otherwise
     * Windows XP, Vista and 6.1 use the scroll pane color, OS X the UIManager "window" color,
     * Windows 2000 the window's own background, and everything else the scroll pane color. self is
     * only read on the Windows 2000 path and may be null there; scrollPane must be non-null on the
     * scroll pane paths. A null result from any step becomes Color.lightGray.
     */
    public static Color getDialogBackground(JScrollPane scrollPane, Window self) {
        if (debug) {
            String crossPlatformLookAndFeelClassName = UIManager.getCrossPlatformLookAndFeelClassName();
            String currentLnf = UIManager.getLookAndFeel().toString();
            boolean isCrossPlatformLnF = (!UIManager.getLookAndFeel().isNativeLookAndFeel());
            try {
                System.out.println("getCrossPlatformLookAndFeelClassName [" + crossPlatformLookAndFeelClassName + "]");
                System.out.println("currentLnf [" + currentLnf + "]");
                System.out.println("scrollPane.getBackground() [" + scrollPane.getBackground() + "]");
                System.out.println("isCrossPlatformLnF [" + isCrossPlatformLnF + "]");
                System.out.println("Os [" + PlatformInfo.getOsName() + "]");
            } catch (Exception e) {
                System.out.println("Unable to provide tea leaves for debugging  [" + e.getMessage().toUpperCase(Locale.ENGLISH) + "]");
            }
        }

        Color backgroundColor = null;

        /* STEP ONE: If Panel.background exists, use it */
        backgroundColor = UIManager.getColor("Panel.background");
        if (backgroundColor != null) {
            return backgroundColor;
        }

        /* STEP TWO: On Windows XP, Vista or 6.1 use the scroll pane background */
        if (PlatformInfo.isWindowsXp() || PlatformInfo.isWindowsVista() || PlatformInfo.isWindows61()) {
            backgroundColor = scrollPane.getBackground();
        } else if (PlatformInfo.isMacOsX()) {
            /* STEP THREE: On OS X use the window color */
            try {
                backgroundColor = UIManager.getColor("window");
                if (debug) System.out.println("Returning window color [" + backgroundColor + "] for OS X");
            } catch (Exception e) {
                if (debug) e.printStackTrace();
            }
        } else if (PlatformInfo.isWindows2000() && (self != null) && (self.getBackground() != null)) {
            if (debug) System.out.println("Attempting to get NON-NULL window.getBackground() BOTH window and background have already been checked for non-null values");
            backgroundColor = self.getBackground();
        } else {
            backgroundColor = scrollPane.getBackground();
        }

        // Fall back to light gray if no color was found
        if (backgroundColor == null) {
            if (debug) System.out.println("Returning DEFAULT color [" + backgroundColor + "]");
            backgroundColor = Color.lightGray;
        } else {
            if (debug) System.out.println("Returning color [" + backgroundColor + "]");
        }

        return backgroundColor;
    }

    /**
     * caller must be non-null. The resize thread is started before setVisible because, when caller
     * is modal, setVisible(true) blocks until the dialog is hidden, so anything placed after it
     * would only run once the dialog closed.
     */
    public void showPrompt(Component parentComponent, Dialog caller, ScrollableTextHolder scrollableTextHolder, boolean center) {
        if (debug) System.out.println("setVisibleAndGrowToDisplayPrompt() called...");

        // Grow the dialog in the background until the prompt fits
        GrowablePromptThread growablePrompt = new GrowablePromptThread(this, parentComponent, caller, scrollableTextHolder, center);
        growablePrompt.setPriority(Thread.MAX_PRIORITY);
        growablePrompt.start();

        // Show
        caller.setVisible(true);
    }
}
