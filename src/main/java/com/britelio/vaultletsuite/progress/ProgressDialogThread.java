package com.britelio.vaultletsuite.progress;

import com.lannotia.dialog.ProgressDialog;

import javax.swing.JApplet;

  /**
   * Shows a non-modal progress dialog on its own thread and publishes it through
   * host.currentDialog so other tasks can update it.
   */
  class ProgressDialogThread extends Thread  
  {
    final VaultletApplet host;
    
    private JApplet owner;
    private String title;
    private String message;
    private int progress;
    private volatile boolean ready = false;
    private boolean cancelable = true;

   /**
    * ProgressDialogThread
    * <p>
    * &nbsp;&nbsp;&nbsp;Creates the thread that shows the progress dialog.
    * </p>
    * @param owner The container that will "own" this dialog
    * @param title String the title of this dialog
    * @param message String the message that goes with the progress bar
    * @param progress int the progress value the dialog starts with
    */
    public ProgressDialogThread(final VaultletApplet host, final JApplet owner, 
                                final String title, final String message, 
                                final int progress)
    {
      super();
      this.host = host;
      if (host.debug) System.out.println("ThreadedProgressDialog instantiated...");
      this.owner   = owner;
      this.title   = title;
      this.message = message;
      this.progress = progress;
    }

    /**
     * run() writes ready without the lock; being volatile, the write is still seen here.
     */
    public synchronized boolean isReady()
    {return this.ready;}

    /**
     * Takes effect only if called before the thread starts, since run() reads it once.
     */
    public void setCancelable(boolean cancelable)
    {this.cancelable = cancelable;}

    public void run()
    {
      if (host.debug) System.out.println("ThreadedProgressDialog.run() called...");

      // The dialog is non-modal, so setVisible below returns at once and the thread then ends.
      host.currentDialog = new ProgressDialog(owner, false);
      host.currentDialog.setTitle(title);
      host.currentDialog.setStatus(message);
      host.currentDialog.setProgress(progress);
      host.currentDialog.setSize(450, 150);
      host.currentDialog.setCancelVisible(cancelable);
      host.currentDialog.fitWidth();
      host.currentDialog.setLocationRelativeTo(owner);
      if (host.debug) System.out.println("calling progressPopup.show()...");
      host.currentDialog.setVisible(true);
      if (host.debug) System.out.println("calling progressPopup.show()... Done!");
      if (host.debug) System.out.println("setting ready = true");
      // Set only after the dialog has been shown; callers poll isReady() to know when
      // host.currentDialog is usable.
      ready = true;
    }
  }
