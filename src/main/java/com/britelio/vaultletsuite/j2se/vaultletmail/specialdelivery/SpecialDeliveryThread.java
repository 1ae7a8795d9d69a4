/*
 * Sends a special delivery message on a background thread, reading every input and service from
 * the applet passed to the constructor. It fetches an encrypting key for each recipient, falling
 * back to a shared public key plus a prompted passphrase when a recipient has none. It then builds
 * inner and outer mail records, hands them to the encoder, queues the outer record and posts the
 * attachments under the returned id. Progress and cancellation are checked through the applet
 * between steps. Every path resets the applet, and the finally block clears the composition after
 * a full send or restores it otherwise.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.account.error.AccountException;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.ServiceException;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentHandler;
import com.lannotia.vaultletsuite.vaultletmail.MailContact;
import com.lannotia.vaultletsuite.vaultletmail.SpecialDeliveryEncoder;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;

import java.io.IOException;
import java.text.MessageFormat;

public class SpecialDeliveryThread extends Thread
{
    /**
     * Supplies every recipient list, service, key, bundle and dialog that run uses; the thread
     * keeps no other state between runs.
     */
    final SpecialDeliveryLiteJApplet
        applet;
        
    public SpecialDeliveryThread(SpecialDeliveryLiteJApplet applet)
       {
       super();
       this.applet = applet;
       }
        
    @Override
    public void run()
          {
          // Progress is currentStep * 100 / totalSteps in integer arithmetic, so the first step
          // gives 1 * 100 / 8 = 12; totalSteps grows later when attachments need clock resyncs.
          int totalSteps = 8;
          int currentStep = 0;
          // Declared empty outside the try so they are defined on every path; they are replaced
          // with one slot per recipient once the merged list is known.
          Digest []
              pkDigests = {};
          
          String []
              xPassphrases = {};
              
          // Becomes true only once the message is queued and its attachments posted; the finally
          // block uses it to choose between clearing and restoring the composition.
          boolean
              okToResetMsg = false;
              
          try
             { 
             
             applet.addEntry(applet.specialDeliveryBundle.getString("msg.send.progress.title"), applet.specialDeliveryBundle.getString("msg.send.progress.status"), 0, true);
             
             // A true result from isReady ends the send here and at each later check; the
             // SuiteException handler below only resets the applet, so no error dialog appears.
             if ( applet.isReady() ) throw new SuiteException();
             
             currentStep++;
             applet.setProgress((currentStep * 100) / totalSteps);
             
             // Single-element arrays built from the system recipient's address and name; both
             // initializeMessage calls and the encoder's address lists receive them.
             String [] sysCc = { applet.systemRecipientInfo.address };
             String [] sysBcc = { applet.systemRecipientInfo.name };
             String [] sysTo = VaultletMailUtils.getSystemRecipients(applet.systemEmailSuffix, applet.toRecipients, applet.ccRecipients, applet.replyRecipients);
             // One contact array covering to, cc and reply recipients; its indices line up with
             // pkDigests and xPassphrases, so slot ii of each belongs to the same recipient.
             MailContact [] abEntriesToAll = VaultletMailUtils.mergeAddressBookEntries(applet.toRecipients, applet.ccRecipients, applet.replyRecipients);
             
             if ( applet.debugMode )
                {
                System.out.println("toEntries.length [" + applet.toRecipients.length + "]");
                System.out.println("ccEntries.length [" + applet.ccRecipients.length + "]");
                System.out.println("bccEntries.length [" + applet.replyRecipients.length + "]");
                System.out.println("combinedInternalAndExternalAbEntries.length [" + abEntriesToAll.length + "]");
                }
             
             // Visible to and cc addresses with their display names, passed to both mail records
             // and to the encoder.
             String 
                 [] dispTo = VaultletMailUtils.getAddresses(applet.toRecipients),
                    dispToDN = VaultletMailUtils.getDisplayNames(applet.toRecipients),
                    dispCc = VaultletMailUtils.getAddresses(applet.ccRecipients),
                    dispCcDN = VaultletMailUtils.getDisplayNames(applet.ccRecipients);
                 
             pkDigests = new Digest[abEntriesToAll.length];
             xPassphrases = new String[abEntriesToAll.length];
             // Holds the address of the recipient being processed so the failure messages in both
             // catch blocks can name it.
             String recipientEmailAddress = "";
             
             for ( int ii = 0; ii < abEntriesToAll.length; ii++ )
               {
               try 
                  { 
                  // Checked once per recipient, so a cancel between key lookups stops before the
                  // next fetch.
                  if ( applet.isReady() ) throw new SuiteException("user bailed");
                  
                  currentStep++;
                  applet.setProgress((currentStep * 100) / totalSteps);
                  
                  if( applet.debugMode )
                     applet.logger.logDebug("Fetching public key [" + (ii+1) + "] of [" + abEntriesToAll.length + "]...");
                     
                   // Assigned before the fetch so that, if fetchPublicKey throws, the catch blocks
                   // report this recipient rather than the previous one.
                   recipientEmailAddress = abEntriesToAll[ii].getEmailAddress();
                   pkDigests[ii] = applet.fetchPublicKey(abEntriesToAll[ii].getEmailAddress());
                   // Stores the key owner's user id on the contact; the same contact array later
                   // goes to setRecipientEntries.
                   abEntriesToAll[ii].setRecipientId( pkDigests[ii].getUserId() );
                   // Recipients whose own key was found get an empty passphrase; only fallback
                   // slots hold what the user typed.
                   xPassphrases[ii] = "";
                   }
               catch ( AccountException ae )
                    { 
                    // A recipient without a usable keypair does not stop the send: the user is
                    // asked for a passphrase and the loop goes on to the next recipient.
                    if ( applet.debugMode )
                        applet.logger.logDebug("Recipient [" + abEntriesToAll[ii].getEmailAddress() + "] doesn't have a valid keypair");
                        
                    Object [] msgArgs1 = { recipientEmailAddress };
                    StringBuffer buff1 = new StringBuffer(512);
                    buff1.append("<html>");
                    buff1.append("<p>");
                    buff1.append(MessageFormat.format(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.0"), msgArgs1));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.1"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.2"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.3"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.4"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.5"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.6"));
                    buff1.append(applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.msg.7"));
                    buff1.append("</p>");
                    buff1.append("</html>");
                    
                    // The answer, with an empty default, becomes this recipient's passphrase; a
                    // null answer would make new String throw, and the general handler below would
                    // end the send with an error.
                    String pass0 = applet.promptForInput(buff1.toString(), applet.messageBundle.getString("vmc.send.special.delivery.with.system.public.key.title"), "");
                        
                    // recipient without a keypair: fall back to the system public key and a passphrase
                    pkDigests[ii] = SpecialDeliveryLiteJApplet.signatureVerifier.getPublicKey();
                    xPassphrases[ii] = new String(pass0);                    
                    }
               catch ( SoapException soapEx0 )
                    {
                    // A transport fault, unlike a missing keypair, aborts the whole send: the user
                    // is told which recipient failed, and the SuiteException skips the remaining
                    // recipients.
                    Object [] msgArgs0 = { recipientEmailAddress };
                    applet.putString(MessageFormat.format(applet.messageBundle.getString("vmc.special.delivery.public.key.fetch.problems.msg"), msgArgs0), applet.messageBundle.getString("vmc.special.delivery.public.key.fetch.problems.title"));
                    throw new SuiteException("unable to fetch ibe public key: " + soapEx0.getMessage());
                    }
               }
               
             // Server time rather than local time, read once and passed to both mail records so
             // they share a send time.
             long sendTime = applet.mailService.currentServerTime();
             
             // The signed-in user is the sender.
             MailContact sender = new MailContact();
             sender.setEmailAddress(applet.globalKeyService.getUserName());
             
             // Attachment pre-processing has no step count, so the bar is indeterminate while it
             // runs.
             applet.setIndeterminate(true);
             int preProcessAttachmentResult = applet.preProcessAllAttachments();
             applet.setIndeterminate(false);
             
             // A positive result triggers clock resyncs before any upload, one pass per unit of
             // the result capped at three; a result of 5 gives 3 passes and raises totalSteps from
             // 8 to 11.
             if ( preProcessAttachmentResult > 0 )
                 {
                 int resyncPasses = Math.min(preProcessAttachmentResult, 3);
                 
                 totalSteps += resyncPasses;
                 currentStep++;
                 applet.setProgress((currentStep * 100) / totalSteps);
                 
                 // RESYNC TIME BEFORE POSTING ATTACHMENTS
                 try
                    {
                    if( applet.debugMode )
                        System.out.println("PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... ");
                    
                    // Each pass checks for cancellation first; the first catch rethrows a cancel
                    // so it ends the send, while any other resync failure is only logged and
                    // sending continues.
                    for ( int ii = 0; ii < resyncPasses; ii++ )
                        {
                        if ( applet.isReady() ) throw new SuiteException("User canceled synchronization process BEFORE attachment posting");
                        
                        if( applet.debugMode )
                            System.out.println("Resynching client/server time BEFORE attempting to send LARGE or INLINED attachments [" + ii + "]");
                        applet.mailService.synchronizeTime(false);
                        }
                        
                    if( applet.debugMode )
                        System.out.println("PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... PREEMPTIVE_TIME_STAMP_RESET... ");
                    }
                 catch (SuiteException suiteEx)
                     { throw suiteEx; }
                 catch ( Exception ex0 )
                     { applet.logger.logError("Unable to pre-emptively re-synch client and server clocks", ex0); }
                 }
                     
             if( applet.debugMode )
                 applet.logger.logDebug("instantiating and initializing *INNER* msg for *ALL* SD recipients...");
                 
             // Inner record, initialized with exactly the same arguments as the outer record
             // below; both reach the encoder through setMessages.
             VaultletMailData om0 = applet.mailDataFactory.createMailData();
             
              // Arguments are positional: the system cc and bcc arrays sit between the to and cc
              // lists, and the system to list comes last.
              applet.initializeMessage( om0,
                        sendTime,
                        sender,
                        dispTo,
                        dispToDN,
                        sysCc,
                        sysBcc,
                        dispCc,
                        dispCcDN,
                        sysTo);
                        
             if ( applet.debugMode )
                 applet.logger.logDebug("instantiating and initializing *INNER* msg for *ALL* SD recipients... Done!");
                 
             if ( applet.debugMode )
                 applet.logger.logDebug("instantiating and initializing *OUTER* msg for *ALL* SD recipients...");
             
             VaultletMailData om = applet.mailDataFactory.createMailData();
             
                 
              applet.initializeMessage( om,
                        sendTime,
                        sender,
                        dispTo,
                        dispToDN,
                        sysCc,
                        sysBcc,
                        dispCc,
                        dispCcDN,
                        sysTo);
                        
              if ( applet.debugMode )
                  applet.logger.logDebug("instantiating and initializing *OUTER* msg for *ALL* SD recipients... Done!");
                 
             // HAS SPECIAL DELIVERY CONSTRAINTS?
             if ( !VaultletMailUtils.hasRestrictions( applet.currentMail ) )
                 {
                 // We're handling a Special Delivery msg w/o ANY
                 // kind of constraint
                 if ( applet.debugMode )
                     applet.logger.logDebug("we're handling a SpecialDelivery msg w/o ANY KIND of constraint");
                    
                 // Only the outer record gets a type here: 10 when the current mail has no
                 // restrictions, 9 otherwise; no type, status or subtype is set on the inner
                 // record in this method.
                 om.setTypeId(10);
                 }
             else
                 { om.setTypeId(9); }
             
             // Status and subtype are set on the outer record whatever its restrictions.
             om.setStatusId(400);
             om.setSubtypeId(3);
             
             SpecialDeliveryEncoder specialDeliveryMsgCreator; 
             
             specialDeliveryMsgCreator = new SpecialDeliveryEncoder();
             
               
             specialDeliveryMsgCreator.setDebug(applet.debugMode);
             specialDeliveryMsgCreator.setVerbose(applet.verboseMode);
             // Very verbose output is on only when both debug and verbose modes are.
             specialDeliveryMsgCreator.setVeryVerbose( applet.debugMode && applet.verboseMode );
             
             // The outer record om is passed first and the inner record om0 second.
             specialDeliveryMsgCreator.setMessages(om, om0);
             specialDeliveryMsgCreator.setSubjectAndBody(applet.subjectField.getText(), applet.bodyTextArea.getText());
             
               specialDeliveryMsgCreator.setKeyPairs(applet.currentPublicKey, applet.currentPrivateKey);
               specialDeliveryMsgCreator.setEncryptingKeys(pkDigests);
               specialDeliveryMsgCreator.setKeyPassphrases(xPassphrases);
               // The same key that recipients without a keypair fall back to in the loop above.
               specialDeliveryMsgCreator.setIbeKey(SpecialDeliveryLiteJApplet.signatureVerifier.getPublicKey());
               specialDeliveryMsgCreator.setKeyGeneratorQueue(applet.keyQueue);
               specialDeliveryMsgCreator.setCipher(applet.mailCrypto);
               specialDeliveryMsgCreator.setSigner(applet.signer);
               
               specialDeliveryMsgCreator.setRecipientEntries(abEntriesToAll);
               // Order here differs from initializeMessage: system bcc, system cc, to names, to
               // addresses, cc names, cc addresses.
               specialDeliveryMsgCreator.setAddressLists(sysBcc, sysCc, dispToDN, dispTo, dispCcDN, dispCc);
               
               specialDeliveryMsgCreator.setAttachments(applet.zippedAttachments, applet.inlineAttachments);
               specialDeliveryMsgCreator.setSuggestedCharset("UTF-8");
               specialDeliveryMsgCreator.setCharsetStrict(false);
               // Expiry counts from a fresh server time read, not from sendTime, so it can land
               // slightly after the send time plus the interval.
               specialDeliveryMsgCreator.setExpirationMillis(applet.mailService.currentServerTime() + 2678400000L); // 31 days from now
               specialDeliveryMsgCreator.setMimeProperties(applet.logger.getMimeProperties());
               
               specialDeliveryMsgCreator.setRandom(applet.secureRandom);
               
               specialDeliveryMsgCreator.setRetainingServiceName(applet.retainingServiceName);
               specialDeliveryMsgCreator.setRetainingServiceUrl(applet.vaultletMailServiceUrl);
               specialDeliveryMsgCreator.setDownloaderUrl(applet.attachmentDownloaderUrl);
                 
              // Runs after every key, passphrase, recipient and random source has been set, and
              // before the attachment and message encryption calls.
              specialDeliveryMsgCreator.initKeys();
                 
              specialDeliveryMsgCreator.setFileFactory( applet.encryptorFactory );
              
              
              if ( applet.debugMode ) System.out.println("calling specialDeliveryMsgCreator.encryptSerializedAttachments()...");
              // Encrypted attachment files go to the JVM temp directory, or the working directory
              // if java.io.tmpdir is unset; postAttachments receives the same directory.
              specialDeliveryMsgCreator.encryptSerializedAttachments( System.getProperty("java.io.tmpdir", ".") );
              if ( applet.debugMode ) System.out.println("calling specialDeliveryMsgCreator.encryptSerializedAttachments()... Done!");
              
              if( applet.debugMode ) applet.logger.logDebug("calling specialDeliveryMsgCreator.prepareSpecialDeliveryMessage()...");
              // Builds the message from everything set above; the outer record's status and type
              // are logged afterwards in debug mode.
              specialDeliveryMsgCreator.buildSpecialDeliveryMessage();
              if( applet.debugMode ) applet.logger.logDebug("calling specialDeliveryMsgCreator.prepareSpecialDeliveryMessage()... Done!");
             
             
             if( applet.debugMode )
                 {
                 applet.logger.logDebug("OUTER SD msg getStatusId() [" + om.getStatusId() + "]");
                 applet.logger.logDebug("OUTER SD msg   getTypeId() [" + om.getTypeId() + "]");
                 }
                 
             // Last cancel check before the message is queued on the server.
             if ( applet.isReady() ) throw new SuiteException("user bailed");
             
             currentStep++;
             applet.setProgress((currentStep * 100) / totalSteps);
             
             // Runs before queuing, so the attachment status is on om when queueSpecialDelivery
             // receives it.
             AttachmentHandler.recordSerializedAttachmentStatus(
                 om,
                 applet.zippedAttachments,
                 true);
             
             applet.setIndeterminate(true);
             // The server's queue call returns the id; it must be set on om first because
             // postAttachments receives om.getId().
             om.setId( applet.mailService.queueSpecialDelivery( om ) );
             
             try
                {
                if( applet.debugMode ) System.out.println("attempting to post attachments...");
                
                // Uses the recipient and body parts as they stand after the encoder has run, and
                // the temp directory the attachments were encrypted into.
                applet.postAttachments( om.getId(), 
                                    om.getRecipient(), 
                                    om.getBodyParts(), 
                                    System.getProperty("java.io.tmpdir", "."), 
                                    applet.attachmentUploaderUrl );
                                    
                if( applet.debugMode ) System.out.println("attempting to post attachments... Done!");
                }
             catch ( ServiceException serviceEx )
                {
                // A ServiceException is handled as a timestamp problem: the user is told, the
                // clock is resynced three times unless cancelled, and the send still fails.
                applet.putString(applet.messageBundle.getString("vmc.problems.posting.attachments.to.server.due.to.invalid.timestamp.msg"), applet.messageBundle.getString("vmc.problems.posting.attachments.to.server.due.to.invalid.timestamp.title"));
                
                try
                   {
                   // Re-sends the current progress value; currentStep is not advanced here.
                   applet.setProgress((currentStep * 100) / totalSteps);
                    
                   for ( int ii = 0; ii < 3; ii++ )
                       {
                       if ( applet.isReady() ) throw new SuiteException("User canceled synchronization process called AFTER failed attachment posting");
                       applet.mailService.synchronizeTime(false);
                       }
                   }
                catch ( Exception ex0 )
                    { } // cancellation and resync failures are ignored; the send fails below either way
                
                // Thrown after the resync so the outer SuiteException handler resets the applet
                // without showing a second dialog.
                throw new SuiteException("Unable to post sender's copies of attachment(s) to server due to INVALID DIGEST TIME STAMP");
                }
             catch ( IOException ioEx )
                 {
                 applet.putString(applet.messageBundle.getString("vmc.problems.posting.attachments.to.server.msg"), applet.messageBundle.getString("vmc.problems.posting.attachments.to.server.title"));
                 // The I/O error text goes only into the exception message, which the outer
                 // SuiteException handler does not show, so the user sees just the dialog above.
                 throw new SuiteException("Unable to post recipients's copies of attachment(s) to server: " + ioEx.getMessage());
                 }
             // Reached only when posting succeeded; the failure paths above skip this call.
             applet.setIndeterminate(false);
             
             // message stored and attachments posted
             okToResetMsg = true;
             
             // Key material is wiped only on this success path.
             specialDeliveryMsgCreator.wipeKeys();
             
             applet.reset(); 
             
             applet.showNotice( applet.specialDeliveryBundle.getString("msg.sent.to.all.feedback.msg"), applet.specialDeliveryBundle.getString("application.title") );
             }
          catch ( SuiteException suiteEx )
             { applet.reset(); }
          catch ( Exception ex0 )
             {
             // Any other failure resets the applet, shows a fixed prefix followed by the
             // exception's message, and logs the exception.
             applet.reset();
             applet.putString(applet.specialDeliveryBundle.getString("unable.to.send.msg") + ex0.getMessage(), applet.specialDeliveryBundle.getString("unexpected.result.title"));
             applet.logger.logException(ex0);
             }
          finally
             {
             try
                {
                // okToResetMsg is true only after a completed send, so the composition is cleared
                // then and restored after any failure or cancel; a NullPointerException here is
                // logged and not rethrown.
                if ( okToResetMsg ) applet.resetComposition(true);
                else applet.restoreComposition(true);
                }
             catch (NullPointerException npex) { applet.logger.logException(npex); }
             }
          }
}
