/*
 * Applies a progress value, plus any non-null title and status text, to the applet's current
 * ProgressDialog; updateDialog queues it with SwingUtilities.invokeLater so the change runs on the
 * event thread.
 */
package com.britelio.vaultletsuite.progress;

class DialogUpdater implements Runnable {
        final int progress;
        final String title;
        final String message;
        final VaultletApplet applet;
        
        DialogUpdater(VaultletApplet applet, int progress, String title, String message) {
            this.applet = applet;
            this.progress = progress;
            this.title = title;
            this.message = message;
        }//end constructor
        
        
        public void run() {
            // The dialog is read when this runs, not when queued, so an update queued before
            // reset() clears it is dropped.
            if (applet.currentDialog != null) {
                applet.currentDialog.setProgress(this.progress);
                if (title!=null) {
                    applet.currentDialog.setTitle(this.title);
                }//end if
                if (message!=null) {
                    applet.currentDialog.setStatus( this.message );
                }//end if
            }//end if
        }//end run() method    
    }//end DialogUpdater class
