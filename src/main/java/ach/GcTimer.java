/*
 * Background thread that, once started, sleeps for the given milliseconds and then requests
 * garbage collection twice, repeating until shutDown clears the running flag.
 */
package ach;

public class GcTimer extends Thread {
	private	int  	interval = 5000;
	private volatile boolean running = false;

	public GcTimer(int interval) {
		this.interval = interval;
	}

	public void start() {
		if (!running) {
			running = true;
			super.start();
		}
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(interval);
				System.gc();
				System.gc();
			}
			catch (InterruptedException e) {
				Thread.yield();
			}
		}
	}

	public void shutDown() {
		running = false;
	}
} // GcTimer
