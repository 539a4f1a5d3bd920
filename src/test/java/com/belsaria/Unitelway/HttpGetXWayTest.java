/*
 * Checks HttpGetXWay against the web page served by a StandInPlc run with --http and network 5. It
 * also checks the fallback address that is returned when no server answers.
 */
package com.belsaria.Unitelway;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpGetXWayTest
{
	@Test
	public void asksTheModuleForThisClientsAddress() throws Exception
	{
		try (StandInPlc plc = new StandInPlc("--http", "0", "--network", "5"))
		{
			// The station is the last number of the client's IP address, which is 1 for localhost,
			// so "5.1.0" is expected.
			assertEquals("5.1.0", new HttpGetXWay("localhost:" + plc.httpPort).getXWayAddress());

			HttpGetXWay page = new HttpGetXWay("localhost:" + plc.httpPort);
			assertEquals("HTTP/1.0 200 OK", page.getHeaderField(0));
			// The server sends "Content-Type", so the field lookup must match regardless of case.
			assertEquals("text/html", page.getHeaderField("content-type"));
			// The server wraps this text in HTML and BODY tags, so getBody returns the text with
			// those tags removed.
			assertEquals("Network:5Station:1", page.getBody());
		}
	}

	@Test
	public void fallsBackWhenNothingAnswers() throws Exception
	{
		assertEquals("101.63.0", new HttpGetXWay("localhost:" + StandInPlc.freePort()).getXWayAddress());
	}
}
