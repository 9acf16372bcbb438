package org.fenvavia.jce.fastparser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class implements the DER Encoded Signed Data
 * in PKCS#7. It does not parse the SignerInfo for
 * you. For this, you should create a SignerInfo
 * Object with the Item you receive
 * from a SignedData call to getSignerInfos
 */
public class SignedData
{
	/**
	 * The Item and parsed-value pairs below are filled only by parse; every offset stored in them
	 * is absolute in the array that was passed in.
	 */
	private Item version = new Item();
	private int _ver = 0;

	private Item digestAlgorithms = new Item();
	/**
	 * Holds at most one Item, the first element of the digestAlgorithms set; any further elements
	 * are not added.
	 */
	private ArrayList daset = new ArrayList();

	private Item contentInfo = new Item();
	private ContentInfo oci = null;

	private ArrayList vcerts = new ArrayList(); /**< Vector of SD Certificates */
	private ArrayList vcrls = new ArrayList();	/**< Vector of CRLs */
	private ArrayList vSignerInfos = new ArrayList(); /**< Vector of SignerInfos */

	/**
	 * Caps the loop over the context-tagged certificate and CRL fields at two reads.
	 */
	private static final int OPTIONS_NUM = 2; /**< The number of optional fields */

	/**
	 * Create a signed data record from an Item
	 *
	 * @param sdata The byte array to read from
	 * @param i The item representing the DER object
	 */
	public SignedData(byte sdata[], Item i)
	{
		parse(sdata, i.offset, i.length);
	}

	/**
	 * Create a SignedData Record from
	 * a byte array
	 *
	 * @param sdata The byte array
	 * @param offs The offset of the array
	 * @param len Length of the byte array
	 */
	public SignedData(byte sdata[], int offs, int len)
	{
		parse(sdata, offs, len);
	}

	/**
	 * Also this method supports certificates and crls
	 * in implicit encoding!
     */
	public void parse(byte sdata[], int offs, int len)
	{
		int i = 0;
		Item tmpitem = new Item();

		if(DerUtil.debug)
			System.out.println("SignedData Parsing...\n");

                // Parse the version
		DerUtil.computeOffset(sdata, tmpitem, offs, i);
		// Taking only the offset, not offset plus length, steps inside the outer SEQUENCE so the
		// next read lands on the version INTEGER.
		i = tmpitem.offset; // Eat up this part of the offset

		DerUtil.computeOffset(sdata, tmpitem, offs, i);
		// From here i is the end of the element just read, relative to offs; tmpitem.offset is
		// relative too, so offs is added to make it index sdata.
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offs;
		version = new Item(tmpitem);
		_ver = DerUtil.toInt(sdata, version.offset, version.length);

		// Get the Collection of Digest Algorithms, there is only
		// one, but handle it as a set...
		DerUtil.computeOffset(sdata, tmpitem, offs, i);
		i = tmpitem.offset + tmpitem.length; // this is only a set!
		tmpitem.offset += offs;
        digestAlgorithms = new Item(tmpitem);

		// step into the set to reach its single element
		DerUtil.computeOffset(sdata, tmpitem, digestAlgorithms.offset, 0);
		// Offsets from this call are relative to the set's start, hence adding
		// digestAlgorithms.offset rather than offs.
		tmpitem.offset += digestAlgorithms.offset;
		digestAlgorithms = new Item(tmpitem); // the real digestalgorithms...

		// Add it to the set
		daset.add(digestAlgorithms);

		if(DerUtil.debug)
		{
			System.out.println("Parsing digestAlgorithms....");
			DerUtil.printItem(sdata, digestAlgorithms);
		}

		// Get the Content Info
		DerUtil.computeOffset(sdata, tmpitem, offs, i);
		i = tmpitem.offset + tmpitem.length;
		tmpitem.offset += offs;
		contentInfo = new Item(tmpitem);

		if(DerUtil.debug)
		{
			System.out.println("Parsing contentInfo....");
			DerUtil.printItem(sdata, tmpitem);
		}

		oci = new ContentInfo(sdata, contentInfo); // parse the content info

		// Get the certificate and crl sets if existent,
		// both coded as implicit sequences
		for(int k = 0; i < len && k < OPTIONS_NUM; k++)
		{
			if( (sdata[offs + i] & 0xF0) != 0xA0 )
				break; // must be IMPLICIT

			// Keep the TAG information...
			// option 0/2 = certs, option 1/3 = crls
			int option = sdata[offs + i] & 0x0F;

			DerUtil.computeOffset(sdata, tmpitem, offs, i);
			i = tmpitem.offset + tmpitem.length;
			tmpitem.offset += offs;

			// Tag numbers above 3 still advance i but store nothing.
			switch( option )
			{
				case 0:
				case 2:
					if(DerUtil.debug)
					{
						System.out.println("Parsing Certificates....");
						DerUtil.printItem(sdata, tmpitem);
					}
					DerUtil.parseSequence(sdata, tmpitem, vcerts);
				break;

				case 1:
				case 3:
					if(DerUtil.debug)
					{
						System.out.println("Parsing CRLs....");
						DerUtil.printItem(sdata, tmpitem);
					}
					DerUtil.parseSequence(sdata, tmpitem.offset, tmpitem.length, vcrls);
				break;
			}
		}

		// Now place the SignerInfos in an array... this way they will
		// be parsed in a different time
		if(i < len && (sdata[offs + i] & 0xA0) != 0xA0)
		{
			// Taken only when the next tag lacks the 0x80 or the 0x20 bit. i is not advanced
			// because nothing is read after the SignerInfos.
			DerUtil.computeOffset(sdata, tmpitem, offs, i);
			tmpitem.offset += offs;
			DerUtil.parseSequence(sdata, tmpitem, vSignerInfos);
		}
	}

