package com.belsaria.common;

import java.util.StringTokenizer;

/**
 * This class represents a network address,
 * which contains the source and destination addresses of a given
 * network message, both as a <code>String</code> and as an <b>int</b> array.
 */
public class NetworkAddress
{
  private String m_strDestAddress;	/* String destination address descriptor*/
  private String m_strSrceAddress;	/* String source address descriptor*/
  private int[] m_intDestAddress;	/* Destination address bytes*/
  private int[] m_intSrceAddress;	/* Source address bytes*/

  /**
   * Constructs a new NetworkAddress instance.
   */
  public NetworkAddress()
  {
    // Both addresses default to "0", so their int forms are the single-element array {0}.
    this("0", "0");
  }

  /**
   * Constructs a new NetworkAddress instance.
   *
   * @param destAddress		the address of the destination station
   *                          as a <code>String</code>
   */
  public NetworkAddress(String destAddress)
  {
    this("0", destAddress);
  }

  /**
   * Constructs a new NetworkAddress instance.
   *
   * @param destAddress		the address of the destination station
   *                          as an array of bytes (<b>int</b>)
   */
  public NetworkAddress(int[] destAddress)
  {
    // new int[1] is {0}, whose string form is "0", the same source default the String constructors
    // use.
    this(new int[1], destAddress);
  }

  /**
   * Constructs a new NetworkAddress instance.
   *
   * @param srceAddress		the address of the source station
   *                          as a <code>String</code>
   *
   * @param destAddress		the address of the destination station
   *                          as a <code>String</code>
   */
  public NetworkAddress(String srceAddress, String destAddress)
  {
    setStrSrceAddress(srceAddress);
    setStrDestAddress(destAddress);
  }

  /**
   * Constructs a new NetworkAddress instance.
   *
   * @param srceAddress		the address of the source station
   *                          as an array of bytes (<b>int</b>)
   *
   * @param destAddress		the address of the destination station
   *                          as an array of bytes (<b>int</b>)
   */
  public NetworkAddress(int[] srceAddress, int[] destAddress)
  {
    setIntSrceAddress(srceAddress);
    setIntDestAddress(destAddress);
  }

  /******************************************************************************
    The following methods are used to manipulate the address descriptor.
    ******************************************************************************/
    public void setStrDestAddress(String addr)
    {
      m_strDestAddress = addr;
      // Each setter keeps the String and int forms in step. A non-numeric component makes the int
      // form null, while the String form keeps the text as given.
      m_intDestAddress = strAddrToInt(addr);
    }

    public void setStrSrceAddress(String addr)
    {
      m_strSrceAddress = addr;
      m_intSrceAddress = strAddrToInt(addr);
    }

    public String getStrDestAddress()
    {
      return m_strDestAddress;
    }

    public String getStrSrceAddress()
    {
      return m_strSrceAddress;
    }

    public void setIntDestAddress(int[] addr)
    {
      m_intDestAddress = addr;
      // intAddrToStr reads addr.length, so a null array throws NullPointerException here.
      m_strDestAddress = intAddrToStr(addr);
    }

    public int[] getIntDestAddress()
    {
      // Returns the stored array itself, so a caller changing an element also changes this address
      // without updating its String form.
      return m_intDestAddress;
    }

    public void setIntSrceAddress(int[] addr)
    {
      m_intSrceAddress = addr;
      m_strSrceAddress = intAddrToStr(addr);
    }

    public int[] getIntSrceAddress()
    {
      return m_intSrceAddress;
    }

  /**
   * Converts a <code>String</code> network address into an <b>int</b>
   * array. Returns <code>null</code> if a component is not a number.
   */
  private int[] strAddrToInt(String addr)
  {
    StringTokenizer	strTok = new StringTokenizer(addr, ".");
    String[] 		strTab = new String[strTok.countTokens()];
    // Both arrays are sized before any token is read. An empty string gives a zero-length array,
    // and consecutive dots count as one separator, so "10..5" gives {10, 5}.
    int[]				intAddr = new int[strTok.countTokens()];
    int				i = 0;

    try
    {
      /* Parse each dot-separated component*/
      while (strTok.hasMoreTokens())
      {
        // One component that parseInt rejects discards the whole result, not just that component.
        intAddr[i] = Integer.parseInt(strTok.nextToken());
        i++;
      }
    }
    catch (Exception e)
    {
      intAddr = null;
    }

    return intAddr;
  }

  /**
   * Converts an <b>int</b> array network address into a <code>String</code>
   * representation.
   */
  private String intAddrToStr(int[] addr)
  {
    String address = "";

    for (int i = 0; i < addr.length; i++)
    {
      // A dot goes before every element but the first, e.g. {10, 0, 3} gives "10.0.3"; an empty
      // array gives "".
      if (i != 0) address += ".";
      address += addr[i];
    }

    return address;
  }
};
