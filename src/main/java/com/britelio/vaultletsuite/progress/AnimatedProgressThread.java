package com.britelio.vaultletsuite.progress;

import com.lannotia.dialog.AnimatedProgressDialog;

import java.util.ResourceBundle;

import javax.swing.JApplet;

/**
 * Thread used for displaying the animated progress dialog.
 */
class AnimatedProgressThread extends Thread {
    /** Reference to the containing parent */
    final VaultletApplet parent;   

    /** flag indicating if this Runnable is ready */
    private volatile boolean ready = false;
    
    /** flag indicating if the animation should be cancelable through the UI */
    private boolean cancelable=true;
    
    /** the dialog title */
    private String title;
    
    /** the dialog message */
    private String message;
    
    /** progress percentage */
    private int progress;
    
    /** Reference to the applet instance*/
    private JApplet applet;    
    
    /** Reference to the resource bundle */
    private ResourceBundle bundle = null;    
    
    
    
    /**
     * Public constructor
     */
    public AnimatedProgressThread(VaultletApplet parent, JApplet applet, String title, String message, int progress, ResourceBundle bundle) {
        // Despite being a Thread, this object is passed to SwingUtilities.invokeLater, so run()
        // executes on the event thread and start() is never called in the shown code.
        super();
        
        this.parent = parent;
        if (parent.debug) {
            System.out.println("ThreadedHeadlessAnimatedProgressDialog instantiated...");
        }//end if
        this.applet = applet;
        this.title = title;
        this.message = message;
        this.progress = progress;
        this.bundle = bundle;
    }//end constructor
    
    
    
    
    
    
    /**
     * Returns true once the animated progress dialog has been shown.
     */
    public synchronized boolean isReady() {
        // ready is written in run() without the lock; being volatile, the write is still seen here
        // together with the dialog set before it.
        return ready;
    }//end isReady() method
    
    
    
    
    
    
    /**
     * <p>Specifies that user should be able to cancel displayProgressDialog.</p>
     * @param cancelableIn true if the progress should be cancelable by the end user (default); false otherwise
     */
    public void setCancelable(boolean cancelableIn) {
        // Must be called before run(); the flag is read only once, when the dialog is built.
        this.cancelable = cancelableIn;
    }//end setCancelable() method
    
    
    
    
    
    
    /**
     * Override run() method.
     */
    @Override
    public void run() {
        if (parent.debug) {
            System.out.println("ThreadedHeadlessAnimatedProgressDialog.run() called...");
        }//end if
        
        // create instance of the animated progress dialog
        parent.progressDialog = new AnimatedProgressDialog(applet,false,this.bundle);
        parent.progressDialog.setTitle(title);
        parent.progressDialog.setMessage(message);       
        parent.progressDialog.setProgress(progress);
        // The fixed size is only a starting point; resizeToFit below may change it, and the
        // location is set after that so the final size is centred.
        parent.progressDialog.setSize(450,150);
        parent.progressDialog.setCancelVisible(cancelable);
        parent.progressDialog.resizeToFit();
        parent.progressDialog.setLocationRelativeTo(applet);
        parent.progressDialog.startAnimation();
        
        if (parent.debug) {
            System.out.println("calling animatedBitStreamProgressDialog.show()...");
        }//end if
        // The dialog is created non-modal (false), so setVisible returns at once and ready can be
        // set.
        parent.progressDialog.setVisible(true);
        if (parent.debug) {
            System.out.println("calling animatedBitStreamProgressDialog.show()... Done!");
        }//end if
        
        
        // declare this task ready
        if (parent.debug) {
            System.out.println("setting ready = true");
        }//end if
        // Polled by VaultletApplet.displayAnimatedProgressDialog, which sleeps until this turns
        // true.
        ready = true;
    }//end run() method
}//end AnimatedProgressThread class
