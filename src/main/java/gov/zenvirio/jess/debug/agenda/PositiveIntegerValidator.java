/*
 * Input validator that returns null for acceptable text and an error message otherwise; only a
 * positive integer is accepted.
 */
package gov.zenvirio.jess.debug.agenda;

import jess.ReaderTokenizer;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Validates the text to ensure that it is a positive integer
 */

class PositiveIntegerValidator implements IInputValidator {
	public String isValid(String newText) {
		if( newText.equals( "")) {
			return "Empty string";
		}
		if( ReaderTokenizer.isAnInteger( newText)) {
			try {
				// Text that Jess's tokenizer accepts as an integer can still exceed int range,
				// which parseInt rejects; "0" parses but then fails the positive check.
				int size = Integer.parseInt( newText);
				if( size > 0)
					return null;
				else
					return "Not positive";
			} catch( NumberFormatException nfe) {
				return "Invalid integer";
			}
		} else {
			return "Not an integer";
		}
	}
}
