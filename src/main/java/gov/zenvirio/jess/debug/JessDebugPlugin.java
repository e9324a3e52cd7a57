/*
 * Plugin singleton holding the debugger's shared state: marker and preference ids, logging helpers
 * that write to the plugin log, the registered protocol listeners and the active debug targets.
 * broadcastProtocolEvent timestamps a message and hands delivery to the UI thread, where each
 * listener gets messageReceived or messageSent according to direction. The static helpers go
 * through getDefault, so the plugin must have been constructed before they are used.
 */
package gov.zenvirio.jess.debug;

import gov.zenvirio.jess.debug.model.JessDebugElement;
import gov.zenvirio.jess.debug.model.JessDebugTarget;
import gov.zenvirio.jess.debug.monitoring.ProtocolEvent;
import gov.zenvirio.jess.debug.monitoring.ProtocolListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class JessDebugPlugin extends AbstractUIPlugin {
	/**
	 * Set by the constructor, so getDefault returns the most recently constructed instance, and
	 * null before any construction.
	 */
	private static JessDebugPlugin s_plugin;
	public static final String LINEBREAKPOINT_MARKER =
		"gov.zenvirio.jess.debug.lineBreakpoint.marker";
	public static final String DEBUG_PLUGIN_ID = "gov.zenvirio.jess.debug";

	//The various preference ids
	public static final String AGENDA_VIEW_COUNT =
		"gov.zenvirio.jess.debug.agendaViewCount";

	/**
	 * Guarded by synchronizing on the list itself; delivery holds the same lock while it calls
	 * listeners.
	 */
	private ArrayList m_listeners = new ArrayList();
	/**
	 * Filled by addDebugTarget; getDebugTargets returns an iterator over this same list, not a
	 * snapshot.
	 */
	private ArrayList m_targets = new ArrayList();

	public JessDebugPlugin() {
		s_plugin = this;
	}
	public static JessDebugPlugin getDefault() {
		return s_plugin;
	}

	protected void initializeDefaultPluginPreferences() {
		// A default of 10 activations, used by AgendaView for its agenda command and shown first
		// in ConfigureAction's dialog.
		getPluginPreferences().setDefault( AGENDA_VIEW_COUNT, 10);
	}

	/**
	 * Logs an internal error with an exception.
	 */
	public static void log( Throwable t) {
		ILog log = JessDebugPlugin.getDefault().getLog();
		// Severity is ERROR and the plugin id comes from the bundle; the throwable is attached so
		// the log keeps its stack trace.
		IStatus status = new Status( IStatus.ERROR,
			JessDebugPlugin.getDefault().getBundle().getSymbolicName(),
			IStatus.OK, t.getMessage(), t);
		log.log( status);
	}
		
	/**
	 * Logs an internal error with an exception.
	 */
	public static void log( Throwable t, String message) {
		ILog log = JessDebugPlugin.getDefault().getLog();
		IStatus status = new Status( IStatus.ERROR,
			JessDebugPlugin.getDefault().getBundle().getSymbolicName(),
			IStatus.OK, message, t);
		log.log( status);
	}
		
	/**
	 * Logs an informational message. 
	 */
	public static void logMessage( String message) {
		ILog log = JessDebugPlugin.getDefault().getLog();
		IStatus status = new Status( IStatus.INFO,
			JessDebugPlugin.getDefault().getBundle().getSymbolicName(),
			IStatus.OK, message, null);
		log.log( status);
	}
		
	/**
	 * Logs a pre-constructed status object.
	 */
	public static void log( IStatus status) {
		JessDebugPlugin.getDefault().getLog().log( status);
	}
	
	/**
	 * Returns only breakpoints registered under DEBUG_PLUGIN_ID, the id that
	 * JessDebugLineBreakpoint writes to its marker.
	 */
	public static IBreakpoint[] getBreakpoints() {
		return (DebugPlugin.getDefault().getBreakpointManager())
			.getBreakpoints( DEBUG_PLUGIN_ID);
	}

	public void addProtocolListener( ProtocolListener x) {
		synchronized( m_listeners) {
			// Duplicate registrations are ignored, so each listener receives each event at most
			// once.
			if( ! m_listeners.contains( x))
				m_listeners.add( x);
		}
	}

	public void removeProtocolListener( ProtocolListener x) {
		synchronized( m_listeners) {
			m_listeners.remove( x);
		}
	}

	public void broadcastProtocolEvent( JessDebugElement src,
		String data, int dir) {
		// Stamps the event with the current wall-clock time in milliseconds before delivery.
		broadcastProtocolEvent( src, data, dir, System.currentTimeMillis());
	}

	public int countProtocolListeners() { return m_listeners.size(); }

	public void addDebugTarget( JessDebugTarget target) {
		m_targets.add( target);
	}
	public void removeDebugTarget( JessDebugTarget target) {
		m_targets.remove( target);
	}
	public Iterator getDebugTargets() {
		return m_targets.iterator();
	}

	
	public void broadcastProtocolEvent( final JessDebugElement src,
		final String data, final int dir, final long time) {
			
		// Delivery is deferred with asyncExec, so listeners run on the UI thread and the caller
		// returns without waiting for them.
		Display display = PlatformUI.getWorkbench().getDisplay();
		Runnable r = new Runnable() {
			public void run() {
				synchronized( m_listeners) {
					// A single event object is shared by all listeners of this broadcast.
					ProtocolEvent event = new ProtocolEvent( src, data, dir, time);
					// Walking from the end means a listener that removes itself during delivery,
					// which the reentrant lock allows on this thread, does not shift the entries
					// still to be visited.
					for (int i = m_listeners.size() - 1; i >= 0; i--) {
						ProtocolListener element = (ProtocolListener)m_listeners.get(i);
						//Direction 0 means the message was received
						if( event.getDirection() == 0)
							element.messageReceived( event);
						else
							element.messageSent( event);
					}
				}
			}
		};
		display.asyncExec( r);
	}
}
