/*
 * Window listener that calls handleWindowClosed on its AnimatedProgressDialog after the window has
 * closed, not when closing is first requested.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ProgressClosedAdapter extends WindowAdapter {
	ProgressClosedAdapter(AnimatedProgressDialog owner) {
		this.owner = owner;
	}
	public void windowClosed(WindowEvent e) {
		owner.handleWindowClosed(e);
	}
	final AnimatedProgressDialog owner;
}
