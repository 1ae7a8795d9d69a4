/*
 * Drives the sign-in and new-account dialogs on their own, each opened for one sealed envelope
 * whose recipients are a system entry under the "@app.example" domain and Bob. The constructor
 * builds that envelope once per test instance, and the tests set Bob's hasAccount or cut the
 * recipient list before opening a dialog. Modal dialogs are opened through open() so that the test
 * thread goes on and finds the window with showing(). Buttons are looked up by their bundle labels
 * and pressed with click(). The tests then read the button states and the dialog's confirmed or
 * hidden flag.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.junit.Test;

import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.SealedEnvelope;

/** The sign-in and new-account dialogs, opened for a sealed message as the viewer opens them. */
public class AccountDialogsTest {
    private final ResourceBundle labels = ResourceBundle.getBundle("SpecialDeliveryBundle");
    /**
     * Bob, who is the entry the sign-in dialog is expected to pick as the selected account.
     */
    private final MailItem recipient = new MailItem();
    private final SealedEnvelope envelope = new SealedEnvelope();

    public AccountDialogsTest() {
        recipient.address = "bob@example.org";
        recipient.name = "Bob";
        // An entry whose address ends with the domain that signIn passes to setDomain; it is
        // listed first, ahead of Bob.
        MailItem system = new MailItem();
        system.address = "drop@app.example";
        envelope.name = "Alice";
        envelope.recipients = new MailItem[] { system, recipient };
    }

    /**
     * The domain and the envelope are set before the dialog is shown, so the account list is built
     * for this envelope when it opens.
     */
    private AuthenticationDialog signIn() throws Exception {
        final AuthenticationDialog dialog = new AuthenticationDialog(new JApplet(), true);
        dialog.setDomain("@app.example");
        dialog.setAccount(envelope);
        open(() -> { dialog.setVisible(true); return null; });
        return showing(AuthenticationDialog.class);
    }

    /**
     * After setting the text, a key press is sent so the dialog reacts as it would to typing;
     * otherwise the button states are left as they were.
     */
    private static void type(JPasswordField field, String text) throws Exception {
        edt(() -> field.setText(text));
        key(field, KeyEvent.VK_A);
    }

    @Test
    public void signInGoesOnWithLoginAndAbortsWithCancel() throws Exception {
        recipient.hasAccount = true;
        AuthenticationDialog dialog = signIn();
        assertSame(recipient, dialog.getSelectedAccount());
        AbstractButton login = button(dialog, labels.getString("AuthenticationDialog.btn_login.text"));
        // With no passphrase entered, login stays disabled until type() puts in "secret".
        assertFalse(login.isEnabled());
        type(find(dialog, JPasswordField.class, 0), "secret");
        assertTrue(login.isEnabled());
        click(login);
        assertFalse(dialog.isShowing());
        assertTrue(dialog.isConfirmed());

        dialog = signIn();
        click(button(dialog, labels.getString("AuthenticationDialog.btn_cancel.text")));
        assertFalse(dialog.isShowing());
        assertFalse(dialog.isConfirmed());
    }

    @Test
    public void closingTheSignInWindowIsNoSignIn() throws Exception {
        recipient.hasAccount = true;
        AuthenticationDialog dialog = signIn();
        // Closing the window, dispatched on the event thread, must end as cancel does: hidden and
        // not confirmed.
        edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertFalse(dialog.isShowing());
        assertFalse(dialog.isConfirmed());
    }

    @Test
    public void languageChangeWithOnlyThePromptLeftKeepsThePrompt() throws Exception {
        AuthenticationDialog dialog = new AuthenticationDialog(new JApplet(), true);
        dialog.setDomain("@app.example");
        // Keeps only the system entry, so the prompt is the only choice left in the account list.
        envelope.recipients = new MailItem[] { envelope.recipients[0] };
        dialog.setAccount(envelope);
        JComboBox language = find(dialog, JComboBox.class, 0);
        try {
            edt(() -> language.setSelectedIndex(1));
            assertEquals(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("authentication.choose.address"), dialog.getSelectedAccount());
        } finally {
            // Puts the language back on its first entry even when the assertion fails.
            edt(() -> language.setSelectedIndex(0));
        }
    }

    @Test
    public void createNeedsMatchingPassphrasesAndCancelLeavesTheAccountUncreated() throws Exception {
        final NewAccountDialog dialog = new NewAccountDialog(new JApplet(), true);
        dialog.setAccount(envelope);
        dialog.setAccountEntry(recipient);
        Future<?> shown = open(() -> { dialog.setVisible(true); return null; });
        showing(NewAccountDialog.class);
        JPasswordField passphrase = find(dialog, JPasswordField.class, 0);
        JPasswordField confirm = find(dialog, JPasswordField.class, 1);
        AbstractButton create = button(dialog, labels.getString("NewAccountDialog.btn_createAccount.text"));

        // "seven77" has 7 characters and leaves confirm disabled, while "eight888" has 8 and
        // enables it.
        type(passphrase, "seven77");
        assertFalse(confirm.isEnabled());
        type(passphrase, "eight888");
        assertTrue(confirm.isEnabled());
        // A confirmation that differs by one character, "eight88" against "eight888", keeps create
        // disabled.
        type(confirm, "eight88");
        assertFalse(create.isEnabled());
        type(confirm, "eight888");
        assertTrue(create.isEnabled());
        // Changing the passphrase after a match turns create off again.
        type(passphrase, "eight8889");
        assertFalse(create.isEnabled());
        // Both fields read "short" and match, but at 5 characters create stays disabled.
        type(confirm, "short");
        type(passphrase, "short");
        assertFalse(create.isEnabled());

        click(button(dialog, labels.getString("NewAccountDialog.btn_cancel.text")));
        // Waits for setVisible to return, so isHidden is read only after the modal loop has ended.
        result(shown);
        assertTrue(dialog.isHidden());
    }
}
