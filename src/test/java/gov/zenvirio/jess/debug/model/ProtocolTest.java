/*
 * The rules the debug session rests on, against an engine played by the test on two local
 * sockets: JessDebugEventResponder's handling of each event kind and of malformed ones,
 * JessDebugThread's caches, and JessDebugTarget's breakpoint commands.
 */
package gov.zenvirio.jess.debug.model;

import gov.zenvirio.jess.debug.BreakpointTest;
import gov.zenvirio.jess.debug.JessDebugLineBreakpoint;
import gov.zenvirio.jess.debug.TestHarness;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;

public class ProtocolTest extends TestCase {
	private Process m_process;
	private JessDebugTarget m_target;
	private JessDebugEventResponder m_responder;
	/** The commands the engine got, in order. */
	private List m_commands = Collections.synchronizedList(new ArrayList());
	/** What the engine answers to a command, on the event socket. */
	private Map m_answers = Collections.synchronizedMap(new HashMap());
	/** A command whose answer comes 200 ms late. */
	private volatile String m_late;

	protected void setUp() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket commands = new ServerSocket(0, 1, local);
		ServerSocket events = new ServerSocket(0, 1, local);
		Launch launch = new Launch(null, "debug", null);
		m_process = new ProcessBuilder("sleep", "60").start();
		m_target = new JessDebugTarget(launch, DebugPlugin.newProcess(launch, m_process, "engine"),
				new int[] { commands.getLocalPort(), events.getLocalPort() });
		final Socket command = commands.accept();
		final PrintWriter event = new PrintWriter(events.accept().getOutputStream());
		m_responder = new JessDebugEventResponder(m_target, null);
		Thread engine = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(command.getInputStream()));
					PrintWriter acks = new PrintWriter(command.getOutputStream(), true);
					String line;
					while ((line = in.readLine()) != null) {
						if (line.startsWith("print ")) {
							char[] name = new char[Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1))];
							in.read(name);
							line += " " + new String(name);
						}
						m_commands.add(line);
						String answer = (String) m_answers.get(line);
						if (answer != null) {
							if (line.equals(m_late))
								Thread.sleep(200);
							event.print(answer.length() + "\n" + answer);
							event.flush();
						}
						acks.println("ok");
					}
				} catch (Exception e) {
				}
			}
		};
		engine.setDaemon(true);
		engine.start();
	}

	protected void tearDown() throws Exception {
		m_process.destroy();
		new BreakpointTest().tearDown();
	}

	private void assertCommands(final String expected) {
		TestHarness.waitFor(() -> m_commands.toString().equals(expected), 3000);
		assertEquals(expected, m_commands.toString());
		m_commands.clear();
	}

	/**
	 * Lets the auto-build run, after which the breakpoint manager reports marker changes.
	 */
	private void build() throws Exception {
		Job.getJobManager().wakeUp(ResourcesPlugin.FAMILY_AUTO_BUILD);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	public void testBreakpointCommands() throws Exception {
		IFile file = TestHarness.file("bp.clp", "(bind ?a 1)\n(bind ?b 2)\n(bind ?c 3)\n");
		JessDebugLineBreakpoint enabled = new JessDebugLineBreakpoint(file, 1);
		JessDebugLineBreakpoint disabled = new JessDebugLineBreakpoint(file, 2);
		disabled.setEnabled(false);
		// Of the breakpoints added during the session, only the enabled one reaches the engine; a
		// build after that may report them as changed, and each is then sent again as it stands.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoints(new IBreakpoint[] { enabled, disabled });
		build();
		TestHarness.waitFor(() -> false, 500);
		assertTrue(m_commands.contains("break 1 bp.clp"));
		assertFalse(m_commands.contains("break 2 bp.clp"));
		m_commands.clear();
		// STARTED sends the enabled breakpoints, then lets thread 0 run.
		m_responder.processEvent("STARTED");
		assertTrue(m_target.getThread(0).isSuspended());
		assertCommands("[break 1 bp.clp, resume 0]");
		disabled.setEnabled(true);
		build();
		assertCommands("[break 2 bp.clp]");
		enabled.setEnabled(false);
		build();
		assertCommands("[unbreak 1 bp.clp]");
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(disabled, true);
		assertCommands("[unbreak 2 bp.clp]");
		// The engine stopped at the breakpoint on line 1 of that file.
		String path = file.getLocation().toString();
		m_responder.processEvent("SUSPENDED_BREAK 0 1 " + path.length() + "\n" + path);
		assertSame(enabled, m_target.getThread(0).getBreakpoints()[0]);
	}

	public void testEventsAndCaches() throws Exception {
		final JessDebugThread thread = m_target.getThread(0);
		m_responder.processEvent("SUSPENDED 0");
		assertTrue(thread.isSuspended());
		// No stack reply within 500 ms: no frames.
		assertEquals(0, thread.getStackFrames().length);
		m_responder.processEvent("RESUMED 0");
		assertFalse(thread.isSuspended());
		m_responder.processEvent("THREAD_CREATE 2");
		assertEquals(2, m_target.getThreads().length);
		// Thread 2, as the responder's own loop clears the stepping of thread 0 before each read.
		m_responder.processEvent("RESUMED_STEP 2");
		assertTrue(m_target.getThread(2).isStepping());
		m_responder.processEvent("SUSPENDED_STEP 2");
		assertFalse(m_target.getThread(2).isStepping());
		m_responder.processEvent("THREAD_DEAD 2");
		assertEquals(1, m_target.getThreads().length);

		// The frame and variables come from the stack, print and fact replies, and are kept.
		m_responder.processEvent("SUSPENDED 0");
		m_commands.clear();
		m_answers.put("stack 0", "STACK 0 1\nMAIN,/tmp/x.clp,3,a,f");
		m_answers.put("print 0 0 2 ?a", "PRINT 0 0 ?a 3\nabc");
		m_answers.put("print 0 0 2 ?f", "PRINT 0 0 ?f 8\n<Fact-4>");
		m_answers.put("fact 4", "FACT 4 person 2\nname 3\nAnnage 2\n30");
		IStackFrame frame = thread.getTopStackFrame();
		assertEquals("MAIN (/tmp/x.clp: 3)", frame.getName());
		assertEquals("a = abc", ((AbstractJessVariable) frame.getVariables()[0]).getLabel());
		assertEquals("a = abc", ((AbstractJessVariable) frame.getVariables()[0]).getLabel());
		JessDebugValue fact = (JessDebugValue) frame.getVariables()[1].getValue();
		assertEquals("age = 30", ((AbstractJessVariable) fact.getVariables()[2]).getLabel());
		assertSame(frame, thread.getTopStackFrame());
		assertCommands("[stack 0, print 0 0 2 ?a, print 0 0 2 ?f, fact 4]");
		// A suspend clears both caches, and so does the end of a step. A late print reply is still
		// waited for while the Debug view asks for the frames again and again.
		m_responder.processEvent("SUSPENDED 0");
		m_late = "print 0 0 2 ?a";
		frame = thread.getTopStackFrame();
		Thread view = new Thread() {
			public void run() {
				for (int i = 0; i < 20; i++) {
					thread.getStackFrames();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		view.start();
		assertEquals("a = abc", ((AbstractJessVariable) frame.getVariables()[0]).getLabel());
		view.join();
		assertCommands("[stack 0, print 0 0 2 ?a]");
		m_responder.processEvent("SUSPENDED_STEP 0");
		thread.getTopStackFrame();
		assertCommands("[stack 0]");
		// Suspend and Terminate reach the engine; the end of the session resumes each thread.
		thread.suspend();
		thread.terminate();
		assertCommands("[suspend 0, quit, resume 0]");
	}

	public void testMalformedEvents() throws Exception {
		final boolean[] ended = new boolean[1];
		IDebugEventSetListener listener = events -> {
			for (int i = 0; i < events.length; i++)
				if (events[i].getSource() == m_target && events[i].getKind() == DebugEvent.TERMINATE)
					ended[0] = true;
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			// A count line that is not a number is passed over; the next event is read whole though
			// it comes in pieces, and the stream may end right after a count line.
			Reader pieces = new FilterReader(new StringReader("1x\n11\nSUSPENDED 07\n")) {
				public int read(char[] buffer, int offset, int length) throws IOException {
					return super.read(buffer, offset, Math.min(length, 4));
				}
				public boolean ready() {
					return false;
				}
			};
			new JessDebugEventResponder(m_target, new BufferedReader(pieces, 1)).run();
			assertTrue(m_target.getThread(0).isSuspended());
			assertFalse(ended[0]);
			// A fact whose slot length is no number ends the session.
			m_responder.processEvent("FACT 4 person 1\nname x\nAnn");
			assertTrue(TestHarness.waitFor(() -> ended[0], 3000));
		} finally {
			DebugPlugin.getDefault().removeDebugEventListener(listener);
		}
	}
}
