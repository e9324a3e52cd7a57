/*
 * Connects to a running Jess engine over two local sockets: one carries commands and their
 * one-line acknowledgements, the other carries engine events read by a separate responder thread.
 * A map of JessDebugThread objects is filled on demand by id, breakpoint manager callbacks become
 * break and unbreak commands, and resume and suspend are fanned out to every thread. Each command
 * is written on its own short-lived thread that takes the command socket's lock. setFactValue
 * stores a fact reply and wakes the caller blocked in getFactValue. Socket failures and breakpoint
 * errors end the session through terminated.
 */
package gov.zenvirio.jess.debug.model;

import gov.zenvirio.jess.debug.JessDebugPlugin;
import gov.zenvirio.jess.debug.launching.JessLaunchConfigurationDelegate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * The JessDebugTarget is a debugger connection to a
 * running Jess app.
 */
public class JessDebugTarget extends JessDebugElement implements
        IDebugTarget {

    /**
     * Command socket, connected to ports[0]; also the lock that pairs each command write with its
     * reply read.
     */
    private Socket m_debug;
    /**
     * The thread that sends the last command; the next one waits for it.
     */
    private Thread m_lastSender;
    /**
     * Event socket on ports[1]; its reader goes to the responder thread.
     */
    private Socket m_event;

    /**
     * The process all threads in this debug target are associated with
     */
    private final ILaunch m_launch;
    private final IProcess m_process;

    /**
     * The threads executing in this debug target
     */
    private Map m_threads = Collections.synchronizedMap(new HashMap());

    private PrintWriter m_commandWriter;

    /**
     * Reads the single acknowledgement line after each command; sendCommand discards it.
     */
    private BufferedReader m_responseReader;

    private BufferedReader m_eventReader;

    /**
     * Unique identifier for the JESS debug model.
     */
    public static final String DEBUG_MODEL_ID = "gov.zenvirio.jess.debug.application";

    /**
     * Cache of Jess facts that have been requested.
     */
    private Map m_factData = new HashMap();

    /**
     * Retries the command socket every 250 ms for up to 10000 ms, at most 40 attempts, since the
     * engine may still be starting; the event socket is then opened once with no retry. An
     * interrupt during a pause aborts with an IOException.
     */
    public JessDebugTarget(ILaunch launch, IProcess process, int[] ports) throws IOException {
        super(null);
        m_target = this;
        m_launch = launch;
        m_process = process;
        int timeout = 10000;
        int i = 0;
        // A null host name resolves to the loopback address, so both sockets connect to this
        // machine.
        InetAddress address = InetAddress.getByName(null);
        while (i < timeout) {
            try {
                m_debug = new Socket(address, ports[0]);
            } catch (IOException ioe) {
                try {
                    Thread.sleep(250);
                    i += 250;
                    continue;
                } catch (InterruptedException cancel) {
                    throw new IOException("Cancelled.");
                }
            }
            break;
        }
        // Still null only when every attempt in the loop failed.
        if (m_debug == null) {
            throw new IOException("Could not connect to server.");
        }
        try {
            m_event = new Socket(address, ports[1]);
        } catch (IOException e) {
            m_debug.close();
            throw e;
        }
        m_commandWriter = new PrintWriter(m_debug.getOutputStream(), true);
        m_responseReader = new BufferedReader(new InputStreamReader(m_debug.getInputStream()), 1);
        m_eventReader = new BufferedReader(new InputStreamReader(m_event.getInputStream()), 1);

        // From here on, workspace breakpoint additions, removals and changes reach the callbacks
        // below; terminated removes this registration.
        DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
        new Thread(new JessDebugEventResponder(this, m_eventReader)).start();
        
        JessDebugPlugin.getDefault().addDebugTarget(this);
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#getProcess()
     */
    public IProcess getProcess() {
        return m_process;
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
     */
    public IThread[] getThreads() {
        // Order follows the HashMap, not thread id.
        return (IThread[]) m_threads.values().toArray(new IThread[m_threads.size()]);
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
     */
    public boolean hasThreads() {
        if (m_threads.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugElement#getLaunch()
     */
    public ILaunch getLaunch() {
        return m_launch;
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#getName()
     */
    public String getName() {
        // Falls back to "<stdin>" when the launch configuration lacks the attribute or cannot be
        // read; the result looks like "rules.clp at localhost:5000/5001".
        String filename = "<stdin>";
        try {
            filename = m_launch.getLaunchConfiguration().getAttribute(JessLaunchConfigurationDelegate.JESS_FILE_NAME,
                    filename);
        } catch (CoreException e) {
            // Ignore. Defaults to <stdin>
        }
        StringBuffer buffer = new StringBuffer(filename);
        buffer.append(" at localhost:");
        buffer.append(m_debug.getPort());
        buffer.append("/");
        buffer.append(m_event.getPort());
        return buffer.toString();
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(IBreakpoint)
     */
    public boolean supportsBreakpoint(IBreakpoint breakpoint) {
        // Only breakpoints of the gov.zenvirio.jess.debug model are accepted, and none once the
        // process has ended, which also silences the breakpoint callbacks after shutdown.
        if (!isTerminated() && breakpoint.getModelIdentifier().equals(JessDebugPlugin.DEBUG_PLUGIN_ID)) {
            return true;
        }
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
     */
    public boolean canTerminate() {
        return m_process.canTerminate();
    }

    /**
     * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
     */
    public boolean isTerminated() {
        return m_process.isTerminated();
    }

    /**
     * @see org.eclipse.debug.core.model.ITerminate#terminate()
     */
    public void terminate() throws DebugException {
        try {
            // terminated runs in finally, so listener and plugin registrations are dropped even if
            // sending fails; sendCommand returns before quit is written, so cleanup does not wait
            // for the engine.
            sendCommand("quit");
        } finally {
            terminated();
        }
    }

    /**
     * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
     */
    public boolean canResume() {
        // Resume and suspend are offered per thread rather than on the target, though resume and
        // suspend below still forward to every thread.
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
     */
    public boolean canSuspend() {
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
     */
    public boolean isSuspended() {
        return false;
    }

    /**
     * Sets whether the given thread of this target is suspended.
     */
    void setSuspended(int threadId, boolean suspended, int detail) {
        // getThread creates the thread for a new id, so an event for an unseen id registers it
        // before its state is set.
        JessDebugThread thread = getThread(threadId);
        thread.setSuspended(suspended, detail);
    }

    void setStepping(int threadId, boolean stepping) {
        JessDebugThread thread = getThread(threadId);
        thread.setStepping(stepping);
    }

    /**
     * @see org.eclipse.debug.core.model.ISuspendResume#resume()
     */
    public void resume() throws DebugException {
        // A synchronized map must be locked by hand while iterating its values; each resume only
        // starts a sending thread, so the lock is held briefly.
        synchronized (m_threads) {
            Iterator iterator = m_threads.values().iterator();
            while (iterator.hasNext()) {
                JessDebugThread thread = (JessDebugThread) iterator.next();
                thread.resume();
            }
        }
    }

    /**
     * @see ISuspendResume#suspend()
     */
    public void suspend() throws DebugException {
        synchronized (m_threads) {
            Iterator iterator = m_threads.values().iterator();
            while (iterator.hasNext()) {
                JessDebugThread thread = (JessDebugThread) iterator.next();
                thread.suspend();
            }
        }
    }

    /**
     * @see org.eclipse.debug.core.model.IBreakpointManagerListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
     */
    public void breakpointAdded(IBreakpoint breakpoint) {
        // A disabled breakpoint sends nothing here; breakpointChanged calls this method again once
        // it is enabled.
        if (supportsBreakpoint(breakpoint)) {
            try {
                if (breakpoint.isEnabled()) {
                    IResource file = breakpoint.getMarker().getResource();
                    int lineno = ((ILineBreakpoint) breakpoint).getLineNumber();
                    // Sends only the file's simple name, e.g. "break 12 rules.clp", so files with
                    // the same name in different folders produce the same command.
                    sendCommand("break " + lineno + " " + file.getName());
                }
            } catch (CoreException e) {
                // A marker that cannot be read ends the whole debug session, not just this
                // breakpoint.
                JessDebugPlugin.log(e);
                terminated();
            }
        }
    }

    /**
     * @see org.eclipse.debug.core.model.IBreakpointManagerListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.resources.IMarkerDelta)
     */
    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (supportsBreakpoint(breakpoint)) {
            try {
                // Unlike breakpointAdded, the enabled flag is not checked, so removing a disabled
                // breakpoint still sends unbreak.
                IResource file = breakpoint.getMarker().getResource();
                int lineno = ((ILineBreakpoint) breakpoint).getLineNumber();
                sendCommand("unbreak " + lineno + " " + file.getName());
            } catch (CoreException e) {
                JessDebugPlugin.log(e);
                terminated();
            }
        }
    }

    /**
     * @see org.eclipse.debug.core.model.IBreakpointManagerListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint,
     *      org.eclipse.core.resources.IMarkerDelta)
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        // Any change becomes a full re-send: enabled breakpoints get break again, disabled ones
        // get unbreak.
        if (supportsBreakpoint(breakpoint)) {
            try {
                if (breakpoint.isEnabled()) {
                    breakpointAdded(breakpoint);
                } else {
                    breakpointRemoved(breakpoint, delta);
                }
            } catch (CoreException e) {
                JessDebugPlugin.log(e);
                terminated();
            }
        }
    }

    /**
     * @see org.eclipse.debug.core.model.IDisconnect#canDisconnect()
     */
    public boolean canDisconnect() {
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.IDisconnect#disconnect()
     */
    public void disconnect() {
    }

    /**
     * @see org.eclipse.debug.core.model.IDisconnect#isDisconnected()
     */
    public boolean isDisconnected() {
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#supportsStorageRetrieval()
     */
    public boolean supportsStorageRetrieval() {
        return false;
    }

    /**
     * @see org.eclipse.debug.core.model.IDebugTarget#getMemoryBlock(long,
     *      long)
     */
    public IMemoryBlock getMemoryBlock(long startAddress, long length) {
        return null;
    }

    /**
     * Sends a command down to the Jess debugger.
     */
    public void sendCommand(String command) throws DebugException {
    	sendCommand(command, null);
    }

    /**
     * Returns at once without sending when the process has terminated. Otherwise the write happens
     * on a new thread, so the caller never blocks on the socket and never sees an IOException;
     * each thread waits for the one before it, so commands reach the socket in the order sent.
     */
    public synchronized void sendCommand(final String command, final String extra) throws DebugException {
        if (isTerminated()) {
            return;
        }
        final Thread previous = m_lastSender;
        Thread t = new Thread() {
            public void run() {
                try {
                    if (previous != null)
                        previous.join();
                    // Holding m_debug across the write and the read pairs each command with its
                    // own acknowledgement line.
                    synchronized (m_debug) {
                    
                        JessDebugPlugin.getDefault().broadcastProtocolEvent(
                                JessDebugTarget.this, dataSent(command, extra), 1);
                        m_commandWriter.print(command);
                        // The command always ends with a newline; extra follows without one, and
                        // print requests in JessDebugThread put the length of extra into the
                        // command text.
                        m_commandWriter.print('\n');
                        if (extra != null) {
                        	m_commandWriter.print(extra);
                        }
                        m_commandWriter.flush();
                        // Blocks until the engine acknowledges; the line is read and discarded.
                        m_responseReader.readLine();
                    }
                } catch (IOException e) {
                    // A broken connection ends the session.
                    terminated();
                } catch (InterruptedException e) {
                }
            }
        };
        m_lastSender = t;
        t.start();
    }

    /**
     * Text of a sent command as reported to protocol listeners.
     */
    private String dataSent(String command, String extra) {
        // Joins with a literal backslash and n rather than a newline, so the logged text stays on
        // one line, e.g. "print 0 1 2\n?x".
        if (extra == null) {
            return command;
        }
        return command + "\\n" + extra;
    }

    /**
     * Notifies the target that an error has occurred while communicating
     * with the Jess VM.
     *
     * Logs a status with error severity.
     * @param exception the exception that caused this error.
     */
    void communicationError(Exception exception) {
        IStatus status = new Status(IStatus.ERROR, JessDebugPlugin.DEBUG_PLUGIN_ID, -1,
                "Communications error", exception);
        JessDebugPlugin.log(status);
    }

    /**
     * Creates and registers a thread the first time an id is seen and fires CREATE for it, so
     * callers never get null; lookup and insert share one lock, so two callers cannot create the
     * same id twice.
     */
    public JessDebugThread getThread(int threadId) {
        synchronized (m_threads) {
            Integer id = new Integer(threadId);
            JessDebugThread t = (JessDebugThread) m_threads.get(id);
            if (t == null) {
                t = new JessDebugThread(this, threadId);
                m_threads.put(id, t);
                fireDebugEvent(t, DebugEvent.CREATE);
            }
            return t;
        }
    }

    public void addThread(int threadId) {
        getThread(threadId);
    }

    /**
     * Unknown ids are ignored; a known thread leaves the map before it is told it terminated.
     */
    public void removeThread(int threadId) {
        synchronized (m_threads) {
            Integer id = new Integer(threadId);
            JessDebugThread t = (JessDebugThread) m_threads.get(id);
            if (t != null) {
                m_threads.remove(id);
                t.terminated();
            }
        }
    }


    /**
     * Obtain the list of initial breakpoints set for this engine
     * and then ask it to resume.
     */
    public void initialSetup() throws DebugException {
        // Thread 0 is created and shown suspended at a breakpoint before any command is sent, so
        // the views open on a stopped engine.
        fireDebugEvent(this, DebugEvent.CREATE);
        getThread(0).setSuspended(true, DebugEvent.BREAKPOINT);
        fireDebugEvent(this, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
        // initial suspend
        breakpointHit(0, new Breakpoint() {
            public String getModelIdentifier() {
                return JessDebugPlugin.DEBUG_PLUGIN_ID;
            }
        });

        // Add each breakpoint
        IBreakpoint[] breakpoints = JessDebugPlugin.getBreakpoints();
        // Each workspace breakpoint goes through breakpointAdded, which skips disabled and
        // unsupported ones, before resume lets the engine run.
        for (int i = 0; i < breakpoints.length; i++) {
            breakpointAdded(breakpoints[i]);
        }
        // Sends resume for every thread currently in the map.
        resume();
    }

    void breakpointHit(int threadId, IBreakpoint breakpoint) {
        JessDebugThread thread = getThread(threadId);
        thread.breakpointHit(breakpoint);
    }

    void terminated() {
        // Each thread is sent resume before the listeners go away; sendCommand drops these if the
        // process has already ended.
        Iterator iterator = Arrays.asList(getThreads()).iterator();
        while (iterator.hasNext()) {
            JessDebugThread element = (JessDebugThread) iterator.next();
            try {
                element.resume();
            } catch (DebugException e) {
                // Not supported
            }
        }
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
        JessDebugPlugin.getDefault().removeDebugTarget(this);
        fireDebugEvent(this, DebugEvent.TERMINATE);
    }

    void setVariableValue(String variable, String value, int threadId, int depth) {
        JessDebugThread thread = getThread(threadId);
        thread.setVariableValue(variable, value, depth);
    }

    /**
     * Stores the map under the lock, then wakes one caller blocked in getFactValue.
     */
    void setFactValue(int factId, Map vars) {
        Integer key = new Integer(factId);
        synchronized (m_factData) {
            m_factData.put(key, vars);
            m_factData.notify();
        }
    }


    /**
     * Sends "fact N" and waits at most 500 ms for setFactValue; wait releases the lock so the
     * reply can be stored. Afterwards it returns whatever is cached for the id: a fresh map, one
     * kept from an earlier request, or null if none ever arrived. Send failures and interrupts end
     * the wait the same way.
     */
    public Map getFactValue(int factId) {
        try {
            synchronized (m_factData) {
                m_target.sendCommand("fact " + factId);
                m_factData.wait(500);
            }
        } catch (DebugException e) {
        } catch (InterruptedException e) {
        }
        Integer key = new Integer(factId);
        synchronized (m_factData) {
            return (Map)m_factData.get(key);
        }
    }

	/**
	 * Creates the thread if the id is unknown, as getThread always does.
	 */
	public boolean isStepping(int thread) {
		return getThread(thread).isStepping();
	}
}
