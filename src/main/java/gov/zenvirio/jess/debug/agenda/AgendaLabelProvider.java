/*
 * Supplies icons for agenda tree nodes. Facts use the debug UI's variable image, rules use the
 * Jess editor plugin's defrule image, and all other nodes, including activations and slot strings,
 * get no image. Node text comes from the inherited LabelProvider, which uses each element's
 * toString.
 */
package gov.zenvirio.jess.debug.agenda;

import gov.zenvirio.jess.debug.caview.FactProxy;
import gov.zenvirio.jess.debug.caview.RuleProxy;
import gov.zenvirio.jess.editor.JessEditorPlugin;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides labels for the tree items in the agenda view
 */

public class AgendaLabelProvider extends LabelProvider {

	/**
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
	 */
	public Image getImage(Object element) {
		if( element instanceof FactProxy)
			return DebugUITools.getImage( IDebugUIConstants.IMG_OBJS_VARIABLE);
		else if( element instanceof RuleProxy)
			return JessEditorPlugin.getDefault().getImage( "defrule");
		else
			return null;
	}

}
