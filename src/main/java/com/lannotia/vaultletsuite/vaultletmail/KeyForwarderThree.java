package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through its own accessor.
 */
class KeyForwarderThree extends KeyAdapter {

	final PdfViewerFrame owner;

	KeyForwarderThree( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	public void keyPressed( KeyEvent ke ) {
		owner.onPreviousPageKey( ke );
	}

}
