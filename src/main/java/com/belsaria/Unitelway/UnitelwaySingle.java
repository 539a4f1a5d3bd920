package com.belsaria.Unitelway;

import com.belsaria.common.INetworkTransport;

/**
 * Gestionnaire de communication Unitelway : une seule instance, fournie par la sous-classe du
 * transport (voir UnitelwaySingleTCP.getInstance()).
 */
public abstract class UnitelwaySingle
{
	protected static UnitelwaySingle m_Singleton;

	protected String m_host;
	protected int m_port;

	protected UnitelwaySingle()
	{
	}

	/**
	 * Retourne le port par defaut sur lequel le transport va se connecter.
	 */
	protected abstract int getDefaultPort();

	/**
	 * Cree le transport vers m_host et m_port.
	 */
	protected abstract INetworkTransport getTransport();

	/**
	 * Se connecte a l'automate sur le port par defaut.
	 */
	public synchronized UnitelwayMaster connect(String host)
	{
		return connect(host, getDefaultPort());
	}

	/**
	 * Se connecte a l'automate et retourne le maitre qui dialogue avec lui.
	 */
	public synchronized UnitelwayMaster connect(String host, int port)
	{
		m_host = host;
		m_port = port;
		return new UnitelwayMaster(getTransport());
	}
}
