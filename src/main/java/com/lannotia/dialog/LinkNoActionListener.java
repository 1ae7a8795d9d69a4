/*
 * Action listener holding the LinkConfirmationDialog it serves, handing each event it receives
 * unchanged to that dialog's no-action handler.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes LinkConfirmationDialog actions to onNoAction.
 */
class LinkNoActionListener implements ActionListener {
	final LinkConfirmationDialog owner;
	LinkNoActionListener(LinkConfirmationDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onNoAction(e);
	}
}
