/*
 * Gives the Jess images, such as "defrule", from icons/<name>.gif in this bundle, kept in the
 * debug plugin's image registry.
 */
package gov.zenvirio.jess.editor;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class JessEditorPlugin {
	private static JessEditorPlugin s_plugin = new JessEditorPlugin();

	public static JessEditorPlugin getDefault() {
		return s_plugin;
	}

	public Image getImage( String name) {
		ImageRegistry registry = JessDebugPlugin.getDefault().getImageRegistry();
		if( registry.getDescriptor( name) == null)
			registry.put( name, ImageDescriptor.createFromURL(
				JessDebugPlugin.getDefault().getBundle().getEntry( "icons/" + name + ".gif")));
		return registry.get( name);
	}
}
