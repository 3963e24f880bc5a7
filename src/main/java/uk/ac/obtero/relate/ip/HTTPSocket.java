package uk.ac.obtero.relate.ip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Client side of the file transfer: sends a file over HTTP to the
 * {@link FileTransferService} of another host.
 * 
 */
public class HTTPSocket {

	private static Logger logger = Logger.getLogger(HTTPSocket.class);

	/**
	 * Send a file to the file transfer service at the given address. The file's
	 * name and the event's source (the id of the sending device) go along with
	 * its content.
	 * 
	 * @param address
	 *            The address of the receiving host
	 * @param fte
	 *            The event holding the file and the sender's id
	 */
	public void sendFile(InetAddress address, FileTransferEvent fte) {

		HttpURLConnection connection = null;
		try {
			String path = FileTransferService.CONTEXT + "?" + FileTransferService.NAME_PARAMETER + "="
					+ encode(fte.getTmpFile().getName()) + "&" + FileTransferService.SOURCE_PARAMETER + "="
					+ encode(String.valueOf(fte.getSource()));
			URL url = new URL("http", address.getHostAddress(), FileTransferService.PORT, path);
			logger.debug("sending " + fte.getTmpFile().getAbsolutePath() + " to " + url);

			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setFixedLengthStreamingMode(fte.getTmpFile().length());

			InputStream in = new FileInputStream(fte.getTmpFile());
			try {
				OutputStream out = connection.getOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
			} finally {
				in.close();
			}

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				logger.warn("file transfer to " + address + " refused with HTTP " + code);
			}
		} catch (IOException e) {
			logger.error("could not send file " + fte.getTmpFile() + " to " + address + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {

		return URLEncoder.encode(value, "UTF-8");
	}
}
