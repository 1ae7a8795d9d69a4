/*
 * Background thread that enlarges any dialog holding a scrollable text pane until the text fits
 * the viewport. The scroll pane, text pane and viewport are taken from the ScrollableTextHolder
 * once, at construction. The run waits for the dialog to show, then grows width and height toward
 * targets kept in local variables, applying each target through resizeTo, which runs a SizeUpdater
 * on the event thread. After each step it re-centres the dialog if it sits at positive
 * coordinates. It ends either by pinning the fitted size or by leaving the pane scrollable with an
 * etched border.
 */
package com.lannotia.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class GrowablePromptThread extends Thread {

    /**
     * Default only; the constructor always overwrites it with its own argument.
     */
    boolean centerOnParent = true;
    Component parent = null;
    Dialog dialog = null;
    JScrollPane scrollPane = null;
    JTextPane textPane = null;
    JViewport viewport = null;
    final DialogUtils utils;

    /**
     * The panes are read from the holder only here, so later changes in the holder are not
     * followed; a holder whose getScrollPane returns null makes this constructor throw a
     * NullPointerException in the calling thread.
     */
    public GrowablePromptThread(
            DialogUtils utils,
            Component parent,
            Dialog dialog,
            ScrollableTextHolder textHolder,
            boolean centerOnParent) {
        this.utils = utils;
        this.parent = parent;
        this.dialog = dialog;
        this.scrollPane = textHolder.getScrollPane();
        this.textPane = textHolder.getTextPane();
        this.viewport = this.scrollPane.getViewport();
        this.centerOnParent = centerOnParent;
    }

    @Override
    public void run() {

        try {
            this.textPane.setBackground(DialogUtils.getDialogBackground(this.scrollPane, this.dialog));
            boolean waitForDialog = true;
            // Polls every 100 ms until the dialog is showing; there is no time limit.
            while (waitForDialog) {
                if (!dialog.isShowing()) {
                    if (DialogUtils.debug) {
                        System.out.println("GrowablePromptUtil waiting 100msg for dialog.isShowing() == true...");
                    }
                    sleep(100);
                } else {
                    waitForDialog = false;
                }
            }
            if (DialogUtils.debug) {
                System.out.println("Done waiting for dialog to display!");
            }
            Dimension captionSize = this.textPane.getSize();
            Dimension extentSize = this.viewport.getExtentSize();
            boolean layoutIsCorrect = (captionSize.width <= extentSize.width)
                    && (captionSize.height <= extentSize.height);
            if (DialogUtils.debug) {
                System.out.println("captionSize [" + captionSize + "]");
                System.out.println("extantSize [" + extentSize + "]");
                System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
            }
            // The target size lives in these locals and grows each pass; the dialog's actual size
            // is read only for the per-dimension 800 checks.
            int dialogWidth = this.dialog.getWidth();
            int dialogHeight = this.dialog.getHeight();
            int widthStep = 32;
            // Integer division: 640x320 gives a ratio of 2 and a height step of 16; a
            // taller-than-wide dialog is kept at a ratio of 1 and a height step of 32.
            int ratioOfWidthToHeight = Math.max(1, dialogWidth / dialogHeight);
            // The height grows in step with the dialog's proportions
            int heightStep = widthStep / ratioOfWidthToHeight;
            if (DialogUtils.debug) {
                System.out.println("ratioOfWidthToHeight [" + ratioOfWidthToHeight + "]");
            }

            Point currentLocation = this.dialog.getLocation();
            while (!layoutIsCorrect) {
                // The loop stops only when both targets have reached 800; until then, the
                // dimension that is still small keeps growing on its own.
                if ((dialogWidth >= 800) && (dialogHeight >= 800)) {
                    if (DialogUtils.debug) {
                        System.out.println("This dialog's grown too big, "
                                + "so we're, exiting resizing method...");
                    }
                    layoutIsCorrect = false;
                    break;
                }

                // Each dimension grows only while its actual size is at most 800, so it can
                // overshoot by one step. If every resize takes effect, a 640x320 dialog gets a
                // height step of 16, and its width stops at 832 while its height keeps climbing.
                if (this.dialog.getHeight() <= 800) {
                    dialogHeight += heightStep;
                }
                if (this.dialog.getWidth() <= 800) {
                    dialogWidth += widthStep;
                }
                if (DialogUtils.debug) {
                    System.out.println("                Current width [" + this.dialog.getWidth() + "]"
                            + " and height [" + this.dialog.getHeight() + "]");
                    System.out.println("Attempting to resize to width [" + dialogWidth + "]"
                            + " and height [" + dialogHeight + "]");
                }

                // Blocks until the event thread has run the SizeUpdater; a failure there is
                // swallowed in resizeTo, and the loop continues with larger targets.
                resizeTo(dialogWidth, dialogHeight);

                // Measured after the resize and before the re-centre below; re-centring only moves
                // the dialog, so the fit test is not affected.
                captionSize = this.textPane.getSize();
                extentSize = this.viewport.getExtentSize();
                currentLocation = this.dialog.getLocation();
                // Re-centres only when both coordinates are strictly positive; a dialog at a
                // screen edge or partly off screen keeps its place but goes on growing.
                if ((currentLocation.x > 0) && (currentLocation.y > 0)) {
                    // Re-centred on the event thread, as the size is.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (centerOnParent) {
                                dialog.setLocationRelativeTo(parent);
                            } else {
                                dialog.setLocationRelativeTo(null);
                            }
                        }
                    });
                } else if (DialogUtils.debug) {
                    System.out.println("NOT attempting to re-center dialog, currentLocation.x and/or y is/are out of bounds [" + currentLocation + "]");
                }

                layoutIsCorrect = (captionSize.width <= extentSize.width) && (captionSize.height <= extentSize.height);
                if (DialogUtils.debug) {
                    System.out.println("captionSize [" + captionSize + "]");
                    System.out.println("extantSize [" + extentSize + "]");
                    System.out.println("TextEntryDialog layoutIsCorrect [" + layoutIsCorrect + "]");
                    System.out.println("Current x [" + currentLocation.x + "] and y [" + currentLocation.y + "]");
                }
            }
            // Vertical scrolling is allowed in both outcomes; the etched border and the scroll to
            // the top-left mark the case where the text could not be fitted.
            this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            if (!layoutIsCorrect) {
                this.scrollPane.setBorder(BorderFactory.createEtchedBorder());
                this.scrollPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            } else {
                // Pins the fitted size on the text pane and viewport, then revalidates the scroll
                // pane so that later layouts keep it.
                this.textPane.setPreferredSize(captionSize);
                this.textPane.setMinimumSize(captionSize);
                this.viewport.setPreferredSize(captionSize);
                this.viewport.setMinimumSize(captionSize);
                this.scrollPane.revalidate();
            }

        } catch (Exception e) {
            // An interrupted sleep or a failed re-centre ends the whole run at whatever size was
            // reached; output appears only with debug on.
            if (DialogUtils.debug) {
                System.out.println("Unable to resize TextEntryDialog [" + e.toString() + "]");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a SizeUpdater for the given target on the event thread and waits for it; any exception,
     * including interruption, is printed only in debug mode and never reaches the caller.
     */
    private void resizeTo(int width, int height) {
        try {
            SwingUtilities.invokeAndWait(new SizeUpdater(this, width, height));
        } catch (Exception e) {
            if (DialogUtils.debug) {
                System.out.println("Unable to perform a fsck'ing SwingUtilities.invokeAndWait() call in display new user's first msg block " + e);
                e.printStackTrace();
            }
        }
    }
}
