/*
 * Tests SerialConnector against a socat pseudo-terminal, with the test playing the dongle. setUp
 * makes a fresh temporary directory, starts socat with a pty linked inside it and waits up to 5
 * seconds for the link to appear. The test writes dongle lines to socat's standard input and reads
 * what the connector sends from socat's standard output. tearDown ends socat and deletes the
 * directory. socat must be on the path.
 */
package uk.ac.obtero.relate.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

import junit.framework.TestCase;
import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.events.MeasurementEvent;

/**
 * Talks to SerialConnector over a pseudo-terminal made by socat; the test
 * plays the dongle on socat's other side.
 */
public class TestSerialConnector extends TestCase {

	private Process socat;
	private String port;
	private OutputStream toConnector;
	private BufferedReader fromConnector;

	protected void setUp() throws Exception {
		// createTempFile reserves a unique name; deleting that file and making a directory under
		// the name gives an empty directory for the link.
		File dir = File.createTempFile("relate-serial", "");
		dir.delete();
		dir.mkdir();
		port = dir + "/dongle";
		// raw and echo=0 stop the pty from echoing or changing bytes, so lines pass unchanged in
		// both directions.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"STDIO").start();
		toConnector = socat.getOutputStream();
		fromConnector = new BufferedReader(new InputStreamReader(socat
				.getInputStream()));
		for (int i = 0; i < 50 && !new File(port).exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue("socat made no " + port, new File(port).exists());
	}

	protected void tearDown() throws Exception {
		socat.destroy();
		socat.waitFor();
		new File(port).getParentFile().delete();
	}

	/**
	 * Each line ends with a newline and is flushed, so the connector sees it at once.
	 */
	private void send(String line) throws Exception {
		toConnector.write((line + "\n").getBytes());
		toConnector.flush();
	}

	public void testEventsAndHostInfo() throws Exception {
		// The dongle side: answer the id query.
		new Thread() {
			public void run() {
				try {
					if (fromConnector.readLine().equals("ID?")) {
						send("ID 7");
					}
				} catch (Exception e) {
				}
			}
		}.start();
		SerialConnector connector = SerialConnector.getSerialConnector(port,
				Configuration.DEVICE_TYPE_DONGLE);
		try {
			assertEquals(7, connector.getLocalRelateId());
			// Asking again for the same port gives back the same connector instead of opening the
			// port a second time.
			assertSame(connector, SerialConnector.getSerialConnector(port,
					Configuration.DEVICE_TYPE_DONGLE));
			MessageQueue queue = new MessageQueue();
			connector.registerEventQueue(queue);
			// The second registration of the same queue must not double the delivery.
			connector.registerEventQueue(queue);

			// A configuration built from zeroed host-info bytes, given device id 3 and user Ann;
			// its host-info bytes are what the fake dongle sends.
			Configuration other = new Configuration(new byte[51]);
			other.setDeviceId((byte) 3);
			other.setUserName("Ann");
			byte[] info = other.getHostInfo();
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < info.length; i++) {
				// Two lowercase hex digits per byte: OR with 0x100 always gives three digits, e.g.
				// 0x0a becomes 10a, and substring(1) keeps 0a.
				hex.append(Integer.toHexString((info[i] & 0xff) | 0x100)
						.substring(1));
			}
			// Per the assertions below, the fields are device id 3, relatum id 7, distance 250,
			// angle 90, 2 transducers and relate time 1234.
			send("MEASUREMENT 3 7 250 90 2 1234");
			send("HOSTINFO " + hex);

			java.util.List events = new java.util.ArrayList();
			long end = System.currentTimeMillis() + 5000;
			// Collects queued events for up to 5 seconds or until two have arrived.
			while (events.size() < 2 && System.currentTimeMillis() < end) {
				queue.waitForMessage(200);
				Object[] got = queue.getAllMessages();
				for (int i = 0; got != null && i < got.length; i++) {
					events.add(got[i]);
				}
			}
			// Registered twice, yet each event comes once: measurement, then host info.
			assertEquals(2, events.size());
			Measurement m = ((MeasurementEvent) events.get(0)).getMeasurement();
			assertEquals(3, m.getDeviceId());
			assertEquals(7, m.getRelatumId());
			assertEquals(250, m.getDistance());
			assertEquals(90, m.getAngle());
			assertEquals(2, m.getTransducers());
			assertEquals(1234, m.getRelateTime());
			Configuration heard = ((DeviceInformationEvent) events.get(1))
					.getConfig();
			assertEquals(3, heard.getLocalDeviceId());
			assertEquals("Ann", heard.getUserName());

			// Host info goes to the dongle in the same form.
			connector.setHostInfo(info);
			assertEquals("HOSTINFO " + hex, fromConnector.readLine());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the connector running.
			connector.stop();
		}
	}

	/**
	 * Without a responder thread nothing answers the id query, and a path with no device behind it
	 * fails too; both must give a DeviceException.
	 */
	public void testNoAnswerIsDeviceException() throws Exception {
		try {
			SerialConnector.getSerialConnector(port,
					Configuration.DEVICE_TYPE_DONGLE);
			fail("a silent device must give a DeviceException");
		} catch (DeviceException e) {
		}
		try {
			SerialConnector.getSerialConnector(port + "-missing",
					Configuration.DEVICE_TYPE_DONGLE);
			fail("a missing port must give a DeviceException");
		} catch (DeviceException e) {
		}
	}
}
