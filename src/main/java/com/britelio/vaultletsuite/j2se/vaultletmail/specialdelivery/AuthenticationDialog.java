/*
 * A modal Swing sign-in dialog: the user picks one recipient address from a sealed envelope, types
 * a passphrase when that address has an account, and can switch the interface language. The caller
 * sets verbose and domain, then calls setAccount, which fills the address combo with a localized
 * prompt plus the recipients outside the domain and adjusts which fields are enabled. After the
 * dialog closes, the caller reads isConfirmed, isForgotPassword, getSelectedAccount and the
 * passphrase methods. Listener objects built with this dialog are attached to the controls, and
 * the package-private on... methods are the handlers. Each button, Enter-key and forgot-link path
 * ends in close, which records whether the result counts as cancelled.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.dialog.ColorFlasher;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.wipe.StringWiper;
import com.lannotia.platform.PlatformInfo;
import com.lannotia.vaultletsuite.SuiteConstants;
import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.SealedEnvelope;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class AuthenticationDialog extends JDialog
{
  /**
   * When true, diagnostic lines go to standard output: skipped addresses, alert toggles and a
   * failed passphrase wipe.
   */
  private boolean verbose;
  /**
   * isConfirmed reports false until a login path calls close(false).
   */
  private boolean cancelled = true;
  /**
   * Set only by onForgotClicked and never cleared afterwards.
   */
  private boolean forgotPassword = false;
  private SealedEnvelope account;
  /**
   * Suffix used by populateAddresses; any recipient address ending with it is left out of the
   * combo.
   */
  private String domain;
  /**
   * Reloaded in refreshTexts so it follows the current default Locale; populateAddresses reads the
   * prompt text from it.
   */
  private ResourceBundle bundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
  private JButton cancelButton;
  private JComboBox accountCombo;
  private JLabel accountLabel;
  private JButton loginButton;
  private JLabel passphraseLabel;
  private JPasswordField passwordField;
  private JLabel alertLabel;
  private JLabel forgotLabel;
  private JComboBox languageCombo;
  private JLabel languageLabel;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel buttonBox;

  public AuthenticationDialog(JApplet parent, boolean modal)
  {
    super((JFrame)null, modal);
    // The system language is captured before any language selection below changes the default
    // locale.
    Locale locale = Locale.getDefault();
    String lan = locale.getLanguage();
    System.out.println("Language *BEFORE* calling initComponents()  [" + lan + "]");
    initComponents();
    // Runs after initComponents, which set a black border and made the label visible; the alert
    // starts hidden and is shown only through setAlertMessageVisible.
    this.alertLabel.setBackground(SuiteConstants.SAND);
    this.alertLabel.setBorder(BorderFactory.createLineBorder(SuiteConstants.ORANGE));
    this.alertLabel.setVisible(false);

    // Width is fixed at 400 while keeping the height that pack computed in initComponents.
    setSize(400, getHeight());
    // The order of insertion fixes the indexes used below: English 0, Spanish 1, Russian 2.
    LanguageOption option1 = new LanguageOption();
    option1.displayName = "English";
    option1.code = "en";
    this.languageCombo.addItem(option1);
    LanguageOption option2 = new LanguageOption();
    option2.displayName = "Español";
    option2.code = "es";
    this.languageCombo.addItem(option2);
    LanguageOption option3 = new LanguageOption();
    option3.displayName = "Русский";
    option3.code = "ru";
    this.languageCombo.addItem(option3);
    System.out.println("Language *AFTER* calling initComponents()  [" + lan + "]");
    // Example: a system language of "de" falls to the else branch, so English is selected and lan
    // becomes "en" before the default locale is set.
    if (lan.equals("es"))
      this.languageCombo.setSelectedIndex(1);
    else if (lan.equals("ru"))
      this.languageCombo.setSelectedIndex(2);
    else {
      this.languageCombo.setSelectedIndex(0);
      lan = "en";
    }
    // Texts built in initComponents used the original system locale; resetting the default and
    // refreshing makes them match the selected entry.
    Locale.setDefault(new Locale(lan));
    refreshTexts();
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Must be called before setAccount, because populateAddresses tests each address against this
   * value with endsWith.
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * True only after the forgot link was clicked; that path also leaves isConfirmed false.
   */
  public boolean isForgotPassword() {
    return this.forgotPassword;
  }

  /**
   * Lays out buttonBox as a GridBag with right-aligned labels in column 0 and controls in column
   * 1. Column 1 has weightx 1, so it absorbs extra width. The rows are 0 language, 1 account, 2
   * passphrase, 4 alert, 5 forgot link and 6 buttons.
   */
  private void initComponents()
  {
    this.buttonBox = new JPanel();
    this.languageLabel = new JLabel();
    this.languageCombo = new JComboBox();
    this.accountLabel = new JLabel();
    this.accountCombo = new JComboBox();
    this.passphraseLabel = new JLabel();
    this.passwordField = new JPasswordField();
    this.alertLabel = new JLabel();
    this.forgotLabel = new JLabel();
    this.buttonPanel = new JPanel();
    this.mainPanel = new JPanel();
    this.loginButton = new JButton();
    this.cancelButton = new JButton();

    // Closing the window frees it without going through close(), leaving cancelled at its default
    // of true.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    getContentPane().setLayout(new GridBagLayout());

    this.buttonBox.setLayout(new GridBagLayout());

    this.languageLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    this.languageLabel.setLabelFor(this.languageCombo);

    // Loaded with the default locale as it stands now, so these first texts follow the system
    // language until the constructor calls refreshTexts.
    ResourceBundle resourceBundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
    this.languageLabel.setText(resourceBundle.getString("AuthenticationDialog.lbl_language.text"));

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(0, 0, 0, 4);
    this.buttonBox.add(this.languageLabel, gridBagConstraints);

    // Style 0 is Font.PLAIN.
    this.languageCombo.setFont(new Font("Dialog", 0, 12));
    this.languageCombo.setMaximumRowCount(7);
    this.languageCombo.addActionListener(new AuthenticationActionRelay(this));

    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.anchor = GridBagConstraints.WEST;
    gridBagConstraints1.weightx = 1.0D;
    this.buttonBox.add(this.languageCombo, gridBagConstraints1);

    this.accountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    this.accountLabel.setLabelFor(this.accountCombo);
    this.accountLabel.setText(resourceBundle.getString("AuthenticationDialog.lbl_account.text"));
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.anchor = GridBagConstraints.EAST;
    gridBagConstraints2.insets = new Insets(12, 0, 0, 4);
    this.buttonBox.add(this.accountLabel, gridBagConstraints2);

    this.accountCombo.setFont(new Font("Dialog", 0, 12));
    this.accountCombo.addActionListener(new AccountActionListener(this));

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 1;
    gridBagConstraints3.gridy = 1;
    gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints3.anchor = GridBagConstraints.WEST;
    gridBagConstraints3.weightx = 1.0D;
    gridBagConstraints3.insets = new Insets(12, 0, 0, 0);
    this.buttonBox.add(this.accountCombo, gridBagConstraints3);

    this.passphraseLabel.setText(resourceBundle.getString("AuthenticationDialog.lbl_passphrase.text"));
    // The passphrase label and field start disabled; only updateFieldStates enables them once a
    // MailItem is selected.
    this.passphraseLabel.setEnabled(false);

    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 2;
    gridBagConstraints4.insets = new Insets(12, 0, 0, 4);
    this.buttonBox.add(this.passphraseLabel, gridBagConstraints4);

    this.passwordField.setEnabled(false);
    this.passwordField.addActionListener(new DialogActionListener(this));
    this.passwordField.addKeyListener(new SpecialDeliveryKeyReleaseAdapter(this));

    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.ipady = 4;
    gridBagConstraints5.insets = new Insets(12, 0, 0, 0);
    this.buttonBox.add(this.passwordField, gridBagConstraints5);

    this.alertLabel.setFont(new Font("Dialog", 0, 12));
    this.alertLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.alertLabel.setText(resourceBundle.getString("AuthenticationDialog.lbl_alertMessage.text"));
    // The constructor later replaces this border and hides the label.
    this.alertLabel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 4;
    gridBagConstraints6.fill = GridBagConstraints.BOTH;
    gridBagConstraints6.ipady = 4;
    gridBagConstraints6.insets = new Insets(12, 0, 0, 0);
    this.buttonBox.add(this.alertLabel, gridBagConstraints6);

    this.forgotLabel.setFont(new Font("Dialog", 0, 10));
    this.forgotLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/LostPassword16.png")));
    this.forgotLabel.setText(resourceBundle.getString("AuthenticationDialog.lbl_forgotMyPassphrase.text"));
    this.forgotLabel.addMouseListener(new SpecialDeliveryMouseAdapter(this));

    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 1;
    gridBagConstraints7.gridy = 5;
    gridBagConstraints7.anchor = GridBagConstraints.EAST;
    gridBagConstraints7.insets = new Insets(12, 0, 0, 0);
    this.buttonBox.add(this.forgotLabel, gridBagConstraints7);

    // Right-aligned with zero gaps, which pushes the button pair to the right edge of column 1.
    this.buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    // One row with as many columns as children, so login and cancel get equal widths.
    this.mainPanel.setLayout(new GridLayout(1, 0));

    this.loginButton.setFont(new Font("Dialog", 0, 12));
    this.loginButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/ArrowDown16.png")));
    // Takes the first character of the bundle entry, so each mnemonic entry must be non-empty or
    // charAt(0) throws StringIndexOutOfBoundsException.
    this.loginButton.setMnemonic(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("AuthenticationDialog.btn_login.mnemonic").charAt(0));
    this.loginButton.setText(resourceBundle.getString("AuthenticationDialog.btn_login.text"));
    // Stays disabled until updateFieldStates or onPasswordKey enables it.
    this.loginButton.setEnabled(false);
    this.loginButton.addActionListener(new LoginActionListener(this));

    this.loginButton.addKeyListener(new LoginKeyListener(this));

    this.mainPanel.add(this.loginButton);

    this.cancelButton.setFont(new Font("Dialog", 0, 12));
    this.cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Close16.png")));
    this.cancelButton.setMnemonic(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("AuthenticationDialog.btn_cancel.mnemonic").charAt(0));
    this.cancelButton.setText(resourceBundle.getString("AuthenticationDialog.btn_cancel.text"));
    this.cancelButton.addActionListener(new AuthenticationCancelListener(this));
    this.cancelButton.addKeyListener(new EnterKeyAdapter(this));

    this.mainPanel.add(this.cancelButton);

    this.buttonPanel.add(this.mainPanel);

    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 1;
    gridBagConstraints8.gridy = 6;
    gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.weightx = 1.0D;
    gridBagConstraints8.insets = new Insets(4, 0, 0, 0);
    this.buttonBox.add(this.buttonPanel, gridBagConstraints8);

    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 0;
    gridBagConstraints9.gridy = 0;
    gridBagConstraints9.fill = GridBagConstraints.BOTH;
    gridBagConstraints9.weightx = 1.0D;
    gridBagConstraints9.weighty = 1.0D;
    gridBagConstraints9.insets = new Insets(24, 24, 24, 24);
    getContentPane().add(this.buttonBox, gridBagConstraints9);

    // Computes the preferred size; the constructor then keeps only the height.
    pack();
  }

  void onPassphraseEntered(ActionEvent e)
  {
    // Confirms the dialog: close(false) makes isConfirmed return true.
    close(false);
  }

  void onPasswordKey(KeyEvent evt) {
    // Re-evaluated on every key event, so login is enabled exactly while the field holds at least
    // one character. Deleting the last character disables it again.
    if (this.passwordField.getPassword().length > 0) {
      this.loginButton.setEnabled(true);
    }
    else
      this.loginButton.setEnabled(false);
  }

  void onAccountChanged(ActionEvent evt)
  {
    // The selected item may be the prompt String, a MailItem, or null.
    Object acct = this.accountCombo.getSelectedItem();
    updateFieldStates(acct);
  }

  void onLanguageChanged(ActionEvent evt)
  {
    LanguageOption option = (LanguageOption)this.languageCombo.getSelectedItem();
    // Example: choosing the Russian entry builds new Locale("ru"), so getBundle in refreshTexts
    // loads the Russian texts. Locale.setDefault affects the whole JVM, not just this dialog.
    Locale locale = new Locale(option.code);
    Locale.setDefault(locale);
    refreshTexts();
  }

  void onCancelKey(KeyEvent evt)
  {
    // Keys other than Enter are ignored.
    if (GuiUtils.isEnterKey(evt))
      close(true);
  }

  void onLoginKey(KeyEvent evt) {
    if (GuiUtils.isEnterKey(evt))
      close(false);
  }

  final void onCancelClicked(ActionEvent evt)
  {
    close(true);
  }

  final void onLoginClicked(ActionEvent evt) {
    close(false);
  }

  void onForgotClicked(MouseEvent evt) {
    // Restores the pointer set to the hand cursor while hovering.
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    // Closes as cancelled, so the open ends; the caller checks isForgotPassword to offer the reset
    // page.
    this.forgotPassword = true;
    close(true);
  }

  void onForgotEntered(MouseEvent evt) {
    // Hover gives the link its orange colour and a hand cursor; onForgotExited undoes both.
    this.forgotLabel.setForeground(SuiteConstants.ORANGE);
    setCursor(new Cursor(Cursor.HAND_CURSOR));
  }

  void onForgotExited(MouseEvent evt) {
    // Uses the account label's colour as the link's normal text colour.
    this.forgotLabel.setForeground(this.accountLabel.getForeground());
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  private void refreshTexts() {
    // Loaded again because getBundle resolves against the default locale that the caller has just
    // changed.
    this.bundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
    // Mnemonics are skipped on macOS and for a Russian locale. In those cases the letters assigned
    // in initComponents remain.
    if ((!PlatformInfo.isMacOsX()) && (!PlatformInfo.isRussianLocale())) {
      this.loginButton.setMnemonic(this.bundle.getString("AuthenticationDialog.btn_login.mnemonic").charAt(0));
      this.cancelButton.setMnemonic(this.bundle.getString("AuthenticationDialog.btn_cancel.mnemonic").charAt(0));
    }
    this.languageLabel.setText(this.bundle.getString("AuthenticationDialog.lbl_language.text"));
    this.accountLabel.setText(this.bundle.getString("AuthenticationDialog.lbl_account.text"));
    this.passphraseLabel.setText(this.bundle.getString("AuthenticationDialog.lbl_passphrase.text"));
    this.alertLabel.setText(this.bundle.getString("AuthenticationDialog.lbl_alertMessage.text"));
    this.forgotLabel.setText(this.bundle.getString("AuthenticationDialog.lbl_forgotMyPassphrase.text"));
    this.loginButton.setText(this.bundle.getString("AuthenticationDialog.btn_login.text"));
    this.cancelButton.setText(this.bundle.getString("AuthenticationDialog.btn_cancel.text"));

    // The first entry is the localized prompt; replace it with the new language's text
    if (this.accountCombo.getItemCount() > 0) {
      // Saves the selected index, since replacing element 0 disturbs the selection. Example: with
      // the second address at index 2 selected, index 2 is selected again afterwards. If nothing
      // was selected (-1), the prompt is selected. Before setAccount fills the combo it is empty,
      // so nothing is swapped.
      int idx = this.accountCombo.getSelectedIndex();
      DefaultComboBoxModel model = (DefaultComboBoxModel)this.accountCombo.getModel();
      model.removeElementAt(0);
      model.insertElementAt(this.bundle.getString("authentication.choose.address"), 0);
      if (idx != -1)
        this.accountCombo.setSelectedIndex(idx);
      else
        this.accountCombo.setSelectedIndex(0);
    }
  }

  private void close(boolean cancelled)
  {
    // Stores true for cancel and forgot-password, false for login. isConfirmed returns the
    // opposite.
    this.cancelled = cancelled;
    // Hiding a modal dialog returns control to the code that showed it; dispose then releases its
    // native resources.
    setVisible(false);
    dispose();
  }

  public boolean isConfirmed() {
    return !this.cancelled;
  }

  public void setAccount(SealedEnvelope account) {
    this.account = account;
    // account must be non-null; its recipients array is read directly.
    populateAddresses(this.account.recipients);
  }

  private void populateAddresses(MailItem[] items) {
    // With no recipients the combo keeps its previous model (empty before the first call), so
    // login stays disabled.
    if (items.length == 0) {
      return;
    }
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement(this.bundle.getString("authentication.choose.address"));

    for (int x = 0; x < items.length; x++) {
      if (items[x].address.endsWith(this.domain)) {
        if (this.verbose) {
          System.out.println("skipping [" + items[x].address + "]");
        }
      }
      else
        model.addElement(items[x]);
    }

    this.accountCombo.setModel(model);
    if (model.getSize() == 2)
      this.accountCombo.setSelectedIndex(1);
    else {
      this.accountCombo.setSelectedIndex(0);
    }
    // Applies the enabled and visible states for whatever selection was just made.
    updateFieldStates(this.accountCombo.getSelectedItem());
  }

  private void updateFieldStates(Object address) {
    // Cleared on every selection change, so a passphrase typed for one address never carries over
    // to another.
    this.passwordField.setText("");
    boolean enabled;
    boolean visible;
    // The prompt, or no selection while refreshTexts swaps the prompt, leaves sign-in disabled.
    if (!(address instanceof MailItem)) {
      enabled = false;
      visible = true;
      this.loginButton.setEnabled(enabled);
      this.passphraseLabel.setEnabled(enabled);
      this.passwordField.setEnabled(enabled);
      this.passphraseLabel.setVisible(visible);
      this.passwordField.setVisible(visible);
    } else {
      enabled = true;
      MailItem item = (MailItem)address;
      // hasAccount decides whether a passphrase is needed. Addresses without an account hide the
      // field and allow login at once; the others keep login disabled until onPasswordKey sees
      // input.
      visible = item.hasAccount;
      this.passphraseLabel.setEnabled(enabled);
      this.passwordField.setEnabled(enabled);
      this.passphraseLabel.setVisible(visible);
      this.passwordField.setVisible(visible);
      this.loginButton.setEnabled(!visible);
      this.passwordField.requestFocus();
    }
  }

  /**
   * Returns the combo's current item as Object: a MailItem, the prompt String, or null. Callers
   * must check its type before casting.
   */
  public Object getSelectedAccount() {
    return this.accountCombo.getSelectedItem();
  }

  public byte[] getPassphraseBytes() throws UnsupportedEncodingException {
    // Builds a String from the field's characters and encodes it as UTF-8 ("UTF8" is a Java
    // charset alias). The caller receives and owns the byte array.
    String str = new String(this.passwordField.getPassword());
    byte[] phrase = str.getBytes("UTF8");
    try {
      // Tries to overwrite the temporary String's contents. If that fails, the bytes are still
      // returned and only a verbose message is printed.
      StringWiper.wipeString(str);
    }
    catch (IllegalAccessException ex)
    {
      if (this.verbose) {
        System.out.println("Unable to wipe passphrase string!");
      }
    }
    return phrase;
  }

  public void wipePassphrase() {
    char[] pass = this.passwordField.getPassword();
    // An empty field returns early and leaves the field untouched.
    if ((pass == null) || (pass.length == 0)) {
      return;
    }
    // Overwrites the array read from the field, then empties the field's text.
    SecureWipe.wipeChars(pass);
    this.passwordField.setText("");
  }

  public void setAlertMessageVisible(boolean visible)
  {
    if (this.verbose) {
      System.out.println("setAlertMsgVisible( " + visible + " ) called...");
    }
    // Only showing the alert flashes it orange; hiding it skips the flash.
    if (visible) {
      ColorFlasher flasher = new ColorFlasher();
      flasher.flashLabel(this.alertLabel, SuiteConstants.ORANGE);
    }
    this.alertLabel.setVisible(visible);
  }

}
