/*
 * Checks that NetworkAddress keeps the text and number forms of its addresses consistent, and
 * checks how NetworkUtil.toHex formats a byte, a short and a byte array.
 */
package com.belsaria.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetworkTest
{
	@Test
	public void addressKeepsTextAndNumbersInStep()
	{
		NetworkAddress address = new NetworkAddress("1.63.1", "2.x.0");
		assertArrayEquals(new int[] {1, 63, 1}, address.getIntSrceAddress());
		// "2.x.0" does not parse to numbers, so the numeric destination is null while the text is
		// kept.
		assertNull(address.getIntDestAddress());
		address.setIntDestAddress(new int[] {10, 0, 3});
		assertEquals("10.0.3", address.getStrDestAddress());
		assertEquals("0", new NetworkAddress(new int[] {4}).getStrSrceAddress());
	}

	@Test
	public void toHexTrimsAndPads()
	{
		assertEquals("F3", NetworkUtil.toHex((byte) 0xF3));
		assertEquals("000A", NetworkUtil.toHex((short) 0xA));
		byte[] bytes = {0, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF};
		assertEquals("0000: 00 01 02 03 04 05 06 07 \n0008: 08 FF ", NetworkUtil.toHex(bytes, 10));
	}
}
