/*
 * Tests the prompts built into VaultletApplet through an instance that changes none of its
 * behaviour. Each prompt call stays blocked until its dialog is answered, so it is wrapped in
 * open. The dialog is then found with showing, answered by a button click, a key or the field's
 * action, and the Future is collected with result. The input prompt returns the field's text on OK
 * or Enter and throws SuiteException on Cancel. Info dialogs are closed by click, Enter and
 * Escape, and notice dialogs by click and Enter.
 */
package com.britelio.vaultletsuite.progress;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.JTextField;

import org.junit.Test;

import com.lannotia.dialog.MessageDialog;
import com.lannotia.dialog.PassphraseDialog;
import com.lannotia.dialog.TimedMessageDialog;
import com.lannotia.vaultletsuite.exceptions.SuiteException;

/** The applet's own prompts, answered through their buttons and keys. */
public class VaultletAppletTest {
    /**
     * An empty anonymous subclass gives an instance whose inherited behaviour is left unchanged.
     */
    private final VaultletApplet applet = new VaultletApplet() { };
    private final ResourceBundle gui = ResourceBundle.getBundle("TxikiLibGUIBundle");

    @Test
    public void promptForInputGivesTheTypedTextOnOkOrEnterAndCancelThrows() throws Exception {
        // The third argument is the field's initial text: the Enter case below returns "Bob"
        // without any typing.
        Future<String> ok = open(() -> applet.promptForInput("Your name?", "Name", "old"));
        PassphraseDialog dialog = showing(PassphraseDialog.class);
        edt(() -> find(dialog, JTextField.class, 0).setText("Alice"));
        click(button(dialog, gui.getString("okay.button")));
        assertEquals("Alice", result(ok));

        Future<String> enter = open(() -> applet.promptForInput("Your name?", "Name", "Bob"));
        JTextField field = find(showing(PassphraseDialog.class), JTextField.class, 0);
        // postActionEvent fires the field's action just as pressing Enter in it would.
        edt(() -> field.postActionEvent());
        assertEquals("Bob", result(enter));

        Future<String> cancel = open(() -> applet.promptForInput("Your name?", "Name", "old"));
        click(button(showing(PassphraseDialog.class), gui.getString("cancel.button")));
        // A cancel shows up when result is collected, as a SuiteException rather than null or the
        // initial text.
        try {
            result(cancel);
            fail("a cancel must not return text");
        } catch (SuiteException expected) {
        }
    }

    @Test
    public void messageAndNoticeDialogsCloseOnTheirButtonsAndKeys() throws Exception {
        String close = gui.getString("message.dialog.close.button");
        // The same info dialog is opened three times, to close it once by click, once by Enter and
        // once by Escape on its close button.
        Future<?> info = open(() -> { applet.showInfo("Saved.", "Info"); return null; });
        click(button(showing(MessageDialog.class), close));
        result(info);
        info = open(() -> { applet.showInfo("Saved.", "Info"); return null; });
        key(button(showing(MessageDialog.class), close), KeyEvent.VK_ENTER);
        result(info);
        info = open(() -> { applet.showInfo("Saved.", "Info"); return null; });
        key(button(showing(MessageDialog.class), close), KeyEvent.VK_ESCAPE);
        result(info);

        // The timed notice is closed by click and by Enter; Escape is not tried on it.
        Future<?> notice = open(() -> { applet.showNotice("Sent.", "Notice"); return null; });
        click(button(showing(TimedMessageDialog.class), close));
        result(notice);
        notice = open(() -> { applet.showNotice("Sent.", "Notice"); return null; });
        key(button(showing(TimedMessageDialog.class), close), KeyEvent.VK_ENTER);
        result(notice);
    }
}
