/*
 * Forwards each click of the last-page button to PdfViewerFrame.onLastPageAction, which shows the
 * document's final page.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LastPageActionListener implements ActionListener
{

    final PdfViewerFrame frame;

    LastPageActionListener(PdfViewerFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.frame.onLastPageAction(actionevent);
    }
}
