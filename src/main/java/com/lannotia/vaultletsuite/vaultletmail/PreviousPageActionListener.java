/*
 * Forwards each click of the previous-page button to PdfViewerFrame.onPreviousPageAction, which
 * goes back a page unless already first.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousPageActionListener implements ActionListener
{

    final PdfViewerFrame frame;

    PreviousPageActionListener(PdfViewerFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.frame.onPreviousPageAction(actionevent);
    }
}
