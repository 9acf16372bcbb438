/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class DecryptDataException extends Exception {
	public DecryptDataException(String message) {
		super(message);
	}
}
