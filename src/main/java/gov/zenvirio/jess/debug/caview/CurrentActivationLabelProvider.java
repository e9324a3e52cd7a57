/*
 * Gives fact nodes the debug UI's variable icon and rule nodes the defrule image; slot strings and
 * "(no fact)" get no image, and their text comes from toString.
 */
package gov.zenvirio.jess.debug.caview;

import gov.zenvirio.jess.editor.JessEditorPlugin;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CurrentActivationLabelProvider extends LabelProvider
{
	public Image getImage( Object element )
	{
		if( element instanceof FactProxy )
		{
			return DebugUITools.getImage( IDebugUIConstants.IMG_OBJS_VARIABLE );
		}
		else if( element instanceof RuleProxy )
		{
			return JessEditorPlugin.getDefault().getImage("defrule");
		}
		
		return null;
	}
}
