/*
 * Ruler action for the editor's vertical ruler. When run, it takes the line of the last mouse
 * activity in the ruler, converts it from zero-based to one-based, and toggles a Jess breakpoint
 * there through a new JessBreakpointAdapter. A CoreException from the toggle is logged rather than
 * propagated.
 */
package gov.zenvirio.jess.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Provides a single left click capture action in the
 * appropriate ruler.
 */

public class ToggleBreakpointRulerActionDelegate extends
	AbstractRulerActionDelegate {

	protected IAction createAction( final ITextEditor editor, final IVerticalRulerInfo rulerInfo) {
		return new Action() {
			public void run() {
				try {
					int line = rulerInfo.getLineOfLastMouseButtonActivity() + 1;
					(new JessBreakpointAdapter())
						.toggleBreakpointOnLine( editor, line);
				} catch( CoreException ex) {
					JessDebugPlugin.log( ex);
				}
			}
		};
	}
}
