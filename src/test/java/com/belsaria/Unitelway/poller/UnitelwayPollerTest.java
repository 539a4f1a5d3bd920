/*
 * Tests UnitelwayPoller against a Unity StandInPlc and a PL7 StandInPlc. poller builds a poller
 * with user id 7 and queues a Seen copy of every event; next takes one event from the queue and
 * checks its property name. The tests cover object reads, the %SW type switch, communication
 * errors, a poller with no master, suspend, resume and stop, polled direct requests, and the
 * symbol mapping and argument checks.
 */
package com.belsaria.Unitelway.poller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belsaria.Unitelway.StandInPlc;
import com.belsaria.Unitelway.UnitelwaySingleTCP;
import com.belsaria.common.poller.PollerTimer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnitelwayPollerTest
{
	private static final String STATION = "\"0.5.0\"";
	private static StandInPlc unity, pl7;

	/** What one event held when it was fired: the poller refills the same event object. */
	private static class Seen
	{
		/**
		 * These fields are copies, because the event object is refilled on later ticks.
		 */
		String name, type;
		long[] values;
		byte[] response;
		int userId, ref, valuesLength;
	}

	private final LinkedBlockingQueue<Seen> m_events = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		unity = new StandInPlc("MW0=12", "MW1=-3", "MW2=7", "SW0=7", "SW1=-2");
		pl7 = new StandInPlc("--pl7", "SW0=9", "SW1=-4");
	}

	@AfterClass
	public static void stopStandIns()
	{
		unity.close();
		pl7.close();
	}

	private UnitelwayPoller poller(int port) throws Exception
	{
		// The 7 passed here is the userId that pollsObjectsIntoValueEvents expects on its event.
		UnitelwayPoller poller = new UnitelwayPoller(7, STATION);
		// Port 0 leaves the poller without a master, and its ticks then fire EVENT_NO_CONNECTION.
		if (port != 0)
			poller.setUniteMaster(UnitelwaySingleTCP.getInstance().connect("localhost", port));
		poller.addListener(change -> {
			UnitelwayPollerEvent event = (UnitelwayPollerEvent) change.getNewValue();
			Seen seen = new Seen();
			seen.name = change.getPropertyName();
			seen.type = event.getType();
			seen.userId = event.getUserId();
			seen.ref = event.getRef();
			seen.valuesLength = event.getValuesLength();
			if (event.getValues() != null)
				seen.values = Arrays.copyOf(event.getValues(), event.getValuesLength());
			// The response is copied using getValuesLength, which for a direct request is the byte
			// count of the answer.
			if (event.getResponse() != null)
				seen.response = Arrays.copyOf(event.getResponse(), event.getValuesLength());
			m_events.add(seen);
		});
		return poller;
	}

	private Seen next(String name) throws InterruptedException
	{
		// poll returns null after 10 seconds, so reading seen.name then fails the test instead of
		// letting it hang.
		Seen seen = m_events.poll(10, TimeUnit.SECONDS);
		assertEquals(name, seen.name);
		return seen;
	}

	/** Lets a tick under way end, then checks that no event comes. */
	private void assertQuiet() throws InterruptedException
	{
		// The 150 ms wait covers about seven ticks of the 20 ms timer, so one event from a poller
		// that is still running would show up.
		Thread.sleep(100);
		m_events.clear();
		assertNull(m_events.poll(150, TimeUnit.MILLISECONDS));
	}

	@Test
	public void pollsObjectsIntoValueEvents() throws Exception
	{
		UnitelwayPoller poller = poller(unity.port);
		poller.init(UnitelwayPoller.STR_READ_MW, 0, 3);
		poller.start(new PollerTimer(20));
		Seen seen = next(UnitelwayPoller.EVENT_VALUE);
		poller.stop();
		assertArrayEquals(new long[] {12, -3, 7}, seen.values);
		assertEquals(3, seen.valuesLength);
		assertEquals(0, seen.ref);
		assertEquals("READ_OBJECT_MW", seen.type);
		assertEquals(7, seen.userId);
	}

	@Test
	public void systemWordsSwitchToObjectRequestsOnUnityOnly() throws Exception
	{
		// "%SW" maps to SYSTEM_WORD, a request code that the Unity stub refuses.
		String type = UnitelwayPoller.getPollerType("%SW");
		UnitelwayPoller onUnity = poller(unity.port);
		onUnity.init(type, 0, 2);
		onUnity.start(new PollerTimer(20));
		assertArrayEquals(new long[] {7, -2}, next(UnitelwayPoller.EVENT_VALUE).values);
		onUnity.stop();
		// After the refusal, the poller is expected to read %SW as objects instead, while on PL7
		// it keeps SYSTEM_WORD.
		assertEquals(UnitelwayPoller.STR_READ_SW, onUnity.getPollerTypeStr());

		// Events from the Unity poller that are still queued are dropped so that next sees only
		// PL7 events.
		m_events.clear();
		UnitelwayPoller onPl7 = poller(pl7.port);
		onPl7.init(type, 0, 2);
		onPl7.start(new PollerTimer(20));
		assertArrayEquals(new long[] {9, -4}, next(UnitelwayPoller.EVENT_VALUE).values);
		onPl7.stop();
		assertEquals(UnitelwayPoller.STR_SYSTEM_WORD, onPl7.getPollerTypeStr());
	}

	@Test
	public void reportsFailuresAndHonoursSuspendResumeStop() throws Exception
	{
		// Nothing listens on a free port, so each tick reports EVENT_COM_ERROR.
		UnitelwayPoller absent = poller(StandInPlc.freePort());
		absent.init(UnitelwayPoller.STR_READ_MW, 0, 1);
		absent.start(new PollerTimer(20));
		next(UnitelwayPoller.EVENT_COM_ERROR);
		absent.stop();

		// This poller has no master, so each tick fires EVENT_NO_CONNECTION, which lets the test
		// see when ticks run and when they stop.
		UnitelwayPoller poller = poller(0);
		poller.init(UnitelwayPoller.STR_READ_MW, 0, 1);
		poller.start(new PollerTimer(20));
		next(UnitelwayPoller.EVENT_NO_CONNECTION);
		poller.suspend();
		assertQuiet();
		poller.resume();
		next(UnitelwayPoller.EVENT_NO_CONNECTION);
		poller.stop();
		assertQuiet();
	}

	@Test
	public void pollsADirectRequest() throws Exception
	{
		UnitelwayPoller poller = poller(unity.port);
		poller.init(UnitelwayPoller.STR_DIRECT_REQUEST, new byte[] {0x0F}, 1);
		poller.start(new PollerTimer(20));
		Seen seen = next(UnitelwayPoller.EVENT_VALUE);
		poller.stop();
		// The 10 bytes are the reply code followed by "UNITY PLC", the same answer that
		// directRequest returns.
		assertEquals(10, seen.valuesLength);
		assertEquals("?UNITY PLC", new String(seen.response, "ISO-8859-1"));
	}

	@Test
	public void mapsSymbolsAndRejectsUnknownTypesAndStations()
	{
		String[][] map = {{"%M", "INTERNAL_BIT"}, {"%mw", "INTERNAL_WORD"}, {"%MD", "INTERNAL_DWORD"},
				{"%MF", "INTERNAL_DWORD"}, {"%S", "SYSTEM_BIT"}, {"%SW", "SYSTEM_WORD"},
				{"%KW", "CONSTANT_WORD"}, {"%KD", "CONSTANT_DWORD"}, {"%XX", null}};
		for (String[] pair : map)
			assertEquals(pair[1], UnitelwayPoller.getPollerType(pair[0]));
		try
		{
			// init rejects an unknown READ_OBJECT_ type with IllegalArgumentException, even when
			// no master is attached.
			new UnitelwayPoller().init("READ_OBJECT_XX", 0, 1);
			fail("unknown type");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			// A station string that does not parse makes the constructor throw
			// IllegalArgumentException.
			new UnitelwayPoller(1, "not a station");
			fail("bad station");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
