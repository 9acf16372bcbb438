/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class DecryptKeyException extends Exception {
	public DecryptKeyException(String message) {
		super(message);
	}
}
