package uk.ac.obtero.relate.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import junit.framework.TestCase;

public class TestConfiguration extends TestCase {

	/**
	 * Without a port the constructor prompts on the console; at the end of its input it returns
	 * with no port.
	 */
	public void testPortPromptAtEndOfInput() throws Exception {
		// the prompt lists this machine's serial ports, and there is no prompt without one
		if (Configuration.getDevicePorts() == null) {
			return;
		}
		final Configuration[] result = new Configuration[1];
		Thread thread = new Thread() {
			public void run() {
				result[0] = new Configuration();
			}
		};
		thread.setDaemon(true);
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			thread.start();
			thread.join(10000);
		} finally {
			System.setIn(in);
		}
		assertNotNull("the constructor should return", result[0]);
		assertNull(result[0].getPort());
	}
}
