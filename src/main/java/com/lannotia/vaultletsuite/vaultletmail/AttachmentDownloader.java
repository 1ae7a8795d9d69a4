/*
 * Runs on its own thread to fetch an encrypted attachment by HTTP GET into a temp file, decrypt it
 * into a second temp file, gunzip that into the destination file, then overwrite and shred both
 * temp files. Progress text, dialogs and cancellation all go through the UiCallback, whose isReady
 * check is polled between steps. When isReady returns true, a SuiteException is thrown and
 * silently caught, which ends the run. Known HTTP error statuses show a dialog and end the run the
 * same way, while any other exception is printed and reported. The finally block closes the
 * stream, shreds any decrypted temp file left behind and resets the display.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.wipe.FileWiper;
import com.lannotia.io.GzipFileCopier;
import com.lannotia.io.IoUtils;
import com.lannotia.vaultletsuite.EncryptorFactory;
import com.lannotia.vaultletsuite.SuiteUtils;
import com.lannotia.vaultletsuite.callbacks.MessageListener;
import com.lannotia.vaultletsuite.callbacks.UiCallback;
import com.lannotia.vaultletsuite.exceptions.SuiteException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Meant to be started with start(); run() carries out the whole pipeline, returns nothing and
 * reports only through the callbacks.
 */
public class AttachmentDownloader extends Thread
{
    /**
     * Used for progress labels, error dialogs through putString and the isReady poll; it is reset
     * at the end of every run.
     */
    private UiCallback progressListener = null;
    /**
     * Used only when the encrypted temp file cannot be shredded.
     */
    private MessageListener errorReporter = null;
    private String serverUrl;
    private File attachmentFile;                        // The output cleartext file
    private File tempOutputFile;                        // The input encrypted file
    /**
     * Handed to the cipher only after its files are attached, just before finish.
     */
    private Key decryptionKey;
    /**
     * Passed to the factory when the cipher is created.
     */
    private SecureRandom random;
    private EncryptorFactory decrypterFactory = null;
    private ResourceBundle resourceBundle = null;
    private boolean cancelled = false;
    private boolean verbose = false;
    
    public AttachmentDownloader( String serverUrl, File attachmentFile, File tempOutputFile, Key decryptionKey, 
                                 SecureRandom random, UiCallback progressListener, EncryptorFactory decrypterFactory, 
                                 MessageListener errorReporter ) 
    {
        this.serverUrl = serverUrl;
        this.attachmentFile = attachmentFile;
        this.tempOutputFile = tempOutputFile;
        this.decryptionKey = decryptionKey;
        this.random = random;
        this.progressListener = progressListener;
        this.decrypterFactory = decrypterFactory;
        this.errorReporter = errorReporter;
        // getBundle throws MissingResourceException if the bundle cannot be found, so construction
        // fails before any thread starts.
        resourceBundle = ResourceBundle.getBundle("VaultletMailBundle");
    }
    
    public void setVerbose(boolean v)
    {
        verbose = v;   
    }
    
