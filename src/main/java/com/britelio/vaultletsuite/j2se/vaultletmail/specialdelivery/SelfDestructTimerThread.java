/*
 * Counts down to a message's expiration on its own thread, redrawing the applet's expiration label
 * about once a second and purging the message once server time reaches the expiration. Each pass
 * reads the current time from the applet's key service, splits the remaining milliseconds into
 * days, hours, minutes and seconds, and picks one of three localized patterns by the largest
 * nonzero unit. The alert panel, label, message bundle and logger belong to the applet and are
 * shared with this thread, and another thread can stop the loop through cancel(). Any exception
 * ends the thread, and it is logged only when debug is set.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.dialog.ColorFlasher;
import com.lannotia.vaultletsuite.SuiteConstants;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

import java.text.MessageFormat;

  class SelfDestructTimerThread extends Thread
  {
    final SpecialDeliveryLiteJApplet applet;
    
    private VaultletMailData mailData;
    private boolean debug;
    private volatile boolean cancelled  = false;

    /**
     * SelfDestructTimerThread
     * <p>
     * &nbsp;&nbsp;&nbsp;Counts down to the expiration of this message
     * </p>
     * @param mailData VaultletMailData
     */
    public SelfDestructTimerThread(final SpecialDeliveryLiteJApplet applet, 
                                   final VaultletMailData mailData)
    {
      super();
      this.applet   = applet;
      this.mailData = mailData;
    }

    public void setDebug(boolean debug)
    {this.debug = debug;}

    /**
     * Only sets the flag; the loop sees it at its next check, which can be up to about a second
     * later because of the sleep.
     */
    public void cancel()
    {
      if (debug) applet.logger.logDebug("SelfDestructTimer.cancel() called...");
      cancelled = true;
    }
    
    public void run()
    {
      try
      {
        long now          = 0;
        long remaining    = 0;
        long days         = 0;
        long hours        = 0;
        long minutes      = 0;
        long seconds      = 0;
        long lastDays     = 0;
        long lastHours    = 0;
        long lastMinutes  = 0;
        int  flashed      = 0;
        
        // Both arguments start as "00" and are replaced only when the shown units change, so
        // unchanged values carry over between passes; e.g. with 45 seconds left on the first pass,
        // minutes is 0 and equals lastMinutes, so "00" stays in the first slot.
        Object[] parms = new Object[2];
        parms[0] = "00";
        parms[1] = "00";
        
        
        String expiresInDaysWith    = 
                        applet.messageBundle
                          .getString("vm.days.and.hours.left.until.expiration");

        String expiresInHoursWith   = 
                        applet.messageBundle
                          .getString("vm.hours.and.minutes.left.until.expiration");

        String expiresInMinutesWith = 
                        applet.messageBundle
                          .getString("vm.minutes.and.seconds.left.until.expiration");
        
        String messageFormat = "";

        ColorFlasher flasher = new ColorFlasher();
        // First flash marks the start of the countdown; a second one comes in the final ten
        // seconds.
        flasher.flashLabel(applet.expirationLabel, SuiteConstants.ORANGE);
          
        applet.scopeAlertPanel.setVisible(true);
        applet.expirationLabel.setText(" ");

        // cancelled is volatile, so another thread's cancel() is seen at the next pass.
        while (!cancelled)
        {
          // Get the current time
          now = applet.globalKeyService.currentServerTime();

          // if expirationMillis is up then destroy the message
          if (mailData.getExpirationMillis() <= now)
          {
            // Hide the ScopeControl alert box
            applet.hideScopeControlAlert();
            
            // perform the immediate purge
            applet.purgeViaTouch(mailData.getId());
            // Leaves the loop right after the purge, so the purge is requested only once per
            // thread.
            break;
          }

          // otherwise update the alert box with the amount of time remaining
          remaining = mailData.getExpirationMillis() - now;
          // For remaining = 90061000 ms: days is 1, the 3661000 left give hours 1, the 61000 after
          // that give minutes 1, and the last 1000 give seconds 1; any sub-second part is dropped.
          days      = remaining / 86400000L;
          hours     = (remaining % 86400000L) / 3600000L;
          minutes   = ((remaining % 86400000L) % 
                                3600000L) / 60000L;
          seconds   = (((remaining % 86400000L) % 
                                3600000L) % 60000L)
                                   / 1000L;

          // A day or more uses the days-and-hours pattern, under a day the hours-and-minutes
          // pattern, under an hour the minutes-and-seconds pattern; the first two rewrite parms
          // only when their shown pair changes.
          if (days > 0)
          {
            if ((lastDays != days) || (lastHours != hours))
            {
              lastDays    = days;
              lastHours   = hours;
              parms[0] = new Long(days);
              parms[1] = new Long(hours);
              messageFormat = expiresInDaysWith;
            }
          }
          else
          {
            if (hours > 0)
            {
              if (lastHours != hours || lastMinutes != minutes)
              {
                lastHours   = hours;
                lastMinutes = minutes;
                parms[0] = new Long(hours);
                parms[1] = new Long(minutes);
                messageFormat = expiresInHoursWith;
              }
            }
            else
            {
              if (lastMinutes != minutes)
              {
                lastMinutes = minutes;
                parms[0] = new Long(minutes);
              }

              // Seconds under ten become a zero-padded string, e.g. 7 becomes "07"; ten or more
              // stay Long values.
              if (seconds > 9)
              {parms[1] = new Long(seconds);}
              else
              {parms[1] = "0" + seconds;}

              messageFormat = expiresInMinutesWith;
            }
          }

          // True only in the last ten seconds; flashed keeps this second flash to one per run.
          if ((seconds < 10) && (minutes == 0) && (hours == 0) && (days == 0))
          {
            if (flashed == 0)
            {
              flasher.flashLabel(applet.expirationLabel, SuiteConstants.ORANGE);
              flashed = 1;
            }
          }
          // Runs on every pass, so the label is rebuilt from parms even when no unit changed.
          applet.expirationLabel.setText(
                         MessageFormat.format(messageFormat, parms));

          // An interrupt during this sleep throws and ends the thread through the catch below,
          // without a purge.
          sleep(1000);
        }
        // The purge exit leaves cancelled false, so this block logs only an exit caused by
        // cancel().
        if (debug && cancelled)
        {
          applet.logger.logDebug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
          applet.logger.logDebug("SelfDestructTimer canceled for mailId ["+
                         mailData.getId()+"]");
          applet.logger.logDebug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        }
      }
      catch(Exception e)
      {
        if (debug) applet.logger.logDebug("Unable to set the self destruct timer for this message ["+
                                mailData.getId()+"] ["+e.getMessage()+"]");
      }
    }
  }
