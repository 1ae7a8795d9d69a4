/*
 * Watches the applet's mDecryptionRequested flag on its own thread and presses the decrypt button
 * whenever the flag is set, stopping once mIsRunning turns false.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

public class PollerThread extends java.lang.Thread
{
	final SpecialDeliveryLiteJApplet mApplication;
				
	public PollerThread(SpecialDeliveryLiteJApplet inApplication)
	{
		super();
		mApplication = inApplication;
	}

	@Override
	public void run()
	{
		long delay = 250L;
		
		while(mApplication.mIsRunning)
		{
			try
			{
				// After a click the flag is cleared and the loop repeats at once without sleeping;
				// while no request is pending, each pass sleeps 250 ms.
				if((mApplication.mIsRunning) && (mApplication.mDecryptionRequested))
				{
					if(mApplication.mIsDebugMode){
						System.out.println("encryptionRequested [" + mApplication.mDecryptionRequested + "] && isRunning [" + mApplication.mIsRunning + "]");
					}
					
					mApplication.mDecryptButton.doClick();
					
					mApplication.mDecryptionRequested = false;
					
					continue;
				}
				else if(mApplication.mIsRunning)
				{
					sleep(delay);
					
					continue;
				}
				
				if(mApplication.mIsDebugMode){
					System.out.println("Viewer isRunning [" + mApplication.mIsRunning + "], exiting...");
				}
				
				break;
			
			}catch(java.lang.Exception exUnknown){
				// Errors, including an interrupted sleep, are logged only while still running, and
				// the loop then carries on.
				if(mApplication.mIsRunning){
					mApplication.mLogger.logError("Exception in threadedPoller", exUnknown);
				}
			}
		}
	}
}
