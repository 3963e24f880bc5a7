package uk.ac.obtero.relate.core;

import java.util.LinkedList;

/**
 * Thread-safe queue that hands messages from a producer (the serial connector,
 * the replay player) to a consumer (the event dispatcher).
 */
public class MessageQueue {

	private LinkedList messages = new LinkedList();

	public synchronized void add(Object message) {
		messages.addLast(message);
		notifyAll();
	}

	public synchronized boolean isEmpty() {
		return messages.isEmpty();
	}

	/**
	 * Returns when a message is queued or the time is up.
	 * 
	 * @param ms the longest wait in milliseconds
	 */
	public synchronized void waitForMessage(long ms) {
		if (messages.isEmpty()) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Takes all queued messages.
	 * 
	 * @return the messages in the order they came, or null if there are none
	 */
	public synchronized Object[] getAllMessages() {
		if (messages.isEmpty()) {
			return null;
		}
		Object[] result = messages.toArray();
		messages.clear();
		return result;
	}
}
