package com.belsaria.Unitelway;

import com.belsaria.common.IDirectRequest;
import com.belsaria.common.INetworkTransport;
import com.belsaria.common.NetworkAddress;
import com.belsaria.common.NetworkMessage;

/**
 * Reads PLC objects and sends direct requests over one transport. Every request goes through one
 * synchronized exchange: XWAY header, request bytes, then the answer's own bytes.
 */
public class UnitelwayMaster implements IDirectRequest
{
	private static final byte IDENTIFICATION = 0x0F;
	private static final byte CR_REFUSED = (byte) 0xFD;

	private INetworkTransport m_transport;

	public UnitelwayMaster(INetworkTransport transport)
	{
		m_transport = transport;
	}

	public INetworkTransport getTransport()
	{
		return m_transport;
	}

	/**
	 * Reads length objects from ref. type is one of the poller's STR_ names.
	 *
	 * @return	the number of values stored in values, -2 when the PLC refuses the request, -1 on
	 *			any other failure.
	 */
	public int read(String type, String station, int ref, int length, long[] values) throws Exception
	{
		AddressXWAY source = defaultSource();
		AddressXWAY destination = AddressXWAY.parse(station);
		byte[] answer = new byte[UnitelwayConst.MAX_MESSAGE_LENGTH_RESPONSE];

		if (type.startsWith("READ_OBJECT_"))
		{
			byte segment, objType;
			int size;	// en bits
			String obj = type.substring(12);
			if (obj.equals("M")) { segment = UnitelwayConst.M_SEGMENT; objType = UnitelwayConst.M_TYPE; size = 1; }
			else if (obj.equals("S")) { segment = UnitelwayConst.S_SEGMENT; objType = UnitelwayConst.S_TYPE; size = 1; }
			else if (obj.equals("MW")) { segment = UnitelwayConst.MW_SEGMENT; objType = UnitelwayConst.MW_TYPE; size = 16; }
			else if (obj.equals("MD") || obj.equals("MF")) { segment = UnitelwayConst.MD_SEGMENT; objType = UnitelwayConst.MD_TYPE; size = 32; }
			else if (obj.equals("KW")) { segment = UnitelwayConst.KW_SEGMENT; objType = UnitelwayConst.KW_TYPE; size = 16; }
			else if (obj.equals("KD")) { segment = UnitelwayConst.KD_SEGMENT; objType = UnitelwayConst.KD_TYPE; size = 32; }
			else if (obj.equals("SW")) { segment = UnitelwayConst.SW_SEGMENT; objType = UnitelwayConst.SW_TYPE; size = 16; }
			else return -1;

			byte[] request = { UnitelwayConst.READ_OBJECT, UnitelwayConst.READ_CATEGORY, segment, objType,
					(byte) ref, (byte) (ref >> 8), (byte) length, (byte) (length >> 8) };
			int count = exchange(source, destination, request, request.length, answer);
			if (count > 0 && answer[0] == CR_REFUSED)
				return -2;
			if (count < 2 + (length * size + 7) / 8 || answer[0] != UnitelwayConst.READ_OBJECT + UnitelwayConst.CR_READ_POSITIVE
					|| answer[1] != objType)
				return -1;
			for (int i = 0; i < length; i++)
			{
				if (size == 1)
					values[i] = (answer[2 + i / 8] >> (i % 8)) & 1;
				else
					values[i] = value(answer, 2 + i * size / 8, size / 8);
			}
			return length;
		}

		byte code;
		int bytes;
		if (type.equals("INTERNAL_BIT")) { code = UnitelwayConst.READ_INTERNAL_BIT; bytes = 1; }
		else if (type.equals("SYSTEM_BIT")) { code = UnitelwayConst.READ_SYSTEM_BIT; bytes = 1; }
		else if (type.equals("INTERNAL_WORD")) { code = UnitelwayConst.READ_INTERNAL_WORD; bytes = 2; }
		else if (type.equals("CONSTANT_WORD")) { code = UnitelwayConst.READ_CONSTANT_WORD; bytes = 2; }
		else if (type.equals("SYSTEM_WORD")) { code = UnitelwayConst.READ_SYSTEM_WORD; bytes = 2; }
		else if (type.equals("INTERNAL_DWORD")) { code = UnitelwayConst.READ_INTERNAL_DWORD; bytes = 4; }
		else if (type.equals("CONSTANT_DWORD")) { code = UnitelwayConst.READ_CONSTANT_DWORD; bytes = 4; }
		else return -1;

		// Requete PL7 : un objet par requete
		for (int i = 0; i < length; i++)
		{
			int address = ref + i;
			byte[] request = { code, UnitelwayConst.READ_CATEGORY, (byte) address, (byte) (address >> 8) };
			int count = exchange(source, destination, request, request.length, answer);
			if (count > 0 && answer[0] == CR_REFUSED)
				return -2;
			if (count < 1 + bytes || answer[0] != (byte) (code + UnitelwayConst.CR_READ_POSITIVE))
				return -1;
			values[i] = (bytes == 1) ? answer[1] & 1 : value(answer, 1, bytes);
		}
		return length;
	}

