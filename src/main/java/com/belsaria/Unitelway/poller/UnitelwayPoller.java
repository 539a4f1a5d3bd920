package com.belsaria.Unitelway.poller;

import com.belsaria.Unitelway.AddressXWAY;
import com.belsaria.Unitelway.UnitelwayConst;
import com.belsaria.Unitelway.UnitelwayMaster;
import com.belsaria.common.NetworkAddress;
import com.belsaria.common.poller.IPollerTimerListener;
import com.belsaria.common.poller.PollerTimer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EventObject;

/**
 * The poller objects are used to periodically read data from
 * the PLC and report it to the listeners. It uses timers
 * to generate the periodic trigger.
 * <p>
 * A poller either reads PLC objects (like M Words, KD, etc.) or
 * sends a direct request to the PLC.
 * <p>
 * A poller is only configured to call the appropriate UnitelwayMaster
 * method. This master object communicates with the underlying transport
 * to reach the remote station.
 *
 * @see com.belsaria.Unitelway.UnitelwayMaster
 * @see com.belsaria.Unitelway.poller.UnitelwayPollerEvent
 * @see com.belsaria.common.poller.PollerTimer
 */
public class UnitelwayPoller implements IPollerTimerListener{


	private static final String STR_TYPE_NOT_SUPPORTED = "Type not supported: ";
	public final static String EVENT_VALUE = "VALUE";

	/**
	 * Event used when the communication with the PLC fails.
	 * The first parameter (<code>oldValue</code>) is set to <code>null</code>.
	 * The second parameter (<code>newValue</code>) is set to a
	 * <code>UnitelwayPollerEvent</code> object.
	 */
	public final static String EVENT_COM_ERROR = "COM_ERROR";
	
	/**
	 * Event used when no master or no transport is available.
	 * The first parameter (<code>oldValue</code>) is set to <code>null</code>.
	 * The second parameter (<code>newValue</code>) is set to a
	 * <code>UnitelwayPollerEvent</code> object.
	 */
	public final static String EVENT_NO_CONNECTION = "NO_CONNECTION";


	// Polling method type
	/**
	 * Type of request used to read <code>%MW</code> objects.
	 */
	public final static String STR_READ_MW = "READ_OBJECT_MW";

	/**
	 * Type of request used to read <code>%SW</code> objects.
	 */
	public final static String STR_READ_SW = "READ_OBJECT_SW";
	
	/**
	 * Type of request used to read <code>%KW</code> objects.
	 */
	public final static String STR_READ_KW = "READ_OBJECT_KW";

	/**
	 * Type of request used to read <code>%S</code> objects.
	 */
	public final static String STR_READ_S = "READ_OBJECT_S";

	/**
	 * Type of request used to read <code>%M</code> objects.
	 */
	public final static String STR_READ_M = "READ_OBJECT_M";

	/**
	 * Type of request used to read <code>%MD</code> objects.
	 */
	public final static String STR_READ_MD = "READ_OBJECT_MD";
	
	/**
	 * Type of request used to read <code>%MF</code> objects.
	 */
	public final static String STR_READ_MF = "READ_OBJECT_MF";

	/**
	 * Type of request used to read <code>%KD</code> objects.
	 */
	public final static String STR_READ_KD = "READ_OBJECT_KD";

	/**
	 * Type of request used to read the PLC identification.
	 */
	public final static String STR_IDENTIFICATION = "IDENTIFICATION";

	/**
	 * Type of request used to send a direct request (user defined) to the PLC.
	 */
	public final static String STR_DIRECT_REQUEST = "DIRECT_REQUEST";

