package com.belsaria.Unitelway.poller;

/**
 * Defines a wrapper for event fired by the <code>UnitelwayPoller</code> class.
 * Typically, it provides both the <i>user identifier</i> field and the
 * <i>values</i> field.
 * <p>
 * The <code>UnitelwayPoller</code> class contains an object of this class type.
 * On the remote PC side, this event will be handled to get polling result.
 *
 * @see com.belsaria.Unitelway.poller.UnitelwayPoller
 */
public class UnitelwayPollerEvent {

	// User identifier. This identifier is used to identify events
	// fired on the application side.
	private int m_userId;

	// Unitelway unit identifier.
	private String m_unitId;

	// Used request type
	private String m_type;

	// Data resulting of the polling.
	private long m_values[];

	// Length of the m_values array
	private int m_valuesLength;

	// Reference to the first data read
	private int m_ref;

	// Size of data read
	private int m_length;

	/**
	 * This is set only for direct requests, and it is the poller's response buffer itself. reset()
	 * leaves it in place.
	 */
	private byte[] m_response;


	public int getUserId() {
		return m_userId;
	}
	public void setUserId(int p_userId) {
		m_userId = p_userId;
	}

	public String getStation() {
		return m_unitId;
	}
	public void setStation(String p_unitId) {
		m_unitId = p_unitId;
	}

	public String getType() {
		return m_type;
	}
	public void setType(String p_type) {
		m_type = p_type;
	}

	public long[] getValues() {
		return m_values;	
	}
	/**
	 * Stores the caller's array. The poller passes the same buffer on every poll, so its contents
	 * change after the event has been fired.
	 */
	public void setValues(long[] p_values) {
		m_values = p_values;
	}

	public int getValuesLength() {
		return m_valuesLength;
	}

	public void setValuesLength(int p_size) {
		m_valuesLength = p_size;
	}

	public int getLength() {
		return m_length;
	}

	public void setLength(int p_length) {
		m_length = p_length;
	}

	public int getRef() {
		return m_ref;
	}
	public void setRef(int p_ref) {
		m_ref = p_ref;
	}

	public byte[] getResponse() {
		return m_response;
	}
	public void setResponse(byte[] p_response) {
		m_response = p_response;
	}

	/**
	 * Resets embedded fields of this class to default values.
	 * <p>
	 * This method is called by the <code>UnitelwayPoller</code>
	 * class when request has failed.
	 */
	void reset() {
		// Only the values and their count are cleared. User id, station, type, ref, length and
		// response keep their last values.
		m_values = null;
		m_valuesLength = 0;
	}

}
