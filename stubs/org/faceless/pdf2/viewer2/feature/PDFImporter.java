/*
 * Stand-in for the commercial PDF library's importer feature that PdfViewerFrame uses (no registry
 * serves that library). Loads a document with Apache PDFBox on a background thread and hands it to
 * the viewer on the event thread.
 */
package org.faceless.pdf2.viewer2.feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.faceless.pdf2.PDF;
import org.faceless.pdf2.viewer2.DocumentPanel;
import org.faceless.pdf2.viewer2.PDFViewer;

public class PDFImporter {

    public ImporterTask getImporter(PDFViewer viewer, InputStream in, String name, File file) {
        return new ImporterTask(in);
    }

    public static class ImporterTask {
        private final InputStream in;

        ImporterTask(InputStream in) {
            this.in = in;
        }

        /** Starts the load; the document appears in the viewer when it is read. */
        public void start(final PDFViewer viewer, String title) {
            Thread loader = new Thread("PDFImporter") {
                public void run() {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                        }
                        final PDF pdf = new PDF(Loader.loadPDF(out.toByteArray()));
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                viewer.addDocumentPanel(new DocumentPanel(pdf));
                            }
                        });
                    } catch (IOException ex) {
                        System.err.println("PDFImporter: " + ex);
                    }
                }
            };
            loader.setDaemon(true);
            loader.start();
        }
    }
}
