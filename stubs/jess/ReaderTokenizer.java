/*
 * STAND-IN for the Jess engine's jess.ReaderTokenizer, which is outside code that no package
 * registry serves. Only the member that the plug-in calls is here.
 */
package jess;

public class ReaderTokenizer {
	/**
	 * True for an optional sign followed by one or more digits, such as "12", "+3" or "-7".
	 */
	public static boolean isAnInteger(String text) {
		return text.matches("[+-]?[0-9]+");
	}
}
