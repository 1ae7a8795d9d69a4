/*
 * Stand-in for the commercial PDF library's viewer component that PdfViewerFrame uses (no registry
 * serves that library). A panel that shows the document panels its importer loads.
 */
package org.faceless.pdf2.viewer2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

public class PDFViewer extends JPanel {
    private final List<DocumentPanel> panels = new ArrayList<DocumentPanel>();

    /** The features are the importers the caller uses; this viewer needs no list of its own. */
    public PDFViewer(Collection features) {
        super(new BorderLayout());
    }

    public synchronized DocumentPanel[] getDocumentPanels() {
        return panels.toArray(new DocumentPanel[panels.size()]);
    }

    /** Shows a loaded document; called on the event thread by the importer. */
    public void addDocumentPanel(DocumentPanel panel) {
        synchronized (this) {
            panels.add(panel);
        }
        add(panel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
