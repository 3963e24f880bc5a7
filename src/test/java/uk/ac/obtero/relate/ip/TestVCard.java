/*
 * Checks VCard's export to a .vcf file and the server behind VCardManager, which the tests reach
 * on loopback port 5111 by writing a serialized VCard. The manager is built with its own local
 * card, and a received card is then found by its id next to it. A further test checks that the
 * server ends the connection after reading one card.
 */
package uk.ac.obtero.relate.ip;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import junit.framework.TestCase;
import uk.ac.obtero.relate.core.EventDispatcher;

public class TestVCard extends TestCase {

	/**
	 * Fills every field the export assertions read; the email is built from the lowercased first
	 * name.
	 */
	private static VCard card(int id, String first, String last) {
		VCard card = new VCard();
		card.setId(id);
		card.setFirstName(first);
		card.setLastName(last);
		card.setEmail(first.toLowerCase() + "@example.org");
		card.setStreet("1 High Street");
		card.setCity("Lancaster");
		card.setZip("LA1 1AA");
		card.setCountry("UK");
		return card;
	}

	/** Export vCard writes a .vcf named after the card into the chosen folder. */
	public void testWriteVCardToDisk() throws Exception {
		File dir = Files.createTempDirectory("vcard").toFile();

		// The folder is passed with a trailing separator, and the file is then looked up under the
		// card's first and last name.
		assertTrue(card(1, "Anna", "Smith").writeVCardToDisk(dir.getPath() + File.separator));

		File file = new File(dir, "Anna Smith vcard.vcf");
		List lines = Files.readAllLines(file.toPath());
		assertTrue(lines.contains("N:Smith;Anna;;;"));
		assertTrue(lines.contains("FN:Anna Smith"));
		assertTrue(lines.contains("EMAIL;type=INTERNET;type=HOME;type=pref:anna@example.org"));
		assertTrue(lines.contains("item1.ADR;type=WORK;type=pref:;;1 High Street;Lancaster;;LA1 1AA;UK"));
		file.delete();
		dir.delete();
	}

	/** A card sent to the manager's server, as its sender sends one, is kept under its id. */
	public void testReceivedCardIsKept() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		VCardManager manager = VCardManager.getInstance(EventDispatcher.getDispatcher(), local, card(1, "Anna", "Smith"));

		Socket socket = new Socket(local, 5111);
		ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
		oos.writeObject(card(2, "Ben", "Jones"));
		oos.close();

		// Polls for up to about 5 s until the card with id 2 is stored.
		for (int i = 0; i < 50 && manager.getVCardFrom(2) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Ben", manager.getVCardFrom(2).getFirstName());
		assertEquals("Anna", manager.getVCardFrom(1).getFirstName());
	}

	/** Once it has read a card, the server closes the connection. */
	public void testServerClosesConnection() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		VCardManager.getInstance(EventDispatcher.getDispatcher(), local, card(1, "Anna", "Smith"));

		Socket socket = new Socket(local, 5111);
		ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
		oos.writeObject(card(3, "Cara", "Brown"));
		oos.flush();

		socket.setSoTimeout(5000);
		// read returns -1 only at the end of the stream, so this passes once the server closes its
		// side; the 5 s timeout turns a connection left open into a failure instead of a hang.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
	}
}
