/*
 * Forwards each key press on the zoom-in button to PdfViewerFrame.onZoomInKey, which zooms in only
 * for the Enter key.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ZoomInKeyAdapter extends KeyAdapter
{

    final PdfViewerFrame frame;

    ZoomInKeyAdapter(PdfViewerFrame frame)
    {
        super();
        this.frame = frame;
    }

    @Override
    public void keyPressed(KeyEvent keyevent)
    {
        this.frame.onZoomInKey(keyevent);
    }
}
