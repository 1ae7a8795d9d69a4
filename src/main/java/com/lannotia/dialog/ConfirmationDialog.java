/*
 * Yes/no dialog that shows an HTML message beside a help icon, with a check box that the
 * constructors hide and a row of yes and no buttons. Button clicks reach handleYesAction and
 * handleNoAction through small listener classes, and those methods and the Enter-key handlers all
 * end in setResult, which stores 1 or 0 and hides the dialog. Callers set the message, show the
 * dialog and then read getResult once it is hidden. Every call that makes the dialog visible goes
 * through showDialog, which first starts a new ConfirmationResizeThread.
 */
package com.lannotia.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import com.lannotia.platform.PlatformInfo;

public class ConfirmationDialog extends JDialog {
    private JButton noButton;
    private JButton yesButton;
    private JCheckBox optionCheckBox;
    private JLabel iconLabel;
    private JPanel buttonPanel;
    JScrollPane messageScroll;
    JTextPane messageText;

    // 1 = yes, 0 = no
    private int result = 0;
    
    boolean debug = false;
    /**
     * Holds the parent given to the constructor, even when the Swing owner passed to super is
     * null.
     */
    Component parent = null;
    ConfirmationDialog self = null;
    /**
     * The most recently started resize thread; each showing replaces the reference with a new
     * thread.
     */
    ConfirmationResizeThread worker = null;
    
	
    /**
     * An applet is not a window, so the dialog is created with no owner frame and the applet is
     * kept only in parent. buildUi must run first, because applyOrientation and the check box call
     * below use the components it creates.
     */
    public ConfirmationDialog(JApplet parent, boolean modal) {
		super((JFrame) null,modal);
		this.parent = parent;
		self = this;
		buildUi();
		applyOrientation();
		// buildUi packed the dialog while the check box was still visible, so the packed size
		// includes its row until the dialog is packed or resized again.
		optionCheckBox.setVisible(false);
		// Runs last so that it reaches the mnemonics buildUi has just set on the check box and
		// buttons.
		if (PlatformInfo.isMacOsX()) GuiUtils.clearMnemonics(this);
    }
	
	public ConfirmationDialog(JDialog parent, boolean modal) {
		super(parent,modal);
		this.parent = parent;
		self = this;
		buildUi();
		applyOrientation();
		optionCheckBox.setVisible(false);
		if (PlatformInfo.isMacOsX()) GuiUtils.clearMnemonics(this);
    }
	
	/**
	 * Changes something only for right-to-left languages: the icon, check box and button panel are
	 * flipped and the dialog is repacked. In left-to-right mode the layout from buildUi stays
	 * exactly as built.
	 */
	public void applyOrientation() {
		if (GuiUtils.isRtlLanguage()) {		
			iconLabel.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
			iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			optionCheckBox.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
			// GridLayout follows the panel's orientation, so the yes button, which is added first,
			// moves to the right end.
			buttonPanel.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
			pack();
		}
	}
    
