package com.belsaria.Unitelway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/UnitelwayPlc.java, the stand-in PLC, in its own JVM on a free port of localhost.
 */
public class StandInPlc implements AutoCloseable
{
	public final int port;
	/** The web page's port, with --http. */
	public int httpPort;
	private final Process m_process;

	public StandInPlc(String... args) throws IOException
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/UnitelwayPlc.java", "--port", "0"));
		command.addAll(Arrays.asList(args));
		m_process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
		port = portOf(out.readLine());
		if (command.contains("--http"))
			httpPort = portOf(out.readLine());
	}

	private static int portOf(String line)
	{
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	/** A port of localhost on which nothing listens. */
	public static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public void close()
	{
		m_process.destroy();
	}
}
