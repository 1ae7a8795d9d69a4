/*
 * Shows a progress window with a message label, a progress bar and a cancel button, placed by
 * GridBagLayout on an AnimatedTextPanel. That panel is also a Runnable, and startAnimation runs it
 * on a background thread. Callers update the window through setMessage, setProgress,
 * setCancelVisible and resizeToFit. handleKey on Enter, handleCancelAction, handleWindowClosed
 * and, when allowed, dismiss all end in cancelOrExit. That method either ends the JVM when
 * exitOnClose is set or calls the inherited closeDialog(true).
 */
package com.lannotia.dialog;

import java.awt.Color;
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

public class AnimatedProgressDialog extends EscapableDialog {
    private boolean debug = false;
    private boolean closeRequested = false;
    /**
     * When true, cancelOrExit stops the panel and calls System.exit(0) instead of
     * closeDialog(true).
     */
    boolean exitOnClose = false;
    private String statusPrefix = "Status: ";
    private AnimatedTextPanel panel = null;
    private Color background = Color.white;
    private ResourceBundle bundle = null;
    Thread worker = null;
    JButton cancelButton;
    JLabel messageLabel;
    JProgressBar progressBar;

    public AnimatedProgressDialog(JApplet parent, boolean modal, ResourceBundle bundle) {
        super((JFrame) null, modal);
        // This must come before buildUi, because its pack() makes the window displayable, and
        // Swing throws IllegalComponentStateException if decoration is changed after that.
        setUndecorated(!needsDecoration());
        // The bundle is stored before buildUi, which reads it for the cancel button's text and
        // mnemonic; with a null bundle the button shows only its icon.
        this.bundle = bundle;
        buildUi();
        setBackground(this.background);
        if (PlatformInfo.isMacOsX()) {
            GuiUtils.clearMnemonics(this);
        }
        // Re-places the cancel button for the current text direction, replacing the constraints
        // buildUi gave it.
        layoutCancelButton();
    }

    /**
     * Runs the panel on a new minimum-priority thread, and starts nothing in right-to-left
     * locales. Each call starts another thread on the same panel.
     */
    public void startAnimation() {
        if (GuiUtils.isRtlLanguage()) {
            return;
        }
        this.worker = new Thread(this.panel);
        this.worker.setPriority(Thread.MIN_PRIORITY);
        this.worker.start();
    }

    /**
     * Sets the orientation of the whole dialog, then re-adds the cancel button at row 4 across two
     * columns, anchored WEST for right-to-left languages and EAST otherwise. Adding a component
     * that already has a parent moves it, so only these constraints remain and buildUi's negative
     * padding is gone.
     */
    public void layoutCancelButton() {
        GridBagConstraints cancelButtonConstraints;
        if (GuiUtils.isRtlLanguage()) {
            applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            getContentPane().remove(this.cancelButton);
            cancelButtonConstraints = new GridBagConstraints();
            cancelButtonConstraints.gridx = 0;
            cancelButtonConstraints.gridy = 4;
            cancelButtonConstraints.gridwidth = 2;
            cancelButtonConstraints.anchor = GridBagConstraints.WEST;
            cancelButtonConstraints.insets = new Insets(0, 16, 16, 16);
            this.panel.add(this.cancelButton, cancelButtonConstraints);
            return;
        }
        applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        getContentPane().remove(this.cancelButton);
        cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.gridx = 0;
        cancelButtonConstraints.gridy = 4;
        cancelButtonConstraints.gridwidth = 2;
        cancelButtonConstraints.anchor = GridBagConstraints.EAST;
        cancelButtonConstraints.insets = new Insets(0, 16, 16, 16);
        this.panel.add(this.cancelButton, cancelButtonConstraints);
    }

    public void setProgress(int percentage) {
        // JProgressBar's default range is 0 to 100 and its model clamps other values, so 130 shows
        // a full bar and -5 an empty one.
        this.progressBar.setValue(percentage);
    }

