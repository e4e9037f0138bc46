/**
 * Paces a loop to one frame per period and holds it while switched off: App's ticker stops with
 * pauseApp, and its pacer holds the loader while the licence dialog waits for an answer.
 */
class Options {
	protected final static long framePeriod = 50;

	protected boolean active = false;

	protected synchronized void setActive(boolean active) {
		this.active = active;
		notifyAll();
	}

	/**
	 * Sleeps out a frame period, plus extra milliseconds, then waits for as long as this is
	 * switched off.
	 */
	protected synchronized void waitFrame(long extra) {
		try {
			wait(framePeriod + extra);
			while (!active)
				wait();
		} catch (InterruptedException e) {}
	}
}
