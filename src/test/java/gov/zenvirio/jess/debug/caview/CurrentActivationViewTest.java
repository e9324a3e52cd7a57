/*
 * The Current Activation view in a debug session: NONE before any rule, then the rule that
 * fires, with its fact and the fact's slots.
 */
package gov.zenvirio.jess.debug.caview;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.agenda.AgendaViewTest;
import gov.zenvirio.jess.debug.model.DebugSessionTest;
import gov.zenvirio.jess.debug.model.JessDebugTarget;

import junit.framework.TestCase;

import org.eclipse.ui.IViewPart;

public class CurrentActivationViewTest extends TestCase {
	protected void setUp() throws Exception {
		new DebugSessionTest().setUp();
	}

	protected void tearDown() throws Exception {
		new DebugSessionTest().tearDown();
	}

	public void testCurrentActivationAtSuspend() throws Exception {
		IViewPart view = BreakpointTest.page().showView("gov.zenvirio.jess.debug.caview.CurrentActivationView");
		JessDebugTarget target = DebugSessionTest.debug("current.clp", AgendaViewTest.SCRIPT, new int[] { 2, 12 });
		AgendaViewTest.assertTree(view, "NONE\n");
		target.getThread(0).resume();
		AgendaViewTest.assertTree(view, "MAIN::greet\n<Fact-1>\n __head = person\n name = Ann\n age = 30\n");
	}
}
