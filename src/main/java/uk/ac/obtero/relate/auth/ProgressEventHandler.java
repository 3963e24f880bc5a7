package uk.ac.obtero.relate.auth;

import java.net.Socket;

/**
 * Receives the outcome of a secure authentication run by the authentication
 * plugin: the progress of each round, and at the end either success or
 * failure. The calls arrive on the plugin's threads, for authentications
 * started locally as well as for those started by the remote host.
 */
public interface ProgressEventHandler {

	/**
	 * The authentication with the remote device is complete.
	 * 
	 * @param serialPort
	 *            port of the local device
	 * @param remoteHost
	 *            address of the remote host
	 * @param remoteRelateId
	 *            id of the remote device
	 * @param numRounds
	 *            number of rounds that were run
	 * @param sharedSecret
	 *            the secret both sides agreed on
	 * @param toRemote
	 *            the open connection to the remote host
	 */
	public void success(String serialPort, String remoteHost,
			int remoteRelateId, byte numRounds, byte[] sharedSecret,
			Socket toRemote);

	/**
	 * The authentication with the remote device failed.
	 * 
	 * @param e
	 *            the exception that caused it, or null
	 * @param msg
	 *            the reason
	 */
	public void failure(String serialPort, String remoteHost,
			int remoteRelateId, Exception e, String msg);

	/**
	 * Round cur out of max is done.
	 */
	public void progress(String serialPort, String remoteHost,
			int remoteRelateId, int cur, int max, String msg);
}
