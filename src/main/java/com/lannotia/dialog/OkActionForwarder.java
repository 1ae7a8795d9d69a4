/*
 * Action listener bound to one MessageDialog, passing every action event it receives straight to
 * that dialog's close handler.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes actions to MessageDialog.closeOnAction.
 */
class OkActionForwarder implements ActionListener {
	final MessageDialog owner;
	OkActionForwarder(MessageDialog owner){
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.closeOnAction(e);
	}
}