    /**
     * Creates every component first, then places them in a GridBagLayout: the icon in column 0
     * with gridheight 3, the message in column 1 of row 0 taking all extra space, and the check
     * box and button panel in rows 1 and 2 spanning two columns.
     */
    private void buildUi() {
        iconLabel = new JLabel();
        messageScroll = new JScrollPane();
        messageText = new JTextPane();
        optionCheckBox = new JCheckBox();
        buttonPanel = new JPanel();
        yesButton = new JButton();
        noButton = new JButton();

        // Pressing the title-bar close button does nothing by itself; only the window listener
        // added below can react to it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
        setTitle(bundle.getString("confirmation.dialog.title"));
        addWindowListener(new PromptWindowAdapter(this));
        getContentPane().setLayout(new GridBagLayout());
        iconLabel.setFont(new Font("SansSerif", 0, 12));
        iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Help24.png")));
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        iconLabel.setFocusable(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        getContentPane().add(iconLabel, gridBagConstraints);
        messageScroll.setBorder(null);
        // With both scroll bars turned off, text larger than the viewport is cut off rather than
        // made scrollable while these policies stand.
        messageScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        messageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        messageScroll.setFocusable(false);
        messageText.setBackground(new Color(238, 238, 238));
        messageText.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
        // The content type has to be set before setText so that the string is parsed as HTML
        // rather than shown as plain markup.
        messageText.setContentType("text/html");
        messageText.setEditable(false);
        messageText.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n      a sdfasd fasdf asdf asdf asdf l;ajsdf;lkajsd fl;kjas df;lkja sdklfyha soduify as\nasdf \nasdf\n asdf \n    </p>\n  </body>\n</html>\n");
        messageText.setFocusable(false);
        messageScroll.setViewportView(messageText);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(12, 0, 0, 24);
        getContentPane().add(messageScroll, gridBagConstraints1);

        optionCheckBox.setFont(new Font("Dialog", 0, 10));
        // The mnemonic is the first character of the localized bundle entry.
        optionCheckBox.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.dialog.option.mnemonic").charAt(0));
        optionCheckBox.setText(bundle.getString("confirmation.dialog.option.text"));
        optionCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        optionCheckBox.setMargin(new Insets(0, 0, 0, 0));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.insets = new Insets(16, 24, 0, 24);
        getContentPane().add(optionCheckBox, gridBagConstraints2);
        // One row and any number of columns, so the two buttons get equal widths.
        buttonPanel.setLayout(new GridLayout(1, 0));

        yesButton.setFont(new Font("Dialog", 0, 12));
        yesButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Okay16.png")));
        yesButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.yes.mnemonic").charAt(0));
        yesButton.setText(bundle.getString("confirmation.button.yes"));
        yesButton.addActionListener(new ConfirmationYesActionListener(this));
        yesButton.addKeyListener(new DialogKeyAdapter(this));
        buttonPanel.add(yesButton);

        noButton.setFont(new Font("Dialog", 0, 12));
        noButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/XdOut16.png")));
        noButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.no.mnemonic").charAt(0));
        noButton.setText(bundle.getString("confirmation.button.no"));
        noButton.addActionListener(new ConfirmationNoActionListener(this));
        noButton.addKeyListener(new PromptKeyAdapter(this));
        buttonPanel.add(noButton);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.insets = new Insets(16, 24, 24, 24);
        getContentPane().add(buttonPanel, gridBagConstraints3);

        // Sizes the dialog to the preferred sizes of all its parts, including the initial message
        // text; setMessage later replaces that text.
        pack();
    }

    /**
     * Empty, so a call leaves both result and visibility as they are.
     */
    void handleWindowClosing(WindowEvent e)
    {
    }

    /**
     * Only a key that GuiUtils.isEnterKey accepts sets the result; any other key is ignored.
     */
    void handleYesKey(KeyEvent e)
    {
        if (GuiUtils.isEnterKey(e)) setResult(1);
    }

    void handleNoKey(KeyEvent e)
    {
        if (GuiUtils.isEnterKey(e)) setResult(0);
    }

    void handleNoAction(ActionEvent e)
    {
        setResult(0);
    }

    void handleYesAction(ActionEvent e)
    {
        setResult(1);
    }

	/**
	 * Hiding goes through the overridden setVisible and so through showDialog(false, true), which
	 * starts no thread. For a modal dialog, hiding lets the earlier setVisible(true) call return,
	 * after which the caller can read getResult.
	 */
	private void setResult(int result) {
		this.result = result;
		setVisible(false);
	}

    /**
     * Until a button sets it, this returns the initial 0, the same value as no.
     */
    public int getResult() { return result; }

    /**
     * Replaces the whole HTML content with the message after passing it through
     * DialogUtils.addSansSerifFont.
     */
    public void setMessage(String message) {
		messageText.setText(DialogUtils.addSansSerifFont(message));	
	}

	/**
	 * 1 focuses yes and 0 focuses no; any other value does nothing.
	 */
	public void focusButton(int button) {
        if (button == 1)
            yesButton.requestFocusInWindow();
       else if (button == 0) 
            noButton.requestFocusInWindow();
	}

    /**
     * Every call, including the hide in setResult, is routed through showDialog with centering on
     * the parent turned on.
     */
    @Override
    public void setVisible(boolean visible) {
		this.showDialog(visible, true);
    }
	
	/**
	 * The resize thread is started before super.setVisible(true) because, for a modal dialog, that
	 * call blocks until the dialog is hidden; a thread started afterwards would only run once the
	 * dialog had closed. Hiding starts no thread.
	 */
	public void showDialog(boolean visible, boolean centeredOnParent) {
        if (debug) System.out.println("TextEntryDialog.setVisible( " + visible + " ) called...");
		if (visible) {
			worker = new ConfirmationResizeThread(this,centeredOnParent);
			worker.setPriority(Thread.MAX_PRIORITY);
			worker.start();
		}
		super.setVisible(visible);
	}
    
}
