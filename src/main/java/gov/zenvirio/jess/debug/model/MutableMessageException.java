/*
 * An exception for a message that is still being built. JessDebugTarget.sendCommand creates one
 * before each send.
 */
package gov.zenvirio.jess.debug.model;

public class MutableMessageException extends Exception {
}
