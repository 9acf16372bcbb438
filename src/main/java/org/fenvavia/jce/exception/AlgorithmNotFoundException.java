/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class AlgorithmNotFoundException extends Exception {
	public AlgorithmNotFoundException(String message) {
		super(message);
	}
}
