/*
 * Registers JessBreakpointAdapter as the IToggleBreakpointsTarget for text editors through the
 * platform adapter mechanism. The advertised adapter list is built once in the static initializer.
 * getAdapter answers any request from a TextEditor with a new adapter, whatever type is asked for,
 * and returns null for anything else.
 */
package gov.zenvirio.jess.debug;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Used to mark resources as being of debuggable
 * types
 */
public class JessBreakpointAdapterFactory implements IAdapterFactory {
	private static final Class[] ADAPTER_LIST;
	static Class toggleTargetClass;
	static {
		// The list has one entry, the IToggleBreakpointsTarget interface, resolved by name and
		// cached in toggleTargetClass; if the class is missing, class initialization fails with
		// NoClassDefFoundError.
		Class[] cs = new Class[1];
		Class targetClass = toggleTargetClass;
		if( targetClass == null) {
			try {
				targetClass = Class.forName( "org.eclipse.debug.ui.actions.IToggleBreakpointsTarget");
			} catch( ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError( cnfe.getMessage());
			}
			toggleTargetClass = targetClass;
		}
		cs[0] = targetClass;
		ADAPTER_LIST = cs;
	}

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
