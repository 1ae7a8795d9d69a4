/*
 * Background task that downloads an encrypted attachment with an HTTP GET, decrypts and
 * gzip-decompresses it, and hands the plain bytes to the applet for display. The constructor
 * captures the attachment's display type name, file name and base content type along with the URL
 * and key. run drives the applet's progress dialog and checks isCancelled between stages.
 * Cancellation and HTTP error statuses both leave through a SuiteException, which is caught
 * quietly because any error dialog has already been shown. The finally block ends the applet task
 * and wipes the decrypted and decompressed buffers on every path.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.io.GzipCodec;
import com.lannotia.core.crypto.api.IvCipher;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.factory.EncryptorFactory;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.vaultletmail.Attachment;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class AttachmentDownloadThread extends Thread  {
  private String fileName = null;
  private String baseContentType = null;
  private String typeName = null;
  private String url = null;
  private Key key = null;
  private Attachment attachment = null;
  private boolean verbose = false;
  
  final SpecialDeliveryLiteJApplet applet;
  
  public AttachmentDownloadThread(SpecialDeliveryLiteJApplet applet, Attachment a, String url, Key key) {
    this.applet = applet;
    this.attachment = a;

    this.typeName = VaultletMailUtils.getAttachmentFileName(attachment.getAttachmentContentType());
    this.fileName = a.getAttachmentFileName();
    this.baseContentType = VaultletMailUtils.getBaseContentType(a.getAttachmentContentType());
    this.url = url;
    this.key = key;

    if (verbose) {
      System.out.println("Instantiating ThreadedConstrainedAttachmentDownloaderAndViewer for [" + this.typeName + "], called [" + fileName + "] on the server");
    }
  }

  /**
   * Only affects output from run, since the constructor has already finished by the time this can
   * be called.
   */
  public void setVerbose(boolean v) {verbose = v;}

  public void run() {
    ByteArrayOutputStream downloadBuffer = null;
    BufferedInputStream input = null;
    HttpURLConnection urlConnection = null;
    URL docUrl = null;
    // These start as empty arrays rather than null so the finally block can wipe them even when an
    // early failure leaves them unset.
    byte[] downloadedBytes = new byte[0];
    byte[] decompressedAttachmentBytes = new byte[0];
    byte[] decryptedBytes = new byte[0];

    try {
      applet.displayProgressDialog(this.applet.messageBundle.getString("vm.attachment.download.status.title"), 
        this.applet.messageBundle.getString("vm.attachment.download.status.msg.1"), 0, true);
      // Gives other threads, such as the one painting the progress dialog, a chance to run before
      // the network work starts.
      yield();

      // An empty SuiteException is the cancel signal; its catch below returns without showing any
      // dialog.
      if (applet.isCancelled()) {throw new SuiteException("");}

      applet.setProgressLabel(0, MessageFormat.format(this.applet.messageBundle.getString("vm.attachment.download.status.msg.2"), new Object[] {typeName} ));
      yield();

      docUrl = new URL(url);
      urlConnection = (HttpURLConnection) docUrl.openConnection();
      // With caching off, each download fetches the attachment from the server.
      urlConnection.setUseCaches(false);
      urlConnection.setDoOutput(false);
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

      urlConnection.setDoInput(true);
      urlConnection.setRequestMethod("GET");
      urlConnection.connect();

      // make sure we were able to download the attachment correctly
      int responseCode = urlConnection.getResponseCode();

      if (verbose) {System.out.println("Server response [" + responseCode + "]");}

      // A 404 and a 403 each get their own message, and any other status except 200 gets the
      // generic server-error message. Each branch shows its dialog first and then throws
      // SuiteException, so the catch below exits silently.
      if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        applet.showErrorDialog(MessageFormat.format(this.applet.messageBundle.getString("attachment.not.found.on.server.standalone.msg"),
          new Object[] {typeName}),
          this.applet.messageBundle.getString("vm.attachment.download.problems.title"));
        throw new SuiteException("");

      } else if(responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
        applet.showErrorDialog(MessageFormat.format(this.applet.messageBundle.getString("no.permissions.for.attachment.on.server.standalone.msg"),
          new Object[] {typeName}),
          this.applet.messageBundle.getString("vm.attachment.download.problems.title"));
        throw new SuiteException("");

      } else if(responseCode != HttpURLConnection.HTTP_OK) {
        applet.showErrorDialog(MessageFormat.format(this.applet.messageBundle.getString("server.error.getting.attachment.on.server.dialog.msg"),
          new Object[] {typeName}),
         this.applet.messageBundle.getString("vm.attachment.download.problems.title"));
        throw new SuiteException("");
      }

      // getContentLength returns -1 when the server sends no length header.
      long contentLength = urlConnection.getContentLength();

      // check to see if attachment size was unknown
      if (contentLength == -1) {
        // With no header, the expected length is taken as half the attachment's recorded file
        // size. For example, a recorded 10000 gives 5000.
        contentLength = attachment.getAttachmentFileSize();
        contentLength = contentLength / 2;
      }

      //
      // Allow for aborting
      //

      if (applet.isCancelled()) {throw new SuiteException("");}

      if (verbose) {System.out.print("Reading [" + contentLength + "] bytes... ");}

      applet.setProgressLabel(0, MessageFormat.format(this.applet.messageBundle.getString("vm.attachment.download.status.msg.2"), new Object[] {typeName} ));

      int chunkSize = 0x7D00; // 32000 bytes
      byte[] chunkReadBuffer = new byte[chunkSize];
      int totalDownloaded = 0;

      // preallocate to the expected size
      downloadBuffer = new ByteArrayOutputStream((int)contentLength);

      // open up the input stream
      input = new BufferedInputStream(urlConnection.getInputStream(), chunkSize);
      int numBytesInReadBuffer = 0;
      int currentProgress = 0;
      int lastProgress = 0;

      // read returns -1 at end of stream, so the loop stops there.
      while ((numBytesInReadBuffer = input.read(chunkReadBuffer)) > 0) {
        downloadBuffer.write(chunkReadBuffer, 0, numBytesInReadBuffer);
        totalDownloaded = totalDownloaded + numBytesInReadBuffer;
        // Progress is a whole percentage of the expected length. For example, 16000 of 64000 bytes
        // gives 25.
        currentProgress = (int)((totalDownloaded * 100) / contentLength);

        // Cancel checks and progress updates run only when the whole-percent value rises, not on
        // every chunk.
        if (currentProgress > lastProgress) {
          if (applet.isCancelled()) {
            throw new SuiteException("");
          }

          applet.setProgress(currentProgress);
          lastProgress = currentProgress;

          yield();
        }
      }

      if(verbose) {System.out.println("Done downloading encrypted constrained attachment");}

      applet.setProgressLabel(100, this.applet.messageBundle.getString("vm.sd.attachment.decryption.status.msg"));
      applet.setBusy(true);
      yield();

			// readEncryptor builds the cipher from the downloaded bytes, which are also passed to
			// setIv. After setKey and finish, the result of generateKey is treated as the
			// decrypted payload, and that payload is then gzip-decompressed.
			downloadedBytes = downloadBuffer.toByteArray();
			IvCipher cipher = new EncryptorFactory(applet.secureRandom).readEncryptor(downloadedBytes);
			cipher.setIv(downloadedBytes);
			cipher.setKeySource(null);
			cipher.setKey(key);
			cipher.finish();
			decryptedBytes = cipher.generateKey();
			decompressedAttachmentBytes = GzipCodec.decompress(decryptedBytes);
			downloadBuffer.reset();

      applet.setBusy(false);
      // Ends the progress task before handing the bytes to addAndDisplayAttachment.
      applet.endTask();
      applet.addAndDisplayAttachment(decompressedAttachmentBytes, baseContentType, typeName, true);

    } catch (SuiteException se) {
      if (verbose) {System.out.println("User bailed from download and viewing of constrained serialized attachment");}
      return;

    } catch (Exception e) {
      applet.showErrorDialog(this.applet.messageBundle.getString("vm.attachment.decrypting.and.viewing.problems.msg") + e.getMessage(),
        this.applet.messageBundle.getString("vm.attachment.decrypting.and.viewing.problems.title"));
      return;

    } catch (OutOfMemoryError oom) {
      applet.showErrorDialog(this.applet.messageBundle.getString("vm.out.of.memory.error.msg") + oom.getMessage(),
        this.applet.messageBundle.getString("vm.out.of.memory.error.title"));
      return;

    } finally {
      // Runs on success, cancel and failure alike, so plaintext buffers are always wiped after the
      // attempt.
      applet.endTask();
      if (downloadBuffer != null) {downloadBuffer.reset();}
      SecureWipe.wipeBytes(decryptedBytes);
      SecureWipe.wipeBytes(decompressedAttachmentBytes);
    }
  }
}
