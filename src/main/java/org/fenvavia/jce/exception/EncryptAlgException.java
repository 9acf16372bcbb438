/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class EncryptAlgException extends Exception {
	public EncryptAlgException(String message) {
		super(message);
	}
}
