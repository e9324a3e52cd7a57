/*
 * A Runnable loop that reads the Jess debugger's event stream, where each event is a line holding
 * a decimal character count followed by that many characters. processEvent dispatches each event
 * on its leading keyword to update the debug target: threads created or dead, suspension and
 * resumption, breakpoints hit, stack frames, variable values, facts and the agenda. Multi-line
 * events are split into a header line, which is tokenized for ids and lengths, and a reader over
 * the remaining lines, from which length-prefixed payloads are read. The processed text is then
 * broadcast through the plugin with its arrival time. I/O failures, and any failure in the fact
 * and print handlers, are logged and terminate the target.
 */
package gov.zenvirio.jess.debug.model;

import gov.zenvirio.jess.debug.JessDebugPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;

/**
 * Reads events sent by the Jess debugger and updates the debug target accordingly.
 */
public class JessDebugEventResponder implements Runnable {
	/**
	 * The debug target which has invoked the responder
	 */
	private final JessDebugTarget m_target;
	/**
	 * Read only by run; this class never closes it.
	 */
	private final BufferedReader m_eventSource;

	/**
	 * Creates a responder for the given debug target, reading events from the given source.
	 */
	public JessDebugEventResponder(JessDebugTarget target, BufferedReader eventSource) {
		m_target = target;
		m_eventSource = eventSource;
	}

	/**
	 * The debug event loop. Each event is preceded by a line holding its length.
	 */
	public void run() {
		// Starts as empty text rather than null so the loop is entered; it becomes null only at
		// the end of the stream, which ends the loop as target termination does.
		String event = "";
		while (!m_target.isTerminated() && event != null) {
			try {
				// Before every event is read, the stepping flag of thread 0 is cleared if it is
				// set.
				if (m_target.isStepping(0))
					m_target.setStepping(0, false);

				String countString = m_eventSource.readLine();
				if (countString == null) {
					// end of the event stream
					event = null;
					continue;
				}
				// A count line containing any non-digit, such as a sign or a trailing space, is
				// skipped without consuming a payload, and the next line is tried as a count.
				// Example: "11" followed by "SUSPENDED 2" reads those 11 characters, trims them
				// and dispatches them.
				if (isInteger(countString)) {
					int count = Integer.parseInt(countString);
					char buffer[] = new char[count];
					// A read may return only part of the event, and -1 at the end of the stream.
					int n = 0, read;
					while (n < count && (read = m_eventSource.read(buffer, n, count - n)) > 0)
						n += read;
					event = new String(buffer, 0, n).trim();
					// Taken after the read but before processing, so the timestamp marks arrival
					// rather than the end of handling.
					long timestamp = System.currentTimeMillis();
					event = processEvent(event);
					JessDebugPlugin.getDefault().broadcastProtocolEvent(m_target, event, 0, timestamp);
				}
			}
			catch (IOException ex) {
				// Marking the target terminated makes the loop condition stop at its next check.
				JessDebugPlugin.log(ex);
				m_target.terminated();
			}
		}
	}

