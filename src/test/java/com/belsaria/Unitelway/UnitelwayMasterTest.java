/*
 * Tests UnitelwayMaster.read, isUnityPLC and directRequest against two StandInPlc processes. The
 * first one answers as Unity with preset memory; the other is started with --pl7. Each helper read
 * connects a new master and addresses station "0.5.0".
 */
package com.belsaria.Unitelway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsaria.common.NetworkAddress;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnitelwayMasterTest
{
	private static final String STATION = "\"0.5.0\"";
	private static StandInPlc unity, pl7;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		// MD10=-100000 is stored by the stub as MW10 and MW11, the low word first.
		unity = new StandInPlc("MW0=12", "MW1=-3", "MW2=7", "M6=1", "M8=1", "M9=1", "MD10=-100000", "SW0=7", "SW1=-2");
		pl7 = new StandInPlc("--pl7", "SW0=7", "SW1=-2");
	}

	@AfterClass
	public static void stopStandIns()
	{
		unity.close();
		pl7.close();
	}

	/**
	 * The helper asserts the returned count, then returns only the first length slots of the
	 * 512-slot buffer.
	 */
	private static long[] read(StandInPlc plc, String type, int ref, int length, int expected) throws Exception
	{
		long[] values = new long[512];
		UnitelwayMaster master = UnitelwaySingleTCP.getInstance().connect("localhost", plc.port);
		assertEquals(expected, master.read(type, STATION, ref, length, values));
		return Arrays.copyOf(values, length);
	}

	@Test
	public void readsObjectsAndPl7Words() throws Exception
	{
		assertArrayEquals(new long[] {12, -3, 7}, read(unity, "READ_OBJECT_MW", 0, 3, 3));
		// M5 to M10 are 0,1,0,1,1,0 because only M6, M8 and M9 were set; read unpacks them from
		// one byte, taking the low bit first.
		assertArrayEquals(new long[] {0, 1, 0, 1, 1, 0}, read(unity, "READ_OBJECT_M", 5, 6, 6));
		// value() sign-extends the top byte of the four little-endian bytes, so two 16-bit words
		// give back -100000; MF uses the same segment as MD.
		assertArrayEquals(new long[] {-100000}, read(unity, "READ_OBJECT_MD", 10, 1, 1));
		assertArrayEquals(new long[] {-100000}, read(unity, "READ_OBJECT_MF", 10, 1, 1));
		assertArrayEquals(new long[] {12, -3}, read(unity, "INTERNAL_WORD", 0, 2, 2));
		assertArrayEquals(new long[] {0, 1}, read(unity, "INTERNAL_BIT", 7, 2, 2));
	}

	@Test
	public void unityRefusesPl7SystemWordsAndIsIdentified() throws Exception
	{
		// The Unity stub refuses the SYSTEM_WORD request code, so read returns -2, while the PL7
		// one answers it.
		read(unity, "SYSTEM_WORD", 0, 2, -2);
		assertArrayEquals(new long[] {7, -2}, read(pl7, "SYSTEM_WORD", 0, 2, 2));
		// isUnityPLC returns 1 only when the identification text contains "UNITY".
		assertEquals(1, UnitelwaySingleTCP.getInstance().connect("localhost", unity.port).isUnityPLC(STATION));
		assertEquals(0, UnitelwaySingleTCP.getInstance().connect("localhost", pl7.port).isUnityPLC(STATION));
	}

	@Test
	public void directRequestReturnsTheAnswer() throws Exception
	{
		UnitelwayMaster master = UnitelwaySingleTCP.getInstance().connect("localhost", unity.port);
		byte[] response = new byte[512];
		// Length 1 sends only 0x0F. The 10 bytes are the reply code 0x3F, shown as '?' in
		// ISO-8859-1, followed by the 9 characters of "UNITY PLC".
		assertEquals(10, master.directRequest(new NetworkAddress("1.63.1", STATION), 1, new byte[] {0x0F, 0x55}, response));
		assertEquals("?UNITY PLC", new String(response, 0, 10, "ISO-8859-1"));
		// "bad" makes AddressXWAY.parse throw, and directRequest turns that into -1.
		assertEquals(-1, master.directRequest(new NetworkAddress("1.63.1", "bad"), 1, new byte[] {0x0F}, response));
	}

	@Test
	public void readFailsWhenNothingListensOrTypeIsUnknown() throws Exception
	{
		// Nothing listens on this port, so the send and the single reopen-and-resend both fail,
		// and read returns -1.
		assertEquals(-1, UnitelwaySingleTCP.getInstance().connect("localhost", StandInPlc.freePort())
				.read("READ_OBJECT_MW", STATION, 0, 1, new long[1]));
		read(unity, "READ_OBJECT_XX", 0, 1, -1);
	}
}
