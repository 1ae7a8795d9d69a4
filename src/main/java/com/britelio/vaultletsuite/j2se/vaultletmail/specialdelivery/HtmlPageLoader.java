/*
 * Thread that loads the URL held in page into the dialog's text pane. On failure it shows a
 * formatted error message in debug mode or blanks the pane, and it always returns focus to the
 * close button. Both fields must be assigned before start, since no constructor sets them.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.text.MessageFormat;

class HtmlPageLoader extends Thread {
    String page;
    HtmlViewerDialog dialog;

    public void run() {
        try {
            dialog.textPane.setPage(page);
        } catch (Exception e) {
            if (this.dialog.debug) {
                dialog.textPane.setText((MessageFormat.format(dialog.messages.getString("html.pane.status.failure.verbose"), new Object[]{page})));
            } else {
                dialog.textPane.setText("");
            }

            if (dialog.debug) {
                System.out.println("Unable to load page: " + e.getMessage());
            }
        } finally {
            dialog.closeButton.requestFocus();
        }
    }
}
