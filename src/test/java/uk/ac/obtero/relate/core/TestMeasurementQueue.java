package uk.ac.obtero.relate.core;

import java.util.Iterator;

import junit.framework.TestCase;

public class TestMeasurementQueue extends TestCase {

	/**
	 * A queue keeps as many measurements as its maximum, newest first, even with a maximum of one.
	 */
	public void testKeepsMaximum() {
		MeasurementQueue queue = new MeasurementQueue(3);
		for (int i = 1; i <= 5; i++) {
			queue.addMeasurement(new Measurement(1, 2, i, 0));
		}
		assertEquals(3, queue.size());
		assertEquals(5, queue.getFirst().getDistance());
		queue = new MeasurementQueue(1);
		Measurement m = new Measurement(1, 2, 10, 0);
		queue.addMeasurement(m);
		assertSame(m, queue.getFirst());
	}

	/**
	 * A measurement added while an iterator is in use leaves that iterator readable.
	 */
	public void testIteratorWhileAdding() {
		MeasurementQueue queue = new MeasurementQueue();
		Measurement first = new Measurement(1, 2, 10, 0);
		queue.addMeasurement(first);
		Iterator iterator = queue.getAllMeasurements();
		queue.addMeasurement(new Measurement(1, 2, 20, 0));
		assertSame(first, iterator.next());
	}
}
