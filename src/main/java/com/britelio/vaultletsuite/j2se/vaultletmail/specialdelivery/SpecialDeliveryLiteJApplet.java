/*
 * Runs the viewer's single window as an applet or a hosted application, and holds the state that
 * its listener classes and worker threads share. init reads the settings, builds the crypto
 * objects and a session with three service proxies, builds the window, wires each control to a
 * listener object that calls back into a handler here, and starts the poller. The reading path
 * (decryptContentKey, getInnerMsgSignatureStatus, renderSpecialDeliveryContent,
 * displayAttachmentFieldAndButtons) leaves the open message in currentMail and related fields.
 * prepareReply and onSendAction use that state to build and send a reply on worker threads. The
 * progress and dialog wrappers map the names those threads call onto the inherited VaultletApplet
 * methods.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.britelio.vaultletsuite.progress.VaultletApplet;
import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.account.error.AccountException;
import com.lannotia.account.model.KeyRecord;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.RsaKeyQueue;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.digest.Digests;
import com.lannotia.passphrase.PassphraseDecrypter;
import com.lannotia.passphrase.PassphraseEncrypter;
import com.lannotia.platform.BrowserLauncher;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.vaultletsuite.IntStringMap;
import com.lannotia.vaultletsuite.SignatureVerifier;
import com.lannotia.vaultletsuite.SuiteConstants;
import com.lannotia.vaultletsuite.attachment.editor.AttachmentEditor;
import com.lannotia.vaultletsuite.callbacks.UiCallback;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.ServiceException;
import com.lannotia.vaultletsuite.exceptions.SuiteException;
import com.lannotia.vaultletsuite.proxy.DefaultServiceProxy;
import com.lannotia.vaultletsuite.proxy.MailServiceProxy;
import com.lannotia.vaultletsuite.proxy.PreferencesServiceProxy;
import com.lannotia.vaultletsuite.vaultletmail.Attachment;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentFile;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentDownloader;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentHandler;
import com.lannotia.vaultletsuite.vaultletmail.MailContact;
import com.lannotia.vaultletsuite.vaultletmail.MailDataFactory;
import com.lannotia.vaultletsuite.vaultletmail.MailItem;
import com.lannotia.vaultletsuite.vaultletmail.PdfViewerFrame;
import com.lannotia.vaultletsuite.vaultletmail.SealedEnvelope;
import com.lannotia.vaultletsuite.vaultletmail.SignatureGenerator;
import com.lannotia.vaultletsuite.vaultletmail.SpecialDeliveryParser2;
import com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The SpecialDelivery viewer: a sealed message is pasted into the text area (or taken from the
 * clipboard) and opened; the reader signs in or creates an account, reads the mail with its
 * restrictions and attachments, and may send a sealed reply. The jobs run on the threads of this
 * package; the applet holds their shared state, builds the window and starts them. Hosted as an
 * application by SpecialDeliveryApplication, which hands its settings in as the parameters.
 */
public class SpecialDeliveryLiteJApplet extends VaultletApplet implements UiCallback {

	// ---- window ----
	JTextArea bodyTextArea;
	/**
	 * Points to the same component as bodyTextArea (set in buildWindow). Focus requests from
	 * handleSubjectKey and restoreFocus go through this alias.
	 */
	JTextArea mEditorTextArea;
	/**
	 * Holds the reply subject. prepareReply fills it with "Re: " plus the unwrapped subject, and
	 * initializeMessage copies it into the outgoing mail.
	 */
	JTextField subjectField;
	/**
	 * Holds the display name used for the reply's sender. prepareReply fills it with the signed-in
	 * user name, and initializeMessage encodes it as the from-name. setSenderFieldEditable decides
	 * whether the user may change it.
	 */
	JTextField fromField;
	/**
	 * A read-only list of the reply's to and cc addresses that prepareReply joins with ", ". It
	 * only shows the recipients; the send uses toRecipients and ccRecipients, not this text.
	 */
	JTextField toField;
	/**
	 * Its visibility marks compose mode. onEncryptAction and handleBodyTextKeys branch on
	 * isVisible(), so showing or hiding it changes what Ctrl+Enter, Escape and the send menu item
	 * do.
	 */
	JPanel headerFieldsPanel;
	/**
	 * Holds one body view at a time in CENTER: either bodyScrollPane (the text area) or
	 * responseScrollPane (the rendered message). showTextArea and resetComposition swap them.
	 */
	JPanel bodyPanel;
	JScrollPane bodyScrollPane;
	JScrollPane responseScrollPane;
	/** The attachment list of the open message; hidden while a message is being opened. */
	JScrollPane attachmentScrollPane;
	/**
	 * Receives a file-name label, a view button and a save button for each shown attachment, in
	 * that order. clearAttachments empties it.
	 */
	JPanel attachmentPanel;
	/**
	 * Shows the rendered HTML of the open message. purgeViaTouch blanks it when the message
	 * expires.
	 */
	JEditorPane mailBodyPane;
	Border lineBorder;
	Border etchedBorder;
	/**
	 * A strip of the expiry, scope-control and receipt labels. hideScopeControlAlert hides the
	 * strip and each of its labels.
	 */
	JPanel scopeAlertPanel;
	JLabel expirationLabel;
	JLabel scopeControlLabel;
	JLabel receiptIconLabel;
	JLabel receiptAlertLabel;
	JLabel linkLabel;
	JLabel fromLabel;
	JLabel toLabel;
	JLabel subjectLabel;
	JButton decryptButton;
	/**
	 * Another reference to decryptButton, assigned right after the button is created in
	 * buildWindow.
	 */
	JButton mDecryptButton;
	JButton respondButton;
	JButton replyAllButton;
	JButton composeButton;
	JButton senderInfoButton;
	JButton reportButton;
	JButton newAccountButton;
	JButton getSuiteButton;
	JButton dismissButton;
	JButton helpButton;
	JButton attachButton;
	JButton sendButton;
	JButton cancelButton;
	JMenu fileMenu;
	JMenu languageMenu;
	JMenu helpMenu;
	JMenuItem openItem;
	JMenuItem openClipboardItem;
	JMenuItem pasteItem;
	JMenuItem clearItem;
	JMenuItem sendItem;
	JMenuItem newMessageItem;
	JMenuItem signOutItem;
	JMenuItem helpItem;
	JMenuItem passwordResetItem;
	JMenuItem aboutItem;
	JRadioButtonMenuItem englishItem;
	JRadioButtonMenuItem spanishItem;
	JRadioButtonMenuItem russianItem;
	JCheckBoxMenuItem debugLogItem;
	/**
	 * Keeps the dialog from the most recent createANewAccount call. After the dialog closes,
	 * handleNewAccountAction reads its passphrase and account name and then wipes the passphrases.
	 */
	NewAccountDialog newAccountDialog;
	BufferedImage logoImage;
	/**
	 * Copied from logoImage after BackgroundImageInitializer runs in init, so both names refer to
	 * the same image.
	 */
	BufferedImage mLogoImage;
	/** The view and save buttons of the open message's attachments, by index. */
	ArrayList viewButtons = new ArrayList();
	/**
	 * viewButtons, saveButtons and shownAttachments are parallel lists: index i in each refers to
	 * the same attachment. handleAction maps a clicked button to its attachment through indexOf,
	 * so the three lists must always grow and clear together.
	 */
	ArrayList saveButtons = new ArrayList();
	ArrayList shownAttachments = new ArrayList();

	// ---- state ----
	boolean decrypting;
	/**
	 * Set inside EnableDecryptingAction; requestDecryption copies it into mDecryptionRequested,
	 * and onOpenAction clears it again.
	 */
	boolean active;
	boolean allowReplyAll;
	boolean preferencesLoaded;
	boolean loginFailed;
	boolean clockSynchronized;
	boolean resetPending;
	boolean preferencesApplied;
	boolean specialDeliveryReaderMode;
	boolean modifyingPrefs;
	/**
	 * The volatile flags below are read and written by the poller and other threads as well as the
	 * event thread. Volatile makes each write visible to the other threads without locking.
	 */
	volatile boolean initialized;
	volatile boolean mIsInitialized;
	/**
	 * init and start set this to true and stop sets it to false. start creates a new poller only
	 * when the flag is false, so at most one poller is started per stop/start cycle.
	 */
	volatile boolean mIsRunning;
	/**
	 * onOpenAction reads this to choose the clipboard as the source of the sealed block, instead
	 * of the text area.
	 */
	volatile boolean mDecryptionRequested;
	/**
	 * Either source may set it: setRunningAsApplication before init, or the running.as.application
	 * parameter, which init ORs in. When true, openUrl uses BrowserLauncher and
	 * hasFullAppletAccess answers true without a permission check.
	 */
	boolean runningAsApplication;
	boolean debugMode;
	boolean verboseMode;
	boolean loggingMode;
	boolean betaMode;
	boolean mIsDebugMode;

