package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

public class ApplyPreferencesThread extends Thread  {

	final SpecialDeliveryLiteJApplet applet;
    
  ApplyPreferencesThread(SpecialDeliveryLiteJApplet applet) {
    this.applet = applet;    
  }

  /**
   * Saves the preferences if signed in, then clears all key material and resets the send state.
   * The finally block always ends the task and clears the modifying-prefs flag.
   */
  public void run() {
    applet.setModifyingPrefs(false);
    
      try {
        applet.displayProgressDialog(this.applet.specialDeliveryBundle.getString("preferences.update.progress.title"), this.applet.specialDeliveryBundle.getString("preferences.update.progress.status"), 0, true);
  
        applet.setBusy(true);
  
        // A failed save is reported and does not stop the keys being cleared below.
        if (applet.globalKeyService.isValid() && applet.logger.hasPendingAttributes()) {
          try {applet.preferencesService.updatePreferences(applet.logger.getPendingAttributes());}
          catch (Exception e) {applet.logger.logException(e);}
        }
        else {
            // When there is nothing to import, the short pause lets the progress dialog still show
            // up.
            try {Thread.sleep(250);} catch (InterruptedException e) {}
          }
  
        applet.active = false;
  
        applet.setBusy(false);
        applet.setProgress(100);
  
        try {Thread.sleep(250);} catch (InterruptedException e) {}
  
        // The private key is cleared before its reference is dropped.
        if (applet.currentPrivateKey != null) {
          applet.currentPrivateKey.clear();
          applet.currentPrivateKey = null;
        }
  
        applet.currentPublicKey = null;
        applet.globalKeyService.reset();
  
        applet.logger.applyProxyConfig(applet.globalKeyService);
  
        applet.decryptButton.requestFocus();
  
        applet.headerFieldsPanel.setVisible(false);
  
        applet.hideScopeControlAlert();
        applet.loginFailed = false;
        applet.preferencesLoaded = false;
        applet.preferencesApplied = false;
        applet.setSendButtonForInProcess(true);  
        applet.secretCode = null;
        applet.secretCodeBytes = new byte[0];
  
      } catch (Exception e) {
        applet.logger.logException(e);

      } finally {
        applet.endTask();
        applet.setModifyingPrefs(false);
      }
    }
	
	
}
