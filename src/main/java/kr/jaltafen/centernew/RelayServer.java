/*
 * Holds one relay server entry (row id, address, user ID, password and two ports), all fixed at
 * construction. Entries sort by address string alone and print as address and user ID.
 */
package kr.jaltafen.centernew;

public class RelayServer implements Comparable<RelayServer>
{
	private final long	m_lRowID;
	private final String	m_strID;
	private final String	m_strPass;
	private final String	m_strAddr;
	private final int	m_nPort1;
	private final int	m_nPort2;

	public RelayServer(long lRid, String strID, String strPass, String strAddr, String strPort1, String strPort2)
	{
		m_lRowID	= lRid;
		m_strID		= strID;
		m_strPass	= strPass;
		m_strAddr	= strAddr;
		// Ports arrive as strings and are parsed here, so a null or non-numeric port throws
		// NumberFormatException and no object is built.
		m_nPort1	= Integer.valueOf(strPort1);
		m_nPort2	= Integer.valueOf(strPort2);
	}

	public String toString()
	{
		return m_strAddr + " - " + m_strID;
	}

	public int compareTo(RelayServer oServer)
	{
		return m_strAddr.compareTo(oServer.m_strAddr);
	}

	public long getRowId()
	{
		return m_lRowID;
	}

	public String getAddr()
	{
		return m_strAddr;
	}

	public String getUserID()
	{
		return m_strID;
	}

	public String getPassword()
	{
		return m_strPass;
	}

	public int getPort1()
	{
		return m_nPort1;
	}

	public int getPort2()
	{
		return m_nPort2;
	}
}
