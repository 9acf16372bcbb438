/*
 * Parses a DER-encoded PKCS#7 signed timestamp token held in a byte array and keeps the parts a
 * caller needs to check it. pkcs7Data walks the outer ContentInfo to its explicit content and
 * hands that to TimeStampSignedData. It then reads the timestamp payload through TimeStampRawData
 * and matches each signer against the embedded certificates. Most results are Item offset/length
 * pairs into the same input array, so callers must keep that array unchanged and pass it to any
 * later DerUtil call. getPkcs7 can turn Base64 text into DER bytes before parsing.
 */
package org.fenvavia.jce.fastparser.timestamp;

import java.util.ArrayList;

import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.EnvelopedData;
import org.fenvavia.jce.fastparser.FX509Certificate;
import org.fenvavia.jce.fastparser.IssuerAndSerialNumber;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.SignerInfo;
import org.fenvavia.jce.fastparser.TimeStampRawData;
import org.fenvavia.util.encoders.Base64;

public class FastTimeStamp {
	private byte[] p7b;
	private int contentType = 0;
	private int version = 0;
	private int signVersion = 0;
	private Item contents;
	private ArrayList certs = new ArrayList();
	private ArrayList crls = new ArrayList();
	private ArrayList daset = new ArrayList();
	private ArrayList signerInfos = new ArrayList();

	private Item signCert = new Item();
	private String digestAlgorithm = null;
	private String digestEncryptionAlgorithm = null;
	private Item digest = new Item();

	private Item data = new Item();
	private Item rawData = new Item();

	private IssuerAndSerialNumber issuerAndSerialNum = null;
	private Item authenticatedAttributes = new Item();

	private EnvelopedData ed = null;
	private byte[] encryptedContentInfo = null;
	private byte[] encryptedContentInfoAlgId = null;
	private String encryptedContentInfoAlgIdStr = null;
	private byte[] encryptedContentInfoIvParam = null;

	private ArrayList recipientInfos = new ArrayList();

	private byte[] originalHashByte = null;

	private byte[] timeByte = null;

	public FastTimeStamp() {
	}

