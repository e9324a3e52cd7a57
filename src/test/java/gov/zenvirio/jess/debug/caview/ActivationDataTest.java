/*
 * Checks ActivationData parsing without a running debugger. MockActivationData replaces
 * getSlotData, so no debug target is queried. The tests cover display text, rule name and fact
 * count for a normal line, an empty line, an "ACTIVATION NONE" reply, and one line picked from a
 * multi-line agenda reply.
 */
package gov.zenvirio.jess.debug.caview;

import gov.zenvirio.jess.debug.model.JessDebugElement;
import gov.zenvirio.jess.debug.monitoring.ProtocolEvent;

import junit.framework.TestCase;

public class ActivationDataTest extends TestCase
{
	public ActivationDataTest( String name )
	{
		super( name );
	}
	
	public void testHappyPath()
	{
		String data = "MAIN::FOO <Fact-3> <Fact-2>";
		JessDebugElement element = 
			new JessDebugElement( null ) { public String getName() { return null; } };
		ProtocolEvent event = new ProtocolEvent( element, data, 1 );
		ActivationData ad = new MockActivationData( event );
		assertEquals( data, ad.toString() );
		assertEquals( "MAIN::FOO", ad.getRuleName() );
		// Two fact tokens follow the rule name, and tokens are rejoined with single spaces, so the
		// display text equals the input.
		assertEquals( 2, ad.getFactCount() );
		
		// empty agenda
		data = "";
		event = new ProtocolEvent( element, data, 1 );
		ad = new MockActivationData( event );
		assertEquals( data, ad.toString() );
		// An empty line hits the no-token branch, which sets the rule name to "" and leaves the
		// display text at its initial "".
		assertEquals( "", ad.getRuleName() );
		assertEquals( 0, ad.getFactCount() );
	}
	
	public void testActivationAndAgendaLines()
	{
		JessDebugElement element = 
			new JessDebugElement( null ) { public String getName() { return null; } };
		// ACTIVATION NONE names no rule to show and no facts.
		ActivationData ad = new MockActivationData( new ProtocolEvent( element, "ACTIVATION NONE", 0 ) );
		assertEquals( "NONE", ad.getRuleName() );
		// Parsing returns at NONE before the buffer is stored, so the display text keeps its
		// initial "".
		assertEquals( "", ad.toString() );
		assertEquals( 0, ad.getFactCount() );
		// Activation i of an agenda reply is the line after its header; no fact shows as "(no fact)".
		ad = new MockActivationData( new ProtocolEvent( element, "AGENDA MAIN 2\nMAIN::a <Fact-1>\nMAIN::b <Fact--1>", 0 ), 1 );
		assertEquals( "MAIN::b (no fact)", ad.toString() );
	}

	static class MockActivationData extends ActivationData
	{
		public MockActivationData( ProtocolEvent event )
		{
			super( event );
		}

		public MockActivationData( ProtocolEvent event, int line )
		{
			super( event, line );
		}
		
		/**
		 * A no-op, so ids are still collected into the fact list but no slot data is fetched.
		 */
		protected void getSlotData( String factId )
		{
			// no debug target to query
		}
	}
}
