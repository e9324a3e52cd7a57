/*
 * Exposes one slot of a Jess fact as a debugger variable whose value is built once, at
 * construction, from the name and text passed in.
 */
package gov.zenvirio.jess.debug.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;

/**
 * The JessDebugSlotVariable represents a Jess slot in a Jess fact.
 */
public class JessDebugSlotVariable extends AbstractJessVariable {

	private IValue m_value;

	public JessDebugSlotVariable(JessDebugTarget target, String name, String value) {
		super(target, name);
		m_value = new JessDebugValue(target, name, value);
	}

	public IValue getValue() throws DebugException {
		return m_value;
	}

}
