package uk.ac.obtero.relate.core;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.events.MeasurementEvent;
import uk.ac.obtero.relate.events.RelateEvent;

/**
 * The link to the relate device (dongle) attached to a serial port. There is
 * one connector per port; a reader thread turns what the dongle reports into
 * events and hands each event to every registered MessageQueue.
 * <p>
 * Protocol: plain ASCII text lines ending in '\n' (a '\r' before it is
 * ignored), 115200 baud, 8 data bits, no parity, one stop bit.
 * 
 * <pre>
 * host to dongle:
 *   ID?                the id query
 *   HOSTINFO &lt;hex&gt;     the 51-byte host info of this host (layout at the top of
 *                      Configuration) as 102 hex digits; the dongle passes it on
 *                      to the other dongles
 * dongle to host:
 *   ID &lt;n&gt;             the id of the attached dongle (0..254), the answer to ID?
 *   HOSTINFO &lt;hex&gt;     the host info of another device, as above
 *   MEASUREMENT &lt;deviceId&gt; &lt;relatumId&gt; &lt;distance&gt; &lt;angle&gt; &lt;transducers&gt; &lt;relateTime&gt;
 *                      one measurement, all fields decimal integers
 * </pre>
 * 
 * Other lines are logged and ignored. A MEASUREMENT becomes a MeasurementEvent
 * whose Measurement is stamped with the time the line arrived; a HOSTINFO
 * becomes a DeviceInformationEvent with <code>new Configuration(bytes)</code>.
 */
public class SerialConnector implements Runnable {

	private static Logger logger = Logger.getLogger(SerialConnector.class);

	/** The open connectors, keyed by port name. */
	private static Hashtable connectors = new Hashtable();

	/** How long the dongle has to answer the id query, in milliseconds. */
	private static final int ID_TIMEOUT = 3000;

	private static final int BAUD_RATE = 115200;

	private String port;

	private SerialPort serialPort;

	private int localRelateId = -1;

	private LinkedList eventQueues = new LinkedList();

	private volatile boolean running;

	/**
	 * Gives the connector of a port, opening the port on the first call.
	 * 
	 * @param port the serial port the dongle is attached to, e.g. /dev/ttyUSB0
	 * @param deviceType Configuration.DEVICE_TYPE_DONGLE or DEVICE_TYPE_BRICK
	 * @throws DeviceException if the port can't be opened or the dongle doesn't
	 *         answer the id query
	 */
	public static synchronized SerialConnector getSerialConnector(String port,
			int deviceType) throws DeviceException {
		if (port == null) {
			throw new DeviceException("no serial port given");
		}
		SerialConnector connector = (SerialConnector) connectors.get(port);
		if (connector == null) {
			connector = new SerialConnector(port, deviceType);
			connectors.put(port, connector);
		}
		return connector;
	}

