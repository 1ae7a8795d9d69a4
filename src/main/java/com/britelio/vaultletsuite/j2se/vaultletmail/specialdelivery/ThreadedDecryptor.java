/*
 * Decrypts one special-delivery message on its own thread. It finds the encrypted block in the
 * body text or the clipboard, parses it, handles login or account creation, decrypts the content
 * key and the body, decompresses the result and renders it into the applet's mail pane. run()
 * takes these steps in a fixed order, checking for cancellation and advancing a progress dialog
 * between them, and it keeps its results in fields of the applet passed in. The private helpers
 * send each progress-dialog call either to a standalone dialog on a second applet or to the
 * applet's own dialog behind a glass pane, choosing by AnimatedProgressDialog.needsDecoration(). A
 * step aborts by throwing SuiteException, and the finally block resets buttons and tears the
 * progress UI down on every exit.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.account.model.KeyRecord;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.dialog.ColorFlasher;
import com.lannotia.dialog.AnimatedProgressDialog;
import com.lannotia.io.GzipCodec;
import com.lannotia.xml.TagExtractor;
import com.lannotia.vaultletsuite.IntStringMap;
import com.lannotia.vaultletsuite.SuiteConstants;
import com.lannotia.vaultletsuite.exceptions.LookupException;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.exceptions.ValidationException;
import com.lannotia.vaultletsuite.proxy.RetainedContentServiceProxy;
import com.lannotia.vaultletsuite.vaultletmail.ByteInterleaver;
import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.SpecialDeliveryParser;
import com.lannotia.vaultletsuite.vaultletmail.SpecialDeliveryParser2;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailXml;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPasswordField;
import javax.swing.text.html.HTMLEditorKit;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class ThreadedDecryptor extends Thread {
	/**
	 * The constructor sets this to true rather than run(), so isRunning() reports true from
	 * construction, before start(). run() clears it only as the last step of its finally block.
	 */
	boolean running = false;
	/**
	 * When true, only the clipboard is searched for the block. When false, the body text area is
	 * tried first, and the clipboard is used only if the trimmed body is 512 characters or
	 * shorter.
	 */
	boolean fromClipboard = false;
	/**
	 * Receives the standalone progress-dialog calls, and is used only when
	 * AnimatedProgressDialog.needsDecoration() is true. It may be a different applet from the one
	 * whose content is updated.
	 */
	private SpecialDeliveryLiteJApplet progressDialogHost = null;
	/**
	 * Only the glass-pane branch of showProgressGlassPane() sets this, and destroy resets it to
	 * null, so a repeated destroy does not stop the renderer twice.
	 */
	private GlassPaneRenderer glassPane;
	/**
	 * Supplies the text, key service, cipher and UI components. run() stores its intermediate
	 * results, such as accountInfo, currentMail and the keys, in this applet's fields.
	 */
	final SpecialDeliveryLiteJApplet applet;

	/**
	 * Only stores the references. No work starts until the thread is started, and fromClipboard
	 * stays fixed for the whole run.
	 */
	public ThreadedDecryptor(SpecialDeliveryLiteJApplet applet, SpecialDeliveryLiteJApplet progressDialogHost, boolean fromClipboard){
		super();
		this.applet = applet;
		this.running = true;
		this.progressDialogHost = progressDialogHost;
		this.fromClipboard = fromClipboard;
	}

	/**
	 * Reads the flag without locking. It turns false only after run() has reset the buttons and
	 * torn down the progress UI.
	 */
	public boolean isRunning(){
		return this.running;
	}

	/**
	 * Undoes whatever showProgressGlassPane() set up. It must take the same branch on
	 * AnimatedProgressDialog.needsDecoration(), or the dialog that was shown is left open. It is called on
	 * every error path and again from the finally block of run(), so a second call must be
	 * harmless.
	 */
	private void destroyProgressDialog2(){
		// where the timing kludge is required, the standalone progress dialog is used instead of the glass pane
		if (AnimatedProgressDialog.needsDecoration()){
			if (this.applet.debugMode){
				applet.logger.logDebug("calling STD 'destroyProgressDialog()', as requirtesOsxTimingKludge() is ["+AnimatedProgressDialog.needsDecoration()+"]");
			}
			this.progressDialogHost.destroyStdProgressDialog();
		}
		else {
			applet.destroyProgressDialog();

			if (applet.getRootPane().getGlassPane()!=null){
				applet.getRootPane().getGlassPane().setVisible(false);
			}
			
			if (this.glassPane != null){
				this.glassPane.stopRendering();
				this.glassPane = null;
			}
		}
		System.gc();
	}
	
	/**
	 * Same dispatch rule as destroyProgressDialog2(): with an undecorated AnimatedProgressDialog the
	 * standalone dialog on progressDialogHost is updated, otherwise the applet's own dialog.
	 */
	private void updateProgressDialog2(int value){
		if (AnimatedProgressDialog.needsDecoration()){
			if (this.applet.debugMode){
				applet.logger.logDebug("calling STD 'updateProgressDialog()', as requirtesOsxTimingKludge() is ["+AnimatedProgressDialog.needsDecoration()+"]");
			}
			this.progressDialogHost.updateStdProgressDialog(value);
		}
		else {
			applet.updateProgressDialog(value);
		}
	}

	/**
	 * Replaces the status text, progress text and value together. run() calls it after a language
	 * change in the authentication dialog, so the dialog shows text from the refreshed bundle.
	 */
	private void updateProgressDialogStatus(String statusMessage, String progressText, int index){
		if (AnimatedProgressDialog.needsDecoration()){
			if (this.applet.debugMode){
				applet.logger.logDebug("calling STD 'updateProgressDialog()', as requirtesOsxTimingKludge() is ["+AnimatedProgressDialog.needsDecoration()+"]");
			}
			this.progressDialogHost.updateStdProgressStatus(statusMessage, progressText, index);
		}
		else {
			applet.updateProgressStatus(statusMessage, progressText, index);
		}
	}
	
	/**
	 * run() asks this before its progress steps. A true result makes run() throw SuiteException,
	 * which ends in the cancel path.
	 */
	private boolean progressDialogWasCanceled2(){
		if (AnimatedProgressDialog.needsDecoration()){
			if (this.applet.debugMode){
				applet.logger.logDebug("calling STD 'progressDialogWasCanceled()', as requirtesOsxTimingKludge() is ["+AnimatedProgressDialog.needsDecoration()+"]");
			}
			return this.progressDialogHost.stdProgressDialogWasCanceled();
		}
		else {
			return applet.progressDialogWasCanceled();
		}
	}

	/**
	 * With an undecorated AnimatedProgressDialog only the standalone dialog is shown. Otherwise a glass
	 * pane covers the applet, and its renderer runs on its own thread at minimum priority so it
	 * does not slow the decryption work. The background image initializer runs at maximum
	 * priority, so images are ready early.
	 */
	private void showProgressGlassPane(String statusMessage, String windowTitle, int percentageCount, boolean indeterminateRendering){
		if (AnimatedProgressDialog.needsDecoration()){
			if (this.applet.debugMode){
				applet.logger.logDebug("Skipping glassPane painting, as requirtesOsxTimingKludge() is ["+AnimatedProgressDialog.needsDecoration()+"]");
			}
			this.progressDialogHost.showStdProgressDialog(statusMessage, windowTitle, percentageCount, indeterminateRendering);
		}
		else {
			BackgroundImageInitializer imageInitializer = new BackgroundImageInitializer(applet);
			imageInitializer.setVerbose(applet.debugMode);
			imageInitializer.setPriority(Thread.MAX_PRIORITY);
			imageInitializer.start();

			this.glassPane = new GlassPaneRenderer(applet);
			this.glassPane.setDebugLogging(applet.debugMode);
			Thread renderingThread = new Thread(this.glassPane);
			renderingThread.setPriority(Thread.MIN_PRIORITY);
			renderingThread.start();

			applet.getRootPane().setGlassPane(this.glassPane);
			applet.getRootPane().getGlassPane().setVisible(true);


			applet.showProgressDialog(statusMessage, windowTitle, percentageCount, indeterminateRendering, ResourceBundle.getBundle("TxikiLibGUIBundle"));
			
		}
	}

	@Override
	public void run(){
		if (applet.debugMode){
			System.out.println("ThreadedDecryptor.run() called...");
		}
		// progress counts finished steps and increments is the total. The percentage is progress *
		// 100 / increments in integer arithmetic, so with 23 steps the first step shows 1*100/23 =
		// 4 percent.
		int progress = 0;
		int increments = 23;
		// Becomes true only after all steps succeed. The finally block uses it to choose focus,
		// button modes and whether the sender field is editable.
		boolean defaultFocusSet = false;
		boolean senderWithheld = false;
		// Reader state is cleared before anything can fail, so fields left by a previous run are
		// not reused by this one.
		applet.specialDeliveryReaderMode=false;
		applet.genericPrivateKeyAttachment=null;
		applet.resetReaderState();
		try {
			// Without full access the run stops before the progress UI appears, and the
			// SuiteException leads to the cancel path and the finally block.
			if (!applet.hasFullAppletAccess()){
				applet.showWarning(applet.specialDeliveryBundle.getString("need.full.applet.access.msg"), applet.specialDeliveryBundle.getString("unexpected.result.title"));
				throw new SuiteException();
			}

			// invokeAndWait blocks until the attachment list is hidden on the event thread, so the progress
			// UI is never shown over it.
			EventQueue.invokeAndWait(new HideAttachmentsTask(this));

			// The dialog starts at 0 with indeterminate rendering. Later values come from
			// updateProgressDialog2().
			showProgressGlassPane(applet.specialDeliveryBundle.getString("decryption.progress.status.msg.1"), applet.specialDeliveryBundle.getString("decryption.progress.status.title"), 0, true);
			
			String invalidSpecialDeliveryMsgFormatMsg = applet.specialDeliveryBundle.getString("invalid.sd.msg.format.msg");
			String invalidSpecialDeliveryMsgFormatTitle = applet.specialDeliveryBundle.getString("invalid.sd.msg.format.title");
			String emptyClipboardMsg = applet.specialDeliveryBundle.getString("empty.clipboard.content.msg");
			String emptyClipboardTitle = applet.specialDeliveryBundle.getString("empty.clipboard.content.title");

			String txt_clipboard_wrapped=null;
			String txt_field_wrapped = null;
			String sd_block = null;
			// Text of 512 characters or fewer after trimming gets the empty-clipboard message,
			// even if it holds a block. Longer text without a block gets the invalid-format
			// message.
			int capacity=512;
			if (this.fromClipboard){
				txt_clipboard_wrapped=applet.getClipboardText();
				txt_clipboard_wrapped = txt_clipboard_wrapped.trim();
				// The block runs from the start of the open tag up to the index returned for the
				// close tag's end, and text around it is dropped.
				if (txt_clipboard_wrapped.length() > capacity && SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_clipboard_wrapped)){
					int startindex = SpecialDeliveryParser2.getSdOpenTagBeginIndex(txt_clipboard_wrapped);
					int endindex = SpecialDeliveryParser2.getSdCloseTagEndIndex(txt_clipboard_wrapped);
					sd_block=txt_clipboard_wrapped.substring(startindex,endindex);
				}
				else if (txt_clipboard_wrapped.length() > capacity && !SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_clipboard_wrapped)){
					applet.showError(invalidSpecialDeliveryMsgFormatMsg, invalidSpecialDeliveryMsgFormatTitle);
					destroyProgressDialog2();

					throw new SuiteException();					
				}
				else {

					applet.showError(emptyClipboardMsg, emptyClipboardTitle);
					destroyProgressDialog2();

					throw new SuiteException();					
				}
			}
			else {
				txt_field_wrapped = applet.bodyTextArea.getText();
				txt_field_wrapped = txt_field_wrapped.trim();
				// The body text is replaced with just the extracted block, and the caret is moved
				// to its start.
				if (txt_field_wrapped.length() > capacity && SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_field_wrapped)){
					int startindex = SpecialDeliveryParser2.getSdOpenTagBeginIndex(txt_field_wrapped);
					int endindex = SpecialDeliveryParser2.getSdCloseTagEndIndex(txt_field_wrapped);
					sd_block=txt_field_wrapped.substring(startindex,endindex);
					applet.bodyTextArea.setText(sd_block);
					applet.bodyTextArea.setCaretPosition(0);
				}
				else if (txt_field_wrapped.length() <= capacity || !SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_field_wrapped)){
					if (txt_field_wrapped.length() > capacity && !SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_field_wrapped)){
						applet.showError(invalidSpecialDeliveryMsgFormatMsg, invalidSpecialDeliveryMsgFormatTitle);
						destroyProgressDialog2();

						throw new SuiteException();
					}
					txt_clipboard_wrapped=applet.getClipboardText();
					txt_clipboard_wrapped = txt_clipboard_wrapped.trim();
					if (txt_clipboard_wrapped.length() > capacity && SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_clipboard_wrapped)){
						int startindex = SpecialDeliveryParser2.getSdOpenTagBeginIndex(txt_clipboard_wrapped);
						int endindex = SpecialDeliveryParser2.getSdCloseTagEndIndex(txt_clipboard_wrapped);
						// Same slicing as above, but here the body text area is left unchanged.
						sd_block=txt_clipboard_wrapped.substring(startindex,endindex);
					}
					else {
						if (txt_clipboard_wrapped.length() > capacity && !SpecialDeliveryParser2.hasSpecialDeliveryBlock(txt_clipboard_wrapped)){
							applet.showError(invalidSpecialDeliveryMsgFormatMsg, invalidSpecialDeliveryMsgFormatTitle);
							destroyProgressDialog2();

							throw new SuiteException();
						}
						else {
							applet.showError(emptyClipboardMsg, emptyClipboardTitle);
							destroyProgressDialog2();

							throw new SuiteException();
						}
					}
				}
			}
	
			// The three clock synchronizations happen once per applet, because clockSynchronized stays
			// true afterwards. Only the first call passes true. A later run skips these 3 steps,
			// so increments goes from 23 to 20.
			if (!applet.clockSynchronized){
				try {
					if (progressDialogWasCanceled2()){
						throw new SuiteException();
					}
					progress++;
					// All three of these steps divide by the full 23, because clockSynchronized is
					// still false here.
					updateProgressDialog2((progress * 100 / increments));
					applet.globalKeyService.synchronizeTime(true);
	
					//////////////////////////////////////////////
					if (progressDialogWasCanceled2()){
						throw new SuiteException();
					}
					progress++;
					updateProgressDialog2((progress * 100 / increments));
					applet.globalKeyService.synchronizeTime(false);
	
					//////////////////////////////////////////////
					if (progressDialogWasCanceled2()){
						throw new SuiteException();
					}
					progress++;
					updateProgressDialog2((progress * 100 / increments));
					applet.globalKeyService.synchronizeTime(false);
	
					// Set only after all three calls succeed, so after a failure the next run
					// synchronizes again.
					applet.clockSynchronized = true;
				} catch (Exception e){
					applet.logger.logException(e);
					applet.showError(applet.specialDeliveryBundle.getString("unable.to.synchronize.system.clock.msg"), applet.specialDeliveryBundle.getString("unexpected.result.title"));
					destroyProgressDialog2();

					throw new SuiteException("Time synch failure!");
				}
			}
			else {
				// On a later run the three skipped steps are removed from the total, so the first
				// step below shows 1*100/20 = 5 percent.
				increments-=3;
			}
				
			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			String specialDeliveryMessage = null;
			try {
				// An IOException is reported as a corrupt block and a LookupException as an
				// invalid format. Both tear down the progress UI first and end in the cancel path.
				specialDeliveryMessage = SpecialDeliveryParser2.extractSpecialDeliveryMessage(sd_block);

			}catch (IOException e){
				applet.logger.logException(e);
				destroyProgressDialog2();

				applet.showError(applet.specialDeliveryBundle.getString("corrupt.sd.msg.format.msg"), applet.specialDeliveryBundle.getString("invalid.sd.msg.format.title"));
				throw new SuiteException("Corrupt message block, courtesy of MS OutLook?");
			} catch (LookupException e){
				applet.logger.logException(e);
				destroyProgressDialog2();

				applet.showError(invalidSpecialDeliveryMsgFormatMsg, invalidSpecialDeliveryMsgFormatTitle);
				throw new SuiteException();
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));
			SpecialDeliveryParser.setDebug(applet.debugMode);

			// The parsed message is kept on the applet. Later steps read its recipients, id,
			// content and retained-content locator.
			applet.accountInfo = SpecialDeliveryParser.parseSpecialDelivery(SpecialDeliveryParser.parseDocument(specialDeliveryMessage));

			// Builds the address list in recipient order, which the next call's result relies on.
			Vector accountNames = new Vector(applet.accountInfo.recipients.length);
			for (int i=0; i<applet.accountInfo.recipients.length; ++i){
				accountNames.add(applet.accountInfo.recipients[i].address);
			}
			// The result lines up with recipients by index. Entry i sets hasAccount on recipient i,
			// meaning the account already exists.
			boolean[] accountExists = applet.globalKeyService.accountsExist(accountNames);
			for (int i=0; i<accountExists.length; ++i){
				applet.accountInfo.recipients[i].hasAccount = accountExists[i];
			}
			
			if (applet.globalKeyService.isValid()){
				// i is declared outside the loop so it can show afterwards whether a match was
				// found. It equals the recipient count only when no address matched the logged-in
				// user name, ignoring case.
				int i = 0;
				for (; i<applet.accountInfo.recipients.length; ++i){
					if (applet.accountInfo.recipients[i].address.equalsIgnoreCase(applet.globalKeyService.getUserName())){
						applet.systemRecipientInfo = applet.accountInfo.recipients[i];
						break;
					}
				}
				// the logged-in user is not among the recipients
				if (i == applet.accountInfo.recipients.length){
					Object[] messageArguments = {applet.globalKeyService.getUserName()};
					// Declining continues with the current login. Accepting opens a new message
					// window and ends this run.
					boolean loginAsAnother = applet.showConfirmation(MessageFormat.format(applet.specialDeliveryBundle.getString("login.as.another.user.prompt.msg"), messageArguments), applet.specialDeliveryBundle.getString("confirmation.title"), 1);
					if (loginAsAnother){
						applet.showNewMessageWindow();
						throw new SuiteException();
					}
				}
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			// Set only for a single recipient without an account. With several recipients, the
			// login loop below handles the choice of account.
			boolean needsNewAccount = false;
			// A single recipient without an account leads to account creation. When keyType is 2,
			// the debug text calls the recipient protected by a secret code, and the code must
			// decrypt the recipient data before creation is allowed.
			if (applet.accountInfo.recipients.length==1 && !applet.accountInfo.recipients[0].hasAccount && applet.accountInfo.recipients[0].keyType != 2){
				needsNewAccount = true;
				applet.systemRecipientInfo = applet.accountInfo.recipients[0];
				if (applet.debugMode){
					applet.logger.logDebug("This user's account doesn't exist yet, needsToCreateNewAccount ["+needsNewAccount+"] because it's NOT protected with secretCode");
				}
			}
			else if (applet.accountInfo.recipients.length==1 && !applet.accountInfo.recipients[0].hasAccount && applet.accountInfo.recipients[0].keyType == 2){
				applet.systemRecipientInfo = applet.accountInfo.recipients[0];
				if (applet.debugMode){
					applet.logger.logDebug("This user's account doesn't exist yet, needsToCreateNewAccount ["+needsNewAccount+"] because it's PROTECTED with secretCode");
				}

				// Repeats until the secret code decrypts the recipient's encrypted key. A wrong
				// code wipes the stored code bytes and prompts again, and only a SuiteException
				// leaves the loop without success.
				while (true){
					try {
						// A code already kept on the applet is tried first, without prompting.
						if (applet.secretCode==null){
							applet.secretCode = applet.promptForText(applet.passwordPromptMessage, applet.passwordPromptTitle, "");
							applet.secretCodeBytes = applet.secretCode.getBytes("UTF-8");
						}


						if (applet.debugMode){
							applet.logger.logDebug("Take ONE: Decrypting random key bytes using secret code to authenticate first time user *before* creating an account...");
							applet.logger.logDebug("            secretCode [*****]");
							applet.logger.logDebug("Hex'd  secretCodeBytes [*****]");
							applet.logger.logDebug("Hex decoded secretCode [*****]");
						}

						// Only the success of the decrypt matters here. The decrypted bytes are
						// wiped at once, and needsNewAccount is set only after decrypt() returns.
						applet.cipher.setPassphrase(applet.secretCodeBytes);
						applet.cipher.setInput(applet.systemRecipientInfo.encryptedKey);
						byte[] passkeyBytes = applet.cipher.decrypt();

						if (applet.debugMode){
							applet.logger.logDebug("Take ONE: Decrypting random key bytes using secret code to authenticate first time user *before* creating an account... Done!");
						}

						needsNewAccount=true;
						SecureWipe.wipeBytes(passkeyBytes);

						break;
					} catch (SuiteException oe){
						throw oe;
					} catch (Exception e){
						if (applet.debugMode){
							applet.logger.logDebug("Invalid secretCode ["+e.getMessage()+"]");
						}
	
						applet.showWarning(applet.incorrectSecretCodeMessage, applet.incorrectSecretCodeTitle);
						applet.secretCode = null;
						SecureWipe.wipeBytes(applet.secretCodeBytes);
						applet.secretCodeBytes = new byte[0];

					}
				}
			}
			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (needsNewAccount){
				// If createANewAccount() returns false, the run ends. If it returns true, the
				// passphrase from the new-account dialog registers the identity with the applet
				// marked busy, and the dialog's passphrases are wiped afterwards.
				if (applet.createANewAccount(applet.accountInfo, applet.systemRecipientInfo)){
					applet.setBusy(true);
					byte[] passphrase = applet.newAccountDialog.getPassphrase();
					applet.createAndRegisterSystemIdentity(passphrase);
					applet.setBusy(false);
					applet.newAccountDialog.wipePassphrases();
				}
				else {
					throw new SuiteException();
				}
			}
				
			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			AuthenticationDialog authenticationDialog;
			// The language is captured before the dialog opens, so a switch made inside it can be
			// detected after it closes.
			String currentLanguageCode=Locale.getDefault().getLanguage();
			// This loop exits only when the key service holds a valid session. Each continue
			// rechecks isValid(). A failed login sets loginFailed and shows the authentication
			// dialog again.
			while (true){
				if (applet.globalKeyService.isValid()){
					break;
				}
				authenticationDialog = applet.newAuthenticationDialog(applet.accountInfo, applet.loginFailed);
				// A cancelled or closed dialog ends decryption.
				if (!authenticationDialog.isConfirmed()) {
					throw new SuiteException();
				}
				// After a language change, the localized text is refreshed and the progress status
				// is rewritten at the current percentage.
				if (!currentLanguageCode.equalsIgnoreCase(Locale.getDefault().getLanguage())){
					
					applet.refreshLocalizedText();
					updateProgressDialogStatus(applet.specialDeliveryBundle.getString("decryption.progress.status.msg.1"), applet.specialDeliveryBundle.getString("decryption.progress.status.title"), ((progress * 100 / increments)));
				}
				// The recipient chosen in the dialog replaces any earlier choice. The cast relies
				// on the dialog returning a MailItem.
				applet.systemRecipientInfo = (MailItem)authenticationDialog.getSelectedAccount();
				if (applet.systemRecipientInfo.hasAccount){
					if (applet.debugMode){
						applet.logger.logDebug("This user's account EXISTS");
					}

					// The same byte array goes to authenticate() and becomes the private key's
					// nonce, so both see identical UTF-8 bytes.
					byte[] passphraseBytes = (new String(authenticationDialog.getPassphraseBytes())).getBytes("UTF8");
					applet.globalKeyService.authenticate(applet.systemRecipientInfo.address, passphraseBytes);

					if (applet.globalKeyService.isValid()){
						// Runs only after a successful login. The continue below returns to the
						// top of the loop, where isValid() breaks it.
						applet.logger.applyProxyConfig(applet.globalKeyService);

						KeyRecord keyRecord = applet.globalKeyService.getValidKeyPair();
						// Both keys are built from the one record returned by the key service. The
						// private key is then loaded with the passphrase bytes as its nonce.
						applet.currentPrivateKey = applet.keyFactory.buildSignedKey(keyRecord);
						applet.currentPublicKey = applet.keyFactory.buildKeyPair(keyRecord);

						applet.currentPrivateKey.setNonce(passphraseBytes);
						applet.currentPrivateKey.load();
						
						authenticationDialog.wipePassphrase();
						// Debug logging and its menu item follow the logged-in user name's prefix:
						// they are on for the fixed prefix and off for any other name.
						if (applet.globalKeyService.getUserName().startsWith("britelio@")){
							applet.debugLogItem.setVisible(true);
							applet.debugLogItem.setSelected(true);
							applet.logger.setDebug(true);
						}
						else {
							applet.debugLogItem.setVisible(false);
							applet.debugLogItem.setSelected(false);
							applet.logger.setDebug(false);
						}
						continue;
					}
					// The flag is passed to the next newAuthenticationDialog() call.
					applet.loginFailed = true;
					continue;
				}
				if (applet.debugMode){
					applet.logger.logDebug("This user's account DOES NOT EXIST yet, currentIbeMessageRecipient.type ["+applet.systemRecipientInfo.keyType+"]");
				}				

				// Repeats the secret-code check above for a first-time recipient. Without keyType
				// 2, no check is made before account creation.
				if (applet.systemRecipientInfo.keyType==2){
					while (true){
						if (applet.debugMode){
							applet.logger.logDebug("Iterating for this NEW user's secretCode...");
						}
						try {
							if (applet.secretCode==null){
								applet.secretCode = applet.promptForText(applet.passwordPromptMessage, applet.passwordPromptTitle, "");
								applet.secretCodeBytes = applet.secretCode.getBytes("UTF-8");
							}
							if (applet.debugMode){
								applet.logger.logDebug("Take II: Decrypting random key bytes using secret code to authenticate first time user *before* creating an account...");
								applet.logger.logDebug("            secretCode [*****]");
								applet.logger.logDebug("Hex'd  secretCodeBytes [*****]");
								applet.logger.logDebug("Hex decoded secretCode [*****]");
							}

							applet.cipher.setPassphrase(applet.secretCodeBytes);
							applet.cipher.setInput(applet.systemRecipientInfo.encryptedKey);
							byte[] passkeyBytes = applet.cipher.decrypt();

							if (applet.debugMode){
								applet.logger.logDebug("Take II: Decrypting random key bytes using secret code to authenticate first time user *before* creating an account... Done!");
							}

							SecureWipe.wipeBytes(passkeyBytes);
							break;
						} catch (SuiteException oe){
							throw oe;
						} catch (Exception e){
							if (applet.debugMode){
								applet.logger.logDebug("Invalid secredCode ["+e.getMessage()+"]");
							}
							applet.showWarning(applet.incorrectSecretCodeMessage, applet.incorrectSecretCodeTitle);
							applet.secretCode = null;
							SecureWipe.wipeBytes(applet.secretCodeBytes);
							applet.secretCodeBytes = new byte[0];							
						}
					}
				}
				else {
					if (applet.debugMode){
						applet.logger.logDebug("This user's account DOES NOT EXIST yet, currentIbeMessageRecipient.type ["+applet.systemRecipientInfo.keyType+"] DOING NOTHING!");
					}
				}
				// After creation, the loop ends this pass and re-checks isValid() at the top. A
				// refused creation ends the run.
				if (applet.createANewAccount(applet.accountInfo, applet.systemRecipientInfo)){
					applet.setBusy(true);
					byte[] passphrase = applet.newAccountDialog.getPassphrase();
					applet.createAndRegisterSystemIdentity(passphrase);
					applet.setBusy(false);
					applet.newAccountDialog.wipePassphrases();
				}
				else {
					throw new SuiteException();
				}
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			// Preferences are loaded once per applet, because preferencesLoaded stays true afterwards. The
			// current language is stored under preference 902, and a menu item is selected to
			// match it.
			if (!applet.preferencesLoaded){
				if (applet.debugMode){
					applet.logger.logDebug("calling vaultletSuiteServiceProxy.getPreferences()... ");
				}

				// The loaded preferences are handed to the logger as its attribute store before
				// attribute 902 is written.
				applet.preferences = new IntStringMap(applet.preferencesService.getPreferences());
				applet.preferences.setDirty(applet.debugMode);
				applet.logger.setAttributeStore(applet.preferences);

				if (applet.debugMode){
					applet.logger.logDebug("calling vaultletSuiteServiceProxy.getPreferences()... DONE");
				}

				applet.preferencesLoaded=true;
				applet.logger.setStringAttribute(902, Locale.getDefault().getLanguage());
				// Any language other than es or ru selects the English item.
				if (Locale.getDefault().getLanguage().equals("es")){
					applet.spanishItem.setSelected(true);
				}
				else if (Locale.getDefault().getLanguage().equals("ru")){
					applet.russianItem.setSelected(true);
				}
				else {
					applet.englishItem.setSelected(true);
				}
			}
			// applyStoredPreferences() runs only once, because preferencesApplied is set right after.
			if (!applet.preferencesApplied){
				applet.applyStoredPreferences();
				applet.preferencesApplied = true;
			}
			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			// The content key is used twice: in the retained-content step below and as the
			// passphrase for the inner message.
			byte[] contentKey = applet.decryptContentKey(applet.accountInfo, applet.systemRecipientInfo);

			//////////////////////////////////////////////
			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (applet.debugMode){
				applet.logger.logDebug("verifying msg type...");
			}
			// With an id of 0, the ciphertext is carried in the message as hex. With any other id,
			// part of it is fetched from the sender's server using the challenge token.
			if (applet.accountInfo.id == 0L){
				SpecialDeliveryParser2.cipherRetainedContent(applet.accountInfo, applet.cipher, contentKey);
				applet.cipher.setInput(Hex.decode(applet.accountInfo.content.getBytes("UTF-8")));
				// An empty locator means no encrypted attachments. Otherwise the radu, radc and
				// rak tags supply attachmentDownloaderUrlForSender, challengeToken and
				// encryptedGenericPrivateKey.
				if (applet.accountInfo.retainedContentLocator.length()>0){
					if (applet.debugMode && applet.verboseMode){
						System.out.println("ENCRYPTED unconstrained attachments detected!");
						System.out.println("DECRYPTED specialDeliveryMsg.retainedContentLocator ["+applet.accountInfo.retainedContentLocator+"]");
					}
					applet.attachmentDownloaderUrlForSender = TagExtractor.extractTag("radu", applet.accountInfo.retainedContentLocator);
					applet.challengeToken = TagExtractor.extractTag("radc", applet.accountInfo.retainedContentLocator);
					applet.encryptedGenericPrivateKey = TagExtractor.extractTag("rak", applet.accountInfo.retainedContentLocator);

					if (applet.debugMode && applet.verboseMode){
						System.out.println("DECRYPTED sdAttachmentDownloaderUrl ["+applet.attachmentDownloaderUrlForSender+"]");
						System.out.println("DECRYPTED             challengToken ["+applet.challengeToken+"]");
					}
				}
				else if (applet.debugMode){
					System.out.println("No encrypted attachments accompanying this unrestricted SD msg");
				}
			}
			else {

				//////////////////////////////////////////////
				try {

					SpecialDeliveryParser2.cipherRetainedContent(applet.accountInfo, applet.cipher, contentKey);
					// In this branch the challenge token comes from the rcc tag instead of radc,
					// and the rcsn and rcsu tags give the service name and URL for the proxy.
					applet.encryptedGenericPrivateKey = TagExtractor.extractTag("rak", applet.accountInfo.retainedContentLocator);
					applet.attachmentDownloaderUrlForSender = TagExtractor.extractTag("radu", applet.accountInfo.retainedContentLocator);
					String serviceName = TagExtractor.extractTag("rcsn", applet.accountInfo.retainedContentLocator);
					String serviceUrl = TagExtractor.extractTag("rcsu", applet.accountInfo.retainedContentLocator);
					applet.challengeToken = TagExtractor.extractTag("rcc", applet.accountInfo.retainedContentLocator);

					if (applet.debugMode && applet.verboseMode){
						System.out.println("DECRYPTED sdAttachmentDownloaderUrl ["+applet.attachmentDownloaderUrlForSender+"]");
						System.out.println("DECRYPTED               serviceName ["+serviceName+"]");
						System.out.println("DECRYPTED                serviceUrl ["+serviceUrl+"]");
					}

					if (applet.debugMode){
						System.out.println("getting retained SpecialDelivery content from SENDER's server...");
					}
					RetainedContentServiceProxy retainedContentProxy = new RetainedContentServiceProxy(serviceName, serviceUrl, applet.secureRandom, applet.systemEmailSuffix);
					retainedContentProxy.setDebug(applet.debugMode);
					retainedContentProxy.setLogStats(applet.loggingMode);
					retainedContentProxy.setDumpMessages(applet.verboseMode);
					// ByteInterleaver combines the fetched part with the part carried in the
					// message. That combined result, not either part alone, becomes the cipher
					// input.
					String retainedContent = retainedContentProxy.getRetainedContent(applet.accountInfo.id, applet.challengeToken);

					applet.cipher.setInput(ByteInterleaver.interleaveEncoded(retainedContent, applet.accountInfo.content, "UTF-8"));
					
					if (applet.debugMode){
						System.out.println("getting retained SpecialDelivery content from SENDER's server... Done!");
					}
				}catch (ValidationException e){
					if (applet.debugMode){
						applet.logger.logDebug("MailExpiredException ["+e.getMessage()+"]");
					}
					applet.showWarning(applet.specialDeliveryBundle.getString("sd.msg.expired.msg"), applet.specialDeliveryBundle.getString("sd.msg.expired.title"));
					throw new SuiteException();
				}catch(IOException e){
					if (applet.debugMode){
						applet.logger.logDebug("Caught IOException in applet(?)");
						applet.logger.logException(e);
					}
					applet.showWarning(applet.specialDeliveryBundle.getString("sd.msg.expired.msg"), applet.specialDeliveryBundle.getString("sd.msg.expired.title"));
					throw new SuiteException();
				}
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			byte[] innerMsgBytes = null;
			if (applet.debugMode){
				applet.logger.logDebug("decrypting innermsg...");
			}
			
			// Whichever branch set the input, the content key becomes the passphrase here. The
			// decrypted bytes are gzip data and are decompressed next.
			applet.cipher.setPassphrase(contentKey);
			innerMsgBytes = applet.cipher.decrypt();
			if (applet.debugMode){
				applet.logger.logDebug("decrypting innermsg... done!");
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (applet.debugMode){
				applet.logger.logDebug("unzipping innermsg...");
			}
			innerMsgBytes = GzipCodec.decompress(innerMsgBytes);
			if (applet.debugMode){
				applet.logger.logDebug("unzipping innermsg... done!");
			}

			applet.currentMail = VaultletMailXml.fromXml(innerMsgBytes);
			// The id from the parsed outer message is set on the mail. The later server calls for
			// self destruct and view counting pass this id.
			applet.currentMail.setId(applet.accountInfo.id);
			// Without restrictions, the total drops by 3 partway through the run. On a first run,
			// step 13 showed 13*100/23 = 56 percent, and step 14 then shows 14*100/20 = 70
			// percent.
			if (!VaultletMailUtils.hasRestrictions(applet.currentMail)){
				increments-=3;
			}

			// A first From address equal to the fixed withheld name plus the system suffix marks
			// the sender as withheld, which keeps the sender field read-only in finally. With no
			// From addresses, this indexing throws and the generic catch handles it.
			if (applet.currentMail.getFroms()[0].equalsIgnoreCase("sender.name.withheld"+applet.systemEmailSuffix)){
				senderWithheld=true;
			}
				
			// The mail content is Base64. The decoded bytes feed both the signature check and
			// rendering.
			applet.currentMailBytes = Base64.decode(applet.currentMail.getContent().getBytes("UTF-8"));

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (applet.debugMode){
				applet.logger.logDebug("calling getInnerMsgSignatureStatus()...");
			}
			String signStatusStr = applet.getInnerMsgSignatureStatus(applet.currentMail, applet.currentMailBytes);
			if (applet.debugMode){
				applet.logger.logDebug("calling getInnerMsgSignatureStatus()... done! ["+signStatusStr+"]");
			}

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			String renderedBody = applet.renderSpecialDeliveryContent(applet.currentMail, applet.currentMailBytes, signStatusStr);

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (VaultletMailUtils.hasRestrictions(applet.currentMail)){
				if (applet.debugMode){
					applet.logger.logDebug("VaultletMailUtils.isSubjectToScopeControlOrHalfLifeConstraints() [ true ]");
				}

				// For a self-destructing mail with no expiration yet, the server starts its timer
				// and the returned millis become the expiration. Any failure ends the run after a
				// warning.
				if (applet.currentMail.getExpirationMillis()==0L && applet.currentMail.getSelfDestructMillis()!=0L){
					if (applet.debugMode){
						applet.logger.logDebug("setting expiration millis for self destructing msg");
					}
					try {
						applet.currentMail.setExpirationMillis(applet.mailService.startSelfDestructTimer(applet.currentMail.getId()));
					} catch(Exception e){
						applet.showWarning(applet.messageBundle.getString("vm.msg.halflifed.or.scopecontrolled.content.problems.msg")+e.getMessage(), applet.messageBundle.getString("vm.msg.halflifed.or.scopecontrolled.content.problems.title"));
						throw new SuiteException();
					}
				}
				else if (applet.debugMode){
					applet.logger.logDebug("NOT setting expiration millis for self destructing msg");
				}
				
				if (progressDialogWasCanceled2()){
					throw new SuiteException();
				}
				progress++;
				updateProgressDialog2((progress * 100 / increments));

				// A non-zero expiration, whether stored or just set above, launches the countdown
				// shown in the expiration label. Zero stops any running timer.
				if (applet.currentMail.getExpirationMillis() != 0L){
					if (applet.debugMode){
						applet.logger.logDebug("STARTING self destruct timer...");
					}
					applet.scopeAlertPanel.setVisible(true);
					applet.expirationLabel.setText(" ");
					applet.expirationLabel.setVisible(true);
					applet.launchSelfDestructTimer(applet.currentMail);
				}
				else {
					if (applet.debugMode){
						applet.logger.logDebug("STOPPING self destruct timer...");
					}
					applet.expirationLabel.setVisible(false);
					applet.stopSelfDestructTimer();
				}

				if (applet.currentMail.getMaxViews()!=0){
					if (applet.debugMode){
						applet.logger.logDebug("This msg has max views specified");
					}	
					try {
						// The server increments and returns the view count. For example, 2 views
						// of a maximum of 5 fill the label's arguments with 2 and 5.
						applet.currentMail.setViews(applet.mailService.incrementSpecialDeliveryViews(applet.currentMail.getId()));
						Object[] args = {new Integer(applet.currentMail.getViews()), new Integer(applet.currentMail.getMaxViews())};
						applet.receiptIconLabel.setText(MessageFormat.format(applet.messageBundle.getString("vm.rendering.max.views.for.recipient.label"),args));
						applet.receiptIconLabel.setVisible(true);
						applet.scopeAlertPanel.setVisible(true);
						ColorFlasher cf = new ColorFlasher();
						cf.flashLabel(applet.receiptIconLabel, SuiteConstants.ORANGE);
					} catch(SuiteException oe){//exceeded max views
						if (applet.debugMode){
							applet.logger.logDebug("OperationCanceledException: max views exceeded: "+oe.getMessage());
						}
						applet.showWarning(applet.messageBundle.getString("vm.msg.max.views.exceeded.msg"), applet.messageBundle.getString("vm.msg.max.views.exceeded.title"));
						// Rethrown unchanged, so it reaches the outer SuiteException catch and the
						// run ends as canceled.
						throw oe;
					} catch(Exception e){
						applet.showWarning(applet.messageBundle.getString("vm.msg.halflifed.or.scopecontrolled.content.problems.msg")+e.getMessage(), applet.messageBundle.getString("vm.msg.halflifed.or.scopecontrolled.content.problems.title"));
						throw new SuiteException();
					}
				}
				else if (applet.debugMode){
					applet.logger.logDebug("This msg has NO max views specified");
				}
			}
			else if (applet.debugMode){
				applet.logger.logDebug("VaultletMailUtils.isSubjectToScopeControlOrHalfLifeConstraints() [false]");
			}

			applet.receiptAlertLabel.setVisible(applet.currentMail.getReceiptRequested());

			// The alert panel stays visible when any of the three labels is visible, including
			// labels shown above.
			applet.scopeAlertPanel.setVisible(applet.receiptAlertLabel.isVisible() || applet.receiptIconLabel.isVisible() || applet.expirationLabel.isVisible());

			if (progressDialogWasCanceled2()){
				throw new SuiteException();
			}
			progress++;
			updateProgressDialog2((progress * 100 / increments));

			if (VaultletMailUtils.hasRestrictions(applet.currentMail)){
			   	if (applet.debugMode){
				   	applet.logger.logDebug("isSubjectToScopeControlOrHalfLifeConstraints() [true] DISABLING txt_contents...");
			   	}
				// When both a view limit and an expiration apply, the scope label's text is
				// cleared before the label is shown.
				if (applet.currentMail.getMaxViews()!=0 && applet.currentMail.getExpirationMillis()!=0L){
					applet.scopeControlLabel.setText("");
				}
				applet.scopeControlLabel.setVisible(true);
				applet.scopeAlertPanel.setVisible(true);

				ColorFlasher cf = new ColorFlasher();
				cf.flashLabel(applet.scopeControlLabel, SuiteConstants.ORANGE);
				// Restricted mail is shown in a disabled pane with a line border on ivory.
				// Unrestricted mail gets an enabled pane with an etched border on white.
				applet.mailBodyPane.setEnabled(false);
				applet.mailBodyPane.setBorder(applet.lineBorder);
				applet.responseScrollPane.getViewport().setBackground(SuiteConstants.IVORY);
			}
			else {
				if (applet.debugMode){
					applet.logger.logDebug("isSubjectToScopeControlOrHalfLifeConstraints() [false] enabling standard rendering...");
				}
				applet.scopeControlLabel.setVisible(false);
				applet.mailBodyPane.setEnabled(true);
				applet.mailBodyPane.setBorder(applet.etchedBorder);
				applet.responseScrollPane.getViewport().setBackground(Color.WHITE);
			}
			applet.resetPending=false;

			// The plain body area is emptied, a fresh HTML document receives the rendered body,
			// and the response scroll pane replaces the body scroll pane. validate() then lays the
			// panel out again.
			applet.bodyTextArea.setText("");
			HTMLEditorKit htmlKit = new HTMLEditorKit();
			applet.mailBodyPane.setDocument(htmlKit.createDefaultDocument());
			applet.mailBodyPane.setText(renderedBody);

			applet.bodyPanel.remove(applet.bodyScrollPane);
			applet.bodyPanel.add(applet.responseScrollPane, java.awt.BorderLayout.CENTER);
			applet.bodyPanel.validate();

			// Attribute 940 is written only when it is not already "true".
			if (!applet.logger.getStringAttribute(940, "").equalsIgnoreCase("true")){
				applet.logger.setStringAttribute(940, "true");
			}

			progress++;
			updateProgressDialog2((progress * 100 / increments));

			applet.displayAttachmentFieldAndButtons(applet.currentMail);

			// Reply-all is enabled when To and Cc together hold more than one address.
			if ((applet.currentMail.getTos().length + applet.currentMail.getCcs().length)>1){
				applet.allowReplyAll = true;
			}

			// Fills the remaining steps at 100 ms each. On a first run without restrictions the
			// total is 20 and 18 steps are done, so two more ticks show 95 and 100 percent.
			while (progress < increments){
				try {	sleep(100); } catch (Exception e) { }
				progress++;
				updateProgressDialog2((progress * 100 / increments));
			}

			
			// The dialog is set to 100 and held for 250 ms before the finally block closes it.
			updateProgressDialog2((100));
			try {
				sleep(250);
			} catch (Exception e) { }

			// Reached only when no step threw.
			defaultFocusSet = true;
		}
		catch (SuiteException oe){
			applet.setDecryptionCanceled(true);
			return;
		}
		catch (Exception e){
			applet.showError(applet.specialDeliveryBundle.getString("unable.to.display.msg")+e.getMessage(), applet.specialDeliveryBundle.getString("unexpected.result.title"));
			applet.logger.logException(e);
			return;
		}
		finally {
			// After a successful run, focus goes to the respond button, select mode is turned off
			// and the sender field becomes editable unless the sender is withheld. Otherwise
			// select mode stays on and the sender field is read-only.
			if (defaultFocusSet){
				applet.respondButton.requestFocus();
			}
			applet.setButtonsForSendMode(true);
			applet.setButtonsForSelectMode(!defaultFocusSet);
			applet.setSenderFieldEditable(defaultFocusSet && !senderWithheld);

			// Runs on every exit, after the buttons are set. running is cleared only once this
			// cleanup is done.
			destroyProgressDialog2();
			System.gc();
			this.running = false;
			// Signed-in buttons follow the key service session, which may have become valid in the
			// login loop even if a later step failed.
			applet.setSignedInButtonsEnabled(applet.globalKeyService.isValid());
		}
	}
}
