/*
 * Checks the applet's notice and question dialogs after their resize threads have fitted them to
 * long messages. Blocking calls run on a worker through SwingDriver.open, while the test polls the
 * showing dialog. It waits in 50 ms steps, up to 60 of them (3 s), for the asynchronous resize
 * work. It answers by clicking a button and then collects the call's result.
 */
package com.lannotia.dialog;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.swing.ScrollPaneConstants;

import org.junit.Test;

import com.britelio.vaultletsuite.progress.VaultletApplet;

/** The applet's notice and question dialogs, grown by their resize threads to fit the message. */
public class DialogResizeTest {
    private final VaultletApplet applet = new VaultletApplet() { };
    private final ResourceBundle gui = ResourceBundle.getBundle("TxikiLibGUIBundle");

    @Test
    public void aNoticeTallerThanWideIsFittedAndMayScroll() throws Exception {
        StringBuilder message = new StringBuilder();
        // Forty short lines split by <br> make content much taller than it is wide, so the fitted
        // notice must end up taller than wide.
        for (int i = 1; i <= 40; i++) {
            message.append("Sent to recipient ").append(i).append("<br>");
        }
        Future<?> notice = open(() -> { applet.showNotice(message.toString(), "Sent"); return null; });
        TimedMessageDialog dialog = showing(TimedMessageDialog.class);
        assertTrue(dialog.getHeight() > dialog.getWidth());
        // The scroll policy is set by the resize work some time after the dialog shows, so the
        // test polls for up to 3 s before asserting it.
        for (int i = 0; i < 60 && dialog.scrollPane.getVerticalScrollBarPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED; i++) {
            Thread.sleep(50);
        }
        assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, dialog.scrollPane.getVerticalScrollBarPolicy());
        click(button(dialog, gui.getString("message.dialog.close.button")));
        // result waits up to 20 s for showNotice to return after the close click, and rethrows
        // anything it threw.
        result(notice);
    }

    @Test
    public void aQuestionIsGrownOnTheEventThread() throws Exception {
        List<Thread> resizedOn = new CopyOnWriteArrayList<Thread>();
        // The listener records the thread on which each hierarchy-bounds event reaches it. None of
        // those threads may be the ConfirmationResizeThread, which would show that bounds were
        // changed off the event thread.
        AWTEventListener recorder = e -> resizedOn.add(Thread.currentThread());
        Toolkit.getDefaultToolkit().addAWTEventListener(recorder, AWTEvent.HIERARCHY_BOUNDS_EVENT_MASK);
        try {
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                // Twelve copies of a sentence of about 56 characters give roughly 670 characters,
                // which is enough to push the dialog past 450 pixels wide.
                message.append("The attachment will be saved unsealed on this computer. ");
            }
            Future<Boolean> asked = open(() -> applet.askWithOptions(message.toString(), "Save", 0));
            ConfirmationDialog dialog = showing(ConfirmationDialog.class);
            // The test waits until the dialog's worker thread has ended, so every resize it caused
            // has been recorded before the width and thread checks.
            for (int i = 0; i < 60 && dialog.worker.isAlive(); i++) {
                Thread.sleep(50);
            }
            assertTrue(dialog.getWidth() > 450);
            for (Thread t : resizedOn) {
                assertFalse(t instanceof ConfirmationResizeThread);
            }
            click(button(dialog, gui.getString("confirmation.button.no")));
            assertFalse(result(asked));
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(recorder);
        }
    }
}
