/*
 * STAND-IN for a network of relate dongles (the ultrasonic devices are not
 * rebuilt here). A plain program that plays a few dongles placed as a scenario
 * file says, and serves the serial protocol documented at the top of
 * core/SerialConnector on pseudo-terminals made with socat (apt-get install
 * socat).
 * <p>
 * Usage: <code>DongleNetwork &lt;scenario file&gt;</code>. Each scenario line is
 * one device:
 * 
 * <pre>
 *   &lt;id&gt; &lt;x&gt; &lt;y&gt; &lt;facing in degrees&gt; [user name] [port]
 * </pre>
 * 
 * x and y are in grid units (the grid draws 100 units as 10 cm); the port, a
 * path starting with '/', e.g. /dev/ttyUSB0, marks a dongle that a program
 * attaches to. Empty lines and lines starting with '#' are skipped.
 * <p>
 * For each port it starts <code>socat pty,link=PORT STDIO</code>: the
 * pseudo-terminal's program end is linked at PORT, where jSerialComm's port list
 * shows it, and socat relays the other end to this program. Then it:
 * <ul>
 * <li>answers <code>ID?</code> with <code>ID &lt;id&gt;</code> of that port's
 * dongle;</li>
 * <li>passes host info received on one port to every other port, at once and
 * again every few seconds;</li>
 * <li>announces, every few seconds, host info of its own for each device with a
 * user name and no port (IP left 0.0.0.0);</li>
 * <li>sends every second to each port one measurement for each ordered pair of
 * devices (relatum i, device j: distance i to j, angle
 * <code>xy[j].angleTo(xy[i])</code>, the facing being the coordinate's angle),
 * with 2 or 3 transducers.</li>
 * </ul>
 * Stop it with Ctrl-C or kill (SIGTERM); its socat processes end and remove
 * the links then.
 */
package uk.ac.obtero.relate.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import uk.ac.obtero.relate.model.RelativeCoordinate;

public class DongleNetwork {

	/** Seconds between two host info rounds. */
	private static final int HOSTINFO_PERIOD = 5;

	private static final int HOST_INFO_LENGTH = 51;

	/** A device of the scenario. */
	static class Dongle {
		int id;
		RelativeCoordinate position;
		String userName;
		String port;
		Process socat;
		/** Lines waiting to be written to the port; full means nobody reads. */
		BlockingQueue out = new ArrayBlockingQueue(500);
		/** The last host info the program on this port sent, as hex, or null. */
		volatile String hostInfo;
	}

	private List dongles = new ArrayList();

	private long start = System.currentTimeMillis();

