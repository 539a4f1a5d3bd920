/*
 * Checks the XWAY headers that NetworkProtocolXWAY builds for several kinds of destination, and
 * checks that unmap finds where each header ends. It then checks that an invalid source or
 * destination gives a null header without affecting later headers.
 */
package com.belsaria.Unitelway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class NetworkProtocolXWAYTest
{
	/**
	 * Station 63 of this source appears as the second byte of every expected header.
	 */
	private static final AddressXWAY SOURCE = new AddressXWAY(1, 63, 1);

	/** Checks the header, then that unmap finds its end in a frame with one more byte. */
	private static void assertHeader(AddressXWAY destination, int... expected)
	{
		byte[] header = new NetworkProtocolXWAY(SOURCE, destination).getXWAY_Header();
		byte[] bytes = new byte[expected.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) expected[i];
		assertArrayEquals(bytes, header);
		// The extra byte stands for a request byte after the header, so unmap must stop at the
		// header's end and not at the end of the buffer.
		assertEquals(header.length, NetworkProtocolXWAY.unmap(Arrays.copyOf(header, header.length + 1), 0));
	}

	@Test
	public void buildsAndFindsHeaders()
	{
		assertHeader(new AddressXWAY(0, 5, 0), 0xf0, 63, 0x11, 5, 0x00);
		// A non-zero network adds extension bytes, and the first byte becomes 0xf1; the low bit
		// set there is what the stub's headerEnd reads as a chain of extension blocks.
		assertHeader(new AddressXWAY(20, 5, 17), 0xf1, 63, 0x11, 5, 0x00, 0x31, 20, 0x19, 17);
		assertHeader(new AddressXWAY(1, 2, 5, 0x23, 4), 0xf1, 63, 0x11, 2, 0x15, 0x5a, 0x23, 4);
		// The first byte stays 0xf0, but 0x18 & 0xF is 8, which the stub's headerEnd treats as a
		// FIPIO address followed by its own block.
		assertHeader(new AddressXWAY(1, 2, 8, 1, 0x04, 2), 0xf0, 63, 0x11, 2, 0x18, 0x7a, 0x12, 0x04);
	}

	@Test
	public void aBadAddressSpoilsOnlyItsOwnHeader() throws Exception
	{
		// Each of these three cases gives a null header: a six-number quoted destination, a
		// two-number source, and a number of 256.
		assertNull(new NetworkProtocolXWAY(SOURCE, AddressXWAY.parse("'1.2.3.4.5.6'")).getXWAY_Header());
		assertNull(new NetworkProtocolXWAY(new AddressXWAY(new int[] {1, 2}), SOURCE).getXWAY_Header());
		assertNull(new NetworkProtocolXWAY(SOURCE, new AddressXWAY(new int[] {1, 2, 8, 1, 4, 256})).getXWAY_Header());
		assertHeader(new AddressXWAY(0, 5, 0), 0xf0, 63, 0x11, 5, 0x00);
	}
}
