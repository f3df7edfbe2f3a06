/*
 * A fixed Wake-on-LAN entry holding a row id, a display name and a MAC address. toString gives the
 * "name (mac)" text that list adapters display, and compareTo orders entries by name alone.
 */
package kr.jaltafen.centernew;

public class WolList implements Comparable<WolList>{
	private final long m_lRowID;
	private final String m_strName;
	private final String m_strMac;
	
	public WolList(long lRid, String strName, String strMac) {
		this.m_lRowID = lRid;
		this.m_strName = strName;
		m_strMac = strMac;
	}
	
	@Override
	public String toString() {
		return (m_strName + " (" + m_strMac + ")");
	}
	
	@Override
	public int compareTo(WolList oWol)
	{
		return (this.m_strName.compareTo(oWol.m_strName));
	}
	
	public String getMac() {
		return (m_strMac);
	}
	
	public String getName() {
		return (m_strName);
	}
}
