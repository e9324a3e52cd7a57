/*
 * Models one Jess engine thread identified by an integer id, holding the suspend and step state
 * reported through the target. Stack frames and variable values are fetched lazily: a query sends
 * a command, then waits on this object's monitor for up to 500 ms until setStackFrameData or
 * setVariableValue stores the reply and calls notifyAll. Suspending or finishing a step clears
 * both caches, so the next query asks the engine again. Resume, suspend and step methods only send
 * commands; the flags change later when setSuspended or setStepping is called.
 */
package gov.zenvirio.jess.debug.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

/**
 * A Jess debug thread, or process
 */
public class JessDebugThread extends JessDebugElement implements IThread {

    /**
     * Raw stack reply, one frame per pipe-separated part; null means no reply since the last
     * clear.
     */
    private String m_stackFrameData;
    /**
     * Frames built from m_stackFrameData; null until getStackFrames parses it.
     */
    private JessDebugStackFrame[] m_frames;
    private IBreakpoint[] m_breakpoints = new IBreakpoint[0];
    /**
     * Set while one caller awaits a stack reply, so later callers wait their turn.
     */
    private boolean m_waitingForStackData = false;
    /**
     * Variable cache: frame depth to a map from variable name to value text.
     */
    private Map m_frameData = new HashMap();
    private boolean m_suspended = false;
    private boolean m_stepping = false;
    private final int m_id;
    private boolean m_waitingForVariables = false;
    private boolean m_terminated;

    public JessDebugThread(JessDebugTarget target, int id) {
        super(target);
        m_id = id;
    }

    /*
     * @see IThread#getStackFrames()
     */
    public synchronized IStackFrame[] getStackFrames() {
        // A running or ended thread has no frames, and no request is sent.
        if (!isSuspended() || isTerminated()) {
            return new IStackFrame[0];
        }
        
        try {
        	// Make sure anyone else waiting has a turn
            while (m_waitingForStackData) {
                this.wait(100);
            }

            // Now this thread gets a crack at it.
            if (m_stackFrameData == null) {
                // Only the first caller after a clear sends the stack command; setStackFrameData
                // wakes it early through notifyAll.
                m_waitingForStackData = true;
                m_target.sendCommand("stack " + m_id);
                this.wait(500); // no infinite waits...  
            }
            // Frames are rebuilt only when data has arrived since the last parse, so repeated
            // calls return the same objects.
            if (m_stackFrameData != null && m_frames == null) {
                // Depth follows reply order, so "fire,r.clp,3|main,r.clp,9" yields fire at depth 0
                // and main at depth 1.
                StringTokenizer tokens = new StringTokenizer(m_stackFrameData, "|");
                ArrayList frames = new ArrayList();

                int depth = 0;
                while (tokens.hasMoreTokens()) {
                    String frameData = tokens.nextToken();
                    frames.add(new JessDebugStackFrame(m_target, this, frameData, depth));
                    depth++;
                }
                m_frames = (JessDebugStackFrame[]) frames.toArray(new JessDebugStackFrame[frames.size()]);
            }
            // Empty when no reply came within 500 ms.
            return m_frames != null ? m_frames : new IStackFrame[0];
        } catch (DebugException e) {
        } catch (InterruptedException e) {
        } finally {
        	// Clearing the flag and notifying on every exit path keeps waiters from sitting out a
        	// full poll interval.
        	m_waitingForStackData = false;
        	this.notifyAll();
        }
        return new IStackFrame[0];
    }

    synchronized void setStackFrameData(String data) {
        // Replacing the data, even with null, discards the old frames so the next getStackFrames
        // rebuilds or re-requests them.
        m_stackFrameData = data;
        invalidateStackFrames();
        this.notifyAll();
    }

    private synchronized void invalidateStackFrames() {
        if (m_frames != null) {
            for (int i = 0; i < m_frames.length; i++) {
                // Marks every old frame dead so anyone still holding one can check isLive.
                m_frames[i].invalidate();
            }
            m_frames = null;
        }
    }

