/*
 * Tree content for the agenda view, whose input is a list of ActivationData. Each activation
 * expands to a RuleProxy for its rule and one child per fact entry. Each FactProxy expands to
 * "slot = value" strings, found by searching every activation in the input for that fact id.
 * Parents are tracked only coarsely: proxies report the input list and everything else reports
 * none. inputChanged must run before getChildren so that m_input holds the current list.
 */
package gov.zenvirio.jess.debug.agenda;

import gov.zenvirio.jess.debug.caview.ActivationData;
import gov.zenvirio.jess.debug.caview.FactProxy;
import gov.zenvirio.jess.debug.caview.RuleProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides contents for the agenda view
 */

public class AgendaContentProvider implements ITreeContentProvider {
	/**
	 * The viewer's current input, replaced on every inputChanged; getChildren recognizes the top
	 * level by reference identity with this list.
	 */
	private ArrayList m_input;
	
	public AgendaContentProvider() {
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// Elements that match none of the cases, such as plain strings, get this empty list and so
		// appear as leaves.
		ArrayList list = new ArrayList();
		//The nodes to display are
		//-Top level: activations
		//-Activation: <rule> <fact>...
		//-Fact: <slot> = <value>
		if( parentElement == m_input) {
			//If we were given the top level array, take its
			//children because it is a list of ActivationData objects
			list.addAll( m_input);
		} else if( parentElement instanceof ActivationData) {
			//If we were given an activation data object, return
			//a list of its fact ids and the rule to which it
			//applies
			ActivationData data = (ActivationData)parentElement;
			// The rule node always comes first, ahead of the fact entries.
			list.add( new RuleProxy( data.getRuleName()));
			Iterator it = data.getFacts();
			while( it.hasNext()) {
				// An entry "<Fact-5>" becomes an expandable FactProxy, while any other text stays
				// a plain leaf string.
				String str = it.next().toString();
				//Use FactProxy to differentiate strings that are
				//really fact ids from items that just happen
				//to be lists by function calls
				if( str.startsWith( "<Fact-"))
					list.add( new FactProxy( str));
				else
					list.add( str);
			}
		} else if( parentElement instanceof FactProxy) {			
			//If we were given a fact, we have to search through
			//all our inputs to find the fact's data.
			String factId = parentElement.toString();
			//Find the fact data as a map of slot key=>slot value pairs
			Map slots = findFactData( m_input, factId);			
			// An unknown fact id yields no children rather than an error.
			if( slots != null) {
				//If we found it, generate a list of "<slot name> = <slot value>" strings
				//as the children for this node in the tree.
				Iterator it = slots.keySet().iterator();
				while( it.hasNext()) {
					Object slot = it.next();
					// Keys and values are rendered with toString in the map's iteration order,
					// giving children such as "name = value".
					StringBuffer buffer = new StringBuffer( slot.toString());
					buffer.append( " = ");
					buffer.append( slots.get( slot).toString());
					list.add( buffer.toString());
				}
			}
		}
		return list.toArray();
	}
	
	/**
	 * Searches through all activation data objects and returns
	 * the fact's slot name to slot value map for the
	 * given fact (or null if it is not found).
	 */
	private Map findFactData( ArrayList input, String factId) {
		// Scans activations in input order and returns the first map found, so when a fact appears
		// in several activations the earliest one's data wins.
		for( int i = 0; i < m_input.size(); i++) {
			ActivationData data = (ActivationData)m_input.get( i);
			Map factData = data.getFactData( factId);
			if( factData != null) {
				return factData;
			}
		}
		return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object element) {
		//RuleProxy and FactProxy objects are attributed to the
		//top level input; any other element has no known parent,
		//so we need not remember every element returned from getChildren.
		if( (element instanceof RuleProxy) || (element instanceof FactProxy))
			return m_input;
		else
			return null;
	}

	/**
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object element) {
		//We have children only if we contain an activation data or if
		//we are a fact
		return (element instanceof ActivationData) ||
			(element instanceof FactProxy);
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Top-level elements use the same path as children, so given the input list this returns
		// its activations.
		return getChildren( inputElement);
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Assumes the viewer's input is an ArrayList, which AgendaView's displayEvent always
		// supplies.
		m_input = (ArrayList)newInput;
	}
}
