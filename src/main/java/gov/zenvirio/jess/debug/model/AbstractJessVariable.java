/*
 * Base for read-only Jess variables in the debug model: it keeps a fixed name, reports every
 * reference type as jess.Value and refuses all edits. setValue does nothing and verification
 * always fails. Subclasses supply getValue, which getLabel renders as "name = value".
 */
package gov.zenvirio.jess.debug.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Abstract base for variable types in Jess terms
 */
public abstract class AbstractJessVariable extends JessDebugElement implements IVariable {
	private String m_name;

	public AbstractJessVariable(JessDebugTarget target, String name) {
		super(target);
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public String getReferenceTypeName() {
		return "jess.Value";
	}

	public boolean hasValueChanged() {
		return false;
	}

	public void setValue(String expression) {
	}

	public void setValue(IValue value) {
	}

	public boolean supportsValueModification() {
		return false;
	}

	public boolean verifyValue(String expression) {
		return false;
	}

	public boolean verifyValue(IValue value) {
		return false;
	}

	/**
	 * If fetching the value throws, the label still appears, as "name = ERROR".
	 */
	public String getLabel() {
		String varLabel;

		try {
			varLabel = getValue().getValueString();
		}
		catch (DebugException e) {
			varLabel = "ERROR";
		}

		return getName() + " = " + varLabel;
	}
}
