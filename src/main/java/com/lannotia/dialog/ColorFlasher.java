/*
 * Starts one new maximum-priority thread per call to flash a label or component and returns at
 * once. Calls are independent, so flashes on one component can overlap.
 */
package com.lannotia.dialog;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ColorFlasher {
    public void flashLabel(JLabel label, Color flashColor) {
        LabelFlasher flasher = new LabelFlasher(this, label, flashColor);
        flasher.setPriority(Thread.MAX_PRIORITY);
        flasher.start();
    }

    public void flashComponent(JComponent component, Color blinkColor) {
        ColorBlinker blinker = new ColorBlinker(this, component, blinkColor);
        blinker.setPriority(Thread.MAX_PRIORITY);
        blinker.start();
    }
}
