package org.fenvavia.jce.fastparser;

/**
 * This class parses the DER Encoded SignerInfos.
 * The parts of the SignerInfo are kept as Items
 * pointing into the original byte array.
 */
public class SignerInfo
{
	private Item version;
	private Item issuerAndSerialNumber;
	private IssuerAndSerialNumber oIssuerAndSerialNumber;	
	private Item digestAlgorithm;

	private Item aaSet; /**< setoff Attribute */
	private Item aaSequence; /**< The sequence wrapper in aaSet */
	private Item digestEncryptionAlgorithm;
	private Item encryptedDigest;

	private Item uaSet; /**< setof Attribute */
	private Item uaSequence; /**< The sequence wrapper in uaSet */

	private Item unauthenticatedAttributes;
	private Item authenticatedAttributes;
	private int signerInfoVersion = 0; /**< The SignerInfo version */

	/**
	 * Default constructor
	 */
	public SignerInfo()
	{
	}

	/**
	 * Create SignerInfo from a byte array with
	 * valid SignerInfo DER encoding...
	 *
	 * @param signInfo The SignerInfo byte array to parse
	 * @param offs The offset of the SignerInfo byte array
	 * @param len The length of the SignerInfo byte array
	 */
	public SignerInfo(byte[] signInfo, int offs, int len)
	{
		parse(signInfo, offs, len);
	}

	/**
	 * Create SignerInfo from Item concept
	 *
	 * @param signInfo The byte array
	 * @param signInfoItem The SignerInfo Item
	 */
	public SignerInfo(byte[] signInfo, Item signInfoItem)
	{
		parse(signInfo, signInfoItem.offset, signInfoItem.length);
	}

	/**
	 * @return The Item describing the IssuerAndSerialNumber part of the SignerInfo
	 */
	final public Item getIssuerAndSerialNumber()
	{
		return issuerAndSerialNumber;
	}
	
	/**
	 * @return The Item describing the IssuerAndSerialNumber part of the SignerInfo
	 */
	final public Item getIssuerAndSerialNumberObject()
	{
		return issuerAndSerialNumber;
	}

	/**
	 * @return The Item describing the DigestAlgorithm part
	 */
	final public Item getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	final public Item getAaSet()
	{
		return aaSet;
	}
	
	final public Item getAaSequence()
	{
		return aaSequence;
	}

	final public Item getDigestEncryptionAlgorithm()
	{
		return digestEncryptionAlgorithm;
	}

	final public Item getEncryptedDigest()
	{
		return encryptedDigest;
	}

	final public Item getUaSet()
	{
		return uaSet;
	}
	
	final public Item getUaSequence()
	{
		return uaSequence;
	}

	final public Item getUnauthenticatedAttributes()
	{
		return unauthenticatedAttributes;
	}

	final public Item getAuthenticatedAttributes()
	{
		return authenticatedAttributes;
	}

	final public int getSignerInfoVersion()
	{
		return signerInfoVersion;
	}

	/**
	 * The parsing Member which creates all the
	 * Items in this SignerInfo
	 *
	 * @param signInfo The byte area
	 * @param offset The offset
	 * @param len Length of the byte area
	 */
	public void parse(byte[] signInfo, int offset, int len)
	{
		Item tmpitem = new Item();		
		// i walks through the SignerInfo relative to offset; each Item is rebased to an absolute
		// offset before it is stored.
		int i = 0;

		// SignerInfo Version
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset; // eat the tag!
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset + tmpitem.length;
		// Adding offset makes version index signInfo directly, which toInt below relies on.
		tmpitem.offset += offset;
		version = new Item(tmpitem);
                signerInfoVersion = DerUtil.toInt(signInfo, version.offset, version.length);
		if(DerUtil.debug)
			System.out.println("version is " + signerInfoVersion);
		
		// issuerAndSerialNumber
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		issuerAndSerialNumber = new Item(tmpitem);

		if(DerUtil.debug)
		{
			System.out.println("issuerAndSerialNumber:");
			DerUtil.printItem(signInfo, issuerAndSerialNumber);
		}

		// digestAlgorithm
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		digestAlgorithm = new Item(tmpitem);

		if(DerUtil.debug)
		{
			System.out.println("digestAlgorithm:");
			DerUtil.printItem(signInfo, digestAlgorithm);
		}

		// possible is authenticatedAttributes
		// attributes are implicitly coded as set
		if(i < len && (signInfo[i + offset] & 0xA0) == 0xA0)
		{
			// Any tag with both the 0x80 and 0x20 bits set is taken here, whatever its tag number;
			// otherwise authenticatedAttributes stays null.
			DerUtil.computeOffset(signInfo, tmpitem, offset, i);
			i = tmpitem.offset + tmpitem.length;
			tmpitem.offset += offset;
			authenticatedAttributes = new Item(tmpitem);
		}

		// digestEncryptionAlgorithm
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		digestEncryptionAlgorithm = new Item(tmpitem);

		if(DerUtil.debug)
		{
			System.out.println("digestEncryptionAlgorithm:");
			DerUtil.printItem(signInfo, digestEncryptionAlgorithm);
		}

		// encryptedDigest
		if(i + 2 > len)
			return; // no room left for an encryptedDigest

		// When the early return above fires, encryptedDigest and unauthenticatedAttributes stay
		// null, so callers must check for null.
		DerUtil.computeOffset(signInfo, tmpitem, offset, i);
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offset;
		encryptedDigest = new Item(tmpitem);

		if(DerUtil.debug)
		{
			System.out.println("encryptedDigest:");
			DerUtil.printItem(signInfo, encryptedDigest);
		}

		// possible is unauth Attributes
		// attributes are implicitly coded as set
		if(i + 2 < len && (signInfo[i + offset] & 0xFF) == 0xA1)
		{
			// Only the exact tag 0xA1 is accepted. i is not advanced because this is the last
			// field read.
			DerUtil.computeOffset(signInfo, tmpitem, offset, i);
			tmpitem.offset += offset;
			unauthenticatedAttributes = new Item(tmpitem);
		}
	}

}
