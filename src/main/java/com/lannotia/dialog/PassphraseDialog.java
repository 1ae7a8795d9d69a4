package com.lannotia.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import com.lannotia.platform.PlatformInfo;

/**
 * PassphraseDialog is a modal dialog that prompts the user for a passphrase to
 * perform some protected action.
 */
public class PassphraseDialog extends EscapableDialog {
	private Component parent = null;

	private boolean debug = false;

	private PassphraseDialog self = null;

	/**
	 * The cancel button
	 */
	private JButton cancelButton;

	/**
	 * The okay button
	 */
	private JButton okayButton;

	/**
	 * Contains only the icon label at the moment.
	 */
	private JPanel iconPanel;

	/**
	 * Contains the okay and cancel buttons
	 */
	private JPanel buttonPanel;

	/**
	 * Contains the icon used to indicate the meaning of the message
	 */
	private JLabel iconLabel;

	/**
	 * Contains all button bar entries
	 */
	private JPanel buttonBar;

	/**
	 * Contains all primary panel entries (besides buttonbar)
	 */
	private JPanel contentPanel;

	/**
	 * Scroll pane contains message
	 */
	private JScrollPane scrollPane;

	/**
	 * The field the user types the passphrase into
	 */
	private JTextField passwordField;

	/**
	 * The text pane used to prompt the user
	 */
	private JTextPane messageArea;

	/**
	 * Creates a dialog that prompts the user for a passphrase in order to
	 * perform some protected action.
	 * 
	 * @param parent
	 *            the parent applet
	 * @param modal
	 *            true to be modal, false otherwise
	 */
	public PassphraseDialog(JApplet parent, boolean modal) {
		super(parent, modal);

		this.parent = parent;
		this.self = this;

		initComponents();
		// Runs after initComponents because it needs buttonBar to exist.
		applyOrientation();
		setLocationRelativeTo(parent);

		// Clear any/all mnemonics if we're running under Mac OS X or in the
		// Russian locale
		if (PlatformInfo.isMacOsX() || PlatformInfo.isRussianLocale()) {
			// Mnemonics are set in initComponents and then cleared here on these platforms.
			GuiUtils.clearMnemonics(this);
		}
	}

	/**
	 * Change the gui layout to RTL if the current language is written right
	 * to left.
	 */
	private void applyOrientation() {
		if (GuiUtils.isRtlLanguage()) {
			applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			// For right-to-left languages the buttons are aligned left instead of right.
			buttonBar.setLayout(new FlowLayout(FlowLayout.LEFT));

		}
	}

	/**
	 * This method is called from within the constructor to initialise the form.
	 */
	private void initComponents() {

		iconPanel = new JPanel();
		iconLabel = new JLabel();
		contentPanel = new JPanel();
		scrollPane = new JScrollPane();
		messageArea = new JTextPane();
		passwordField = new JPasswordField();
		buttonBar = new JPanel();
		buttonPanel = new JPanel();
		okayButton = new JButton();
		cancelButton = new JButton();

		setTitle("Passphrase Dialog");
		addWindowListener(new InputWindowAdapter(this));
		addComponentListener(new PassphraseResizeAdapter(this));
		addKeyListener(new InputDialogKeyAdapter(this));

		iconPanel.setLayout(new GridBagLayout());

		iconLabel.setFont(new Font("Dialog", 0, 12));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Help24.png")));
		iconLabel.setText(" ");
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		// This minimum width helps keep the west column from collapsing when the dialog is packed.
		iconLabel.setMinimumSize(new Dimension(360, 15));
		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(24, 12, 0, 12);
		iconPanel.add(iconLabel, gridBagConstraints);

		getContentPane().add(iconPanel, BorderLayout.WEST);

		contentPanel.setLayout(new GridBagLayout());

		scrollPane.setBorder(null);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Scroll bars are disabled in both directions, so long text is clipped, not scrollable.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setMinimumSize(new Dimension(400, 20));
		messageArea.setBackground(new Color(238, 238, 238));
		messageArea.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
		messageArea.setContentType("text/html");
		messageArea.setEditable(false);
		// Placeholder HTML shown until setMessage replaces it.
		messageArea
				.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n      a; sdfj a;lskdjf a;sldfj aklsdhf oaiweyrioqwyeoiquwyer oiuqwy eroiqywe roiuyq weruioy qwiouery quioweyr oqiuwer l jdf ;ajsdf apoiuf al;sjf opqif al;ksjf ;lasjf ;alsjf ;aklsdjf ;lsdjf ;laskjf ;lsd\n    </p>\n  </body>\n</html>\n");
		messageArea.setDisabledTextColor(new Color(51, 51, 51));
		// Disabled so the prompt cannot be selected or focused; the disabled text color keeps it
		// readable.
		messageArea.setEnabled(false);
		messageArea.setMinimumSize(new Dimension(400, 20));
		scrollPane.setViewportView(messageArea);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(12, 0, 0, 24);
		contentPanel.add(scrollPane, gridBagConstraints);

		passwordField.setMaximumSize(new Dimension(1000, 50));
		passwordField.setMinimumSize(new Dimension(400, 20));
		passwordField.setPreferredSize(new Dimension(400, 20));
		// Pressing Enter in the field fires this listener.
		passwordField.addActionListener(new PassphraseEnterListener(this));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(4, 0, 8, 24);
		contentPanel.add(passwordField, gridBagConstraints);

		buttonBar.setMinimumSize(new Dimension(360, 35));
		buttonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		buttonPanel.setLayout(new GridLayout(1, 0));

		okayButton.setFont(new Font("SansSerif", 0, 12));
		okayButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Okay16.png")));
		// The mnemonic is the first character of the bundle value, so an empty value throws.
		okayButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("okay.button.mnemonic").charAt(0));
		ResourceBundle txikiLibGuiBundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
		okayButton.setText(txikiLibGuiBundle.getString("okay.button"));
		okayButton.addActionListener(new PassphraseCommandListener(this));
		okayButton.addKeyListener(new PassphraseOkayKeyAdapter(this));

