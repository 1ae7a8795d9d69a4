package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the owning PdfViewerFrame through its accessor.
 */
class ActionForwarder implements ActionListener {

	final PdfViewerFrame owner;

	ActionForwarder( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ae ) {
		owner.onZoomOutAction( ae );
	}

}
