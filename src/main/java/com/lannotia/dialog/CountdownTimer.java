/*
 * Counts down on its own thread, one second per step, passing each remaining value to the owning
 * TimedMessageDialog and closing that dialog at zero unless cancel was called first.
 */
package com.lannotia.dialog;

public class CountdownTimer extends Thread {
    private int secondsLeft = 0;
    private boolean cancelled = false;
    
    final TimedMessageDialog owner;

    public CountdownTimer(TimedMessageDialog owner, int secondsLeft) {
        super();
        this.owner = owner;
        this.secondsLeft = secondsLeft;
    }

    public void cancel() {
        cancelled = true;
    }    
    
    public void run() {
        try {
            // While not cancelled and secondsLeft is greater than zero...
            while ((!cancelled) && (secondsLeft > 0)) {
                sleep(1000);
                secondsLeft--;
                if (!cancelled) {
                    owner.updateCountdown(secondsLeft);
                }
            }

            // Starting at 3, the owner sees 2, 1 and 0 about a second apart before the close; a
            // start of 0 or less skips the loop and closes at once.
            if (!cancelled) {
                // Close dialog
                if (owner.closeButton.isFocusOwner()) {
                    owner.closeButton.doClick(250);
                } else {
                    owner.closeDialog(true);
                }
            }
        } catch (InterruptedException e) {
            // Do nothing here
        }
    }
}
