/*
 * Thread that draws attention to a button by toggling its border, focus painting and text colour
 * between the original colour and a flash colour every 250 ms, for up to 14 steps (about 3.5
 * seconds). It stops early once the button is selected or disabled. It then restores the border,
 * focus painting and colour, and either keeps focus on the button or moves focus on.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.vaultletsuite.SuiteConstants;

import java.awt.Color;

import javax.swing.JButton;

public class FocusFlashThread extends Thread {

  final SpecialDeliveryLiteJApplet applet;

  JButton button = null;

  public FocusFlashThread(SpecialDeliveryLiteJApplet applet, JButton button) {
    this.applet = applet;
    this.button = button;
  }

  public void run() {
    int max = 14;

    Color origColor = button.getForeground();
    Color flashColor = SuiteConstants.ORANGE;
    boolean border = true;

    button.requestFocusInWindow();

    for (int i = 0; i < max; i++) {
      if (!button.isSelected() && button.isEnabled()) {
        // Even steps show the border in the original colour, while odd steps hide it and use the
        // flash colour.
        border = i % 2 == 0;

        try {
          button.setBorderPainted(border);
          button.setFocusPainted(border);

          if (border) {
            button.requestFocusInWindow();
            button.setForeground(origColor);

          } else {
            button.setForeground(flashColor);
          }

          Thread.sleep(250);
        } catch (Exception exc) {}
      } else {
        break;
      }
    }

    // set border back to what it was and request focus ...
    button.setBorderPainted(true);
    button.setFocusPainted(true);
    button.setForeground(origColor);

    if (button.isEnabled() && !button.isSelected()) {
      button.requestFocusInWindow();

    } else {
      button.transferFocus();
    }
  }
}
