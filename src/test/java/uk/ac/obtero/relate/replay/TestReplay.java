/*
 * Records MeasurementEvents into a temporary file with a Recorder and plays them back onto a
 * MessageQueue with a Player, checking their order, time stamps and the spacing between arrivals.
 * A second test checks that a file that is not a recording is refused in start. setUp creates the
 * file and tearDown deletes it.
 */
package uk.ac.obtero.relate.replay;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;
import uk.ac.obtero.relate.core.Measurement;
import uk.ac.obtero.relate.core.MessageQueue;
import uk.ac.obtero.relate.events.MeasurementEvent;

public class TestReplay extends TestCase {

	private File file;

	protected void setUp() throws Exception {
		file = File.createTempFile("replay", ".dat");
	}

	protected void tearDown() {
		file.delete();
	}

	/**
	 * Records three events 300 ms apart; an event queued before start() is not
	 * recorded. Playing puts them on the registered queue in order and with
	 * their spacing.
	 */
	public void testRecordAndPlay() throws Exception {
		Recorder recorder = new Recorder();
		recorder.setFile(file.getPath());
		// Queued before start with a device id of 9; the count of three played events checks that
		// it is left out.
		recorder.getEventQueue().add(
				new MeasurementEvent(new Measurement(9, 9, 100, 0)));
		recorder.start();
		MeasurementEvent[] recorded = new MeasurementEvent[3];
		for (int i = 0; i < recorded.length; i++) {
			recorded[i] = new MeasurementEvent(new Measurement(1, 2 + i,
					100 + i, 0));
			recorder.getEventQueue().add(recorded[i]);
			Thread.sleep(300);
		}
		recorder.stop();

		Player player = new Player();
		player.setFile(file.getPath());
		MessageQueue queue = new MessageQueue();
		player.registerEventQueue(queue);
		player.start();
		ArrayList played = new ArrayList();
		ArrayList arrived = new ArrayList();
		long end = System.currentTimeMillis() + 3000;
		// Drains the queue for up to 3 s and notes when each message arrives, so the gaps can be
		// compared with the recorded ones.
		while (played.size() < 3 && System.currentTimeMillis() < end) {
			queue.waitForMessage(20);
			Object[] messages = queue.getAllMessages();
			for (int i = 0; messages != null && i < messages.length; i++) {
				played.add(messages[i]);
				arrived.add(Long.valueOf(System.currentTimeMillis()));
			}
		}
		player.stop();

		// An event queued before start() would have been played first.
		assertEquals(3, played.size());
		for (int i = 0; i < recorded.length; i++) {
			MeasurementEvent event = (MeasurementEvent) played.get(i);
			assertEquals(recorded[i].getTimeStamp(), event.getTimeStamp());
			assertEquals(2 + i, event.getMeasurement().getDeviceId());
		}
		for (int i = 1; i < recorded.length; i++) {
			long gap = ((Long) arrived.get(i)).longValue()
					- ((Long) arrived.get(i - 1)).longValue();
			long recordedGap = recorded[i].getTimeStamp()
					- recorded[i - 1].getTimeStamp();
			// Each arrival gap must match its time-stamp gap within 150 ms; with events queued
			// about 300 ms apart, an arrival gap between about 150 and 450 ms passes.
			assertTrue("gap " + gap + " for " + recordedGap,
					Math.abs(gap - recordedGap) < 150);
		}
	}

	/**
	 * A file that is no recording fails in start(), not later on the thread.
	 */
	public void testNoRecording() throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write("not a recording\n");
		writer.close();
		Player player = new Player();
		player.setFile(file.getPath());
		try {
			// Only an IOException thrown by start passes; a start that returns reaches fail.
			player.start();
			fail("started on a text file");
		} catch (IOException e) {
		}
	}
}
