/*
 * Feeds two host info packets for one device id through the EventDispatcher's queue into
 * HostInfoManager and checks what the Model and the manager's listeners see. The model already
 * holds a placed service for that id. The test checks that host info fills in the address and name
 * without moving the device, and that only the first packet is announced to the listeners. The
 * model keeps the first name, while the manager's stored service takes the second, which a
 * listener added later hears about at once.
 */
package uk.ac.obtero.relate.ip;

import java.net.InetAddress;
import java.util.Vector;

import junit.framework.TestCase;

import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.EventDispatcher;
import uk.ac.obtero.relate.events.DeviceInformationEvent;
import uk.ac.obtero.relate.model.Model;
import uk.ac.obtero.relate.model.RelativeCoordinate;

/**
 * Host info from another device, through EventDispatcher and HostInfoManager, into the Model.
 */
public class TestHostInfoManager extends TestCase {

	private static final int ID = 42;

	/** the 51 host info bytes another device sends */
	private byte[] hostInfo(String userName) throws Exception {
		// Sets only the id byte of a blank 51-byte array and lets Configuration fill in the name
		// and address; the clone hands back a copy of getHostInfo's array.
		byte[] bytes = new byte[51];
		bytes[0] = ID;
		Configuration c = new Configuration(bytes);
		c.setUserName(userName);
		c.setInetAddress(InetAddress.getByName("10.77.0.2"));
		return (byte[]) c.getHostInfo().clone();
	}

	public void testHostInfoReachesModel() throws Exception {
		final Vector events = new Vector();
		RelateServiceListener counter = new RelateServiceListener() {
			public void eventAction(RelateServiceEvent rse) {
				events.add(rse);
			}
		};
		Model model = new Model(false);
		// The device is already placed by the positioning algorithm.
		model.setService(new Service(new RelativeCoordinate(300, 0, 90, 0.5, ID, 1, System
				.currentTimeMillis())));

		EventDispatcher dispatcher = EventDispatcher.getDispatcher();
		HostInfoManager manager = HostInfoManager.getHostInfoManager();
		dispatcher.addEventListener(DeviceInformationEvent.class, manager);
		manager.addListener(model);
		manager.addListener(counter);
		try {
			dispatcher.getEventQueue().add(new DeviceInformationEvent(new Configuration(hostInfo("Alice"))));
			dispatcher.getEventQueue().add(new DeviceInformationEvent(new Configuration(hostInfo("Alice2"))));
			// Polls until the manager's stored service carries the second packet's name, at most
			// 100 tries of 50 ms, so that both packets have been handled before the checks run.
			for (int i = 0; i < 100 && !"Alice2".equals(storedName(manager)); i++) {
				Thread.sleep(50);
			}

			Service s = model.getServiceFor(ID);
			assertEquals(InetAddress.getByName("10.77.0.2"), s.getIp());
			assertEquals("Alice", s.getHostname());
			assertEquals("host info keeps the device's position", 300, s.getX());
			assertEquals("only the first host info of a device is announced", 1, events.size());

			// A later packet updates the stored service: a new listener hears of it.
			final Vector late = new Vector();
			manager.addListener(new RelateServiceListener() {
				public void eventAction(RelateServiceEvent rse) {
					late.add(rse);
				}
			});
			assertEquals(1, late.size());
			assertEquals("Alice2", ((RelateServiceEvent) late.get(0)).getServices()[0].getHostname());
		} finally {
			// The dispatcher and manager come from static getters, so the listeners are removed
			// again, keeping this test's registrations out of later tests.
			dispatcher.removeEventListener(DeviceInformationEvent.class, manager);
			manager.removeListener(model);
			manager.removeListener(counter);
		}
	}

	/** the name of the service the manager holds for the device */
	private String storedName(HostInfoManager manager) {
		synchronized (manager.services) {
			// The map is keyed by Byte, so the int id is narrowed and boxed before the lookup.
			Service s = (Service) manager.services.get(new Byte((byte) ID));
			return s == null ? null : s.getHostname();
		}
	}
}
