package uk.ac.obtero.relate.core;

/**
 * Thrown when the relate device (dongle) can't be reached.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
