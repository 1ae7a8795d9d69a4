/*
 * Forwards each key press on the zoom-out button to PdfViewerFrame.onZoomOutKey, which zooms out
 * only for the Enter key.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ZoomOutKeyAdapter extends KeyAdapter
{

    final PdfViewerFrame frame;

    ZoomOutKeyAdapter(PdfViewerFrame frame)
    {
        super();
        this.frame = frame;
    }

    @Override
    public void keyPressed(KeyEvent keyevent)
    {
        this.frame.onZoomOutKey(keyevent);
    }
}
