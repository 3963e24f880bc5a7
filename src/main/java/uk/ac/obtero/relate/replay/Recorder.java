package uk.ac.obtero.relate.replay;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.MessageQueue;

/**
 * Records the relate events that reach its queue into a file, one serialized
 * event after the other, for the Player to replay. The writing runs on its own
 * thread from start() until stop().
 */
public class Recorder implements Runnable {

	private static Logger logger = Logger.getLogger(Recorder.class);

	private String fileName;

	private MessageQueue events;

	private ObjectOutputStream out;

	private Thread thread;

	private volatile boolean recording = false;

	public Recorder() {
		// The queue may stay registered with the connector between recordings, so it keeps
		// events only while recording and nothing piles up in the meantime.
		events = new MessageQueue() {
			public void add(Object message) {
				if (recording) {
					super.add(message);
				}
			}
		};
	}

	public void setFile(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the queue whose events are written to the file while recording
	 */
	public MessageQueue getEventQueue() {
		return events;
	}

	/**
	 * Opens the file, replacing what it held, and starts writing the events
	 * that reach the queue from now on.
	 * 
	 * @throws IOException if the file can't be written
	 */
	public void start() throws IOException {
		out = new ObjectOutputStream(new BufferedOutputStream(
				new FileOutputStream(fileName)));
		out.flush();
		// Events left over from an earlier recording are dropped.
		events.getAllMessages();
		recording = true;
		thread = new Thread(this);
		// A recording left running does not keep the program alive; each batch is flushed.
		thread.setDaemon(true);
		thread.start();
		logger.info("recording to " + fileName);
	}

	/**
	 * Writes the events still queued, closes the file and returns when done. Does
	 * nothing if not recording.
	 */
	public void stop() {
		recording = false;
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
		try {
			while (recording) {
				events.waitForMessage(500);
				write(events.getAllMessages());
			}
			write(events.getAllMessages());
		} catch (IOException e) {
			logger.error("couldn't write events to " + fileName, e);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				logger.warn("couldn't close " + fileName, e);
			}
		}
		logger.info("recording to " + fileName + " ended");
	}

	private void write(Object[] messages) throws IOException {
		if (messages == null) {
			return;
		}
		for (int i = 0; i < messages.length; i++) {
			out.writeObject(messages[i]);
		}
		// Forgets the written objects, so a long recording does not hold them all and an
		// object sent again is written with its current state.
		out.reset();
		out.flush();
	}
}
