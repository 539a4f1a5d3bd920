/*
 * Checks that AddressXWAY.parse accepts each address syntax: quoted dotted numbers, five-number
 * and six-number forms, and braced network.station prefixes followed by SYS or by dotted text. It
 * also checks that parse throws for each malformed string.
 */
package com.belsaria.Unitelway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AddressXWAYTest
{
	@Test
	public void parsesEachSyntax() throws Exception
	{
		assertArrayEquals(new int[] {1, 2, 3}, AddressXWAY.parse("\"1.2.3\"").getNetworkAddress());
		AddressXWAY num = AddressXWAY.parse("'1.2.5.35.4'");
		assertArrayEquals(new int[] {1, 2, 5, 35, 4}, num.getNetworkAddress());
		assertArrayEquals(new byte[] {0x23, 4}, num.getNUMModulesAddress());
		AddressXWAY fipio = AddressXWAY.parse("\"1.2.8.1.4.2\"");
		assertArrayEquals(new byte[] {0x12, 0x04}, fipio.getFIPIOPhysicalAddress());
		// With SYS, only the braced network and station are kept, and the other three numbers are
		// zero.
		assertArrayEquals(new int[] {1, 2, 0, 0, 0}, AddressXWAY.parse("{1.2}SYS").getNetworkAddress());
		assertArrayEquals(new int[] {3, 4, 5, 0x23, 105}, AddressXWAY.parse("{3.4}203.1.5").getNetworkAddress());
		// Without braces, network and station come out as 0 and 254.
		assertArrayEquals(new int[] {0, 254, 5, 0x23, 5}, AddressXWAY.parse("203.0.5").getNetworkAddress());
	}

	@Test
	public void rejectsBadText()
	{
		// "\"1.2.5\"" must fail even though "\"1.2.3\"" parses, so the third number changes how
		// many numbers parse requires.
		for (String bad : new String[] {"", "1605.0.1", "\"1.2.5\"", "{1.2}XYZ", "\"1.2\""})
		{
			try
			{
				AddressXWAY.parse(bad);
				// fail throws an AssertionError, which is an Error and not an Exception, so the
				// catch below does not swallow a string that parsed.
				fail(bad);
			}
			catch (Exception expected)
			{
			}
		}
	}
}
