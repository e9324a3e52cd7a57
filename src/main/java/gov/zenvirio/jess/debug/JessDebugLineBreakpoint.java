/*
 * Jess line breakpoint backed by a resource marker of type LINEBREAKPOINT_MARKER. The two-argument
 * constructor creates and enables the marker and records its line and model id. The empty
 * constructor leaves the marker unset.
 */
package gov.zenvirio.jess.debug;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * Provides breakpoints at the level of a line
 * number in a source file.
 */

public class JessDebugLineBreakpoint extends LineBreakpoint {
	public JessDebugLineBreakpoint() {
	}
	public JessDebugLineBreakpoint( IResource file, int line) throws CoreException {
		IMarker marker = file.createMarker ( JessDebugPlugin.LINEBREAKPOINT_MARKER);
		setMarker( marker);
		setEnabled( true);
		ensureMarker().setAttribute( IMarker.LINE_NUMBER, line);
		// Writing the model id is what lets JessDebugPlugin.getBreakpoints, which filters by
		// DEBUG_PLUGIN_ID, find this breakpoint.
		ensureMarker().setAttribute( IBreakpoint.ID, getModelIdentifier());
	}
	public String getModelIdentifier() {
		return JessDebugPlugin.DEBUG_PLUGIN_ID;
	}
}
