/*
 * Key listener that passes every key press, unfiltered, to handleKey on the AnimatedProgressDialog
 * it was given.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AnimatedProgressKeyAdapter extends KeyAdapter {
	AnimatedProgressKeyAdapter(AnimatedProgressDialog owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.handleKey(e);
	}
	final AnimatedProgressDialog owner;
}
