/*
 * Action listener bound to one TimedConfirmationDialog, handing every action event it receives
 * unchanged to that dialog's no-action handler.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes its action to TimedConfirmationDialog.onNoAction.
 */
class TimedNoActionListener implements ActionListener {
	final TimedConfirmationDialog owner;
	TimedNoActionListener(TimedConfirmationDialog owner){
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) {
		owner.onNoAction(e);
	}
}
