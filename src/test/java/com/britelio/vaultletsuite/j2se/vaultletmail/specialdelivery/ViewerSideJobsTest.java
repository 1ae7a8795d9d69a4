/*
 * Drives the running viewer that ViewerFixture builds through its side features by clicking its
 * menu items and buttons, then checks labels, stored attributes, what the server received, the
 * clipboard and window positions. All tests share one fixture: it is built and its clock synced
 * once before them, stopped once after them, and after each test the English item is clicked again
 * if another language was left selected. Calls that stay blocked while a dialog is up are wrapped
 * in open, and the Future they return is later collected with result. The window helper polls for
 * the dialog a click should raise. Tests that swap a field on the applet put it back in a finally
 * block so later tests see the original.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lannotia.dialog.ConfirmationDialog;
import com.lannotia.dialog.MessageDialog;
import com.lannotia.dialog.ProgressDialog;
import com.lannotia.net.UrlFetcher;
import com.lannotia.vaultletsuite.proxy.PreferencesServiceProxy;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.vaultletmail.MailDataFactory;
import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.SealedEnvelope;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;

/** The viewer's other jobs: language, preferences and sign-out, bug report, sender, links, window moves. */
public class ViewerSideJobsTest {
    /**
     * Static, so the viewer and its server are started once for the whole class rather than once
     * per test.
     */
    static ViewerFixture f;
    /**
     * English bundle of the viewer's own texts, used to look up expected labels and messages.
     */
    static final ResourceBundle texts = ResourceBundle.getBundle("SpecialDeliveryBundle", Locale.ENGLISH);
    /**
     * English bundle of the shared dialog library, used for button labels such as close, yes and
     * no.
     */
    static final ResourceBundle gui = ResourceBundle.getBundle("TxikiLibGUIBundle", Locale.ENGLISH);

    @BeforeClass
    public static void start() throws Exception {
        // Set before the fixture builds the viewer, so the viewer's texts come out in English and
        // match the texts and gui bundles.
        Locale.setDefault(Locale.ENGLISH);
        f = new ViewerFixture();
        // Synced once here, before any test signs in.
        f.syncTime();
    }

    @AfterClass
    public static void stop() throws Exception {
        f.stop();
    }

    @After
    public void backToEnglish() throws Exception {
        // A test that changes language leaves the menu on it, so this resets the labels and
        // attribute 902 to English before the next test, whatever order the tests run in.
        if (!f.applet.englishItem.isSelected()) {
            click(f.applet.englishItem);
        }
    }

    /** Signs in as ThreadedDecryptor does once the passphrase is typed. */
    static void signIn(ViewerFixture.Account a) throws Exception {
        // Authenticates the shared global key service directly, which skips the sign-in dialog
        // altogether.
        f.applet.globalKeyService.authenticate(a.email, a.passphrase.getBytes("UTF-8"));
        f.applet.logger.applyProxyConfig(f.applet.globalKeyService);
        // Enabling buttons changes Swing state, so it runs on the event thread; the buttons follow
        // whether authentication left the service valid.
        edt(() -> f.applet.setSignedInButtonsEnabled(f.applet.globalKeyService.isValid()));
    }

