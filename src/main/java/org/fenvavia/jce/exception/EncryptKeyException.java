/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class EncryptKeyException extends Exception {
	public EncryptKeyException(String message) {
		super(message);
	}
}
