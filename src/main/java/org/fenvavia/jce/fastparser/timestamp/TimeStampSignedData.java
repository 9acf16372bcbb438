/*
 * Walks a SignedData SEQUENCE in order: version, digest algorithm set, encapsulated ContentInfo,
 * up to two optional context-tagged blocks of certificates or CRLs, then the signer infos. Each
 * part is kept as an Item with absolute offsets into the input array, and getters return them for
 * FastTimeStamp to decode further. Parsing runs in the constructor; calling parse again on the
 * same object appends to the lists.
 */
package org.fenvavia.jce.fastparser.timestamp;

import java.util.ArrayList;
import java.util.Collection;

import org.fenvavia.jce.fastparser.ContentInfo;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.Item;

public class TimeStampSignedData {
	private Item version = new Item();
	private int _ver = 0;
	private Item digestAlgorithms = new Item();
	private ArrayList daset = new ArrayList();

	private Item contentInfo = new Item();
	private TimeStampContentInfo oci = null;

	private ArrayList vcerts = new ArrayList();
	private ArrayList vcrls = new ArrayList();
	private ArrayList vSignerInfos = new ArrayList();

	private static final int OPTIONS_NUM = 2;

	public TimeStampSignedData(byte[] input, Item it) {
		parse(input, it.offset, it.length);
	}

	public TimeStampSignedData(byte[] input, int offset, int length) {
		parse(input, offset, length);
	}

	/**
	 * position is the cursor relative to offset; each computeOffset result is shifted by offset
	 * before it is stored.
	 */
	public void parse(byte[] input, int offset, int length) {
		int position = 0;
		Item tmpitem = new Item();
		if (DerUtil.debug) {
			System.out.println("SignedData Parsing...\n");
		}
		DerUtil.computeOffset(input, tmpitem, offset, position);
		position = tmpitem.offset;

		DerUtil.computeOffset(input, tmpitem, offset, position);
		position = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;

		this.version = new Item(tmpitem);
		this._ver = DerUtil.toInt(input, this.version.offset, this.version.length);

		DerUtil.computeOffset(input, tmpitem, offset, position);
		position = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		this.digestAlgorithms = new Item(tmpitem);

		// Reads only the first element inside the digest algorithm set, so daset holds exactly one
		// Item whatever the set's size.
		DerUtil.computeOffset(input, tmpitem, this.digestAlgorithms.offset, 0);
		tmpitem.offset += this.digestAlgorithms.offset;
		this.digestAlgorithms = new Item(tmpitem);

		this.daset.add(this.digestAlgorithms);
		if (DerUtil.debug) {
			System.out.println("Parsing digestAlgorithms....");
			DerUtil.printItem(input, this.digestAlgorithms);
		}

		DerUtil.computeOffset(input, tmpitem, offset, position);
		position = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		this.contentInfo = new Item(tmpitem);
		if (DerUtil.debug) {
			System.out.println("Parsing contentInfo....");
			DerUtil.printItem(input, tmpitem);
		}
		this.oci = new TimeStampContentInfo(input, this.contentInfo);
		// At most two tries: a byte whose high nibble is not 0xA uses up a try without moving
		// position. 0xA0 or 0xA2 gives option 0 or 2, parsed as certificates; 0xA1 or 0xA3 as
		// CRLs; other low nibbles are stepped over.
		for (int i = 0; (position < length) && (offset + position < input.length) && (i < OPTIONS_NUM); i++) {
			if ((input[(offset + position)] & 0xF0) != 160) {
				continue;
			}
			int option = input[(offset + position)] & 0xF;

			DerUtil.computeOffset(input, tmpitem, offset, position);
			position = tmpitem.offset + tmpitem.length;
			tmpitem.offset += offset;
			switch (option) {
			case 0:
			case 2:
				if (DerUtil.debug) {
					System.out.println("Parsing Certificates....");
					DerUtil.printItem(input, tmpitem);
				}
				DerUtil.parseSequence(input, tmpitem, this.vcerts);
				break;
			case 1:
			case 3:
				if (DerUtil.debug) {
					System.out.println("Parsing CRLs....");
					DerUtil.printItem(input, tmpitem);
				}
				DerUtil.parseSequence(input, tmpitem.offset, tmpitem.length, this.vcrls);
				break;
			}
		}

		// Signer infos are read only when the next tag is not context-specific constructed; a SET
		// tag 0x31 gives 0x31 & 0xA0 = 0x20 and passes.
		if ((position < length) && (offset + position < input.length) && ((input[(offset + position)] & 0xA0) != 160)) {
			DerUtil.computeOffset(input, tmpitem, offset, position);
			tmpitem.offset += offset;
			DerUtil.parseSequence(input, tmpitem, this.vSignerInfos);
		}
	}

	public final Collection getDigestAlgorithms() {
		return this.daset;
	}

	public final TimeStampContentInfo getContentInfo() {
		return this.oci;
	}

	public Collection getCertificates() {
		return this.vcerts;
	}

	public Collection getCrls() {
		return this.vcrls;
	}

	public Collection getSignerInfos() {
		return this.vSignerInfos;
	}

	/**
	 * Maps ContentInfo's numeric type 1 to 6 onto the matching DerUtil OID constant; any other
	 * value returns null.
	 */
	public byte[] getSignedContentTypeOID(byte[] _input, Item contentInfo) {
		ContentInfo ci = new ContentInfo(_input, contentInfo.offset, contentInfo.length);
		switch (ci.getContentType()) {
		case 1:
			return DerUtil.OID_Data;
		case 2:
			return DerUtil.OID_SignedData;
		case 3:
			return DerUtil.OID_EnvelopedData;
		case 4:
			return DerUtil.OID_SignedAndEnvelopedData;
		case 5:
			return DerUtil.OID_DigestedData;
		case 6:
			return DerUtil.OID_EncryptedData;
		}
		return null;
	}

	public Item getSignedContent() {
		return this.contentInfo;
	}

	public int getVersion() {
		return this._ver;
	}
}