	/**
	* Type of request used to read a system word
	*/
	public final static String STR_SYSTEM_WORD = "SYSTEM_WORD";
	/**
	* Type of request used to read a system bit
	*/
	public final static String STR_SYSTEM_BIT = "SYSTEM_BIT";
	/**
	* Type of request used to read a constant word
	*/
	public final static String STR_CONSTANT_WORD = "CONSTANT_WORD";
	/**
	* Type of request used to read a internal bit
	*/
	public final static String STR_INTERNAL_BIT = "INTERNAL_BIT";
	/**
	* Type of request used to read a internal word
	*/
	public final static String STR_INTERNAL_WORD = "INTERNAL_WORD";
	/**
	* Type of request used to read a internal double word
	*/
	public final static String STR_INTERNAL_DWORD = "INTERNAL_DWORD";
	/**
	* Type of request used to read a constant double
	*/
	public final static String STR_CONSTANT_DWORD = "CONSTANT_DWORD";

	///////////////////////////////////////////////////////////////////////////
	// Polling method type
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Type of request used to read <code>%MW</code> objects.
	 */
	protected final static int TYPE_READ_MW = 1;

	/**
	 * Type of request used to read <code>%S</code> objects.
	 */
	protected final static int TYPE_READ_S = 2;

	/**
	 * Type of request used to read <code>%M</code> objects.
	 */
	protected final static int TYPE_READ_M = 3;

	/**
	 * Type of request used to read <code>%MD</code> objects.
	 */
	protected final static int TYPE_READ_MD = 4;

	/**
	 * Type of request used to read <code>%MF</code> objects.
	 */
	protected final static int TYPE_READ_MF = 10;

	/**
	 * Type of request used to read <code>%KD</code> objects.
	 */
	protected final static int TYPE_READ_KD = 9;

	/**
	 * Type of request used to read the PLC identification.
	 */
	protected final static int TYPE_READ_IDENTIFICATION = 5;

	/**
	 * Type of request used to send a direct request to the PLC.
	 */
	protected final static int TYPE_READ_DIRECT_REQUEST = 6;

	/**
	 * Type of request used to read <code>%SW</code> objects.
	 */
	protected final static int TYPE_READ_SW = 7;
	
	/**
	 * Type of request used to read <code>%KW</code> objects.
	 */
	protected final static int TYPE_READ_KW = 8;
	
	/**
	 * These are the generic object types. After a Unity PLC is detected, changeTypeForUnity
	 * replaces some of them with the matching READ_ types.
	 */
	protected final static int TYPE_SYSTEM_WORD = 11;
	protected final static int TYPE_SYSTEM_BIT = 12;
	protected final static int TYPE_CONSTANT_WORD = 13;
	protected final static int TYPE_INTERNAL_BIT = 14;
	protected final static int TYPE_INTERNAL_WORD = 15;
	protected final static int TYPE_INTERNAL_DWORD = 16;
	protected final static int TYPE_CONSTANT_DWORD = 17;

	// Reference to the UnitelwayMaster instance used to perform the data
	// exchange with the PLC.
	protected UnitelwayMaster m_uteMaster;

	// Reference to the timer used to generate the periodic data
	// trigger to poll data from the PLC.
	protected PollerTimer m_timer;

	// Poller state flag. When this flag is set to true (initial value),
	// it means that the poller is suspended (it does not communicate with
	// the PLC). This flag allows the implementation of a dynamic on/off
	// poller mode.
	private boolean m_suspended;

	/**
	 * This delivers VALUE, COM_ERROR and NO_CONNECTION. Because oldValue is always null,
	 * PropertyChangeSupport fires every time, even though the same event object is passed again.
	 */
	private PropertyChangeSupport m_changeEvent;

	// Unitelway network address.
	protected NetworkAddress m_networkAddr;

	// User identifier. It is used to identify events fired on the
	// application side.
	protected int m_userId;

	// Read type in String format
	private String m_strType;

	// Read type in Integer format
	private int m_type; 

	// first data index
	protected int m_ref;

	// number of values for this poller
	protected int m_length;

	// array to accomodate all the data received by this poller
	// following a polling
	protected long m_data[];

	// event fired following a polling
	protected UnitelwayPollerEvent m_uteEvent;

	// system request
	protected byte[] m_request; 

	// system response
	protected byte[] m_response;

