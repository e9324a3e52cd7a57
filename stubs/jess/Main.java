/*
 * STAND-IN for the Jess engine's jess.Main, which is outside code that no package registry serves;
 * a whole rule engine is not rebuilt here. It walks the script named by its last argument one line
 * at a time and knows only lines that start with (assert (head (slot value)...)), (bind ?var
 * value), (defrule name and (printout t item...). The agenda is every rule paired with every fact
 * whose head the rule's text names as "(head". With -debugPorts CMD EVT it listens on both ports of
 * 127.0.0.1 and speaks the plug-in's debug protocol: commands and one-line acknowledgements on CMD,
 * length-prefixed events on EVT.
 */
package jess;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
	private static final Pattern s_assert = Pattern.compile("\\(assert\\s+\\((\\S+)(.*)");
	private static final Pattern s_slot = Pattern.compile("\\(([^\\s()]+)\\s+([^()]*)\\)");
	private static final Pattern s_bind = Pattern.compile("\\(bind\\s+\\?(\\S+)\\s+(.*)\\)");
	private static final Pattern s_item = Pattern.compile("\"([^\"]*)\"|[^\\s()]+");

	private String m_path;
	private String m_fileName;
	private ArrayList m_lines = new ArrayList();
	/** Each fact is a map of slot to value, under "__head" its head, at index id - 1. */
	private ArrayList m_facts = new ArrayList();
	private Map m_variables = new LinkedHashMap();
	/** Rule name to rule text, in script order. */
	private Map m_rules = new LinkedHashMap();

	/** The next line to walk, 1-based. */
	private int m_line = 1;
	private HashSet m_breakpoints = new HashSet();
	private boolean m_suspended = true;
	private boolean m_stepping = false;
	private boolean m_suspendRequested = false;
	private int m_stoppedAt = 0;
	private Writer m_events;

	public static void main(String[] args) throws IOException {
		Main main = new Main(args[args.length - 1]);
		if (args.length >= 3 && args[0].equals("-debugPorts"))
			main.debug(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		else
			while (main.m_line <= main.m_lines.size())
				main.walk();
		System.out.flush();
		System.exit(0);
	}

	Main(String path) throws IOException {
		java.io.File file = new java.io.File(path).getAbsoluteFile();
		m_path = file.getPath();
		m_fileName = file.getName();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		while ((line = reader.readLine()) != null)
			m_lines.add(line);
		reader.close();
	}

	/**
	 * Runs the current line and moves to the next.
	 */
	synchronized void walk() {
		String line = ((String) m_lines.get(m_line - 1)).stripTrailing();
		m_line++;
		Matcher matcher;
		if (line.startsWith("(assert")) {
			assertFact(line);
		} else if ((matcher = s_bind.matcher(line)).matches()) {
			String value = matcher.group(2).trim();
			if (value.startsWith("(assert"))
				value = assertFact(value);
			else if (value.startsWith("?") && m_variables.containsKey(value.substring(1)))
				value = (String) m_variables.get(value.substring(1));
			m_variables.put(matcher.group(1), value);
		} else if (line.startsWith("(defrule")) {
			StringTokenizer tokens = new StringTokenizer(line.substring(1), " \t()");
			tokens.nextToken();
			StringBuffer text = new StringBuffer(line);
			for (int i = m_line - 1; i < m_lines.size() && !((String) m_lines.get(i)).startsWith("("); i++)
				text.append('\n').append(m_lines.get(i));
			m_rules.put("MAIN::" + tokens.nextToken(), text.toString());
		} else if (line.startsWith("(printout")) {
			printout(line);
		}
	}

	private String assertFact(String text) {
		Matcher matcher = s_assert.matcher(text);
		if (!matcher.find())
			return "<Fact--1>";
		Map fact = new LinkedHashMap();
		fact.put("__head", matcher.group(1));
		Matcher slot = s_slot.matcher(matcher.group(2));
		while (slot.find())
			fact.put(slot.group(1), slot.group(2).trim());
		m_facts.add(fact);
		return "<Fact-" + m_facts.size() + ">";
	}

	private void printout(String line) {
		Matcher matcher = s_item.matcher(line.substring("(printout".length()));
		matcher.find(); // the router, t
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String item = matcher.group();
			if (matcher.group(1) != null)
				out.append(matcher.group(1));
			else if (item.equals("crlf"))
				out.append('\n');
			else if (item.startsWith("?") && m_variables.containsKey(item.substring(1)))
				out.append(((String) m_variables.get(item.substring(1))).replaceAll("^\"(.*)\"$", "$1"));
			else
				out.append(item);
		}
		System.out.print(out);
		System.out.flush();
	}

	/**
	 * Activation lines "MAIN::rule <Fact-N>": every rule, in script order, with every fact whose
	 * head its text names.
	 */
	private ArrayList agenda() {
		ArrayList agenda = new ArrayList();
		Iterator rules = m_rules.keySet().iterator();
		while (rules.hasNext()) {
			String rule = (String) rules.next();
			for (int i = 0; i < m_facts.size(); i++) {
				String head = (String) ((Map) m_facts.get(i)).get("__head");
				if (((String) m_rules.get(rule)).contains("(" + head))
					agenda.add(rule + " <Fact-" + (i + 1) + ">");
			}
		}
		return agenda;
	}

	private void debug(int commandPort, int eventPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket commandServer = new ServerSocket(commandPort, 1, local);
		ServerSocket eventServer = new ServerSocket(eventPort, 1, local);
		final Socket commands = commandServer.accept();
		m_events = new PrintWriter(eventServer.accept().getOutputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					readCommands(commands);
				} catch (IOException e) {
					System.exit(1);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		send("STARTED");
		while (step())
			;
		send("STOPPED");
	}

	/**
	 * One turn of the debug walk: waits while suspended, stops at a breakpoint, or walks a line.
	 * False at the end of the script.
	 */
	private synchronized boolean step() {
		if (m_line > m_lines.size())
			return false;
		if (m_suspended) {
			try {
				wait();
			} catch (InterruptedException e) {
				return false;
			}
		} else if (!m_stepping && m_line != m_stoppedAt && m_breakpoints.contains(m_line + " " + m_fileName)) {
			stop();
			send("SUSPENDED_BREAK 0 " + m_line + " " + m_path.length() + "\n" + m_path);
		} else {
			walk();
			if (m_stepping) {
				m_stepping = false;
				stop();
				send("SUSPENDED_STEP 0");
			} else if (m_suspendRequested) {
				stop();
				send("SUSPENDED 0");
			}
		}
		return true;
	}

	private void stop() {
		m_suspended = true;
		m_suspendRequested = false;
		m_stoppedAt = m_line;
	}

	private void readCommands(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter acks = new PrintWriter(socket.getOutputStream());
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 3);
			String command = words[0];
			synchronized (this) {
				if (command.equals("break"))
					m_breakpoints.add(words[1] + " " + words[2]);
				else if (command.equals("unbreak"))
					m_breakpoints.remove(words[1] + " " + words[2]);
				else if (command.equals("resume")) {
					m_suspended = false;
					send("RESUMED 0");
				} else if (command.equals("suspend"))
					m_suspendRequested = true;
				else if (command.equals("step") || command.equals("stepo")) {
					m_stepping = true;
					m_suspended = false;
					send("RESUMED_STEP 0");
				} else if (command.equals("stack"))
					send("STACK 0 1\nMAIN," + m_path + "," + m_line + variableNames());
				else if (command.equals("print")) {
					char[] name = new char[Integer.parseInt(words[2].split(" ")[1])];
					in.read(name);
					String variable = new String(name);
					String value = (String) m_variables.get(variable.substring(1));
					value = value == null ? "nil" : value;
					send("PRINT 0 " + words[2].split(" ")[0] + " " + variable + " " + value.length() + "\n" + value);
				} else if (command.equals("fact"))
					sendFact(Integer.parseInt(words[1]));
				else if (command.equals("agenda")) {
					ArrayList agenda = agenda();
					int count = Math.min(Integer.parseInt(words[1]), agenda.size());
					StringBuffer event = new StringBuffer("AGENDA MAIN " + count + "\n");
					for (int i = 0; i < count; i++)
						event.append(agenda.get(i)).append('\n');
					send(event.toString());
				} else if (command.equals("activation")) {
					ArrayList agenda = agenda();
					send("ACTIVATION " + (agenda.isEmpty() ? "NONE" : agenda.get(0)));
				} else if (command.equals("quit")) {
					acks.println("ok");
					acks.flush();
					send("QUIT");
					System.exit(0);
				}
				notifyAll();
			}
			acks.println("ok");
			acks.flush();
		}
	}

	private String variableNames() {
		StringBuffer names = new StringBuffer();
		Iterator it = m_variables.keySet().iterator();
		while (it.hasNext())
			names.append(",").append(it.next());
		return names.toString();
	}

	private void sendFact(int id) {
		Map fact = id > 0 && id <= m_facts.size() ? (Map) m_facts.get(id - 1) : new LinkedHashMap();
		StringBuffer event = new StringBuffer("FACT " + id + " " + (fact.isEmpty() ? "nil" : fact.get("__head")) + " "
				+ Math.max(fact.size() - 1, 0) + "\n");
		Iterator it = fact.keySet().iterator();
		while (it.hasNext()) {
			String slot = (String) it.next();
			if (!slot.equals("__head"))
				event.append(slot).append(' ').append(((String) fact.get(slot)).length()).append('\n').append(fact.get(slot));
		}
		send(event.toString());
	}

	/**
	 * Writes one event: its length in characters on a line, then the payload, with one flush.
	 */
	private synchronized void send(String payload) {
		try {
			m_events.write(payload.length() + "\n" + payload);
			m_events.flush();
		} catch (IOException e) {
			System.exit(1);
		}
	}
}
