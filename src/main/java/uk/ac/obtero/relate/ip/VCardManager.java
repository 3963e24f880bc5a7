package uk.ac.obtero.relate.ip;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import uk.ac.obtero.relate.apps.SetupHelper;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.events.EventListener;
import uk.ac.obtero.relate.events.RelateEvent;
import uk.ac.obtero.relate.gui.widgets.ConfigurationDialog;

/**
 * Manages the business cards of all users which are able to communicate with
 * the local user. In case of network connectivity all VCards are stored in this
 * class. For this purpose a ServerSocket is started which receives VCards from
 * non-local users.
 * 
 */
public class VCardManager implements EventListener {

	private static VCardManager instance;

	private Hashtable vCards = new Hashtable();

	/**
	 * the local VCard
	 */
	private VCard localVCard;

	private static int DEFAULT_PORT = 5111;
	
	private static Logger logger = Logger.getLogger(VCardManager.class);
	
	/**
	 * The singleton function
	 * @param dispatcher the EventDispatcher used for this class
	 * @param ip the ip of the local host
	 * @param card the vCard belonging to this host
	 * @return the VCardManager
	 */
	public static VCardManager getInstance(EventDispatcher dispatcher,
			InetAddress ip, VCard card) {
		if (instance != null) {
			return instance;
		}
		instance = new VCardManager(ip, card);
		dispatcher.addEventListener(DeviceInformationEvent.class, instance);
		return instance;
	}

	private VCardManager(InetAddress ip, VCard local) {

		this.localVCard = local;
		addVCard(local);

		if (ip != null) {

			VCardServer vserver = new VCardServer(DEFAULT_PORT, ip);
			Thread thread = new Thread(vserver);
			thread.start();

		} else {
			logger.error("Therer is no local ip to bind the the server");
		}
	}

	/**
	 * just to test the functionality; setup SWT ConfigurationDialog
	 * @param args
	 */
	public static void main(String[] args) {
		Configuration config = null;
		VCard card = null;
		Display display = new Display();
		if (args.length == 0) {
			ConfigurationDialog dialog = new ConfigurationDialog(new Shell(
					display));
			config = dialog.open();
			card = dialog.getVCard();
		} else {
			System.out.println("Error: no arguments are taken, the configuration comes from the dialog");
			System.exit(1);
		}

		SetupHelper helper = new SetupHelper(config);
		helper.getSerialConnector().setHostInfo(config.getHostInfo());
		
		EventDispatcher dispatcher = helper.getEventDispatcher();

		try {
			VCardManager.getInstance(dispatcher, InetAddress
					.getLocalHost(), card);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		
	}

	public void eventReceived(RelateEvent e) {
		if (!(e instanceof DeviceInformationEvent)){
			logger.warn("received a non-hostinfo event");
			return;
		}
		
		Configuration c = ((DeviceInformationEvent) e).getConfig();

			SendVCardHandler svh = new SendVCardHandler(c.getInetAddress());
			Thread t = new Thread(svh);
			t.start();

	}

	/**
	 * Adds a VCard to this VCardManager. This VCard may be a local VCard or may
	 * be received by network connection. The VCard is added despite of any
	 * conflicts with existing VCards, but it does not replace any existing VCard
	 * with the same ID.
	 * 
	 * @param vcard
	 *            the VCard to add to this manager. This must not be
	 *            <code>null</code>.
	 * @return true if addition succeeded, false otherwise. The reason for a
	 *         failed operation could be the case there already is a VCard in
	 *         there which we won't replace.
	 */
	private boolean addVCard(VCard vcard) {

		Integer key = new Integer(vcard.getId());

		Object obj = vCards.get(key);
		if (obj == null) {
			vCards.put(key, vcard);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns a VCard identified by a specific id.
	 * 
	 * @param id
	 *            the VCard id
	 * @return the VCard for the id passed or <code>null</code> if no such VCard
	 *         is found.
	 */
	public VCard getVCardFrom(int id) {

		Integer key = new Integer(id);
		Object obj = vCards.get(key);
		if (obj != null) {
			return (VCard) obj;
		} else {
			return null;
		}

	}

	/**
	 * Returns the unique instance of this class.
	 * 
	 * @return the VCardManager instance
	 */
	public static VCardManager getInstance() {
		return instance;
	}
	
	private class VCardServer implements Runnable {

		ServerSocket vcardServer;

		public VCardServer(int port, InetAddress localIP) {

			try {
				this.vcardServer = new ServerSocket(port, 50, localIP);
			} catch (IOException e) {
				logger.error("Could not start the VCard server on " + localIP + ":" + port + ": " + e.getMessage());
			}
		}

		public void run() {

			if (this.vcardServer != null) {
				while (true) {
					try (Socket client = this.vcardServer.accept()) {
						ObjectInputStream ois;
						ois = new ObjectInputStream(client.getInputStream()) {
							protected Class resolveClass(ObjectStreamClass desc)
									throws IOException, ClassNotFoundException {
								String name = desc.getName();
								if (!isVCardContentClass(name)) {
									throw new InvalidClassException(name, "unexpected class in VCard stream");
								}
								return super.resolveClass(desc);
							}
						};
						Object obj = ois.readObject();
						if (obj instanceof VCard) {
							VCard vCard = (VCard) obj;
							logger.debug("this vCard received: " + vCard);
							addVCard(vCard);
						}
					} catch (IOException e){
						logger.debug("Could not read a VCard: " + e.getMessage());
					}  catch (ClassNotFoundException e) {
						logger.debug("Class was not found: " + e.getMessage());
					}
				}
			}
		}
	}

	private class SendVCardHandler implements Runnable {

		private InetAddress ia;

		public SendVCardHandler(InetAddress ia) {
			this.ia = ia;
		}

		public void run() {

			if ((ia != null) && (localVCard != null)) {
				try (Socket socket = new Socket(ia, DEFAULT_PORT)) {
					ObjectOutputStream oos = new ObjectOutputStream(socket
							.getOutputStream());
					oos.writeObject(localVCard);
					oos.close();
				} catch (UnknownHostException e) {
					logger.error("IP address was not valid: " + e.getMessage());
				} catch (IOException e) {
					logger.warn("Could not send the VCard to " + ia + ": " + e.getMessage());
				}

			}
		}

	}

	private static boolean isVCardContentClass(String name) {
		return VCard.class.getName().equals(name)
				|| "java.lang.String".equals(name)
				|| "java.net.InetAddress".equals(name)
				|| "java.net.Inet4Address".equals(name)
				|| "java.net.Inet6Address".equals(name)
				|| "[B".equals(name);
	}
}
