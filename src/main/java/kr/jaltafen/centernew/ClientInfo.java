/*
 * Holds the six values that describe one client row: sequence, room, client ID, centre ID, centre
 * password and public IP. All of them are set once in the constructor and cannot change
 * afterwards. Getters return the client ID, the centre ID, the public IP and the room.
 */
package kr.jaltafen.centernew;

public class ClientInfo
{
	private final long	m_lSeq;
	private final long	m_lRoom;
	private final String	m_strClientID;
	private final String	m_strCenterID;
	private final String	m_strCenterPass;
	private final String	m_strPublicIP;

	public ClientInfo(long lSeq, long lRoom, String strClientID, String strCenterID, String strCenterPass, String strPublicIP)
	{
		m_lSeq		= lSeq;
		m_lRoom		= lRoom;
		m_strClientID	= strClientID;
		m_strCenterID	= strCenterID;
		m_strCenterPass	= strCenterPass;
		m_strPublicIP	= strPublicIP;
	}

	public String getClientID()
	{
		return m_strClientID;
	}

	public String getCenterID()
	{
		return m_strCenterID;
	}

	public String getPublicIP()
	{
		return m_strPublicIP;
	}

	public long getRoomNumber()
	{
		return m_lRoom;
	}
}
