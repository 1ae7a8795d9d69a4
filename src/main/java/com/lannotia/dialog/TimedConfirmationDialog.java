/*
 * Shows a yes/no question with an HTML message, a countdown checkbox and Yes and No buttons. The
 * answer is kept in choice, 1 for yes and 0 for no, and read with getChoice once the dialog hides.
 * Each show starts a TimeoutResizeThread and, while the checkbox is enabled, a CountdownThread
 * built from timeoutSeconds. updateCountdownText writes the seconds onto the preselected button
 * and the checkbox. The button actions, Enter keys and unchecking the box all call stopTimeout,
 * which disables the checkbox so no later show restarts the countdown.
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
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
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

public class TimedConfirmationDialog extends JDialog {
    boolean debug = false;
    /**
     * 1 means yes and 0 means no. It starts at 0, so No is preselected and is the button
     * updateCountdownText labels until selectButton(1) is called.
     */
    int choice = 0;
    /**
     * Seconds handed to each new CountdownThread; the default is 7.
     */
    private int timeoutSeconds = 7;
    ResourceBundle bundle = null;
    CountdownThread countdown = null;
    TimedConfirmationDialog dialog = null;
    private Color highlightColor = null;
    private String timeoutMessage = "";
    JButton noButton;
    JButton yesButton;
    private JCheckBox timeoutCheckBox;
    private JPanel buttonPanel;
    private JLabel iconLabel;
    JScrollPane scrollPane;
    JTextPane messagePane;
    Component parentComponent = null;
    /**
     * Tracks which button last gained focus, so stopTimeout can return focus there after
     * relabelling.
     */
    private boolean noButtonFocused = false;
    TimeoutResizeThread resizeThread;

    public TimedConfirmationDialog(JFrame frame, boolean isModal) {
        super(frame, isModal);
        this.parentComponent = frame;
        this.dialog = this;
        // buildUi runs while this.bundle is still null, so it looks the bundle up itself; the
        // field is assigned only afterwards.
        buildUi();
        this.bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
        // This is the default checkbox pattern; setTimeoutMessage replaces it, and
        // updateCountdownText formats it with the seconds as its only argument.
        this.timeoutMessage = this.bundle.getString("confirmation.dialog.timeout.message");
        // Orientation is applied after buildUi so it reaches every child already added.
        applyOrientation();
        if (PlatformInfo.isMacOsX()) {
            GuiUtils.clearMnemonics(this);
        }
    }

    private void applyOrientation() {
        if (GuiUtils.isRtlLanguage()) {
            applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setHighlightColor(Color color) {
        this.highlightColor = color;
    }

    public void setTimeoutMessage(String message) {
        this.timeoutMessage = message;
    }

    private void buildUi() {
        this.iconLabel = new JLabel();
        this.scrollPane = new JScrollPane();
        this.messagePane = new JTextPane();
        this.timeoutCheckBox = new JCheckBox();
        this.buttonPanel = new JPanel();
        this.yesButton = new JButton();
        this.noButton = new JButton();
        // The title-bar close button does not hide the dialog on its own.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // A missing bundle or key throws MissingResourceException.
        ResourceBundle tmpBundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
        setTitle(tmpBundle.getString("confirmation.dialog.title"));
        addWindowListener(new ConfirmationWindowAdapter(this));
        getContentPane().setLayout(new GridBagLayout());
        this.iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Help24.png")));
        this.iconLabel.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints iconLabelContraints = new GridBagConstraints();
        iconLabelContraints.gridx = 0;
        iconLabelContraints.gridy = 0;
        iconLabelContraints.fill = GridBagConstraints.VERTICAL;
        iconLabelContraints.anchor = GridBagConstraints.NORTH;
        iconLabelContraints.insets = new Insets(24, 12, 0, 12);
        getContentPane().add(this.iconLabel, iconLabelContraints);
        this.scrollPane.setBorder(null);
        this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        this.messagePane.setBackground(new Color(238, 238, 238));
        this.messagePane.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
        this.messagePane.setContentType("text/html");
        this.messagePane.setEditable(false);
        this.scrollPane.setViewportView(this.messagePane);
        GridBagConstraints scrollPaneConstraints = new GridBagConstraints();
        scrollPaneConstraints.gridx = 1;
        scrollPaneConstraints.gridy = 0;
        scrollPaneConstraints.fill = GridBagConstraints.BOTH;
        scrollPaneConstraints.anchor = GridBagConstraints.WEST;
        scrollPaneConstraints.weightx = 1.0d;
        scrollPaneConstraints.weighty = 1.0d;
        scrollPaneConstraints.insets = new Insets(12, 0, 0, 16);
        getContentPane().add(this.scrollPane, scrollPaneConstraints);
        this.timeoutCheckBox.setFont(new Font("Dialog", 0, 10));
        this.timeoutCheckBox.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.dialog.timeout.mnemonic").charAt(0));
        // The box starts checked and enabled, so the first show runs the countdown.
        this.timeoutCheckBox.setSelected(true);
        this.timeoutCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.timeoutCheckBox.setMargin(new Insets(0, 0, 0, 0));
        this.timeoutCheckBox.addActionListener(new TimeoutCheckBoxListener(this));
        GridBagConstraints timeoutCheckBoxConstraints = new GridBagConstraints();
        timeoutCheckBoxConstraints.gridx = 0;
        timeoutCheckBoxConstraints.gridy = 2;
        timeoutCheckBoxConstraints.gridwidth = 2;
        timeoutCheckBoxConstraints.anchor = GridBagConstraints.NORTH;
        timeoutCheckBoxConstraints.insets = new Insets(8, 24, 0, 24);
        getContentPane().add(this.timeoutCheckBox, timeoutCheckBoxConstraints);
        // One row, with as many equal-width columns as there are buttons.
        this.buttonPanel.setLayout(new GridLayout(1, 0));
        this.yesButton.setFont(new Font("Dialog", 0, 12));
        this.yesButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Okay16.png")));
        this.yesButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.yes.mnemonic").charAt(0));
        this.yesButton.setText(tmpBundle.getString("confirmation.button.yes"));
        this.yesButton.addActionListener(new TimedYesActionListener(this));
        this.yesButton.addFocusListener(new FocusGainedForwarder(this));
        this.yesButton.addKeyListener(new TimedYesKeyAdapter(this));
        this.buttonPanel.add(this.yesButton);
        this.noButton.setFont(new Font("Dialog", 0, 12));
        this.noButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/XdOut16.png")));
        this.noButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.no.mnemonic").charAt(0));
        this.noButton.setText(tmpBundle.getString("confirmation.button.no"));
        this.noButton.addActionListener(new TimedNoActionListener(this));
        this.noButton.addFocusListener(new TimedNoFocusAdapter(this));
        this.noButton.addKeyListener(new KeyPressForwarder(this));
        this.buttonPanel.add(this.noButton);
        GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
        buttonPanelConstraints.gridx = 0;
        buttonPanelConstraints.gridy = 3;
        buttonPanelConstraints.gridwidth = 2;
        buttonPanelConstraints.insets = new Insets(12, 0, 24, 0);
        getContentPane().add(this.buttonPanel, buttonPanelConstraints);
        pack();
    }

    /**
     * Only unchecking has an effect: it stops the timeout, and stopTimeout disables the box, so
     * the box cannot be checked again.
     */
    void onTimeoutCheckToggled(ActionEvent e) {
        if (!this.timeoutCheckBox.isSelected()) {
            stopTimeout();
        }
    }

    void onWindowClosed(WindowEvent e) {
    }

    void onYesKey(KeyEvent e) {
        // Enter stops the timeout and answers at once; other keys are ignored. onNoKey does the
        // same for No.
        if (GuiUtils.isEnterKey(e)) {
            stopTimeout();
            closeWithChoice(1);
        }
    }

    void onNoKey(KeyEvent e) {
        if (GuiUtils.isEnterKey(e)) {
            stopTimeout();
            closeWithChoice(0);
        }
    }

    void onNoAction(ActionEvent e) {
        stopTimeout();
        closeWithChoice(0);
    }

    void onYesAction(ActionEvent e) {
        stopTimeout();
        closeWithChoice(1);
    }

    void onYesFocus(FocusEvent e) {
        this.noButtonFocused = false;
    }

    void onNoFocus(FocusEvent e) {
        this.noButtonFocused = true;
    }

    /**
     * Records the answer and hides the dialog; for a modal dialog this returns control to the code
     * that showed it, which can then call getChoice.
     */
    void closeWithChoice(int choice) {
        this.choice = choice;
        setVisible(false);
    }

    public int getChoice() {
        return this.choice;
    }

    public void setMessage(String message) {
        this.messagePane.setText(DialogUtils.addSansSerifFont(message));
    }

    /**
     * Sets the preselected answer and requests focus for its button; values other than 0 and 1 are
     * ignored. Call it before setTimeoutSeconds and before showing, because the countdown label
     * and the highlight flash go to the button matching choice at that moment.
     */
    public void selectButton(int choice) {
        if (choice == 1) {
            this.choice = 1;
            this.yesButton.requestFocusInWindow();
        } else if (choice == 0) {
            this.choice = 0;
            this.noButton.requestFocusInWindow();
        }
    }

    /**
     * The labels refresh at once; for example, 10 puts the 10-second text on the No button while
     * choice is 0.
     */
    public void setTimeoutSeconds(int seconds) {
        this.timeoutSeconds = seconds;
        updateCountdownText(this.timeoutSeconds);
    }

    /**
     * Formats the yes or no timeout pattern with the seconds, picking the button by choice, and
     * refreshes the checkbox text from timeoutMessage. The other button keeps its plain label.
     */
    final void updateCountdownText(int timeoutSeconds) {
        Object[] objArr = {new Integer(timeoutSeconds)};
        if (this.choice == 1) {
            this.yesButton.setText(MessageFormat.format(this.bundle.getString("confirmation.button.with.timeout.value.yes"), objArr));
        } else {
            this.noButton.setText(MessageFormat.format(this.bundle.getString("confirmation.button.with.timeout.value.no"), objArr));
        }
        this.timeoutCheckBox.setText(MessageFormat.format(this.timeoutMessage, objArr));
    }

    /**
     * Calls cancel on the countdown if one was started and restores the plain label on the
     * preselected button. It also disables the checkbox, which stops showDialog from starting
     * another countdown on a later show. Focus then returns to the button that last had it.
     */
    private void stopTimeout() {
        if (this.countdown != null) {
            this.countdown.cancel();
        }
        if (this.choice == 1) {
            this.yesButton.setText(this.bundle.getString("confirmation.button.yes"));
        } else {
            this.noButton.setText(this.bundle.getString("confirmation.button.no"));
        }
        this.timeoutCheckBox.setEnabled(false);
        if (this.noButtonFocused) {
            this.noButton.requestFocusInWindow();
        } else {
            this.yesButton.requestFocusInWindow();
        }
    }

    private void startCountdown() {
        // Each call replaces the earlier countdown reference with a new normal-priority thread.
        this.countdown = new CountdownThread(this, this.timeoutSeconds);
        this.countdown.setPriority(Thread.NORM_PRIORITY);
        this.countdown.start();
    }

    @Override
    public void setVisible(boolean visible) {
        // Every show centres on the parent; call showDialog directly to centre on the screen.
        showDialog(visible, true);
    }

    public void showDialog(boolean visible, boolean centerOnParent) {
        if (this.debug) {
            System.out.println("TextEntryDialog.setVisible( " + visible + " ) called...");
        }
        // Each show starts a fresh resize thread, and a countdown unless the timeout was stopped;
        // the highlight flash only runs when a colour was set.
        if (visible) {
            this.resizeThread = new TimeoutResizeThread(this, centerOnParent);
            this.resizeThread.setPriority(Thread.MAX_PRIORITY);
            this.resizeThread.start();
            if (this.timeoutCheckBox.isEnabled()) {
                startCountdown();
            }
            if (this.highlightColor != null) {
                ColorFlasher flasher = new ColorFlasher();
                // The flash goes to the preselected button.
                if (this.choice == 1) {
                    flasher.flashComponent(this.yesButton, this.highlightColor);
                } else {
                    flasher.flashComponent(this.noButton, this.highlightColor);
                }
            }
        }
        // The helper threads start before this call because, for a modal dialog,
        // super.setVisible(true) blocks until the dialog is hidden.
        super.setVisible(visible);
    }
}
