package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes its action to ConfirmationDialog2.onNoAction.
 */
class AiActionListener implements ActionListener {
	final ConfirmationDialog2 owner;
	AiActionListener(ConfirmationDialog2 owner){
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e) {
		owner.onNoAction(e);
	}
}
