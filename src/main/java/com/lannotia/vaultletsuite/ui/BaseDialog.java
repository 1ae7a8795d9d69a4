/*
 * Gives modal dialogs a shared status bar and helpers for messages, confirmations, cursors and
 * placement. Each constructor builds the south panel in initComponents and then mirrors it for
 * right-to-left languages. showMessage and showAlert both go through displayDialog. Like confirm,
 * displayDialog places the popup either next to this dialog or centered on the area from
 * getUsableScreenSize. Subclasses supply dismiss.
 */
package com.lannotia.vaultletsuite.ui;

import com.lannotia.dialog.ConfirmationDialog;
import com.lannotia.dialog.DialogUtils;
import com.lannotia.dialog.EscapableDialog;
import com.lannotia.dialog.MessageDialog;

import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Base class for application dialogs.
 * 
 */
public abstract class BaseDialog extends EscapableDialog {
	
	/**
	 * Passed to DialogUtils.setDebug each time displayDialog runs.
	 */
	protected boolean active = true;
	protected boolean cancelled = false;

	boolean blocked = false;
	
	private static UiConstants fonts = null;


		/**
		 * The applet parent is not used; the dialog is created with a null owner frame.
		 */
		public BaseDialog(JApplet parent, boolean modal) {
			super((JFrame) null, modal);
			initComponents();
			applyRightToLeftOrientation();
		}
		public BaseDialog(com.lannotia.vaultletsuite.ui.BaseFrame parent, boolean modal) {
			super(parent, modal);
			initComponents();
			applyRightToLeftOrientation();
		}
		public BaseDialog(com.lannotia.vaultletsuite.ui.BaseDialog parent, boolean modal) {
			super(parent, modal);
			initComponents();
			applyRightToLeftOrientation();
		}

		/**
		 * Mirrors the south panel for right-to-left languages; it must
		 * run after initComponents has created the panel.
		 */
		private void applyRightToLeftOrientation() {
			if (ConsoleLogger.isRightToLeft()) {
				southPanel.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			}
		}
		private void initComponents() {
			// With this setting the window's close button neither hides nor disposes the dialog.
			setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
			southPanel = new javax.swing.JPanel();
			messageLabel = new javax.swing.JLabel();
			extraLabel = new javax.swing.JLabel();
			southPanel.setLayout(new java.awt.GridBagLayout());
			messageLabel.setFont(new java.awt.Font("Dialog", 0, 12)); 
			// A single space rather than an empty string keeps the label's preferred height, so
			// the bar does not collapse when there is no message; setMessage and clearMessage keep
			// the same rule.
			messageLabel.setText(" ");
			messageLabel.setBorder(new javax.swing.border.EtchedBorder());

			java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
			// extraLabel sits in column 0, anchored west, while messageLabel in column 1 takes all
			// spare width through weightx 1.0 and horizontal fill.
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.weightx = 1.0;
			southPanel.add(messageLabel, gridBagConstraints1);
			extraLabel.setBorder(new javax.swing.border.EtchedBorder());

			java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
			southPanel.add(extraLabel, gridBagConstraints2);
			getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
			// pack sizes the dialog to the panel's preferred size, and it does so before any
			// subclass constructor adds content.
			pack();
		}

	public void setMessage(String message) {
		if (message == null || message.length() == 0) {
			messageLabel.setText(" ");
		} else {
			messageLabel.setText(message);
		}
	}

	public static boolean isEnterKey(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if(keyCode != KeyEvent.VK_ENTER) {
			return false;
		} else {
			return true;
		}
	}

	public void clearMessage() {
		messageLabel.setText(" ");
	}

	/**
	 * Hides or shows only the south status panel.
	 */
	public void setContentVisible(boolean visible) {
		southPanel.setVisible(visible);
	}

	@Override
	public abstract void dismiss();

	/**
	 * Truncates titles longer than 80 characters.
	 */
	@Override
	public void setTitle(String title) {
		// A 100-character title becomes its first 80 characters plus "...", 83 in all. A null
		// title throws NullPointerException at length().
		if (title.length() > 80) {
			super.setTitle(title.substring(0, 80) + "...");
		} else {
			super.setTitle(title);
		}
	}

	// Variables declaration - do not modify
	public javax.swing.JPanel southPanel;
	public javax.swing.JLabel extraLabel;
	protected javax.swing.JLabel messageLabel;
	// End of variables declaration

	public void showWaitCursor() {
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	}

	public void showDefaultCursor() {
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Shows a type 0 popup placed next to this dialog; showAlert uses type 1 and lets the caller
	 * choose the placement.
	 */
	public void showMessage(
							String message,
							String title) {

		displayDialog(message, title, 0, true);
	}

	public void showAlert(
							String message,
							String title,
							boolean closeOnFocusLoss) {

		displayDialog(message, title, 1, closeOnFocusLoss);
	}

	private void displayDialog(
							String message,
							String title,
							int dialogType,
							boolean closeOnFocusLoss) {

		MessageDialog dialog = new MessageDialog(this, true);
		// The size must be set before positioning because the centering arithmetic reads getWidth
		// and getHeight.
		dialog.setSize(300, 101);

		dialog.setMessageType(dialogType);
		dialog.setTitle(title);
		dialog.setMessage(message);

		// closeOnFocusLoss also picks the placement: true puts the popup relative to this dialog,
		// false centers it. On a 1920x1080 screen the 300x101 popup goes to (810, 490).
		if (closeOnFocusLoss) {
			dialog.setLocationRelativeTo(this);
		} else {
			Dimension screenSize = getUsableScreenSize();
			dialog.setLocation(	screenSize.width/2 - dialog.getWidth()/2,
								screenSize.height/2 - dialog.getHeight()/2);
		}

		DialogUtils dialogUtils = new DialogUtils();
		DialogUtils.setDebug(active);
		dialogUtils.showPrompt(this, dialog, dialog, closeOnFocusLoss);
	}

	public boolean confirm(
						String message,
						String title,
						int focusButton,
						boolean closeOnFocusLoss) {

		ConfirmationDialog dialog = new ConfirmationDialog(this, true);

		dialog.setSize(300, 101);
		dialog.focusButton(focusButton);

		dialog.setTitle(title);
		dialog.setMessage(message);

		if (closeOnFocusLoss) {
			dialog.setLocationRelativeTo(this);
		} else {
			Dimension screenSize = getUsableScreenSize();
			dialog.setLocation(	screenSize.width/2 - dialog.getWidth()/2,
								screenSize.height/2 - dialog.getHeight()/2);
		}

		dialog.showDialog(true, closeOnFocusLoss);

		// Only a result of 1 counts as confirmation. The popup is disposed and focus returns to
		// this dialog before the answer is given.
		boolean confirm = ((dialog.getResult() == 1)? true : false);
		dialog.dispose();
		BaseDialog.this.requestFocus();
		return confirm;
	}

	public Dimension getUsableScreenSize() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, 3840x1080 becomes 1920x1080, while 2560x1440 is kept because 2560 is not
		// above 2880.
		if (dim.width > 2 * dim.height) {
			// Very wide screen: use half of its width
			dim.width = dim.width / 2;
		}
		return dim;
	}
}
