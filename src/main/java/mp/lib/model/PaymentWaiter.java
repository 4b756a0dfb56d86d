/*
 * Coordinates the action thread and the completer through one monitor. The action side calls
 * suspend and resume around waits for the user and finish at its end, and each of these wakes
 * await, which then checks the finished flag and the time left.
 */
package mp.lib.model;

/**
 * Lets PaymentCompleter wait for the end of a processor's action thread. With a timeout set, the
 * wait gives up once the actions have been idle for that long; the time a blocking action spends
 * waiting for the user (between suspend and resume) does not count.
 */
public class PaymentWaiter {

	private long timeoutMillis;
	private boolean finished;
	/**
	 * A count rather than a flag, so nested suspends need as many resumes before the timeout
	 * counts again.
	 */
	private int suspended;
	private long lastActivity = System.currentTimeMillis();

	public synchronized void setTimeout( long timeoutMillis ) {
		this.timeoutMillis = timeoutMillis;
		lastActivity = System.currentTimeMillis();
	}

	public synchronized void suspend() {
		suspended++;
	}

	public synchronized void resume() {
		suspended--;
		// Resuming restarts the idle clock, so the full timeout is allowed again after each wait
		// for the user.
		lastActivity = System.currentTimeMillis();
		notifyAll();
	}

	public synchronized void finish() {
		finished = true;
		notifyAll();
	}

	/**
	 * Returns when the action thread has finished, or when the timeout has run out.
	 */
	public synchronized void await() throws InterruptedException {
		while ( !finished ) {
			// Example: with a 30000 ms timeout and the last activity 10 s ago, remaining is 20000;
			// await sleeps up to that long, then loops to check again.
			if ( timeoutMillis <= 0 || suspended > 0 ) {
				wait();
			} else {
				long remaining = lastActivity + timeoutMillis - System.currentTimeMillis();
				if ( remaining <= 0 ) {
					// Returning on timeout leaves finished false, and await itself gives no sign
					// of which case ended the wait.
					return;
				}
				wait( remaining );
			}
		}
	}
}
