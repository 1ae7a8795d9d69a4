/*
 * Runnable that pushes a progress value and optional status text into the host applet's current
 * progress dialog, and does nothing while no dialog exists.
 */
package com.britelio.vaultletsuite.progress;

  class ProgressUpdateTask implements Runnable
  {
    final VaultletApplet host;
    
    final int    value;
    final String text;

    ProgressUpdateTask(final VaultletApplet host, final int value, 
                       final String text)
    {
      this.host  = host;
      this.value = value;
      this.text  = text;
    }

    public void run() 
    {
      if (host.currentDialog != null)
      {
        host.currentDialog.setProgress(value);

        if (text != null)
        {
          host.currentDialog.setStatus(text);
        }
        // Called even when text is null, unlike the dialog's setStatus above.
        host.setStatus(text);
      }
    }
  }
