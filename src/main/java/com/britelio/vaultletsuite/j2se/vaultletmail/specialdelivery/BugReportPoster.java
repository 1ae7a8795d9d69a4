/*
 * Posts the text in the applet's scratch buffer as an encrypted drop-box mail on a background
 * thread, stepping the applet's progress display along the way. run() creates the mail data and
 * addresses it, then looks up the first recipient's public key. It gzips the UTF-8 text, passes it
 * through the Digest built from that key, and stores the Base64 result as content before queueing
 * the mail. The int returnValue steers the finally block: 9 shows nothing, 0 shows success, and
 * any other value copies the report to the clipboard and explains how to send it by hand.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.account.model.KeyRecord;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.io.GzipCodec;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URL;

public class BugReportPoster extends Thread {
    /**
     * Every UI update, service call and the report text itself go through this applet.
     */
    final SpecialDeliveryLiteJApplet applet;

    public BugReportPoster(
            SpecialDeliveryLiteJApplet applet) {
        super();
        this.applet=applet;
    }

    @Override
    public void run() {

        // Both arrays start empty rather than null, so the wipes in finally can run even when the
        // thread fails before they are filled.
        byte[] plainTextData = new byte[0];
        byte[] zippedData = new byte[0];


        // Starts at 2, which is neither 0 nor 9, so a failure before the mail is queued ends in
        // the manual fallback in finally.
        int returnValue=2;
        int totalSteps=6;
        int stepNumber=0;

        VaultletMailData vaultletMailData=null;

        try {
            applet.addEntry(applet.specialDeliveryBundle.getString("bug.report.post.progress.title"),
                    applet.specialDeliveryBundle.getString("bug.report.post.progress.status"), 0, true);

            // When isReady() returns true, the post stops by throwing SuiteException, which sets
            // the silent code 9; the same check repeats between later steps.
            if (applet.isReady()) {
                throw new SuiteException();
            }

            // With six steps and integer division, the four advances show 16, 33, 50 and 66
            // percent; 100 comes from setLabel after queueing.
            applet.setProgress(100*++stepNumber/totalSteps);


            vaultletMailData =
                    applet.mailDataFactory.createMailData();

            if (applet.isReady()) {
                throw new SuiteException();
            }

            applet.setProgress(100*++stepNumber/totalSteps);

            applet.prepareNewMail(vaultletMailData);

            // Only the first To address is used; its key record goes into buildKeyPair, whose
            // Digest supplies the recipient id, key pair id, count and algorithm stored on the
            // mail.
            KeyRecord encryptingKeyRecord= applet.globalKeyService.getValidPublicKey(vaultletMailData.getTos()[0]);

            Digest digest=applet.cryptoService.buildKeyPair(encryptingKeyRecord);

            vaultletMailData.setRecipientId(digest.getUserId());

            if (applet.isReady()) {
                throw new SuiteException();
            }

            applet.setProgress(100*++stepNumber/totalSteps);


            vaultletMailData.setSigningKeyPairId(0);
            vaultletMailData.setEncryptingKeyPairId(digest.getId());


            vaultletMailData.setEncryptionVersionId(digest.getCount());

            plainTextData=applet.scratchBuffer.toString().getBytes("UTF-8");

            vaultletMailData.setSignatureVersionId(-2);
            vaultletMailData.setSigningKeySignature("");

            vaultletMailData.setEncryptingKeySignature(digest.getAlgorithm());

            // The text is compressed before the Digest sees it, so the stored content is the
            // Digest output over gzipped UTF-8 bytes, then Base64-encoded.
            zippedData=GzipCodec.compress(plainTextData);

            digest.update(zippedData);

            vaultletMailData.setContent(new String(
                    org.bouncycastle.util.encoders.Base64.encode(digest.finish()), "UTF-8"));
            vaultletMailData.setEncrypted(true);

            if (applet.isReady()) {
                throw new SuiteException();
            }

            applet.setProgress(100*++stepNumber/totalSteps);
            // The progress shows as indeterminate only while postMail runs.
            applet.setIndeterminate(true);

            // Only a return of 0 counts as success; any other value is turned into an exception
            // below, so that finally takes the fallback path.
            returnValue=applet.mailService.queueDropBoxMail(vaultletMailData);

            if (applet.debugMode) {
                System.out.println("returnCode [" + returnValue + "]");
            }

            applet.setIndeterminate(false);

            applet.setLabel(100,null);

            // Waits 250 ms with the progress at 100 before anything else happens.
            sleep(250);

            if (0 != returnValue) {
                throw new Exception("Unexpected server error");
            }


        } catch (SuiteException se) {
            // aborted: no result is reported
            returnValue=9;
        }
        catch (Exception e) {
            // returnValue still holds a non-zero value other than 9, so this return goes through
            // finally and reaches the clipboard fallback.
            applet.reset();
            e.printStackTrace();
            return;
        }
        finally {
            // Runs on every exit, including the silent one and the early return, so the display is
            // reset and both buffers are wiped each time.
            applet.reset();

            SecureWipe.wipeBytes(plainTextData);
            SecureWipe.wipeBytes(zippedData);

            if (9!=returnValue) {
                if (0==returnValue) {
                    applet.showInfo(
                            applet.specialDeliveryBundle.getString(
                                    "bug.report.post.success.msg"),
                            applet.specialDeliveryBundle.getString
                                    ("bug.report.post.result.title"));
                }
                else {
                    // Places the full report text on the system clipboard so the user can paste it
                    // into a manual message.
                    try {
                        StringSelection stringSelection1 =
                                new StringSelection(applet.scratchBuffer.toString());

                        Toolkit.getDefaultToolkit().getSystemClipboard().
                                setContents(stringSelection1, null);

                        // Inside a browser, the applet context opens the drop-box page with the
                        // first recipient's local part, the first sender and a fixed subject; as
                        // an application, only instructions are shown.
                        if (!applet.runningAsApplication) {
                            applet.showInfo(
                                    applet.specialDeliveryBundle.getString(
                                            "bug.report.post.extra.step.msg"),
                                    applet.
                                    specialDeliveryBundle.getString
                                    ("bug.report.post.extra.step.title"));
                            applet.getAppletContext().showDocument(
                                    new URL(applet.dropboxPopupUrl+"?to="+
                                            VaultletMailUtils.getLocalPart(vaultletMailData.getTos()[0])+
                                            "&from="+
                                            vaultletMailData.getFroms()[0]+
                                            "&subject=SpecialDelivery+Viewer+MANUALLY+Posted+Bug+Report")
                            );

                        }
                        else {
                            applet.showInfo(
                                    applet.specialDeliveryBundle.getString(
                                            "bug.report.post.extra.steps.msg"),
                                    applet.
                                    specialDeliveryBundle.getString
                                    ("bug.report.post.extra.step.title"));

                        }
                    }
                    catch (Exception e) {
                        // Any exception in the fallback, whether from the clipboard or from
                        // building the URL, ends with this message instead.
                        applet.showInfo(applet.specialDeliveryBundle.
                                getString("unable.to.post.bug.report.msg"),
                                applet.specialDeliveryBundle.
                                getString("bug.report.post.result.title"));
                    }
                }
            }
        }
    }
}