    /*
     * @see IThread#hasStackFrames()
     */
    public synchronized boolean hasStackFrames() {
        IStackFrame[] stackFrames = getStackFrames();
        if (stackFrames.length > 0) {
            return true;
        }
        return false;
    }

    /*
     * @see IThread#getPriority()
     */
    public int getPriority() {
        return 0;
    }

    /*
     * @see IThread#getTopStackFrame()
     */
    public synchronized IStackFrame getTopStackFrame() {
        // hasStackFrames may itself send the stack request, so the getStackFrames call below
        // reuses frames already built.
        if (!isSuspended() || isTerminated() || !hasStackFrames()) {
            return null;
        }
        IStackFrame[] stackFrames = getStackFrames();
        if (stackFrames.length > 0) {
            return stackFrames[0];
        } else {
            return null;
        }
    }

    /*
     * @see IThread#getName()
     */
    public String getName() {
        // Gives e.g. "Thread [3] (Suspended)"; terminated takes precedence over suspended.
        StringBuffer name = new StringBuffer("Thread [" + m_id + "]");
        if (isTerminated())
            name.append(" (Terminated)");
        else if (isSuspended())
            name.append(" (Suspended)");
        return name.toString();
    }

    /*
     * @see IThread#getBreakpoints()
     */
    public IBreakpoint[] getBreakpoints() {
        return m_breakpoints;
    }

    void setBreakpoints(IBreakpoint[] breakpoints) {
        m_breakpoints = breakpoints;
    }

    /*
     * @see ISuspendResume#canResume()
     */
    public boolean canResume() {
        if (!isTerminated() && isSuspended()) {
            return true;
        }
        return false;
    }

    /*
     * @see ISuspendResume#canSuspend()
     */
    public boolean canSuspend() {
        if (!isSuspended() && !isTerminated()) {
            return true;
        }
        return false;
    }

    /*
     * @see ISuspendResume#isSuspended()
     */
    public synchronized boolean isSuspended() {
        return m_suspended;
    }

    /**
     * Sets whether this thread is suspended.
     */
    synchronized void setSuspended(boolean suspended, int details) {
        // On suspend, the stack and variables from the previous stop are cleared before SUSPEND
        // fires, so listeners that query at once trigger fresh requests.
        m_suspended = suspended;
        if (suspended) {
            clearProcessData();
            fireDebugEvent(this, DebugEvent.SUSPEND, details);
        } else {
            fireDebugEvent(this, DebugEvent.RESUME, details);
        }
    }

    /*
     * @see ISuspendResume#resume()
     */
    public void resume() throws DebugException {
        // Only sends the command; m_suspended stays true until setSuspended(false, ...) is called.
        m_target.sendCommand("resume " + m_id);
    }

    /*
     * @see ISuspendResume#suspend()
     */
    public void suspend() throws DebugException {
        m_target.sendCommand("suspend " + m_id);
    }

    /*
     * @see IStep#canStepInto()
     */
    public boolean canStepInto() {
        return isSuspended();
    }

    /*
     * @see IStep#canStepOver()
     */
    public boolean canStepOver() {
        return isSuspended();
    }

    /*
     * @see IStep#canStepReturn()
     */
    public boolean canStepReturn() {
        return false;
    }

    public synchronized boolean isStepping() {
        return m_stepping;
    }

