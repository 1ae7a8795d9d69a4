/*
 * Blinks a component's foreground on its own thread, posting each change to the Swing event thread
 * in 250 ms steps. Afterwards it restores the starting colour and opacity.
 */
package com.lannotia.dialog;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class ColorBlinker extends Thread {
    private JComponent component = null;
    private Color blinkColor = null;
    boolean originalOpaque = false;
    /**
     * With cycles at 1 the loop runs 8 steps, about two seconds or four blinks.
     */
    int cycles = 1;
    final ColorFlasher flasher;

    public ColorBlinker(ColorFlasher flasher, JComponent component, Color blinkColor) {
        super();
        this.flasher = flasher;
        this.component = component;
        this.blinkColor = blinkColor;
        // Opacity is captured here; the foreground is read only when run starts.
        this.originalOpaque = component.isOpaque();
    }

    @Override
    public void run() {
        Color origColor = this.component.getForeground();
        boolean even = true;
        for (int i = 0; i < 8 * this.cycles; i++) {
            // Even steps show the original colour with the component opaque, and odd steps show
            // the blink colour with it non-opaque.
            even = i % 2 == 0;
            try {
                final boolean showOriginal = even;
                // The component is changed on the event thread; this thread only keeps the time.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        component.setOpaque(showOriginal);
                        if (showOriginal) {
                            component.setForeground(origColor);
                        } else {
                            component.setForeground(blinkColor);
                        }
                    }
                });
                // An interrupt only ends this sleep early; the exception is swallowed and the loop
                // goes on.
                Thread.sleep(250L);
            } catch (Exception exception) {
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.setOpaque(originalOpaque);
                component.setForeground(origColor);
            }
        });
    }
}
