package com.britelio.vaultletsuite.progress;

/**
 * Sets title, message and progress of the AnimatedProgressDialog as one update on the event
 * thread.
 */
class DialogInfoSetter implements Runnable {
    final VaultletApplet applet;
    final String title;
    final String message;      
    final int progress;
    
    DialogInfoSetter(VaultletApplet applet, String title, String message, int progress) {
        this.applet = applet;
        this.title = title;
        this.message = message;
        this.progress = progress;
    }//end constructor
    
    
    public void run() {
        // If the animated dialog is closed before this runs, nothing happens.
        if (this.applet.progressDialog != null) {
            this.applet.progressDialog.setTitle(title);
            this.applet.progressDialog.setMessage(message);
            this.applet.progressDialog.setProgress(progress);
        }//end if
    }//end run() method    
}//end DialogInfoSetter class
