package com.lannotia.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives dialogs in tests as a user would: modal dialogs are opened from a worker thread, the
 * test finds the window and presses its buttons and keys on the event thread.
 */
public final class SwingDriver {
    /**
     * A cached pool starts a new thread whenever all are busy, so a modal call never waits behind
     * another still open.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private SwingDriver() {
    }

    /** Runs a blocking call (a modal dialog) off the test thread. */
    public static <V> Future<V> open(Callable<V> call) {
        return WORKER.submit(call);
    }

    public static <V> V result(Future<V> f) throws Exception {
        try {
            // A dialog that is never closed fails the test after 20 s instead of hanging it.
            return f.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            // Rethrows what the call itself threw, so tests can catch its own exception type.
            throw (Exception) ex.getCause();
        }
    }

    /** Waits until a showing window is, or holds, a component of this type, and returns that. */
    public static <T extends Component> T showing(Class<T> type) throws InterruptedException {
        // Polls every 50 ms for up to 600 rounds, 30 s in all.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // A dialog matches as the window itself; a panel or field is looked for inside it.
                T found = type.isInstance(w) ? type.cast(w) : find(w, type, 0);
                // getWindows also lists windows that are no longer shown, such as dialogs closed
                // by earlier tests.
                if (found != null && w.isShowing()) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /** The n-th component of a type under a container, depth first. */
    public static <T extends Component> T find(Container root, Class<T> type, int n) {
        // Matches count depth first, a container before its children. Example: n = 2, the first
        // child matches (n becomes 1), the next is a panel holding 3 matches; 1 < 3, so the search
        // goes into it for its second match.
        for (Component c : root.getComponents()) {
            // n drops only on a match, since && skips n-- otherwise.
            if (type.isInstance(c) && n-- == 0) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                int before = count((Container) c, type);
                if (n < before) {
                    return find((Container) c, type, n);
                }
                // Skips a whole subtree whose matches all come before the one wanted.
                n -= before;
            }
        }
        // null when there are fewer than n + 1 matches.
        return null;
    }

    private static int count(Container root, Class<?> type) {
        int n = 0;
        for (Component c : root.getComponents()) {
            n += (type.isInstance(c) ? 1 : 0) + (c instanceof Container ? count((Container) c, type) : 0);
        }
        return n;
    }

    /** The button showing this text or tool tip. */
    public static AbstractButton button(Container root, String text) {
        // Ends with null once the index passes the last button.
        for (int i = 0;; i++) {
            AbstractButton b = find(root, AbstractButton.class, i);
            if (b == null || text.equals(b.getText()) || text.equals(b.getToolTipText())) {
                return b;
            }
        }
    }

    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void click(final AbstractButton b) throws Exception {
        edt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** Presses and releases a key on a component. */
    public static void key(final Component c, final int code) throws Exception {
        edt(new Runnable() {
            public void run() {
                // Both events carry the same time, no modifiers and no key character.
                long now = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, code, KeyEvent.CHAR_UNDEFINED));
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }
}
