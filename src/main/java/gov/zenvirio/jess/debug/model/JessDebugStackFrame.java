/*
 * Represents one level of a suspended Jess thread's call stack, parsed once from a text record of
 * function, file, line and variable names. Stepping, resume, suspend and capability queries are
 * forwarded to the owning JessDebugThread, while termination state is read from the target. The
 * owning thread marks a frame dead through invalidate when fresh stack data arrives.
 * getVariableValue asks the thread for a variable's value at this frame's depth, which can block
 * briefly while the engine replies.
 */
package gov.zenvirio.jess.debug.model;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * A Jess DebugStackFrame
 */
public class JessDebugStackFrame extends JessDebugElement implements IStackFrame {

    /**
     * The unparsed record this frame was built from; equals and hashCode compare it.
     */
    private String m_data;
    private String m_function;

    private String m_filename;

    private int m_lineno;

    /**
     * Never null after construction, but empty when the record carries no variable names.
     */
    private IVariable[] m_variables;

    /**
     * Zero for the top frame and one more per level below; passed to the thread when a variable
     * value is requested.
     */
    private final int m_depth;
    /**
     * Cleared by invalidate once the owning thread has replaced its frames; guarded by this
     * object's lock.
     */
    private boolean m_live = true;

    private JessDebugThread m_thread;


    public JessDebugStackFrame(JessDebugTarget target, JessDebugThread thread, String data, int depth) {
        super(target);
        m_thread = thread;
        m_data = data;
        m_depth = depth;
        parseData(data);
    }


    private void parseData(String data) {
        StringTokenizer tokenizer = new StringTokenizer(data, ",|");
        m_function = tokenizer.nextToken();
        m_filename = tokenizer.nextToken();
        m_lineno = Integer.parseInt(tokenizer.nextToken());
        ArrayList variables = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
            variables.add(new JessDebugVariable(this, tokenizer.nextToken()));
        }
        m_variables = (IVariable[]) variables.toArray(new IVariable[variables.size()]);
    }


    /*
     * @see IStackFrame#getThread()
     */
    public IThread getThread() {
        return m_thread;
    }


    /*
     * @see IStackFrame#getVariables()
     */
    public IVariable[] getVariables() {
        return m_variables;
    }


    /*
     * @see IStackFrame#hasVariables()
     */
    public boolean hasVariables() {
        // True for every constructed frame, even one with no variables, because parseData always
        // assigns an array.
        if (m_variables != null) {
            return true;
        }
        return false;
    }


    /*
     * @see IStackFrame#getLineNumber()
     */
    public int getLineNumber() {
        return m_lineno;
    }


    /*
     * @see IStackFrame#getCharStart()
     */
    public int getCharStart() {
        // -1 tells the debug framework that no character range is known, so only the line number
        // locates the frame.
        return -1;
    }


    /*
     * @see IStackFrame#getCharEnd()
     */
    public int getCharEnd() {
        return -1;
    }


    /*
     * @see IStackFrame#getName()
     */
    public String getName() {
        // Produces text such as "fire (rules.clp: 12)".
        return m_function + " (" + m_filename + ": " + m_lineno + ")";
    }


    /*
     * @see IStackFrame#getRegisterGroups()
     */
    public IRegisterGroup[] getRegisterGroups() {
        return null;
    }


    /*
     * @see IStackFrame#hasRegisterGroups()
     */
    public boolean hasRegisterGroups() {
        return false;
    }


    /*
     * @see IStep#canStepInto()
     */
    public boolean canStepInto() {
        return m_thread.canStepInto();
    }


    /*
     * @see IStep#canStepOver()
     */
    public boolean canStepOver() {
        return m_thread.canStepOver();
    }


    /*
     * @see IStep#canStepReturn()
     */
    public boolean canStepReturn() {
        // Step return is never offered, matching the empty stepReturn below.
        return false;
    }


    /*
     * @see IStep#isStepping()
     */
    public boolean isStepping() {
        return m_thread.isStepping();
    }


    /*
     * @see IStep#stepInto()
     */
    public void stepInto() throws DebugException {
        m_thread.stepInto();
    }


    /*
     * @see IStep#stepOver()
     */
    public void stepOver() throws DebugException {
        m_thread.stepOver();
    }


    /*
     * @see IStep#stepReturn()
     */
    public void stepReturn() {
    }


    /*
     * @see ISuspendResume#canResume()
     */
    public boolean canResume() {
        return m_thread.canResume();
    }


    /*
     * @see ISuspendResume#canSuspend()
     */
    public boolean canSuspend() {
        return m_thread.canSuspend();
    }


    /*
     * @see ISuspendResume#isSuspended()
     */
    public boolean isSuspended() {
        return m_thread.isSuspended();
    }


    /*
     * @see ISuspendResume#resume()
     */
    public void resume() throws DebugException {
        m_thread.resume();
    }


    /*
     * @see ISuspendResume#suspend()
     */
    public void suspend() throws DebugException {
        m_thread.suspend();
    }


    /*
     * @see ITerminate#canTerminate()
     */
    public boolean canTerminate() {
        // Termination state comes from the target's process, while terminate below goes through
        // the thread, which in turn ends the whole target.
        return m_target.canTerminate();
    }


    /*
     * @see ITerminate#isTerminated()
     */
    public boolean isTerminated() {
        return m_target.isTerminated();
    }


    /*
     * @see ITerminate#terminate()
     */
    public void terminate() throws DebugException {
        m_thread.terminate();
    }


    public synchronized void invalidate() {
        m_live = false;
    }

    public synchronized boolean isLive() {
        return m_live;
    }


    /**
     * Equal only for the same record text and the very same thread object; depth is not compared,
     * so two levels with identical records on one thread count as equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof JessDebugStackFrame) {
            JessDebugStackFrame frame = (JessDebugStackFrame) obj;
            if (m_data.equals(frame.m_data) && m_thread == frame.m_thread) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Uses only the record text, which equals also compares, so equal frames always share a hash
     * code.
     */
    public int hashCode() {
        return m_data.hashCode();
    }

    
    public String getFilename() {
        return m_filename;
    }


    public String getFunction() {
        return m_function;
    }
    
    /**
     * Locks the owning thread so the suspended check and the lookup see one consistent state; the
     * wait inside the thread's getVariableValue releases this same lock while the engine replies.
     */
    public IValue getVariableValue(String variable) {
    	synchronized (m_thread) {
    		String result = null;
    		// When the thread is running, no request is sent and the returned value wraps a null
    		// string.
    		if (isSuspended()) {
    			result = m_thread.getVariableValue(variable, m_depth);
    		}
    		return new JessDebugValue(m_target, variable, result);
    	}
    }


    public int getDepth() {
        return m_depth;
    }
}