	/**
	 * Fills this object's fields from one token and always returns true; parse problems show only
	 * as exceptions from the helpers. Calling it twice on one instance appends to certs, crls,
	 * daset and signerInfos rather than replacing them.
	 */
	public boolean pkcs7Data(byte[] input) {
		Item tmpitem = new Item();
		int i = 0;
		int position = 0;
		// Reads the outer SEQUENCE header; the offset it leaves is where the content starts, which
		// is the content-type OID.
		DerUtil.computeOffset(input, tmpitem, i, position);
		position = tmpitem.offset;
		// Reads the content-type OID so the next line can step past it to the following element.
		DerUtil.computeOffset(input, tmpitem, i, position);
		position = (tmpitem.offset + tmpitem.length);

		// This element is the explicit wrapper; its content region is the SignedData structure
		// parsed next.
		DerUtil.computeOffset(input, tmpitem, i, position);
		this.contents = new Item(tmpitem);

		TimeStampSignedData sd = new TimeStampSignedData(input, this.contents);

		this.version = sd.getVersion();

		TimeStampContentInfo cci = sd.getContentInfo();
		// Only timestamp content yields the hash, time and raw data; otherwise they stay null or
		// an empty Item.
		if (cci.isTimeStampContent()) {
			Item cii = new Item(sd.getContentInfo().getContent());
			TimeStampRawData rd = new TimeStampRawData(input, cii);
			this.originalHashByte = rd.getOriginalHashDataByte();
			this.timeByte = rd.getGeneralizedTimeByte();
			this.rawData = new Item(rd.getRawData());
		}
		this.certs.addAll(sd.getCertificates());
		this.crls.addAll(sd.getCrls());
		// addAll is true when the set is non-empty; the first digest algorithm becomes the
		// default, which a matching signer below may overwrite.
		if (this.daset.addAll(sd.getDigestAlgorithms())) {
			if (DerUtil.debug) {
				for (int k = 0; k < this.daset.size(); k++) {
					DerUtil.printItemAndTag(input, (Item) this.daset.get(k));
					System.out.println("Digest Algorithms: " + DerUtil.toDERObjectIdentifier(input, ((Item) this.daset.get(k)).offset, ((Item) this.daset.get(k)).length));
				}
			}
			this.digestAlgorithm = DerUtil.toDERObjectIdentifier(input, ((Item) this.daset.get(0)).offset, ((Item) this.daset.get(0)).length);
		}

		ArrayList tmpsi = new ArrayList();
		// Signers are handled in order and each overwrites the shared fields, so with several
		// signers the last one to reach an assignment wins.
		if (tmpsi.addAll(sd.getSignerInfos())) {
			for (int k = 0; k < tmpsi.size(); k++) {
				Item it = (Item) tmpsi.get(k);
				// Signer items point at content, so the header size is added back to hand
				// SignerInfo the whole element.
				SignerInfo si = new SignerInfo(input, it.offset - it.tagsize, it.length + it.tagsize);

				this.authenticatedAttributes = si.getAuthenticatedAttributes();
				this.signerInfos.add(si);
				this.issuerAndSerialNum = new IssuerAndSerialNumber(input, si.getIssuerAndSerialNumber());

				if (DerUtil.debug) {
					printSignerInfo(input, si);
				}

				IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(input, si.getIssuerAndSerialNumber());
				Item issuerItem = new Item(iasn.getIssuer());
				if (DerUtil.debug) {
					System.out.println("IssuerItem:");
					DerUtil.printItem(input, issuerItem);
				}
				// With certificates present, algorithms, digest and version come only from a
				// signer matching a certificate; if none matches, digestEncryptionAlgorithm stays
				// null and digest stays an empty Item.
				if (this.certs.size() > 0) {
					for (int index = 0; index < this.certs.size(); index++) {
						Item itCert = new Item();
						// Widens the stored content item back to the full certificate element,
						// header included, so FX509Certificate receives the whole element.
						itCert.tagsize = ((Item) this.certs.get(index)).tagsize;
						itCert.length = (((Item) this.certs.get(index)).length + itCert.tagsize);
						itCert.offset = (((Item) this.certs.get(index)).offset - itCert.tagsize);

						FX509Certificate fx = new FX509Certificate(input, itCert);

						// Compares issuerItem.length bytes from the signer's issuer header with
						// the certificate issuer, and the certificate serial bytes with the
						// signer's serial array from index 0; both must match.
						if ((DerUtil.isEqual(input, issuerItem.offset - issuerItem.tagsize, input, fx.getIssuer().offset, issuerItem.length)) && (DerUtil.isEqual(input, fx.getSerialNumber().offset, iasn.getSerialNumber().getSn(), 0, fx.getSerialNumber().length))) {
							this.signCert = new Item((Item) this.certs.get(index));

							this.digestAlgorithm = DerUtil.toDERObjectIdentifier(input, si.getDigestAlgorithm().offset, si.getDigestAlgorithm().length);
							this.digestEncryptionAlgorithm = DerUtil.toDERObjectIdentifier(input, si.getDigestEncryptionAlgorithm().offset, si.getDigestEncryptionAlgorithm().length);

							this.digest = new Item(si.getEncryptedDigest());
							this.signVersion = si.getSignerInfoVersion();
						}
					}
				} else {
					this.digestAlgorithm = DerUtil.toDERObjectIdentifier(input, si.getDigestAlgorithm().offset, si.getDigestAlgorithm().length);
					this.digestEncryptionAlgorithm = DerUtil.toDERObjectIdentifier(input, si.getDigestEncryptionAlgorithm().offset, si.getDigestEncryptionAlgorithm().length);

					this.digest = new Item(si.getEncryptedDigest());
					this.signVersion = si.getSignerInfoVersion();
				}
			}
			tmpsi.clear();
		}
		return true;
	}

