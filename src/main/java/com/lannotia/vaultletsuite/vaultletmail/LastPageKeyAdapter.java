package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through its last-page handler.
 */
class LastPageKeyAdapter extends KeyAdapter {

	/**
	 * Must not be null: every key press calls it directly.
	 */
	final PdfViewerFrame owner;

	LastPageKeyAdapter( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	/**
	 * Every key reaches onLastPageKey; nothing is filtered here.
	 */
	public void keyPressed( KeyEvent ke ) {
		owner.onLastPageKey( ke );
	}

}
