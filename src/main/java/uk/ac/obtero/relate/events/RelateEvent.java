package uk.ac.obtero.relate.events;

import java.io.Serializable;

/**
 * An event reported by the relate device. Events are Serializable so that they
 * can be recorded to a file and replayed.
 */
public abstract class RelateEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private long timeStamp;

	protected RelateEvent() {
		timeStamp = System.currentTimeMillis();
	}

	/**
	 * @return the time the event was made, in milliseconds
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
}
