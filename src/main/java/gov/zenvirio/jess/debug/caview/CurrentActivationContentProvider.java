/*
 * Shows one ActivationData as a two-level tree. The input's children are a RuleProxy for the rule
 * name, then one entry per fact id. Each FactProxy's children are "slot = value" strings from the
 * input's fact data map. inputChanged sets the input, and getChildren expands only that same input
 * object or a FactProxy; any other element gets an empty array.
 */
package gov.zenvirio.jess.debug.caview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CurrentActivationContentProvider implements ITreeContentProvider
{
	private ActivationData m_input;
	
	public Object[] getChildren( Object parentElement )
	{
		ArrayList list = new ArrayList();
		if( parentElement == m_input )
		{
			// add the rule name
			list.add( new RuleProxy( m_input.getRuleName() ) );
			// add the facts
			Iterator it = m_input.getFacts();
			while( it.hasNext() )
			{
				String factId = it.next().toString();
				// Ids starting with "<Fact-" become expandable FactProxy nodes, while the "(no
				// fact)" placeholder is added as a plain string leaf.
				if( factId.startsWith( "<Fact-" ) )
				{
					list.add( new FactProxy( factId ) );
				}
				else // (no fact)
				{
					list.add( factId );
				}
				
			}
		}
		else if( parentElement instanceof FactProxy )
		{
			String value = parentElement.toString();
			// The lookup works because FactProxy.toString returns the same id that ActivationData
			// used as the map key; null means no slot data was fetched, so the node shows no
			// children.
			Map slots = m_input.getFactData( value );
			if( slots != null )
			{
				Iterator it = slots.keySet().iterator();
				while( it.hasNext() )
				{
					Object key = it.next();
					StringBuffer buffer = new StringBuffer( key.toString() );
					buffer.append( " = " );
					buffer.append( slots.get(key).toString() );
					list.add( buffer.toString() );
				}
			}
		}
		return list.toArray();
	}

	public Object getParent( Object element )
	{
		return ( element instanceof RuleProxy || element instanceof FactProxy ) ? m_input : null;
	}

	public boolean hasChildren( Object element )
	{
		// True for every FactProxy, even one without slot data, so expanding such a node can show
		// nothing.
		return ( element instanceof ActivationData || element instanceof FactProxy );
	}

	public Object[] getElements( Object inputElement )
	{
		return getChildren( inputElement );
	}

	public void dispose()
	{
		// Nothing to do
	}

	public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
	{
		m_input = (ActivationData) newInput;
	}
}