	// To know if it's a UNITY PL7 or not
	protected int m_Unity;

	/**
	 * Creates a poller object using default values. Default
	 * user identifier is set to <code>0</code>.
	 */
	public UnitelwayPoller() {
		// The station defaults to "0.0.0".
		this(0, "0.0.0");
	}

	/**
	 * Creates a poller object using a user identifier.
	 *
	 * @param userId user identifier. It is used to identify events.
	 */
	public UnitelwayPoller(int userId) {
		this(userId, "0.0.0");
	}

	/**
	 * Creates a poller object using both a user identifier and an
	 * Unitelway unit identifier.
	 *
	 * @param userId user identifier. It is used to identify events.
	 * @param station Unitelway unit identifier.
	 */
	public UnitelwayPoller(int userId, String station) throws IllegalArgumentException {

		try {
			checkUnitId(station);
		}
		catch (Exception ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
		this.m_userId = userId;
		// Only station varies between pollers; the first address is the same for every poller.
		this.m_networkAddr = new NetworkAddress(UnitelwayConst.DEFAULT_SOURCE_ADDRESS, station);
		// A single event object is created here and refilled on every poll. A listener that keeps
		// it will see it change on later polls.
		this.m_changeEvent = new PropertyChangeSupport(this);

		// Create an empty UnitelwayPollerEvent object to store the
		// result of polling packet.
		m_uteEvent = new UnitelwayPollerEvent();
		// userId and station are set once; reset() never clears them.
		m_uteEvent.setUserId(userId);
		m_uteEvent.setStation(station);
		// Initial state of the poller.
		m_suspended = true;
	}

	/**
	 * Get the Unitelway destination address used by this poller..
	 *
	 * @return Unitelway destination address (typically
	 *         <code>xxx.x.x</code>).
	 */
	public String getDestAddr() {
		return m_networkAddr.getStrDestAddress();
	}

	/**
	 * Get user identifier.
	 *
	 * @return unique identifier.
	 */
	public int getUserId() {
		return m_userId;
	}

	/**
	 * Sets the UnitelwayMaster instance used to perform the polling.
	 *
	 * @param uteMaster instance of the Unitelway Master.
	 * @see com.belsaria.Unitelway.UnitelwayMaster
	 */
	public void setUniteMaster(UnitelwayMaster uteMaster) {
		m_uteMaster = uteMaster;
	}

	/**
	 * Gets UnitelwayMaster instance used to perform the polling.
	 *
	 * @return instance of the Unitelway Master.
	 * @see com.belsaria.Unitelway.UnitelwayMaster
	 */
	public UnitelwayMaster getUniteMaster() {
		return m_uteMaster;
	}

	/**
	 * Initializes the poller for a direct request to the PLC.
	 *
	 * @param type     direct request format in string mode.
	 * @param request  request frame to send to the PLC.
	 * @param length   length of the request.
	 * @throws IllegalArgumentException 	<code>type</code> is not
	 *                                   	<code>DIRECT_REQUEST</code>.
	 * @see com.belsaria.common.poller.PollerTimer
	 */
	public void init(String type, byte[] request, int length) {

		// type must not be null, because equals is called on it.
		if (type.equals(STR_DIRECT_REQUEST))
			m_type = TYPE_READ_DIRECT_REQUEST;
		else
			throw new IllegalArgumentException();

		this.m_request = request;
		// The 512-byte buffer is handed to directRequest. The response length comes from its
		// return value, not from the buffer size.
		this.m_response = new byte[UnitelwayConst.MAX_MESSAGE_LENGTH_RESPONSE];
		// In direct-request mode m_length is the request length in bytes, not a count of values.
		this.m_length = length;
	}

	/**
	 * Initializes the poller features for reading PLC objects.
	 *
	 * @param type         request format in string mode.
	 * @param ref          index of the first data.
	 * @param length       number of values to read.
	 * @throws IllegalArgumentException <code>type</code>
	 *         refers a bad polling type.
	 * @see com.belsaria.common.poller.PollerTimer
	 */
	public void init(String type, int ref, int length) {
		// Get the polling type.
		if (type.equals(STR_READ_MW)) m_type = TYPE_READ_MW;
		else if (type.equals(STR_READ_SW)) m_type = TYPE_READ_SW;
		else if (type.equals(STR_READ_KW)) m_type = TYPE_READ_KW;
		else if (type.equals(STR_READ_S)) m_type = TYPE_READ_S;
		else if (type.equals(STR_READ_M)) m_type = TYPE_READ_M;
		else if (type.equals(STR_READ_MD)) m_type = TYPE_READ_MD;
		else if (type.equals(STR_READ_MF)) m_type = TYPE_READ_MF;
		else if (type.equals(STR_READ_KD)) m_type = TYPE_READ_KD;
		else if (type.equals(STR_SYSTEM_WORD)) m_type = TYPE_SYSTEM_WORD;
		else if (type.equals(STR_SYSTEM_BIT)) m_type = TYPE_SYSTEM_BIT;
		else if (type.equals(STR_CONSTANT_WORD)) m_type = TYPE_CONSTANT_WORD;
		else if (type.equals(STR_INTERNAL_BIT)) m_type = TYPE_INTERNAL_BIT;
		else if (type.equals(STR_INTERNAL_WORD)) m_type = TYPE_INTERNAL_WORD;
		else if (type.equals(STR_INTERNAL_DWORD)) m_type = TYPE_INTERNAL_DWORD;
		else if (type.equals(STR_CONSTANT_DWORD)) m_type = TYPE_CONSTANT_DWORD;
		else {
			// Unknown polling type.
			throw new IllegalArgumentException(STR_TYPE_NOT_SUPPORTED + type);
		}
		m_strType = type;
		this.m_ref = ref;
		this.m_length = length;
		// The same 512-entry buffer is given to every event, so each poll overwrites the values
		// earlier listeners received.
		this.m_data = new long[512];

		m_uteEvent.setType(type);
		m_uteEvent.setRef(ref);
		m_uteEvent.setLength(length);

		// -1 means the Unity check has not run yet. Calling init again resets it and also undoes
		// any type mapping made by changeTypeForUnity.
		m_Unity = -1;
		
		
	}

	/**
	 * Starts poller.
	 * The poller registers with the given timer. Hence, when timer
	 * expires, the poller polls the PLC.
	 *
	 * @param timer timer.
	 * @see com.belsaria.common.poller.PollerTimer
	 */
	public synchronized void start(PollerTimer timer) {

		// Detaching from any previous timer first means a restart never leaves the poller
		// registered on two timers.
		stop();
		this.m_timer = timer;

		// Register with the timer.
		m_timer.addListener(this);
		// Enable the polling.
		m_suspended = false;
	}

	/**
	 * Stops poller.
	 */
	public synchronized void stop() {
		// m_suspended is left unchanged; a later start() clears it anyway.
		if (m_timer != null) {
			m_timer.removeListener(this);
			// Stops its associated timer.
			m_timer.stop();
			m_timer = null;
		}
	}

	/**
	 * Suspends the polling.
	 * <p>
	 * The calling of this method do not stop the associated timer.
	 * When the timer expired, no polling is performed with the PLC.
	 */
	public void suspend() {
		m_suspended = true;
	}

	/**
	 * Resumes the polling.
	 * <p>
	 * This method is useless when poller has never been suspended.
	 * Afterwards, the polling is performed again when the associated
	 * timer expires.
	 */
	public void resume() {
		m_suspended = false;
	}

	/**
	 * Adds a property change listener. This object is called back
	 * when the network message receive is completed or when an error
	 * occurs.
	 *
	 * @param listener a PropertyChangeListener object.
	 */
	public synchronized void addListener(PropertyChangeListener listener) {
		m_changeEvent.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a property change listener.
	 *
	 * @param listener a PropertyChangeListener object.
	 */
	public synchronized void removeListener(PropertyChangeListener listener) {
		m_changeEvent.removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		m_changeEvent.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	* Maps the generic object types to the read types used for a Unity PLC.
	*/
	void changeTypeForUnity() {

		// INTERNAL_BIT, INTERNAL_WORD and types that are already READ_ stay unchanged. Since
		// m_type is overwritten, the mapping lasts until init is called again.
		if (m_type == TYPE_SYSTEM_WORD)
			m_type = TYPE_READ_SW;
		else if (m_type == TYPE_SYSTEM_BIT)
			m_type = TYPE_READ_S;
		else if (m_type == TYPE_CONSTANT_WORD)
			m_type = TYPE_READ_KW;
		else if (m_type == TYPE_INTERNAL_DWORD)
			m_type = TYPE_READ_MD;
		else if (m_type == TYPE_CONSTANT_DWORD)
			m_type = TYPE_READ_KD;
	}

	/**
	 * Maps an object symbol, ignoring case, to a generic type name. %MF maps to INTERNAL_DWORD,
	 * the same as %MD. An unknown symbol or null gives null.
	 */
	static public String getPollerType(String statetype) {

		if (statetype == null)
			return null;

		String request = null;

		if (statetype.equalsIgnoreCase("%M")) {
			request = STR_INTERNAL_BIT;
		}
		else if (statetype.equalsIgnoreCase("%MW")) {
			request = STR_INTERNAL_WORD;
		}
		else if (statetype.equalsIgnoreCase("%MD")) {
			request = STR_INTERNAL_DWORD;
		}
		else if (statetype.equalsIgnoreCase("%MF")) {
			request = STR_INTERNAL_DWORD;
		}
		else if (statetype.equalsIgnoreCase("%S")) {
			request = STR_SYSTEM_BIT;
		}
		else if (statetype.equalsIgnoreCase("%SW")) {
			request = STR_SYSTEM_WORD;
		}
		else if (statetype.equalsIgnoreCase("%KW")) {
			request = STR_CONSTANT_WORD;
		}
		else if (statetype.equalsIgnoreCase("%KD")) {
			request = STR_CONSTANT_DWORD;
		}

		return request;
	}

	/**
	 * Returns the same strings as the STR_ constants for the current m_type. It returns null for a
	 * direct request, which never calls this method.
	 */
	public String getPollerTypeStr() {

		String request = null;

		if (m_type == TYPE_READ_M)
			request = STR_READ_M;
		else if (m_type == TYPE_READ_MW)
			request = STR_READ_MW;
		else if (m_type == TYPE_READ_MD)
			request = STR_READ_MD;
		else if (m_type == TYPE_READ_MF)
			request = STR_READ_MF;
		else if (m_type == TYPE_READ_S)
			request = STR_READ_S;
		else if (m_type == TYPE_READ_SW)
			request = STR_READ_SW;
		else if (m_type == TYPE_READ_KW)
			request = STR_READ_KW;
		else if (m_type == TYPE_READ_KD)
			request = STR_READ_KD;
		else if (m_type == TYPE_SYSTEM_WORD)
			request = STR_SYSTEM_WORD;
		else if (m_type == TYPE_SYSTEM_BIT)
			request = STR_SYSTEM_BIT;
		else if (m_type == TYPE_CONSTANT_WORD)
			request = STR_CONSTANT_WORD;
		else if (m_type == TYPE_INTERNAL_BIT)
			request = STR_INTERNAL_BIT;
		else if (m_type == TYPE_INTERNAL_WORD)
			request = STR_INTERNAL_WORD;
		else if (m_type == TYPE_INTERNAL_DWORD)
			request = STR_INTERNAL_DWORD;
		else if (m_type == TYPE_CONSTANT_DWORD)
			request = STR_CONSTANT_DWORD;

		return request;
	}

	/**
	 * With a master present, each tick fires exactly one event: VALUE on success, or COM_ERROR or
	 * NO_CONNECTION on failure. When suspended, no event is fired at all.
	 */
	public void timerExpired(EventObject event) {
		// Do nothing if polling is disabled.
		if (m_suspended)
			return;

		if (m_uteMaster == null) {
			// reset() clears only the values and their count; type, ref and length from init
			// remain.
			m_uteEvent.reset();
			firePropertyChange(EVENT_NO_CONNECTION, null, m_uteEvent);
			return;
		}

		try {
			int length = 0;
			// Perform appropriate exchange with the PLC.
			if (m_type == TYPE_READ_DIRECT_REQUEST) {
				length = m_uteMaster.directRequest(m_networkAddr, m_length, m_request, m_response);
			}
			else {
				// Locking the master makes this read and any identify-and-retry that follows one
				// exchange with respect to other pollers that lock the same master.
				synchronized (m_uteMaster) {
					length = m_uteMaster.read(getPollerTypeStr(), m_networkAddr.getStrDestAddress(), m_ref, m_length, m_data);
					
					// On traite l'erreur de requete renvoyée par un Unity :
					// on fait une requete d'identification (transparente pour l'utilisateur) pour savoir si c'est un
					// UNITY PL7 et on modifie le type de requete si necessaire.
					if (length == -2) {
							// -2 becomes a failure unless a first-time check reports a Unity PLC
							// and the retried read succeeds. Once m_Unity holds the check's
							// result, later -2 results go straight to COM_ERROR.
							length = -1;
							// Une fois que l'on sait si c'est un Unity ou non, on ne reteste pas.
							if (m_Unity == -1) {
							// This is probed only once per init. Any result other than 1 means no
							// retry and no type change.
							m_Unity = m_uteMaster.isUnityPLC(m_networkAddr.getStrDestAddress());
							if (m_Unity == 1) {
								changeTypeForUnity();
								// The retry uses the mapped type name, and its result replaces the
								// -1 set above.
								length = m_uteMaster.read(getPollerTypeStr(),  m_networkAddr.getStrDestAddress(), m_ref, m_length, m_data);
							}
						}
					}

				} 
			}
			
			// Set other fields of the UnitelwayPollerEvent.
			if (length != -1) {
				
				// Specifics for Direct Request
				if (m_type == TYPE_READ_DIRECT_REQUEST) {
					// The event receives the poller's own response buffer. ref is forced to 0 and
					// length to the response size, overwriting any values set by init.
					m_uteEvent.setResponse(m_response);
					m_uteEvent.setValuesLength(length);
					m_uteEvent.setRef(0);
					m_uteEvent.setLength(length);
					
				}
				else {
					// Up to 512 values can be read;
					// UnitelwayPollerEvent stores all of them
					m_uteEvent.setValues(m_data);
					// Entries beyond length in the shared array hold leftovers from earlier polls.
					// Only getValuesLength() entries belong to this poll.
					m_uteEvent.setValuesLength(length);
				}
				
				// Fire the appropriate event to notify the event subscribers.
				firePropertyChange(EVENT_VALUE, null, m_uteEvent);
			}
			else {
				// Reset the UnitelwayPollerEvent object
				m_uteEvent.reset();
				// Specifics Requests
				firePropertyChange(EVENT_COM_ERROR, null, m_uteEvent);
			}
		}
		catch (Exception ex) {
			//  Reset the UnitelwayPollerEvent object
			m_uteEvent.reset();
			// An exception is classified by whether the master still has a transport: COM_ERROR if
			// it does, NO_CONNECTION otherwise.
			if ((m_uteMaster != null) && (m_uteMaster.getTransport() != null)) {
				// A transport exists, so it is a communication error.
				firePropertyChange(EVENT_COM_ERROR, null, m_uteEvent);	
			}
			else {
				// No transport is available.
				firePropertyChange(EVENT_NO_CONNECTION, null, m_uteEvent);
			}
		}
	}

	private void checkUnitId(String station) throws Exception {
		AddressXWAY.parse(station);
	}

}
