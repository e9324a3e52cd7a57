package gov.zenvirio.jess.debug.caview;

import gov.zenvirio.jess.debug.model.JessDebugElement;
import gov.zenvirio.jess.debug.model.JessDebugTarget;
import gov.zenvirio.jess.debug.model.JessDebugValue;
import gov.zenvirio.jess.debug.monitoring.ProtocolEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parsed form of one agenda line: the rule name, the fact ids behind it, and slot values looked up
 * for each fact id.
 */
public class ActivationData
{
	private ProtocolEvent m_event;
	private String m_displayData = "";
	private String m_ruleName;
	private ArrayList m_facts = new ArrayList();
	private HashMap m_factData = new HashMap();

	/**
	 * Current activation data constructor.
	 * 
	 * @param event
	 */
	public ActivationData( ProtocolEvent event )
	{
		super();
		m_event = event;
		String goodLine = event.getData();
		getDataFromLine( event, goodLine );
	}

	/**
	 * Activation history data constructor.
	 * 
	 * @param event
	 * @param line index of line to display, not counting the first line
	 */
	public ActivationData( ProtocolEvent event, int line )
	{
		super();
		m_event = event;
		// CR and LF both split lines, so blank lines are never counted. The loop skips line+1
		// tokens: for line 2 it skips three and returns the fourth. Too few lines throws
		// NoSuchElementException.
		StringTokenizer lines = new StringTokenizer(m_event.getData(), "\n\r");
		for( int i = 0; i < line+1; i++ )
		{
			lines.nextToken();
		}
		String goodLine = lines.nextToken(); // the interesting one
		getDataFromLine( event, goodLine );
	}

	private void getDataFromLine( ProtocolEvent event, String goodLine )
	{
		StringTokenizer tokenizer = new StringTokenizer( goodLine );
		if( event.getType() == "ACTIVATION" && tokenizer.hasMoreTokens() )
		{
			// get rid of the list label
			tokenizer.nextToken();
		}
		// parse the beginning
		StringBuffer buffer = new StringBuffer();
		// If there are no tokens, the rule name becomes "" and there are no facts. This happens
		// for empty data or a line holding only the list label.
		if( !tokenizer.hasMoreTokens() )
		{
			// empty agenda
			m_ruleName = "";
			return;
		}
		m_ruleName = tokenizer.nextToken();
		// For NONE, the display text stays "" and no facts are recorded.
		if( m_ruleName.equals("NONE") )
		{
			return;
		}
		buffer.append( m_ruleName );
		// now parse the fact ids
		// the fact id list can be of any length
		while( tokenizer.hasMoreTokens() )
		{
			String factId = tokenizer.nextToken();
			// The substitution happens before storing, so the fact list, the slot map key and the
			// display text all use "(no fact)".
			if( factId.equals( "<Fact--1>" ) )
			{
				factId = "(no fact)";
			}
			m_facts.add( factId );
			getSlotData( factId );
			buffer.append( " " );
			buffer.append( factId );
		}
		m_displayData = buffer.toString();
	}

	/**
	 * Tests override this to skip the debug target. Ids that matchFactId rejects (returns below 0)
	 * get no map entry, so getFactData returns null for them.
	 */
	protected void getSlotData( String factId )
	{
		// now get the data for each fact
		JessDebugTarget target = (JessDebugTarget) ((JessDebugElement) m_event.getSource()).getDebugTarget();
		int id = JessDebugValue.matchFactId( factId );
		if( id > -1 )
		{
			Map map = target.getFactValue( id );
			m_factData.put( factId, map );
		}
	}

	public String toString()
	{
		return m_displayData;
	}
	
	public String getRuleName()
	{
		return m_ruleName;
	}
	
	public int getFactCount()
	{
		return m_facts.size();
	}
	
	public Iterator getFacts()
	{
		return m_facts.iterator();
	}
	
	public Map getFactData( String factId )
	{
		return (Map)m_factData.get( factId );
	}
}
