/*
 * The value of a Jess variable or slot, holding its text. A value that is a fact id such as
 * "<Fact-3>" has the fact's slots as children, fetched once from the target with getFactValue.
 */
package gov.zenvirio.jess.debug.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * The JessDebugValue is the value of a Jess variable.
 */
public class JessDebugValue extends JessDebugElement implements IValue {

	private static final Pattern s_factId = Pattern.compile("<Fact-(\\d+)>");

	private String m_name;
	private String m_value;
	private IVariable[] m_variables;

	public JessDebugValue(JessDebugTarget target, String name, String value) {
		super(target);
		m_name = name;
		m_value = value;
	}

	/**
	 * Gives N for a fact id "<Fact-N>", and -1 for anything else, "<Fact--1>" among them.
	 */
	public static int matchFactId(String value) {
		if (value == null)
			return -1;
		Matcher matcher = s_factId.matcher(value.trim());
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	public String getName() {
		return m_name;
	}

	public String getReferenceTypeName() {
		return "jess.Value";
	}

	public String getValueString() {
		return String.valueOf(m_value);
	}

	public boolean isAllocated() {
		return true;
	}

	public synchronized IVariable[] getVariables() {
		if (m_variables == null) {
			int id = matchFactId(m_value);
			Map slots = id > -1 ? m_target.getFactValue(id) : null;
			if (slots == null)
				return new IVariable[0];
			ArrayList variables = new ArrayList();
			Iterator it = slots.keySet().iterator();
			while (it.hasNext()) {
				String slot = (String) it.next();
				variables.add(new JessDebugSlotVariable(m_target, slot, (String) slots.get(slot)));
			}
			m_variables = (IVariable[]) variables.toArray(new IVariable[variables.size()]);
		}
		return m_variables;
	}

	public boolean hasVariables() {
		return matchFactId(m_value) > -1;
	}
}
