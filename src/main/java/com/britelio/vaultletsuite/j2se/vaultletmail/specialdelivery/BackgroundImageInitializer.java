/*
 * Loads a background image into the applet on its own thread, then marks the applet initialized
 * and logs how long the work took. The image is read only when the applet has none yet. The
 * initialized flag is set whether or not loading worked, so the flag alone does not show that an
 * image exists.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import javax.imageio.ImageIO;

public class BackgroundImageInitializer extends Thread {
    private boolean verbose = false;
    final SpecialDeliveryLiteJApplet applet;


    public BackgroundImageInitializer(SpecialDeliveryLiteJApplet applet) {
        super();
        this.applet = applet;
    }

    public void setVerbose(boolean value) {
        this.verbose = value;
    }

    @Override
    public void run() {
        applet.logger.logDebug("instantiating ThreadedBackgroundImageInitializer... ");

        long time = System.currentTimeMillis();

        if(applet.logoImage == null) {
            try {
                if(verbose) applet.logger.logDebug("Loading background image...");
                applet.logoImage = ImageIO.read(getClass().getResource("/com/britelio/vaultletsuite/j2se/images/clouds.jpg"));
                if(verbose) applet.logger.logDebug("Loading background image... Done!");
            } catch(Exception e) {
                // A missing resource gives getResource a null URL, and ImageIO.read then throws
                // IllegalArgumentException, which lands here as well.
                applet.logoImage = null;
                if(verbose) applet.logger.logDebug("Unable to load background image file [" + e.getMessage() + "]");
            }
        }

        applet.initialized = true;

        time = System.currentTimeMillis() - time;

        applet.logger.logDebug("instantiating ThreadedBackgroundImageInitializer... Done, in [" + time + "]ms");
    }
}
