/*
 * Progress window built on EscapableDialog, with a status line, a progress bar and a cancel
 * button. Construction builds the components, clears mnemonics on macOS, and then applies
 * orientation, which re-places the cancel button and reloads the localized texts. Callers then
 * drive the window through setStatus, setProgress, setIndeterminate and setCancelVisible.
 * handleKey (Enter only), handleAction and handleWindow all call closeDialog(true), and dismiss
 * calls it only while cancelling is offered.
 */
package com.lannotia.dialog;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import com.lannotia.platform.PlatformInfo;

public class ProgressDialog extends EscapableDialog {
	
	// Variables declaration
	private JProgressBar progressBar;
	private JButton cancelButton;
	private JLabel statusLabel;

	/**
	 * If true, dismiss closes the dialog even when the cancel button is hidden.
	 */
	private boolean cancelled = false;
	
	/**
	 * setStatus puts this in front of every status; updateTexts replaces the default with the
	 * bundle's value during construction.
	 */
	private String statusPrefix = "Status: ";

	// End of variables declaration

	public ProgressDialog(JApplet parent, boolean modal) {
		// The dialog is created with no owner frame.
		super((JFrame)null, modal);
		initComponents();
		// Mnemonics are cleared before applyOrientation, and updateTexts skips setting the
		// mnemonic on macOS, so it stays cleared there.
		if (PlatformInfo.isMacOsX()) GuiUtils.clearMnemonics(this);
		applyOrientation();
	}

	/**
	 * WEST and EAST are absolute anchors that do not follow component orientation, so the button
	 * is removed and re-added with the anchor swapped by hand: WEST for right-to-left, EAST for
	 * left-to-right. The new insets replace those from initComponents, and the ipady of -2 no
	 * longer applies.
	 */
	public void applyOrientation() {
		if (GuiUtils.isRtlLanguage()) {
			applyComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
			getContentPane().remove(cancelButton);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 16, 16, 16);
			getContentPane().add(cancelButton, gridBagConstraints);

		} else {
			applyComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			getContentPane().remove(cancelButton);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(0, 16, 16, 16);
			getContentPane().add(cancelButton, gridBagConstraints);

		}
		// Runs after the re-layout, so the texts are set in the new orientation.
		updateTexts();
	}
	
	/**
	 * Resets the status label to the prefix alone, discarding any text set earlier with setStatus.
	 */
	private void updateTexts() {
		ResourceBundle bundle;
		bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
		statusPrefix = bundle.getString("status.label.prefix");
		statusLabel.setText(statusPrefix);
		bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
		cancelButton.setText(bundle.getString("cancel.button"));
		if (!PlatformInfo.isMacOsX()) {
			bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
			cancelButton.setMnemonic(bundle.getString("cancel.button.mnemonic").charAt(0));
		}
	}
	
	/**
	 * Puts the label and the bar in column 1 at rows 0 and 2, and the button in row 4 spanning
	 * columns 0 and 1. GridBagLayout gives the empty rows no height, so the insets provide all the
	 * spacing.
	 */
	private void initComponents() {
		statusLabel = new JLabel();
		progressBar = new JProgressBar();
		cancelButton = new JButton();

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle("Progress Dialog");
		// Since the user cannot resize the window, its size changes only through code such as
		// fitWidth.
		setResizable(false);
		addWindowListener(new WindowClosedAdapter(this));
		getContentPane().setLayout(new GridBagLayout());

		statusLabel.setFont(new java.awt.Font("SansSerif", 0, 12));
		// The pack at the end of this method runs with this long text in place, so the initial
		// width is sized to it; updateTexts later changes the text without repacking.
		statusLabel.setText("asdf asdf asdf asdf asdf asdf asdf asdf asdf asdfasdf asdf ass");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(12, 16, 0, 16);
		getContentPane().add(statusLabel, gridBagConstraints);

		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(4, 16, 12, 16);
		getContentPane().add(progressBar, gridBagConstraints1);

		cancelButton.setFont(new java.awt.Font("Dialog", 0, 12));
		cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Hide16.png")));
		ResourceBundle bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
		cancelButton.setMnemonic(bundle.getString("cancel.button.mnemonic").charAt(0));
		bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
		cancelButton.setText(bundle.getString("cancel.button"));
		cancelButton.addActionListener(new HideActionForwarder(this));
		cancelButton.addKeyListener(new ProgressKeyAdapter(this));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 4;
		gridBagConstraints2.gridwidth = 2;
		// A negative ipady makes the button 2 pixels shorter than its normal height.
		gridBagConstraints2.ipady = -2;
		gridBagConstraints2.anchor = GridBagConstraints.EAST;
		gridBagConstraints2.insets = new Insets(0, 0, 12, 16);
		getContentPane().add(cancelButton, gridBagConstraints2);

		pack();
	}
        

    /**
     * Only a key that GuiUtils.isEnterKey accepts closes the dialog.
     */
    void handleKey(KeyEvent e)
    {
        if (GuiUtils.isEnterKey(e))
        {
            closeDialog(true);
        }
    }

    void handleAction(ActionEvent e)
    {
        closeDialog(true);
    }

    void handleWindow(WindowEvent e)
    {
        closeDialog(true);
    }


	// Packs the dialog, but never lets it end up narrower than it was before.
	public void fitWidth() {

		Dimension originalDimension = getSize();

		this.pack();

		Dimension newDimension = getSize();

		// Height always follows pack, but width never shrinks: a 420x140 dialog that packs to
		// 380x160 becomes 420x160, while a packed width of 450 is kept.
		if (newDimension.width < originalDimension.width) {
			setSize(originalDimension.width,newDimension.height);
		}
	}

	/**
	 * Hiding the button also turns dismiss into a no-op unless cancelled is true.
	 */
	public void setCancelVisible(boolean visible) {
		cancelButton.setVisible(visible);
	}
	
	/**
	 * With the prefix "Status: ", setStatus("Saving") shows "Status: Saving".
	 */
	public void setStatus(String status) {
		statusLabel.setText(statusPrefix + status);
	}
	
	public void setProgress(int value) {
		// The bar keeps JProgressBar's default range of 0 to 100, and the model clamps values
		// outside that range.
		progressBar.setValue(value);
	}
	
	public void setIndeterminate(boolean indeterminate) {
		// In indeterminate mode the bar animates instead of showing the value.
		progressBar.setIndeterminate(indeterminate);
	}

	@Override
	public void dismiss() {
		// Closes only while the cancel button is visible or cancelled is set; otherwise the call
		// is ignored.
		if (cancelButton.isVisible() || cancelled) closeDialog(true);
	}

}