	// ---- services and crypto ----
	static SignatureVerifier signatureVerifier;
	SpecialDeliverySession logger;
	/**
	 * The same session object as logger. It holds the string attributes 902 (language) and 941
	 * (last folder), the size limits, the HTML prefix and the debug buffer.
	 */
	SpecialDeliverySession mLogger;
	DefaultServiceProxy globalKeyService;
	MailServiceProxy mailService;
	PreferencesServiceProxy preferencesService;
	AccountKeyGenerator keyFactory;
	/**
	 * The same generator object as keyFactory, whose passphrase init sets to the system email
	 * suffix.
	 */
	AccountKeyGenerator cryptoService;
	MailDataFactory mailDataFactory;
	PassphraseDecrypter cipher;
	RsaKeyQueue keyQueue;
	PassphraseEncrypter mailCrypto;
	SignatureGenerator signer;
	com.lannotia.vaultletsuite.EncryptorFactory encryptorFactory;
	SecureRandom secureRandom;
	RsaKeyPairGenerator keyGeneratorHandle;
	Digest currentPublicKey;
	/**
	 * Set by KeyGenerationThread for a new account, and used to open recipient keys of type 1 and
	 * to sign attachments in preProcessAllAttachments.
	 */
	Key currentPrivateKey;
	IntStringMap preferences;
	/**
	 * At most one timer runs at a time: launchSelfDestructTimer cancels the previous one before it
	 * starts another, and stopSelfDestructTimer cancels it and clears this field.
	 */
	SelfDestructTimerThread selfDestructTimer;
	PollerThread poller;

	// ---- message and reply ----
	SealedEnvelope accountInfo;
	MailItem systemRecipientInfo;
	VaultletMailData currentMail;
	/**
	 * purgeViaTouch overwrites these bytes with zeros when the message expires, so the plain text
	 * does not stay in this array.
	 */
	byte[] currentMailBytes;
	String secretCode;
	/**
	 * Starts as an empty array rather than null. decryptContentKey uses it as the passphrase for
	 * recipient keys of type 2.
	 */
	byte[] secretCodeBytes = new byte[0];
	/**
	 * Added to each sender file URL that senderFileUrl builds for zipped attachments.
	 */
	String challengeToken;
	String attachmentDownloaderUrlForSender;
	/**
	 * Hex text. attachmentKey decodes it into the nonce that unlocks the key part of the
	 * attachments.
	 */
	String encryptedGenericPrivateKey;
	Attachment genericPrivateKeyAttachment;
	/**
	 * Each recipient and attachment array starts empty and is reset to empty, never to null, so
	 * code can test .length directly.
	 */
	MailContact[] toRecipients = new MailContact[0];
	MailContact[] ccRecipients = new MailContact[0];
	MailContact[] replyRecipients = new MailContact[0];
	AttachmentFile[] replyAttachments = new AttachmentFile[0];
	AttachmentFile[] zippedAttachments = new AttachmentFile[0];
	AttachmentFile[] inlineAttachments = new AttachmentFile[0];
	/**
	 * Shared by the attachment editor and the save chooser. It is stored as session attribute 941,
	 * and applyStoredPreferences reads it back after sign-in.
	 */
	String lastDirectory;
	/**
	 * Reused for the problem report: startBugReport clears it and fills it before the poster
	 * thread starts.
	 */
	StringBuffer scratchBuffer = new StringBuffer();
	/**
	 * Set by getInnerMsgSignatureStatus, shown by showSenderInformation, and reset to "" by
	 * resetReaderState.
	 */
	String signatureStatus = "";

	// ---- settings ----
	String systemEmailSuffix;
	String retainingServiceName;
	String vaultletMailServiceUrl;
	String usermgrServiceName;
	String usermgrServiceUrl;
	String attachmentDownloaderUrl;
	String attachmentUploaderUrl;
	String dropboxPopupUrl;
	String eulaUrl;
	String passwordResetUrl;
	String appVersion;
	String appBuild;

	// ---- texts ----
	ResourceBundle messageBundle;
	ResourceBundle specialDeliveryBundle;
	String passwordPromptMessage;
	String passwordPromptTitle;
	String incorrectSecretCodeMessage;
	String incorrectSecretCodeTitle;

	public SpecialDeliveryLiteJApplet() {
		super();
	}

	/**
	 * Called by the hosting application before the stub is set, so it only keeps the flag.
	 */
	public void setRunningAsApplication(boolean value) {
		// Only stores the flag. init later ORs it with the running.as.application parameter, so a
		// true value here is never turned back to false.
		this.runningAsApplication = value;
	}

	private boolean flag(String name) {
		// Compares without regard to case, so "TRUE" gives true and "yes" gives false. A missing
		// parameter (null) also gives false, because equalsIgnoreCase(null) returns false.
		return "true".equalsIgnoreCase(getParameter(name));
	}

	/**
	 * Reads the settings, loads the texts, creates the crypto objects, the session and its three
	 * proxies, builds the window with its listeners and starts the poller.
	 */
	public void init() {
		debugMode = flag("debug");
		// Copies debugMode once. Later changes through the debug-log menu item go to the session
		// only, not to these fields.
		mIsDebugMode = debugMode;
		verboseMode = flag("verbose");
		loggingMode = flag("logging");
		betaMode = flag("beta");
		runningAsApplication = runningAsApplication || flag("running.as.application");
		// A non-empty locale parameter, such as "es", replaces the JVM default locale before
		// loadBundles runs, so the bundles and languageItem follow it.
		if (getParameter("locale").length() > 0) {
			Locale.setDefault(new Locale(getParameter("locale")));
		}
		systemEmailSuffix = getParameter("system.email.suffix");
		usermgrServiceName = getParameter("usermgr.service.name");
		usermgrServiceUrl = getParameter("usermgr.service.url");
		retainingServiceName = getParameter("vaultletmail.service.name");
		vaultletMailServiceUrl = getParameter("vaultletmail.service.url");
		attachmentDownloaderUrl = getParameter("attachment.downloader.url");
		attachmentUploaderUrl = getParameter("attachment.uploader.url");
		dropboxPopupUrl = getParameter("dropbox.popup.url");
		eulaUrl = getParameter("eula.url");
		passwordResetUrl = getParameter("password.reset.url");
		appVersion = getParameter("app.version");
		appBuild = getParameter("app.build");

		// Must come after the locale step, because the bundles are resolved against the default
		// locale at the time of the call.
		loadBundles();

		// One SecureRandom instance feeds every crypto object created below and later in
		// attachment handling.
		secureRandom = new SecureRandom();
		// A failure here is only printed and init goes on, so later code that uses
		// signatureVerifier or signer can meet objects that were never created.
		try {
			signatureVerifier = SignatureVerifier.getInstance(secureRandom, systemEmailSuffix, debugMode);
			signer = new SignatureGenerator(secureRandom);
			signer.setDebug(debugMode);
		} catch (Exception e) {
			System.out.println("Unable to create the signature objects [" + e.getMessage() + "]");
		}
		keyFactory = new AccountKeyGenerator(secureRandom);
		keyFactory.setPassphrase(systemEmailSuffix);
		// cryptoService and keyFactory are the same generator, so setting the passphrase once
		// covers both names.
		cryptoService = keyFactory;
		cipher = new PassphraseDecrypter(secureRandom);
		mailCrypto = new PassphraseEncrypter(secureRandom);
		keyQueue = RsaKeyQueue.getInstance(secureRandom);
		encryptorFactory = new com.lannotia.vaultletsuite.EncryptorFactory(secureRandom);
		mailDataFactory = new MailDataFactory();

		try {
			logger = new SpecialDeliverySession(this);
		} catch (IOException e) {
			System.out.println("Unable to create the session [" + e.getMessage() + "]");
		}
		// The session is configured with debug, tracing, context, fault handler, bundle and
		// attribute store before createProxies, and the three proxies are taken from it
		// afterwards.
		mLogger = logger;
		logger.setDebug(debugMode);
		logger.setPrintTraces(loggingMode);
		logger.setContext(keyFactory);
		logger.setFaultHandler(signatureVerifier);
		logger.setBundle(specialDeliveryBundle);
		logger.setAttributeStore(new IntStringMap());
		// Argument order: the mail service URL and name first, then the user-manager URL and name.
		logger.createProxies(vaultletMailServiceUrl, retainingServiceName, usermgrServiceUrl, usermgrServiceName);
		globalKeyService = logger.getGlobalKeyProxy();
		mailService = logger.getVaultletMailProxy();
		preferencesService = logger.getVaultletSuiteProxy();

		// Builds the window, labels it, then sets the starting states: opening is allowed, reply
		// buttons are off, the send controls are enabled, and sign-out and report are off until
		// sign-in.
		buildWindow();
		applyTexts();
		setButtonsForSelectMode(true);
		setButtonsForSendMode(false);
		setSendButtonForInProcess(true);
		setSignedInButtonsEnabled(false);

		// The background image is loaded once here, so the renderer (which reads the m-names)
		// and the loader (which writes the plain names) see the same image and flag.
		new BackgroundImageInitializer(this).run();
		// mIsInitialized becomes true only when the initializer set initialized and actually
		// produced an image.
		mLogoImage = logoImage;
		mIsInitialized = initialized && logoImage != null;

		// The flag is set before the poller starts, so the poller's first read already sees the
		// applet as running.
		mIsRunning = true;
		poller = new PollerThread(this);
		poller.start();
	}

	/**
	 * Runs at start-up and on every wake-up: brings the window forward and, when the clipboard
	 * holds a sealed block and nothing is being opened, asks the poller to open it.
	 */
	public void start() {
		// Runs only after stop has cleared the flag. The first start after init finds it true and
		// keeps the poller that init created.
		if (!mIsRunning) {
			mIsRunning = true;
			poller = new PollerThread(this);
			poller.start();
		}
		// When either inherited check fails, the window is only brought forward and the clipboard
		// is not read.
		if (!isReady() || !isProgressClosed()) {
			bringDialogToFront();
			return;
		}
		// getClipboardText returns "" instead of null, so trim() here cannot fail. Decryption is
		// requested only when the text holds a sealed block.
		String clip = getClipboardText();
		if (clip.trim().length() > 0 && SpecialDeliveryParser2.hasSpecialDeliveryBlock(clip)) {
			requestDecryption();
		}
		else {
			// With nothing to open, the open button is flashed to draw the user to it.
			new FocusFlashThread(this, decryptButton).start();
		}
	}

