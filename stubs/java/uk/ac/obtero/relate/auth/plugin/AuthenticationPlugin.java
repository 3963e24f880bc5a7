/*
 * STAND-IN for the authentication plugin, outside code that no registry serves. SecureCommunication
 * loads it by this class name and drives it by reflection. It runs a real key agreement
 * (Diffie-Hellman from javax.crypto, one exchange per round) with the same stand-in on the other
 * host over TCP, and reports the rounds, the outcome and the shared secret to the handler.
 */
package uk.ac.obtero.relate.auth.plugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.auth.ProgressEventHandler;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.DeviceException;
import uk.ac.obtero.relate.core.MeasurementManager;
import uk.ac.obtero.relate.core.SerialConnector;

/**
 * Authentication between two devices: the host that starts it connects to
 * the plugin of the remote host, names the device id it expects there, and
 * both run one Diffie-Hellman exchange per round. The shared secret is the
 * SHA-256 hash of all round secrets; both sides confirm it before success is
 * reported.
 */
public class AuthenticationPlugin {

	private static Logger logger = Logger.getLogger(AuthenticationPlugin.class);

	/** TCP port the plugin listens on and connects to. */
	public static final int PORT = 47310;

	/**
	 * System property that gives the local device id instead of asking the
	 * device at the serial port (for runs without a device).
	 */
	public static final String LOCAL_ID_PROPERTY = "relate.auth.localId";

	/**
	 * System property with the address the server listens on; all local
	 * addresses when not set.
	 */
	public static final String ADDRESS_PROPERTY = "relate.auth.address";

	private static final int MAGIC = 0x52415554;

	private static final int ACCEPTED = 0;

	private static final int REFUSED = 1;

	private static final int DH_KEY_SIZE = 2048;

	private static final int TIMEOUT = 10000;

	private String serialPort;

	private ProgressEventHandler handler;

	private int localId;

	private InetAddress address;

	private ServerSocket server;

	private Thread serverThread;

	private boolean busy = false;

	/**
	 * @param serialPort
	 *            port of the local device, which gives the local id
	 * @param mm
	 *            not used by the stand-in
	 * @param handler
	 *            receives progress, success and failure
	 * @param autologin
	 *            not used by the stand-in, which answers every request
	 */
	public AuthenticationPlugin(String serialPort, MeasurementManager mm,
			ProgressEventHandler handler, boolean autologin)
			throws DeviceException, IOException {
		this.serialPort = serialPort;
		this.handler = handler;
		String id = System.getProperty(LOCAL_ID_PROPERTY);
		if (id != null) {
			localId = Integer.parseInt(id);
		} else {
			localId = SerialConnector.getSerialConnector(serialPort,
					Configuration.DEVICE_TYPE_DONGLE).getLocalRelateId();
		}
		String addr = System.getProperty(ADDRESS_PROPERTY);
		if (addr != null) {
			address = InetAddress.getByName(addr);
		}
		logger.debug("authentication plugin for device " + localId + " at "
				+ serialPort);
	}

