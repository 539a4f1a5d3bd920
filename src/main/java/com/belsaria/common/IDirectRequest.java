package com.belsaria.common;

/**
 * Generic interface used to do direct-access-to-register actions
 */
public interface IDirectRequest
{
    /**
     * Send a direct-action request to a network module.
     *
     * @param	addrInfo			Address of the destination station
     * @param	posToResponse		The starting position of the response in
     *                          	the response buffer; intended as a
     *                          	compensator in the case there's initial
     *                          	data that needs to be skipped.
     * @param	requestBytes		The bytes which form this request;
     *                          	this method calculates the bytes to
     *                          	send on the network layer including
     *                          	network-dependent headers and CRC bytes.
     * @param	responseBytes		The byte-array to receive the complete
     *                          	response, which includes the supplementary
     *                          	network-dependent header and CRC bytes.
     *
     * @return	int					This method returns the number of valid
     *                          	bytes contained in the response.
     */
    public int directRequest( NetworkAddress addrInfo,
                            int posToResponse,
                            byte[] requestBytes,
                            byte[] responseBytes );
};
