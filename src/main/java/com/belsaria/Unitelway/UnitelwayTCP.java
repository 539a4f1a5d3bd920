/*
 * Carries framed messages over a TCP socket: the constructor opens the connection at once, send
 * prepends a 7-byte header holding the protocol id and a big-endian length, and receive checks
 * that same header before reading the payload into the caller's message. Any I/O failure or
 * rejected header calls close, which nulls the streams, so later send and receive calls return -1
 * until open succeeds again. The socket timeout is set to the write or read value before each
 * operation.
 */
package com.belsaria.Unitelway;

import com.belsaria.common.INetworkTransport;
import com.belsaria.common.NetworkMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class UnitelwayTCP implements INetworkTransport
{
	public static final int UTW_TCP_PORT = 502;
	public static final int UTW_APDU_HEADER_LENGTH = 7;
    public static final int UTW_XWAY_HEADER_LENGTH = 5;
	public static final int UTW_MIN_DATA_LENGTH = 1;
	public static final int UTW_MAX_DATA_LENGTH = 255; 
	/**
	 * 7 + 5 + 255 = 267 bytes.
	 */
	public static final int UTW_MAX_FRAME_LENGTH = UTW_APDU_HEADER_LENGTH + UTW_XWAY_HEADER_LENGTH + UTW_MAX_DATA_LENGTH;
	public static final short UTW_PROT_ID = 1;

	private int m_status;
	private String m_host;
	private int m_port;

	private Socket m_socket;
	private int m_readTimeout = 10000;
	private int m_writeTimeout = 5000;
	private BufferedInputStream m_in;
	private BufferedOutputStream m_out;
	/**
	 * Reused on every receive; only its first 7 bytes are filled.
	 */
	private byte[] m_recvHeader = new byte[UTW_APDU_HEADER_LENGTH + UTW_XWAY_HEADER_LENGTH];

	public UnitelwayTCP(String host, int port)
	{
		this.m_host = host;
		this.m_port = port;
		// The result of open is not checked here; if it fails the streams stay null and send and
		// receive return -1.
		open();
	} 

	/**
	* Open the transport protocol
	*/
	public final int open()
	{
		try
		{
			m_socket = new Socket(m_host, m_port);
			m_socket.setTcpNoDelay(true);
			m_out = new BufferedOutputStream(m_socket.getOutputStream());
			m_in = new BufferedInputStream(m_socket.getInputStream());
			return 0;
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	/**
	* Close the transport protocol.
	*/
	public int close()
	{
		try
		{
			m_socket.close();
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
		finally
		{
			m_socket = null;
			m_in = null;
			m_out = null;
		}
	}

	/**
	* Network send.
	*/
	public int send(NetworkMessage mess)
	{
		if (m_out == null)
			return -1;

		UnitelwayConst.HEADER_INVOKELD[0] = 0;
		UnitelwayConst.HEADER_INVOKELD[1] = 0;
		UnitelwayConst.HEADER_PROTOCOLID[0] = UTW_PROT_ID;
		UnitelwayConst.HEADER_PROTOCOLID[1] = 0;
		// The length field counts the payload plus the byte at header[6]; a 10-byte payload gives
		// 11, written as header[4] = 0 and header[5] = 11.
		int lengthXWay = mess.m_length + 1;
		UnitelwayConst.HEADER_LENGTH_XWAY[0] = (byte)(lengthXWay & 0xff);
		UnitelwayConst.HEADER_LENGTH_XWAY[1] = (byte)(lengthXWay >> 8);

		byte[] header = new byte[UnitelwayTCP.UTW_APDU_HEADER_LENGTH];
		header[0] = UnitelwayConst.HEADER_INVOKELD[0];
		header[1] = UnitelwayConst.HEADER_INVOKELD[1];
		header[2] = UnitelwayConst.HEADER_PROTOCOLID[1];
		header[3] = UnitelwayConst.HEADER_PROTOCOLID[0];
		header[4] = UnitelwayConst.HEADER_LENGTH_XWAY[1];
		header[5] = UnitelwayConst.HEADER_LENGTH_XWAY[0];
		header[6] = 0;

		try
		{
			m_socket.setSoTimeout(m_writeTimeout);
			m_out.write(header, 0, header.length);			
			m_out.write(mess.m_buffer, 0, mess.m_length);
			m_out.flush();
			return 0;
		} 
		catch (Exception ex)
		{
			close();
		}
		return -1;
	}


	/**
	* Network receive
	*/
	public int receive(NetworkMessage mess)
	{
		if (m_in == null)
			return -1;

		boolean valid = true;
		
		// Read the APDU header; a header cut short is rejected like a bad one.
		if (!recvLow(UTW_APDU_HEADER_LENGTH, m_recvHeader))
			valid = false;

		mess.m_transID = (m_recvHeader[0] << 8) + m_recvHeader[1];

		int protID = (m_recvHeader[2] << 8) + m_recvHeader[3];
		if (protID != UTW_PROT_ID)
			valid = false;

		if (m_recvHeader[4] != 0)
			valid = false;

		// Only the low length byte is used, since the high byte must be zero; values below 7 are
		// rejected.
		int dataLength = m_recvHeader[5] & 0xff;
		if (dataLength < UTW_APDU_HEADER_LENGTH)
			valid = false;
		if (!valid)
		{
			close();
			return -1;
		}
		// The length includes the header byte at offset 6, which was already read, so 11 leaves 10
		// payload bytes to read.
		dataLength--;

		if (!recvLow(dataLength, mess.m_buffer))
		{
			close();
			return -1;
		}
		mess.m_length = dataLength;
		return 0;
	}


	/**
	 * Receive data.
	 */
	public boolean recvLow(int length, byte[] data)
	{
		int nbBytesTotal = 0;

		int nbBytes = 0;
		// A single read may return fewer bytes than asked, so it loops until length bytes arrive;
		// end of stream returns false without closing.
		while (nbBytesTotal < length)
		{
			try
			{
				m_socket.setSoTimeout(m_readTimeout);
				nbBytes = m_in.read(data, nbBytesTotal, length - nbBytesTotal);
			}
			catch (IOException ex)
			{
				close();
				return false;
			}
			if (nbBytes == -1)
				return false;
			nbBytesTotal += nbBytes;
		}
		return true;
	}

};
