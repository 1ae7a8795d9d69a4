/*
 * Stores a status string in the applet and shows it through the applet context's status bar;
 * setStatus queues it on the event thread.
 */
package com.britelio.vaultletsuite.progress;

class StatusUpdater implements Runnable {
        final String status;
        final VaultletApplet applet;
        
        StatusUpdater(VaultletApplet applet, String status) {
            this.applet = applet;
            this.status = status;
        }//end constructor
        
        
        public void run() {
            // Null becomes a single space, so the stored status is never null after this runs.
            if (status != null) {
                applet.status = status;                
                applet.getAppletContext().showStatus(status);
            }//end
            else {
                applet.status = " ";
                applet.getAppletContext().showStatus(" ");
            }//end else
        }//end run() method    
}//end StatusUpdater class
