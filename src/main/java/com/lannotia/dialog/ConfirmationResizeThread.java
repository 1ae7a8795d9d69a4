/*
 * Background thread that grows a ConfirmationDialog until its message text fits inside the scroll
 * pane's visible area. It first gives the text the dialog background colour, then polls until the
 * dialog is showing, so it can be started before the dialog is made visible. Each pass enlarges,
 * re-centres and validates the dialog on the event thread, then measures again. Growth ends when
 * the text fits, when either dimension is past 800, or when the recorded location is negative.
 * Afterwards the scroll pane either keeps scroll bars and gets a border, or the fitted size is
 * pinned as the text's preferred and minimum size.
 */
package com.lannotia.dialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ConfirmationResizeThread extends Thread {

    final ConfirmationDialog owner;

    public ConfirmationResizeThread(ConfirmationDialog owner, boolean centerOnParent) {
        this.owner = owner;
        this.centerOnParent = centerOnParent;
    }

    @Override
    public void run() {
        try {
            owner.messageText.setBackground(DialogUtils.getDialogBackground(owner.messageScroll, owner.self));
            // The sizes below only mean something once the dialog is on screen, so this loop
            // sleeps in 100 ms slices until isShowing is true; it has no time limit.
            boolean waitForDialog = true;
            while (waitForDialog) {
                if (!owner.isShowing()) {
                    if (owner.debug) {
                        System.out.println("ConfirmationDailog waiting 100msg for dialog.isShowing() == true...");
                    }
                    sleep(100);
                } else {
                    waitForDialog = false;
                }
            }
            if (owner.debug) {
                System.out.println("Done waiting for dialog to display!");
            }
            JViewport viewport = owner.messageScroll.getViewport();
            Dimension captionSize = owner.messageText.getSize();
            Dimension extentSize = viewport.getExtentSize();
            // Fits only when the text pane is no larger than the viewport's visible extent in both
            // width and height; overflow in either dimension starts the growth loop.
            boolean layoutIsCorrect = (captionSize.width <= extentSize.width)
                    && (captionSize.height <= extentSize.height);
            if (owner.debug) {
                System.out.println("captionSize [" + captionSize + "]");
                System.out.println("extantSize [" + extentSize + "]");
                System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
            }
            int widthStep = 32;
            // Integer division, kept at least 1 so a dialog taller than it is wide grows by whole
            // steps instead of dividing by zero below.
            int ratioOfWidthToHeight = Math.max(1, owner.getWidth() / owner.getHeight());
            // The height grows in step with the dialog's proportions
            int heightStep = widthStep / ratioOfWidthToHeight;
            if (owner.debug) {
                System.out.println("ratioOfWidthToHeight [" + ratioOfWidthToHeight + "]");
            }

            // Each pass adds 32 to the width and heightStep to the height; for example, a 500x200
            // dialog has a ratio of 2 and grows 16 taller per pass, going to 532x216, then
            // 564x232.
            Point currentLocation = owner.getLocation();
            while (!layoutIsCorrect) {
                // A width or height of exactly 800 still passes this guard, so the dialog can end
                // one step past the limit, for example 832 wide.
                if ((owner.getWidth() <= 800) && (owner.getHeight() <= 800) && (currentLocation.x >= 0) && (currentLocation.y >= 0)) {
                    if (owner.debug) {
                        System.out.println("Attempting to resize to width [" + (owner.getWidth() + widthStep) + "]"
                                + " and height [" + (owner.getHeight() + heightStep) + "]");
                    }
                    // The location is read before resizing and re-centring, so the off-screen check
                    // sees the position from before this centring.
                    currentLocation = owner.getLocation();
                    // Resized, re-centred and laid out on the event thread; this thread waits for it.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            owner.setSize(owner.getWidth() + widthStep, owner.getHeight() + heightStep);
                            if (centerOnParent) {
                                owner.setLocationRelativeTo(owner.parent);
                            } else {
                                owner.setLocationRelativeTo(null);
                            }
                            owner.validate();
                        }
                    });
                    // Measured after invokeAndWait returns, so the sizes reflect the layout the
                    // event thread has just done.
                    captionSize = owner.messageText.getSize();
                    extentSize = viewport.getExtentSize();
                    layoutIsCorrect = (captionSize.width <= extentSize.width) && (captionSize.height <= extentSize.height);
                    if (owner.debug) {
                        System.out.println("captionSize [" + captionSize + "]");
                        System.out.println("extantSize [" + extentSize + "]");
                        System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
                    }
                } else {
                    if (owner.debug) {
                        System.out.println("This dialog's grown too big or a bit offscreen, "
                                + "so we're, exiting resizing method...");
                    }
                    // Leaving through this branch means the text still overflows, which selects
                    // the bordered, scrolling outcome below.
                    layoutIsCorrect = false;
                    break;
                }
            }
            // Vertical scrolling is allowed in both outcomes; the etched border and the scroll to
            // the top-left apply only when the text could not be fitted.
            owner.messageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            if (!layoutIsCorrect) {
                owner.messageScroll.setBorder(BorderFactory.createEtchedBorder());
                owner.messageScroll.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            } else {
                // Pins the fitted size on the text pane and its viewport so later layout passes
                // keep it, then lays the dialog out again.
                owner.messageText.setPreferredSize(captionSize);
                owner.messageText.setMinimumSize(captionSize);
                viewport.setPreferredSize(captionSize);
                viewport.setMinimumSize(captionSize);
                owner.validate();
            }

        } catch (Exception e) {
            // Any failure, such as an interrupted sleep or an exception from the event-thread
            // task, ends resizing at whatever size was reached; it is printed only in debug mode.
            if (owner.debug) {
                System.out.println("Unable to resize TextEntryDialog [" + e.toString() + "]");
                e.printStackTrace();
            }
        }
    }
    /**
     * Chooses whether each re-centre is relative to the owner's parent or to the screen.
     */
    private boolean centerOnParent;
}