	/**
	 * @return the system paths of this machine's serial ports, or null if there
	 *         are none
	 */
	public static String[] getPorts() {
		SerialPort[] ports = SerialPort.getCommPorts();
		if (ports.length == 0) {
			return null;
		}
		String[] result = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			result[i] = ports[i].getSystemPortPath();
		}
		return result;
	}

	private SerialConnector(String port, int deviceType) throws DeviceException {
		this.port = port;
		try {
			serialPort = SerialPort.getCommPort(port);
		} catch (SerialPortInvalidPortException e) {
			throw new DeviceException("no serial port " + port, e);
		}
		serialPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT,
				SerialPort.NO_PARITY);
		if (!serialPort.openPort()) {
			throw new DeviceException("could not open serial port " + port);
		}
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
				200, 0);
		// Drops whatever the dongle sent while no program was listening.
		serialPort.flushIOBuffers();
		running = true;
		Thread reader = new Thread(this, "SerialConnector " + port);
		reader.setDaemon(true);
		reader.start();

		long end = System.currentTimeMillis() + ID_TIMEOUT;
		synchronized (this) {
			long left = ID_TIMEOUT;
			while (localRelateId < 0 && left > 0) {
				send("ID?");
				try {
					wait(Math.min(left, 1000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
		}
		if (localRelateId < 0) {
			close();
			throw new DeviceException("the device on " + port
					+ " did not answer the id query");
		}
		logger.info("relate device " + localRelateId + " (type " + deviceType
				+ ") on " + port);
	}

	/**
	 * @return the id of the attached dongle
	 */
	public int getLocalRelateId() {
		return localRelateId;
	}

	/**
	 * Hands the host info of this host to the dongle, which passes it on to
	 * the other dongles.
	 * 
	 * @param hostInfo the 51 bytes of Configuration.getHostInfo()
	 */
	public void setHostInfo(byte[] hostInfo) {
		StringBuffer line = new StringBuffer("HOSTINFO ");
		for (int i = 0; i < hostInfo.length; i++) {
			line.append(Character.forDigit((hostInfo[i] >> 4) & 0xf, 16));
			line.append(Character.forDigit(hostInfo[i] & 0xf, 16));
		}
		send(line.toString());
	}

	/**
	 * The queue gets every event from now on; a queue registered twice still
	 * gets each event once.
	 */
	public void registerEventQueue(MessageQueue queue) {
		synchronized (eventQueues) {
			if (!eventQueues.contains(queue)) {
				eventQueues.add(queue);
			}
		}
	}

	public void unregisterEventQueue(MessageQueue queue) {
		synchronized (eventQueues) {
			eventQueues.remove(queue);
		}
	}

	/**
	 * Closes the port. A later getSerialConnector for the port opens it anew.
	 */
	public void stop() {
		synchronized (SerialConnector.class) {
			if (connectors.get(port) == this) {
				connectors.remove(port);
			}
		}
		close();
	}

	private void close() {
		running = false;
		serialPort.closePort();
	}

	private synchronized void send(String line) {
		byte[] bytes = (line + "\n").getBytes();
		if (serialPort.writeBytes(bytes, bytes.length) != bytes.length) {
			logger.warn("could not write to " + port + ": " + line);
		}
	}

	/**
	 * Reads lines from the port until the connector is stopped or the port is
	 * lost.
	 */
	public void run() {
		byte[] buffer = new byte[1024];
		StringBuffer line = new StringBuffer();
		while (running) {
			int n = serialPort.readBytes(buffer, buffer.length);
			if (n < 0) {
				// The port is gone (device unplugged, or closed by stop()).
				if (running) {
					logger.warn("lost the device on " + port);
				}
				return;
			}
			for (int i = 0; i < n; i++) {
				char c = (char) (buffer[i] & 0xff);
				if (c == '\n') {
					handleLine(line.toString().trim());
					line.setLength(0);
				} else {
					line.append(c);
				}
			}
		}
	}

	private void handleLine(String line) {
		String[] fields = line.split("\\s+");
		try {
			if (fields[0].equals("ID") && fields.length == 2) {
				synchronized (this) {
					localRelateId = Integer.parseInt(fields[1]);
					notifyAll();
				}
			} else if (fields[0].equals("MEASUREMENT") && fields.length == 7) {
				Measurement m = new Measurement(Integer.parseInt(fields[2]),
						Integer.parseInt(fields[1]), Integer.parseInt(fields[3]),
						Integer.parseInt(fields[4]));
				m.setTransducers(Integer.parseInt(fields[5]));
				m.setRelateTime(Integer.parseInt(fields[6]));
				deliver(new MeasurementEvent(m));
			} else if (fields[0].equals("HOSTINFO") && fields.length == 2
					&& fields[1].length() % 2 == 0) {
				byte[] bytes = new byte[fields[1].length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(fields[1].substring(
							2 * i, 2 * i + 2), 16);
				}
				deliver(new DeviceInformationEvent(new Configuration(bytes)));
			} else if (line.length() > 0) {
				logger.debug("ignoring line from " + port + ": " + line);
			}
		} catch (NumberFormatException e) {
			logger.warn("malformed line from " + port + ": " + line);
		}
	}

	private void deliver(RelateEvent event) {
		synchronized (eventQueues) {
			Iterator iterator = eventQueues.iterator();
			while (iterator.hasNext()) {
				((MessageQueue) iterator.next()).add(event);
			}
		}
	}
}
