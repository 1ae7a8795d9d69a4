package com.britelio.vaultletsuite.progress;

/**
 * Runnable that sets the progress of the applet's current ProgressDialog, meant to run on the
 * Swing event thread.
 */
class ProgressSetter implements Runnable {
    final VaultletApplet applet;
    final int progress;
    
    ProgressSetter(VaultletApplet applet, int progress) {
        this.applet = applet;
        this.progress = progress;
    }//end constructor   
    
    public void run() {
        // If no dialog is open when this runs, the update is dropped.
        if (this.applet.currentDialog != null) {
            this.applet.currentDialog.setProgress(progress);
        }//end if
    }//end run() method    
}//end ProgressSetter class
