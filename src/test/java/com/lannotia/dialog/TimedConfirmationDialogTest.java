/*
 * Checks the timed yes/no dialog. Left alone, it answers with the preselected choice when its
 * seconds run out. A click answers with the clicked button's choice. Its highlight flashing
 * changes the preselected button's foreground only on the event thread. Each dialog is built and
 * shown on a worker thread, because setVisible on a modal dialog blocks until it closes.
 */
package com.lannotia.dialog;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The start-up question of the application: a yes/no that answers itself when its time runs out. */
public class TimedConfirmationDialogTest {

    private static Future<Integer> ask(final int preselected, final int seconds) {
        // The dialog is built, shown and read on the worker. getChoice runs only after setVisible
        // returns, that is after a timeout or a click has closed it.
        return open(() -> {
            TimedConfirmationDialog dialog = new TimedConfirmationDialog(new JFrame(), true);
            dialog.setMessage("Fetch the start-up settings?");
            dialog.selectButton(preselected);
            dialog.setTimeoutSeconds(seconds);
            dialog.setVisible(true);
            return dialog.getChoice();
        });
    }

    @Test
    public void timeoutAnswersThePreselectedChoiceAndAClickAnswersItsOwn() throws Exception {
        // With 1 preselected and a 1-second limit, no click is made, so the answer must be the
        // preselected 1. A 30-second limit below leaves time for the click to win.
        assertEquals(1, (int) result(ask(1, 1)));

        Future<Integer> clicked = ask(1, 30);
        click(showing(TimedConfirmationDialog.class).noButton);
        assertEquals(0, (int) result(clicked));
    }

    @Test
    public void theHighlightFlashesThePreselectedButtonOnTheEventThread() throws Exception {
        List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
        Future<Integer> asked = open(() -> {
            TimedConfirmationDialog dialog = new TimedConfirmationDialog(new JFrame(), true);
            dialog.setMessage("Fetch the start-up settings?");
            dialog.setHighlightColor(Color.ORANGE);
            // Each foreground change on noButton records whether it happened on the event thread.
            // Here those changes come from the highlight flashing the preselected button.
            dialog.noButton.addPropertyChangeListener("foreground", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
            dialog.selectButton(0);
            dialog.setTimeoutSeconds(30);
            dialog.setVisible(true);
            return dialog.getChoice();
        });
        TimedConfirmationDialog dialog = showing(TimedConfirmationDialog.class);
        // The test waits up to 3 s for at least two foreground changes, which is one flash on and
        // off, before it ends the dialog with a click.
        for (int i = 0; i < 60 && onEventThread.size() < 2; i++) {
            Thread.sleep(50);
        }
        click(dialog.noButton);
        assertEquals(0, (int) result(asked));
        assertTrue(onEventThread.size() >= 2);
        assertFalse(onEventThread.contains(false));
    }
}
