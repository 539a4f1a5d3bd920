package com.belsaria.common;

/**
 * Generic interface used to implement a network transport layer.
 */
public interface INetworkTransport
{
	/**
	 * Return codes for the transport methods: ERROR_OK is zero and every failure code is negative.
	 */
	public final static int ERROR_OK 		= 0;
	public final static int ERROR_CONN 	= -1;
	public final static int ERROR_TIMEOUT 	= -2;

	public int open();
	public int close();
    public int send(NetworkMessage msgToSend);
	public int receive(NetworkMessage msgToRecv);
};
