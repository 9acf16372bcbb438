/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class EncryptDataException extends Exception {
	public EncryptDataException(String message) {
		super(message);
	}
}
