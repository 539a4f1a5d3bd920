package com.belsaria.common;

/**
 * An instance of this class represents a buffer to
 * send a request and receive a response from an agent.
 */
public class NetworkMessage 
{
    public int m_transID;	/* The id of the transaction		   */
    /**
     * Counts the valid bytes from the start of m_buffer; the buffer size itself is fixed at
     * construction.
     */
    public int m_length;	/* The length of valid data in buffer	   */
    public byte m_buffer[]; /* The buffer for the request or response  */
    
    /**
     * Constructs a new NetworkMessage instance.
     * 
     * @param bufferSize	the size of the message buffer in bytes
     */
    public NetworkMessage(int bufferSize)
    {
	    m_buffer  = new byte[bufferSize];
	    m_length  = 0;
	    m_transID = 0;
	}
};
