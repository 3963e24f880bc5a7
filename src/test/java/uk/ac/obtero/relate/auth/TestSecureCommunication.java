/*
 * Runs one authentication between two SecureCommunication instances in the same process and checks
 * that both sides report success, each other's id, the requested round count and the same shared
 * secret. create() sets the two relate.auth properties to one side's id and address right before
 * building and starting that side, so the two instances get different values. tearDown stops both
 * servers and clears the properties. Each side has its own Handler, which collects the callback
 * results under its lock for the test thread to wait on.
 */
package uk.ac.obtero.relate.auth;

import java.net.Socket;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Two instances of the authentication plugin on loopback: device 1 listens on
 * 127.0.0.1, device 2 on 127.0.0.2.
 */
public class TestSecureCommunication extends TestCase {

	/**
	 * success and failure both set done and wake waitDone; progress only keeps the latest round
	 * number.
	 */
	private static class Handler implements ProgressEventHandler {
		int rounds = 0;
		int remoteId = -1;
		byte[] secret = null;
		String failure = null;
		Exception exception = null;
		boolean done = false;

		public synchronized void success(String serialPort, String remoteHost,
				int remoteRelateId, byte numRounds, byte[] sharedSecret,
				Socket toRemote) {
			// The test has no use for the socket to the peer, so it is closed at once and a close
			// error is ignored.
			try {
				toRemote.close();
			} catch (java.io.IOException e) {
			}
			remoteId = remoteRelateId;
			secret = sharedSecret;
			done = true;
			notifyAll();
		}

		public synchronized void failure(String serialPort, String remoteHost,
				int remoteRelateId, Exception e, String msg) {
			failure = msg;
			exception = e;
			done = true;
			notifyAll();
		}

		public synchronized void progress(String serialPort, String remoteHost,
				int remoteRelateId, int cur, int max, String msg) {
			rounds = cur;
		}

		synchronized void waitDone() throws InterruptedException {
			// Waits at most about 20 seconds, checking every half second, and returns even without
			// a result; remoteId then stays -1, so the id assertions fail.
			long end = System.currentTimeMillis() + 20000;
			while (!done && System.currentTimeMillis() < end) {
				wait(500);
			}
		}
	}

	private Handler h1, h2;

	private SecureCommunication sc1, sc2;

	private SecureCommunication create(int id, String address, Handler h)
			throws Exception {
		System.setProperty("relate.auth.localId", "" + id);
		System.setProperty("relate.auth.address", address);
		SecureCommunication sc = new SecureCommunication("port" + id, null, h,
				false);
		sc.startServer();
		return sc;
	}

	protected void setUp() throws Exception {
		h1 = new Handler();
		h2 = new Handler();
		sc1 = create(1, "127.0.0.1", h1);
		sc2 = create(2, "127.0.0.2", h2);
	}

	protected void tearDown() {
		sc1.stopServer();
		sc2.stopServer();
		System.clearProperty("relate.auth.localId");
		System.clearProperty("relate.auth.address");
	}

	public void testAuthenticationSucceedsOnBothSides() throws Exception {
		assertTrue(SecureCommunication.isAvailable());
		assertTrue(sc1.startAuthenticationWith("127.0.0.2", 2, 3));
		h1.waitDone();
		h2.waitDone();
		assertNull(h1.failure);
		assertNull(h2.failure);
		assertEquals(2, h1.remoteId);
		assertEquals(1, h2.remoteId);
		// rounds holds the cur of the last progress call, so 3 means the last report was for round
		// 3.
		assertEquals(3, h1.rounds);
		assertEquals(3, h2.rounds);
		assertTrue(Arrays.equals(h1.secret, h2.secret));
	}
}
