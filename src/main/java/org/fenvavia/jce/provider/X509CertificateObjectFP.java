package org.fenvavia.jce.provider;

import java.io.IOException;

import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.x509.X509CertificateStructure;

/**
 * A certificate that the fast parser found in a PKCS#7 structure, built from its DER.
 */
public class X509CertificateObjectFP extends X509CertificateStructure {
	public X509CertificateObjectFP(byte[] certificate) throws IOException {
		// Only the first DER object is read; any bytes after it are left unread.
		super(ASN1Sequence.getInstance(new ASN1InputStream(certificate).readObject()));
	}
}
