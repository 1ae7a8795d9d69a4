/*
 * Stand-in for the commercial PDF library's document class that PdfViewerFrame uses (no registry
 * serves that library). Holds a document loaded by Apache PDFBox.
 */
package org.faceless.pdf2;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PDF {
    private final PDDocument document;

    public PDF(PDDocument document) {
        this.document = document;
    }

    public PDDocument getDocument() {
        return document;
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }
}
