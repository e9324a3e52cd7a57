/*
 * Receives the protocol traffic between the debugger and the Jess engine, as broadcast by
 * JessDebugPlugin on the UI thread: messageReceived for events read from the engine, messageSent
 * for commands written to it.
 */
package gov.zenvirio.jess.debug.monitoring;

public interface ProtocolListener {
	public void messageReceived( ProtocolEvent event);
	public void messageSent( ProtocolEvent event);
}
