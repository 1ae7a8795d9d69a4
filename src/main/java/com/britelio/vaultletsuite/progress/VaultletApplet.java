package com.britelio.vaultletsuite.progress;

import com.lannotia.dialog.ConfirmationDialog;
import com.lannotia.dialog.DialogUtils;
import com.lannotia.dialog.MessageDialog;
import com.lannotia.dialog.PassphraseDialog;
import com.lannotia.dialog.ProgressDialog;
import com.lannotia.dialog.AnimatedProgressDialog;
import com.lannotia.dialog.TimedMessageDialog;
import com.lannotia.vaultletsuite.exceptions.SuiteException;

import java.awt.Cursor;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * The Vaultlet Applet base class
 */
public abstract class VaultletApplet extends JApplet {
    /** debug flag */
    boolean debug = true;    
    
    /** Reference to the current ProgressDialog instance */
    ProgressDialog currentDialog;
    
    /** Reference to the current AnimatedProgressDialog instance */
    AnimatedProgressDialog progressDialog = null;
    
    /** Runnable thread reference for running the ThreadedProgressDialog */
    private ProgressDialogThread progressThread  = null;
    
    /** Runnable thread reference for running the animated progress dialog */
    private AnimatedProgressThread animationThread  = null;    
    
    /** current user status */
    String status;
    
    
    
    
    
    /**
     * Prompts the user for a text value.
     *
     * @param msg the message shown in the dialog
     * @param title the dialog title
     * @param defaultValue the initial text of the dialog
     * @return the text entered by the user
     * @throws SuiteException if the user cancelled the dialog
     */
    public String promptForInput(String msg, String title, String defaultValue) throws SuiteException {
        // The input is read through a PassphraseDialog, modal (true), so this call blocks until
        // the user closes it.
        PassphraseDialog md = new PassphraseDialog(this, true);
        md.setSize(450,150);
        md.setMessage(msg);
        md.setTitle(title);
        md.setPassphrase(defaultValue);
        md.pack();
        md.setLocationRelativeTo(this);
        md.setVisible(true);
        
        if (md.isHidden()) {
            // A cancel is reported as an exception, not a null return, so callers cannot mistake
            // it for empty input.
            throw new SuiteException();
        }//end if
        
        String result = md.getPassphrase();
        md = null;
        return result;
    }//end promptForInput() method
    
    
    
    
    
    
    /**
     * Shows the busy (wait) cursor
     */
    public void showWaitCursor() {
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }//end showWaitCursor() method    
    
    
    
    
    
    /**
     * Restores the cursor to indicate to the user that your application is not busy.
     */
    public void showDefaultCursor() {
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }//end showDefaultCursor() method
    
    
    
    
    
    /**
     * Presents a modal information dialog to the user with a specified message.
     *
     * @param message Specifies the informational message to send to the end user.
     * This message can be as long as necessary.
     *
     * @param title Adds the specified title to the dialog. Keep this title short
     * and descriptive.
     */
    public void showInfo(String message, String title){
        // Type 0 is used by showInfo and type 1 by putString; which icon each one means is left to
        // MessageDialog.
        showMessageDialog(message, title, 0);
    }//end showInfo() method
    
    
    
    
    
    /**
     * Presents a modal message dialog (message type 1) with the given phrase.
     *
     * @param phrase the message to show
     *
     * @param title the title for this dialog
     */
    public void putString(String phrase, String title){
        showMessageDialog(phrase, title, 1);
    }//end putString
    
    
    
    
    
    
    /**
     * Displays the specified message to the user in a modal message dialog.
     *
     * @param message Specifies the message to send to the end user. This message can
     * be as long as necessary.
     *
     * @param title Adds the specified title to the dialog. Keep this title short and descriptive.
     *
     * @param messageType the message type of the dialog
     */
    private void showMessageDialog(String message, String title, int messageType){
        MessageDialog md = new MessageDialog(this,
        		true);
        md.setSize(450,150);
        md.setMessageType(messageType);
        md.setTitle(title);
        md.setMessage(message);
        md.setLocationRelativeTo(this);
        
        DialogUtils dialogUtils = new DialogUtils();
        // setDebug is static, so this changes the debug flag for every DialogUtils user, not just
        // this instance.
        DialogUtils.setDebug(debug);
        
        // displays the dialog and focuses the dialog on the default button
        // when the dialog finishes its layout.
        dialogUtils.showPrompt(this, md, md, true);
    }//end showMessageDialog() method
    
    
    
    
    
    
    /**
     * Presents a modal notice dialog to the user with a specified message.
     *
     * @param message Specifies the message to send to the end user. This message can
     * be as long as necessary.
     *
     * @param title Adds the specified title to the dialog. Keep this title short and descriptive.
     */
    public void showNotice(String message, String title){
        showNoticeDialog(message, title, 0);
    }//end showNotice() method
    
    
    
    
    
