/*
 * Tests Key. Two keys built from the same id and relatum must find each other in a Hashtable, ids
 * of 256 or -1 in either slot must be refused with IllegalArgumentException, and the accessors and
 * hash must report the pair given.
 */
package uk.ac.obtero.relate.core;

import java.util.Hashtable;

import junit.framework.TestCase;

public class TestKey extends TestCase {
	
	public void testTwoKeyinHashTable() {
		Hashtable table = new Hashtable();
		Key key1 = new Key(1, 2);
		Key key2 = new Key(1, 2);
		String toSave = "sameMe";
		
		// The lookup uses a second, separately built key, so it only succeeds if Key defines
		// equals and hashCode by value rather than by identity.
		table.put(key1, toSave);
		assertTrue(table.containsKey(key2));
	}
	
	
	public void testKeyWithInvalidIds () {
		try {
			// 256 is one past the single-byte range. Each of the four cases puts one bad value in
			// one slot.
			Key key1 = new Key(1, 256);
			fail("such a key should not have been generated: "
					+ key1.toString());
		} catch (IllegalArgumentException e) {
		}
		
		try {
			Key key1 = new Key(256, 1);
			fail("such a key should not have been generated: "
					+ key1.toString());
		} catch (IllegalArgumentException e) {
		}
		
		try {
			Key key1 = new Key(1, -1);
			fail("such a key should not have been generated: "
				+ key1.toString());
		} catch (IllegalArgumentException e) {
		}
		
		try {
			Key key1 = new Key(-1, 1);
			fail("such a key should not have been generated: "
					+ key1.toString());
		} catch (IllegalArgumentException e) {
		}
	}
	
	
	public void testHasRelatum() {
		int relatum = 2;
		Key key1 = new Key(1, relatum);
		assertTrue(key1.hasRelatum(relatum));
		assertFalse(key1.hasRelatum(1));		
	}
	
	public void testHasId() {
		int id = 2;
		Key key1 = new Key(id, 1);
		assertTrue(key1.hasId(id));
		assertFalse(key1.hasId(1));		
	}
	
	public void testHashCode() {
		int id = 255;
		int relatum = 254;
		// For 255 and 254 the expected hash is 255 * 1000 + 254 = 255254.
		int expected = id * 1000 + relatum;
		Key key = new Key(id, relatum);
		assertEquals(key.hashCode(), expected);
		
	}
	
	public void testgetRelatum(){
		Key k = new Key(1,2);
		assertEquals(2, k.getRelatum());
	}
	
	public void testgetId(){
		Key k = new Key(1,2);
		assertEquals(1, k.getId());
	}
}