    /**
     * Starting a step reports RESUME with STEP_OVER detail for both step commands; ending one
     * clears the caches and reports SUSPEND with STEP_END. m_suspended is not changed here.
     */
    synchronized void setStepping(boolean stepping) {
        m_stepping = stepping;
        if (!stepping) {
            clearProcessData();
        }
        if (stepping) {
            fireDebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER);
        } else {
            fireDebugEvent(this, DebugEvent.SUSPEND, DebugEvent.STEP_END);
        }
    }

    /*
     * @see IStep#stepInto()
     */
    public void stepInto() throws DebugException {
        // step and stepo differ only in the command word sent.
        m_target.sendCommand("step " + m_id);
    }

    /*
     * @see IStep#stepOver()
     */
    public void stepOver() throws DebugException {
        m_target.sendCommand("stepo " + m_id);
    }

    /*
     * @see IStep#stepReturn()
     */
    public void stepReturn() {
    }

    /*
     * @see ITerminate#canTerminate()
     */
    public synchronized boolean canTerminate() {
        if (!m_terminated && !m_target.isTerminated()) {
            return true;
        }
        return false;
    }

    /*
     * @see ITerminate#isTerminated()
     */
    public synchronized boolean isTerminated() {
        // Counts as terminated once marked so or once the target's process has ended.
        if (!m_terminated && !m_target.isTerminated()) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * @see ITerminate#terminate()
     */
    public void terminate() throws DebugException {
        // Ends the whole target, not just this thread.
        m_target.terminate();
    }

    /**
     * @see JessDebugTarget#terminated()
     */
    public synchronized void terminated() {
        // Also fires a content CHANGE so views refresh the ended thread.
        m_terminated = true;
        fireDebugEvent(this, DebugEvent.TERMINATE);
        fireDebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT);
    }

    /**
     * Clears all data related to the thread's last suspension.
     */
    synchronized void clearProcessData() {
        // setStackFrameData(null) also invalidates the built frames.
        setStackFrameData(null);
        clearVariableData();
    }

    /**
     * Just reads from the local data store.  Does not cause interaction with
     * the Jess engine, and will return null if the value is not already stored.
     */
    public synchronized String getVariableFromLocalStore(String name, int depth) {
        Integer key = new Integer(depth);
        Map map = (Map) m_frameData.get(key);
        if (map != null) {
            return (String) map.get(name);
        } else {
            return null;
        }
    }

    /**   
     * Sets the value of a single variable version at a specific depth.
     */
    public synchronized void setVariableValue(String name, String value, int depth) {
        // Per-depth maps are created on demand; notifyAll wakes a getVariableValue call waiting
        // for this reply.
        Integer key = new Integer(depth);
        Map map = (Map) m_frameData.get(key);
        if (map == null) {
            map = Collections.synchronizedMap(new HashMap());
            m_frameData.put(key, map);
        }
        map.put(name, value);
        this.notifyAll();
    }

    /** 
     * Clears all local data.
     */
    public synchronized void clearVariableData() {
        m_frameData.clear();
    }
    
	public int getId() {
		return m_id;
	}


	/**
	 * Breakpoint has been hit.
	 */
	public void breakpointHit(IBreakpoint bp) {
        // Replaces rather than appends, so the thread reports only its latest breakpoint.
        setBreakpoints(new IBreakpoint[] { bp });
        setSuspended(true, DebugEvent.BREAKPOINT);		
	}


	/**
	 * Waits while another variable query is pending, answers from the cache when it can, and
	 * otherwise sends a print request and waits up to 500 ms for setVariableValue.
	 */
	public synchronized String getVariableValue(String variable, int depth) {
		try {
			 // Make sure anyone else waiting has a turn
			while (m_waitingForVariables) {
				this.wait(100);
			}
			
			// Now this thread gets a crack at it.
			String result = getVariableFromLocalStore(variable, depth);
			if (result != null) {
				return result;
			}
			
            m_waitingForVariables = true;
            m_target.sendCommand("print " + getId() + " " + depth + " " + (variable.length() + 1), "?" + variable);
            // Other replies and getStackFrames also call notifyAll, so the wait goes on until the
            // value is stored or 500 ms have passed in all.
            long end = System.currentTimeMillis() + 500; // no infinite waits...
            long left;
            while (getVariableFromLocalStore(variable, depth) == null
                    && (left = end - System.currentTimeMillis()) > 0) {
                this.wait(left);
            }
			
		} catch (DebugException e) {
		} catch (InterruptedException e) {
		} finally {
			// Cleared without notifyAll, so other waiting callers go on at their next 100 ms poll.
			m_waitingForVariables = false;
		}
		
		// Null if no reply arrived in time or the request could not be sent.
		return getVariableFromLocalStore(variable, depth);
	}

}
