/*
 * Sets the status text of the current ProgressDialog and of the applet; removeEntry queues it on
 * the event thread.
 */
package com.britelio.vaultletsuite.progress;

class MessageUpdater implements Runnable {
        final String message;
        final VaultletApplet applet;
        
        MessageUpdater(VaultletApplet applet, String message) {
            this.applet = applet;
            this.message = message;
        }//end constructor
        
        public void run() {
            if (applet.currentDialog != null) {
                // A null message keeps the dialog's text, yet setStatus then shows a blank.
                if (message != null) {
                    applet.currentDialog.setStatus(this.message);
                }
                applet.setStatus( this.message );
            }//end if
        }//end run() method    
    }//end MessageUpdater class