    public void run()
    {
        // These are declared outside the try so that finally can close the stream and shred the
        // decrypted file. tempDecryptedFile stays null until it is created, which tells finally
        // there is nothing to shred.
        FileOutputStream fos = null;
        HttpURLConnection httpConn = null;
        InputStream dataInputStream = null;
        File tempDecryptedFile = null;
        if(verbose) System.out.println("ThreadedAttachmentDownloader.run() called...");
        try
        {
            FileCipher decrypter = null;
            progressListener.addEntry(resourceBundle.getString("vm.sd.attachment.download.status.title"), resourceBundle.getString("vm.attachment.download.status.msg.1"), 0, true);
            // Each yield lets other threads, such as the UI, run between steps.
            yield();
            
            String attachmentFilename = attachmentFile.getName();
            // A true result here, before reading, or at each percent step raises SuiteException,
            // whose empty handler ends the run without a dialog.
            if( progressListener.isReady() ) throw new SuiteException("");
            progressListener.setLabel(0, MessageFormat.format(resourceBundle.getString("vm.attachment.download.status.msg.2"), new Object[] {attachmentFilename}));
            yield();
            
            URL url = new URL(serverUrl);
            httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setUseCaches (false);
            httpConn.setDoOutput(false);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            
            // Each non-200 status shows a localized dialog naming the file and then throws
            // SuiteException; a 500, for example, falls through to the last branch.
            int responseCode = httpConn.getResponseCode();
            if(verbose) System.out.println("Server response [" + responseCode + "]");
            
            if( responseCode == 410 )
            {
                progressListener.putString(MessageFormat.format(resourceBundle.getString("vm.special.delivery.message.expired.msg"), new Object[] {attachmentFilename}), 
                                           resourceBundle.getString("vm.attachment.download.problems.title"));
                throw new SuiteException("");
            }
            else if( responseCode == 404 )
            {
                progressListener.putString(MessageFormat.format(resourceBundle.getString("attachment.not.found.on.server.standalone.msg"), new Object[] {attachmentFilename}), 
                                           resourceBundle.getString("vm.attachment.download.problems.title"));
                throw new SuiteException("");
            }
            else if( responseCode == 403 || responseCode == 401 )
            {
                progressListener.putString(MessageFormat.format(resourceBundle.getString("no.permissions.for.attachment.on.server.standalone.msg"), new Object[] {attachmentFilename}), 
                                           resourceBundle.getString("vm.attachment.download.problems.title"));
                throw new SuiteException("");
            }
            else if( responseCode != 200 )
            {
                progressListener.putString(MessageFormat.format(resourceBundle.getString("server.error.getting.attachment.on.server.dialog.msg"), new Object[] {attachmentFilename}), 
                                           resourceBundle.getString("vm.attachment.download.problems.title"));
                throw new SuiteException("");
            }
            else
            {
                // DOWNLOAD THE ATTACHMENT  
                long totalBytesRead = 0;
                long contentLength = 0;
                contentLength = httpConn.getContentLength();
                if( progressListener.isReady() ) throw new SuiteException("");
                if(verbose) System.out.print("Reading [" + contentLength + "] bytes... ");
                // The format arguments are the file name, the bytes read so far (0 here) and the
                // total length.
                progressListener.setLabel(0, MessageFormat.format(resourceBundle.getString("vm.attachment.download.status.msg.3"), new Object[] {attachmentFilename,new Integer((int)totalBytesRead),new Long(contentLength)}));
                
                // POPULATE OUR TEMP OUTPUT FILE
                int bufferSize = 32000;
                // The same 32000-byte size serves as both the stream buffer and the read chunk.
                fos = new FileOutputStream(tempOutputFile);
                dataInputStream = new BufferedInputStream(httpConn.getInputStream(), bufferSize);
                byte buff[] = new byte[bufferSize];
                int percentComplete = 0;
                int lastPercentComplete = 0;
                int totalNap = 0;
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop.
                while((bytesRead = dataInputStream.read(buff)) > 0)
                {
                    fos.write(buff, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Example: with contentLength 64000, the first 32000-byte read gives 50, so
                    // the label jumps from 0 to 50. Because the value only grows, the label
                    // changes at most once per whole percent.
                    percentComplete = (int)( 100 * totalBytesRead / contentLength );
                    if( percentComplete > lastPercentComplete )
                    {
                        lastPercentComplete = percentComplete;
                        if( progressListener.isReady() ) throw new SuiteException("");
                        progressListener.setLabel(percentComplete, MessageFormat.format(resourceBundle.getString("vm.attachment.download.status.msg.3"), new Object[] {attachmentFilename,new Integer((int)totalBytesRead),new Long(contentLength)}));
                        yield();
                    }
                }
                
                progressListener.setLabel(100, MessageFormat.format(resourceBundle.getString("vm.attachment.download.status.msg.4"), new Object[] {attachmentFilename}));
                yield();
                // Flush and sync push the downloaded bytes to the storage device before the file
                // is handed to the cipher.
                fos.flush();
                fos.getFD().sync();
                if(verbose) System.out.println("Done!");
                
                progressListener.setLabel(100, MessageFormat.format(resourceBundle.getString("vm.attachment.download.status.msg.5"), new Object[] {attachmentFilename}));
                // The stream is closed before decryption starts; finally closes it again.
                IoUtils.closeQuietly(fos);
                progressListener.removeEntry(MessageFormat.format(resourceBundle.getString("vm.attachment.decryption.status.msg"), new Object[] {attachmentFilename}));
                // The decrypt, unzip and wipe steps report no percentage, so the display switches
                // to indeterminate.
                progressListener.setIndeterminate(true);
            
                // DECRYPT ATTACHMENT
                File tmpDir = new File(System.getProperty("java.io.tmpdir", System.getProperty("user.home"))); 
                decrypter = decrypterFactory.createEncryptor(tempOutputFile.getName(), random); 
                decrypter.setVerbose(verbose);
                
                // DETERMINE TEMPFILENAME BEFORE WE EVEN GO CREATING
                String prefix = tempOutputFile.getName();
                // createTempFile rejects prefixes shorter than three characters, so a name such as
                // "ab" becomes "foo".
                if( prefix.length() < 3 ) prefix = "foo"; 
                
                // CREATE TEMP FILE FOR DECRYPTION RESULTS AND ENSURE IT GETS DELETED WHEN WE PREMATURELY EXIT
                try
                {
                    tempDecryptedFile = File.createTempFile(prefix, ".gz", tmpDir);
                }
                catch(IOException ioe)
                {
                    // Only the exact message "file name too long", after lowercasing, triggers a
                    // retry with the short prefix; any other IOException goes to the general
                    // handler.
                    String msg = ioe.getMessage().toLowerCase();
                    if( msg.equals("file name too long") )
                    {
                        tempDecryptedFile = File.createTempFile("FN2L", ".gz", tmpDir);
                    }
                    else
                    {
                        throw ioe;
                    }
                }
                // Registered right after creation so the file is removed at normal JVM exit even
                // if a later step fails.
                tempDecryptedFile.deleteOnExit();
                tempDecryptedFile.createNewFile();
                // encryptFile receives the downloaded encrypted file and decryptFile receives the
                // empty temp output, as the cipher's API names them.
                decrypter.encryptFile(tempOutputFile);
                decrypter.decryptFile(tempDecryptedFile);
                decrypter.flush();
                
                // ATTACH DECRYPTION KEY TO FILE BEING DECRYPTED
                // The key is set after input and output files are attached and before finish(),
                // which performs the actual decryption.
                decrypter.setKey(decryptionKey);
                
                // DECRYPT FILE
                long millis = 0;
                if(verbose) millis = System.currentTimeMillis();
                decrypter.finish();
                System.out.println("Time to DECRYPT this file [" + (System.currentTimeMillis() - millis) + "]ms");
                yield();
                
                // UNCOMPRESS DECRYPTED TEMP FILE INTO THE ATTACHMENT FILE ON DISK
                int uBufferSize = SuiteUtils.bufferSizeFor(tempDecryptedFile.length());
                GzipFileCopier unzipper = new GzipFileCopier();
                unzipper.setBufferSize(uBufferSize);
                // The gunzipped cleartext is written to the destination file.
                unzipper.decompressFile(tempDecryptedFile, attachmentFile);
                yield();
                yield();
                
                // WIPE DECOMPRESSED TEMP FILE
                int wBufferSize = SuiteUtils.bufferSizeFor(tempDecryptedFile.length());
                FileWiper wiper = new FileWiper();
                wiper.setBufferSize(wBufferSize);
                // One pass per randomizeFile call, so the two calls below overwrite the file twice
                // before it is shredded.
                wiper.setPasses(1);
                wiper.randomizeFile(tempDecryptedFile);
                yield();
                wiper.randomizeFile(tempDecryptedFile);
                yield();
                if( !wiper.shred(tempDecryptedFile) )
                {
                    // a failed shred of the decompressed temp file is not reported
                }
                yield();
                
                // WIPE ENCRYPTED TEMP FILE
                wBufferSize = SuiteUtils.bufferSizeFor(tempOutputFile.length());
                wiper.setBufferSize(wBufferSize);
                // A failure here is reported through errorReporter, but the run still continues to
                // reset.
                if( !wiper.shred(tempOutputFile) )
                {
                    errorReporter.onMessage("Currently unable to finish randomizing and deleting temp file");  
                }
                
                if(verbose) System.out.println("vf4 Total time to decrypt, unzip, and cleanup [" + (System.currentTimeMillis() - millis) + "]ms");
                
            }
            // Reset on success; finally calls reset again on every path.
            progressListener.reset();
        }
        catch(SuiteException ex)
        {
            // (user aborted, or there was a server connectivity problem)
        }
        catch(Exception ex)
        {
            // Prints the trace and shows the localized message with the exception's own message
            // appended, for example an IOException from createTempFile.
            ex.printStackTrace();
            progressListener.putString(resourceBundle.getString("vm.attachment.download.problems.msg") + ex.getMessage(), resourceBundle.getString("vm.attachment.download.problems.title"));
        }
        finally
        {
            IoUtils.closeQuietly(fos);
            // A failure after decryption began leaves cleartext in the decrypted temp file; it is
            // shredded here (the success path has already removed it).
            try
            {
                // Shred failures are ignored here so that reset below still runs.
                if( tempDecryptedFile != null && tempDecryptedFile.exists() ) new FileWiper().shred(tempDecryptedFile);
            }
            catch(IOException ioe)
            {
                // deleteOnExit, registered when the file was made, still removes it
            }
            progressListener.reset();
        }
    }
}