	/**
	 * @return	1 when the PLC runs Unity, 0 when it does not, -1 when it gives no identification.
	 */
	public int isUnityPLC(String station) throws Exception
	{
		AddressXWAY source = defaultSource();
		byte[] request = { IDENTIFICATION };
		byte[] answer = new byte[UnitelwayConst.MAX_MESSAGE_LENGTH_RESPONSE];
		int count = exchange(source, AddressXWAY.parse(station), request, request.length, answer);
		if (count < 1 || answer[0] != IDENTIFICATION + UnitelwayConst.CR_READ_POSITIVE)
			return -1;
		String product = new String(answer, 1, count - 1, "ISO-8859-1");
		return product.toUpperCase().contains("UNITY") ? 1 : 0;
	}

	/**
	 * Sends request[0..length) to addrInfo's destination and copies the answer into response.
	 *
	 * @return	the number of bytes in response, -1 on any failure.
	 */
	public int directRequest(NetworkAddress addrInfo, int length, byte[] request, byte[] response)
	{
		try
		{
			return exchange(new AddressXWAY(addrInfo.getIntSrceAddress()), AddressXWAY.parse(addrInfo.getStrDestAddress()),
					request, length, response);
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	/**
	 * DEFAULT_SOURCE_ADDRESS read as net.station.gate numbers.
	 */
	private static AddressXWAY defaultSource()
	{
		return new AddressXWAY(new NetworkAddress(UnitelwayConst.DEFAULT_SOURCE_ADDRESS).getIntDestAddress());
	}

	/**
	 * Signed little-endian value of bytes bytes at offset.
	 */
	private static long value(byte[] buffer, int offset, int bytes)
	{
		long value = buffer[offset + bytes - 1];
		for (int i = bytes - 2; i >= 0; i--)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	/**
	 * One request and its answer: XWAY header then request, and the answer's bytes after its
	 * header copied into answer.
	 *
	 * @return	the number of bytes copied into answer, -1 on failure.
	 */
	private synchronized int exchange(AddressXWAY source, AddressXWAY destination, byte[] request, int length, byte[] answer)
	{
		NetworkProtocolXWAY protocol = new NetworkProtocolXWAY(source, destination);
		if (protocol.getXWAY_Header() == null)
			return -1;

		NetworkMessage message = new NetworkMessage(UnitelwayConst.MAX_MESSAGE_LENGTH_REQUEST);
		message.m_length = protocol.map(message.m_buffer, 0);
		System.arraycopy(request, 0, message.m_buffer, message.m_length, length);
		message.m_length += length;

		// Si l'envoi echoue, on rouvre la connexion une fois
		if (m_transport.send(message) != INetworkTransport.ERROR_OK)
		{
			m_transport.open();
			if (m_transport.send(message) != INetworkTransport.ERROR_OK)
				return -1;
		}

		NetworkMessage received = new NetworkMessage(UnitelwayConst.MAX_MESSAGE_LENGTH_RESPONSE);
		if (m_transport.receive(received) != INetworkTransport.ERROR_OK)
			return -1;
		int start = NetworkProtocolXWAY.unmap(received.m_buffer, 0);
		int count = received.m_length - start;
		if (count < 0)
			return -1;
		System.arraycopy(received.m_buffer, start, answer, 0, count);
		return count;
	}
}
