/*
 * Locates the fields of a DER-encoded time-stamp structure inside a caller's byte array and copies
 * four of them into separate arrays. The constructor runs parse once. Parse walks nested elements
 * with DerUtil.computeOffset: each call reads the header at an absolute position and leaves that
 * element's content offset and length in an Item, so the next sibling starts at offset plus
 * length. Raw data, original hash, serial number and time are copied out only after a bounds
 * check; the getters return the Items and copies that parse left.
 */
package org.fenvavia.jce.fastparser;

/**
 * This class parses raw data DER  of a TimeStamp.
 */
public class TimeStampRawData {
	
	public static final byte[] OID_TimeStamping =
	{
		43, 6, 1, 5, 5, 7, 3, 8
	};
	
	/**
	 * Each field is kept twice: an Item holding an absolute content offset and length into the
	 * parsed array, and a byte copy that parse fills for some fields only.
	 */
	private Item version = new Item();
	private byte[] versionByte = null;
	
	private Item contentType = new Item();
	private byte[] contentTypeByte = null;
	
	private Item digestAlgorithms = new Item();
	private byte[] digestAlgorithmsByte = null;	
	
	private Item originalHashData = new Item();
	private byte[] originalHashDataByte = null;
	
	private Item serialNumber = new Item();
	private byte[] serialNumberByte = null;
	
	private Item generalizedTime = new Item();
	private byte[] generalizedTimeByte = null;
	
	private Item rawData = new Item();
	private byte[] rawDataByte = null;
	
	/**
	 * Parse the RawData format.
	 *
	 * @param stampbs The byte array to parse
	 * @param stampSignerItem The Item describing the raw data
	 */
	public TimeStampRawData(byte[] stampbs,Item stampSignerItem) {
		// Offsets stay absolute within stampbs because parse passes a base of 0 to every
		// computeOffset call.
		parse(stampbs, stampSignerItem.offset, stampSignerItem.length);
	}
	
	private void parse(byte[] stampbs, int offset, int len) {

		// A DER element needs at least a tag byte and a length byte, so shorter input leaves every
		// Item empty and every copy null.
		if (len < 2) {
			return;
		}

		// rawData becomes the content of the outer element, and its first child is stepped into
		// once more, so version is the first element two levels down.
		DerUtil.computeOffset(stampbs, rawData, 0,offset);
		Item tmpItem = new Item();
		DerUtil.computeOffset(stampbs, tmpItem, 0,rawData.offset);
		DerUtil.computeOffset(stampbs, version, 0,tmpItem.offset);
		// contentType starts where version's content ends, at offset plus length.
		DerUtil.computeOffset(stampbs, contentType, 0,version.offset+version.length);
		DerUtil.computeOffset(stampbs, tmpItem, 0,contentType.offset+contentType.length);
		// item keeps the position of the element after contentType: its content holds
		// digestAlgorithms and originalHashData, while serialNumber follows the element itself, at
		// item.offset + item.length.
		Item item = new Item(tmpItem);
		DerUtil.computeOffset(stampbs, digestAlgorithms, 0,item.offset);
		DerUtil.computeOffset(stampbs, originalHashData, 0,digestAlgorithms.offset+digestAlgorithms.length);
		DerUtil.computeOffset(stampbs, serialNumber, 0,item.offset+item.length);
		DerUtil.computeOffset(stampbs, generalizedTime, 0,serialNumber.offset+serialNumber.length);	
		
		// Copies the bytes only when they are non-empty and inside the array; otherwise the Item
		// is reset to empty so no position that failed the check is kept.
		if (rawData.length > 0 && isWithin(stampbs, rawData)) {
			rawDataByte = new byte[rawData.length];
			System.arraycopy(stampbs, rawData.offset, rawDataByte, 0,rawData.length);
		} else {
			rawData = new Item();
		}
		
		if(originalHashData.length >0 && isWithin(stampbs, originalHashData)){
			originalHashDataByte = new byte[originalHashData.length];
			System.arraycopy(stampbs, originalHashData.offset, originalHashDataByte, 0,originalHashData.length);
		}else{
			originalHashData = new Item();
		}
	
		if(serialNumber.length >0 && isWithin(stampbs, serialNumber)){
			serialNumberByte = new byte[serialNumber.length];
			System.arraycopy(stampbs, serialNumber.offset, serialNumberByte, 0,serialNumber.length);
		}else{
			serialNumber = new Item();
		}
		
		if(generalizedTime.length >0 && isWithin(stampbs, generalizedTime)){
			generalizedTimeByte = new byte[generalizedTime.length];
			System.arraycopy(stampbs, generalizedTime.offset, generalizedTimeByte, 0,generalizedTime.length);
		}else{
			generalizedTime = new Item();
		}	
	}