    private void buildUi() {
        this.panel = new AnimatedTextPanel(this);
        this.messageLabel = new JLabel();
        this.cancelButton = new JButton();
        this.progressBar = new JProgressBar();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Progress Dialog");
        setResizable(false);
        addWindowListener(new ProgressClosedAdapter(this));
        this.panel.setBackground(new Color(255, 255, 255));
        this.panel.setLayout(new GridBagLayout());
        // debug starts as false and nothing here changes it, so the panel's debug mode is off.
        this.panel.setDebug(this.debug);
        this.messageLabel.setBackground(new Color(255, 255, 255));
        this.messageLabel.setFont(new Font("SansSerif", 0, 12));
        this.messageLabel.setText("asdf asdf asdf asdf asdf asdf asdf asdf asdf asdfasdf asdf ass");
        this.messageLabel.setOpaque(true);
        GridBagConstraints messageLabelConstraints = new GridBagConstraints();
        messageLabelConstraints.gridx = 1;
        messageLabelConstraints.gridy = 0;
        messageLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        messageLabelConstraints.weightx = 1.0d;
        messageLabelConstraints.insets = new Insets(16, 16, 0, 16);
        this.panel.add(this.messageLabel, messageLabelConstraints);
        this.cancelButton.setFont(new Font("Dialog", 0, 12));
        this.cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Hide16.png")));
        if (this.bundle != null) {
            // A key missing from the bundle throws MissingResourceException; the mnemonic is the
            // first character of the localized value.
            this.cancelButton.setMnemonic(this.bundle.getString("cancel.button.mnemonic").charAt(0));
            this.cancelButton.setText(this.bundle.getString("cancel.button"));
        }
        this.cancelButton.addActionListener(new OptionActionListener(this));
        this.cancelButton.addKeyListener(new AnimatedProgressKeyAdapter(this));
        GridBagConstraints progressBarConstraints = new GridBagConstraints();
        progressBarConstraints.gridx = 1;
        progressBarConstraints.gridy = 2;
        progressBarConstraints.fill = GridBagConstraints.HORIZONTAL;
        progressBarConstraints.anchor = GridBagConstraints.WEST;
        // A value of -2 makes the bar 2 pixels shorter than its preferred height.
        progressBarConstraints.ipady = -2;
        progressBarConstraints.weightx = 1.0d;
        progressBarConstraints.insets = new Insets(4, 16, 16, 16);
        this.panel.add(this.progressBar, progressBarConstraints);
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.gridx = 0;
        cancelButtonConstraints.gridy = 4;
        cancelButtonConstraints.gridwidth = 2;
        // These constraints hold only until the constructor calls layoutCancelButton, which
        // re-adds the button with its own.
        cancelButtonConstraints.ipady = -5;
        cancelButtonConstraints.ipadx = -5;
        cancelButtonConstraints.anchor = GridBagConstraints.EAST;
        cancelButtonConstraints.insets = new Insets(0, 0, 12, 16);
        this.panel.add(this.cancelButton, cancelButtonConstraints);
        getContentPane().add(this.panel, "Center");
        pack();
    }

    void handleKey(KeyEvent e) {
        if (GuiUtils.isEnterKey(e)) {
            cancelOrExit();
        }
    }

    void handleCancelAction(ActionEvent e) {
        cancelOrExit();
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Hiding also stops the panel's animation; the null check covers a call made before the
        // panel exists.
        if (!b && this.panel != null) {
            this.panel.stop();
        }
    }

    private void cancelOrExit() {
        // The panel is stopped before System.exit(0) ends the whole JVM; otherwise only this
        // dialog is closed, through the inherited closeDialog with true.
        if (this.exitOnClose) {
            if (this.panel != null) {
                this.panel.stop();
            }
            System.exit(0);
            return;
        }
        closeDialog(true);
    }

    void handleWindowClosed(WindowEvent e) {
        cancelOrExit();
    }

    /**
     * Repacks to the current contents but never narrows the window. At 400x120, a packed 300x140
     * becomes 400x140, while a packed width of 450 is kept as is.
     */
    public void resizeToFit() {
        Dimension originalDimension = getSize();
        pack();
        Dimension resizedDimension = getSize();
        if (resizedDimension.width < originalDimension.width) {
            setSize(originalDimension.width, resizedDimension.height);
        }
    }

    public void setCancelVisible(boolean visible) {
        this.cancelButton.setVisible(visible);
    }

    public void setMessage(String message) {
        this.messageLabel.setText(message);
    }

    @Override
    public void dismiss() {
        // Acts only while the cancel button is visible or closeRequested is true, so after
        // setCancelVisible(false) a dismiss call is ignored unless a close was requested.
        if (this.cancelButton.isVisible() || this.closeRequested) {
            cancelOrExit();
        }
    }

    // The dialog keeps its window decorations only on Mac OS X on PowerPC
    public static boolean needsDecoration() {
        return PlatformInfo.isMacOsX() && PlatformInfo.isPpc();
    }
}
