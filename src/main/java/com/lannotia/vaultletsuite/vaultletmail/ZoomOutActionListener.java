package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the owning PdfViewerFrame through its zoom-out handler.
 */
class ZoomOutActionListener implements ActionListener {

	/**
	 * Must not be null: every action event calls it directly, with no filtering here.
	 */
	final PdfViewerFrame owner;

	ZoomOutActionListener( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ae ) {
		owner.onZoomOutAction( ae );
	}

}
