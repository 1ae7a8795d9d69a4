/*
 * Runnable that applies the width and height captured at construction to owner.dialog, then
 * validates it so its children are laid out at the new size.
 */
package com.lannotia.dialog;

class SizeUpdater implements Runnable {
	SizeUpdater(GrowablePromptThread owner, int width, int height) {
		this.owner = owner;
		this.width = width;
		this.height = height;
	}
  public void run() {
    if (DialogUtils.debug) System.out.println("setting size and position width ["+width+"] height ["+height+"]...");
    owner.dialog.setSize(width,height);
    owner.dialog.validate();
    if (DialogUtils.debug) System.out.println("setting size and position width ["+width+"] height ["+height+"]... Done!");
  }
	final int width;
	final int height;
	final GrowablePromptThread owner;
}
