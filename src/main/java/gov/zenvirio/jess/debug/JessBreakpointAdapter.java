/*
 * Lets the editor toggle Jess line breakpoints. A text selection's zero-based start line is turned
 * into a one-based line, and toggleBreakpointOnLine then does one of two things. If a breakpoint
 * of this debug model already sits on that line of the editor's resource, it is deleted; otherwise
 * a new JessDebugLineBreakpoint is created inside a workspace operation. Only line breakpoints are
 * supported, and the method and watchpoint hooks report false and do nothing. The ruler action
 * delegate calls toggleBreakpointOnLine directly. A file outside the workspace gets no breakpoint.
 */
package gov.zenvirio.jess.debug;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Makes it possible to set and clear Jess
 * breakpoints
 */

public class JessBreakpointAdapter implements IToggleBreakpointsTarget {
	public JessBreakpointAdapter( ) {
	}

	public boolean canToggleLineBreakpoints( IWorkbenchPart part, ISelection selection) {
		// Only text selections qualify, because toggleLineBreakpoints casts the selection to
		// ITextSelection to read its start line.
		return selection instanceof ITextSelection;
	}

	public boolean canToggleMethodBreakpoints( IWorkbenchPart part, ISelection selection) {
		return false;
	}

	public boolean canToggleWatchpoints( IWorkbenchPart part, ISelection selection) {
		return false;
	}

	public void toggleLineBreakpoints( IWorkbenchPart part, ISelection selection) throws CoreException {
		if( part instanceof TextEditor) {
			IEditorPart editor = (IEditorPart)part;
			ITextSelection textSelection = (ITextSelection) selection;
			int line = textSelection.getStartLine() + 1;
			toggleBreakpointOnLine ( editor, line);
		}
	}

	public void toggleBreakpointOnLine( IEditorPart editor, int line) throws CoreException {
		
		IEditorInput editorInput = editor.getEditorInput();
		// Adapts the editor input to the workspace resource that owns the breakpoint markers.
		final IResource file = (IResource)editorInput.getAdapter( IResource.class);
		// A file outside the workspace has no resource to hold the marker, so nothing is toggled.
		if( file == null)
			return;

		IBreakpoint[] breakpoints = JessDebugPlugin.getBreakpoints();
		// The first breakpoint of this model whose marker is on the same resource and line is
		// deleted and the method returns, so a second click on a line removes what the first click
		// added.
		for(int i = 0;i < breakpoints.length; i++) {
			if(file.equals(breakpoints[i].getMarker().getResource())) {
				if( ((ILineBreakpoint) breakpoints[i]).getLineNumber() == line) {
					breakpoints[i].delete();
					return;
				}
			}
		}
		final int lineNumber = line;

		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run( IProgressMonitor monitor) throws CoreException {
				JessDebugLineBreakpoint breakpoint = new JessDebugLineBreakpoint( file, lineNumber);
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint( breakpoint);
			}
		};

		// Runs creation as one IWorkspaceRunnable so the new marker and its attributes change the
		// workspace in a single operation; no scheduling rule, flags 0 and no progress monitor are
		// given.
		file.getWorkspace().run( r, null, 	0,	null);
	}

	public void toggleMethodBreakpoints( IWorkbenchPart part, ISelection selection) {
	}

	public void toggleWatchpoints( IWorkbenchPart part, ISelection selection) {
	}
}
