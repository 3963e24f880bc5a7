/*
 * Checks MeasurementManager in two ways: measurements fed through the shared EventDispatcher to a
 * manager with a filter list, and device ids read while another thread creates queues. Both tests
 * close the manager in finally. The first test registers the manager as the dispatcher's
 * MeasurementEvent listener and removes it in finally, since the dispatcher is shared with other
 * tests. Results are polled because delivery happens after the events are added to the queue.
 */
package uk.ac.obtero.relate.core;

import java.util.Vector;

import junit.framework.TestCase;

import uk.ac.obtero.relate.events.MeasurementEvent;
import uk.ac.obtero.relate.filter.FilterInvalid;
import uk.ac.obtero.relate.filter.FilterList;
import uk.ac.obtero.relate.filter.FilterTransducerNo;
import uk.ac.obtero.relate.filter.KalmanFilter;
import uk.ac.obtero.relate.model.MeasurementListener;

/**
 * Measurements fed through the event dispatcher to a manager with the demos' filter list.
 */
public class TestMeasurementManager extends TestCase {

	public void testFilteredThroughDispatcher() throws Exception {
		// A configuration from (too short) host info bytes opens no serial port.
		MeasurementManager mm = new MeasurementManager(new Configuration(new byte[0]), true);
		FilterList filters = new FilterList();
		filters.addFilter(new FilterInvalid());
		filters.addFilter(new FilterTransducerNo(2));
		filters.addFilter(new KalmanFilter());
		filters.addFilter(new FilterInvalid());
		mm.setFilterList(filters);
		final Vector received = new Vector();
		mm.addMeasurementListener(new MeasurementListener() {
			public void eventAction(Measurement m) {
				received.add(m);
			}
		});
		EventDispatcher dispatcher = EventDispatcher.getDispatcher();
		dispatcher.addEventListener(MeasurementEvent.class, mm);
		try {
			Measurement valid = new Measurement(1, 2, 100, 90);
			valid.setTransducers(2);
			// Differs from valid only in its distance value, and must be dropped by the filters.
			Measurement invalid = new Measurement(1, 2, 4094, 90);
			invalid.setTransducers(2);
			Measurement last = new Measurement(1, 2, 200, 90);
			last.setTransducers(2);
			// Invalid before any valid one of the pair: the Kalman filter has nothing to fill in.
			dispatcher.getEventQueue().add(new MeasurementEvent(invalid));
			dispatcher.getEventQueue().add(new MeasurementEvent(valid));
			dispatcher.getEventQueue().add(new MeasurementEvent(last));
			// Polls up to 100 times at 50 ms, about 5 seconds, until two measurements have
			// arrived.
			for (int i = 0; i < 100 && received.size() < 2; i++) {
				Thread.sleep(50);
			}
			assertEquals("the invalid measurement must not reach the listener", 2, received.size());
			assertTrue(valid.sameAs((Measurement) received.get(0)));
			// The filtered queue for the pair holds only the two measurements that passed, newest
			// first, so its first entry is the object the listener got last.
			assertEquals(2, mm.getMeasurements(2, 1).size());
			assertSame(received.get(1), mm.getMeasurements(2, 1).getFirst());
			MeasurementQueue history = mm.getHistoryOf(2, 1);
			// The history keeps all three unfiltered, newest first: last at index 0, invalid at
			// index 2; and the invalid object's own flag is still false.
			assertEquals("history keeps every measurement as received", 3, history.size());
			Object[] raw = history.toArray();
			assertSame(last, raw[0]);
			assertSame(invalid, raw[2]);
			assertFalse(invalid.getInvalidFlag());
		} finally {
			dispatcher.removeEventListener(MeasurementEvent.class, mm);
			mm.close();
		}
	}

	/**
	 * The ids are read while another thread adds queues for new device pairs.
	 */
	public void testDeviceIdsWhileQueuesAdded() throws Exception {
		final MeasurementManager mm = new MeasurementManager(new Configuration(new byte[0]));
		// Creates 150 by 150 pair queues through getMeasurements while the main thread keeps
		// calling getAllDeviceIds; an exception from a read during the adding fails the test, and
		// at the end 150 distinct ids must be reported.
		Thread adder = new Thread() {
			public void run() {
				for (int i = 1; i <= 150; i++) {
					for (int j = 1; j <= 150; j++) {
						mm.getMeasurements(i, j);
					}
				}
			}
		};
		adder.start();
		try {
			while (adder.isAlive()) {
				mm.getAllDeviceIds();
			}
			assertEquals(150, mm.getAllDeviceIds().length);
		} finally {
			// Joined in finally, so the adder is done before close even when an assertion failed.
			adder.join();
			mm.close();
		}
	}
}
