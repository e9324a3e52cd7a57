/*
 * Tree node holding a fact id, which toString returns unchanged.
 */
package gov.zenvirio.jess.debug.caview;

public class FactProxy
{
	private String m_head;
	
	public FactProxy( String head )
	{
		super();
		m_head = head;
	}
	
	public String toString()
	{
		return m_head;
	}
}
