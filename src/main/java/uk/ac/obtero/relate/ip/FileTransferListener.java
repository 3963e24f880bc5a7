package uk.ac.obtero.relate.ip;

import java.util.EventListener;

/**
 * Listener for when files are being sent to us
 *
 */
public interface FileTransferListener extends EventListener {

	/**
	 * Inform us of a file being transferred to us
	 * @param fte The relevant received event
	 */
	public void receivedFile(FileTransferEvent fte);
}
