/*
 * A dialog that shows an HTML message beside an information or warning icon with a single close
 * button. Each constructor builds the layout, then mirrors it for right-to-left languages, then on
 * Mac OS X passes it to GuiUtils.clearMnemonics; setMessage and setMessageType change the text and
 * icon afterwards. The text pane and scroll pane are exposed through ScrollableTextHolder so
 * helpers such as DialogUtils.showPrompt can grow the dialog until the text fits. closeOnKey and
 * closeOnAction close with the hidden flag false, while dismiss closes with it true.
 */
package com.lannotia.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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

import com.lannotia.platform.PlatformInfo;

public class MessageDialog extends EscapableDialog implements ScrollableTextHolder {
    /**
     * Never changed in this class, so setMessage always switches the shared DialogUtils debug flag
     * off.
     */
    private boolean debug = false;
    private Component owner = null;
    private MessageDialog self = null;

    private JButton closeButton;
    private JPanel buttonPanel;
    private JLabel iconLabel;
    private JScrollPane scrollPane;
    private JTextPane textPane;

    public MessageDialog(JApplet owner, boolean modal) {
        // The applet is kept in owner but not passed to JDialog, so the dialog has no owner
        // window.
        super(((JFrame) null), modal);
        this.owner = owner;
        buildLayout();
        applyOrientation();
        if (PlatformInfo.isMacOsX()) GuiUtils.clearMnemonics(this);
        self = this;
    }

    public MessageDialog(JDialog owner, boolean modal) {
        super(owner, modal);
        this.owner = owner;
        buildLayout();
        applyOrientation();
        if (PlatformInfo.isMacOsX()) GuiUtils.clearMnemonics(this);
        self = this;
    }

    /**
     * applyComponentOrientation walks the existing component tree, so this must follow buildLayout
     * to reach the icon, text and button.
     */
    private void applyOrientation() {
        if (GuiUtils.isRtlLanguage()) applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
    }

    /**
     * Column 0 holds the icon across both rows, column 1 row 0 the scroll pane, which takes all
     * spare space (weights 1.0), and row 1 the button panel across both columns; pack sizes the
     * dialog to this content.
     */
    private void buildLayout() {
        GridBagConstraints gridBagConstraints;

        iconLabel = new JLabel();
        scrollPane = new JScrollPane();
        textPane = new JTextPane();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        iconLabel.setFont(new Font("SansSerif", 0, 12)); // NOI18N

        iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Information24.png"))); // NOI18N
        iconLabel.setVerticalAlignment(javax.swing.SwingConstants.NORTH);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(24, 12, 12, 12);
        getContentPane().add(iconLabel, gridBagConstraints);

        scrollPane.setBorder(null);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // With both scroll bars off, text larger than the viewport shows no scroll bar and is
        // clipped until the dialog is enlarged.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        textPane.setBackground(new Color(238, 238, 238));
        textPane.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
        textPane.setContentType("text/html"); // NOI18N
        textPane.setEditable(false);
        textPane.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <p style=\"margin-top: 0\">\n      aj asdfj a;klsjdf al;skjdf ;alksdjf ;alskdjf ;alsdjf ;alksdjf lasdjf al;jsdf jh oiausydf oiuawye roiuyah sodiuya sodiufy aosiudfy oaiusdyf oaiusdyf oaiusdyf \n    </p>\n  </body>\n</html>\n"); // NOI18N
        scrollPane.setViewportView(textPane);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 24);
        getContentPane().add(scrollPane, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridLayout(1, 0));

        closeButton.setFont(new Font("Dialog", 0, 12)); // NOI18N
        closeButton.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Hide16.png"))); // NOI18N
        // The mnemonic is the first character of the bundle string, so an empty value throws
        // StringIndexOutOfBoundsException; a missing bundle or key throws
        // MissingResourceException.
        closeButton.setMnemonic(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("message.dialog.close.button.mnemonic").charAt(0));
        closeButton.setText(ResourceBundle.getBundle("TxikiLibGUIBundle").getString("message.dialog.close.button"));
        closeButton.addActionListener(new OkActionForwarder(this));
        closeButton.addKeyListener(new MessageDialogKeyAdapter(this));
        buttonPanel.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(12, 24, 24, 24);
        getContentPane().add(buttonPanel, gridBagConstraints);

        pack();
    }

    /**
     * Only Enter, as judged by GuiUtils.isEnterKey, closes; other keys are ignored.
     */
    void closeOnKey(KeyEvent keyEvent) {
        if (GuiUtils.isEnterKey(keyEvent)) {
            closeDialog(false);
        }
    }

    void closeOnAction(ActionEvent actionEvent) {
        closeDialog(false);
    }

    /**
     * For example "Saved" is shown as Saved wrapped in <html> and a sans-serif font tag.
     */
    public void setMessage(String message) {
        DialogUtils.setDebug(debug);
        textPane.setText(DialogUtils.addSansSerifFont(message));
    }

    // 0 shows the information icon, 1 the warning icon
    public void setMessageType(int type) {
        // Any other value leaves the current icon unchanged.
        if (type == 0) {
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Information24.png")));
        } else if (type == 1) {
            iconLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/lib/images/Warning24.png")));
        }
    }

    /**
     * Unlike the close paths above, this records the close as hidden, so isHidden returns true
     * afterwards.
     */
    @Override
    public void dismiss() {
        closeDialog(true);
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public JTextPane getTextPane() {
        return textPane;
    }
}