	/**
	 * Is Integer This method will determine whether or not a string is a number.
	 * 
	 * @param n
	 *            - String to be checked.
	 * @return boolean flag true or false.
	 */
	private boolean isInteger(String n) {
		// Null gives false; an empty string has no characters to reject and gives true.
		if (n == null)
			return false;
		char chars[] = n.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isDigit(chars[i]))
				return false;
		}
		return true;
	}

	/**
	 * Process Events Take the next event on the stack and process it.
	 * 
	 * The event will normally be coming from the debugger since the state has changed somehow - either by us stepping, accessing a breakpoint or asking for a variable value.
	 */
	String processEvent(String event) {
		// The tests use startsWith, so SUSPENDED_STEP and SUSPENDED_BREAK must come before
		// SUSPENDED, and RESUMED_STEP before RESUMED, or the shorter keywords would catch the
		// longer ones. Single-line forms carry the thread id as the second space-separated word;
		// e.g. "RESUMED 2" resumes thread 2.
		if ("STARTED".equals(event)) {
			handleStartedEvent();
		}
		else if (event.startsWith("SUSPENDED_STEP")) {
			// A finished step clears only that thread's stepping flag; suspension is not set here.
			int threadId= Integer.parseInt(event.split(" ")[1]);
			m_target.setStepping(threadId, false);
		}
		else if (event.startsWith("SUSPENDED_BREAK")) {
			// Breakpoint events carry the file name on the lines after the header, so the header
			// and the rest are split apart.
			handleBreakpointEvent(firstLine(event), tailReader(event));
		}
		else if (event.startsWith("SUSPENDED")) {
			int threadId= Integer.parseInt(event.split(" ")[1]);
			m_target.getThread(threadId).setSuspended(true,0);
		}
		else if (event.startsWith("RESUMED_STEP")) {
			int threadId= Integer.parseInt(event.split(" ")[1]);
			m_target.getThread(threadId).setStepping(true);
		}
		else if (event.startsWith("RESUMED")) {
			int threadId= Integer.parseInt(event.split(" ")[1]);
			m_target.getThread(threadId).setSuspended(false,0);
		}
		else if (event.startsWith("STACK ")) {
			handleStackEvent(firstLine(event), tailReader(event));
		}
		else if (event.startsWith("PRINT ")) {
			event = handlePrintEvent(firstLine(event), tailReader(event));
		}
		else if (event.startsWith("FACT ")) {
			event = handleFactEvent(firstLine(event), tailReader(event));
		}
		else if (event.startsWith("AGENDA ")) {
			event = handleAgendaEvent(firstLine(event), tailReader(event));
		}
		else if (event.startsWith("THREAD_CREATE")) {
			event = handleThreadCreatedEvent(event);
		}
		else if (event.startsWith("THREAD_DEAD")) {
			event = handleThreadDiedEvent(event);
		}
		else if ("STOPPED".equals(event) || "QUIT".equals(event)) {
			m_target.terminated();
		}
		// For PRINT, FACT and AGENDA this is rebuilt text; for every other kind it is the input
		// event.
		return event;
	}

	private String handleThreadDiedEvent(String event) {
		int threadId= Integer.parseInt(event.split(" ")[1]);
		m_target.removeThread(threadId);
		return event;
	}

	private String handleThreadCreatedEvent(String event) {
		int threadId= Integer.parseInt(event.split(" ")[1]);
		m_target.addThread(threadId);
		return event;
	}

	/**
	 * tailReader
	 * 
	 * Given a string containing potentially many lines, return a reader that backs onto a string containing all lines but the first
	 * 
	 * But if there's no newline, that suppose that there's only one line and return an empty reader.
	 * 
	 * @param event
	 *            a potentially multiline event
	 * @return a reader
	 */
	private BufferedReader tailReader(String event) {
		// Example: "PRINT 0 1 ?x 3\nabc" gives a reader over "abc"; with no newline the reader is
		// empty.
		int nlPos = event.indexOf('\n');
		String rest;
		if (nlPos == -1)
			rest = "";
		else
			rest = event.substring(nlPos + 1);
		return new BufferedReader(new StringReader(rest));
	}

	/**
	 * firstLine
	 * 
	 * Given a string containing potentially many lines, return just the first
	 * 
	 * @param event
	 * @return the first line of the string
	 */
	private String firstLine(String event) {
		// Uses the same split point as tailReader, so the two together cover the whole event
		// except the separating newline.
		int nlPos = event.indexOf('\n');
		String ret;
		if (nlPos == -1)
			ret = event;
		else
			ret = event.substring(0, nlPos);
		return ret;
	}

	/**
	 * Header "AGENDA <name> <count>": the name is skipped, and count is the number of following
	 * lines copied verbatim into the rebuilt event. Nothing reaches the target, because the text
	 * is only returned for broadcasting. E.g. "AGENDA MAIN 2" copies the next two lines.
	 */
	private String handleAgendaEvent(String line0, BufferedReader rdr) {
		// This might be really big, so handle that
		StringBuffer eventBuffer = new StringBuffer(line0);
		eventBuffer.append("\n");
		StringTokenizer tok = new StringTokenizer(line0, " \t");
		tok.nextToken();
		tok.nextToken(); // don't need name
		int len = Integer.parseInt(tok.nextToken());
		try {
			for (int i = 0; i < len; ++i) {
				eventBuffer.append(rdr.readLine());
				eventBuffer.append("\n");
			}
		}
		catch (IOException ioe) {
			JessDebugPlugin.log(ioe);
			m_target.terminated();
		}
		return eventBuffer.toString().trim();
	}

	/**
	 * Header "FACT <id> <name> <slots>". Each slot is a line "<slotName> <length>" followed
	 * directly by that many characters of value, and the next slot header is read from just after
	 * them. Slots go into an insertion-ordered map with the fact name under "__head" first, and
	 * the whole map is then passed to setFactValue for the id. Any failure, including a malformed
	 * number, is logged and terminates the target without storing the fact.
	 */
	private String handleFactEvent(String line0, BufferedReader rdr) {
		// This might be really big, so handle that
		StringBuffer eventBuffer = new StringBuffer(line0);
		eventBuffer.append("\n");
		StringTokenizer tok = new StringTokenizer(line0, " \t");
		tok.nextToken();
		int factId = Integer.parseInt(tok.nextToken());
		String factName = tok.nextToken();
		int nSlots = Integer.parseInt(tok.nextToken());
		Map<String, String> fact = new LinkedHashMap<String, String>();
		fact.put("__head", factName);
		try {
			for (int i = 0; i < nSlots; ++i) {
				String header = rdr.readLine();
				eventBuffer.append(header);
				eventBuffer.append("\n");
				tok = new StringTokenizer(header, " \t");
				String slotName = tok.nextToken();
				int len = Integer.parseInt(tok.nextToken());
				char[] buffer = new char[len];
				rdr.read(buffer);
				eventBuffer.append(buffer);
				// A repeated slot name overwrites the earlier value but keeps the position of the
				// first entry.
				fact.put(slotName, new String(buffer));
			}
			m_target.setFactValue(factId, fact);
		}
		catch (Exception e) {
			JessDebugPlugin.log(e);
			m_target.terminated();
		}
		return eventBuffer.toString().trim();
	}

	/**
	 * The target's setup runs only when STARTED arrives; a failure there ends the session.
	 */
	private void handleStartedEvent() {
		try {
			m_target.initialSetup();
		}
		catch (CoreException ce) {
			JessDebugPlugin.log(ce);
			m_target.terminated();
		}
	}

	/**
	 * Header "SUSPENDED_BREAK <thread> <line> <length>", followed by that many characters of file
	 * name. The length prefix lets the name contain spaces. Each registered breakpoint is compared
	 * first by canonical path, so different spellings of the same path match, then by line. The
	 * first match is reported for the thread; if none matches, nothing is reported.
	 */
	private void handleBreakpointEvent(String line0, Reader eventRdr) {
		try {
			// parse the line number and file name
			// The file name may have spaces in it, so must tokenize carefully
			StringTokenizer tok = new StringTokenizer(line0, " \t");
			tok.nextToken(); // "SUSPENDED_BREAK"
			int threadID = Integer.parseInt(tok.nextToken());
			int lineno = Integer.parseInt(tok.nextToken());
			int len = Integer.parseInt(tok.nextToken());
			char s[] = new char[len];
			eventRdr.read(s);
			String filename = new String(s);
			// Find out whether this actually corresponds to a line
			// breakpoint
			// and, if so, which one
			IBreakpoint[] bps = JessDebugPlugin.getBreakpoints();
			for (int i = 0; i < bps.length; ++i) {
				// Every registered breakpoint is treated as a line breakpoint whose marker sits on
				// a resource with a local location.
				ILineBreakpoint bp = (ILineBreakpoint) bps[i];
				File bpFile = new File(bp.getMarker().getResource().getLocation().toString());
				File breakFile = new File(filename);
				if (!bpFile.getCanonicalPath().equals(breakFile.getCanonicalPath()))
					continue;
				int breakLine = bp.getLineNumber();
				if (breakLine != lineno)
					continue;
				m_target.breakpointHit(threadID, bp);
				return;
			}
		}
		catch (IOException ioe) {
			JessDebugPlugin.log(ioe);
			m_target.terminated();
		}
		catch (CoreException ce) {
			JessDebugPlugin.log(ce);
			m_target.terminated();
		}
	}

	/**
	 * Header "PRINT <thread> <frame> <variable> <length>", followed by that many characters of
	 * value, which are stored on the target for that thread and frame. A leading "?" is removed
	 * from the name. Example: "PRINT 0 1 ?x 3" with "abc" sets x to "abc" in frame 1 of thread 0.
	 */
	private String handlePrintEvent(String line0, Reader eventRdr) {
		// Hand off to default variable handling code
		// responsible for setting the values
		StringBuffer eventBuffer = new StringBuffer(line0);
		eventBuffer.append("\n");
		StringTokenizer tok = new StringTokenizer(line0, " \t");
		tok.nextToken();
		int threadID = Integer.parseInt(tok.nextToken());
		int frameIdx = Integer.parseInt(tok.nextToken());
		String varName = tok.nextToken();
		if (varName.startsWith("?"))
			varName = varName.substring(1);
		String lenString = tok.nextToken();
		try {
			int len = Integer.parseInt(lenString);
			char s[] = new char[len];
			eventRdr.read(s);
			m_target.setVariableValue(varName, new String(s), threadID, frameIdx);
			eventBuffer.append(s);
		}
		catch (Exception e) {
			JessDebugPlugin.log(e);
			m_target.terminated();
		}
		return eventBuffer.toString().trim();
	}

	// Passes the stack frame data line to the thread named in the header
	private void handleStackEvent(String line0, BufferedReader eventRdr) {
		StringTokenizer tok = new StringTokenizer(line0, " \t");
		tok.nextToken();
		int threadID = Integer.parseInt(tok.nextToken());
		// The third header field must parse as an integer, but its value is not kept.
		Integer.parseInt(tok.nextToken());
		try {
			// Only the first line after the header is handed on; any further lines are ignored.
			m_target.getThread(threadID).setStackFrameData(eventRdr.readLine());
		}
		catch (IOException ioe) {
			JessDebugPlugin.log(ioe);
			m_target.terminated();
		}
	}
}