	/**
	 * Returns the live internal list, not a copy, so changes by the caller show in this object.
	 */
	public final ArrayList getDigestAlgorithms() {
		return this.daset;
	}

	public final ArrayList getCerts() {
		return this.certs;
	}

	public final ArrayList getCrls() {
		return this.crls;
	}

	/**
	 * Stays an empty Item unless some signer matched a certificate.
	 */
	public final Item getSignCert() {
		return this.signCert;
	}

	public final String getDigestAlgorithm() {
		return this.digestAlgorithm;
	}

	public final String getDigestEncryptionAlgorithm() {
		return this.digestEncryptionAlgorithm;
	}

	public final Item getDigest() {
		return this.digest;
	}

	public final Item getRawData() {
		return this.rawData;
	}

	/**
	 * Input starting with 48 (0x30, the DER SEQUENCE tag) is returned as is; anything else is
	 * Base64-decoded, and a decode failure yields an empty array. Empty input skips the first
	 * check and goes to the decoder.
	 */
	public byte[] getPkcs7(byte[] encoded) {
		if (encoded.length > 0 && encoded[0] == 48) {
			return encoded;
		}
		try {
			return Base64.decode(encoded);
		} catch (Exception e) {
		}
		return new byte[0];
	}

	/**
	 * Dumps one signer's parts to standard output; pkcs7Data calls it when DerUtil.debug is set.
	 */
	public void printSignerInfo(byte[] input, SignerInfo si) {
		System.out.println("getAaSequence:");
		DerUtil.printItem(input, si.getAaSequence());
		System.out.println("getAuthenticatedAttributes:");
		DerUtil.printItem(input, si.getAuthenticatedAttributes());

		System.out.println("getDigestAlgorithm: " + DerUtil.toDERObjectIdentifier(input, si.getDigestAlgorithm().offset, si.getDigestAlgorithm().length));
		DerUtil.printItem(input, si.getDigestAlgorithm());
		System.out.println("getDigestEncryptionAlgorithm: " + DerUtil.toDERObjectIdentifier(input, si.getDigestEncryptionAlgorithm().offset, si.getDigestEncryptionAlgorithm().length));
		DerUtil.printItem(input, si.getDigestEncryptionAlgorithm());

		System.out.println("getIssuerAndSerialNumber:");
		DerUtil.printItem(input, si.getIssuerAndSerialNumber());
		IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(input, si.getIssuerAndSerialNumber());
		System.out.println("SN=" + iasn.getSerialNumber().getSerialNumber());

		System.out.println("getUnauthenticatedAttributes:");
		DerUtil.printItem(input, si.getUnauthenticatedAttributes());
	}

	public final EnvelopedData getEnvelopedData() {
		return this.ed;
	}

	public final byte[] getEncryptedContentInfo() {
		return this.encryptedContentInfo;
	}

	public final String getEncryptedContentInfoAlgIdStr() {
		return this.encryptedContentInfoAlgIdStr;
	}

	public final byte[] getEncryptedContentInfoIvParam() {
		return this.encryptedContentInfoIvParam;
	}

	public final ArrayList getRecipientInfos() {
		return this.recipientInfos;
	}

	public final int getContentType() {
		return this.contentType;
	}

	public final int getVersion() {
		return this.version;
	}

	public final int getSignInfoVersion() {
		return this.signVersion;
	}

	public byte[] getOriginalHashByte() {
		return this.originalHashByte;
	}

	public void setOriginalHashByte(byte[] originalHashByte) {
		this.originalHashByte = originalHashByte;
	}

	public byte[] getTimeByte() {
		return this.timeByte;
	}

	public void setTimeByte(byte[] timeByte) {
		this.timeByte = timeByte;
	}

	public Item getAuthenticatedAttributes() {
		return this.authenticatedAttributes;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNum() {
		return this.issuerAndSerialNum;
	}

	public void setIssuerAndSerialNum(IssuerAndSerialNumber issuerAndSerialNum) {
		this.issuerAndSerialNum = issuerAndSerialNum;
	}
}
