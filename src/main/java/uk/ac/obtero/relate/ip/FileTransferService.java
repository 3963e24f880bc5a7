package uk.ac.obtero.relate.ip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Receives files sent by other hosts with {@link HTTPSocket}. There is one
 * HTTP server per local address. A received file is stored as a temporary file
 * under its own name and handed to the listeners as a
 * {@link FileTransferEvent} whose source is the id of the sending device.
 * 
 */
public class FileTransferService {

	/** The port the service listens on **/
	public static final int PORT = 8947;

	/** The path files are posted to **/
	static final String CONTEXT = "/file";

	/** Query parameter carrying the file name **/
	static final String NAME_PARAMETER = "name";

	/** Query parameter carrying the id of the sending device **/
	static final String SOURCE_PARAMETER = "source";

	private static Logger logger = Logger.getLogger(FileTransferService.class);

	/** The services started so far, by local address **/
	private static Map instances = new HashMap();

	/** The listeners told of received files **/
	private Vector listeners = new Vector();

	private HttpServer server;

	/**
	 * Obtain the file transfer service on the given local address, starting it
	 * on first request.
	 * 
	 * @param address
	 *            The local address to listen on
	 * @return The service, or null if the server could not be started
	 */
	public static synchronized FileTransferService getFileTransferService(InetAddress address) {

		FileTransferService service = (FileTransferService) instances.get(address);
		if (service == null) {
			try {
				service = new FileTransferService(address);
				instances.put(address, service);
			} catch (IOException e) {
				logger.error("could not start file transfer service on " + address + ": " + e);
			}
		}
		return service;
	}

	private FileTransferService(InetAddress address) throws IOException {

		server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
		server.createContext(CONTEXT, new ReceiveHandler());
		server.start();
		logger.info("file transfer service listening on " + server.getAddress());
	}

	/**
	 * Add a listener to be told of received files
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public void addFileReceivedListener(FileTransferListener listener) {

		listeners.add(listener);
	}

	/**
	 * Tell every listener of a received file
	 * 
	 * @param fte
	 *            The event describing the file
	 */
	private void fireFileReceived(FileTransferEvent fte) {

		Object[] current = listeners.toArray();
		for (int i = 0; i < current.length; i++) {
			((FileTransferListener) current[i]).receivedFile(fte);
		}
	}

	/**
	 * Handles one posted file: the body is the content, the query gives the
	 * file name and the sender's id.
	 */
	private class ReceiveHandler implements HttpHandler {

		public void handle(HttpExchange exchange) throws IOException {

			try {
				Map query = parseQuery(exchange.getRequestURI().getRawQuery());
				String name = (String) query.get(NAME_PARAMETER);
				String source = (String) query.get(SOURCE_PARAMETER);

				// Each file gets its own temporary directory, so it keeps its own name.
				File dir = Files.createTempDirectory("relate").toFile();
				dir.deleteOnExit();
				File tmpFile = new File(dir, name);
				tmpFile.deleteOnExit();
				InputStream in = exchange.getRequestBody();
				OutputStream out = new FileOutputStream(tmpFile);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
				exchange.sendResponseHeaders(200, -1);
				logger.debug("received " + tmpFile.getAbsolutePath() + " from " + source);

				fireFileReceived(new FileTransferEvent(source, tmpFile));
			} finally {
				exchange.close();
			}
		}
	}

	/**
	 * Split a raw query string into its decoded parameters
	 * 
	 * @param rawQuery
	 *            The query, or null
	 * @return The parameters by name
	 */
	private static Map parseQuery(String rawQuery) throws IOException {

		Map result = new HashMap();
		if (rawQuery == null) {
			return result;
		}
		String[] pairs = rawQuery.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}
}
