/*
 * Sends a small temporary file over loopback with HTTPSocket and checks that the listener
 * registered on the FileTransferService in setUp receives it: same source, same file name, but a
 * different file holding the same text.
 */
package uk.ac.obtero.relate.ip;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Vector;

import junit.framework.TestCase;

public class TestFileTransfer extends TestCase {

	private Vector received = new Vector();

	private FileTransferService service;

	protected void setUp() throws Exception {
		service = FileTransferService.getFileTransferService(InetAddress.getByName("127.0.0.1"));
		service.addFileReceivedListener(new FileTransferListener() {
			public void receivedFile(FileTransferEvent fte) {
				received.add(fte);
			}
		});
	}

	/**
	 * Polls every 100 ms for at most 50 tries, about 5 s, and returns the first event received, or
	 * null if none came, which the assertNotNull in the test turns into a failure.
	 */
	private FileTransferEvent waitForFile() throws InterruptedException {
		for (int i = 0; i < 50 && received.isEmpty(); i++) {
			Thread.sleep(100);
		}
		return received.isEmpty() ? null : (FileTransferEvent) received.get(0);
	}

	public void testSentFileReachesListener() throws Exception {
		File file = File.createTempFile("notes", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "some notes".getBytes("UTF-8"));
		FileTransferEvent fte = new FileTransferEvent("3", file);
		fte.setSource(new Byte((byte) 5));

		new HTTPSocket().sendFile(InetAddress.getByName("127.0.0.1"), fte);

		FileTransferEvent got = waitForFile();
		assertNotNull(got);
		assertEquals("5", got.getSource().toString());
		assertEquals(file.getName(), got.getTmpFile().getName());
		assertFalse(file.equals(got.getTmpFile()));
		assertEquals("some notes", new String(Files.readAllBytes(got.getTmpFile().toPath()), "UTF-8"));
	}
}
