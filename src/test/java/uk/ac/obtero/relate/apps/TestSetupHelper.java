package uk.ac.obtero.relate.apps;

import junit.framework.TestCase;
import uk.ac.obtero.relate.core.Configuration;
import uk.ac.obtero.relate.core.DeviceException;

public class TestSetupHelper extends TestCase {

	/** With no dongle at the configured port, the device error comes out, not a null pointer. */
	public void testUnreachableDeviceIsReported() {
		SetupHelper helper = new SetupHelper(new Configuration("/dev/ttyUSB-none"));
		try {
			helper.getEventDispatcher();
			fail("no device error");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof DeviceException);
		}
	}
}
