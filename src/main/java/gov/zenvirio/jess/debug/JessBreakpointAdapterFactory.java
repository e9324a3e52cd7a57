/*
 * Registers JessBreakpointAdapter as the IToggleBreakpointsTarget for text editors through the
 * platform adapter mechanism. getAdapter answers any request from a TextEditor with a new adapter,
 * whatever type is asked for, and returns null for anything else.
 */
package gov.zenvirio.jess.debug;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Used to mark resources as being of debuggable
 * types
 */
public class JessBreakpointAdapterFactory implements IAdapterFactory {
	private static final Class[] ADAPTER_LIST = { IToggleBreakpointsTarget.class };

	public JessBreakpointAdapterFactory() {
		super();
	}

	/**
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(Object, Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// The requested adapterType is not examined, so every TextEditor gets a fresh, stateless
		// adapter.
		if( adaptableObject instanceof TextEditor) {
			return new JessBreakpointAdapter();
		} else {
			return null;
		}
	}

	/**
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList() {
		return ADAPTER_LIST;
	}

}
