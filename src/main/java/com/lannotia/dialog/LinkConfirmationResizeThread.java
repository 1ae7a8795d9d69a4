package com.lannotia.dialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Background thread that waits until the dialog shows, then grows it in 32-pixel steps until the
 * text pane fits inside the viewport.
 */
public class LinkConfirmationResizeThread extends Thread {
    final LinkConfirmationDialog owner;

    private boolean centerOnParent;

    public LinkConfirmationResizeThread(LinkConfirmationDialog owner, boolean centerOnParent) {
        super();
        this.owner = owner;
        this.centerOnParent = centerOnParent;
    }

    public void run() {
        try {
            // Match the text pane background to the dialog background
            owner.textPane.setBackground(DialogUtils.getDialogBackground(owner.scrollPane, owner.self));

            // Wait until dialog is showing
            boolean sleepLoop = true;

            // Wait loop
            while (sleepLoop) {
                // Polls every 100 ms and has no timeout, so the thread never ends if the dialog is
                // never shown.
                if (!owner.isShowing()) {

                    // Output message while waiting
                    if (owner.debug) {
                        System.out.println("ConfirmationDialogWithUrl waiting 100msg for dialog.isShowing() == true...");
                    }

                    // Sleep for a tenth of a second
                    sleep(100);
                } else {
                    sleepLoop = false;
                }
            }

            // Debug
            if (owner.debug) {
                System.out.println("Done waiting for dialog to display!");
            }

            // Get our viewport and extent size
            JViewport viewport = owner.scrollPane.getViewport();

            // Get caption size, extent size, and layout status
            Dimension captionSize = owner.textPane.getSize();
            Dimension extentSize = viewport.getExtentSize();
            // The text fits when the text pane is no larger than the visible viewport in both
            // width and height.
            boolean layoutIsCorrect = (captionSize.width <= extentSize.width) && (captionSize.height <= extentSize.height);

            // Debug
            if (owner.debug) {
                System.out.println("captionSize [" + captionSize + "]");
                System.out.println("extantSize [" + extentSize + "]");
                System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
            }

            // Get ratio of width to height
            int ratioOfWidthToHeight = Math.max(1, owner.getWidth() / owner.getHeight());
            int widthChange = 32;
            // With a ratio of 1 (a dialog taller than it is wide counts as 1) the height grows 32
            // per step, and with 2 it grows 16.
            int heightChange = widthChange / ratioOfWidthToHeight;

            // Debug
            if (owner.debug) {
                System.out.println("ratioOfWidthToHeight [" + ratioOfWidthToHeight + "]");
            }

            // Remember the dialog location
            Point locationPoint = owner.getLocation();

            // While layout is not yet correct...
            while (!layoutIsCorrect) {

                // If dialog is too big when we grow it
                // Or it goes too offscreen - up or left
                if ((owner.getWidth() > 800) ||
                        (owner.getHeight() > 800) ||
                        (locationPoint.x < 0) ||
                        (locationPoint.y < 0)) {

                    // Debug
                    if (owner.debug) {
                        System.out.println("This dialog's grown too big or a bit offscreen, so we're, exiting resizing method...");
                    }

                    // Exit loop - abort transaction
                    layoutIsCorrect = false;
                    break;
                } else {
                    // Resize
                    if (owner.debug) {
                        System.out.println("Attempting to resize to width [" + (owner.getWidth() + widthChange) + "] and height [" + (owner.getHeight() + heightChange) + "]");
                    }

                    // Remember the dialog location; resizing does not move it
                    locationPoint = owner.getLocation();

                    // Resize, center and validate on the event thread; this thread waits for it
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            owner.setSize(owner.getWidth() + widthChange,
                                    owner.getHeight() + heightChange);

                            // Center
                            if (centerOnParent) {
                                // The dialog is re-centred after each growth step, on the applet or, when
                                // centerOnParent is false, on the screen.
                                owner.setLocationRelativeTo(owner.applet);
                            } else {
                                owner.setLocationRelativeTo(null);
                            }

                            // Validate
                            owner.validate();
                        }
                    });

                    // Get caption size and extent size post validation
                    captionSize = owner.textPane.getSize();
                    extentSize = viewport.getExtentSize();

                    // Set layoutIsCorrect
                    layoutIsCorrect = (captionSize.width <= extentSize.width) && (captionSize.height <= extentSize.height);

                    // Debug
                    if (owner.debug) {
                        System.out.println("captionSize [" + captionSize + "]");
                        System.out.println("extantSize [" + extentSize + "]");
                        System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
                    }
                }
            }

            // Reset
            owner.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            if (!layoutIsCorrect) {

                // Continue aborting...
                   owner.scrollPane.setBorder(BorderFactory.createEtchedBorder());
                   // When the text still does not fit, the view scrolls to the top-left and an
                   // etched border marks the scrollable area.
                   owner.scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            } else {
                // Once the text fits, its size is fixed as preferred and minimum so later layouts
                // do not shrink it.
                owner.textPane.setPreferredSize(captionSize);
                owner.textPane.setMinimumSize(captionSize);
                viewport.setPreferredSize(captionSize);
                viewport.setMinimumSize(captionSize);

                // Validate
                owner.validate();
            }
        } catch (Exception e) {
            if (owner.debug) {
                System.out.println("Unable to resize TextEntryDialog [" + e.toString() + "]");
                e.printStackTrace();
            }
        }
    }
}
