/*
 * Hands a URL string to the AWT Desktop browse action, turning an unsupported platform or any
 * failure into a PlatformException.
 */
package com.lannotia.platform;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's default browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(String url) throws PlatformException {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new PlatformException("No browser available to open " + url);
            }
            Desktop.getDesktop().browse(new URI(url));
        } catch (PlatformException pex) {
            throw pex;
        } catch (Exception ex) {
            throw new PlatformException("Unable to open " + url + ": " + ex);
        }
    }
}
