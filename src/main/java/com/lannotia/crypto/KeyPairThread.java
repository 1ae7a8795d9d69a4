/*
 * Generates one RSA key pair on its own thread, derives a cipher key and an HMAC signing key from
 * it through KeyFactory, and hands the resulting KeyPair to the owning RsaKeyQueue. Along the way
 * it updates the owner's counters for running threads, generated pairs and total generation time,
 * which all such threads write to.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

public class KeyPairThread extends Thread {
    private boolean debug;
    private int priority;
    final RsaKeyQueue owner;

    public KeyPairThread(RsaKeyQueue keyQueue) {
        owner = keyQueue;
    }

    /***
     * Terminal debug control
     * @param debug
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /***
     * Generates a keypair
     */
    @Override
    public void run() {
        try {
            // Incremented on entry and decremented in finally, so the count drops again even when
            // generation fails.
            owner.outstandingThreads++;
            long startTime = 0;
            if (debug) {
                startTime = System.currentTimeMillis();
            }
            RsaKeyPairGenerator pairGenerator = new RsaKeyPairGenerator(owner.random);
            pairGenerator.setDebug(debug);

            pairGenerator.generateKeyPair();
            KeyFactory keyFactory = new KeyFactory();
            KeyPair keyPair = new KeyPair();
            keyPair.setCipher(keyFactory.deriveKey(pairGenerator, owner.random));
            keyPair.setSigningKey(keyFactory.deriveHmacKey(pairGenerator, owner.random));
            owner.addKeyPair(keyPair);

            long endTime = System.currentTimeMillis() - startTime;
            owner.totalGenerationTime += endTime;
            owner.generatedCount++;
            priority = getPriority();
            if (debug) {
                System.out.println("-------------------------------------- KEYPAIR GENERATION STATISTICS --------------------------------------");
                // The printed outstanding count subtracts one to exclude this thread, which stays
                // counted until its finally block runs.
                System.out.println("Keypairs ["+(owner.generatedCount)+"] gen'd w/ priority ["+priority+"] in ["+endTime+"]ms." +
                        " AVG ["+((float)owner.totalGenerationTime/owner.generatedCount)+"]ms/key. "+
                        " Outstanding threads ["+((owner.outstandingThreads-1))+"]");
                System.out.println("-------------------------------------- KEYPAIR GENERATION STATISTICS --------------------------------------");
            }
        } catch (UnsupportedVersionException uve){
            // A failed generation is reported and not rethrown; no pair is added to the owner's
            // queue.
            System.out.println("Unable to generate keypair: "+uve.getMessage());
            if (debug) uve.printStackTrace();
        } finally {
            owner.outstandingThreads--;
        }
    }
}
