/*
 * Hosts the special-delivery applet in a desktop window, with the frame acting as the applet's own
 * stub and context, and then answers local connections. main picks startup properties by argument
 * count: one argument is a URL to load them from, none asks for confirmation in a timed dialog
 * before loading from a fixed address, and any other count uses a built-in set. The constructor
 * builds a status bar, embeds the applet and calls init; tickle then raises the window and calls
 * start. main then hands the frame to SpecialDeliveryWebServer and accepts loopback connections,
 * starting one worker per socket.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import com.lannotia.dialog.TimedConfirmationDialog;
import com.lannotia.dialog.GuiUtils;
import com.lannotia.net.UrlFetcher;
import com.lannotia.platform.PlatformInfo;
import com.lannotia.vaultletsuite.SuiteConstants;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class SpecialDeliveryApplication extends JFrame implements AppletContext, AppletStub{
	/**
	 * Marked as running as an application; because its stub is this frame, its getParameter and
	 * showStatus calls are answered here.
	 */
	private SpecialDeliveryLiteJApplet applet = null;
	/**
	 * Never reassigned, so the focus-loss messages in handleFocusLost always print.
	 */
	private boolean verbose = true;
	private JLabel statusLabel;
	private JLabel lockLabel;
	/**
	 * Startup properties from main, exposed to the applet as its parameters through getParameter.
	 */
	private Properties properties = null;
	private JPanel panel = null;
	
	public SpecialDeliveryApplication(Properties appContextProperties, int requiredWidth, int requiredHeight){
		loadIcons();
		properties = appContextProperties;
		applet = new SpecialDeliveryLiteJApplet();
		applet.setRunningAsApplication(true);
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		statusLabel = new JLabel();
		statusLabel.setFont(new java.awt.Font("Dialog", 0, 12));
		// A space rather than empty text gives the label a text height before any status arrives.
		statusLabel.setText(" ");
		statusLabel.setBorder(new EtchedBorder());
		GridBagConstraints statusLabelGridBagConstraint = new java.awt.GridBagConstraints();
		statusLabelGridBagConstraint.gridx = 1;
		statusLabelGridBagConstraint.gridy = 0;
		statusLabelGridBagConstraint.fill = GridBagConstraints.HORIZONTAL;
		// The lock icon sits in column 0 at natural width; weightx 1.0 gives the status label, in
		// column 1, all spare horizontal room.
		statusLabelGridBagConstraint.weightx = 1.0;
		panel.add(statusLabel, statusLabelGridBagConstraint);
		lockLabel = new JLabel();
		lockLabel.setIcon(new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/Locked16.png")));
		lockLabel.setBorder(new EtchedBorder());
		GridBagConstraints lockLabelGridBagConstraint = new java.awt.GridBagConstraints();
		lockLabelGridBagConstraint.gridx = 0;
		lockLabelGridBagConstraint.gridy = 0;
		lockLabelGridBagConstraint.anchor = GridBagConstraints.WEST;
		panel.add(lockLabel, lockLabelGridBagConstraint);
        getContentPane().add(panel, BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle(properties.getProperty("app.title", "SpecialDelivery Viewer"));
		setSize(requiredWidth, requiredHeight);
		java.awt.Dimension size = GuiUtils.getScaledScreenSize();
		// Centres the frame: for example, on a 1920x1080 scaled screen a 900x600 frame lands at
		// 960-450=510, 540-300=240.
		setLocation(size.width / 2 - getWidth() / 2, size.height / 2 - getHeight() / 2);
		// The stub is set before init so calls to getParameter or showStatus made during init
		// already reach this frame.
		applet.setStub(this);
		getContentPane().add(BorderLayout.CENTER, applet);
		addWindowFocusListener(new AppWindowFocusListener(this));
		applet.init();
	}
	
	private void loadIcons() {
		ImageIcon icon16 = new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/SpecialDeliveryViewer16.png"));
		ImageIcon icon32 = new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/SpecialDeliveryViewer32.png"));
		ImageIcon icon48 = new ImageIcon(getClass().getResource("/com/lannotia/vaultletsuite/vsmgr/j2se/images/SpecialDeliveryViewer48.png"));
		ArrayList icons = new ArrayList(3);
		icons.add(icon16.getImage());
		icons.add(icon32.getImage());
		icons.add(icon48.getImage());
		GuiUtils.setWindowIcons(this, icons);
	}
	
	/**
	 * Called by main right after setVisible. On Mac OS 10.6 the frame is also made always-on-top
	 * and an AlwaysOnTopResetThread is started; handleFocusLost clears the flag again.
	 */
	public void tickle(){
		requestFocus();
		toFront();
		if(PlatformInfo.isMacOs106()){
			setAlwaysOnTop(true);
			startFocusThread();
		}
		applet.start();
	}
	
	public boolean isActive() {
		return true;
	}
	
	/**
	 * Outside a browser there is no document or code base, so both methods return null.
	 */
	public URL getDocumentBase(){
		return null;
	}
	
	public URL getCodeBase(){
		return null;
	}
	
	public AppletContext getAppletContext(){
		return this;
	}
	
	/**
	 * Resize requests from the applet have no effect; the frame keeps the size set by the
	 * constructor.
	 */
	public void appletResize(int width, int height){
		
	}
	
	/**
	 * An absent name yields an empty string instead of null.
	 */
	public String getParameter(String name){
		return properties.getProperty(name, "");
	}
	
	public AudioClip getAudioClip(URL url){
		return null;
	}
	
	public Image getImage(URL url){
		return null;
	}
	
	/**
	 * No other applets are tracked: getApplet and getApplets return null rather than an empty
	 * result.
	 */
	public Applet getApplet(String name){
		return null;
	}
	
	public Enumeration getApplets(){
		return null;
	}
	
	/**
	 * Both showDocument overloads have no effect in this context.
	 */
	public void showDocument(URL url){
			
	}
			
	public void showDocument(URL url, String target){
			
	}
			
	/**
	 * Shows applet status messages in the label at the bottom of the window.
	 */
	public void showStatus(String status){
		statusLabel.setText(status);	
	}
	
	/**
	 * Streams are not kept: setStream discards its input, and getStream and getStreamKeys return
	 * null.
	 */
	public InputStream getStream(String s){
		return null;
	}
	
	public Iterator getStreamKeys(){
		return null;
	}
	
    public void setStream(String s, InputStream inputstream){
			
	}
	
	/**
	 * On Mac OS 10.6 this undoes the always-on-top state that tickle sets.
	 */
	final void handleFocusLost(WindowEvent event) {
		if (verbose) {
			System.out.println("SD App lost focus...");
		}
		// check if we're running on OSX 10.6 and, if so, set alwaysOnTop back to false
		if (PlatformInfo.isMacOs106()) {
			if (verbose) {
				System.out.println("setting alwaysOnTop = false on OSX 10.6...");
			}
			setAlwaysOnTop(false);
			if (verbose) {
				System.out.println("setting alwaysOnTop = false on OSX 10.6... Done?");
			}
		}
	}
	
	/**
	 * Only tickle calls this, and only on Mac OS 10.6; the thread gets this frame and maximum
	 * priority.
	 */
	private void startFocusThread(){
			AlwaysOnTopResetThread thread = new AlwaysOnTopResetThread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
	}
		
	public static void main(String[] params){
		Properties properties = new Properties();
		ServerSocket server = null;
		// Any failure while loading from the given URL prints the trace and exits with status -1
		// before a window exists.
		if(params.length == 1){
			//get properties from URL
			try{
				String url = params[0];
				System.out.println("ONE: Getting server startup properties from [" + params[0] + "]...");
				properties = new UrlFetcher().loadProperties(url);
				System.out.println("ONE: Getting server startup properties from [" + params[0] + "]... Done!");
			}catch(Exception ex){
				ex.printStackTrace();
				System.exit(-1);
			}
		}else if(params.length == 0){ // get properties from URL before starting App
			String url = "https://production.app.example/vs2go/sd.properties";
			//alert and ask for confirmation
			System.out.println("ZERO: requesting confirmation for [" + url + "]...");
            TimedConfirmationDialog confDialog = new TimedConfirmationDialog(new JFrame(), true);
            confDialog.setDebug(true);
            confDialog.setSize(450, 150);
            confDialog.setLocationRelativeTo(null);
            confDialog.setMessage(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("zero.arg.prompt.msg"));
            confDialog.setTitle(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("zero.arg.prompt.title"));
            confDialog.setTimeoutMessage(ResourceBundle.getBundle("SpecialDeliveryBundle").getString("zero.arg.prompt.timeout.msg.template"));
            confDialog.setHighlightColor(SuiteConstants.ORANGE);
            // Button 0 is preselected and the prompt times out after 15 seconds.
            confDialog.selectButton(0);
            confDialog.setTimeoutSeconds(15);
            confDialog.setVisible(true);
            System.out.println("ZERO: requesting confirmation for [" + url + "]... Done!");
            // A choice of 0 exits with status 0; any other choice loads from the fixed address,
            // exiting with -1 on failure.
            if(confDialog.getChoice() != 0){
            	try{
            		System.out.println("ZERO: Getting server startup properties from [" + url + "]...");
    				properties = new UrlFetcher().loadProperties(url);
    				System.out.println("ZERO: Getting server startup properties from [" + url + "]... Done!");
    			}catch(Exception ex){
    				ex.printStackTrace();
    				System.exit(-1);
    			}
            }else{
            	System.exit(0);
            }
		}else{ // hardcoded properties
			// Reached for two or more arguments, whose values are ignored in favour of these
			// built-in properties.
			System.out.println("NEITHER 1 NOR 0: starting ELSE case...");
			properties.setProperty("verbose", "true");
			properties.setProperty("debug", "true");
	    	properties.setProperty("logging", "true");
	    	properties.setProperty("beta", "true");
	    	properties.setProperty("locale", "es");
			properties.setProperty("app.version", "v1.3.0");
			properties.setProperty("app.build", "2010.03.05 @ 12:40");
			properties.setProperty("system.email.suffix", "@app.example");
			properties.setProperty("usermgr.service.name", "vaultletSuiteService");
			properties.setProperty("usermgr.service.url", "https://production.app.example/eje/services/vaultletSuiteService");
			properties.setProperty("vaultletmail.service.name", "vaultletSuiteService");
			properties.setProperty("vaultletmail.service.url", "https://production.app.example/eje/services/vaultletSuiteService");
			properties.setProperty("dropbox.popup.url", "https://production.app.example/vaultletsuite/vaultletmail/dropboxPopup.view");
			properties.setProperty("eula.url", "https://www.app.example/about/eula.txt");
			properties.setProperty("password.reset.url", "https://www.app.example/forums/posts/list/12.page");
			System.out.println("NEITHER 1 NOR 0: starting ELSE case... Done!");
		}
		//propagate the running as app property
		properties.setProperty("running.as.application", "true");
		// create the SpecialDelivery JFrame and the Applet
		SpecialDeliveryApplication app = new SpecialDeliveryApplication(properties, 900, 600);
		// The window is shown before tickle so the focus and bring-to-front requests act on a
		// visible frame.
		app.setVisible(true);
		app.tickle();
		// main server loop
		try{
			// The frame is registered before the first accept so every worker can reach it.
			SpecialDeliveryWebServer.setViewerApp(app);
			// Get a ServerSocket to listen for requests on
			int port = 5000;
			// Binds only to the loopback address, so only local processes can connect; the backlog
			// is 10 pending connections on the fixed port.
			server = new ServerSocket(port, 10, java.net.InetAddress.getByName("127.0.0.1"));
			System.out.println("Server Waiting for client on [" + java.net.InetAddress.getByName("127.0.0.1") +  ":" + port +"]");
			// Listen until the process ends
			while (true) {
			   // Get a socket connection from a client
			   Socket socket = server.accept();
			   // Each connection gets its own started worker, so the loop returns to accept at
			   // once.
			   SpecialDeliveryWebServer workerThread = new SpecialDeliveryWebServer(socket);
			   workerThread.start();
			}
		}catch(Exception ex){
			// Any failure, such as the port already being taken, prints the trace and ends main,
			// while the window stays open.
			ex.printStackTrace();
		}
	}
}
