/*
 * Asks for a passphrase through promptForInput on a worker thread, then finds the dialog and
 * checks that its first JPasswordField masks input. It types a value on the event thread and
 * clicks OK, and expects the typed text back as the call's result.
 */
package com.lannotia.dialog;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.JPasswordField;

import org.junit.Test;

import com.britelio.vaultletsuite.progress.VaultletApplet;

/** The passphrase prompt, as the send job asks for a recipient's passphrase through promptForInput. */
public class PassphraseDialogTest {
    private final VaultletApplet applet = new VaultletApplet() { };

    @Test
    public void thePassphraseIsMaskedAndStillReturned() throws Exception {
        // promptForInput blocks until the dialog closes, so it runs through open and its answer is
        // read later with result.
        Future<String> asked = open(() -> applet.promptForInput("Passphrase for bob@localhost", "Passphrase", ""));
        PassphraseDialog dialog = showing(PassphraseDialog.class);
        JPasswordField field = find(dialog, JPasswordField.class, 0);
        assertNotNull("the passphrase field masks what is typed", field);
        // echoCharIsSet is true only when a masking character is in effect, so this assertion
        // catches a field that shows the passphrase in clear.
        assertTrue(field.echoCharIsSet());
        edt(() -> field.setText("open sesame"));
        click(button(dialog, ResourceBundle.getBundle("TxikiLibGUIBundle").getString("okay.button")));
        assertEquals("open sesame", result(asked));
    }
}
