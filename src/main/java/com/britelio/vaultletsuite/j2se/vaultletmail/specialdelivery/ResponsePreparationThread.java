/*
 * Runs a short progress sequence on its own thread before a reply is written. It clears the global
 * focus owner, posts a status entry, steps the progress to 100 and leaves focus in the applet's
 * editor text area.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

public class ResponsePreparationThread extends java.lang.Thread
{
	final SpecialDeliveryLiteJApplet mApplication;
	
	public ResponsePreparationThread(SpecialDeliveryLiteJApplet inApplication)
	{
		super();
		mApplication = inApplication;
	}
	
	@Override
	public void run()
	{
		try
		{			
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

            mApplication.addEntry(
					"Preparing to respond to message",
					"Preparing to respond to message",
					0,
					true);	
				
			// Ten 75 ms steps, about 0.75 s: even passes focus the editor, odd passes show the
			// progress editor, and progress goes 0, 10, up to 90.
			for(int x = 0;x < 10;x++)
			{
				if((x % 2) == 0){
					if(mApplication.mIsDebugMode){
						mApplication.mLogger.logDebug("Requesting focus for editor...");
					}
					mApplication.mEditorTextArea.requestFocusInWindow();
				}else{
					mApplication.showProgressEditor();
					if(mApplication.mIsDebugMode){
						mApplication.mLogger.logDebug("Requesting focus for progress editor...");
					}					
				}
				
				mApplication.setProgress(x * 10);
				
				try{
					sleep(75L);
				}catch(java.lang.Exception exSleep){};
				
			}
			
			mApplication.setProgress(100);
			
			try{
				sleep(100L);
			}catch(java.lang.Exception exSleep){};
			
			mApplication.mEditorTextArea.requestFocusInWindow();
				
		}catch(java.lang.Exception exUnknown){}
		finally
		{
			// Runs even after a silently swallowed exception, returning focus to the editor with
			// the caret at the start of any text.
			mApplication.restoreFocus();
			mApplication.mEditorTextArea.requestFocusInWindow();
			
			if(mApplication.mEditorTextArea.getText().length() > 0){
				mApplication.mEditorTextArea.setCaretPosition(0);
			}
		}
	}
	
}
