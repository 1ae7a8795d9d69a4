/*
 * Flashes a JLabel on a separate thread: eight 250 ms steps alternate between the label's original
 * foreground while opaque and the flash color while transparent, then the opacity seen at
 * construction and the foreground read at the start of run are restored.
 */
package com.lannotia.dialog;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class LabelFlasher extends Thread {
    private JLabel label = null;
    private Color flashColor = null;
    boolean wasOpaque = false;

    final ColorFlasher owner;

    public LabelFlasher(ColorFlasher owner, JLabel label, Color flashColour) {
        super();
        this.owner = owner;
        this.label = label;
        this.flashColor = flashColour;
        wasOpaque = this.label.isOpaque();
    }

    public void run() {
        int numberOfFlashes = 8;
        boolean opaque = true;
        Color goodColour = label.getForeground();

        // Even steps (0, 2, 4, 6) show the normal color and odd steps the flash color, so there
        // are four flashes over about two seconds; an interrupted sleep is swallowed and just
        // shortens that step.
        for (int x = 0; x < numberOfFlashes; x++) {
            opaque = (x % 2 == 0);
            try {
                final boolean showGood = opaque;
                // The label is changed on the event thread; this thread only keeps the time.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        label.setOpaque(showGood);
                        if (showGood) {
                            label.setForeground(goodColour);
                        } else {
                            label.setForeground(flashColor);
                        }
                    }
                });
                
                // Sleep
                Thread.sleep(250);
            } catch (Exception e) {
            }
        }

        // Revert
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setOpaque(wasOpaque);
                label.setForeground(goodColour);
            }
        });
    }
}