    /**
     * A showing window of this type that passes the test; other viewers' windows may linger. A
     * page that Swing's loader thread is still filling may throw while it is read: not shown yet.
     */
    static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
        // Gives up after 200 polls of 50 ms, about ten seconds.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                try {
                    // The window must be showing before the test is run on it, so hidden windows
                    // left by earlier tests are skipped without being read.
                    if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
                        return type.cast(w);
                    }
                } catch (RuntimeException stillLoading) {
                    // read again at the next poll
                }
            }
            Thread.sleep(50);
        }
        // Reached only when no window matched in any of the polls.
        throw new AssertionError("no " + type.getSimpleName() + " showing as expected");
    }

    /** Waits for the message dialog that shows this text, and closes it with its own button. */
    static void assertShown(String expected) throws Exception {
        // The dialog's text is HTML, so tags are stripped and each run of whitespace is collapsed
        // to one space before the match; for example "<p>Report\n  sent</p>" becomes "Report
        // sent".
        MessageDialog dialog = window(MessageDialog.class, d -> d.getTextPane().getText().replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").contains(expected));
        // Closed with its own button, so it is not found again by later window searches.
        click(button(dialog, gui.getString("message.dialog.close.button")));
    }

    /**
     * Matches against the raw pane text, markup included, unlike assertShown.
     */
    static HtmlViewerDialog page(String expected) throws Exception {
        return window(HtmlViewerDialog.class, d -> d.textPane.getText().contains(expected));
    }

    @Test
    public void languageMenuRelabelsTheWindowAndKeepsTheChoice() throws Exception {
        // The Spanish item relabels the window at once from the es bundle and stores "es" under
        // logger attribute 902.
        click(f.applet.spanishItem);
        ResourceBundle es = ResourceBundle.getBundle("SpecialDeliveryBundle", new Locale("es"));
        assertEquals(es.getString("applet.open.button"), f.applet.decryptButton.getText());
        assertEquals(es.getString("applet.language.menu"), f.applet.languageMenu.getText());
        assertEquals("es", f.applet.logger.getStringAttribute(902, ""));

        click(f.applet.russianItem);
        assertEquals(ResourceBundle.getBundle("SpecialDeliveryBundle", new Locale("ru")).getString("applet.open.button"), f.applet.decryptButton.getText());
        assertEquals("ru", f.applet.logger.getStringAttribute(902, ""));

        // Ends on English, so the class's other tests see English labels.
        click(f.applet.englishItem);
        assertEquals(texts.getString("applet.open.button"), f.applet.decryptButton.getText());
        assertEquals("en", f.applet.logger.getStringAttribute(902, ""));
    }

    @Test
    public void preferencesAreSavedAtSignOutAndReadBackAtTheNextSignIn() throws Exception {
        // Each call creates a new account with its own key pair on the server; a @localhost
        // address works here because signIn never opens the sign-in dialog.
        ViewerFixture.Account carol = f.account("carol@localhost", "carol passphrase");
        signIn(carol);
        click(f.applet.spanishItem);
        // A new message (sign in as another user) signs out, which saves the preferences.
        click(f.applet.newMessageItem);
        // Waits up to 400 tries of 50 ms (20 seconds) for ApplyPreferencesThread to finish before
        // the signed-out state is checked.
        ViewerFixture.waitFor(ApplyPreferencesThread.class, 400);
        assertFalse(f.applet.globalKeyService.isValid());
        // Cleared at sign-out, so the next sign-in reads the preferences from the server again.
        assertFalse(f.applet.preferencesLoaded);
        assertTrue(f.applet.isReady());

        signIn(carol);
        // "es" read back under 902 shows the value saved at sign-out reached the server and
        // returned.
        assertEquals("es", f.applet.preferencesService.getPreferences().get(902));
        // Signs out again, so the class is left signed out for the other tests.
        click(f.applet.dismissButton);
        ViewerFixture.waitFor(ApplyPreferencesThread.class, 400);
        assertFalse(f.applet.globalKeyService.isValid());
    }

    @Test
    public void signOutWithTheServerGoneReportsItAndStillDropsTheKeys() throws Exception {
        signIn(f.account("erin@localhost", "erin passphrase"));
        click(f.applet.spanishItem);
        PreferencesServiceProxy saving = f.applet.preferencesService;
        // Points at port 1 on the loopback address, where no server answers, so saving the
        // preferences at sign-out fails.
        f.applet.preferencesService = new PreferencesServiceProxy(f.applet.retainingServiceName, "http://127.0.0.1:1/gone", null);
        try {
            click(f.applet.dismissButton);
            // The failed save raises a confirmation; answering No must still let the sign-out
            // finish.
            click(button(window(ConfirmationDialog.class, d -> true), gui.getString("confirmation.button.no")));
            ViewerFixture.waitFor(ApplyPreferencesThread.class, 400);
            // The keys are dropped even though the preferences were not saved.
            assertFalse(f.applet.globalKeyService.isValid());
        } finally {
            // Restored so later tests save to the fixture's server.
            f.applet.preferencesService = saving;
        }
    }

    @Test
    public void aLoggedExceptionOffersAReportThatReachesTheDropBox() throws Exception {
        // logError stays blocked on the bug-found confirmation, so it is wrapped in open.
        Future<Object> logged = open(() -> {
            f.applet.logger.logError("Opening failed", new IllegalStateException("disk 42 gone"));
            return null;
        });
        // The confirmation is picked by its title, since other confirmations may be showing; Yes
        // posts the report.
        click(button(window(ConfirmationDialog.class, d -> d.getTitle().equals(texts.getString("bug.found.confirmation.prompt.title"))), gui.getString("confirmation.button.yes")));
        result(logged);
        assertShown(texts.getString("bug.report.post.success.msg"));
        String report = new UrlFetcher().fetchText(url("/delivered?to=dropbox@localhost")).toString();
        // The delivered text must be longer than 200 characters yet must not contain the
        // exception's message.
        assertTrue(report, report.length() > 200 && !report.contains("disk 42 gone"));

        // No drop box for the address: the report goes to the clipboard, with the steps to send it.
        String suffix = f.applet.systemEmailSuffix;
        // A .invalid domain never resolves, so the report cannot be posted and falls back to the
        // clipboard.
        f.applet.systemEmailSuffix = "@nowhere.invalid";
        try {
            open(() -> {
                f.applet.handleReportAction(null);
                return null;
            });
            assertShown(texts.getString("bug.report.post.extra.steps.msg"));
            // Unlike the posted report, the clipboard copy contains the exception's message.
            String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            assertTrue(clip.contains("disk 42 gone"));
        } finally {
            f.applet.systemEmailSuffix = suffix;
        }
    }

    @Test
    public void senderInformationShowsTheSenderAndTheSignatureStatus() throws Exception {
        VaultletMailData mail = new MailDataFactory().createMailData();
        mail.setFroms(new String[] {"dave@localhost"});
        VaultletMailUtils.setFromNames(mail, new String[] {"Dave Jones"}, "UTF-8");
        mail.setContentType("text/plain; charset=UTF-8");
        // Set directly, as if a mail had been opened, so the sender button has something to
        // describe.
        f.applet.currentMail = mail;
        // The status worked out here is the one the dialog later shows; with no signature on this
        // mail it is the unknown status asserted below.
        f.applet.getInnerMsgSignatureStatus(mail, "hello".getBytes("UTF-8"));
        try {
            // Changes button state on the event thread; undone in the finally block.
            edt(() -> f.applet.setButtonsForSendMode(true));
            open(() -> {
                click(f.applet.senderInfoButton);
                return null;
            });
            HtmlViewerDialog dialog = page("dave@localhost");
            assertTrue(dialog.textPane.getText().contains("Dave Jones"));
            assertTrue(dialog.textPane.getText().contains(texts.getString("applet.signature.unknown")));
            click(dialog.closeButton);
        } finally {
            // Cleared, with the buttons reset below, so later tests start with no current mail.
            f.applet.currentMail = null;
            edt(() -> f.applet.setButtonsForSendMode(false));
        }
    }

    @Test
    public void linksOpenInThePageWindowOrShowWhyTheBrowserCouldNot() throws Exception {
        open(() -> {
            click(f.applet.passwordResetItem);
            return null;
        });
        HtmlViewerDialog reset = page("Passwords are reset");
        // A link in a page goes to the desktop's browser, which this display lacks.
        HyperlinkEvent link = new HyperlinkEvent(reset.textPane, HyperlinkEvent.EventType.ACTIVATED, url("/eula.txt"));
        open(() -> {
            // Fired on the event thread inside open, because the error dialog that follows stays
            // blocked until closed.
            edt(() -> reset.textPane.fireHyperlinkUpdate(link));
            return null;
        });
        // Looked up in the default locale, which start set to English.
        assertShown(ResourceBundle.getBundle("VaultletMailBundle").getString("vm.url.loading.problems.msg"));
        click(reset.closeButton);

        open(() -> {
            click(f.applet.getSuiteButton);
            return null;
        });
        // The Get Suite button shows a message that carries the server's root URL.
        assertShown(f.server.url() + "/");

        // The forgot-passphrase choice of the sign-in dialog opens the reset page.
        MailItem bob = new MailItem();
        // An address outside @localhost, so the sign-in dialog lists it.
        bob.address = "bob@example.org";
        bob.hasAccount = true;
        SealedEnvelope envelope = new SealedEnvelope();
        envelope.recipients = new MailItem[] {bob};
        Future<AuthenticationDialog> signIn = open(() -> f.applet.newAuthenticationDialog(envelope, false));
        // Found by its selected account being this exact object, which tells it apart from any
        // other sign-in dialogs still open.
        AuthenticationDialog dialog = window(AuthenticationDialog.class, d -> d.getSelectedAccount() == bob);
        // Scans labels by index until find returns null, clicking each one whose text is the
        // forgot-passphrase text.
        for (int i = 0; find(dialog, JLabel.class, i) != null; i++) {
            JLabel label = find(dialog, JLabel.class, i);
            if (texts.getString("AuthenticationDialog.lbl_forgotMyPassphrase.text").equals(label.getText())) {
                // The label is not a button, so a one-click MOUSE_CLICKED event is dispatched to
                // it on the event thread.
                edt(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
            }
        }
        click(page("Passwords are reset").closeButton);
        // Once the reset page is closed, the sign-in dialog returns with the forgot-password
        // choice set.
        assertTrue(result(signIn).isForgotPassword());
    }

    private static URL url(String path) throws Exception {
        return new URL(f.server.url() + path);
    }

    static void assertCentred(ProgressDialog dialog) throws Exception {
        // Half a second for the dialog to follow the window after it is resized or moved.
        Thread.sleep(500);
        Point applet = f.applet.getLocationOnScreen();
        Point shown = dialog.getLocationOnScreen();
        // Centres are compared with 2 pixels of slack for integer halving; for example, an applet
        // at x 60 and 560 wide has its centre at 340, so a dialog 200 wide passes when placed
        // between x 238 and 242.
        assertEquals(applet.x + f.applet.getWidth() / 2, shown.x + dialog.getWidth() / 2, 2);
        assertEquals(applet.y + f.applet.getHeight() / 2, shown.y + dialog.getHeight() / 2, 2);
    }

    @Test
    public void resizingAndMovingTheWindowRecentresTheProgressDialog() throws Exception {
        Rectangle before = f.app.getBounds();
        open(() -> {
            // Shown inside open, in case the call stays blocked while the dialog is up; the dialog
            // is then found by its title.
            f.applet.displayProgressDialog("Working", "Please wait", 10, true);
            return null;
        });
        ProgressDialog dialog = window(ProgressDialog.class, d -> d.getTitle().equals("Working"));
        try {
            edt(() -> f.app.setSize(560, 440));
            assertCentred(dialog);
            edt(() -> f.app.setLocation(60, 20));
            assertCentred(dialog);
        } finally {
            // Closes the progress dialog and puts the frame back where it was, even if a check
            // failed.
            f.applet.endTask();
            edt(() -> f.app.setBounds(before));
        }
    }
}