	/** Asks the poller to open the sealed block held by the clipboard. */
	private void requestDecryption() {
		// The action runs with the applet's own privileges. decrypting is copied into the volatile
		// mDecryptionRequested only after it returns, so the poller reads the outcome of the
		// privileged action.
		AccessController.doPrivileged(new EnableDecryptingAction(this));
		mDecryptionRequested = decrypting;
	}

	public void stop() {
		// Clearing the flag lets the poller stop, and lets start create a new one later. Any
		// running self-destruct timer is cancelled.
		mIsRunning = false;
		stopSelfDestructTimer();
	}

	public void destroy() {
		// Stops first, so no timer or poller is left running, then saves the preferences on a
		// separate thread.
		stop();
		new ApplyPreferencesThread(this).start();
	}

	private void loadBundles() {
		// Reloaded on each language change. The four cached prompt strings are read again here, so
		// they follow the new locale too.
		messageBundle = ResourceBundle.getBundle("VaultletMailBundle");
		specialDeliveryBundle = ResourceBundle.getBundle("SpecialDeliveryBundle");
		passwordPromptMessage = specialDeliveryBundle.getString("secret.code.prompt.msg");
		passwordPromptTitle = specialDeliveryBundle.getString("secret.code.prompt.title");
		incorrectSecretCodeMessage = specialDeliveryBundle.getString("incorrect.secret.code.msg");
		incorrectSecretCodeTitle = specialDeliveryBundle.getString("incorrect.secret.code.title");
	}

	private String text(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key, so every
		// key used in this class must exist in SpecialDeliveryBundle.
		return specialDeliveryBundle.getString(key);
	}

	private JButton button() {
		JButton b = new JButton();
		// Every window button is created here with a visible focus mark, which the Enter-key
		// adapters rely on to show which button will click.
		b.setFocusPainted(true);
		return b;
	}

