/*
 * Shows a yes/no confirmation dialog with an icon, an HTML body in a text pane that never scrolls,
 * an optional underlined link label and two buttons. The constructor builds the layout, mirrors it
 * for right-to-left languages and hides the link label until showMessage supplies a URL, text and
 * colours. The package-private handlers set result to 1 or 0 and hide the dialog through
 * closeWithResult, and the caller reads getResult afterwards. Every time the dialog is shown, a
 * LinkConfirmationResizeThread is started first.
 */
package com.lannotia.dialog;

import com.lannotia.platform.BrowserLauncher;
import com.lannotia.platform.PlatformException;
import com.lannotia.platform.PlatformInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class LinkConfirmationDialog extends JDialog {
  
  boolean debug = false;

  Component applet = null;
  /**
   * Stays 0 until a handler sets it, and keeps the last choice across showings because nothing
   * resets it.
   */
  private int result = 0;
  private String linkUrl = "";
  private String messagePattern = "";
  private Color normalColor = Color.BLACK;
  private Color hoverColor = null;
  LinkConfirmationDialog self = null;
  private JButton noButton;
  private JButton yesButton;
  private JLabel iconLabel;
  private JLabel messageLabel;
  private JPanel buttonPanel;
  JScrollPane scrollPane;
  JTextPane textPane;
  /**
   * Replaced by a new thread each time the dialog is shown.
   */
  LinkConfirmationResizeThread worker;


  public LinkConfirmationDialog(
      JApplet applet,
      boolean modal
    ) {
    
    // A null owner frame leaves the dialog with no owner window. Swing then uses its shared hidden
    // frame.
    super((JFrame) null, modal);
    
    this.applet = applet;
    self = this;

    // Must run first: applyOrientation and the next line use components that buildLayout creates.
    buildLayout();
    applyOrientation();
    
    messageLabel.setVisible(false);

    if (PlatformInfo.isMacOsX()) {
      GuiUtils.clearMnemonics(this);
    }
        
  }

  public void applyOrientation() {
    // Nothing changes for left-to-right languages. For RTL, pack runs again so the sizes reflect
    // the mirrored components.
    if (GuiUtils.isRtlLanguage()) {
      iconLabel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      messageLabel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
      pack();
    }
  }


  public void showMessage(
      String linkURL,
      String messagePattern,
      Color   normalColor,
      Color   hoverColor
    ) {
    this.linkUrl = linkURL;
    this.messagePattern = messagePattern;
    Object[] messageArgs = {linkUrl};
    // MessageFormat replaces {0} with the URL, so the pattern "Open {0} now" with URL u gives
    // "Open u now", underlined through HTML. Single quotes in the pattern must be doubled, or
    // MessageFormat treats them as quoting.
    messageLabel.setText("<html><u>"+MessageFormat.format(messagePattern, messageArgs)+"</u></html>");
    messageLabel.setVisible(true);
    this.normalColor = normalColor;
    this.hoverColor = hoverColor;
    // Starts in normalColor and switches to hoverColor while the pointer is over it.
    messageLabel.setForeground(normalColor);
  }
  

  /**
   * Grid: row 0 has the icon in column 0 and the body pane in column 1, row 1 has the link label
   * from column 1, and row 2 has the buttons across two columns.
   */
  private void buildLayout() {
    
    iconLabel = new JLabel();
    scrollPane = new JScrollPane();
    textPane = new JTextPane();
    buttonPanel = new JPanel();
    yesButton = new JButton();
    noButton = new JButton();
    messageLabel = new JLabel();

    // Closing the window does not hide the dialog by itself. Only the listener added below sees
    // the close request.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // getBundle and getString throw MissingResourceException if the bundle or a key is absent.
    ResourceBundle bundle = ResourceBundle.getBundle("TxikiLibGUIBundle");
    setTitle(bundle.getString("confirmation.dialog.title"));      
    addWindowListener(new TextPromptWindowAdapter(this));

    getContentPane().setLayout(new GridBagLayout());

    iconLabel.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 12));
    iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Help24.png")));
    iconLabel.setVerticalAlignment(SwingConstants.TOP);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
    gridBagConstraints1.anchor = GridBagConstraints.NORTH;
    gridBagConstraints1.insets = new Insets(24, 12, 0, 12);
    getContentPane().add(iconLabel, gridBagConstraints1);

    scrollPane.setBorder(null);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // With both scroll bars off, body text that does not fit the pane's area is clipped.
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    textPane.setBackground(new Color(238, 238, 238));
    textPane.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
    textPane.setContentType("text/html");
    textPane.setEditable(false);
    textPane.setText("<html>\n"
      +"  <head>\n\n  </head>\n"
      +"  <body>\n    <p style=\"margin-top: 0\">\n"
      +"      kljahs lkjahs flkas dflja dlfkja skl;dfj al;skdjf al;ksjdf ;alksjdf ;laksjdf l;kasf iopausdyf iopausyd foiauyd foiausyd f\n"
      +"    </p>\n"
      +"  </body>\n</html>\n");
    scrollPane.setViewportView(textPane);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;
    gridBagConstraints2.weightx = 1.0;
    // Both weights are 1.0, so the body pane takes all the extra space when the dialog grows.
    gridBagConstraints2.weighty = 1.0;
    gridBagConstraints2.insets = new Insets(12, 0, 0, 24);
    getContentPane().add(scrollPane, gridBagConstraints2);

    // One row with as many columns as needed, so both buttons get equal width.
    buttonPanel.setLayout(new GridLayout(1, 0));

    yesButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    yesButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Okay16.png")));
    // Uses the first character of the bundle string, so an empty value throws
    // StringIndexOutOfBoundsException.
    yesButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.yes.mnemonic").charAt(0));
    yesButton.setText(bundle.getString("confirmation.button.yes"));
    yesButton.addActionListener(new LinkYesActionListener(this));
    yesButton.addKeyListener(new TextPromptKeyAdapter(this));
    buttonPanel.add(yesButton);

    noButton.setFont(new Font("Dialog", Font.PLAIN, 12));
    noButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/XdOut16.png")));
    noButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.no.mnemonic").charAt(0));
    noButton.setText(bundle.getString("confirmation.button.no"));
    noButton.addActionListener(new LinkNoActionListener(this));
    noButton.addKeyListener(new LinkNoKeyAdapter(this));
    buttonPanel.add(noButton);

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 2;
    // Spans the icon and body columns. The default CENTER anchor centres the buttons beneath them.
    gridBagConstraints3.gridwidth = 2;
    gridBagConstraints3.insets = new Insets(16, 24, 24, 24);
    getContentPane().add(buttonPanel, gridBagConstraints3);

    messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
    messageLabel.setText("asdf a sd asdf ");
    messageLabel.addMouseListener(new DialogMouseAdapter(this));
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.gridy = 1;
    gridBagConstraints5.gridwidth = 2;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.insets = new Insets(16, 8, 0, 24);
    getContentPane().add(messageLabel, gridBagConstraints5);

    // Sizes the dialog to the preferred sizes of the components added above.
    pack();
    
  }

  /**
   * Empty, so closing the window neither hides the dialog nor changes result.
   */
  void onWindowClosing(WindowEvent evt) {
    
  }

  // Result codes: 1 = yes, 0 = no
  void onYesKey(KeyEvent evt) {
    // Only keys that GuiUtils.isEnterKey accepts close the dialog. Every other key is ignored.
    if (GuiUtils.isEnterKey(evt)) {
      closeWithResult(1);
    }
  }

  void onNoKey(KeyEvent evt) {
    if (GuiUtils.isEnterKey(evt)) {
      closeWithResult(0);
    }
  }

  void onNoAction(ActionEvent evt) {
    closeWithResult(0);
  }

  void onYesAction(ActionEvent evt) {
    closeWithResult(1);
  }

  void onMouseEnter(MouseEvent evt) {
    // If showMessage never ran, hoverColor is null, and Swing then takes the foreground from the
    // parent.
    messageLabel.setForeground(hoverColor);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  void onMouseExit(MouseEvent evt) {
    messageLabel.setForeground(normalColor);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  final void onLinkClick(MouseEvent ev) {
    try {
      // linkUrl is the empty string until showMessage sets it.
      BrowserLauncher.openUrl(linkUrl);
    }
    catch (PlatformException pex) {
      // A link that cannot be opened is ignored
    }
  }
  
  private void closeWithResult(int result) {
    // result is stored before hiding, because hiding a modal dialog lets the blocked
    // setVisible(true) return, and the caller then reads getResult.
    this.result = result;
    setVisible(false);
  }


  public int getResult() {
    return result;
  }
  
  
  public void setBodyHtml(String bodyHtml) {
    // The HTML goes through DialogUtils.addSansSerifFont and then replaces the whole content of
    // the pane.
    textPane.setText(DialogUtils.addSansSerifFont(bodyHtml));
  }
  
  
  public void focusButton(int buttonCode) {
    // Uses the same codes as result. Any value other than 1 or 0 moves no focus.
    if (buttonCode == 1) {
      yesButton.requestFocusInWindow();
    }
    else if (buttonCode == 0) {
      noButton.requestFocusInWindow();
    }
  }

  
  @Override
  public void setVisible(boolean visible) {
    // Every show or hide goes through setVisibleAndRun with centring on the parent turned on.
    setVisibleAndRun(visible, true);
  }

  
  public void setVisibleAndRun(boolean visible, boolean centerOnParent) {
    
    if (debug) System.out.println("TextEntryDialog.setVisible( "+visible+" ) called...");
    // The thread starts before super.setVisible, because for a modal dialog super.setVisible(true)
    // blocks until the dialog is hidden. Hiding starts no thread.
    if (visible) {
      worker = new LinkConfirmationResizeThread(this, centerOnParent);
      worker.setPriority(Thread.MAX_PRIORITY);
      worker.start();
    }
    super.setVisible(visible);
      
  }
  
}
