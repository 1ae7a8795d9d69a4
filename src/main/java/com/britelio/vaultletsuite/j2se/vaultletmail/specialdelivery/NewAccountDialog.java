/*
 * Collects a display name and a passphrase typed twice for a new mail account, then requires an
 * agreement page to be accepted before closing as accepted. Key and action events on the fields
 * drive updatePassphraseStrength, which gates the confirm field on length and labels the strength
 * bar, and validatePassphraseMatch, which unlocks Create only when both entries agree. Accepting
 * runs validateName and then acceptEula, and only a non-empty name plus an accepted agreement
 * reaches closeDialog(false); the cancel paths use closeDialog(true). After closing, callers read
 * getPassphrase and getAccountName and can clear the fields with wipePassphrases.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import com.lannotia.dialog.GuiUtils;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.wipe.StringWiper;
import com.lannotia.vaultletsuite.agreement.AgreementDialog;
import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.SealedEnvelope;

public class NewAccountDialog extends com.lannotia.vaultletsuite.ui.BaseDialog {

    /**
     * Length thresholds in characters. Below 8 the confirm field stays disabled and Create cannot
     * unlock. Lengths 8–15, 16–23 and 24–31 pick the short, good and better messages, and 32 or
     * more picks best.
     */
    private int minPassphraseLength = 8;
    private int shortPassphraseLength = 16;
    private int goodPassphraseLength = 24;
    private int betterPassphraseLength = 32;

    private SealedEnvelope account;
    private MailItem accountEntry;
    private String eulaPath;
    private Component parent;
    /**
     * This field is read by validateName and acceptEula; initComponents loads its own local copy
     * that shadows it.
     */
    private ResourceBundle messages = ResourceBundle.getBundle("SpecialDeliveryBundle");
    private boolean debug;
    private JButton cancelButton;
    private JButton createButton;
    private JPanel mainPanel;
    private JLabel accountLabel;
    private JLabel instructionsLabel;
    private JLabel nameLabel;
    private JLabel passphraseLabel;
    private JLabel confirmLabel;
    private JLabel strengthLabel;
    private JPanel buttonPanel;
    private JPanel footerPanel;
    private JPanel formPanel;
    private JProgressBar strengthBar;
    private JLabel accountField;
    private JLabel instructionsDetailLabel;
    private JTextField nameField;
    private JPasswordField passphraseField;
    private JPasswordField confirmField;


    public NewAccountDialog(JApplet parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        initComponents();
        // extraLabel belongs to the base dialog and is hidden here because this form does not use
        // it.
        extraLabel.setVisible(false);
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    /**
     * Builds a two-column GridBagLayout. Labels sit in column 0 and inputs in column 1, on rows
     * 1–3 and 5–8. Rows 0 and 4 hold nothing, so GridBagLayout gives them no height. formPanel
     * fills mainPanel's single cell, mainPanel goes in the content pane's center, and pack sizes
     * the dialog from the preferred sizes.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        formPanel = new JPanel();
        instructionsLabel = new JLabel();
        instructionsDetailLabel = new JLabel();
        accountLabel = new JLabel();
        accountField = new JLabel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        passphraseLabel = new JLabel();
        passphraseField = new JPasswordField();
        confirmLabel = new JLabel();
        confirmField = new JPasswordField();
        strengthLabel = new JLabel();
        strengthBar = new JProgressBar();
        footerPanel = new JPanel();
        buttonPanel = new JPanel();
        createButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new GridBagLayout());
        formPanel.setLayout(new GridBagLayout());

        instructionsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        // This local variable shadows the field of the same name but loads the same bundle.
        ResourceBundle messages = ResourceBundle.getBundle("SpecialDeliveryBundle");
        instructionsLabel.setText(messages.getString("NewAccountDialog.lbl_instructions.text"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        formPanel.add(instructionsLabel, gridBagConstraints);

        instructionsDetailLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        instructionsDetailLabel.setText(messages.getString("NewAccountDialog.txt_instructions.text"));
        instructionsDetailLabel.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // These are the only nonzero weights in formPanel. So when the dialog grows, row 1 takes
        // all the extra height and column 1 all the extra width. The small 0.01 matters only
        // against other weights, and there are none.
        gridBagConstraints.weightx = 0.01;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        formPanel.add(instructionsDetailLabel, gridBagConstraints);

        accountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        accountLabel.setText(messages.getString("NewAccountDialog.lbl_account.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(16, 0, 0, 0);
        formPanel.add(accountLabel, gridBagConstraints);

        accountField.setFont(new java.awt.Font("Dialog", 0, 12));
        accountField.setText(messages.getString("NewAccountDialog.txt_account.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(16, 5, 0, 0);
        formPanel.add(accountField, gridBagConstraints);

        nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        nameLabel.setText(messages.getString("NewAccountDialog.lbl_name.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        formPanel.add(nameLabel, gridBagConstraints);

        // Pressing Enter in a JTextField fires its action listeners, so this relay runs on Enter
        // in the name field.
        nameField.addActionListener(new NewAccountActionRelay(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 0, 0);
        formPanel.add(nameField, gridBagConstraints);

        passphraseLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        passphraseLabel.setText(messages.getString("NewAccountDialog.lbl_passphrase1.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        formPanel.add(passphraseLabel, gridBagConstraints);

        // Enter in the field fires the action listener. Every keystroke also reaches the key
        // listener, which lets the feedback update while typing.
        passphraseField.addActionListener(new NewAccountDialogActionListener(this));
        passphraseField.addKeyListener(new NewAccountPassphraseKeyAdapter(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 0, 0);
        formPanel.add(passphraseField, gridBagConstraints);

        confirmLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        confirmLabel.setText(messages.getString("NewAccountDialog.lbl_passphrase2.text"));
        // The confirm label and field start disabled; updatePassphraseStrength enables both once
        // the passphrase reaches 8 characters.
        confirmLabel.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        formPanel.add(confirmLabel, gridBagConstraints);

        confirmField.setEnabled(false);
        confirmField.addActionListener(new NewAccountSaveRelay(this));
        confirmField.addKeyListener(new NewAccountConfirmKeyAdapter(this));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 0, 0);
        formPanel.add(confirmField, gridBagConstraints);

        strengthLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        strengthLabel.setText(messages.getString("NewAccountDialog.lbl_passphraseStrength.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        formPanel.add(strengthLabel, gridBagConstraints);

        strengthBar.setFont(new java.awt.Font("Dialog", 0, 12));
        strengthBar.setString(messages.getString("NewAccountDialog.prog_passphraseStrength.string"));
        strengthBar.setStringPainted(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 0, 0);
        formPanel.add(strengthBar, gridBagConstraints);

        footerPanel.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT, 0, 0));

        buttonPanel.setLayout(new GridLayout(1, 0));

        createButton.setFont(new java.awt.Font("Dialog", 0, 12));
        // The mnemonic is the first character of a bundle string; an empty string there would
        // throw StringIndexOutOfBoundsException while the dialog is being built.
        createButton.setMnemonic(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("NewAccountDialog.btn_createAccount.mnemonic").charAt(0));
        createButton.setText(messages.getString("NewAccountDialog.btn_createAccount.text"));
        // Create starts disabled. Only validatePassphraseMatch enables it, once both fields are
        // equal and at least minPassphraseLength long.
        createButton.setEnabled(false);
        createButton.addActionListener(new EditorActionListener(this));
        createButton.addKeyListener(new EditorKeyListener(this));
        buttonPanel.add(createButton);

        cancelButton.setFont(new java.awt.Font("Dialog", 0, 12));
        cancelButton.setMnemonic(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("NewAccountDialog.btn_cancel.mnemonic").charAt(0));
        cancelButton.setText(messages.getString("NewAccountDialog.btn_cancel.text"));
        cancelButton.setToolTipText(messages.getString("NewAccountDialog.btn_cancel.toolTipText"));
        cancelButton.addActionListener(new NewAccountDismissRelay(this));
        cancelButton.addKeyListener(new EditorShortcutListener(this));
        buttonPanel.add(cancelButton);

        footerPanel.add(buttonPanel);

        // The footer sits in column 1 under the inputs, with a 36-pixel top gap, and
        // FlowLayout.RIGHT pushes the buttons to its right edge.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(36, 0, 0, 0);
        formPanel.add(footerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(36, 26, 36, 36);
        mainPanel.add(formPanel, gridBagConstraints);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        pack();
    }

    /**
     * Like the other package-private handlers here, this one takes an event it does not read.
     */
    void focusCreateButton(ActionEvent evt) {
        createButton.requestFocus();
    }

    /**
     * Enter in the passphrase field refreshes the strength display and moves focus to confirm only
     * past the minimum. Unlike onPassphraseKey, it does not recheck the match.
     */
    void onPassphraseEntered(ActionEvent evt) {
        updatePassphraseStrength();
        focusConfirmIfLongEnough();
    }

    void focusPassphrase(ActionEvent evt) {
        passphraseField.requestFocus();
    }

    void onConfirmKey(KeyEvent evt) {
        validatePassphraseMatch();
    }

    /**
     * Rechecks strength and match on every key. On a key that GuiUtils.isEnterKey accepts, it also
     * advances to the confirm field under the same length rule.
     */
    void onPassphraseKey(KeyEvent evt) {
        updatePassphraseStrength();
        validatePassphraseMatch();

        if(GuiUtils.isEnterKey(evt)) {
            focusConfirmIfLongEnough();
        }
    }

    /**
     * Only Enter counts on the focused Cancel button; other keys are ignored.
     */
    void cancelOnEnter(KeyEvent evt) {
        if(GuiUtils.isEnterKey(evt)) {
            closeDialog(true);
        }
    }

    void cancel(ActionEvent evt) {
        closeDialog(true);
    }

    /**
     * Both accept paths stop at validateName. A false result leaves the dialog open with every
     * field unchanged.
     */
    void validateAndAcceptOnEnter(KeyEvent evt) {
        if(GuiUtils.isEnterKey(evt)) {
            if(validateName()) {
                closeDialog(false);
            }
        }
    }

    void validateAndAccept(ActionEvent evt) {
        if(validateName()) {
            closeDialog(false);
        }
    }

    /**
     * This uses the same 8-character rule that updatePassphraseStrength uses to enable the confirm
     * field. Both callers run that method first, so focus never moves into a disabled field.
     */
    private void focusConfirmIfLongEnough() {
        if(passphraseField.getPassword().length >= minPassphraseLength) {
            confirmField.requestFocus();
        }
    }

    /**
     * Stored only for acceptEula, which passes it to loadPage on the agreement dialog.
     */
    public void setEulaPath(String eula) {
        this.eulaPath = eula;
    }

    /**
     * The current title is used as a MessageFormat pattern, with {0} replaced by the account name.
     * account must be non-null. A second call formats the already formatted title.
     */
    public void setAccount(SealedEnvelope account) {
        this.account = account;
        Object[] args = {this.account.name};
        setTitle(MessageFormat.format(getTitle(), args));
    }

    /**
     * The entry must be non-null. Its address fills the read-only account label and its name
     * prefills the editable name field, so getAccountName returns whatever the user leaves there.
     */
    public void setAccountEntry(MailItem entry) {
        this.accountEntry = entry;
        accountField.setText(this.accountEntry.address);
        nameField.setText(this.accountEntry.name);
    }

    /**
     * Reads only the passphrase length. For example, 20 characters enables the confirm field and
     * label, picks the good message with {0} formatted as 20, and sets the bar to 20.
     */
    private void updatePassphraseStrength() {
        int length = passphraseField.getPassword().length;

        if(length >= minPassphraseLength) {
            confirmField.setEnabled(true);
            confirmField.setEditable(true);
            confirmLabel.setEnabled(true);
        } else {
            confirmField.setEnabled(false);
            confirmField.setEditable(false);
            confirmLabel.setEnabled(false);
        }

        Object[] args = {new Integer(length)};
        if(length < minPassphraseLength) {
            strengthBar.setString(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.length.bad"), args));
        } else if(length < shortPassphraseLength) {
            strengthBar.setString(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.length.short"), args));
        } else if(length < goodPassphraseLength) {
            strengthBar.setString(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.length.good"), args));
        } else if(length < betterPassphraseLength) {
            strengthBar.setString(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.length.better"), args));
        } else { strengthBar.setString(MessageFormat.format(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.length.best"), args));
        }
        // JProgressBar's default range is 0 to 100, so the bar shows the raw length. For example,
        // 32 characters fills about a third of the bar even though it earns the best message.
        strengthBar.setValue(length);
    }

    /**
     * Runs on each key in either field. A passphrase under the minimum length or an empty confirm
     * field clears the message and disables Create. Any mismatch also disables Create, so editing
     * either field after a match re-locks it.
     */
    private void validatePassphraseMatch() {
        // With a 9-character passphrase and an 8-character confirm entry, the arrays differ and
        // the mismatch message shows. Once they match, focus jumps to Create, so further typing
        // goes to the button rather than the field.
        if(passphraseField.getPassword().length < minPassphraseLength || confirmField.getPassword().length == 0) {
            setMessage("");
            createButton.setEnabled(false);
        } else if(!Arrays.equals(passphraseField.getPassword(), confirmField.getPassword())) {
            setMessage(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.dont.match"));
            createButton.setEnabled(false);
        } else {
            createButton.setEnabled(true);
            createButton.requestFocus();
            setMessage(ResourceBundle.getBundle("VSGuiUtilsBundle").getString("dual.passphrase.match"));
        }
    }

    public byte[] getPassphrase() {
        // Reads the confirm field rather than the first one; Create unlocks only when both are
        // equal. The UTF-8 bytes are assigned before the wipe. If wiping throws, the converted
        // bytes are still returned, and an encoding failure returns an empty array. The messages
        // print only when debug is set.
        String tmp = new String(confirmField.getPassword());
        byte[] bytes = new byte[0];
        try {
            bytes = tmp.getBytes("UTF8");
            // Clear the temporary string's contents once it has been converted
            StringWiper.wipeString(tmp);
        } catch(UnsupportedEncodingException e1) {
            if(debug) System.out.println("UnsupportedEncodingException (where there should be *NONE*): " + e1.getMessage());
        } catch(IllegalAccessException e1) {
            if(debug) System.out.println("Unable to wipe passphrase string!");
        } catch(Exception e1) {
            if(debug) System.out.println("Generic error handling passphrase string!");
        }
        return bytes;
    }

    public String getAccountName() {
        return nameField.getText();
    }

    /**
     * Overwrites the arrays returned by getPassword and then empties each field with setText; a
     * field that is already empty is skipped.
     */
    public void wipePassphrases() {
        char[] secret = passphraseField.getPassword();
        if(secret != null && secret.length != 0) {
            SecureWipe.wipeChars(secret);
            passphraseField.setText("");
        }
        secret = confirmField.getPassword();
        if(secret != null && secret.length != 0) {
            SecureWipe.wipeChars(secret);
            confirmField.setText("");
        }
    }

    /**
     * An empty name shows a prompt and keeps the dialog open. Any other text, even spaces only,
     * moves on to the agreement step.
     */
    private boolean validateName() {
        boolean success = true;

        if(nameField.getText().length() == 0) {
            success = false;
            showMessage(messages.getString("new.account.name.prompt.msg"), messages.getString("new.account.name.prompt.title"));
        } else {
            success = acceptEula();
        }

        return success;
    }

    /**
     * The agreement dialog is built once and shown again on each pass. A decline leads to the
     * confirm prompt: a true answer ends the loop with agreed still false, and otherwise the same
     * dialog reappears.
     */
    private boolean acceptEula() {
        boolean agreed = false;

        AgreementDialog d = null;

        // Show the agreement until it is accepted or the user confirms declining it
        while(!agreed) {
            if(d == null) {
                d = new AgreementDialog(this, true);
                d.setTitle(messages.getString("new.account.eula.title"));
                Dimension screenSize = getUsableScreenSize();
                // Width is 75% and height 60% of the usable screen. For example, a 1920 by 1040
                // area gives 1440 by 624, with the fractions truncated by the int cast.
                int width = (int) (screenSize.width * 0.75);
                int height = (int) (screenSize.height * 0.6f);
                d.setSize(width, height);
                d.extraLabel.setVisible(false);
                d.setLocationRelativeTo(parent);
                d.setVerbose(debug);
                d.loadPage(eulaPath);
            }

            d.setVisible(true);

            if(d.isAccepted()) {
                agreed = true;
            } else {
                if(confirm(messages.getString("new.account.eula.agreement.prompt.msg"), messages.getString("new.account.eula.agreement.prompt.title"), JOptionPane.YES_NO_OPTION, false)) break;
            }
        }

        // d is never null here: agreed starts false, so the loop always runs at least once and
        // creates the dialog.
        d.dispose();
        d = null;

        return agreed;
    }

    /**
     * The base-class dismiss hook is treated the same as Cancel.
     */
    @Override
    public void dismiss() {
        closeDialog(true);
    }
}
