package org.fenvavia.asn1;

import java.io.IOException;

/**
 * An OCTET STRING written under the context tag [0] IMPLICIT (tag byte 0x80), as the
 * encryptedContent of a PKCS#7 EncryptedContentInfo.
 */
public class DEROctetString_ extends DEROctetString {
	public DEROctetString_(byte[] string) {
		super(string);
	}

	/**
	 * Only the tag changes; the length and the octets are written as for a plain OCTET STRING.
	 */
	void encode(DEROutputStream out) throws IOException {
		out.writeEncoded(DERTags.TAGGED, getOctets());
	}
}