		buttonPanel.add(okayButton);

		cancelButton.setFont(new Font("Dialog", 0, 12));
		cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Hide16.png")));
		cancelButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("cancel.button.mnemonic")
				.charAt(0));
		cancelButton.setText(txikiLibGuiBundle.getString("cancel.button"));
		cancelButton.addActionListener(new InputActionListener(this));
		cancelButton.addKeyListener(new InputKeyAdapter(this));

		buttonPanel.add(cancelButton);

		buttonBar.add(buttonPanel);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(8, 0, 16, 24);
		contentPanel.add(buttonBar, gridBagConstraints);

		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Sizes the dialog to its preferred layout before the constructor positions it.
		pack();
	}

	/**
	 * Closes the dialog with {@code false}.
	 * 
	 * @param evt
	 *            the <code>ActionEvent</code> that triggered the call
	 */
	void onPassphraseEntered(ActionEvent evt) {
		finish(false);
	}

	/**
	 * Closes the dialog with {@code true} when the escape key is pressed.
	 * 
	 * @param evt
	 *            the <code>KeyEvent</code> that triggered the call
	 */
	void onCancelKey(KeyEvent evt) {
		if (GuiUtils.isEscapeKey(evt)) {
			finish(true);
		}
	}

	/**
	 * Closes the dialog with {@code false} when the enter key is pressed.
	 * 
	 * @param evt
	 *            the <code>KeyEvent</code> that triggered the call
	 */
	void onOkayKey(KeyEvent evt) {
		if (GuiUtils.isEnterKey(evt)) {
			finish(false);
		}
	}

	/**
	 * Closes the dialog with {@code true} when the escape key is pressed.
	 * 
	 * @param evt
	 *            the <code>KeyEvent</code> that triggered the call
	 */
	void onDialogKey(KeyEvent evt) {
		if (GuiUtils.isEscapeKey(evt)) {
			finish(true);
		}
	}

	/**
	 * Closes the dialog with {@code false}.
	 * 
	 * @param evt
	 *            the <code>ActionEvent</code> that triggered the call
	 */
	void onOkayClicked(ActionEvent evt) {
		finish(false);
	}

	/**
	 * Closes the dialog with {@code true}.
	 * 
	 * @param evt
	 *            the <code>ActionEvent</code> that triggered the call
	 */
	void onCancelClicked(ActionEvent evt) {
		finish(true);
	}

	/**
	 * Closing the window dismisses the dialog (true), the same as Cancel.
	 */
	void onWindowClosing(WindowEvent evt) {
		finish(true);
	}

	void onComponentEvent(ComponentEvent evt) {
		// Nothing to do
	}

	/**
	 * All close paths go through here; the boolean is the result given to closeDialog.
	 */
	private void finish(boolean choice) {
		super.closeDialog(choice);
	}

	/**
	 * Dismisses the dialog.
	 */
	@Override
	public void dismiss() {
		super.closeDialog(true);
	}

	public String getPassphrase() {
		return passwordField.getText();
	}

	/**
	 * Selects pre-filled text so typing replaces it; null or empty skips the selection.
	 */
	public void setPassphrase(String passphrase) {
		passwordField.setText(passphrase);
		if (passphrase != null && passphrase.length() > 0) {
			passwordField.setSelectionStart(0);
			passwordField.setSelectionEnd(passwordField.getText().length());

		}
	}

	public void setMessage(String message) {
		// The message is passed through DialogUtils.addSansSerifFont before being shown as HTML.
		String htmlMessage = DialogUtils.addSansSerifFont(message);
		if (debug) {
			System.out.println("Reformatted(?) prompt [" + htmlMessage + "]");
		}

		messageArea.setText(htmlMessage);
	}

}
