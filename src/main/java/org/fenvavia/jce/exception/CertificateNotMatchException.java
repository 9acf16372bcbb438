/*
 * A checked exception that carries only a message, with no cause.
 */
package org.fenvavia.jce.exception;

public class CertificateNotMatchException extends Exception {
	public CertificateNotMatchException(String message) {
		super(message);
	}
}
