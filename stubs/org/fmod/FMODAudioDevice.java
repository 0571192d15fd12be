/* Stand-in for FMOD's audio device: no sound, it only keeps whether it runs and prints each call to stderr. */
package org.fmod;

public class FMODAudioDevice {

	private boolean running;

	public synchronized void start() {
		System.err.println("FMODAudioDevice: start()");
		running = true;
	}

	public synchronized void stop() {
		System.err.println("FMODAudioDevice: stop()");
		running = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}
}
