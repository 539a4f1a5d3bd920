package com.belsaria.Unitelway;

import com.belsaria.common.INetworkTransport;

public class UnitelwaySingleTCP extends UnitelwaySingle
{
	private UnitelwaySingleTCP()
	{
	}
	
	/**
	 * Récupères l'unique instance du Gestionnaire de communication Unitelway Ethernet.
	 */
	public synchronized static UnitelwaySingle getInstance()
	{
		// The field belongs to UnitelwaySingle, so whichever subclass calls first fixes the
		// instance every later caller gets.
		if (m_Singleton == null)
			m_Singleton = new UnitelwaySingleTCP();
		return m_Singleton;
	}
	
	/**
	 * Retourne le port par defaut sur lequel le transport va se connecter.
	 */ 
	protected final int getDefaultPort()
	{
		return UnitelwayTCP.UTW_TCP_PORT;
	}
	
	protected final INetworkTransport getTransport()
	{
		return new UnitelwayTCP(m_host, m_port);		
	}
}
