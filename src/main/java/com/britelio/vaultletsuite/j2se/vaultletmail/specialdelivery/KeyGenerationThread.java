/*
 * Background thread that creates an RsaKeyPairGenerator on the applet, generates a pair, and
 * stores the derived private and public keys in the applet's fields. Callers poll isFinished, then
 * read isSuccess and getError. finished is set in a finally block, so it becomes true after a
 * failure too. Any exception is logged and wrapped as an UnsupportedVersionException carrying its
 * message.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.factory.KeyFactory;

// thread to generate keys ...
public class KeyGenerationThread extends Thread {

	private volatile boolean finished = false;
	private volatile boolean success = false;
	/**
	 * error is written before the volatile finished flag, so a caller that sees isFinished return
	 * true also sees this value.
	 */
	private UnsupportedVersionException error = null;

  final SpecialDeliveryLiteJApplet applet;
    
  public KeyGenerationThread(SpecialDeliveryLiteJApplet applet) {
    this.applet = applet;
  }

	public boolean isFinished() {return finished;}
	public boolean isSuccess() {return success;}
	public UnsupportedVersionException getError() {return error;}
	public void run() {
		try {
			applet.keyGeneratorHandle = new RsaKeyPairGenerator(applet.secureRandom);
			applet.keyGeneratorHandle.setDebug(applet.debugMode);

			if (applet.debugMode) {applet.logger.logDebug("generating keys...");}

			long time = System.currentTimeMillis();
			// generate a new keypair ...
			applet.keyGeneratorHandle.generateKeyPair();

			KeyFactory keyFactory = new KeyFactory();

			// Both keys are derived from the same generator handle: the private key through
			// deriveHmacKey and the public key through deriveKey.
			applet.currentPrivateKey = keyFactory.deriveHmacKey(applet.keyGeneratorHandle, applet.secureRandom);
			applet.currentPrivateKey.setDebug(applet.debugMode);

			applet.currentPublicKey = keyFactory.deriveKey(applet.keyGeneratorHandle, applet.secureRandom);
			applet.currentPublicKey.setDebug(applet.debugMode);

			success = true;

			if (applet.debugMode) {
				applet.logger.logDebug("generating keys... FINISHED in [" + (System.currentTimeMillis() - time) + "]ms");
			}
		} catch (Exception e) {
			success = false;
			error = new UnsupportedVersionException(e.getMessage());
			applet.logger.logException(e);
		} finally { finished = true; }
	}
	
	
}