	/**
	 * Listens for authentications started by remote hosts.
	 */
	public void startServer() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		serverThread = new Thread(new Runnable() {
			public void run() {
				accept(server);
			}
		}, "authentication server");
		serverThread.setDaemon(true);
		serverThread.start();
	}

	/**
	 * Stops listening; the port is free again when this returns.
	 */
	public void stopServer() {
		if (server != null) {
			try {
				server.close();
				// the port is released only once the accept call has ended
				serverThread.join();
			} catch (IOException e) {
				logger.debug("closing server socket: " + e);
			} catch (InterruptedException e) {
				logger.debug("waiting for the server to end: " + e);
			}
		}
	}

	/**
	 * Starts an authentication with the plugin at remoteHost, whose device is
	 * expected to have the id remoteRelateId.
	 * 
	 * @return false if an authentication started here is still running
	 */
	public synchronized boolean startAuthentication(final String remoteHost,
			final int remoteRelateId, final int rounds) {
		if (busy) {
			return false;
		}
		busy = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					initiate(remoteHost, remoteRelateId, rounds);
				} finally {
					synchronized (AuthenticationPlugin.this) {
						busy = false;
					}
				}
			}
		}, "authentication with " + remoteHost);
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						respond(s);
					}
				}, "authentication from " + s.getInetAddress().getHostAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				logger.debug("authentication server ends: " + e);
			}
		}
	}

	/** The side that starts the authentication. */
	private void initiate(String remoteHost, int remoteId, int rounds) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(remoteHost, PORT), TIMEOUT);
		} catch (IOException e) {
			close(s);
			handler.failure(serialPort, remoteHost, remoteId, e,
					"Could not connect to " + remoteHost + ": " + e.getMessage());
			return;
		}
		try {
			s.setSoTimeout(TIMEOUT);
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(MAGIC);
			out.writeInt(localId);
			out.writeInt(remoteId);
			out.writeInt(rounds);
			out.flush();
			if (in.readInt() != ACCEPTED) {
				String reason = in.readUTF();
				close(s);
				handler.failure(serialPort, remoteHost, remoteId, null, reason);
				return;
			}
			remoteId = in.readInt();
			MessageDigest secret = MessageDigest.getInstance("SHA-256");
			for (int i = 1; i <= rounds; i++) {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
				gen.initialize(DH_KEY_SIZE);
				KeyPair own = gen.generateKeyPair();
				writeKey(out, own.getPublic());
				secret.update(agree(own, readKey(in)));
				handler.progress(serialPort, remoteHost, remoteId, i, rounds,
						"round " + i + " of " + rounds);
			}
			finish(s, in, out, secret.digest(), remoteHost, remoteId, rounds);
		} catch (Exception e) {
			close(s);
			handler.failure(serialPort, remoteHost, remoteId, e,
					"Authentication with " + remoteHost + " failed: " + e);
		}
	}

	/** The side that answers an authentication started remotely. */
	private void respond(Socket s) {
		String remoteHost = s.getInetAddress().getHostAddress();
		int remoteId = -1;
		try {
			s.setSoTimeout(TIMEOUT);
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			if (in.readInt() != MAGIC) {
				throw new IOException("not an authentication request");
			}
			remoteId = in.readInt();
			int expectedId = in.readInt();
			int rounds = in.readInt();
			// ids travel as one byte elsewhere, so only the low 8 bits are compared
			if ((expectedId & 0xff) != (localId & 0xff)) {
				String reason = "Remote id " + expectedId
						+ " does not match, the device there has id " + localId;
				out.writeInt(REFUSED);
				out.writeUTF(reason);
				out.flush();
				close(s);
				handler.failure(serialPort, remoteHost, remoteId, null, reason);
				return;
			}
			out.writeInt(ACCEPTED);
			out.writeInt(localId);
			out.flush();
			MessageDigest secret = MessageDigest.getInstance("SHA-256");
			for (int i = 1; i <= rounds; i++) {
				PublicKey other = readKey(in);
				KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
				gen.initialize(((DHPublicKey) other).getParams());
				KeyPair own = gen.generateKeyPair();
				writeKey(out, own.getPublic());
				secret.update(agree(own, other));
				handler.progress(serialPort, remoteHost, remoteId, i, rounds,
						"round " + i + " of " + rounds);
			}
			finish(s, in, out, secret.digest(), remoteHost, remoteId, rounds);
		} catch (Exception e) {
			close(s);
			handler.failure(serialPort, remoteHost, remoteId, e,
					"Authentication from " + remoteHost + " failed: " + e);
		}
	}

	/** Both sides send the hash of their secret and compare. */
	private void finish(Socket s, DataInputStream in, DataOutputStream out,
			byte[] secret, String remoteHost, int remoteId, int rounds)
			throws Exception {
		byte[] check = MessageDigest.getInstance("SHA-256").digest(secret);
		out.writeInt(check.length);
		out.write(check);
		out.flush();
		byte[] otherCheck = new byte[in.readInt()];
		in.readFully(otherCheck);
		if (!Arrays.equals(check, otherCheck)) {
			close(s);
			handler.failure(serialPort, remoteHost, remoteId, null,
					"The shared secrets differ");
			return;
		}
		s.setSoTimeout(0);
		handler.success(serialPort, remoteHost, remoteId, (byte) rounds,
				secret, s);
	}

	private byte[] agree(KeyPair own, PublicKey other) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance("DH");
		ka.init(own.getPrivate());
		ka.doPhase(other, true);
		return ka.generateSecret();
	}

	private void writeKey(DataOutputStream out, PublicKey key)
			throws IOException {
		byte[] encoded = key.getEncoded();
		out.writeInt(encoded.length);
		out.write(encoded);
		out.flush();
	}

	private PublicKey readKey(DataInputStream in) throws Exception {
		byte[] encoded = new byte[in.readInt()];
		in.readFully(encoded);
		return KeyFactory.getInstance("DH").generatePublic(
				new X509EncodedKeySpec(encoded));
	}

	private void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			logger.debug("closing socket: " + e);
		}
	}
}
