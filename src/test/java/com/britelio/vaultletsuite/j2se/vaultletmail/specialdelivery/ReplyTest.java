/*
 * Drives a reply from the viewer end to end: Bob opens a mail, presses respond, optionally
 * attaches files, sends, and then the addressee opens what the fixture's server delivered. One
 * ViewerFixture, v, is started for the whole class with the Alice and Bob accounts, and each test
 * begins signed out. The dialog helpers imported from OpenMessageTest (signIn, waitOpened,
 * message, noReport, type) act on whatever dialog is showing, so they work with this class's
 * fixture. Modal windows are opened with invokeLater or open() so the test thread can find them
 * with showing(). Waits are bounded polls with sleeps.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery.OpenMessageTest.*;
import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lannotia.dialog.PassphraseDialog;
import com.lannotia.dialog.TimedMessageDialog;
import com.lannotia.net.UrlFetcher;
import com.lannotia.vaultletsuite.agreement.AgreementDialog;
import com.lannotia.vaultletsuite.attachment.editor.AttachmentEditor;
import com.lannotia.vaultletsuite.vaultletmail.Attachment;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;
import org.bouncycastle.util.encoders.Base64;

/** Replying to an opened message in the viewer, against the stand-in: respond, attach, send, cancel. */
public class ReplyTest {
    /**
     * Started once in start() and stopped in stop(); every test and helper goes through this
     * applet and server.
     */
    static ViewerFixture v;
    static ViewerFixture.Account alice, bob;
    static final ResourceBundle mail = ResourceBundle.getBundle("VaultletMailBundle");
    static final ResourceBundle gui = ResourceBundle.getBundle("TxikiLibGUIBundle");
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        v = new ViewerFixture();
        v.syncTime();
        alice = v.account("alice@example.org", "alice passphrase");
        bob = v.account("bob@example.org", "bob passphrase");
    }

    @AfterClass
    public static void stop() throws Exception {
        v.stop();
    }

    /** Signs out and clears the window, as after sign-out and File, Clear. */
    @Before
    public void signOut() throws Exception {
        v.signOut();
    }

    /** Opens the block as the account, signing in. */
    static void openAs(String block, ViewerFixture.Account as) throws Exception {
        edt(() -> v.applet.bodyTextArea.setText(block));
        click(v.applet.decryptButton);
        signIn(as.passphrase);
        waitOpened();
    }

    /** Bob opens a mail from the sender (queued from Alice's account) and presses respond. */
    static void respond(ViewerFixture.Account from) throws Exception {
        // The subject "Lunch" and the body are checked again after respond and after the reply is
        // sent.
        openAs(v.deliver(alice, v.seal(from, bob.email, null, "Lunch", "See you at noon.", null, null, null)), bob);
        click(v.applet.respondButton);
        // The respond button prepares the reply on a ResponsePreparationThread; the checks that
        // follow run only after it ends.
        ViewerFixture.waitFor(ResponsePreparationThread.class, 100);
        assertEquals("Re: Lunch", v.applet.subjectField.getText());
        assertEquals(from.email, v.applet.toField.getText());
        assertTrue(v.applet.headerFieldsPanel.isVisible());
    }

    /** Types the reply body and presses send. */
    static void send(String body) throws Exception {
        edt(() -> v.applet.bodyTextArea.setText(body));
        click(v.applet.sendButton);
    }

    /** Closes the notice that the reply went; the opened message shows again. */
    static void sent() throws Exception {
        // Sending shows a timed notice, which is closed with its close button.
        click(button(showing(TimedMessageDialog.class), gui.getString("message.dialog.close.button")));
        // Polls up to 100 times at 50 ms, about 5 s, for the reply header fields to hide.
        for (int i = 0; i < 100 && v.applet.headerFieldsPanel.isVisible(); i++) {
            Thread.sleep(50);
        }
        assertFalse(v.applet.headerFieldsPanel.isVisible());
    }

    /** The block delivered to the address for the reply. */
    static String delivered(String to) throws Exception {
        // The address goes into the query unchanged, and the whole delivered block comes back as
        // text.
        return new UrlFetcher().fetchText(new URL(v.server.url() + "/delivered?to=" + to)).toString();
    }

    static String shownBody() throws Exception {
        return v.applet.mailBodyPane.getDocument().getText(0, v.applet.mailBodyPane.getDocument().getLength());
    }

    /** Opens the reply's attach editor, adds the files through the chooser, and returns the editor. */
    static AttachmentEditor editor(File... add) throws Exception {
        if (add.length > 0) {
            v.applet.lastDirectory = add[0].getParent(); // the chooser opens in the files' folder
        }
        // The attach button opens a modal editor, so it is pressed later on the event thread,
        // leaving this thread free to find the editor.
        SwingUtilities.invokeLater(() -> v.applet.attachButton.doClick());
        AttachmentEditor editor = showing(AttachmentEditor.class);
        if (add.length > 0) {
            // Pressing add opens a modal chooser for the same reason.
            SwingUtilities.invokeLater(() -> button(editor, mail.getString("attachment.editor.add.button.tooltip")).doClick());
            JFileChooser chooser = showing(JFileChooser.class);
            // The chooser lists its folder in the background, then resets the selection.
            for (int i = 0; i < 100 && chooser.getSelectedFiles().length < add.length; i++) {
                // Selects the files again every 300 ms, up to 100 times, until the chooser keeps
                // them all.
                edt(() -> chooser.setSelectedFiles(add));
                Thread.sleep(300);
            }
            edt(() -> chooser.approveSelection());
            // Waits up to about 5 s for the editor to list every added file.
            for (int i = 0; i < 100 && editor.getAttachments().length < add.length; i++) {
                Thread.sleep(50);
            }
        }
        return editor;
    }

    /** Closes the editor with its button; the applet takes the list once the modal loop has ended. */
    static void close(AttachmentEditor editor, String button) throws Exception {
        click(button(editor, mail.getString(button)));
        // An empty task on the event thread returns only after the events queued before it have
        // run, so the applet has taken the list by then.
        edt(() -> { });
    }

    /**
     * Fills the file with lowercase letters only: byte i is 'a' plus (7i + i/13) mod 26. For
     * example, i=0 gives 'a', i=1 gives 'h', and i=13 gives (91 + 1) mod 26 = 14, which is 'o'.
     */
    File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) ('a' + (i * 7 + i / 13) % 26);
        }
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void aReplyWithAZippedAttachmentIsOpenedBySenderWithTheSameBodyAndFile() throws Exception {
        respond(alice);
        File notes = file("notes.txt", 300000); // above the message limit: zipped and uploaded
        File memo = file("memo.txt", 20); // carried in the message
        close(editor(notes, memo), "okay.button.text");
        send("Noon is fine.");
        sent();
        assertTrue(shownBody().contains("See you at noon."));
        // The stored reply names Bob, its sender, not Alice; the stand-in files it under him too.
        assertTrue(VaultletMailUtils.joinLines(delivered(bob.email)).indexOf("[from]" + bob.email + "[/from]") > 0);

        // Calls the @Before method directly, so Bob is signed out before Alice opens the reply.
        signOut();
        openAs(delivered(alice.email), alice);
        String shown = shownBody();
        assertTrue(shown, shown.contains("Noon is fine.") && shown.contains("Re: Lunch") && shown.contains(bob.email));
        assertTrue(shown, shown.contains(texts.getString("applet.signature.valid")));
        // Both files arrive, one inline and one zipped, each with its own save button.
        assertEquals(2, v.applet.saveButtons.size());
        // A serialization type of 0 marks the inline file. If the first shown attachment has type
        // 0, the zipped one is at index 1; otherwise it is at index 0.
        int zipped = ((Attachment) v.applet.shownAttachments.get(0)).getAttachmentSerializationType() == 0 ? 1 : 0;
        Attachment inline = (Attachment) v.applet.shownAttachments.get(1 - zipped);
        assertEquals("memo.txt", inline.getAttachmentFileName());
        // The inline file is held as Base64 and must decode to memo.txt's bytes.
        assertArrayEquals(Files.readAllBytes(memo.toPath()), Base64.decode(inline.getAttachment()));
        File saved = new File(folder.getRoot(), "saved.txt");
        save(saved, zipped);
        // Polls up to 200 times at 50 ms, about 10 s, until the saved file reaches the original's
        // length.
        for (int i = 0; i < 200 && saved.length() < notes.length(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));
    }

    private static void save(File saved, int n) throws Exception {
        // Save opens a modal file chooser, so the click runs through open() and this thread goes
        // on.
        open(() -> { click((AbstractButton) v.applet.saveButtons.get(n)); return null; });
        JFileChooser chooser = showing(JFileChooser.class);
        edt(() -> chooser.setSelectedFile(saved));
        // The save button is found by the look-and-feel's label for it.
        click(button(chooser, UIManager.getString("FileChooser.saveButtonText")));
    }

    @Test
    public void aReplyToARecipientWithoutAKeyPairIsSealedWithASecretCode() throws Exception {
        ViewerFixture.Account dave = new ViewerFixture.Account(); // no account on the service
        dave.email = "dave@example.org";
        // Dave has Alice's key pair because respond seals the incoming mail as from him.
        dave.publicKey = alice.publicKey;
        dave.privateKey = alice.privateKey;
        respond(dave);
        send("Who are you?");
        PassphraseDialog ask = showing(PassphraseDialog.class);
        // With no key pair on the service for Dave, sending asks for a secret code under this
        // title.
        assertEquals(mail.getString("vmc.send.special.delivery.with.system.public.key.title"), ask.getTitle());
        edt(() -> find(ask, JTextField.class, 0).setText("open sesame"));
        click(button(ask, gui.getString("okay.button")));
        sent();

        signOut();
        String block = delivered(dave.email);
        edt(() -> v.applet.bodyTextArea.setText(block));
        click(v.applet.decryptButton);
        PassphraseDialog code = showing(PassphraseDialog.class);
        edt(() -> find(code, JTextField.class, 0).setText("open sesame"));
        click(button(code, gui.getString("okay.button")));
        NewAccountDialog account = showing(NewAccountDialog.class);
        edt(() -> find(account, JTextField.class, 0).setText("Dave"));
        type(find(account, JPasswordField.class, 0), "dave passphrase");
        type(find(account, JPasswordField.class, 1), "dave passphrase");
        // Create opens the modal agreement dialog, so the click runs through open() and result()
        // waits for it after the agreement is accepted.
        Future<?> create = open(() -> { click(button(account, texts.getString("NewAccountDialog.btn_createAccount.text"))); return null; });
        click(button(showing(AgreementDialog.class), ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.yes.text")));
        result(create);
        // The code opened Dave's entry; the content key under it is sealed to the built-in system
        // key, which the stand-in's decryptTempKey cannot open: the viewer shows its refusal.
        String refused = message();
        assertTrue(refused, refused.startsWith(texts.getString("unable.to.display.msg").trim()));
        noReport();
        waitOpened();
        assertFalse(shownBody().contains("Who are you?"));
    }

    @Test
    public void aFailedUploadShowsItsMessageAndKeepsTheReply() throws Exception {
        respond(alice);
        close(editor(file("notes.txt", 300000)), "okay.button.text");
        // The uploader address is kept so the finally block can put it back for later tests.
        String uploader = v.applet.attachmentUploaderUrl;
        // Points uploads at a path the server does not serve, so the 300000-byte file, which is
        // too large to go in the message, fails to upload.
        v.applet.attachmentUploaderUrl = v.server.url() + "/nowhere";
        try {
            send("Noon is fine.");
            assertEquals(mail.getString("vmc.problems.posting.attachments.to.server.msg"), message());
        } finally {
            v.applet.attachmentUploaderUrl = uploader;
        }
        // Waits up to about 5 s for send to be enabled again after the failure.
        for (int i = 0; i < 100 && !v.applet.sendButton.isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(v.applet.headerFieldsPanel.isVisible());
        assertEquals("Noon is fine.", v.applet.bodyTextArea.getText());
        // The attached file is still on the reply after the failed send.
        assertEquals(1, v.applet.replyAttachments.length);
    }

    @Test
    public void attachedFilesStayWithTheReplyUntilRemoved() throws Exception {
        respond(alice);
        close(editor(file("a.txt", 10)), "okay.button.text");
        assertEquals(1, v.applet.replyAttachments.length);
        AttachmentEditor again = editor();
        assertEquals(1, again.getAttachments().length);
        click(button(again, mail.getString("attachment.editor.remove.button.tooltip")));
        // A removal is dropped when the editor is closed with cancel, so the one file stays.
        close(again, "cancel.button.text");
        assertEquals(1, v.applet.replyAttachments.length);
        AttachmentEditor third = editor();
        click(button(third, mail.getString("attachment.editor.remove.button.tooltip")));
        // Removal closed with okay empties the reply's list.
        close(third, "okay.button.text");
        assertEquals(0, v.applet.replyAttachments.length);
    }

    @Test
    public void cancelDropsTheReplyAndShowsTheMessageAgain() throws Exception {
        respond(alice);
        edt(() -> v.applet.bodyTextArea.setText("Draft"));
        click(v.applet.cancelButton);
        assertFalse(v.applet.headerFieldsPanel.isVisible());
        // The response scroll pane is back in the body panel, with the opened message shown and
        // the subject cleared.
        assertSame(v.applet.bodyPanel, v.applet.responseScrollPane.getParent());
        assertTrue(shownBody().contains("See you at noon."));
        assertEquals("", v.applet.subjectField.getText());
        assertTrue(v.applet.respondButton.isEnabled());
    }
}
