package uk.ac.obtero.relate.ip;

import java.io.File;
import java.util.EventObject;

/**
 * An event describing a file that is sent to, or received from, another
 * device. Before sending, the source names the destination device; once the
 * file is under way it is the id of the sending device.
 * 
 */
public class FileTransferEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The file itself: the file to send, or the temporary copy of a received
	 * file
	 */
	private File tmpFile;

	/**
	 * Constructor
	 * 
	 * @param source
	 *            The device id the event refers to
	 * @param tmpFile
	 *            The file that is transferred
	 */
	public FileTransferEvent(Object source, File tmpFile) {

		super(source);
		this.tmpFile = tmpFile;
	}

	/**
	 * Replace the source of this event
	 * 
	 * @param source
	 *            The new source, e.g. the id of the sending device
	 */
	public void setSource(Object source) {

		this.source = source;
	}

	/**
	 * Obtain the transferred file
	 * 
	 * @return The file to send, or the temporary copy of a received file
	 */
	public File getTmpFile() {

		return tmpFile;
	}
}
