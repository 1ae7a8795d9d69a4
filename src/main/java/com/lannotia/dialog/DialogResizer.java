/*
 * Background thread that enlarges a TimedMessageDialog until its message text fits the visible
 * area of the scroll pane. It waits until the dialog is showing, then repeatedly grows it by fixed
 * steps on the event thread, re-centering it and rechecking the fit each time. If growth stops at
 * the size or screen-edge limit, the scroll pane is given a vertical scroll bar and a border.
 * Otherwise the text pane and viewport are pinned to the size that fit. It reads the owner's
 * messageText, scrollPane, parent, self and debug fields directly.
 */
package com.lannotia.dialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class DialogResizer extends Thread {

  /**
   * When true, each resize re-centers the dialog on owner.parent; when false,
   * setLocationRelativeTo(null) centers it on the screen.
   */
  private boolean centered;
  public DialogResizer(TimedMessageDialog owner, boolean centered) {
    this.owner = owner;
    this.centered = centered;
  }

    /**
     * Any exception, including an interruption of sleep or of invokeAndWait, ends the run silently
     * unless debug is on, and the dialog keeps whatever size it has reached by then.
     */
    public void run() {

        // Attempt to re-set size until our pane fits the message..
        try {

            // Set before the wait, from DialogUtils.getDialogBackground given the scroll pane and
            // the dialog.
            owner.messageText.setBackground(DialogUtils.getDialogBackground(owner.scrollPane, owner.self));

            // wait until our main dialog is up
            boolean waiting = true;
            // Polls every 100 ms for as long as the dialog is not showing, so the sizes read below
            // come from the laid-out window.
            while (waiting) {
                if (owner.isShowing()) {
                    waiting = false;
                } else {
                    if (owner.debug) System.out.println("MsgDialogWithTimeOutDefault waiting 100msg for dialog.isShowing() == true...");
                    sleep(100);
                }
            }
            if (owner.debug) System.out.println("Done waiting for dialog to display!");


            JViewport viewport = owner.scrollPane.getViewport();

            Dimension captionSize = owner.messageText.getSize();
            Dimension extantSize = viewport.getExtentSize();
            // The text fits only if it is no larger than the viewport's visible extent in both
            // dimensions; for example, text of 300x150 in an extent of 300x120 fails on height.
            boolean layoutIsCorrect = ((captionSize.width <= extantSize.width) && (captionSize.height <= extantSize.height));
            if (owner.debug) {
                System.out.println("captionSize ["+captionSize+"]");
                System.out.println("extantSize ["+extantSize+"]");
                System.out.println("TextEntryDialog layoutIsCorrect ["+layoutIsCorrect+"]");
            }
            // Integer division: a 500x200 dialog gives 2, so each step adds 32 wide and 16 high. A
            // dialog taller than it is wide is kept at 1, so each step adds 32 both ways.
            int ratioOfWidthToHeight = Math.max(1, owner.getWidth() / owner.getHeight());
            int resizeStepX = 32;
            int resizeStepY = resizeStepX / ratioOfWidthToHeight;
            if (owner.debug) System.out.println("ratioOfWidthToHeight ["+ratioOfWidthToHeight+"]");

            Point p = owner.getLocation();

            // The limits are checked before each step, so the dialog can end up one step past 800:
            // a width of 790 passes, grows to 822, and the next pass then stops.
            while (!layoutIsCorrect) {
                final int MAX_DIALOG_SIZE = 800;
                if ((owner.getWidth() > MAX_DIALOG_SIZE) ||
                    (owner.getHeight() > MAX_DIALOG_SIZE) || 
                    (p.x < 0) || 
                    (p.y < 0)) {
                    if (owner.debug) System.out.println("This dialog's grown too big or a bit offscreen, so we're, exiting resizing method...");
                    layoutIsCorrect = false;
                    break;
                }
                if (owner.debug) System.out.println("Attempting to resize to width ["+(owner.getWidth()+resizeStepX)+"] and height ["+(owner.getHeight()+resizeStepY)+"]");
                // Reads the position before resizing and re-centering, so the off-screen check in the
                // next pass sees the location from before this move.
                p = owner.getLocation();
                // Resizes, re-centers and lays out on the event thread; this thread waits for it.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Each step adds the same fixed amounts to the current size.
                        owner.setSize(owner.getWidth()+resizeStepX,owner.getHeight()+resizeStepY);
                        if (centered)
                            owner.setLocationRelativeTo(owner.parent);
                        else
                            owner.setLocationRelativeTo(null);
                        // Re-lays out the dialog so that the sizes read after invokeAndWait
                        // returns reflect the new dialog size.
                        owner.validate();
                    }
                });
                // Read only after invokeAndWait has returned, so the layout on the event thread is
                // already complete.
                captionSize = owner.messageText.getSize();
                extantSize = viewport.getExtentSize();
                layoutIsCorrect = ((captionSize.width <= extantSize.width) && (captionSize.height <= extantSize.height));
                if (owner.debug) {
                    System.out.println("captionSize ["+captionSize+"]");
                    System.out.println("extantSize ["+extantSize+"]");
                    System.out.println("TextEntryDialog layoutIsCorrect ["+layoutIsCorrect+"]");
                }
            }
            // Applied in both outcomes; when the text fits, no scroll bar appears.
            owner.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            boolean useScrollPane = !layoutIsCorrect;
            if (useScrollPane) {
                owner.scrollPane.setBorder(BorderFactory.createEtchedBorder());
                // Asks for the 1x1 rectangle at the scroll pane's origin to be made visible.
                owner.scrollPane.scrollRectToVisible(new Rectangle(0,0,1,1));
                return;
            }

            // Fixing the preferred and minimum sizes keeps later layouts at the size where the
            // text was found to fit.
            owner.messageText.setPreferredSize(captionSize);
            owner.messageText.setMinimumSize(captionSize);

            viewport.setPreferredSize(captionSize);
            viewport.setMinimumSize(captionSize);

            owner.validate();
        } catch(Exception e) {
            if (owner.debug) {
                System.out.println("Unable to resize TextEntryDialog [" +e.toString()+"]");
                e.printStackTrace();
            }
        }
    }

	/**
	 * The dialog being resized; its components are read and changed from this thread.
	 */
	final TimedMessageDialog owner;
  
}
