package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.faceless.pdf2.viewer2.DocumentPanel;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lannotia.dialog.ConfirmationDialog;
import com.lannotia.dialog.MessageDialog;
import com.lannotia.dialog.PassphraseDialog;
import com.lannotia.vaultletsuite.agreement.AgreementDialog;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentFile;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentDownloader;
import com.lannotia.vaultletsuite.vaultletmail.MailDataFactory;
import com.lannotia.vaultletsuite.vaultletmail.PdfViewerFrame;

/** Opening a sealed message in the viewer against the stand-in, as a recipient does. */
public class OpenMessageTest {
    /**
     * Shared by all tests: made once in start and stopped in stop.
     */
    static ViewerFixture f;
    static ViewerFixture.Account alice, bob;
    static final ResourceBundle texts = ResourceBundle.getBundle("SpecialDeliveryBundle");
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        f = new ViewerFixture();
        // clockSynchronized is cleared by signedTimeIsRefusedByTheBuiltInKey, which calls syncTime
        // again in its finally block.
        f.syncTime();
        alice = f.account("alice@example.test", "alice passphrase");
        bob = f.account("bob@example.test", "bob passphrase");
    }

    @AfterClass
    public static void stop() throws Exception {
        f.stop();
    }

    /** Each test starts signed out with a cleared window, as after sign-out and File, Clear. */
    @Before
    public void signedOut() throws Exception {
        f.signOut();
    }

    /** Pastes the text into the text area and presses the open button. */
    static void paste(String text) throws Exception {
        // The text is set on the event thread before the open button is pressed.
        edt(() -> f.applet.bodyTextArea.setText(text));
        click(f.applet.decryptButton);
    }

    /** Waits until the open has ended. */
    static void waitOpened() throws Exception {
        // Call this after every open, refused ones included, so the next step does not overlap a
        // running ThreadedDecryptor.
        ViewerFixture.waitFor(ThreadedDecryptor.class, 600);
    }

    static void type(JTextField field, String text) throws Exception {
        edt(() -> field.setText(text));
        key(field, KeyEvent.VK_A);
    }

    static AuthenticationDialog signIn(String passphrase) throws Exception {
        // Uses the sign-in dialog already on screen. It is returned so callers can tell a new
        // dialog from the old one.
        AuthenticationDialog dialog = showing(AuthenticationDialog.class);
        type(find(dialog, JPasswordField.class, 0), passphrase);
        click(button(dialog, texts.getString("AuthenticationDialog.btn_login.text")));
        return dialog;
    }

    /** The text of the message dialog now showing, closed with its own button. */
    static String message() throws Exception {
        MessageDialog dialog = showing(MessageDialog.class);
        // The text is read before the dialog is closed. It is trimmed because callers compare it
        // with trimmed bundle texts.
        String text = dialog.getTextPane().getDocument().getText(0, dialog.getTextPane().getDocument().getLength());
        click(button(dialog, ResourceBundle.getBundle("TxikiLibGUIBundle").getString("message.dialog.close.button")));
        return text.trim();
    }

    /** Declines the bug report the viewer offers after a logged exception. */
    static void noReport() throws Exception {
        ConfirmationDialog dialog = showing(ConfirmationDialog.class);
        click(button(dialog, ResourceBundle.getBundle("TxikiLibGUIBundle").getString("confirmation.button.no")));
    }

    /** The text the body pane shows. */
    static String shown() throws Exception {
        return f.applet.mailBodyPane.getDocument().getText(0, f.applet.mailBodyPane.getDocument().getLength());
    }

    /** A mail from Alice to the account, as delivered to it. */
    static String sealed(ViewerFixture.Account to, String body, VaultletMailData restrictions) throws Exception {
        // The third argument is the secret code, used only for a recipient without an account (as
        // in firstTimeRecipientGivesTheSecretCodeAndCreatesAnAccount). Here it is null, as are the
        // two attachment arrays.
        return f.deliver(alice, f.seal(alice, to.email, null, "Lunch", body, restrictions, null, null));
    }

    @Test
    public void opensForAnExistingAccount() throws Exception {
        VaultletMailData receipt = new MailDataFactory().createMailData();
        receipt.setReceiptRequested(true);
        // The prefix checks that the sealed block is found inside surrounding text.
        paste("Forwarded:\n" + sealed(bob, "See you at noon.", receipt));
        signIn(bob.passphrase);
        waitOpened();
        String shown = shown();
        // The shown text is the assert message, so a failure reports what was actually displayed.
        assertTrue(shown, shown.contains("See you at noon.") && shown.contains("Lunch") && shown.contains("alice@example.test"));
        assertTrue(shown, shown.contains(texts.getString("applet.signature.valid")));
        assertTrue(f.applet.respondButton.isEnabled());
        // Follows from setReceiptRequested(true) on the restrictions.
        assertTrue(f.applet.receiptAlertLabel.isVisible());
        assertEquals("bob@example.test", f.applet.globalKeyService.getUserName());
    }

    @Test
    public void wrongPassphraseAsksAgainFromTheClipboardOnWakeUp() throws Exception {
        String block = sealed(bob, "Second try.", null);
        // The text area is emptied so that the poller takes the block from the clipboard instead.
        edt(() -> f.applet.bodyTextArea.setText(""));
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(block), null));
        f.applet.start(); // the wake-up: the poller opens the clipboard's block
        AuthenticationDialog first = signIn("not my passphrase");
        AuthenticationDialog second = signIn(bob.passphrase);
        // A wrong passphrase brings up a new dialog rather than reusing the first one. loginFailed
        // stays set after the later success.
        assertNotSame(first, second);
        assertTrue(f.applet.loginFailed);
        waitOpened();
        assertTrue(shown().contains("Second try."));
    }

    @Test
    public void cancelAtSignInEndsTheOpen() throws Exception {
        paste(sealed(bob, "Not now.", null));
        AuthenticationDialog dialog = showing(AuthenticationDialog.class);
        click(button(dialog, texts.getString("AuthenticationDialog.btn_cancel.text")));
        waitOpened();
        // Cancel leaves no signed-in key service and makes the open button usable again.
        assertFalse(f.applet.globalKeyService.isValid());
        assertFalse(shown().contains("Not now."));
        assertTrue(f.applet.decryptButton.isEnabled());
    }

    @Test
    public void firstTimeRecipientGivesTheSecretCodeAndCreatesAnAccount() throws Exception {
        String carol = "carol@example.test";
        paste(f.deliver(alice, f.seal(alice, carol, "open sesame", "Welcome", "Hello Carol.", null, null, null)));
        PassphraseDialog code = showing(PassphraseDialog.class);
        // One character more than the real code, so the incorrect-code message appears and the
        // code is asked for again.
        edt(() -> find(code, JTextField.class, 0).setText("open sesame!"));
        click(button(code, ResourceBundle.getBundle("TxikiLibGUIBundle").getString("okay.button")));
        assertEquals(texts.getString("incorrect.secret.code.msg"), message());
        PassphraseDialog again = showing(PassphraseDialog.class);
        edt(() -> find(again, JTextField.class, 0).setText("open sesame"));
        click(button(again, ResourceBundle.getBundle("TxikiLibGUIBundle").getString("okay.button")));

        NewAccountDialog account = showing(NewAccountDialog.class);
        edt(() -> find(account, JTextField.class, 0).setText("Carol Smith"));
        type(find(account, JPasswordField.class, 0), "carol passphrase");
        type(find(account, JPasswordField.class, 1), "carol passphrase");
        // The agreement dialog opened by the click is modal. The click therefore runs through
        // open, and result waits for it to return.
        Future<?> create = open(() -> { click(button(account, texts.getString("NewAccountDialog.btn_createAccount.text"))); return null; });
        AgreementDialog eula = showing(AgreementDialog.class);
        click(button(eula, ResourceBundle.getBundle("VSGuiUtilsBundle").getString("agreement.buttons.yes.text")));
        result(create);

        // The account and its key pair are made and signed in; the server opens the content key.
        waitOpened();
        assertTrue(shown(), shown().contains("Hello Carol."));
        assertEquals(carol, f.applet.globalKeyService.getUserName());
        // The key pair made during account creation has the same label as the one the server lists
        // for that address.
        assertEquals(f.applet.currentPublicKey.getLabel(), f.proxy().getValidPublicKeyByEmail(carol).getLabel());
    }

    /**
     * A mail with a view limit or self-destruct time is sent restricted: the server keeps half of
     * it, and the challenge for that half, encrypted to the built-in server key, is refused by the
     * stand-in. The view count and the timer come after this check.
     */
    @Test
    public void restrictedMailIsRefusedItsRetainedContent() throws Exception {
        VaultletMailData restrictions = new MailDataFactory().createMailData();
        restrictions.setMaxViews(1);
        // 60000 ms, that is 60 seconds.
        restrictions.setSelfDestructMillis(60000L);
        paste(sealed(bob, "Read once.", restrictions));
        signIn(bob.passphrase);
        String refused = message();
        assertTrue(refused, refused.startsWith(texts.getString("unable.to.display.msg").trim()));
        noReport();
        waitOpened();
        assertFalse(shown().contains("Read once."));
    }

    /**
     * The view limit is checked after the inner mail is decrypted, by logging the view with the
     * server under the envelope's id, before the body shows. Behind the retained-content check: a
     * limit in a mail sealed in the message itself (id 0), which the server does not hold, so the
     * count is refused and the viewer warns and shows no body.
     */
    @Test
    public void viewLimitIsCountedBeforeTheBodyShows() throws Exception {
        VaultletMailData limit = new MailDataFactory().createMailData();
        limit.setMaxViews(1);
        // Changed only around this seal and put back to 0 in finally, so other tests seal with the
        // usual value.
        f.typeId = 10;
        try {
            paste(sealed(bob, "Read once.", limit));
        } finally {
            f.typeId = 0;
        }
        signIn(bob.passphrase);
        String refused = message();
        // This refusal text comes from VaultletMailBundle, not from the SpecialDeliveryBundle used
        // by the other tests.
        assertTrue(refused, refused.startsWith(ResourceBundle.getBundle("VaultletMailBundle").getString("vm.msg.halflifed.or.scopecontrolled.content.problems.msg").trim()));
        waitOpened();
        assertFalse(shown().contains("Read once."));
        assertTrue(f.applet.decryptButton.isEnabled());
    }

    @Test
    public void selfDestructCountsDownAndPurges() throws Exception {
        paste(sealed(bob, "Gone soon.", null));
        signIn(bob.passphrase);
        waitOpened();
        // Behind the retained-content check: the timer as ThreadedDecryptor starts it for a mail
        // whose expiration the server set.
        f.applet.currentMail.setId(f.lastMailId);
        // Expires 3000 ms after the current server time.
        f.applet.currentMail.setExpirationMillis(f.applet.globalKeyService.currentServerTime() + 3000L);
        f.applet.launchSelfDestructTimer(f.applet.currentMail);
        Thread.sleep(1500);
        // After 1500 of the 3000 ms, between 0 and 2 seconds are left, so "0:01" and "00:02" both
        // match.
        assertTrue(f.applet.expirationLabel.getText(), f.applet.expirationLabel.getText().matches("Expires in 00?:0[0-2]"));
        // Adds 3000 ms, for 4500 ms in all, which is past the expiration, so the mail must be
        // purged.
        Thread.sleep(3000);
        assertFalse(f.applet.scopeAlertPanel.isVisible());
        assertNull(f.applet.currentMail);
        assertFalse(shown().contains("Gone soon."));
    }

    static File file(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The View or Save button of the attachment whose label, before its two buttons, reads the sender's file name. */
    static AbstractButton attachment(String name, java.util.List<?> buttons) {
        // The loop has no bound: a name that is not shown ends with ArrayIndexOutOfBoundsException
        // from getComponent. Each attachment takes three components (label, view, save), so label
        // i is at 3 * i.
        for (int i = 0;; i++) {
            if (((JLabel) f.applet.attachmentPanel.getComponent(3 * i)).getText().equals(name)) {
                return (AbstractButton) buttons.get(i);
            }
        }
    }

    /** The window opened tall enough to show its file: its content pane is over twice its button row. */
    static void assertRoomForContent(JFrame window, Component buttonRow) {
        int height = window.getContentPane().getHeight();
        // For example, a button row of 30 px needs a content pane over 60 px.
        assertTrue(height + " for a button row of " + buttonRow.getHeight(), height > 2 * buttonRow.getHeight());
    }

    static String viewed(AbstractButton view) throws Exception {
        click(view);
        AttachmentViewerFrame viewer = showing(AttachmentViewerFrame.class);
        assertRoomForContent(viewer, find(viewer, JToggleButton.class, 0).getParent());
        javax.swing.text.Document text = find(viewer, javax.swing.JEditorPane.class, 0).getDocument();
        // The document is still readable after dispose because it is held by the variable above.
        edt(() -> viewer.dispose());
        return text.getText(0, text.getLength());
    }

    @Test
    public void attachmentsAreViewedAndSaved() throws Exception {
        File note = file(folder.getRoot(), "note.txt", "Bring the slides.");
        File slides = new File(folder.getRoot(), "slides.pdf");
        // Two pages, checked later through getNumberOfPages; the document is closed after saving.
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.addPage(new PDPage());
        document.save(slides);
        document.close();
        File agenda = file(folder.newFolder(), "agenda.txt", "1. Figures\n2. Lunch");
        AttachmentFile[] zipped = f.zipped(alice, new AttachmentFile(agenda.getPath(), "agenda.txt", agenda.length()));
        paste(f.deliver(alice, f.seal(alice, bob.email, null, "Lunch", "Files attached.", null, zipped, new AttachmentFile[] {
                new AttachmentFile(note.getPath(), "note.txt", note.length()), new AttachmentFile(slides.getPath(), "slides.pdf", slides.length())})));
        signIn(bob.passphrase);
        waitOpened();
        // Two inline attachments and one zipped one.
        assertEquals(3, f.applet.viewButtons.size());
        // The strip is wider than the window; its scrollbar leaves the buttons their whole height.
        assertEquals(f.applet.attachmentPanel.getPreferredSize().height, f.applet.attachmentScrollPane.getViewport().getHeight());
        assertEquals("Bring the slides.", viewed(attachment("note.txt", f.applet.viewButtons)));
        // The zipped one is downloaded from the sender's service, then opened with the mail's key.
        assertEquals("1. Figures\n2. Lunch", viewed(attachment("agenda.txt", f.applet.viewButtons)));
        click(attachment("slides.pdf", f.applet.viewButtons));
        PdfViewerFrame pdf = showing(PdfViewerFrame.class);
        assertEquals(2, showing(DocumentPanel.class).getPDF().getNumberOfPages());
        assertRoomForContent(pdf, button(pdf, ">").getParent());
        edt(() -> pdf.dispose());

        File saved = new File(folder.getRoot(), "saved.txt");
        // The file chooser is modal, so the click runs through open.
        open(() -> { click(attachment("agenda.txt", f.applet.saveButtons)); return null; });
        JFileChooser chooser = showing(JFileChooser.class);
        assertEquals("agenda.txt", chooser.getSelectedFile().getName());
        edt(() -> chooser.setSelectedFile(saved));
        click(button(chooser, UIManager.getString("FileChooser.saveButtonText")));
        // Polls up to 600 × 50 ms, that is 30 s, until the file has content. It then waits for the
        // downloader so the write has finished before the file is read.
        for (int i = 0; i < 600 && saved.length() == 0; i++) {
            Thread.sleep(50);
        }
        ViewerFixture.waitFor(AttachmentDownloader.class, 600);
        assertEquals("1. Figures\n2. Lunch", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void signedTimeIsRefusedByTheBuiltInKey() throws Exception {
        // Cleared before the paste. The finally block restores it through syncTime.
        f.applet.clockSynchronized = false;
        try {
            paste(sealed(bob, "Any time.", null));
            // Here the report offer comes before the message, unlike the other refusals.
            noReport();
            assertEquals(texts.getString("unable.to.synchronize.system.clock.msg"), message());
            waitOpened();
            assertFalse(f.applet.clockSynchronized);
            assertTrue(f.applet.decryptButton.isEnabled());
        } finally {
            f.syncTime();
        }
    }

    @Test
    public void emptyAndMalformedInputAreRefused() throws Exception {
        paste("");
        assertEquals(texts.getString("empty.clipboard.content.msg"), message());
        waitOpened();
        StringBuilder text = new StringBuilder();
        // Each piece is 22 characters, so 28 pieces give 616.
        while (text.length() < 600) {
            text.append("Not a sealed message. ");
        }
        paste(text.toString());
        assertEquals(texts.getString("invalid.sd.msg.format.msg"), message());
        waitOpened();
        String block = sealed(bob, "Damaged.", null);
        // Cuts out characters 200 to 399, which needs a block longer than 400 characters.
        paste(block.substring(0, 200) + block.substring(400));
        String damaged = message();
        assertTrue(damaged, damaged.startsWith(texts.getString("unable.to.display.msg").trim()));
        noReport();
        waitOpened();
        assertTrue(f.applet.decryptButton.isEnabled());
    }
}
