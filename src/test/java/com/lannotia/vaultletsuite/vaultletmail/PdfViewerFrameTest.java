/*
 * Builds a three-page blank PDF in memory with PDFBox, loads its bytes into a PdfViewerFrame and
 * drives the frame's navigation buttons through the SwingDriver helpers. After each step it checks
 * the zero-based page number of the DocumentPanel on show, and the finally block disposes the
 * frame so a failed assertion does not leave a window open.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.faceless.pdf2.viewer2.DocumentPanel;
import org.junit.Test;

/** A PDF attachment shown in its window and paged through with the window's buttons. */
public class PdfViewerFrameTest {

    @Test
    public void showsAPdfAndMovesBetweenItsPages() throws Exception {
        PDDocument document = new PDDocument();
        for (int i = 0; i < 3; i++) {
            document.addPage(new PDPage());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        document.save(pdf);
        // The document is closed only after save has written every page into the byte stream that
        // setPdf receives.
        document.close();

        PdfViewerFrame frame = new PdfViewerFrame();
        frame.setPdf(pdf.toByteArray());
        frame.setSize(600, 800);
        frame.setVisible(true);
        try {
            DocumentPanel page = showing(DocumentPanel.class);
            assertEquals(3, page.getPDF().getNumberOfPages());
            assertEquals(0, page.getPageNumber());
            click(button(frame, ">"));
            assertEquals(1, page.getPageNumber());
            click(button(frame, ">|"));
            assertEquals(2, page.getPageNumber());
            // Pressing next on the last page leaves the number at 2, so paging stops at the end
            // instead of wrapping round.
            click(button(frame, ">"));
            assertEquals(2, page.getPageNumber());
            click(button(frame, "<"));
            assertEquals(1, page.getPageNumber());
            // The first-page button is pressed with Enter instead of a click, so keyboard
            // activation is covered too.
            key(button(frame, "|<"), KeyEvent.VK_ENTER);
            assertEquals(0, page.getPageNumber());
        } finally {
            frame.dispose();
        }
    }
}
