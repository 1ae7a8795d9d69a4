/*
 * Shows a modal dialog with a read-only text pane and Yes/No buttons, fills the pane from a URL on
 * a background thread, and records the user's choice. The constructor builds the widgets. loadPage
 * then shows a loading message and starts a PageLoader, which later replaces that text with the
 * fetched page or a failure message. Clicking a button, or pressing Enter while it has focus, goes
 * through a small listener class that sets accepted and closes the dialog; dismiss closes it as a
 * refusal. Callers read isAccepted once the dialog has closed.
 */
package com.lannotia.vaultletsuite.agreement;

import com.lannotia.platform.PlatformInfo;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.vaultletsuite.ui.BaseDialog;
import com.lannotia.vaultletsuite.ui.ConsoleLogger;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

/**
 * Modal yes/no dialog showing a page of text; the caller reads the answer from isAccepted after
 * it closes.
 */
public class AgreementDialog extends BaseDialog {
    /**
     * Stays false unless Yes is clicked or Enter is pressed on it, so closing the window any other
     * way reads as a refusal.
     */
    private boolean accepted = false;
    private PageLoader loader = null;
    /**
     * Package-visible so PageLoader can read it when choosing between the detailed and the short
     * failure message.
     */
    boolean verbose;
    
    private JButton yesButton;
    private JButton noButton;
    private JPanel buttonPanel;
    private JScrollPane scrollPane;
    private JPanel contentPanel;
    private JPanel buttonBar;
    /**
     * Package-visible because PageLoader writes the fetched page or the failure text into it from
     * its own thread.
     */
    JTextPane pageView;
    
    public AgreementDialog (BaseDialog parent, boolean modal) {
        super(parent, modal);
        buildUi();
        applyRightToLeftOrientation();
        // Focus starts on No, so an immediate Enter reaches NoKeyListener and refuses.
        noButton.requestFocusInWindow();
        // Mnemonics are cleared on macOS and under a Russian default locale; elsewhere the
        // mnemonic keys read from the bundle stay active.
        if (PlatformInfo.isMacOsX() || (Locale.getDefault().getLanguage().equals("ru"))) {
            // Remove mnemonics
            GuiUtils.clearMnemonics(this);
        }
    }
    
    private void applyRightToLeftOrientation () {
        if (ConsoleLogger.isRightToLeft()) {
            // Only the content panel and its children change orientation; the dialog itself keeps
            // its own.
            contentPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
    }
    
    private void buildUi () {
        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        pageView = new JTextPane();
        buttonBar = new JPanel();
        buttonPanel = new JPanel();
        yesButton = new JButton();
        noButton = new JButton();
        // Build UI
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Forces modality even when the constructor was given false, so showing the dialog blocks
        // the caller until it closes.
        setModal(true);
        contentPanel.setLayout(new BorderLayout());
        // The vertical bar is always visible and no horizontal bar is offered, so wide content
        // cannot be scrolled sideways.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        pageView.setEditable(false);
        pageView.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        scrollPane.setViewportView(pageView);
        contentPanel.add(scrollPane, java.awt.BorderLayout.CENTER);
        
        buttonBar.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // One row with as many columns as buttons, which gives Yes and No equal widths.
        buttonPanel.setLayout(new java.awt.GridLayout(1, 0));
        yesButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        yesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Okay16.png")));
        // charAt(0) takes the first character of the bundle string as the mnemonic, so an empty
        // string would throw StringIndexOutOfBoundsException.
        yesButton.setMnemonic(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.yes.mnemonic").charAt(0));
        yesButton.setText(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.yes.text"));
        yesButton.setToolTipText(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.yes.tooltip"));
        yesButton.addActionListener(new YesButtonListener(this));
        yesButton.addKeyListener(new YesKeyListener(this));
        buttonPanel.add(yesButton);
        
        noButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        noButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/XdOut16.png")));
        noButton.setMnemonic(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.no.mnemonic").charAt(0));
        noButton.setText(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.no.text"));
        noButton.setToolTipText(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.no.tooltip"));
        noButton.addActionListener(new NoButtonListener(this));
        noButton.addKeyListener(new NoKeyListener(this));
        buttonPanel.add(noButton);
        
        buttonBar.add(buttonPanel);
        contentPanel.add(buttonBar, java.awt.BorderLayout.SOUTH);
        getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);
        // pack sizes the dialog from the components' preferred sizes, so it must come after every
        // component has been added.
        pack();
    }

    /**
     * Only Enter acts here; any other key leaves the dialog open and accepted unchanged.
     */
    void rejectOnKey (KeyEvent keyEvt) {
        if (GuiUtils.isEnterKey(keyEvt)) {
            accepted = false;
            closeDialog(false);
        }
    }
    
    void acceptOnKey (KeyEvent keyEvt) {
        if (GuiUtils.isEnterKey(keyEvt)) {
            accepted = true;
            closeDialog(false);
        }
    }
    
    void rejectOnClick (ActionEvent evt) {
        accepted = false;
        closeDialog(false);
    }
    
    void acceptOnClick (ActionEvent evt) {
        accepted = true;
        closeDialog(false);
    }
    
    public boolean isAccepted () {
        return accepted;
    }

    public void setVerbose (boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public void dismiss() {
        accepted = false;
        // Passes true to closeDialog, while the button and key handlers pass false.
        closeDialog(true);
    }

    public void loadPage (String urlString) {
        loader = null;
        Object[] msgArgs = new Object[]{urlString};
        // The loading text stays until the thread replaces it; any {0} in the bundle pattern
        // becomes urlString.
        pageView.setText(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("html.pane.status.loading.url"), msgArgs));
        loader = new PageLoader(this, urlString);
        loader.setPriority(Thread.NORM_PRIORITY);
        // Returns at once, and the fetch runs on the new thread at normal priority.
        loader.start();
    }
}
