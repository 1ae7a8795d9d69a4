/*
 * Runs a once-per-second countdown for a TimedConfirmationDialog on its own thread. It reports
 * each remaining count, then, unless cancelled, clicks the focused Yes or No button or closes with
 * the owner's current choice.
 */
package com.lannotia.dialog;

public class CountdownThread extends Thread {
	private int secondsLeft;

	private boolean cancelled = false;
	final TimedConfirmationDialog owner;

	public CountdownThread(TimedConfirmationDialog owner, int seconds) {
		super();

		this.owner = owner;
		this.secondsLeft = seconds;
	}

	public void cancel() {
		this.cancelled = true;
	}

	@Override
	public void run() {
		try {
			// With seconds of 0 or less the loop is skipped and the default action fires at once.
			while ((!cancelled) && (secondsLeft > 0)) {
				sleep(1000);
				secondsLeft--;
				if (!cancelled) {
					owner.updateCountdownText(secondsLeft);
				}
			}
			if (!cancelled) {
				// Fire the default action
				if (owner.yesButton.isFocusOwner()) {
					owner.yesButton.doClick(250);
				} else if (owner.noButton.isFocusOwner()) {
					owner.noButton.doClick(250);
				} else {
					owner.closeWithChoice(owner.choice);
				}
			}
		} catch (InterruptedException ioe) {
			// Thread doesn't need to do anything but be quiet if
			// interrupted (cancelled)
		}
	}

}