	private Random random = new Random();

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: DongleNetwork <scenario file>");
			System.exit(2);
		}
		final DongleNetwork network = new DongleNetwork();
		network.read(args[0]);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				network.stopPorts();
			}
		});
		network.startPorts();
		network.loop();
	}

	private void read(String file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		int number = 0;
		while ((line = in.readLine()) != null) {
			number++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\s+");
			if (fields.length < 4) {
				throw new IOException(file + ":" + number
						+ ": expected <id> <x> <y> <facing> [user name] [port]");
			}
			Dongle d = new Dongle();
			d.id = Integer.parseInt(fields[0]);
			d.position = new RelativeCoordinate(Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), 1.0, d.id, 0);
			int last = fields.length;
			if (last > 4 && fields[last - 1].startsWith("/")) {
				d.port = fields[--last];
			}
			StringBuffer name = new StringBuffer();
			for (int i = 4; i < last; i++) {
				name.append(i > 4 ? " " : "").append(fields[i]);
			}
			d.userName = name.length() > 0 ? name.toString() : null;
			dongles.add(d);
		}
		in.close();
	}

	private void startPorts() throws Exception {
		for (int k = 0; k < dongles.size(); k++) {
			final Dongle d = (Dongle) dongles.get(k);
			if (d.port == null) {
				continue;
			}
			File link = new File(d.port);
			if (link.exists()) {
				System.err.println(d.port + " exists already: a real device, another"
						+ " stand-in, or the socat of a stand-in killed with -9 (end"
						+ " that socat); not serving it");
				System.exit(1);
			}
			// A dangling link left by a killed run.
			link.delete();
			try {
				d.socat = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link="
						+ d.port, "STDIO").redirectError(
						ProcessBuilder.Redirect.INHERIT).start();
			} catch (IOException e) {
				System.err.println("cannot start socat (apt-get install socat): "
						+ e.getMessage());
				System.exit(1);
			}
			for (int i = 0; i < 50 && !link.exists(); i++) {
				Thread.sleep(100);
			}
			if (!link.exists()) {
				System.err.println("socat made no " + d.port);
				System.exit(1);
			}
			new Thread("reader " + d.port) {
				public void run() {
					readPort(d);
				}
			}.start();
			new Thread("writer " + d.port) {
				public void run() {
					writePort(d);
				}
			}.start();
			System.out.println("dongle " + d.id + " served on " + d.port);
		}
	}

	private void stopPorts() {
		for (int k = 0; k < dongles.size(); k++) {
			Dongle d = (Dongle) dongles.get(k);
			if (d.socat != null) {
				d.socat.destroy();
			}
		}
	}

	/** Answers the id query and takes the host info of the program on the port. */
	private void readPort(Dongle d) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(d.socat
					.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields[0].equals("ID?")) {
					d.out.offer("ID " + d.id);
				} else if (fields[0].equals("HOSTINFO") && fields.length == 2
						&& fields[1].matches("[0-9a-fA-F]{" + 2 * HOST_INFO_LENGTH + "}")) {
					if (d.hostInfo == null) {
						System.out.println("host info from " + d.port);
					}
					d.hostInfo = fields[1];
					sendToOthers(d, "HOSTINFO " + fields[1]);
				} else {
					System.out.println(d.port + ": ignoring '" + line + "'");
				}
			}
		} catch (IOException e) {
			System.err.println(d.port + ": " + e.getMessage());
		}
	}

	private void writePort(Dongle d) {
		OutputStream out = d.socat.getOutputStream();
		try {
			while (true) {
				String line = (String) d.out.take();
				out.write((line + "\n").getBytes());
				out.flush();
			}
		} catch (Exception e) {
			System.err.println(d.port + ": " + e.getMessage());
		}
	}

	private void sendToOthers(Dongle from, String line) {
		for (int k = 0; k < dongles.size(); k++) {
			Dongle d = (Dongle) dongles.get(k);
			if (d != from && d.port != null) {
				d.out.offer(line);
			}
		}
	}

	/** Measurements every second, host info every HOSTINFO_PERIOD seconds. */
	private void loop() throws InterruptedException {
		for (int round = 0;; round++) {
			for (int i = 0; i < dongles.size(); i++) {
				Dongle relatum = (Dongle) dongles.get(i);
				for (int j = 0; j < dongles.size(); j++) {
					if (i == j) {
						continue;
					}
					Dongle device = (Dongle) dongles.get(j);
					int distance = relatum.position.distanceTo(device.position);
					int angle = device.position.angleTo(relatum.position);
					int time = (int) (System.currentTimeMillis() - start);
					for (int k = 0; k < dongles.size(); k++) {
						Dongle d = (Dongle) dongles.get(k);
						if (d.port != null) {
							d.out.offer("MEASUREMENT " + device.id + " " + relatum.id
									+ " " + distance + " " + angle + " "
									+ (2 + random.nextInt(2)) + " " + time);
						}
					}
				}
			}
			if (round % HOSTINFO_PERIOD == 0) {
				for (int k = 0; k < dongles.size(); k++) {
					Dongle d = (Dongle) dongles.get(k);
					if (d.port != null && d.hostInfo != null) {
						sendToOthers(d, "HOSTINFO " + d.hostInfo);
					} else if (d.port == null && d.userName != null) {
						sendToOthers(d, "HOSTINFO " + hostInfo(d));
					}
				}
			}
			Thread.sleep(1000);
		}
	}

	/**
	 * The 51-byte host info of a device without a program (layout at the top of
	 * core/Configuration): id, IP 0.0.0.0, user name, type laptop, machine
	 * name, side back.
	 */
	private static String hostInfo(Dongle d) {
		byte[] b = new byte[HOST_INFO_LENGTH];
		b[0] = (byte) d.id;
		byte[] name = d.userName.getBytes();
		System.arraycopy(name, 0, b, 9, Math.min(name.length, 20));
		byte[] machine = ("stand-in " + d.id).getBytes();
		System.arraycopy(machine, 0, b, 30, Math.min(machine.length, 20));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			hex.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return hex.toString();
	}
}
