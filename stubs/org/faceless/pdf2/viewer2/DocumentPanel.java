/*
 * Stand-in for the commercial PDF library's document panel that PdfViewerFrame uses (no registry
 * serves that library). Shows one page of a document, rendered by Apache PDFBox at the current zoom.
 */
package org.faceless.pdf2.viewer2;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.rendering.PDFRenderer;
import org.faceless.pdf2.PDF;

public class DocumentPanel extends JPanel {
    private static final float MIN_ZOOM = 0.25f;
    private static final float MAX_ZOOM = 8f;
    private final PDF pdf;
    private final PDFRenderer renderer;
    private final JLabel pageLabel = new JLabel();
    private int pageNumber;
    private float zoom = 1f;

    public DocumentPanel(PDF pdf) {
        super(new BorderLayout());
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf.getDocument());
        add(new JScrollPane(pageLabel), BorderLayout.CENTER);
        render();
    }

    public PDF getPDF() {
        return pdf;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        if (pageNumber >= 0 && pageNumber < pdf.getNumberOfPages()) {
            this.pageNumber = pageNumber;
            render();
        }
    }

    public float getZoom() {
        return zoom;
    }

    /** The zoom is kept between a quarter and eight times the page size. */
    public void setZoom(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        render();
    }

    private void render() {
        try {
            pageLabel.setText(null);
            pageLabel.setIcon(new ImageIcon(renderer.renderImage(pageNumber, zoom)));
        } catch (IOException ex) {
            pageLabel.setIcon(null);
            pageLabel.setText(ex.toString());
        }
    }
}
