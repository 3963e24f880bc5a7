package uk.ac.obtero.relate.core;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import junit.framework.TestCase;

public class TestIntelHexParser extends TestCase {

	/**
	 * A data line at 0, an extended linear address record for 0x800000 with a data line under it,
	 * and the end record give two blocks.
	 */
	public void testExtendedLinearAddressOpensBlock() throws Exception {
		String hex = ":10000000000102030405060708090A0B0C0D0E0F78\n"
				+ ":0200000400807A\n"
				+ ":0400000001020304F2\n"
				+ ":00000001FF\n";

		IntelHexParser.DataBlock[] blocks = IntelHexParser.parse(new ByteArrayInputStream(hex.getBytes("US-ASCII")));

		assertNotNull(blocks);
		assertEquals(2, blocks.length);
		assertEquals(0, blocks[0].startAddress);
		assertEquals(16, blocks[0].data.length);
		assertEquals(15, blocks[0].data[15]);
		assertEquals(0x800000, blocks[1].startAddress);
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3, 4 }, blocks[1].data));
	}
}
