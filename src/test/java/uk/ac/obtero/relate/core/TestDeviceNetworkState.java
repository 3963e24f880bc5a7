package uk.ac.obtero.relate.core;

import junit.framework.TestCase;

public class TestDeviceNetworkState extends TestCase {

	/**
	 * The state that main prints, parsed back from its own string, and its clone are both equal
	 * to it.
	 */
	public void testPrintedStateParsesBackAndClones() {
		DeviceNetworkState dns = new DeviceNetworkState();
		dns.setAwareconSyncRate(1);
		dns.setNumberOfEntries(2);
		dns.setRelateTime(3);
		dns.addIdAndTimeToList(new Integer(4), new Integer(5));
		dns.addIdAndTimeToList(new Integer(6), new Integer(7));

		DeviceNetworkState parsed = DeviceNetworkState.fromString(dns.toString());

		assertTrue(parsed.toString(), dns.equals(parsed));
		assertEquals(1, parsed.getAwareconSyncRate());
		assertTrue(dns.equals((DeviceNetworkState) dns.clone()));
	}
}
