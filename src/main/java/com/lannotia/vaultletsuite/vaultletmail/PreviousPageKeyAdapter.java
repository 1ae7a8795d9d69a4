package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through its previous-page handler.
 */
class PreviousPageKeyAdapter extends KeyAdapter {

	/**
	 * Must not be null: every key press calls it directly.
	 */
	final PdfViewerFrame owner;

	PreviousPageKeyAdapter( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	/**
	 * Every key reaches onPreviousPageKey; nothing is filtered here.
	 */
	public void keyPressed( KeyEvent ke ) {
		owner.onPreviousPageKey( ke );
	}

}
