package ach;

/**
 * Brings the message box to top in a delayed way (in 0.3 sec).
 *
 */
final class DelayedFocusThread extends Thread {
    /** The message box */
    private OkBox okBox = null;
    /** The remaining delay in 0.05 sec intervals */
    private int delayTime = 6;

    /**
     * Creates a new DelayedFocusThread to register the given OkBox to be brought to top in 0.3
     * seconds.
     * @param okBox The message box that will be refocused.
     */
    public DelayedFocusThread(OkBox okBox) {
        this.okBox = okBox;
    }
    /**
     * Runs the countdown thread.
     */
    public final void run() {
        // 6 steps of 50 ms give about 0.3 s. An interrupt does not end the wait early, it only
        // shortens the current step.
        while (delayTime > 0)  {
            try  {
                sleep(50);
            } catch (InterruptedException ie) {
                // ignore exception
            }
            --delayTime;
        }
        // bring message box to top
        if (delayTime == 0)  {
            if (okBox != null)  {
                okBox.toFront();
            }
        }
    }
}
