/*
 * Forwards each click of the next-page button to PdfViewerFrame.onNextPageAction, which advances
 * one page unless already last.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPageActionListener implements ActionListener
{

    final PdfViewerFrame frame;

    NextPageActionListener(PdfViewerFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        this.frame.onNextPageAction(actionevent);
    }
}
