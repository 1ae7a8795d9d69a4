/*
 * Forwards each click of the first-page button to PdfViewerFrame.onFirstPageAction, which shows
 * the document's first page.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstPageActionListener implements ActionListener
{

    final PdfViewerFrame frame;

    FirstPageActionListener(PdfViewerFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.frame.onFirstPageAction(actionevent);
    }
}
