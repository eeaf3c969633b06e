package ach;

import java.awt.Event;

/**
 * Thread for firing a button's event after some time.
 *
 */
final class ButtonTimer extends Thread {
    /** The button for which the event will be fired. */
    private IconButton button = null;
    /** The delay time in 0.05 sec intervals before the button is fired */
    private int delay = 20;
	/** Indicates whether the thread is still running */
	private boolean running = false;

    /**
     * Creates a new ButtonTimer to register the given IconButton to be pressed in a given time.
     * @param button The button that will be fired after the start of the timer.
     */
    public ButtonTimer(IconButton button) {
        this.button = button;
    }
	/**
	 * Starts the countdown thread. After the specified time the button of this
	 * button timer will be fired.
	 * 
	 * @param delay
	 *          the number of 0.05 sec intervals to wait
	 */
	public final void startWithDelay( int delay ) {
		this.delay = delay;
		// A Thread can be started only once. While it runs, a new call just resets the remaining
		// delay.
		if( !running ) {
			super.start();
		}
	}
    /**
     * Runs the countdown thread.
     */
    public final void run() {
    	running = true;
        while (delay > 0)  {
            try  {
                sleep(50);
            } catch (InterruptedException ie) {
                // ignore exception
            }
            // The countdown is 20 steps of 50 ms by default, about 1 s. cancel() sets -1, so the
            // loop ends and no event is posted.
            --delay;
        }
		// running is cleared before posting. Restarting the finished thread afterwards would throw
		// IllegalThreadStateException.
		running = false;
        // post the timer event to the button
        if (delay == 0)  {
            if (button != null)  {
                // 99996 is the timer event id the button must handle.
                button.postEvent(new Event(button, 99996, null));
            }
        }
    }

	public final void cancel() {
		delay = -1;
	}
}
