/*
 * Background thread that grows a TimedConfirmationDialog until its message pane fits within the
 * scroll pane's visible extent. It recolours the pane from the dialog background and polls in 100
 * ms steps until the dialog is showing. On each pass it enlarges the dialog by 32 pixels in width
 * and a proportional amount in height, then re-centres and validates it on the event thread.
 * Growth ends when the text fits, when either dimension is past 800, or when the location read
 * before a pass is negative. The scroll pane is then either given a border and scrolled to the
 * top, or the fitted size is pinned.
 */
package com.lannotia.dialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class TimeoutResizeThread extends Thread {

    final TimedConfirmationDialog owner;

    public TimeoutResizeThread(TimedConfirmationDialog owner, boolean centerOnParent) {
        this.owner = owner;
        this.centerOnParent = centerOnParent;
    }

    @Override
    public void run() {

        try {
            owner.messagePane.setBackground(DialogUtils.getDialogBackground(owner.scrollPane, owner.dialog));
            boolean waitForDialog = true;
            // There is no upper bound on waiting; a dialog that is never shown keeps this thread
            // sleeping.
            while (waitForDialog) {
                if (!owner.isShowing()) {
                    if (owner.debug) {
                        System.out.println("ConfirmationDialogWithTimeOutDeault waiting 100msg for dialog.isShowing() == true...");
                    }
                    sleep(100);
                } else {
                    waitForDialog = false;
                }
            }
            if (owner.debug) {
                System.out.println("Done waiting for dialog to display!");
            }
            JViewport viewport = owner.scrollPane.getViewport();
            Dimension captionSize = owner.messagePane.getSize();
            Dimension extentSize = viewport.getExtentSize();
            // Overflow in either dimension counts as not fitting; an exact match in both
            // dimensions fits.
            boolean layoutIsCorrect = (captionSize.width <= extentSize.width)
                    && (captionSize.height <= extentSize.height);
            if (owner.debug) {
                System.out.println("captionSize [" + captionSize + "]");
                System.out.println("extantSize [" + extentSize + "]");
                System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
            }
            int widthStep = 32;
            // Integer ratio, kept at least 1 so a dialog taller than it is wide does not make the
            // next line divide by zero.
            int ratioOfWidthToHeight = Math.max(1, owner.getWidth() / owner.getHeight());
            // The height grows in step with the dialog's proportions
            int heightStep = widthStep / ratioOfWidthToHeight;
            if (owner.debug) {
                System.out.println("ratioOfWidthToHeight [" + ratioOfWidthToHeight + "]");
            }

            // Worked example: a 600x250 dialog gives a ratio of 2 and a height step of 16, so
            // successive passes go to 632x266, then 664x282, and so on.
            Point currentLocation = owner.getLocation();
            while (!layoutIsCorrect) {
                // A width or height of exactly 800 still passes, so the dialog can end one step
                // past the limit, for example 832 wide.
                if ((owner.getWidth() <= 800) && (owner.getHeight() <= 800) && (currentLocation.x >= 0) && (currentLocation.y >= 0)) {
                    if (owner.debug) {
                        System.out.println("Attempting to resize to width [" + (owner.getWidth() + widthStep) + "]"
                                + " and height [" + (owner.getHeight() + heightStep) + "]");
                    }
                    // Recorded before this pass's re-centre, so the next guard judges the position
                    // the dialog had before it was centred again.
                    currentLocation = owner.getLocation();
                    // Resized, re-centred and laid out on the event thread; this thread waits for it.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            owner.setSize(owner.getWidth() + widthStep, owner.getHeight() + heightStep);
                            if (centerOnParent) {
                                owner.setLocationRelativeTo(owner.parentComponent);
                            } else {
                                owner.setLocationRelativeTo(null);
                            }
                            owner.validate();
                        }
                    });
                    // Read after invokeAndWait returns, so the new size and layout are already in
                    // place.
                    captionSize = owner.messagePane.getSize();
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
                    // Leaving through this branch always selects the scrolling outcome below.
                    layoutIsCorrect = false;
                    break;
                }
            }
            // Vertical scrolling is allowed in both outcomes.
            owner.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            if (!layoutIsCorrect) {
                owner.scrollPane.setBorder(BorderFactory.createEtchedBorder());
                owner.scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            } else {
                // Pins the fitted size on the message pane and viewport so that later layouts keep
                // it, then lays the dialog out again.
                owner.messagePane.setPreferredSize(captionSize);
                owner.messagePane.setMinimumSize(captionSize);
                viewport.setPreferredSize(captionSize);
                viewport.setMinimumSize(captionSize);
                owner.validate();
            }

        } catch (Exception e) {
            // Errors, including interruption of the sleep or of invokeAndWait, abandon resizing at
            // the size reached; they are reported only when debug is on.
            if (owner.debug) {
                System.out.println("Unable to resize TextEntryDialog [" + e.toString() + "]");
                e.printStackTrace();
            }
        }
    }
    /**
     * Whether re-centring uses the owner's parentComponent or the centre of the screen.
     */
    private boolean centerOnParent;
}
