package com.britelio.vaultletsuite.progress;

/**
 * Sets only the progress of the AnimatedProgressDialog on the event thread.
 */
class ProgressValueSetter implements Runnable {
    final VaultletApplet applet;
    final int progress;
    
    ProgressValueSetter(VaultletApplet applet, int progress) {
        this.applet = applet;
        this.progress = progress;
    }//end constructor
    
    public void run() {
        if (applet.progressDialog != null) {
            applet.progressDialog.setProgress(this.progress);
        }//end if
    }//end run() method    
}//end ProgressValueSetter class