	/**
	 * Written as offset <= buf.length - length so that a large offset plus length cannot overflow
	 * int; for a 10-byte array, offset 6 passes with length 4 and fails with length 5.
	 */
	private static boolean isWithin(byte[] buf, Item item) {
		return item.offset >= 0 && item.length >= 0
			&& item.offset <= buf.length - item.length;
	}

	public byte[] getRawDataByte() {
		// Returns an empty array, not null, when parse copied no raw data; the other byte getters
		// return null in that case.
		if (rawDataByte != null)
			return rawDataByte;
		return new byte[0];
	}

	/**
	 * @return the originalHashData
	 */
	public Item getOriginalHashData() {
		return originalHashData;
	}

	/**
	 * @param originalHashData the originalHashData to set
	 */
	public void setOriginalHashData(Item originalHashData) {
		// Each setter replaces only one side of a field pair, so setting an Item leaves its byte
		// copy unchanged, and the reverse.
		this.originalHashData = originalHashData;
	}

	/**
	 * @return the originalHashDataByte
	 */
	public byte[] getOriginalHashDataByte() {
		return originalHashDataByte;
	}

	/**
	 * @param originalHashDataByte the originalHashDataByte to set
	 */
	public void setOriginalHashDataByte(byte[] originalHashDataByte) {
		this.originalHashDataByte = originalHashDataByte;
	}

	/**
	 * @return the serialNumber
	 */
	public Item getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(Item serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the serialNumberByte
	 */
	public byte[] getSerialNumberByte() {
		return serialNumberByte;
	}

	/**
	 * @param serialNumberByte the serialNumberByte to set
	 */
	public void setSerialNumberByte(byte[] serialNumberByte) {
		this.serialNumberByte = serialNumberByte;
	}

	/**
	 * @return the generalizedTime
	 */
	public Item getGeneralizedTime() {
		return generalizedTime;
	}

	/**
	 * @param generalizedTime the generalizedTime to set
	 */
	public void setGeneralizedTime(Item generalizedTime) {
		this.generalizedTime = generalizedTime;
	}

	/**
	 * @return the generalizedTimeByte
	 */
	public byte[] getGeneralizedTimeByte() {
		return generalizedTimeByte;
	}

	/**
	 * @param generalizedTimeByte the generalizedTimeByte to set
	 */
	public void setGeneralizedTimeByte(byte[] generalizedTimeByte) {
		this.generalizedTimeByte = generalizedTimeByte;
	}

	/**
	 * @return the rawData
	 */
	public Item getRawData() {
		return rawData;
	}

	/**
	 * Copies the bytes described by rawDataItem into a new local array.
	 */
	public void getRawData(byte[] stampbs, Item rawDataItem, byte[] rawData) {
		if (rawDataItem.length > 0) {
			if (rawDataItem.offset + rawDataItem.length > stampbs.length)
				return;

			rawData = new byte[rawDataItem.length];
			System.arraycopy(stampbs, rawDataItem.offset, rawData, 0,rawDataItem.length);
		}
	}	
}
