/*
 * A variable of a Jess stack frame. Its value is asked of the frame each time, which answers from
 * the thread's cache or with a print request to the engine.
 */
package gov.zenvirio.jess.debug.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;

/**
 * The JessDebugVariable represents a Jess variable in a stack frame.
 */
public class JessDebugVariable extends AbstractJessVariable {

	private JessDebugStackFrame m_frame;

	public JessDebugVariable(JessDebugStackFrame frame, String name) {
		super((JessDebugTarget) frame.getDebugTarget(), name);
		m_frame = frame;
	}

	public IValue getValue() throws DebugException {
		return m_frame.getVariableValue(getName());
	}

}
