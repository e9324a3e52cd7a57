/*
 * Tree node holding a rule name, which toString returns unchanged.
 */
package gov.zenvirio.jess.debug.caview;

public class RuleProxy
{
	private String m_name;
	
	public RuleProxy( String name )
	{
		super();
		
		m_name = name;
	}
	
	public String toString()
	{
		return m_name;
	}
}
