/*
 * Supplies the scroll pane and text pane that GrowablePromptThread measures and resizes.
 */
package com.lannotia.dialog;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public interface ScrollableTextHolder {

    public JScrollPane getScrollPane();

    public JTextPane getTextPane();
}
