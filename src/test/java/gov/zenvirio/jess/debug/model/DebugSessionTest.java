/*
 * Debug As > Jess Application on a script with a breakpoint, then the session as the Debug
 * and Variables views drive it: the target and thread, the stop at the breakpoint, the frame, its
 * variables and a fact's slots, Step Over, Step Into, a breakpoint added during the session, Resume
 * to the end.
 */
package gov.zenvirio.jess.debug.model;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.JessBreakpointAdapter;
import gov.zenvirio.jess.debug.JessDebugPlugin;
import gov.zenvirio.jess.debug.TestHarness;
import gov.zenvirio.jess.debug.launching.LaunchShortcutTest;

import junit.framework.TestCase;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.IInternalDebugUIConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Reads the session through the launch manager's first launch, so each test must leave no launch
 * behind; tearDown reuses the clean-up of LaunchShortcutTest and BreakpointTest for that.
 */
public class DebugSessionTest extends TestCase {
	static final String SCRIPT = "(bind ?name \"Ann\")\n" //
			+ "(bind ?p (assert (person (name Ann) (age 30))))\n" //
			+ "(assert (person (name Bob) (age 40)))\n" //
			+ "(printout t \"Hello \" ?name crlf)\n" //
			+ "(bind ?n 2)\n" //
			+ "(printout t ?n \" people\" crlf)\n" //
			+ "(bind ?done yes)\n";

	public void setUp() throws Exception {
		// With NEVER, a suspend does not switch the perspective, so no prompt waits on the test.
		DebugUIPlugin.getDefault().getPreferenceStore().setValue(IInternalDebugUIConstants.PREF_SWITCH_PERSPECTIVE_ON_SUSPEND,
				MessageDialogWithToggle.NEVER);
	}

	public void tearDown() throws Exception {
		new LaunchShortcutTest().tearDown();
		new BreakpointTest().tearDown();
	}

	/**
	 * Starts Debug As > Jess Application on the script with breakpoints on the lines given, and
	 * gives its target once thread 0 has stopped at the first.
	 */
	public static JessDebugTarget debug(String name, String script, int[] lines) throws Exception {
		ITextEditor editor = BreakpointTest.open(TestHarness.file(name, script));
		// Breakpoints are toggled before the launch, so they exist when the session starts.
		for (int i = 0; i < lines.length; i++)
			new JessBreakpointAdapter().toggleBreakpointOnLine(editor, lines[i]);
		LaunchShortcutTest.shortcut().launch(editor, ILaunchManager.DEBUG_MODE);
		final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		assertTrue(TestHarness.waitFor(() -> manager.getLaunches().length > 0
				&& manager.getLaunches()[0].getDebugTarget() != null, 20000));
		// Index 0 is taken as this session's launch, which holds only if no earlier launch is
		// left.
		final JessDebugTarget target = (JessDebugTarget) manager.getLaunches()[0].getDebugTarget();
		// The stop counts as reached only when thread 0 reports exactly one breakpoint, the first
		// one JessDebugPlugin lists.
		assertTrue(TestHarness.waitFor(() -> target.getThread(0).getBreakpoints().length == 1
				&& target.getThread(0).getBreakpoints()[0] == JessDebugPlugin.getBreakpoints()[0], 10000));
		return target;
	}

	public static void waitForLine(final JessDebugThread thread, final int line) {
		assertTrue(TestHarness.waitFor(() -> {
			IStackFrame frame = thread.getTopStackFrame();
			try {
				// An exception while the frame is fetched counts as not yet there, and polling
				// goes on until the 10 s limit fails the assert.
				return frame != null && frame.getLineNumber() == line;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	static String value(JessDebugThread thread, int i) throws DebugException {
		// The index follows the order of variables in the top frame, the order they were bound in
		// the script.
		return thread.getTopStackFrame().getVariables()[i].getValue().getValueString();
	}

	public void testDebugSession() throws Exception {
		JessDebugTarget target = debug("debug.clp", SCRIPT, new int[] { 4 });
		// The name is the file, then the host and two numbers, one per port.
		assertTrue(target.getName(), target.getName().matches("debug\\.clp at localhost:\\d+/\\d+"));
		final JessDebugThread thread = (JessDebugThread) target.getThreads()[0];
		assertEquals("Thread [0] (Suspended)", thread.getName());
		waitForLine(thread, 4);

		assertEquals("\"Ann\"", value(thread, 0));
		assertEquals("<Fact-1>", value(thread, 1));
		IVariable[] variables = thread.getTopStackFrame().getVariables();
		assertEquals(2, variables.length);
		assertEquals("name", variables[0].getName());
		IValue fact = variables[1].getValue();
		assertTrue(fact.hasVariables());
		IVariable[] slots = fact.getVariables();
		// The head comes first as __head, then the slots in asserted order.
		assertEquals("__head = person", ((AbstractJessVariable) slots[0]).getLabel());
		assertEquals("name = Ann", ((AbstractJessVariable) slots[1]).getLabel());
		assertEquals("age = 30", ((AbstractJessVariable) slots[2]).getLabel());

		thread.stepOver();
		waitForLine(thread, 5);
		thread.stepInto();
		waitForLine(thread, 6);
		assertEquals("2", value(thread, 2));

		// A breakpoint set during the session reaches the engine.
		new JessBreakpointAdapter().toggleBreakpointOnLine(BreakpointTest.open(TestHarness.file("debug.clp", SCRIPT)), 7);
		thread.resume();
		waitForLine(thread, 7);
		thread.resume();
		final ILaunch launch = target.getLaunch();
		assertTrue(TestHarness.waitFor(() -> launch.isTerminated(), 10000));
		assertEquals("Hello Ann\n2 people\n", LaunchShortcutTest.consoleText());
	}
}
