package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through its accessor.
 */
class KeyForwarderOne extends KeyAdapter {

	final PdfViewerFrame owner;

	KeyForwarderOne( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	public void keyPressed( KeyEvent ke ) {
		owner.onFirstPageKey( ke );
	}

}
