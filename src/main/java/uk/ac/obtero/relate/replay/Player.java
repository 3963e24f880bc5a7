package uk.ac.obtero.relate.replay;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.MessageQueue;
import uk.ac.obtero.relate.events.RelateEvent;

/**
 * Replays a file written by the Recorder: puts its events on the registered
 * queues, spaced in time as they were recorded. The replay runs on its own
 * thread from start() until the file ends or stop().
 */
public class Player implements Runnable {

	private static Logger logger = Logger.getLogger(Player.class);

	private String fileName;

	private Vector eventQueues = new Vector();

	private ObjectInputStream in;

	/** the event read but not yet replayed, null at the end of the file */
	private RelateEvent next;

	private Thread thread;

	private volatile boolean playing = false;

	public void setFile(String fileName) {
		this.fileName = fileName;
	}

	public void registerEventQueue(MessageQueue eventQueue) {
		if (!eventQueues.contains(eventQueue)) {
			eventQueues.add(eventQueue);
		}
	}

	public boolean unregisterEventQueue(MessageQueue eventQueue) {
		return eventQueues.remove(eventQueue);
	}

	/**
	 * Opens the file and reads its first event here, so that a file that is no
	 * recording fails at once, then replays the events on a thread.
	 * 
	 * @throws IOException if the file can't be read or is not a recording
	 * @throws ClassNotFoundException if the file holds a class unknown here
	 */
	public void start() throws IOException, ClassNotFoundException {
		FileInputStream file = new FileInputStream(fileName);
		try {
			in = new ObjectInputStream(new BufferedInputStream(file));
			next = readEvent();
		} catch (IOException e) {
			file.close();
			throw e;
		} catch (ClassNotFoundException e) {
			file.close();
			throw e;
		}
		playing = true;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
		logger.info("playing " + fileName);
	}

	/**
	 * Ends the replay and returns when its thread is done. Does nothing if not
	 * playing.
	 */
	public void stop() {
		playing = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public void run() {
		long startTime = System.currentTimeMillis();
		long firstTime = next != null ? next.getTimeStamp() : 0;
		try {
			while (playing && next != null) {
				// Each event is due at its recorded distance from the first one.
				long wait = startTime + next.getTimeStamp() - firstTime
						- System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				Object[] queues = eventQueues.toArray();
				for (int i = 0; i < queues.length; i++) {
					((MessageQueue) queues[i]).add(next);
				}
				next = readEvent();
			}
		} catch (InterruptedException e) {
			// stop() was called
		} catch (IOException e) {
			logger.error("couldn't read events from " + fileName, e);
		} catch (ClassNotFoundException e) {
			logger.error("unknown event class in " + fileName, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.warn("couldn't close " + fileName, e);
			}
		}
		logger.info("playing " + fileName + " ended");
	}

	/**
	 * @return the next event of the file, or null at its end
	 */
	private RelateEvent readEvent() throws IOException, ClassNotFoundException {
		Object event;
		try {
			event = in.readObject();
		} catch (EOFException e) {
			return null;
		}
		if (!(event instanceof RelateEvent)) {
			throw new StreamCorruptedException(fileName
					+ " is not a recording of relate events");
		}
		return (RelateEvent) event;
	}
}
