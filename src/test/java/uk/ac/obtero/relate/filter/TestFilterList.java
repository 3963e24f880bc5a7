package uk.ac.obtero.relate.filter;

import junit.framework.TestCase;

public class TestFilterList extends TestCase {

	/**
	 * The panels find and remove a running filter through a new filter of the same kind.
	 */
	public void testFindByKind() {
		FilterList list = new FilterList();
		FilterInvalid first = new FilterInvalid();
		list.addFilter(first);
		list.addFilter(new FilterTransducerNo(2));
		list.addFilter(new FilterInvalid());
		assertEquals("Invalid, Transducer No., Invalid", list.getFilterOrder());
		assertSame(first, list.get(list.indexOf(new FilterInvalid())));
		assertEquals(-1, list.indexOf(new KalmanFilter()));
		list.remove(new FilterTransducerNo());
		assertEquals("Invalid, Invalid", list.getFilterOrder());
	}
}
