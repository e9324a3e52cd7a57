/*
 * Shows the current rule activation of a Jess debug session as a tree. When a Jess debug element
 * suspends, the view sends "activation" to its debug target. The ACTIVATION protocol event that
 * comes back is parsed into an ActivationData on the UI thread and replaces the tree's input. Both
 * listeners are registered in createPartControl, after m_tree exists, and removed in dispose.
 */
package gov.zenvirio.jess.debug.caview;

import gov.zenvirio.jess.debug.JessDebugPlugin;
import gov.zenvirio.jess.debug.model.JessDebugElement;
import gov.zenvirio.jess.debug.model.JessDebugTarget;
import gov.zenvirio.jess.debug.monitoring.ProtocolEvent;
import gov.zenvirio.jess.debug.monitoring.ProtocolListener;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CurrentActivationView extends ViewPart implements
		ProtocolListener, IDebugEventSetListener
{
	private TreeViewer m_tree;
	private CurrentActivationContentProvider m_contentProvider;

	public CurrentActivationView()
	{
		super();
	}

	public void createPartControl( Composite parent )
	{
		m_tree = new TreeViewer( parent );
		m_tree.setLabelProvider( new CurrentActivationLabelProvider() );
		m_contentProvider = new CurrentActivationContentProvider(); 
		m_tree.setContentProvider( m_contentProvider );
		DebugPlugin.getDefault().addDebugEventListener( this );
		JessDebugPlugin.getDefault().addProtocolListener( this );
	}

	public void setFocus()
	{
		// Nothing to do
	}

	public void messageSent( ProtocolEvent event )
	{
		// not used
	}

	public void messageReceived( ProtocolEvent event )
	{
		if( event.getType() == "ACTIVATION" )
		{
			// messageReceived may be called off the UI thread, and SWT widgets may only be touched
			// on the display thread, so displayEvent is queued there with asyncExec.
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec( new Runnable() { public void run() { displayEvent( event ); }} );
		}

	}

	protected void displayEvent( ProtocolEvent event )
	{
		ActivationData data = new ActivationData( event );
		// setInput passes the new data to the content provider's inputChanged, which makes it the
		// tree's root.
		m_tree.setInput( data );
	}

	public void dispose()
	{
		DebugPlugin.getDefault().removeDebugEventListener( this );
		JessDebugPlugin.getDefault().removeProtocolListener( this );
		super.dispose();
	}

	public void handleDebugEvents( DebugEvent[] events )
	{
		for( int i = 0; i < events.length; i++ )
		{
			DebugEvent event = events[i];
			handleDebugEvent( event );
		}
	}

	private void handleDebugEvent( DebugEvent event )
	{
		try
		{
			// Only SUSPEND events ask for the activation; sources that are not JessDebugElement
			// are ignored.
			if( event.getKind() == DebugEvent.SUSPEND )
			{
				Object source = event.getSource();
				if( source instanceof JessDebugElement )
				{
					JessDebugElement element = (JessDebugElement) source;
					((JessDebugTarget) element.getDebugTarget()).sendCommand("activation");
				}
			}
		}
		catch( DebugException e )
		{
			JessDebugPlugin.log( e );
		}
	}
}
