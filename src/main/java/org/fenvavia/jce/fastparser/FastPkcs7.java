package org.fenvavia.jce.fastparser;

/**
 * Parses a PKCS#7 ContentInfo of type SignedAndEnvelopedData in place.
 */
public class FastPkcs7
{
    /**
     * Null until pkcs7Data returns true. A false return leaves any earlier result in place.
     */
    private SignedAndEnvelopedData sed = null;

    public FastPkcs7()
    {
    }

    /**
     * @param input DER of a ContentInfo
     * @return false unless input is a ContentInfo of type 4 (signedAndEnvelopedData)
     */
    public boolean pkcs7Data(byte[] input)
    {
        Item tmpitem = new Item();
        // Steps into the outer SEQUENCE, and ContentInfo then parses its content.
        DerUtil.computeOffset(input, tmpitem, 0, 0);
        ContentInfo ci = new ContentInfo(input, tmpitem);
        if (ci.getContentType() != 4)
        {
            return false;
        }
        // The [0] content starts at the SignedAndEnvelopedData SEQUENCE tag, which is what the
        // constructor expects.
        sed = new SignedAndEnvelopedData(input, ci.getContent());
        return true;
    }

    public final SignedAndEnvelopedData getSignedAndEnvelopedData()
    {
        return sed;
    }
}
