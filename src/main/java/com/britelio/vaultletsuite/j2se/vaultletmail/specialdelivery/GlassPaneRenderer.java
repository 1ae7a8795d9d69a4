/*
 * Paints a translucent layer over the applet and fades it in from a background thread. While the
 * applet is loading, run() raises mAlpha toward 0.4 every 100 ms. Once mIsInitialized is set, it
 * resets mAlpha and mLastSize and raises mAlpha again to about 0.7. paintComponent reads the same
 * two values: before initialization it shows a flat ICE_BLUE fill, and afterwards the logo scaled
 * to the component, each under a NAVY border. The cached buffer is rebuilt only when the size
 * changes or mLastSize is cleared, and stopRendering ends either loop early.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class GlassPaneRenderer extends javax.swing.JComponent implements java.lang.Runnable
{
	long mStartTime = System.currentTimeMillis();
	/**
	 * Volatile so that a stopRendering call from another thread is seen by the fade loops in
	 * run(), which read it on every pass.
	 */
	volatile boolean isRunning = true;
	boolean mIsDebugEnabled = true;
	/**
	 * Cached picture at full opacity, either the flat fill or the scaled logo; the fade comes only
	 * from the composite applied when it is drawn.
	 */
	java.awt.image.BufferedImage mNoFadeImage;
	/**
	 * Opacity used when the cached buffer is composited; run() only raises it in 0.1 steps or
	 * resets it to zero, keeping it inside the 0 to 1 range AlphaComposite accepts.
	 */
	float mAlpha = 0.0f;
	/**
	 * Size the cached buffer was built for; null forces paintComponent to rebuild the buffer on
	 * its next call.
	 */
	java.awt.Dimension mLastSize;
	int mOffsetX = 0;
	int mOffsetY = 0;
	int mTextX = 0;
	int mTextY = 0;
	int mTextWidth = 0;
	int mTextHeight = 0;
	java.awt.Font mDebugFont = new java.awt.Font("Monospaced", java.awt.Font.BOLD, 12);
	int mFrameCounter = 0;
	int mIs3D = 1;
	int mDis3D = 0;
	int mDebugLineSpacing = 19;
	int mDebugLineHeight = 14;
	int mXRotationAmount = 0;
	int mYRotationAmount = 0;
	final SpecialDeliveryLiteJApplet mApplication;
	
	public GlassPaneRenderer(SpecialDeliveryLiteJApplet inApplication)
	{
		mApplication = inApplication;
	}
	
	public void run()
	{					
		if(mIsDebugEnabled){
			GlassPaneRenderer.this.mApplication.mLogger.logDebug("GlassPaneRenderer run() called...");
		}

		try
		{
			mAlpha = 0.0f;
			
			// Loading phase: exits as soon as the applet is initialized or stopRendering is
			// called; mAlpha rises 0.1 per 100 ms pass until about 0.4, after which passes only
			// wait.
			while(!GlassPaneRenderer.this.mApplication.mIsInitialized && (GlassPaneRenderer.this.isRunning))
			{
				if(GlassPaneRenderer.this.mAlpha < 0.4f)
				{
					GlassPaneRenderer.this.mAlpha += 0.1f;
					this.repaint();
				}
				
				// Checked again after the repaint so that a just-finished initialization skips the
				// 100 ms sleep.
				if(GlassPaneRenderer.this.mApplication.mIsInitialized)
				{
					break;
				}
								
				try { 
					Thread.sleep(100L); 
				}catch( java.lang.Exception exInterruption ){ 
					mApplication.mLogger.logDebug("Sleep exception [" + exInterruption.getMessage() + "]");
				}		
			}
			
			// Resetting mAlpha restarts the fade for the logo, and clearing mLastSize makes the
			// next paint rebuild the buffer, since the old one holds the plain fill at the same
			// size.
			mAlpha = 0.0f;
			mLastSize = null;
		
		
			// About seven 100 ms steps take mAlpha from 0 to 0.7, roughly 0.7 s, before the loop
			// breaks; the loop is skipped entirely if stopRendering was already called.
			while(GlassPaneRenderer.this.isRunning)
			{
				if(mAlpha < 0.7f)
				{
					mAlpha += 0.1f;
					
					this.repaint();
					
					try {
						Thread.sleep(100L);
					}catch( java.lang.Exception exInterruption ){
						mApplication.mLogger.logDebug("Sleep exception [" + exInterruption.getMessage() + "]");
					}
				
				}
				else
				{
					mApplication.mLogger.logDebug("Done fading in background image, exiting repaint loop");
					break;
				}
			}
			
			mApplication.mLogger.logDebug("Done fading in background placeholder and image");
			
		}catch(java.lang.Exception exception){
			mApplication.mLogger.logException(exception);
		}
	};
	
	/**
	 * Enable or disable debug logging of this renderer
	 * 
	 * @param inIsDebugEnabled
	 */	
	public void setDebugLogging(boolean inIsDebugEnabled){
		this.mIsDebugEnabled = inIsDebugEnabled;
	};
	
	/**
	 * Stops the fade animation loop
	 */
	public void stopRendering(){
		this.isRunning = false;
	};
	
	@Override
	public void paintComponent(java.awt.Graphics inGraphics){
		super.paintComponent(inGraphics);
		// Drawn on a copy, so the disposes below leave Swing's own context in use.
		inGraphics = inGraphics.create();
		
		java.awt.Graphics2D sImageGraphics = null;
		java.awt.Graphics2D componentGraphics = null;
				
		// The branch follows the applet's state on each paint, so the switch from fill to logo
		// happens on the first repaint after initialization.
		if(mApplication.mIsInitialized){
			
			// Rebuilding only on a size change keeps the scaled draw out of ordinary repaints; a
			// zero width or height would make the BufferedImage constructor throw.
			if(((mLastSize == null) || (!mLastSize.equals(this.getSize()))))
			{				
				mLastSize = this.getSize();
				
				if(mIsDebugEnabled){
					mApplication.mLogger.logDebug("background image being resized to [" + mLastSize + "]");
				}
				
				mNoFadeImage = new java.awt.image.BufferedImage(
					this.getWidth(), 
					this.getHeight(), 
					java.awt.image.BufferedImage.TYPE_INT_ARGB);
							
				sImageGraphics = (java.awt.Graphics2D) mNoFadeImage.getGraphics();	
									
				long startDrawTime = System.currentTimeMillis();
				
				// Maps the whole logo onto the whole buffer, so it is stretched without keeping
				// its aspect ratio: a 200x100 logo in a 400x400 pane is doubled across and
				// quadrupled down.
				sImageGraphics.drawImage(
					mApplication.mLogoImage,
					0,
					0,
					this.getWidth(),
					this.getHeight(),
					0,
					0,
					mApplication.mLogoImage.getWidth(),
					mApplication.mLogoImage.getHeight(),
					null
				);	
		
				mApplication.mLogger.logDebug(
					"Time to draw scaled image [" + 
					(System.currentTimeMillis() - startDrawTime) + "]"
				);
			}
			
			componentGraphics = (java.awt.Graphics2D) inGraphics;
					
			//Draw Background Image
			componentGraphics.setComposite(
				java.awt.AlphaComposite.getInstance(
						java.awt.AlphaComposite.SRC_OVER, 
						GlassPaneRenderer.this.mAlpha
					)
				);			
			
			componentGraphics.drawImage(mNoFadeImage, this.mTextX, this.mTextY, null);
			
			//Draw Outside Border
			componentGraphics.setComposite(
				java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 1.0f));
		
											
			//Draw outside flat edge of the window border
			componentGraphics.setColor(com.lannotia.vaultletsuite.SuiteConstants.NAVY);	
								
			// Two nested outlines one pixel apart form a border two pixels thick; the loading
			// state draws only the outer one.
			componentGraphics.drawRect(
				0, 
				0,
				this.getWidth() - 2,
				this.getHeight() - 2);	
						
			//Draw inside flat edge of the window border
			componentGraphics.drawRect(
				1, 
				1,
				this.getWidth() - 4,
				this.getHeight() - 4);											
						
		}else{
		
			// Loading state: the buffer is an opaque ICE_BLUE fill, so the visible tint comes
			// entirely from mAlpha when it is drawn.
			if(((mLastSize == null) || (!mLastSize.equals(this.getSize()))))
			{				
				mLastSize = this.getSize();
			
				mNoFadeImage = new java.awt.image.BufferedImage(
					this.getWidth(), 
					this.getHeight(), 
					java.awt.image.BufferedImage.TYPE_INT_ARGB);
		
				//Draw Background Image
				sImageGraphics = (java.awt.Graphics2D) mNoFadeImage.getGraphics();
				
				sImageGraphics.setComposite(
					java.awt.AlphaComposite.getInstance(
							java.awt.AlphaComposite.SRC_OVER, 
							1.0f
						)
					);
				
				sImageGraphics.setColor(com.lannotia.vaultletsuite.SuiteConstants.ICE_BLUE);	
				
				sImageGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
			}
			
		componentGraphics = (java.awt.Graphics2D) inGraphics;
				
			//Draw Background Image
			componentGraphics.setComposite(
				java.awt.AlphaComposite.getInstance(
						java.awt.AlphaComposite.SRC_OVER, 
						GlassPaneRenderer.this.mAlpha
					)
				);			
			
			componentGraphics.drawImage(mNoFadeImage, 0, 0, null);
					
			//Draw Outside Border
			componentGraphics.setComposite(
				java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 1.0f));
		
											
			//Draw outside flat edge of the window border
			componentGraphics.setColor(com.lannotia.vaultletsuite.SuiteConstants.NAVY);	
								
			componentGraphics.drawRect(
				0, 
				0,
				this.getWidth() - 2,
				this.getHeight() - 2);	
							
		}
		
		// componentGraphics is the same object as inGraphics, so this and the final dispose
		// release the copy made above, not the passed-in context.
		if((componentGraphics != null)){
			
			componentGraphics.dispose();
			
		}
		
		// sImageGraphics exists only on paints that rebuilt the buffer, hence the null check.
		if((sImageGraphics != null)){
			
			sImageGraphics.dispose();
			
		}
		
		inGraphics.dispose();
	}
}
