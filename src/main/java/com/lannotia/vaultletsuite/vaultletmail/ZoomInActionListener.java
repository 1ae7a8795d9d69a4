/*
 * Forwards each click of the zoom-in button to PdfViewerFrame.onZoomInAction, which raises the
 * zoom by one 0.25 step.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZoomInActionListener implements ActionListener
{

    final PdfViewerFrame frame;

    ZoomInActionListener(PdfViewerFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.frame.onZoomInAction(actionevent);
    }
}
