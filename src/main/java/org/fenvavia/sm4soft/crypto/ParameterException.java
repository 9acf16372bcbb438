package org.fenvavia.sm4soft.crypto;

/**
 * Checked, so callers must catch or declare it; it holds only a message.
 */
public class ParameterException extends Exception {
	public ParameterException(String message) {
		super(message);
	}
}
