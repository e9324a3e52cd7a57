package gov.zenvirio.jess.debug.launching;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.eclipse.debug.core.ILaunchManager;

import junit.framework.TestCase;

/**
 * Checks only the debug arguments, so no launch configuration is needed.
 */
public class JessLaunchConfigurationDelegateTest extends TestCase
{
	public JessLaunchConfigurationDelegateTest( String name )
	{
		super( name );
	}
	
	public void testAddDebugArguments() throws Exception
	{
		JessLaunchConfigurationDelegate delegate =
			new JessLaunchConfigurationDelegate();
		ArrayList list = new ArrayList();
		delegate.addDebugArguments( list, ILaunchManager.RUN_MODE );
		// only the port arguments are expected
		assertEquals( 0, list.size() );
		// The same list is reused, so the run-mode call must have added nothing for the indices
		// below to hold.
		delegate.addDebugArguments( list, ILaunchManager.DEBUG_MODE );
		// only the port arguments are expected
		assertEquals( 3, list.size() );
		
		// make sure that the values are good
		assertEquals( "-debugPorts", list.get( 0 ) );
		// if we get values back that un-initialized ServerSockets can't use,
		// we've got a problem
		ServerSocket debug = null;
		ServerSocket event = null;
		try
		{
			// Binding the returned ports checks that they are valid and free once findPorts has
			// closed its own sockets.
			debug = new ServerSocket( Integer.parseInt( list.get( 1 ).toString() ) );
			event = new ServerSocket( Integer.parseInt( list.get( 2 ).toString() ) );
		
			// the two ports must differ
			assertFalse( debug.getLocalPort() == event.getLocalPort() );
		}
		catch( Exception e )
		{
			fail( e.getMessage() );
		}
		finally
		{
			if( debug != null )
			{
				debug.close();
			}
			if( event != null )
			{
				event.close();
			}
		}
	}
}
