package com.lannotia.dialog;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Blinks a component's foreground for 8 steps per cycle, 250 ms each, so 2 seconds per cycle, then
 * restores it.
 */
class ColorBlinker extends Thread {
    private JComponent component = null;
    private Color blinkColor = null;
    boolean originalOpaque = false;
    int cycles = 1;
    final ColorFlasher flasher;

    public ColorBlinker(ColorFlasher flasher, JComponent component, Color blinkColor) {
        super();
        this.flasher = flasher;
        this.component = component;
        this.blinkColor = blinkColor;
        this.originalOpaque = component.isOpaque();
    }

    @Override
    public void run() {
        Color origColor = this.component.getForeground();
        boolean even = true;
        // Even steps show the original colour with the component opaque, odd steps show blinkColor
        // with it transparent.
        for (int i = 0; i < 8 * this.cycles; i++) {
            even = i % 2 == 0;
            try {
                this.component.setOpaque(even);
                if (even) {
                    this.component.setForeground(origColor);
                } else {
                    this.component.setForeground(this.blinkColor);
                }
                Thread.sleep(250L);
            } catch (Exception exception) {
            }
        }
        // Restores the opacity captured at construction and the colour captured when run began.
        this.component.setOpaque(this.originalOpaque);
        this.component.setForeground(origColor);
    }
}
