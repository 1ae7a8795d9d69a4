package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ProgressClosedAdapter extends WindowAdapter {
	ProgressClosedAdapter(ProgressDialog2 owner) {
		this.owner = owner;
	}
	public void windowClosed(WindowEvent e) {
		owner.handleWindowClosed(e);
	}
	final ProgressDialog2 owner;
}
