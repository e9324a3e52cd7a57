/*
 * Gives the jars that the Jess launch puts on the engine's classpath. They ship inside this
 * bundle under lib/; a jar that is not there gives null.
 */
package gov.zenvirio.jess;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class JessPlugin {
	private static JessPlugin s_plugin = new JessPlugin();

	public static JessPlugin getDefault() {
		return s_plugin;
	}

	/**
	 * Returns a file: URL of lib/<name>, extracted from the bundle when it is packed.
	 */
	public URL getJarFile( String name) {
		URL entry = JessDebugPlugin.getDefault().getBundle().getEntry( "lib/" + name);
		if( entry == null)
			return null;
		try {
			return FileLocator.toFileURL( entry);
		} catch( IOException e) {
			JessDebugPlugin.log( e);
			return null;
		}
	}
}
