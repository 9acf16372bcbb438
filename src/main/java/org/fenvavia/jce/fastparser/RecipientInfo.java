package org.fenvavia.jce.fastparser;

/**
 * <h3>RecipientInfo</h3>
 * version, issuerAndSerialNumber, keyEncryptionAlgorithm, encryptedKey
 */
public class RecipientInfo
{
    private Item issuerAndSerialNumber = new Item();
    /**
     * Null until parse runs.
     */
    private byte[] encKey;

    public RecipientInfo()
    {
    }

    /**
     * Parse over the content of a RecipientInfo SEQUENCE
     * @param data byte[]
     * @param offs int
     * @param len int
     */
    public void parse(byte data[], int offs, int len)
    {
        Item tmpitem = new Item();
        // version
        DerUtil.computeOffset(data, tmpitem, offs, 0);
        // Only the end of version matters; its value is never read.
        int p = tmpitem.offset + tmpitem.length;
        // issuerAndSerialNumber
        DerUtil.computeOffset(data, tmpitem, offs, p);
        p = tmpitem.offset + tmpitem.length;
        // Stored as absolute SEQUENCE content, which is the form the IssuerAndSerialNumber
        // constructor takes.
        tmpitem.offset += offs;
        issuerAndSerialNumber = new Item(tmpitem);
        // keyEncryptionAlgorithm
        DerUtil.computeOffset(data, tmpitem, offs, p);
        // keyEncryptionAlgorithm is passed over and not kept.
        p = tmpitem.offset + tmpitem.length;
        // encryptedKey
        DerUtil.computeOffset(data, tmpitem, offs, p);
        tmpitem.offset += offs;
        // encKey holds the content bytes of the last field.
        encKey = DerUtil.getItemData(data, tmpitem);
    }

    /**
     * @return IssuerAndSerialNumber 的内容
     */
    public final Item getIssuerAndSerialNumber()
    {
        return issuerAndSerialNumber;
    }

    /**
     * @return 加密的密钥
     */
    public final byte[] getEncKey()
    {
        return encKey;
    }
}
