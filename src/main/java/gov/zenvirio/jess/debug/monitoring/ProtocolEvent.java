/*
 * One protocol message: the debug element it concerns, its text, its direction (0 received from
 * the engine, otherwise sent to it) and the time it was seen. The type is the first word of the
 * text, interned so that listeners may compare it with == against literals such as "AGENDA".
 */
package gov.zenvirio.jess.debug.monitoring;

import gov.zenvirio.jess.debug.model.JessDebugElement;

import java.util.EventObject;
import java.util.StringTokenizer;

public class ProtocolEvent extends EventObject {
	private String m_data;
	private int m_direction;
	private long m_time;

	public ProtocolEvent( JessDebugElement element, String data, int direction) {
		this( element, data, direction, System.currentTimeMillis());
	}

	public ProtocolEvent( JessDebugElement element, String data, int direction, long time) {
		super( element);
		m_data = data;
		m_direction = direction;
		m_time = time;
	}

	public String getData() {
		return m_data;
	}

	public int getDirection() {
		return m_direction;
	}

	public String getType() {
		StringTokenizer tokens = new StringTokenizer( m_data);
		return tokens.hasMoreTokens() ? tokens.nextToken().intern() : "";
	}
}