	private void buildWindow() {
		decryptButton = button();
		// The alias is set right away, so code that uses mDecryptButton sees the same button as
		// decryptButton.
		mDecryptButton = decryptButton;
		respondButton = button();
		replyAllButton = button();
		composeButton = button();
		senderInfoButton = button();
		reportButton = button();
		newAccountButton = button();
		getSuiteButton = button();
		dismissButton = button();
		helpButton = button();
		attachButton = button();
		sendButton = button();
		cancelButton = button();

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// The order of this array is the left-to-right order of the toolbar.
		JButton[] tools = {decryptButton, respondButton, replyAllButton, composeButton, senderInfoButton, newAccountButton, reportButton, getSuiteButton, dismissButton, helpButton};
		for (int i = 0; i < tools.length; i++) {
			toolBar.add(tools[i]);
		}

		fromLabel = new JLabel();
		toLabel = new JLabel();
		subjectLabel = new JLabel();
		fromField = new JTextField();
		toField = new JTextField();
		// The reply's recipients come from prepareReply and are only shown here, so the field
		// cannot be edited.
		toField.setEditable(false);
		subjectField = new JTextField();
		JPanel labels = new JPanel(new GridLayout(3, 1));
		labels.add(fromLabel);
		labels.add(toLabel);
		labels.add(subjectLabel);
		JPanel fields = new JPanel(new GridLayout(3, 1));
		fields.add(fromField);
		fields.add(toField);
		fields.add(subjectField);
		JPanel replyButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		replyButtons.add(attachButton);
		replyButtons.add(sendButton);
		replyButtons.add(cancelButton);
		headerFieldsPanel = new JPanel(new BorderLayout());
		headerFieldsPanel.add(labels, BorderLayout.WEST);
		headerFieldsPanel.add(fields, BorderLayout.CENTER);
		headerFieldsPanel.add(replyButtons, BorderLayout.SOUTH);
		// Hidden until prepareReply calls showProgressEditor. Its visibility is what marks compose
		// mode.
		headerFieldsPanel.setVisible(false);

		expirationLabel = new JLabel(" ");
		scopeControlLabel = new JLabel();
		receiptIconLabel = new JLabel();
		receiptAlertLabel = new JLabel();
		scopeAlertPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scopeAlertPanel.setBackground(SuiteConstants.IVORY);
		scopeAlertPanel.add(expirationLabel);
		scopeAlertPanel.add(scopeControlLabel);
		scopeAlertPanel.add(receiptIconLabel);
		scopeAlertPanel.add(receiptAlertLabel);
		// Runs after all four labels exist, because hideScopeControlAlert hides each of them as
		// well as the panel.
		hideScopeControlAlert();

		JPanel north = new JPanel(new BorderLayout());
		north.add(toolBar, BorderLayout.NORTH);
		north.add(headerFieldsPanel, BorderLayout.CENTER);
		north.add(scopeAlertPanel, BorderLayout.SOUTH);

		bodyTextArea = new JTextArea();
		bodyTextArea.setLineWrap(true);
		bodyTextArea.setWrapStyleWord(true);
		mEditorTextArea = bodyTextArea;
		bodyScrollPane = new JScrollPane(bodyTextArea);
		mailBodyPane = new JEditorPane();
		mailBodyPane.setContentType("text/html");
		mailBodyPane.setEditable(false);
		responseScrollPane = new JScrollPane(mailBodyPane);
		lineBorder = new LineBorder(SuiteConstants.ORANGE);
		etchedBorder = new EtchedBorder();
		bodyPanel = new JPanel(new BorderLayout());
		bodyPanel.add(bodyScrollPane, BorderLayout.CENTER);

		attachmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The scrollbar is always there, so the strip's height leaves it room below the buttons.
		attachmentScrollPane = new JScrollPane(attachmentPanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Shown again by displayAttachmentFieldAndButtons only when the open message has at least
		// one viewable attachment.
		attachmentScrollPane.setVisible(false);
		linkLabel = new JLabel();
		linkLabel.setForeground(Color.BLUE);
		JPanel south = new JPanel(new BorderLayout());
		south.add(attachmentScrollPane, BorderLayout.CENTER);
		south.add(linkLabel, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(bodyPanel, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);

		fileMenu = new JMenu();
		openItem = new JMenuItem();
		openClipboardItem = new JMenuItem();
		pasteItem = new JMenuItem();
		clearItem = new JMenuItem();
		sendItem = new JMenuItem();
		newMessageItem = new JMenuItem();
		signOutItem = new JMenuItem();
		JMenuItem[] fileItems = {openItem, openClipboardItem, pasteItem, clearItem, sendItem, newMessageItem, signOutItem};
		for (int i = 0; i < fileItems.length; i++) {
			fileMenu.add(fileItems[i]);
		}
		languageMenu = new JMenu();
		englishItem = new JRadioButtonMenuItem();
		spanishItem = new JRadioButtonMenuItem();
		russianItem = new JRadioButtonMenuItem();
		ButtonGroup languages = new ButtonGroup();
		languages.add(englishItem);
		languages.add(spanishItem);
		languages.add(russianItem);
		// Marks the item for the default locale; es and ru pick their items and any other language
		// picks English.
		languageItem().setSelected(true);
		languageMenu.add(englishItem);
		languageMenu.add(spanishItem);
		languageMenu.add(russianItem);
		helpMenu = new JMenu();
		helpItem = new JMenuItem();
		passwordResetItem = new JMenuItem();
		aboutItem = new JMenuItem();
		debugLogItem = new JCheckBoxMenuItem();
		// Hidden, but still in the help menu; its listener toggles the session's debug output.
		debugLogItem.setVisible(false);
		helpMenu.add(helpItem);
		helpMenu.add(passwordResetItem);
		helpMenu.add(aboutItem);
		helpMenu.add(debugLogItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(languageMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// Each listener object forwards its event to one handler method of this class, so changing
		// what a control does means changing that handler, not the wiring.
		decryptButton.addActionListener(new OpenActionListener(this));
		respondButton.addActionListener(new ReplyActionListener(this));
		replyAllButton.addActionListener(new ReplyAllActionListener(this));
		composeButton.addActionListener(new ComposeActionListener(this));
		senderInfoButton.addActionListener(new SenderInfoActionListener(this));
		reportButton.addActionListener(new AppletBridgeActionListener(this));
		newAccountButton.addActionListener(new LiteAppNewAccountRelay(this));
		getSuiteButton.addActionListener(new LiteAppGetToVaultletRelay(this));
		dismissButton.addActionListener(new LiteAppDismissRelay(this));
		helpButton.addActionListener(new ToolbarActionListener(this));
		attachButton.addActionListener(new AttachActionListener(this));
		sendButton.addActionListener(new SendActionListener(this));
		cancelButton.addActionListener(new CancelActionListener(this));
		decryptButton.addKeyListener(new DecryptButtonKeyAdapter(this));
		respondButton.addKeyListener(new RespondButtonKeyAdapter(this));
		attachButton.addKeyListener(new AttachButtonKeyAdapter(this));
		sendButton.addKeyListener(new SendButtonKeyAdapter(this));
		cancelButton.addKeyListener(new CancelButtonKeyAdapter(this));
		senderInfoButton.addKeyListener(new SenderInfoButtonKeyAdapter(this));
		bodyTextArea.addKeyListener(new BodyTextKeyAdapter(this));
		subjectField.addKeyListener(new AppKeyPressAdapter(this));
		linkLabel.addMouseListener(new AppletMouseHandler(this));
		openItem.addActionListener(new LiteAppActionRelay(this));
		openClipboardItem.addActionListener(new AppCommandListener(this));
		pasteItem.addActionListener(new AppletActionHandler(this));
		clearItem.addActionListener(new AppletEventForwarder(this));
		sendItem.addActionListener(new EncryptActionListener(this));
		newMessageItem.addActionListener(new AppActionListener(this));
		signOutItem.addActionListener(new AppletActionRelay(this));
		helpItem.addActionListener(new AppletEventListener(this));
		passwordResetItem.addActionListener(new AppletEventDelegate(this));
		aboutItem.addActionListener(new AppletClickListener(this));
		// One listener serves all four items; handleMenu tells them apart by the event source.
		AppletMenuListener menuListener = new AppletMenuListener(this);
		englishItem.addActionListener(menuListener);
		spanishItem.addActionListener(menuListener);
		russianItem.addActionListener(menuListener);
		debugLogItem.addActionListener(menuListener);
		AppComponentResizeAdapter resizeAdapter = new AppComponentResizeAdapter(this);
		addComponentListener(resizeAdapter);
		// A move of the window does not move the applet inside it, so the window is listened to as well.
		if (javax.swing.SwingUtilities.getWindowAncestor(this) != null) {
			javax.swing.SwingUtilities.getWindowAncestor(this).addComponentListener(resizeAdapter);
		}
	}

	/** Sets every text of the window from the current bundles. */
	private void applyTexts() {
		// Called at init, after each language change and after each attachment listing, so every
		// text set here must be safe to set again.
		decryptButton.setText(text("applet.open.button"));
		respondButton.setText(text("applet.respond.button"));
		replyAllButton.setText(text("applet.reply.all.button"));
		composeButton.setText(text("applet.compose.button"));
		senderInfoButton.setText(text("applet.sender.button"));
		reportButton.setText(text("applet.report.button"));
		newAccountButton.setText(text("applet.new.account.button"));
		getSuiteButton.setText(text("applet.suite.button"));
		dismissButton.setText(text("applet.sign.out.button"));
		helpButton.setText(text("applet.help.item"));
		attachButton.setText(text("applet.attach.button"));
		sendButton.setText(text("applet.send.button"));
		cancelButton.setText(text("applet.cancel.button"));
		fromLabel.setText(text("applet.from.label"));
		toLabel.setText(text("applet.to.label"));
		subjectLabel.setText(text("applet.subject.label"));
		scopeControlLabel.setText(text("applet.scope.control.label"));
		receiptAlertLabel.setText(text("applet.receipt.alert.label"));
		linkLabel.setText("<html><u>" + text("applet.password.reset.item") + "</u></html>");
		fileMenu.setText(text("applet.file.menu"));
		openItem.setText(text("applet.open.button"));
		openClipboardItem.setText(text("applet.open.clipboard.item"));
		pasteItem.setText(text("applet.paste.item"));
		clearItem.setText(text("applet.clear.item"));
		sendItem.setText(text("applet.send.button"));
		newMessageItem.setText(text("applet.compose.button"));
		signOutItem.setText(text("applet.sign.out.button"));
		languageMenu.setText(text("applet.language.menu"));
		// The language names are fixed strings written in their own language, so each user can
		// find theirs whatever the current bundle is.
		englishItem.setText("English");
		spanishItem.setText("Espa\u00f1ol");
		russianItem.setText("\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
		helpMenu.setText(text("applet.help.menu"));
		helpItem.setText(text("applet.help.item"));
		passwordResetItem.setText(text("applet.password.reset.item"));
		aboutItem.setText(text("applet.about.item"));
		debugLogItem.setText(text("applet.debug.log.item"));
		// Relabels the buttons of the open message's attachments, relying on viewButtons and
		// saveButtons having the same size.
		for (int i = 0; i < viewButtons.size(); i++) {
			((JButton) viewButtons.get(i)).setText(text("applet.view.button"));
			((JButton) saveButtons.get(i)).setText(text("applet.save.button"));
		}
	}

	// ---- static handlers the listener classes call ----

	static void handleMove(SpecialDeliveryLiteJApplet applet, ComponentEvent e) {
		// A move only needs the dialogs placed again; a resize also needs the layout redone.
		applet.recenterDialogs();
	}

	static void handleResize(SpecialDeliveryLiteJApplet applet, ComponentEvent e) {
		applet.recenterDialogs();
		// validate lays the content out again for the new size.
		applet.validate();
	}

	/** Enter in the subject field moves on to the body. */
	static void handleSubjectKey(SpecialDeliveryLiteJApplet applet, KeyEvent e) {
		// Only Enter is handled; every other key passes through to the field unchanged.
		if (GuiUtils.isEnterKey(e)) {
			applet.mEditorTextArea.requestFocusInWindow();
		}
	}

	/** Opens the sealed block held by the clipboard. */
	static void handleOpenClipboard(SpecialDeliveryLiteJApplet applet, ActionEvent e) {
		// Same path as start's clipboard check, but without the check that a sealed block is
		// present.
		applet.requestDecryption();
	}

	// ---- handlers ----

	void onOpenAction(ActionEvent e) {
		// The poller clicks with the request still set, which means the clipboard.
		boolean fromClipboard = mDecryptionRequested;
		// Read before clearing, so a click made by the poller still sees the request, while the
		// next click starts from false.
		decrypting = false;
		// The applet is passed as both of the first two arguments. fromClipboard tells the
		// decryptor whether to take the block from the clipboard.
		new ThreadedDecryptor(this, this, fromClipboard).start();
	}

	void onRespondClick(ActionEvent e) {
		prepareReply(false);
	}

	void handleReplyAllAction(ActionEvent e) {
		prepareReply(allowReplyAll);
	}

	/**
	 * Worked example with all true: from a@x, tos [me@x, b@x], ccs [c@x], signed in as me@x. to
	 * becomes [a@x, b@x], cc becomes [c@x], and toField shows "a@x, b@x, c@x". Without all, only
	 * the first sender is kept. Nothing happens when no mail is open.
	 */
	private void prepareReply(boolean all) {
		if (currentMail == null) {
			return;
		}
		String charset = VaultletMailUtils.getWorkingCharset(currentMail);
		String[] fromNames = VaultletMailUtils.getFromNames(currentMail, charset);
		String me = globalKeyService.getUserName();
		ArrayList to = new ArrayList();
		// Only the first sender is addressed. An empty name list gives "", which contact replaces
		// with the address.
		to.add(contact(currentMail.getFroms()[0], fromNames.length > 0 ? fromNames[0] : ""));
		ArrayList cc = new ArrayList();
		if (all) {
			// The user's own address is left out, compared without regard to case. When the user
			// name is null, equalsIgnoreCase(null) is false, so every address is kept.
			addOthers(to, currentMail.getTos(), me);
			addOthers(cc, currentMail.getCcs(), me);
		}
		toRecipients = (MailContact[]) to.toArray(new MailContact[to.size()]);
		ccRecipients = (MailContact[]) cc.toArray(new MailContact[cc.size()]);
		// Cleared for each new reply, so nothing from an earlier reply carries over.
		replyRecipients = new MailContact[0];
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < toRecipients.length; i++) {
			names.append(i > 0 ? ", " : "").append(toRecipients[i].getEmailAddress());
		}
		for (int i = 0; i < ccRecipients.length; i++) {
			// to always holds the sender, so prefixing each cc entry with ", " never produces a
			// leading separator.
			names.append(", ").append(ccRecipients[i].getEmailAddress());
		}
		toField.setText(names.toString());
		fromField.setText(me == null ? "" : me);
		// Prefixes every time, so replying to "Re: x" gives "Re: Re: x".
		subjectField.setText("Re: " + VaultletMailUtils.unwrapSubject(currentMail));
		bodyTextArea.setText("");
		// Any files picked for an earlier reply are dropped.
		replyAttachments = new AttachmentFile[0];
		// Switches to the editor and enables the reply buttons before the preparation thread
		// starts.
		showProgressEditor();
		setButtonsForSendMode(true);
		new ResponsePreparationThread(this).start();
	}

	/**
	 * An empty or null name is replaced by the address, so a contact never gets an empty name. The
	 * chosen name is stored as Base64 of its UTF-8 bytes.
	 */
	private static MailContact contact(String address, String name) {
		MailContact c = new MailContact();
		c.setEmailAddress(address);
		// MailContact keeps the name encoded, as getName reads it.
		c.setName(new String(Base64.encode((name == null || name.length() == 0 ? address : name).getBytes(java.nio.charset.StandardCharsets.UTF_8))));
		return c;
	}

	private static void addOthers(ArrayList list, String[] addresses, String me) {
		// A null address array adds nothing instead of failing.
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			if (!addresses[i].equalsIgnoreCase(me)) {
				list.add(contact(addresses[i], ""));
			}
		}
	}

	void onAttachAction(ActionEvent e) {
		// The editor starts from the current reply files.
		AttachmentEditor editor = new AttachmentEditor(null, true, replyAttachments);
		editor.setVerbose(verboseMode);
		if (lastDirectory != null) {
			editor.setLastDirectory(lastDirectory);
		}
		editor.setLocationRelativeTo(this);
		editor.setVisible(true);
		// The list is taken back only when isHidden reports false. The folder is kept either way
		// and, when it is known, saved as attribute 941.
		if (!editor.isHidden()) {
			replyAttachments = editor.getAttachments();
		}
		lastDirectory = editor.getLastDirectory();
		if (lastDirectory != null) {
			logger.setStringAttribute(941, lastDirectory);
		}
	}

	void onSendAction(ActionEvent e) {
		// A reply needs at least one recipient and a valid session. Otherwise a warning is shown
		// and nothing is sent.
		if (toRecipients.length == 0 || !globalKeyService.isValid()) {
			showWarning(text("applet.no.recipient.msg"), text("unable.to.send.msg"));
			return;
		}
		// Disables send, attach and cancel until setSendButtonForInProcess(true) runs again, as
		// resetComposition and restoreComposition do, so one reply cannot be sent twice at once.
		setSendButtonForInProcess(false);
		new SpecialDeliveryThread(this).start();
	}

	void onEncryptAction(ActionEvent e) {
		// The send menu item acts only in compose mode; while a message is being read it does
		// nothing.
		if (headerFieldsPanel.isVisible()) {
			onSendAction(e);
		}
	}

	void onCancelAction(ActionEvent e) {
		// true hides the reply header.
		resetComposition(true);
	}

	void onComposeAction(ActionEvent e) {
		showNewMessageWindow();
	}

	void onNewMessageAction(ActionEvent e) {
		showNewMessageWindow();
	}

	void onSignOutAction(ActionEvent e) {
		handleDismiss(e);
	}

	/** Signs out: the preferences are saved and the keys dropped. */
	void handleDismiss(ActionEvent e) {
		// Stops any self-destruct timer, then saves the preferences on a separate thread.
		stopSelfDestructTimer();
		new ApplyPreferencesThread(this).start();
	}

	void onToolbarAction(ActionEvent e) {
		showHelp(e);
	}

	/** The help page. */
	void showHelp(ActionEvent e) {
		HtmlViewerDialog dialog = htmlDialog(text("applet.help.item"));
		// Shows the help HTML from the bundle; no page is loaded from the network.
		dialog.showHtml(text("applet.help.html"));
		dialog.setVisible(true);
	}

	/** The about box. */
	void showAbout(ActionEvent e) {
		// The about text gets the version as {0} and the build as {1}.
		showInfo(MessageFormat.format(text("applet.about.msg"), new Object[] {appVersion, appBuild}), text("applet.about.item"));
	}

	void showPasswordReset(ActionEvent e) {
		showPage(passwordResetUrl, text("applet.password.reset.item"));
	}

	void handleLinkOpen(MouseEvent e) {
		showPage(passwordResetUrl, text("applet.password.reset.item"));
	}

	/** A page of the service, loaded into the viewer's own page window. */
	private void showPage(String url, String title) {
		HtmlViewerDialog dialog = htmlDialog(title);
		HtmlPageLoader loader = new HtmlPageLoader();
		loader.page = url;
		loader.dialog = dialog;
		loader.start();
		dialog.setVisible(true);
	}

	private HtmlViewerDialog htmlDialog(String title) {
		// Every page and text viewer gets the same 500 by 400 size and is placed over the applet.
		HtmlViewerDialog dialog = new HtmlViewerDialog(this, true);
		dialog.setTitle(title);
		dialog.setDebug(debugMode);
		dialog.setSize(500, 400);
		dialog.setLocationRelativeTo(this);
		return dialog;
	}

	void handleGetToVaultletAction(ActionEvent e) {
		try {
			// Resolving "/" against the service URL keeps its scheme, host and port and drops its
			// path, so the root page of the service host opens.
			openUrl(new URL(new URL(vaultletMailServiceUrl), "/").toString());
		} catch (Exception ex) {
			logger.logError("Unable to open the suite page", ex);
		}
	}

	/** Creates the account of the open message's recipient. */
	void handleNewAccountAction(ActionEvent e) {
		// A new account needs an opened message whose recipient entry says that no account exists
		// yet; otherwise the user is told to open a message first.
		if (accountInfo == null || systemRecipientInfo == null || systemRecipientInfo.hasAccount) {
			showInfo(text("applet.new.account.open.first.msg"), text("applet.new.account.button"));
			return;
		}
		// Shows the busy cursor while the account is created. Any exception is logged, and the
		// passphrases are wiped whether creation worked or not.
		if (createANewAccount(accountInfo, systemRecipientInfo)) {
			setBusy(true);
			try {
				createAndRegisterSystemIdentity(newAccountDialog.getPassphrase());
			} catch (Exception ex) {
				logger.logException(ex);
			}
			setBusy(false);
			newAccountDialog.wipePassphrases();
		}
	}

	/** A problem report, sent to the drop box with the log of this session. */
	void handleReportAction(ActionEvent e) {
		startBugReport();
	}

	/** Dispatches the open, paste and clear items and the attachments' view and save buttons. */
	void handleAction(ActionEvent e) {
		// Menu items are compared by identity. For attachment buttons, the index in viewButtons or
		// saveButtons is also the index in shownAttachments.
		Object source = e.getSource();
		if (source == openItem) {
			decryptButton.doClick();
		}
		else if (source == pasteItem) {
			// Paste replaces the whole text with the clipboard, then setDecryptionCanceled
			// switches back to the input view.
			bodyTextArea.setText(getClipboardText());
			setDecryptionCanceled(true);
		}
		else if (source == clearItem) {
			bodyTextArea.setText("");
			setDecryptionCanceled(true);
		}
		else if (viewButtons.contains(source)) {
			viewAttachment((Attachment) shownAttachments.get(viewButtons.indexOf(source)));
		}
		else if (saveButtons.contains(source)) {
			saveAttachment((Attachment) shownAttachments.get(saveButtons.indexOf(source)));
		}
	}

	void handleMenu(ActionEvent e) {
		Object source = e.getSource();
		// The debug-log item changes only the session's debug output; debugMode itself stays as it
		// was.
		if (source == debugLogItem) {
			logger.setDebug(debugLogItem.isSelected());
			return;
		}
		// Spanish maps to es, Russian to ru, and any other source to en.
		Locale.setDefault(new Locale(source == spanishItem ? "es" : source == russianItem ? "ru" : "en"));
		refreshLocalizedText();
		// Saved as attribute 902, which applyStoredPreferences reads back after the next sign-in.
		logger.setStringAttribute(902, Locale.getDefault().getLanguage());
	}

	void handleDecryptButtonKey(KeyEvent e) {
		clickOnEnter(e, decryptButton);
	}

	void handleRespondButtonKey(KeyEvent e) {
		clickOnEnter(e, respondButton);
	}

	void handleAttachButtonKey(KeyEvent e) {
		clickOnEnter(e, attachButton);
	}

	void handleSendButtonKey(KeyEvent e) {
		clickOnEnter(e, sendButton);
	}

	void handleCancelButtonKey(KeyEvent e) {
		clickOnEnter(e, cancelButton);
	}

	void handleSenderInfoButtonKey(KeyEvent e) {
		clickOnEnter(e, senderInfoButton);
	}

	private static void clickOnEnter(KeyEvent e, JButton b) {
		// Only Enter on an enabled button clicks it, so the keyboard cannot trigger a disabled
		// action.
		if (GuiUtils.isEnterKey(e) && b.isEnabled()) {
			b.doClick();
		}
	}

	/** Ctrl+Enter opens the pasted message (or sends the reply); Escape drops a reply. */
	void handleBodyTextKeys(KeyEvent e) {
		// Ctrl+Enter clicks send in compose mode and open otherwise. Escape only cancels while a
		// reply is being written.
		if (GuiUtils.isEnterKey(e) && e.isControlDown()) {
			(headerFieldsPanel.isVisible() ? sendButton : decryptButton).doClick();
		}
		else if (GuiUtils.isEscapeKey(e) && headerFieldsPanel.isVisible()) {
			cancelButton.doClick();
		}
	}

	/** Shows who sent the open message and its signature status. */
	void showSenderInformation(ActionEvent e) {
		// With no message open there is nothing to show.
		if (currentMail == null) {
			return;
		}
		String charset = VaultletMailUtils.getWorkingCharset(currentMail);
		String[] names = VaultletMailUtils.getFromNames(currentMail, charset);
		// Format arguments: {0} is the first sender name or "", {1} the first sender address, {2}
		// the stored signature status.
		Object[] args = {names.length > 0 ? names[0] : "", currentMail.getFroms()[0], signatureStatus};
		HtmlViewerDialog dialog = htmlDialog(text("applet.sender.button"));
		dialog.showHtml(MessageFormat.format(text("applet.sender.info.html"), args));
		dialog.setVisible(true);
	}

	private void openUrl(String url) {
		// A null or empty URL is ignored.
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			// As an application the system browser is used; as an applet the page opens in a new
			// browser window.
			if (runningAsApplication) {
				BrowserLauncher.openUrl(url);
			}
			else {
				getAppletContext().showDocument(new URL(url), "_blank");
			}
		} catch (Exception ex) {
			// Any failure shows the URL itself in a warning.
			showWarning(url, text("unexpected.result.title"));
		}
	}

	// ---- progress and dialog names the threads use ----

	void displayProgressDialog(String title, String status, int percent, boolean cancelable) {
		// These wrappers map the names that the worker threads call onto the inherited
		// VaultletApplet methods, so the threads do not depend on the base class's names.
		addEntry(title, status, percent, cancelable);
	}

	void setProgressLabel(int percent, String text) {
		setLabel(percent, text);
	}

	boolean isCancelled() {
		// Returns isReady, the same check that start and stdProgressDialogWasCanceled use.
		return isReady();
	}

	void endTask() {
		reset();
	}

	void setBusy(boolean busy) {
		if (busy) {
			showWaitCursor();
		}
		else {
			showDefaultCursor();
		}
	}

	void showError(String msg, String title) {
		// Errors, warnings and error dialogs all end in the same putString call.
		putString(msg, title);
	}

	void showWarning(String msg, String title) {
		putString(msg, title);
	}

	void showErrorDialog(String msg, String title) {
		putString(msg, title);
	}

	boolean showConfirmation(String msg, String title, int type) {
		return askWithOptions(msg, title, type);
	}

	String promptForText(String msg, String title, String defaultValue) throws SuiteException {
		return promptForInput(msg, title, defaultValue);
	}

	void showProgressDialog(String status, String title, int percent, boolean indeterminate, ResourceBundle bundle) {
		// The indeterminate argument is not passed on; the inherited call always gets true in that
		// position.
		displayAnimatedProgressDialog(title, status, percent, true, bundle);
	}

	void updateProgressDialog(int percent) {
		setProgressValue(percent);
	}

	void updateProgressStatus(String status, String title, int percent) {
		updateTitleAndMessage(title, status, percent);
	}

	void destroyProgressDialog() {
		closeProgressDialog();
	}

	boolean progressDialogWasCanceled() {
		// Unlike isCancelled, this reports isProgressClosed.
		return isProgressClosed();
	}

	void showStdProgressDialog(String status, String title, int percent, boolean indeterminate) {
		addEntry(title, status, percent, true);
	}

	void updateStdProgressDialog(int percent) {
		setProgress(percent);
	}

	void updateStdProgressStatus(String status, String title, int percent) {
		updateDialog(title, status, percent);
	}

	void destroyStdProgressDialog() {
		reset();
	}

	boolean stdProgressDialogWasCanceled() {
		return isReady();
	}

	/** The editor view: the reply header over the text area. */
	void showProgressEditor() {
		// Puts the text area in the body, shows the reply header, then lays the body out again.
		showTextArea();
		headerFieldsPanel.setVisible(true);
		bodyPanel.validate();
	}

	/** The text area in the body, in place of the opened message. */
	private void showTextArea() {
		// The parent check keeps the text area from being added twice when it is already in the
		// body.
		if (bodyScrollPane.getParent() != bodyPanel) {
			bodyPanel.remove(responseScrollPane);
			bodyPanel.add(bodyScrollPane, BorderLayout.CENTER);
		}
	}

	void restoreFocus() {
		// Resets the inherited progress state, then puts the cursor back in the text area.
		reset();
		mEditorTextArea.requestFocusInWindow();
	}

	// ---- reading ----

	void resetReaderState() {
		// Clears everything that belongs to the open message. accountInfo and systemRecipientInfo
		// stay, so new-account creation is still possible after a reset.
		stopSelfDestructTimer();
		hideScopeControlAlert();
		clearAttachments();
		currentMail = null;
		currentMailBytes = null;
		challengeToken = null;
		encryptedGenericPrivateKey = null;
		attachmentDownloaderUrlForSender = null;
		allowReplyAll = false;
		signatureStatus = "";
		headerFieldsPanel.setVisible(false);
	}

	boolean hasFullAppletAccess() {
		// As an application, or with no security manager, full access is assumed. Otherwise the
		// answer is whether AllPermission is granted.
		if (runningAsApplication || System.getSecurityManager() == null) {
			return true;
		}
		try {
			AccessController.checkPermission(new AllPermission());
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	String getClipboardText() {
		try {
			// Any failure, such as no text flavor or no clipboard access, gives "", so callers
			// never get null.
			Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			return data == null ? "" : data.toString();
		} catch (Exception e) {
			return "";
		}
	}

	AuthenticationDialog newAuthenticationDialog(SealedEnvelope envelope, boolean showAlert) {
		// Configured with the domain, the envelope and the alert flag, then shown. The caller
		// reads the dialog after it closes.
		AuthenticationDialog dialog = new AuthenticationDialog(this, true);
		dialog.setVerbose(verboseMode);
		dialog.setDomain(systemEmailSuffix);
		dialog.setAccount(envelope);
		dialog.setAlertMessageVisible(showAlert);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// A forgotten-password answer opens the reset page before the dialog is returned.
		if (dialog.isForgotPassword()) {
			showPage(passwordResetUrl, text("applet.password.reset.item"));
		}
		return dialog;
	}

	boolean createANewAccount(SealedEnvelope envelope, MailItem recipient) {
		// A fresh dialog each time, kept in the field so that handleNewAccountAction can read and
		// wipe its passphrase.
		newAccountDialog = new NewAccountDialog(this, true);
		newAccountDialog.setDebug(debugMode);
		newAccountDialog.setEulaPath(eulaUrl);
		newAccountDialog.setAccount(envelope);
		newAccountDialog.setAccountEntry(recipient);
		newAccountDialog.setLocationRelativeTo(this);
		newAccountDialog.setVisible(true);
		// The dialog is closed as hidden when cancelled; a created account leaves its passphrase.
		return !newAccountDialog.isHidden() && newAccountDialog.getPassphrase().length > 0;
	}

	/**
	 * Generates the key pair of the new account, protects its private key with the passphrase
	 * typed in the new-account dialog, creates the account, stores the key pair and signs in.
	 */
	void createAndRegisterSystemIdentity(byte[] passphrase) throws Exception {
		String email = systemRecipientInfo.address;
		String name = newAccountDialog.getAccountName();
		// The name splits at its last space: "Ana Maria Lopez" gives "Ana Maria" and "Lopez", and
		// "Ana" gives "Ana" and "". A space only at index 0 is not treated as a split.
		int space = name.lastIndexOf(' ');
		KeyGenerationThread generator = new KeyGenerationThread(this);
		generator.start();
		// The calling thread waits, checking every 100 ms, until the key pair exists. A failed
		// generation rethrows the generator's error.
		while (!generator.isFinished()) {
			Thread.sleep(100);
		}
		if (!generator.isSuccess()) {
			throw generator.getError();
		}
		// The passphrase digest is sent as Base64 text.
		String digest = new String(Base64.encode(Digests.digest(passphrase)), "UTF-8");
		globalKeyService.createUserAccount(email, space > 0 ? name.substring(0, space) : name, space > 0 ? name.substring(space + 1) : "",
				email, digest, "UTF-8", true, betaMode);
		// The order matters: the account is created, the user signs in, then the key pair is
		// stored for the signed-in account, and only then is the recipient marked as having an
		// account.
		globalKeyService.authenticate(email, passphrase);
		insertKeyPair(globalKeyService, currentPublicKey, currentPrivateKey, passphrase);
		logger.applyProxyConfig(globalKeyService);
		systemRecipientInfo.hasAccount = true;
	}

	/**
	 * Protects the private key with the passphrase and stores the key pair for the signed-in
	 * account; both keys take the stored pair's id.
	 */
	static void insertKeyPair(DefaultServiceProxy service, Digest publicKey, Key privateKey, byte[] passphrase) throws Exception {
		// The key gets its own copy of the passphrase, so wiping the caller's array later does not
		// change it. generate must run before getKeyBytes reads the protected key.
		privateKey.setNonce(passphrase.clone());
		privateKey.generate();
		KeyRecord record = new KeyRecord();
		record.setPublicKey(publicKey.getLabel());
		record.setPublicKeyFingerprint(publicKey.getAlgorithm());
		record.setPrivateKey(new String(Base64.encode(privateKey.getKeyBytes()), "UTF-8"));
		record.setPrivateKeyFingerprint(privateKey.getAlgorithm());
		record.setKeyVersion(privateKey.getCount());
		// The id returned by the store becomes the id of both halves of the pair.
		long id = service.insertKeyPair(record);
		publicKey.setId(id);
		privateKey.setId(id);
	}

	void refreshLocalizedText() {
		// Reloads the bundles, gives the session the new one, relabels the window, and selects the
		// matching language item.
		loadBundles();
		logger.setBundle(specialDeliveryBundle);
		applyTexts();
		languageItem().setSelected(true);
	}

	/** The language menu's item for the current locale. */
	private JRadioButtonMenuItem languageItem() {
		String language = Locale.getDefault().getLanguage();
		// Any language other than es or ru selects English.
		return language.equals("es") ? spanishItem : language.equals("ru") ? russianItem : englishItem;
	}

	/** Back to an empty window, signed out, ready for another message or user. */
	void showNewMessageWindow() {
		// Clears the reader state and the opened envelope, empties the text area, returns to the
		// input view, and signs out.
		resetReaderState();
		accountInfo = null;
		systemRecipientInfo = null;
		bodyTextArea.setText("");
		setDecryptionCanceled(true);
		handleDismiss(null);
	}

	/** Applies the preferences read after sign-in: the language (902) and the last folder (941). */
	void applyStoredPreferences() {
		String language = logger.getStringAttribute(902, "");
		// Reloads the texts only when a stored language exists and differs from the current one,
		// so an unchanged language costs nothing.
		if (language.length() > 0 && !language.equals(Locale.getDefault().getLanguage())) {
			Locale.setDefault(new Locale(language));
			refreshLocalizedText();
		}
		// When no folder is stored, the current lastDirectory is passed as the default and stays.
		lastDirectory = logger.getStringAttribute(941, lastDirectory);
	}

	/**
	 * The content key of the message, from the recipient's entry: a recipient with a key pair
	 * opens it with the private key; one without (sealed to the system key) has the server open it,
	 * after the secret code is taken off when there is one.
	 */
	byte[] decryptContentKey(SealedEnvelope envelope, MailItem recipient) throws Exception {
		byte[] data = recipient.encryptedKey;
		// keyType 1 is opened with the private key. keyType 2 first has the secret code removed
		// and then goes to the server. Any other type is sent to the server as it is.
		if (recipient.keyType == 1) {
			return currentPrivateKey.decrypt(data);
		}
		if (recipient.keyType == 2) {
			// Uses the current secretCodeBytes, which start empty, so the secret code has to be
			// set before this call.
			cipher.setPassphrase(secretCodeBytes);
			cipher.setInput(data);
			data = cipher.decrypt();
		}
		return globalKeyService.decryptTempKey(data);
	}

	String getInnerMsgSignatureStatus(VaultletMailData mail, byte[] content) {
		try {
			// When the sender's current key id differs from the id that signed the mail, the key
			// is fetched again as the public part of the revoked pair with that id.
			Digest senderKey = globalKeyService.getValidPublicKeyByEmail(mail.getFroms()[0]);
			if (senderKey.getId() != mail.getSigningKeyPairId()) {
				senderKey = globalKeyService.getPublicPortionOfRevokedKeyPair(mail.getSigningKeyPairId(), mail.getFroms()[0]);
			}
			signatureStatus = text(signer.verifySignature(mail, senderKey, content) ? "applet.signature.valid" : "applet.signature.invalid");
		} catch (Exception e) {
			signatureStatus = text("applet.signature.unknown");
		}
		return signatureStatus;
	}

	String renderSpecialDeliveryContent(VaultletMailData mail, byte[] content, String signStatus) throws IOException {
		String charset = VaultletMailUtils.getWorkingCharset(mail);
		// Header values are escaped. A cc line appears only when the mail has cc addresses.
		StringBuffer html = new StringBuffer(logger.getHtmlPrefix());
		html.append("<b>").append(text("applet.from.label")).append("</b> ").append(escape(names(VaultletMailUtils.getFromNames(mail, charset), mail.getFroms()))).append("<br>");
		html.append("<b>").append(text("applet.to.label")).append("</b> ").append(escape(names(VaultletMailUtils.getToNames(mail, charset), mail.getTos()))).append("<br>");
		if (mail.getCcs() != null && mail.getCcs().length > 0) {
			html.append("<b>Cc:</b> ").append(escape(names(VaultletMailUtils.getCcNames(mail, charset), mail.getCcs()))).append("<br>");
		}
		html.append("<b>").append(text("applet.subject.label")).append("</b> ").append(escape(VaultletMailUtils.unwrapSubject(mail))).append("<br>");
		html.append("<i>").append(escape(signStatus)).append("</i></p><hr>");
		String body = new String(content, charset);
		// HTML bodies are inserted as they are. Any other type is escaped and its line breaks
		// become <br>: "a < b\r\nc" becomes "a &lt; b<br>c".
		if (mail.getContentType() != null && mail.getContentType().indexOf("html") > -1) {
			html.append(body);
		}
		else {
			html.append("<p>").append(escape(body).replaceAll("\r?\n", "<br>")).append("</p>");
		}
		return html.append("</html>").toString();
	}

	private static String names(String[] names, String[] addresses) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			sb.append(i > 0 ? ", " : "");
			// Pairs names and addresses by index. Names ["Sales", ""] with addresses ["s@x",
			// "b@x"] give "Sales <s@x>, b@x". A missing name gives the bare address, and a null
			// address array gives "".
			if (names != null && i < names.length && names[i] != null && names[i].length() > 0) {
				sb.append(names[i]).append(" <").append(addresses[i]).append(">");
			}
			else {
				sb.append(addresses[i]);
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		// & is replaced first, so the entities added afterwards are not escaped again: "<a&b>"
		// becomes "&lt;a&amp;b&gt;". Null becomes "".
		return s == null ? "" : s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	void launchSelfDestructTimer(VaultletMailData mail) {
		// Any earlier timer is cancelled first, so two timers never run for the window.
		stopSelfDestructTimer();
		selfDestructTimer = new SelfDestructTimerThread(this, mail);
		selfDestructTimer.setDebug(debugMode);
		selfDestructTimer.start();
	}

	void stopSelfDestructTimer() {
		// Cancels and forgets the timer; calling it with no timer does nothing.
		if (selfDestructTimer != null) {
			selfDestructTimer.cancel();
			selfDestructTimer = null;
		}
	}

	/** One view and one save button per attachment of the mail; the sender's key part is kept aside. */
	void displayAttachmentFieldAndButtons(VaultletMailData mail) {
		// Clears the old list first. The key part is kept in genericPrivateKeyAttachment and gets
		// no buttons.
		clearAttachments();
		ArrayList parts = mail.getBodyParts();
		for (int i = 0; parts != null && i < parts.size(); i++) {
			Attachment a = (Attachment) parts.get(i);
			if (a.isTransientSpecialDeliveryAttachmentKey()) {
				genericPrivateKeyAttachment = a;
				continue;
			}
			JButton view = new JButton();
			view.addActionListener(new SpecialDeliveryLiteActionListener(this));
			JButton save = new JButton();
			save.addActionListener(new AppletActionListener(this));
			viewButtons.add(view);
			saveButtons.add(save);
			shownAttachments.add(a);
			attachmentPanel.add(new JLabel(VaultletMailUtils.getAttachmentFileName(a.getAttachmentContentType())));
			attachmentPanel.add(view);
			attachmentPanel.add(save);
		}
		// Labels the new buttons, then shows the strip only when at least one attachment was
		// listed.
		applyTexts();
		attachmentScrollPane.setVisible(!shownAttachments.isEmpty());
		validate();
	}

	private void clearAttachments() {
		// Also forgets the key part, so a later message cannot reuse the key of an earlier one.
		genericPrivateKeyAttachment = null;
		viewButtons.clear();
		saveButtons.clear();
		shownAttachments.clear();
		attachmentPanel.removeAll();
		attachmentScrollPane.setVisible(false);
	}

	/** The key of the sender-held attachments: the key part of the mail, unlocked with the locator's rak. */
	private Key attachmentKey() throws Exception {
		// Built from the decoded key part together with the mail id and sender id, then given the
		// hex-decoded key text as its nonce before load. When either value is missing, the
		// exception reaches the callers' catch.
		Key key = keyFactory.buildSignedKeyFromBytes(Base64.decode(genericPrivateKeyAttachment.getAttachment()), currentMail.getId(), currentMail.getSenderId(), 2);
		key.setNonce(Hex.decode(encryptedGenericPrivateKey.getBytes("UTF-8")));
		key.load();
		return key;
	}

	/** Where the sender's service serves a zipped attachment of the open message. */
	private String senderFileUrl(Attachment part) throws IOException {
		return SpecialDeliveryParser2.buildFileUrl(attachmentDownloaderUrlForSender, part.getAttachmentFileName(), challengeToken);
	}

	private void showAttachmentProblem(Exception e) {
		// The exception message is appended to the bundle text.
		showErrorDialog(messageBundle.getString("vm.attachment.decrypting.and.viewing.problems.msg") + e.getMessage(), messageBundle.getString("vm.attachment.decrypting.and.viewing.problems.title"));
	}

	private void viewAttachment(Attachment part) {
		try {
			// Serialization type 0 is carried in the mail as Base64 and shown at once. Any other
			// type is downloaded from the sender's service and opened with attachmentKey on a
			// separate thread.
			if (part.getAttachmentSerializationType() == 0) {
				addAndDisplayAttachment(Base64.decode(part.getAttachment()), VaultletMailUtils.getBaseContentType(part.getAttachmentContentType()),
						VaultletMailUtils.getAttachmentFileName(part.getAttachmentContentType()), VaultletMailUtils.hasRestrictions(currentMail));
			}
			else {
				new AttachmentDownloadThread(this, part, senderFileUrl(part), attachmentKey()).start();
			}
		} catch (Exception e) {
			showAttachmentProblem(e);
		}
	}

	private void saveAttachment(Attachment part) {
		// The chooser starts in the last folder, with the attachment's file name already filled
		// in.
		JFileChooser chooser = new JFileChooser(lastDirectory);
		chooser.setSelectedFile(new File(VaultletMailUtils.getAttachmentFileName(part.getAttachmentContentType())));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		// The chosen folder becomes the new lastDirectory.
		lastDirectory = file.getParent();
		try {
			// Inline parts are written directly. Other parts are downloaded to a temporary file,
			// opened with attachmentKey, and written to the chosen file by the downloader thread.
			if (part.getAttachmentSerializationType() == 0) {
				OutputStream out = new java.io.FileOutputStream(file);
				out.write(Base64.decode(part.getAttachment()));
				out.close();
			}
			else {
				new AttachmentDownloader(senderFileUrl(part), file, File.createTempFile("sdv", ".vf4"), attachmentKey(), secureRandom, this, encryptorFactory, logger).start();
			}
		} catch (Exception e) {
			showAttachmentProblem(e);
		}
	}

	/** The cancel and error path: back to the input view with the select buttons. */
	void setDecryptionCanceled(boolean canceled) {
		showTextArea();
		// The attachment strip stays only when canceled is false and attachments are listed. The
		// open and paste controls are enabled again.
		attachmentScrollPane.setVisible(!canceled && !shownAttachments.isEmpty());
		bodyPanel.validate();
		setButtonsForSelectMode(true);
	}

	void setButtonsForSendMode(boolean on) {
		// The reply and sender buttons need both the flag and an open message. Reply-all also
		// needs allowReplyAll.
		boolean open = on && currentMail != null;
		respondButton.setEnabled(open);
		replyAllButton.setEnabled(open && allowReplyAll);
		senderInfoButton.setEnabled(open);
	}

	void setButtonsForSelectMode(boolean on) {
		// Opening and pasting are enabled or disabled together.
		decryptButton.setEnabled(on);
		openItem.setEnabled(on);
		pasteItem.setEnabled(on);
	}

	void setSenderFieldEditable(boolean editable) {
		fromField.setEditable(editable);
	}

	void setSignedInButtonsEnabled(boolean enabled) {
		// Report, sign-out and its menu item are enabled only for a signed-in user.
		reportButton.setEnabled(enabled);
		dismissButton.setEnabled(enabled);
		signOutItem.setEnabled(enabled);
	}

	void hideScopeControlAlert() {
		expirationLabel.setVisible(false);
		scopeControlLabel.setVisible(false);
		receiptIconLabel.setVisible(false);
		receiptAlertLabel.setVisible(false);
		scopeAlertPanel.setVisible(false);
	}

	/** The message ran out: it is wiped from the window and marked on the server. */
	void purgeViaTouch(long mailId) {
		currentMail = null;
		// Overwrites the plain bytes with zeros before the view is cleared.
		if (currentMailBytes != null) {
			java.util.Arrays.fill(currentMailBytes, (byte) 0);
		}
		mailBodyPane.setText("");
		clearAttachments();
		setButtonsForSendMode(false);
		setDecryptionCanceled(true);
		try {
			// Marks the message with status 500. A failure here is only logged, and the window
			// stays cleared.
			mailService.updateMailStatus(mailId, 500);
		} catch (Exception e) {
			logger.logError("Unable to mark the expired message", e);
		}
	}

	void addAndDisplayAttachment(byte[] data, String baseContentType, String typeName, boolean constrained) {
		// The viewers get a copy, so the caller's array can be wiped without affecting them.
		byte[] copy = data.clone();
		try {
			if (VaultletMailUtils.isPdfType(baseContentType)) {
				PdfViewerFrame pdf = new PdfViewerFrame();
				pdf.setTitle(typeName);
				pdf.setPdf(copy);
				// The viewers pack before their content is set, so each is given a size here.
				pdf.setSize(650, 700);
				pdf.setLocationRelativeTo(this);
				pdf.setVisible(true);
				return;
			}
			AttachmentViewerFrame viewer = new AttachmentViewerFrame();
			viewer.setTitle(typeName);
			viewer.setDebug(debugMode);
			// Images are decoded with ImageIO; anything else is shown as UTF-8 text with its base
			// content type.
			if (VaultletMailUtils.isImageType(baseContentType)) {
				viewer.setImage(ImageIO.read(new ByteArrayInputStream(copy)));
			}
			else {
				viewer.setContentType(baseContentType);
				viewer.showText(new String(copy, "UTF-8"));
			}
			// Editing is turned off when the message carries restrictions.
			viewer.setEditorEnabled(!constrained);
			viewer.setSize(500, 400);
			viewer.setLocationRelativeTo(this);
			viewer.setVisible(true);
		} catch (Exception e) {
			showAttachmentProblem(e);
		}
	}

	// ---- sending ----

	Digest fetchPublicKey(String email) throws AccountException, SoapException {
		return globalKeyService.getValidPublicKeyByEmail(email);
	}

	/** Splits the reply's files into those carried in the message as they are and those zipped and uploaded beside it. */
	int preProcessAllAttachments() throws Exception {
		// The handler is configured with prompts, error reporting, messages, a temporary folder
		// and the signing key before it sorts the files.
		AttachmentHandler handler = new AttachmentHandler();
		handler.setPrompter(this);
		handler.setErrorListener(logger);
		handler.setMessages(messageBundle);
		handler.setVerbose(verboseMode);
		// Uses the JVM temporary folder, or "." when that property is not set.
		handler.setOutputDirectory(System.getProperty("java.io.tmpdir", "."));
		handler.setCryptoProvider(new com.lannotia.core.crypto.factory.SignerFactory(secureRandom));
		handler.setKey(currentPrivateKey);
		inlineAttachments = handler.getAttachmentsInSizeRange(replyAttachments, logger.getMaxMessageSize(), 0);
		// Returns how many files were zipped.
		zippedAttachments = handler.compressAttachments(handler.getAttachmentsInSizeRange(replyAttachments, logger.getMaxAttachmentSize(), logger.getMaxMessageSize()));
		return zippedAttachments.length;
	}

	void initializeMessage(VaultletMailData m, long sendTime, MailContact sender, String[] to, String[] toNames, String[] sysCc, String[] sysBcc,
			String[] cc, String[] ccNames, String[] sysTo) {
		// Every reply is written as UTF-8 plain text, with names encoded in the same charset.
		String charset = "UTF-8";
		m.setCreationMillis(sendTime);
		// The from address is always the signed-in user; only the display name comes from
		// fromField.
		m.setFroms(new String[] {globalKeyService.getUserName()});
		VaultletMailUtils.setFromNames(m, new String[] {fromField.getText()}, charset);
		m.setTos(to);
		VaultletMailUtils.setToNames(m, toNames, charset);
		m.setCcs(cc);
		VaultletMailUtils.setCcNames(m, ccNames, charset);
		m.setSystemRecipients(sysTo);
		m.setRecipient(sender.getEmailAddress());
		m.setSubject(subjectField.getText());
		m.setContentType("text/plain; charset=" + charset);
	}

	/** Uploads the sealed files of the reply, one PUT each, beside the stored message. */
	void postAttachments(long mailId, String recipient, ArrayList bodyParts, String dir, String uploaderUrl) throws ServiceException, IOException {
		// Parts of serialization type 0 and the key part are skipped. Each other file is read from
		// dir under its attachment name and sent with one PUT.
		for (int i = 0; bodyParts != null && i < bodyParts.size(); i++) {
			Attachment a = (Attachment) bodyParts.get(i);
			if (a.getAttachmentSerializationType() == 0 || a.isTransientSpecialDeliveryAttachmentKey()) {
				continue;
			}
			// The file name is URL-encoded: mail id 42 and file "a b.zip" give uploaderUrl +
			// "/42/a+b.zip".
			HttpURLConnection c = (HttpURLConnection) new URL(uploaderUrl + "/" + mailId + "/" + java.net.URLEncoder.encode(a.getAttachmentFileName(), "UTF-8")).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			InputStream in = new FileInputStream(new File(dir, a.getAttachmentFileName()));
			OutputStream out = c.getOutputStream();
			// The file is copied in 32000-byte chunks until read returns -1.
			byte[] buffer = new byte[32000];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// getResponseCode completes the request after the body is written. 401 and 403 raise
			// ServiceException, and any other status except 200 raises IOException.
			int code = c.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
				// The loop stops at the first failure, so files uploaded before it stay on the
				// server.
				throw new ServiceException();
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
		}
	}

	/** After a sent reply: the reply is cleared and the opened message shows again. */
	void resetComposition(boolean hide) {
		// Empties the reply fields and all attachment and recipient arrays. hide decides whether
		// the header stays visible.
		subjectField.setText("");
		bodyTextArea.setText("");
		toField.setText("");
		replyAttachments = new AttachmentFile[0];
		zippedAttachments = new AttachmentFile[0];
		inlineAttachments = new AttachmentFile[0];
		toRecipients = new MailContact[0];
		ccRecipients = new MailContact[0];
		replyRecipients = new MailContact[0];
		headerFieldsPanel.setVisible(!hide);
		// With a message still open, the rendered view goes back into the body.
		if (currentMail != null) {
			bodyPanel.remove(bodyScrollPane);
			bodyPanel.add(responseScrollPane, BorderLayout.CENTER);
		}
		bodyPanel.validate();
		// Re-enables the send controls that onSendAction disabled.
		setSendButtonForInProcess(true);
	}

	/** After a failed or cancelled send: the reply stays for another try. */
	void restoreComposition(boolean editable) {
		// The text stays in place, so the user can edit it and try again when editable is true.
		bodyTextArea.setEditable(editable);
		subjectField.setEditable(editable);
		setSendButtonForInProcess(true);
	}

	void setSendButtonForInProcess(boolean ready) {
		// false disables send, the send item, attach and cancel together while a send runs; true
		// enables all four.
		sendButton.setEnabled(ready);
		sendItem.setEnabled(ready);
		attachButton.setEnabled(ready);
		cancelButton.setEnabled(ready);
	}

	// ---- bug report and preferences ----

	void prepareNewMail(VaultletMailData m) {
		// The report goes to the drop box of the system domain. Without a valid session, it is
		// sent from the anonymous address of that domain.
		m.setTos(new String[] {"dropbox" + systemEmailSuffix});
		m.setFroms(new String[] {globalKeyService.isValid() ? globalKeyService.getUserName() : "anonymous" + systemEmailSuffix});
		m.setSubject("SpecialDelivery Viewer Bug Report");
		// Stamped with the server's clock, not the local one.
		m.setCreationMillis(globalKeyService.currentServerTime());
		m.setTypeId(10);
		m.setStatusId(400);
	}

	/** The user agreed to send a problem report: the report text is gathered and posted. */
	void startBugReport() {
		// The buffer is cleared and filled with the version line, the system properties and the
		// session's debug log before the poster thread starts.
		scratchBuffer.setLength(0);
		scratchBuffer.append("SpecialDelivery Viewer ").append(appVersion).append(" ").append(appBuild).append('\n');
		scratchBuffer.append(com.lannotia.io.IoUtils.getSystemPropertiesText());
		scratchBuffer.append(logger.debugBuffer);
		new BugReportPoster(this).start();
	}

	void setModifyingPrefs(boolean modifying) {
		// Only records the flag.
		this.modifyingPrefs = modifying;
	}
}
