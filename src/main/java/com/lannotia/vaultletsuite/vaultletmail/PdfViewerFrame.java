/*
 * Swing window that shows a PDF held in a byte array, with a toolbar of first, previous, next and
 * last page buttons and zoom in and out buttons. initComponents builds the toolbar and wires each
 * button to small listener classes that call back into the frame's on...Action and on...Key
 * methods. Those methods call the navigation and zoom methods, which act on the viewer's first
 * DocumentPanel. setPdf must be called before any navigation or zoom, since those read the viewer
 * field, which is null until then. Pages are 0-based in the panel but shown 1-based as
 * "current/total".
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import com.lannotia.dialog.GuiUtils;
import com.lannotia.platform.PlatformInfo;

import org.faceless.pdf2.viewer2.DocumentPanel;
import org.faceless.pdf2.viewer2.PDFViewer;
import org.faceless.pdf2.viewer2.feature.PDFImporter;

public class PdfViewerFrame extends JFrame {
    private boolean debug = false;
    /**
     * Stays null until setPdf, which creates a new viewer on each call.
     */
    private PDFViewer viewer = null;
    /**
     * The amount added or subtracted per zoom click.
     */
    private final float zoomStep = 0.25f;
    private byte[] pdfData = null;
    private JButton spareButton;
    private JButton firstPageButton;
    private JButton lastPageButton;
    private JButton nextPageButton;
    private JButton previousPageButton;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    private JPanel auxPanel;
    private JPanel buttonPanel;
    private JLabel pageLabel;
    private JLabel spacerLabel;
    private JPanel extraPanel;
    private JPanel contentPanel;
    private JPanel northPanel;

    public PdfViewerFrame() {
        initComponents();
        // Mnemonics are cleared when running on Mac OS X or when the default language is Russian.
        if (PlatformInfo.isMacOsX() || Locale.getDefault().getLanguage().equals("ru")) {
            GuiUtils.clearMnemonics(this);
        }
    }

    private void initComponents() {
        contentPanel = new JPanel();
        northPanel = new JPanel();
        buttonPanel = new JPanel();
        firstPageButton = new JButton();
        previousPageButton = new JButton();
        pageLabel = new JLabel();
        nextPageButton = new JButton();
        lastPageButton = new JButton();
        spacerLabel = new JLabel();
        zoomInButton = new JButton();
        zoomOutButton = new JButton();
        extraPanel = new JPanel();
        auxPanel = new JPanel();
        spareButton = new JButton();
        // Closing frees the window without exiting the
        // application.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        contentPanel.setLayout(new BorderLayout());
        // Left-aligned with zero gaps, keeping the toolbar flush to the
        // top-left.
        northPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // One row with any number of columns, so every toolbar item gets equal width.
        buttonPanel.setLayout(new GridLayout(1, 0));
        firstPageButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        firstPageButton.setText("|<");
        firstPageButton.setToolTipText("");
        // Each button gets an ActionListener for clicks and a KeyAdapter for key presses; the key
        // handlers act only on Enter.
        firstPageButton.addActionListener(new FirstPageActionListener(this));
        firstPageButton.addKeyListener(new FirstPageKeyAdapter(this));
        buttonPanel.add(firstPageButton);
        previousPageButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        previousPageButton.setText("<");
        previousPageButton.setToolTipText("");
        previousPageButton.addActionListener(new PreviousPageActionListener(this));
        previousPageButton.addKeyListener(new PreviousPageKeyAdapter(this));
        buttonPanel.add(previousPageButton);
        pageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // This placeholder stays until a navigation call replaces it with "n/total".
        pageLabel.setText(" 1 ");
        buttonPanel.add(pageLabel);
        nextPageButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        nextPageButton.setText(">");
        nextPageButton.setToolTipText("");
        nextPageButton.addActionListener(new NextPageActionListener(this));
        nextPageButton.addKeyListener(new NextPageKeyAdapter(this));
        buttonPanel.add(nextPageButton);
        lastPageButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        lastPageButton.setText(">|");
        lastPageButton.setToolTipText("");
        lastPageButton.addActionListener(new LastPageActionListener(this));
        lastPageButton.addKeyListener(new LastPageKeyAdapter(this));
        buttonPanel.add(lastPageButton);
        spacerLabel.setText("   ");
        buttonPanel.add(spacerLabel);
        zoomInButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        zoomInButton.setText("+");
        zoomInButton.setToolTipText("");
        zoomInButton.addActionListener(new ZoomInActionListener(this));
        zoomInButton.addKeyListener(new ZoomInKeyAdapter(this));
        buttonPanel.add(zoomInButton);
        zoomOutButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        zoomOutButton.setText("-");
        zoomOutButton.setToolTipText("");
        zoomOutButton.addActionListener(new ZoomOutActionListener(this));
        zoomOutButton.addKeyListener(new ZoomOutKeyAdapter(this));
        buttonPanel.add(zoomOutButton);
        northPanel.add(buttonPanel);
        // "North" and "Center" match the BorderLayout constants; setPdf later adds the viewer to
        // the content panel's center.
        contentPanel.add(northPanel, "North");
        getContentPane().add(contentPanel, "Center");
        // Sizes the frame to the toolbar alone, since no viewer exists yet.
        this.pack();
    }

    void onFirstPageAction(ActionEvent evt) {
        this.showFirstPage();
    }

    /**
     * Any key other than Enter, as judged by GuiUtils.isEnterKey, is ignored, so pressing Enter on
     * a focused button matches a click.
     */
    void onFirstPageKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.showFirstPage();
        }
    }

    void onPreviousPageAction(ActionEvent evt) {
        this.showPreviousPage();
    }

    void onPreviousPageKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.showPreviousPage();
        }
    }

    void onNextPageAction(ActionEvent evt) {
        this.showNextPage();
    }

    void onNextPageKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.showNextPage();
        }
    }

    void onLastPageAction(ActionEvent evt) {
        this.showLastPage();
    }

    void onLastPageKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.showLastPage();
        }
    }

    void onZoomInAction(ActionEvent evt) {
        this.zoomIn();
    }

    void onZoomInKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.zoomIn();
        }
    }

    void onZoomOutAction(ActionEvent evt) {
        this.zoomOut();
    }

    void onZoomOutKey(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            this.zoomOut();
        }
    }

    /**
     * For a 12-page document this sets index 0 and the label "1/12".
     */
    public void showFirstPage() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        primaryPanel.setPageNumber(0);
        this.pageLabel.setText("1/" + primaryPanel.getPDF().getNumberOfPages());
    }

    public void showLastPage() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        // The last index is total minus 1: for 12 pages, index 11 and the label "12/12".
        primaryPanel.setPageNumber(primaryPanel.getPDF().getNumberOfPages() - 1);
        this.pageLabel.setText(primaryPanel.getPDF().getNumberOfPages() + "/" + primaryPanel.getPDF().getNumberOfPages());
    }

    public void showPreviousPage() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        // On page index 0 nothing changes, including the label.
        if (primaryPanel.getPageNumber() > 0) {
            int pgNo = primaryPanel.getPageNumber() - 1;
            primaryPanel.setPageNumber(pgNo);
            // The int addition runs first, left to right: from index 3, pgNo 2 gives 1 + 2 = 3, so
            // the label reads "3/12".
            this.pageLabel.setText(1 + pgNo + "/" + primaryPanel.getPDF().getNumberOfPages());
        }
    }

    public void showNextPage() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        // On the last index, 11 of 12, nothing happens.
        if (primaryPanel.getPageNumber() < primaryPanel.getPDF().getNumberOfPages() - 1) {
            int pgNo = primaryPanel.getPageNumber() + 1;
            primaryPanel.setPageNumber(pgNo);
            this.pageLabel.setText(1 + pgNo + "/" + primaryPanel.getPDF().getNumberOfPages());
        }
    }

    public void zoomIn() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        // There is no upper limit here: 1.0 becomes 1.25, then 1.5.
        float newZoom = primaryPanel.getZoom() + zoomStep;
        primaryPanel.setZoom(newZoom);
    }

    public void zoomOut() {
        DocumentPanel[] docPanels = this.viewer.getDocumentPanels();
        DocumentPanel primaryPanel = docPanels[0];
        // Each step subtracts 0.25 while the zoom stays above 0, so from 1.0 the smallest is 0.25.
        float newZoom = primaryPanel.getZoom() - zoomStep;
        if (newZoom > 0) {
            primaryPanel.setZoom(newZoom);
        }
    }

    public void setDebug(boolean show) {
        this.debug = show;
    }

    /**
     * Keeps the caller's array reference, builds a PDFViewer with a single importer, starts
     * importing from the bytes and places the viewer in the center of the content panel.
     */
    public void setPdf(byte[] pdfData) {
        this.pdfData = pdfData;
        if (this.debug) {
            System.out.println("ConstrainedPdfViewerJFrame.setPdf() called...");
        }
        PDFImporter importer = new PDFImporter();
        List importers = Arrays.asList(new Object[]{importer});
        this.viewer = new PDFViewer(importers);
        ByteArrayInputStream input = new ByteArrayInputStream(this.pdfData);
        // Creates an import job for the byte stream and starts it against this viewer.
        importer.getImporter(this.viewer, input, null, null).start(this.viewer, "");
        this.contentPanel.add(this.viewer, "Center");
    }
}
