package org.fenvavia.crypto.signers;

import java.io.ByteArrayOutputStream;

import org.fenvavia.asn1.DERNull;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.nist.NISTObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.DigestInfo;
import org.fenvavia.asn1.x509.X509ObjectIdentifiers;
import org.fenvavia.crypto.AsymmetricBlockCipher;
import org.fenvavia.crypto.CipherParameters;
import org.fenvavia.crypto.CryptoException;
import org.fenvavia.crypto.Digest;
import org.fenvavia.crypto.encodings.PKCS1Encoding;
import org.fenvavia.crypto.engines.RSABlindedEngine;

/**
 * RSA PKCS#1 v1.5 signature over a hash the caller has already computed: what is passed to
 * update is the hash itself, wrapped in a DigestInfo of the digest's algorithm and not hashed
 * again.
 */
public class BJCASigner {
	/**
	 * PKCS1Encoding pads with block type 1 when signing, and the blinded engine does the RSA step.
	 */
	private final AsymmetricBlockCipher rsaEngine = new PKCS1Encoding(new RSABlindedEngine());
	private final AlgorithmIdentifier algId;
	/**
	 * Holds the caller's hash bytes unchanged. init clears it and generateSignature does not, so a
	 * second signature also covers every earlier update.
	 */
	private final ByteArrayOutputStream hash = new ByteArrayOutputStream();

	/**
	 * @param digest names the hash algorithm: SHA-1, SHA-256 or SHA-512
	 */
	public BJCASigner(Digest digest) {
		DERObjectIdentifier oid;
		String name = digest.getAlgorithmName();
		if ("SHA-1".equals(name)) {
			oid = X509ObjectIdentifiers.id_SHA1;
		} else if ("SHA-256".equals(name)) {
			oid = NISTObjectIdentifiers.id_sha256;
		} else if ("SHA-512".equals(name)) {
			oid = NISTObjectIdentifiers.id_sha512;
		} else {
			// Other digests fail here, when the signer is built, and not later at signing.
			throw new IllegalArgumentException("unsupported digest: " + name);
		}
		// NULL parameters, as PKCS#1 DigestInfo uses for these SHA algorithms.
		algId = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
	}

	public void init(boolean forSigning, CipherParameters param) {
		rsaEngine.init(forSigning, param);
		// Clears any earlier hash so that a reused signer starts empty.
		hash.reset();
	}

	public void update(byte[] in, int off, int len) {
		hash.write(in, off, len);
	}

	public byte[] generateSignature() throws CryptoException {
		// The hash length is never checked against the algorithm; whatever update received is
		// wrapped as it is.
		byte[] info = new DigestInfo(algId, hash.toByteArray()).getDEREncoded();
		return rsaEngine.processBlock(info, 0, info.length);
	}
}
