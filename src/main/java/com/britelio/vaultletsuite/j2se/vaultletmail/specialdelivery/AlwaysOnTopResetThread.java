/*
 * Background thread that waits about one second, then clears the given application's always-on-top
 * flag.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

  /**
   * Turns off the application's always-on-top flag after one second.
   */
  public class AlwaysOnTopResetThread extends Thread
  {
    final SpecialDeliveryApplication application;
    
    public AlwaysOnTopResetThread(final SpecialDeliveryApplication application)
    {
      super();
      this.application = application;
    }

    public void run()
    {
      try
      {sleep(1000);}
      catch (Exception e)
      {}
      finally
      {
        // Placed in finally, so an interrupted or failed sleep still clears the flag.
        application.setAlwaysOnTop(false);
      }
    }
  }
