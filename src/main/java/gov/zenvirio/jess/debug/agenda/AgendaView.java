/*
 * Agenda view. Whenever a Jess debug element suspends, it sends "agenda N" to that element's debug
 * target, where N is the AGENDA_VIEW_COUNT preference. When the AGENDA reply arrives as a protocol
 * event, the view rebuilds its tree from it. Only the activation count is parsed from the reply;
 * each ActivationData receives the whole event plus its index and extracts its own details.
 * createPartControl registers both listeners and dispose removes them.
 */
package gov.zenvirio.jess.debug.agenda;

import gov.zenvirio.jess.debug.JessDebugPlugin;
import gov.zenvirio.jess.debug.caview.ActivationData;
import gov.zenvirio.jess.debug.model.JessDebugElement;
import gov.zenvirio.jess.debug.model.JessDebugTarget;
import gov.zenvirio.jess.debug.monitoring.ProtocolEvent;
import gov.zenvirio.jess.debug.monitoring.ProtocolListener;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Provides the data for the agenda view, listens for
 * the right events to happen, and queries Jess
 * for the agenda view when necessary.
 */
public class AgendaView extends ViewPart implements ProtocolListener, IDebugEventSetListener {
	private TreeViewer m_tree;
	private AgendaContentProvider m_contentProvider;

	public void createPartControl( Composite parent) {
		// The content and label providers are set before any listener is registered, since
		// displayEvent calls setInput on this tree.
		m_tree = new TreeViewer( parent);
		m_tree.setLabelProvider( new AgendaLabelProvider());
		m_contentProvider = new AgendaContentProvider();
		m_tree.setContentProvider( m_contentProvider);
		//TODO Make sure to null out input when we have to
		DebugPlugin.getDefault().addDebugEventListener( this);
		JessDebugPlugin.getDefault().addProtocolListener( this);
	}
	
	public void setFocus() {
	}
	
	/**
	 * We do not actually get agenda data here, but
	 * in handleDebugEvents since we want to wait until
	 * the debugee stops after running an agenda before
	 * requesting agenda data
	 */
	public void messageSent( ProtocolEvent event) {}
	
	/**
	 * In this method we check to see if the event was an
	 * agenda event and, if so, we display it.
	 */
	public void messageReceived(final ProtocolEvent event) {		
		if( event.getType() == "AGENDA") {
			//This could be called on the wrong thread
			Display display = PlatformUI.getWorkbench().getDisplay();
			Runnable r = new Runnable() {
				public void run() {
					displayEvent( event);
				}
			};
			// Parsing and setInput are posted to the UI thread, since tree widgets must be touched
			// there.
			display.asyncExec( r);
		}
	}
	
	protected void displayEvent( ProtocolEvent event) {
		//TODO modify the data structure to be useful
		StringTokenizer lines = new StringTokenizer( event.getData(), "\n\r");
		// Only the header line is tokenized here; a header whose third whitespace-separated token
		// is 3 produces activations with indices 0, 1 and 2.
		String firstLine = lines.nextToken();
		//FIXME Only the count is read from the header; the rest is ignored
		StringTokenizer tokens = new StringTokenizer( firstLine);
		tokens.nextToken(); //jess command
		tokens.nextToken(); //agenda
		String countString = tokens.nextToken(); //count
		// A non-numeric count throws NumberFormatException, and a header with fewer than three
		// tokens throws NoSuchElementException; a count of zero or less leaves an empty list.
		int count = Integer.parseInt( countString);
		//Now that we have a count, we can make multiple ActivationData objects
		//with indices 0 through count-1.  We group them together into a list
		//and display the list
		ArrayList list = new ArrayList();
		for( int i = 0; i < count; i++) {
			ActivationData data = new ActivationData( event, i);
			list.add( data);
		}
		// Replacing the input discards the previous agenda's tree entirely.
		m_tree.setInput( list);
	}
	
	public void dispose() {
		//Stop listening
		DebugPlugin.getDefault().removeDebugEventListener( this);		
		JessDebugPlugin.getDefault().removeProtocolListener( this);
		super.dispose();
	}

	/**
	 * Get up to the most recent debug events and handle them
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for( int i = 0; i < events.length; i++) {
			DebugEvent event = events[i];
			handleDebugEvent( event);
		}
	}
	
	private void handleDebugEvent( DebugEvent event) {
		try {
			// Only SUSPEND events from Jess elements trigger a query; resume, terminate and other
			// debug models' events are ignored.
			if( (event.getKind() == DebugEvent.SUSPEND) &&
				(event.getSource() instanceof JessDebugElement)) {
				//If the target suspended, we can query it for
				//agenda events
				Preferences store = JessDebugPlugin.getDefault().
					getPluginPreferences();
				// Read afresh on every suspend, so a value changed through ConfigureAction takes
				// effect at the next stop.
				int count = store.getInt( JessDebugPlugin.AGENDA_VIEW_COUNT);
				// The command goes to the target that owns the suspended element, and its reply
				// comes back later through messageReceived.
				JessDebugElement element = (JessDebugElement)event.getSource();
				((JessDebugTarget)element.getDebugTarget()).sendCommand( 
					"agenda " + count);
			}
		} catch( DebugException ex) {
			JessDebugPlugin.log( ex);
		}
	}


}