    /**
     * Displays the notice dialog to the user and sets the dialog title.
     *
     * @param message Specifies the message to send to the end user. This message can
     * be as long as necessary.
     *
     * @param title Adds the specified title to the dialog. Keep this title short and descriptive.
     *
     * @param messageType the icon type of the dialog
     */
    private void showNoticeDialog(String message, String title, int messageType){
        TimedMessageDialog md = new TimedMessageDialog(this, true);
        md.setSize(450,150);
        md.setIconType(messageType);
        md.setTitle(title);
        md.setMessage(message);
        md.alignIconTextAndPack();
        md.setLocationRelativeTo(this);
        md.setVisible(true);
    }//end showNoticeDialog() method
    
    
    
    
    
    
    /**
     * Presents a modal confirmation dialog to the user with a specified message
     * (option type 1). Returns true if the user confirmed, false otherwise.
     *
     * @param message Specifies the message to send to the end user. This message can
     * be as long as necessary.
     *
     * @param title Specifies the title to assign to the dialog. Keep this title short and descriptive.
     *
     * @return true if the user confirmed, false otherwise
     */
    public boolean verifyPair(String message, String title){
        // Type 1 is passed as the button to focus; the dialog always reads as true only when its
        // result is 1.
        return showQuestionDialog(message, title, 1, 450,150);
    }//end verifyPair() method
    
    
    
    
    
    
    /**
     * Asks the user a question
     *
     * @param message the text of the question to ask the user
     * @param title the title of the query dialog
     * @param type the option type of the dialog
     */
    public boolean askWithOptions(String message, String title, int type) {
        return showQuestionDialog(message, title, type, 450,150);
    }//end askWithOptions() method
    
    
    
    
    
    
    /**
     * Displays the question dialog to the user and sets the dialog title.
     *
     * @param message Specifies the message to send to the end user. This message can
     * be as long as necessary.
     *
     * @param title Adds the specified title to the dialog. Keep this title short and descriptive.
     *
     * @returns true if the dialog result is 1
     */
    public boolean showQuestionDialog(String message,String title,int type,int width,int height) {
        // blocks the client from using this APPLET until the user
        // responds.
        boolean bResult = true;
        
        ConfirmationDialog md = new ConfirmationDialog(this, true);
        md.setSize(width,height);
        md.focusButton(type);
        md.setTitle(title);
        md.setMessage(message);
        md.setLocationRelativeTo(this);
        md.setVisible(true);
        
        // set the result flag
        if (md.getResult()==1) {
            bResult = true;
        }//end if
        else {
            bResult = false;
        }//end else
        
        // dispose the dialog
        md.dispose();
        
        // return the boolean result
        this.requestFocus();
        return bResult;
    }//end showQuestionDialog() method
    
    
    
    
    
    
    /**
     * Sets the status to the given message
     *
     * @param message the message text to set
     */
    void setStatus(String message) {
        try {
            // invokeLater is used so the status can be set from any thread; only the event thread
            // touches the Swing state.
            SwingUtilities.invokeLater( new StatusUpdater( this, message ) );
        }//end try
        catch (Exception e) {
            if (debug) {
                System.out.println("Unable to update status: " + e.getMessage());
            }
        }//end catch
    }//end setStatus() method
    
    
    
    
    
    
    /**
     * Updates the current ProgressDialog with the given title, message item and percentage.
     *
     * @param title the title for which the messageItem is assigned to
     * @param messageItem the text of the message to add
     * @param percent the percentage to set the dialog
     */
    public void updateDialog(String title,String messageItem,int percent) {
        // show the status information
        setStatus(messageItem);
        
        // update the dialog contents in a thread-safe manner
        try {
            SwingUtilities.invokeLater( new DialogUpdater( this, percent, title,messageItem ) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end updateDialog() method
    
    
    
    
    
    
    /**
     * Updates a string value in the progress dialog.
     *
     * @param item the line item value to update
     * @param msg the message to assign to the item
     */
    public void setLabel(int item, String msg) {
        try {
            SwingUtilities.invokeLater( new ProgressUpdateTask( this, item, msg ) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end setLabel() method
    
    
    
    
    
    
    /**
     * Sets the status message of the current ProgressDialog and of the applet.
     *
     * @param msg the message to set
     */
    public void removeEntry(String msg) {
        try {
            SwingUtilities.invokeLater( new MessageUpdater( this, msg ) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end removeEntry() method
    
    
    
    
    
    
    /**
     * Sets the progress of the current ProgressDialog.
     *
     * @param percent the percentage between 0 and 100 representing progress.
     */
    public void setProgress(int percent) {
        try {
            SwingUtilities.invokeLater( new ProgressSetter( this, percent ) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end setProgress() method
    
    
    
    
    
    
    /**
     * Brings the current ProgressDialog to the front and
     * requests that it gets "focus".
     */
    public void bringDialogToFront() {
        if (this.currentDialog != null) {
            this.currentDialog.toFront();
            this.currentDialog.requestFocus();
        }//end if
    }//end bringDialogToFront() method
    
    
    
    
    
    
    /**
     * This method sets the "status" of the current dialog
     *
     * @param enabledFlag true if the progress panel should be "indeterminate".
     * false otherwise.
     */
    public void setIndeterminate(boolean enabledFlag) {
        if (this.currentDialog != null) {
            this.currentDialog.setIndeterminate(enabledFlag);
        }//end
    }//end setIndeterminate() method
    
    
    
    
    
    /**
     * This method checks to determine if the application is ready to accept further commands
     * or not.
     *
     * @return true if there is no current ProgressDialog or it is hidden.
     */
    public boolean isReady() {
        boolean readyFlag = true;
        
        // check if the progress dialog is visible or not
        if (currentDialog != null && !currentDialog.isHidden())
            readyFlag = false;
        
        return readyFlag;
    }//end isReady() method
    
    
    
    
    
    
    /**
     *  Resets the progress indicator display.
     * <i>Note that this method only applies to the ProgressDialog created by addEntry()
     * and has no effect on the progressDialog created by invoking the
     * displayAnimatedProgressDialog() method.</i>
     */
    public void reset() {
        this.requestFocus();
        
        // cleanup and release the progressDialog and progressThread ...
        if ( currentDialog != null ) {
            // close the progress dialog
            currentDialog.closeDialog(true);
            // Cleared so the queued updaters find null and do nothing after the dialog is closed.
            currentDialog = null;
        }//end if
        
        progressThread = null;
        
        setStatus(" ");
        // Re-enables the applet that addEntry disabled; reset must follow each addEntry or the
        // applet stays disabled.
        setEnabled(true);
    }//end reset() method
    
    
    
    
    
    
    /**
     * Creates and displays a new ProgressDialog with the given title and message item,
     * closing any previous one, and waits until it is ready.
     *
     * @param title the title for the ProgressDialog
     * @param messageItem the message item to show in the dialog
     * @param percent  the percentage complete
     * @param cancelable true if the dialog is cancelable by the end user
     */
    public void addEntry(String title,String messageItem, int percent, boolean cancelable) {
        if (debug) {
            System.out.println("displayProgressDialog() called...");
        }//end if
        
        // close any previously created dialog
        if (currentDialog != null) {
            if (debug) {
                System.out.println("close()'ing progress dialog *before* re-instantiating it...");
            }//end if
            currentDialog.closeDialog(true);
        }//end if
        
        // Set to null before the new dialog is built, so updates queued meanwhile hit no dialog
        // and are dropped.
        currentDialog = null;
        
        // disable the entire applet while the process runs
        setEnabled(false);
        
        // create instance of the dialog thread object
        progressThread = new ProgressDialogThread( this, this, title, messageItem, percent);
        progressThread.setPriority( Thread.NORM_PRIORITY );
        progressThread.setCancelable( cancelable );
        
        if (debug) {
            System.out.println("calling SwingUtilities.invokeLater( threadedProgressDialog )...");
        }//end if
        
        // The thread runs on the event thread through invokeLater, not with start().
        SwingUtilities.invokeLater( progressThread );
        
        if (debug) {
            System.out.println("calling SwingUtilities.invokeLater( threadedProgressDialog )... Done!");
        }//end if
        
        // wait until the dialog thread is ready before continuing processing...
        try {
            // Polled every 50 ms; an interrupt ends the wait early and the method returns whether
            // or not the dialog is showing.
            while( !progressThread.isReady() ) {
                if (debug) {
                    System.out.println("!progressPopup.isReady(), waiting 50ms...");
                }//end if
                Thread.sleep( 50 );
            }//end while
        }//end try
        catch (InterruptedException e) {
            // The interrupt status is not restored here, so the caller cannot see it.
            if (debug) {
                System.err.println( "InterruptedException in displayProgressDialog(): " + e.getMessage() );
            }//end if
        }//end catch
    }//end addEntry() method
    
    
    
    
    
    /**
     * Recenter any open dialog's to the center of this applet.
     */
    public void recenterDialogs() {
        if (this.progressDialog != null) {
            this.progressDialog.setLocationRelativeTo( this );
        }//end if
        if (this.currentDialog != null) {
            this.currentDialog.setLocationRelativeTo( this );
        }//end if                
    }//end recenterDialogs() method    
    
    
    
    
    
    /**
     * This method checks to determine if the progress dialog is currently running or not.
     *
     * <i>Note that this method only applies to the animated progress dialog created by the
     * displayAnimatedProgressDialog() method.</i>
     *
     * @return true when the progress dialog is not active (i.e., it has been closed).
     */
    public boolean isProgressClosed() {
        boolean readyFlag = true;
        
        // check if the progress dialog is visible or not
        if (progressDialog != null && !progressDialog.isHidden())
            readyFlag = false;
        
        return readyFlag;
    }//end isProgressClosed() method
    
    
    
    
    
    
    /**
     *  Closes the progress dialog.
     * <i>Note that this method only applies to the animated progress dialog created by
     * the displayAnimatedProgressDialog() method.</i>
     *
     * This method may be called at any time to close the progress indicator.
     */
    public void closeProgressDialog() {
        this.requestFocus();
        
        // cleanup and release the progressDialog and animationThread ...
        if (progressDialog != null) {
            // close the progress dialog
            progressDialog.closeDialog(true);
            // Cleared so that ProgressValueSetter and DialogInfoSetter stop touching the closed
            // dialog.
            progressDialog = null;
        }//end if
        animationThread = null;
        
        setStatus(" ");
        // Re-enables the applet disabled by displayAnimatedProgressDialog; the two must be used in
        // pairs.
        setEnabled(true);
    }//end closeProgressDialog() method
    
    
    
    
    
    
    /**
     * Sets the progress value of the animated progress dialog.
     * <i>Note that this method only applies to the animated progress dialog created by the
     * displayAnimatedProgressDialog() method.</i>
     *
     * @param progress the progress value to set
     */
    public void setProgressValue(int progress) {
        try {
            SwingUtilities.invokeLater( new ProgressValueSetter(this, progress) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end setProgressValue() method
    
    
    
    
    
    
    /**
     * <p>Updates the <i>title</i>, <i>message</i> and <i>progress</i> attributes of the current animated progress dialog.</p>
     * <p>This method is only applicable to animated progress dialogs.</p>
     *
     * @param title the title for the dialog
     * @param messageItem the new message for the dialog
     * @param progress the progress value to set
     */
    public void updateTitleAndMessage(String title,String messageItem,int progress) {
        try {
            SwingUtilities.invokeLater( new DialogInfoSetter( this, title, messageItem, progress) );
        }//end try
        catch (Exception e) {
            if (debug) {
            	System.out.println("Unable to update dialog: " + e.getMessage());
            }//end if
        }//end catch
    }//end updateTitleAndMessage() method      
    
    // =================================================================================
    // =================================================================================
    
    
    
    
    
    
    /**
     * Displays the animated progress dialog, closing any previous one, and waits
     * until it is ready. The applet is disabled while the dialog is shown.
     *
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @param progress the initial progress value
     * @param cancelable true if the dialog can be cancelled by the user
     * @param bundle the resource bundle for the dialog
     */
    public void displayAnimatedProgressDialog(String title, String message, int progress, boolean cancelable, ResourceBundle bundle) {
        if (debug) {
            System.out.println("displayProgressDialog() called...");
        }//end if
        
        if (progressDialog != null) {
            if (debug) {
                System.out.println("close()'ing animatedBitStreamProgressDialog *before* re-instantiating it...");
            }//end if
            progressDialog.closeDialog(true);
        }//end if
        
        // Cleared before the new thread sets it in run(), so isProgressClosed reads true for that
        // short time.
        progressDialog = null;
        
        // disable the entire applet while the process runs
        setEnabled(false);
        
        // create instance of the animated progress dialog thread
        animationThread =
                new AnimatedProgressThread( this, this, title, message, progress, bundle);
        animationThread.setPriority(Thread.NORM_PRIORITY);
        animationThread.setCancelable( cancelable );
        
        if (debug) {
            System.out.println("calling SwingUtilities.invokeLater( threadedHeadlessAnimatedProgressDialog )...");
        }//end if
        
        // run() executes later on the event thread and sets progressDialog there; the wait below
        // depends on that.
        SwingUtilities.invokeLater(animationThread);
        
        if (debug) {
            System.out.println("calling SwingUtilities.invokeLater( threadedHeadlessAnimatedProgressDialog )... Done!");
        }//end if
        
        // wait until the dialog thread is ready before continuing processing...
        try {
            while( !animationThread.isReady() ) {
                if (debug) {
                    System.out.println("!threadedHeadlessAnimatedProgressDialog.isReady(), waiting 50ms...");
                }//end if
                // An interrupt ends the wait; the dialog may still appear afterwards when the
                // queued task runs.
                Thread.sleep( 50 );
            }//end while
        }//end try
        catch (InterruptedException e) {
            if (debug) {
                System.err.println( "InterruptedException in displayHeadlessAnimatedProgressDialog(): " + e.getMessage() );
            }//end if
        }//end catch
    }//end displayAnimatedProgressDialog() method
}//end VaultletApplet class
