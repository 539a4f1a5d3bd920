/*
 * Tests UnitelwayTCP framing against a plain ServerSocket peer. It checks the prefix written by
 * send, the body kept by receive, the rejection of a frame with another protocol number, and
 * failure when the peer closes before a frame is complete.
 */
package com.belsaria.Unitelway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belsaria.common.NetworkMessage;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.Test;

public class UnitelwayTCPTest
{
	@Test
	public void framesMessagesAndRejectsAnotherProtocol() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			// The connection completes in the socket's backlog, so accept after the constructor
			// still finds it.
			UnitelwayTCP transport = new UnitelwayTCP("localhost", server.getLocalPort());
			try (Socket peer = server.accept())
			{
				NetworkMessage request = new NetworkMessage(16);
				request.m_buffer[0] = 1;
				request.m_buffer[1] = 2;
				request.m_buffer[2] = 3;
				request.m_length = 3;
				assertEquals(0, transport.send(request));
				byte[] sent = new byte[10];
				new DataInputStream(peer.getInputStream()).readFully(sent);
				// Seven prefix bytes come before the payload; bytes 4 and 5 hold 4, which is the 3
				// payload bytes plus one, matching the stub that reads length minus one bytes
				// after the prefix.
				assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 4, 0, 1, 2, 3}, sent);

				// A length of 7 means 6 body bytes, so m_length becomes 6.
				peer.getOutputStream().write(new byte[] {0, 0, 0, 1, 0, 7, 0, 9, 8, 7, 6, 5, 4});
				NetworkMessage answer = new NetworkMessage(16);
				assertEquals(0, transport.receive(answer));
				assertArrayEquals(new byte[] {9, 8, 7, 6, 5, 4}, Arrays.copyOf(answer.m_buffer, answer.m_length));

				// Byte 3 is 2 instead of 1, so receive rejects the frame, and the send after it
				// fails as well.
				peer.getOutputStream().write(new byte[] {0, 0, 0, 2, 0, 7, 0});
				assertEquals(-1, transport.receive(answer));
				assertEquals(-1, transport.send(request));
			}
		}
	}

	@Test
	public void failsWhenThePeerClosesMidFrame() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			UnitelwayTCP transport = new UnitelwayTCP("localhost", server.getLocalPort());
			NetworkMessage answer = new NetworkMessage(16);
			try (Socket peer = server.accept())
			{
				// Only 2 of the 6 announced body bytes arrive before the close, so receive must
				// fail instead of returning a short message.
				peer.getOutputStream().write(new byte[] {0, 0, 0, 1, 0, 7, 0, 9, 8});
			}
			assertEquals(-1, transport.receive(answer));

			// open reconnects to the same server, which is why a second accept is needed.
			transport.open();
			try (Socket peer = server.accept())
			{
				peer.getOutputStream().write(new byte[] {0, 0, 0, 1, 0, 7, 0, 9, 8, 7, 6, 5, 4});
				assertEquals(0, transport.receive(answer));
				// Linger 0 makes close reset the connection, so the next receive sees an error.
				peer.setSoLinger(true, 0);
			}
			assertEquals(-1, transport.receive(answer));
		}
	}
}
