/*
 * Declares the calls of a time-stamp implementation, going by its signatures. A request is built
 * from a hash or taken from encoded bytes, digests are fed in, the result is encoded with a
 * private key, and it is verified against a certificate.
 */
package org.fenvavia.jce.interfaces;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Making and checking SM2 time stamps.
 */
public interface TimeStampInterface {
	public byte[] createRequest(byte[] originalHashData, boolean isAttachCert) throws IOException;

	public void updateRequest(byte[] request) throws IOException;

	public void update(byte[] digest) throws IOException;

	public byte[] getEncoded(byte[] privateKey, boolean isAttachCert);

	public boolean verify(byte[] cert) throws NoSuchAlgorithmException, InvalidKeyException, IOException;
}
