package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through a separate accessor.
 */
class KeyForwarderTwo extends KeyAdapter {

	final PdfViewerFrame owner;

	KeyForwarderTwo( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	public void keyPressed( KeyEvent ke ) {
		owner.onLastPageKey( ke );
	}

}
