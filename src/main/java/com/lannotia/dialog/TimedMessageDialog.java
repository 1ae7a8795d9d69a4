/*
 * A modal or modeless message dialog with an icon, an HTML message, a close button and a check box
 * that shows a countdown. Showing it starts a DialogResizer to fit the dialog to its message, and
 * a CountdownTimer seeded with the current timeout. Unticking the check box cancels that timer and
 * disables the box. onKeyPressed and onCancel close the dialog with false, while dismiss closes it
 * with true.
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
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import com.lannotia.platform.PlatformInfo;

public class TimedMessageDialog extends EscapableDialog {

    /**
     * When set, showDialog traces each of its calls to the console.
     */
    boolean debug = false;
    /**
     * Holds the applet passed to the constructor; the superclass itself is given a null frame.
     */
    Component parent = null;

    /**
     * Countdown length in seconds; it is 10 until setTimeout changes it, and startTimeoutThread
     * reads it on every show.
     */
    private int timeoutSeconds = 10;
    /**
     * Loaded in the constructor before setTimeout runs, because updateCountdown formats the label
     * from it.
     */
    ResourceBundle bundle;
    /**
     * Null until the first show; each show replaces it with a new timer.
     */
    CountdownTimer timeoutThread;
    TimedMessageDialog self;

    public TimedMessageDialog(JApplet owner, boolean modal) {
        super((JFrame) null, modal);
        bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
        timeoutThread = null;
        self = null;
        this.parent = owner;
        self = this;
        initComponents();
        applyOrientation();
        // Must follow initComponents and the bundle load, because updateCountdown writes the
        // formatted label into timeoutCheckBox using bundle.
        setTimeout(timeoutSeconds);
        if (PlatformInfo.isMacOsX()) {
            GuiUtils.clearMnemonics(this);
        }
        closeButton.requestFocusInWindow();
    }

    private void applyOrientation() {
        if (GuiUtils.isRtlLanguage()) {
            applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
    }

    /**
     * Builds a three-row GridBag layout. The icon spans all rows in column 0, the message scroll
     * pane fills row 0 of column 1 and takes all spare space, and the check box and button panel
     * span both columns in rows 1 and 2. pack sizes the dialog to the initial text.
     */
    private void initComponents() {
        iconLabel = new JLabel();
        scrollPane = new JScrollPane();
        messageText = new JTextPane();
        timeoutCheckBox = new JCheckBox();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        iconLabel.setFont(new Font("SansSerif", Font.PLAIN, 12)); // NOI18N
        iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Information24.png"))); // NOI18N
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(24, 12, 12, 12);
        getContentPane().add(iconLabel, gridBagConstraints);

        scrollPane.setBorder(null);
        // Both scroll bars start disabled, so the message cannot scroll until something changes
        // the policy.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        messageText.setBackground(new Color(238, 238, 238));
        messageText.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
        messageText.setContentType("text/html");
        messageText.setEditable(false);
        messageText.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n       as;df aopsdufopasudf oiayd foiuaysd foiuya sdfiouyas duiofy asioudfy aiosudyf auiosydf ioausyo isdyf \n    </p>\n  </body>\n</html>\n"); // NOI18N
        scrollPane.setViewportView(messageText);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 24);
        getContentPane().add(scrollPane, gridBagConstraints);

        timeoutCheckBox.setFont(new Font("Dialog", Font.PLAIN, 10)); // NOI18N
        // Starts ticked, so the countdown label is live by default.
        timeoutCheckBox.setSelected(true);
        timeoutCheckBox.addActionListener(new TimeoutToggleListener(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(8, 24, 0, 24);
        getContentPane().add(timeoutCheckBox, gridBagConstraints);

        buttonPanel.setLayout(new GridLayout(1, 0));

        closeButton.setFont(new Font("Dialog", Font.PLAIN, 12)); // NOI18N
        closeButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Hide16.png"))); // NOI18N
        // The mnemonic is the first character of the localized mnemonic entry.
        closeButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("message.dialog.close.button.mnemonic").charAt(0));
        ResourceBundle bundle = ResourceBundle.getBundle("TxikiLibGUIBundle"); // NOI18N
        closeButton.setText(bundle.getString("message.dialog.close.button")); // NOI18N
        closeButton.addActionListener(new OwnerActionListener(this));
        closeButton.addKeyListener(new ComponentKeyAdapter(this));
        buttonPanel.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(12, 24, 24, 24);
        getContentPane().add(buttonPanel, gridBagConstraints);

        pack();
    }

    /**
     * Closes only when GuiUtils.isEnterKey accepts the key, passing false like onCancel; every
     * other key is ignored.
     */
    void onKeyPressed(KeyEvent evt) {
        if (GuiUtils.isEnterKey(evt)) {
            closeDialog(false);
        }
    }

    void onCancel(ActionEvent evt) {
        closeDialog(false);
    }

    /**
     * Only unticking acts, and stopTimeout then disables the box, so the countdown cannot be
     * resumed.
     */
    void onTimeoutToggle(ActionEvent evt) {
        if (!timeoutCheckBox.isSelected()) {
            stopTimeout();
        }
    }

    private JCheckBox timeoutCheckBox;
    private JPanel buttonPanel;
    private JLabel iconLabel;
    JScrollPane scrollPane;
    JTextPane messageText;

    /**
     * The resizer from the latest show; each show creates a new one.
     */
    DialogResizer displayThread;
    JButton closeButton;

    /**
     * Wraps the text through DialogUtils.addSansSerifFont before setting it as the pane's HTML;
     * the dialog is not repacked here.
     */
    public void setMessage(String text) {
        messageText.setText(DialogUtils.addSansSerifFont(text));
    }

    /**
     * Only 0 (information) and 1 (warning) change the icon; any other value leaves the current
     * icon in place.
     */
    public void setIconType(int iconType) {
        if (iconType == 0) {
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Information24.png")));
        } else if (iconType == 1) {
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Warning24.png")));
        }
    }

    /**
     * Puts the label's text at the top and repacks to the components' current preferred sizes.
     */
    public void alignIconTextAndPack() {
        iconLabel.setVerticalTextPosition(SwingConstants.TOP);
        pack();
    }

    @Override
    public void dismiss() {
        closeDialog(true);
    }

    /**
     * Stores the seconds and refreshes the label at once; a timer that is already running keeps
     * the int count it was started with.
     */
    public void setTimeout(int timeout) {
        timeoutSeconds = timeout;
        updateCountdown(timeoutSeconds);
    }

    /**
     * Fills the bundle's countdown message with the remaining seconds as its first argument;
     * MessageFormat applies locale number formatting, so 1000 may appear as 1,000.
     */
    void updateCountdown(int timeleft) {
        Object arg[] = new Object[1];
        arg[0] = new Integer(timeleft);
        timeoutCheckBox.setText(MessageFormat.format(bundle.getString("confirmation.dialog.timeout.message"), arg));
    }

    /**
     * If no timer has been started yet, only the check box is disabled.
     */
    private void stopTimeout() {
        if (timeoutThread != null) {
            timeoutThread.cancel();
        }
        timeoutCheckBox.setEnabled(false);
    }

    private void startTimeoutThread() {
        timeoutThread = new CountdownTimer(this, timeoutSeconds);
        timeoutThread.setPriority(Thread.NORM_PRIORITY);
        timeoutThread.start();
    }

    /**
     * Every setVisible call is routed through showDialog, centring on the parent.
     */
    @Override
    public void setVisible(boolean doShowNotHide) {
        showDialog(doShowNotHide, true);
    }

    /**
     * For true, it starts the resizer at maximum priority and the timer before calling
     * super.setVisible, because a modal dialog blocks in that call; the resizer waits until the
     * dialog is showing. For false, it only hides the dialog.
     */
    public void showDialog(boolean doShowNotHide, boolean centerOnParent) {
        if (debug) {
            System.out.println("TextEntryDialog.setVisible( " + doShowNotHide + " ) called...");
        }
        if (doShowNotHide) {
            displayThread = new DialogResizer(this, centerOnParent);
            displayThread.setPriority(Thread.MAX_PRIORITY);
            displayThread.start();
            startTimeoutThread();
        }
        super.setVisible(doShowNotHide);
    }
}
