/*
 * STAND-IN FOR A PLC, not a PLC and not part of the library. It answers XWAY requests on TCP the
 * way the library's UnitelwayMaster expects, computing every answer from its own memory, so that
 * the library can be run and tested without a device.
 *
 *   java stubs/UnitelwayPlc.java [--port N] [--http N] [--network N] [--pl7] [NAME=VALUE ...]
 *
 * NAME is M, S, MW, KW, SW, MD, MF or KD followed by an index, e.g. MW0=12 M5=1 MD10=100000.
 * %MDi (and %MFi) is %MWi with %MWi+1 as its high word, %KDi likewise. Unset objects read 0.
 * With --http it also serves the module's web page that tells a client its XWAY address: network
 * --network (default 1), station the last number of the client's IP address.
 * It prints the ports it listens on; port 0 takes a free one.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnitelwayPlc
{
	private static final int REFUSED = 0xFD;

	private final Map<String, Integer> m_memory = new ConcurrentHashMap<>();
	private boolean m_pl7;
	private int m_network = 1;

	public static void main(String[] args) throws IOException
	{
		UnitelwayPlc plc = new UnitelwayPlc();
		int port = 502, http = -1;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--http")) http = Integer.parseInt(args[++i]);
			else if (args[i].equals("--network")) plc.m_network = Integer.parseInt(args[++i]);
			else if (args[i].equals("--pl7")) plc.m_pl7 = true;
			else plc.set(args[i]);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("XWAY " + server.getLocalPort());
		if (http >= 0)
		{
			ServerSocket web = new ServerSocket(http, 50, InetAddress.getLoopbackAddress());
			System.out.println("HTTP " + web.getLocalPort());
			new Thread(() -> plc.serveWeb(web)).start();
		}
		System.out.flush();
		for (;;)
		{
			Socket client = server.accept();
			new Thread(() -> plc.serve(client)).start();
		}
	}

	private void set(String assignment)
	{
		String[] parts = assignment.toUpperCase().split("=");
		String area = parts[0].replaceAll("[0-9]", "");
		int index = Integer.parseInt(parts[0].substring(area.length()));
		int value = Integer.parseInt(parts[1]);
		if (area.equals("MD") || area.equals("MF") || area.equals("KD"))
		{
			String words = area.equals("KD") ? "KW" : "MW";
			m_memory.put(words + index, value & 0xFFFF);
			m_memory.put(words + (index + 1), value >>> 16);
		}
		else if (area.equals("M") || area.equals("S"))
			m_memory.put(area + index, value != 0 ? 1 : 0);
		else if (area.equals("MW") || area.equals("KW") || area.equals("SW"))
			m_memory.put(area + index, value & 0xFFFF);
		else
			throw new IllegalArgumentException("unknown object " + assignment);
	}

	/** Bits of one object: 1 for a bit, 16 for a word, 32 for a double word built from two words. */
	private long get(String area, int index)
	{
		if (area.equals("MD") || area.equals("KD"))
		{
			String words = area.equals("KD") ? "KW" : "MW";
			return get(words, index) | get(words, index + 1) << 16;
		}
		return m_memory.getOrDefault(area + index, 0);
	}

	private void serve(Socket client)
	{
		try (Socket socket = client)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			for (;;)
			{
				byte[] apdu = new byte[7];
				in.readFully(apdu);
				byte[] body = new byte[((apdu[4] & 0xFF) << 8 | (apdu[5] & 0xFF)) - 1];
				in.readFully(body);

				int start = headerEnd(body);
				byte[] header = Arrays.copyOf(body, start);
				header[1] = body[3];
				header[2] = body[4];
				header[3] = body[1];
				header[4] = body[2];
				byte[] answer = answer(Arrays.copyOfRange(body, start, body.length));
				if (start + answer.length + 1 > 255)
					answer = new byte[] { (byte) REFUSED };

				byte[] frame = new byte[7 + start + answer.length];
				frame[3] = 1;
				frame[5] = (byte) (start + answer.length + 1);
				System.arraycopy(header, 0, frame, 7, start);
				System.arraycopy(answer, 0, frame, 7 + start, answer.length);
				out.write(frame);
				out.flush();
			}
		}
		catch (IOException ex)
		{
			// the client closed the connection
		}
	}

	/** GET /unsecure/embedded/get?getxway?IP, answered in HTTP/1.0, then the connection closes. */
	private void serveWeb(ServerSocket web)
	{
		for (;;)
		{
			try (Socket socket = web.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String[] request = in.readLine().split(" ");
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
					;
				String prefix = "/unsecure/embedded/get?getxway?";
				String answer;
				if (request[0].equals("GET") && request[1].startsWith(prefix))
				{
					String[] numbers = request[1].substring(prefix.length()).split("[^0-9]+");
					answer = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<HTML><BODY>Network:" + m_network
							+ "Station:" + numbers[numbers.length - 1] + "</BODY></HTML>";
				}
				else
					answer = "HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\n\r\n";
				socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
			}
			catch (IOException ex)
			{
				// the client went away
			}
		}
	}

	/** Index just past the XWAY header and its extension blocks. */
	private static int headerEnd(byte[] body)
	{
		int index = 5;
		boolean chain = (body[0] & 1) == 1;
		boolean fipio = (body[2] & 0xF) == 8 || (body[2] & 0xF) == 9 || (body[4] & 0xF) == 8 || (body[4] & 0xF) == 9;
		for (int pass = 0; pass < 2; pass++)
		{
			if (pass == 0 ? !chain : !fipio)
				continue;
			boolean end = false;
			while (!end && index < body.length)
			{
				end = (body[index] & 8) != 0;
				index += (body[index] & 7) + 1;
			}
		}
		return Math.min(index, body.length);
	}

	private byte[] answer(byte[] request)
	{
		if (request.length == 0)
			return new byte[] { (byte) REFUSED };
		int code = request[0] & 0xFF;
		if (code == 0x0F)
		{
			byte[] name = (m_pl7 ? "PL7 PLC" : "UNITY PLC").getBytes();
			byte[] answer = new byte[1 + name.length];
			answer[0] = 0x3F;
			System.arraycopy(name, 0, answer, 1, name.length);
			return answer;
		}
		if (code == 0x36 && request.length >= 8)
			return readObjects(request);
		if (request.length >= 4)
		{
			String area = null;
			int bits = 16;
			boolean unity = false;	// answered by a Unity PLC too
			switch (code)
			{
				case 0x00: area = "M"; bits = 1; unity = true; break;
				case 0x01: area = "S"; bits = 1; break;
				case 0x04: area = "MW"; unity = true; break;
				case 0x05: area = "KW"; break;
				case 0x06: area = "SW"; break;
				case 0x40: area = "MD"; bits = 32; break;
				case 0x41: area = "KD"; bits = 32; break;
			}
			if (area != null && (unity || m_pl7))
			{
				long value = get(area, (request[2] & 0xFF) | (request[3] & 0xFF) << 8);
				byte[] answer = new byte[1 + Math.max(1, bits / 8)];
				answer[0] = (byte) (code + 0x30);
				for (int i = 1; i < answer.length; i++)
					answer[i] = (byte) (value >> (8 * (i - 1)));
				return answer;
			}
		}
		return new byte[] { (byte) REFUSED };
	}

	/** 0x36, category, segment, type, ref (2 bytes), count (2 bytes), low byte first. */
	private byte[] readObjects(byte[] request)
	{
		int segment = request[2] & 0xFF, type = request[3] & 0xFF;
		int ref = (request[4] & 0xFF) | (request[5] & 0xFF) << 8;
		int count = (request[6] & 0xFF) | (request[7] & 0xFF) << 8;
		String area = null;
		int bits = 0;
		if (segment == 100 && type == 5) { area = "M"; bits = 1; }
		else if (segment == 100 && type == 6) { area = "S"; bits = 1; }
		else if (segment == 104 && type == 7) { area = "MW"; bits = 16; }
		else if (segment == 104 && type == 8) { area = "MD"; bits = 32; }
		else if (segment == 105 && type == 7) { area = "KW"; bits = 16; }
		else if (segment == 105 && type == 8) { area = "KD"; bits = 32; }
		else if (segment == 106 && type == 7) { area = "SW"; bits = 16; }
		if (area == null)
			return new byte[] { (byte) REFUSED };

		byte[] answer = new byte[2 + (count * bits + 7) / 8];
		answer[0] = 0x66;
		answer[1] = (byte) type;
		for (int i = 0; i < count; i++)
		{
			long value = get(area, ref + i);
			if (bits == 1)
				answer[2 + i / 8] |= (byte) ((value & 1) << (i % 8));
			else
				for (int b = 0; b < bits / 8; b++)
					answer[2 + i * bits / 8 + b] = (byte) (value >> (8 * b));
		}
		return answer;
	}
}