	/**
	 * Returns the collection of Digest Algorithms that
	 * this SignedData goes through
	 * The Objects in the collection will be of type
	 * Item, you will have to parse them yourself!
	 *
	 * @return Collection with the Algorithms
	 */
	public final Collection getDigestAlgorithms()
	{
		// Returns the internal list itself, not a copy; the same holds for the other collection
		// getters.
		return daset;
	}
	
	/**
	 * Returns the ContentInfo object
	 * @return The ContentInfo Object for this SignedObject
	 */
	public final ContentInfo getContentInfo()
	{
		return oci;
	}

	/**
	 * Return the collection of Certificates that
	 * this SignedData structure claims are the base
	 * for signature verification. Collection of type
	 * Item
	 *
	 * @return Collection of certificates
	 */
	public Collection getCertificates()
	{
		return vcerts;
	}

	/**
	 * Returns the CRLs for this signature. Again a
	 * collection of type Items that are parsed later.
	 *
	 * @return Collection of CRLs
	 */
	public Collection getCrls()
	{
		return vcrls;
	}

	/**
	 * Return Collection of the SignerInfo Objects.
	 * These should be all SignerInfos for the SignedData.
	 * Again collection of Item objects...
	 *
	 * @return Collection of SignerInfos
	 */
	public Collection getSignerInfos()
	{
		return vSignerInfos;
	}

    /**
     * Parses content_info afresh, independent of this object's fields. Content type codes 1 to 6
     * map to DerUtil OID constants; any other code gives null.
     */
    public byte[] getSignedContentTypeOID(byte sdata[], Item content_info)
    {
         ContentInfo contentInfo1 = new ContentInfo(sdata, content_info.offset, content_info.length);
         switch(contentInfo1.getContentType())
         {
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

    /**
     * The Item spans the whole ContentInfo element, not only its inner content.
     */
    public Item getSignedContent()
    {
         return contentInfo;
    }

    public int getVersion()
    {
        return _ver;
    }
}
