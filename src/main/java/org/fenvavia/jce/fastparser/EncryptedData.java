/*
 * Reads the first two elements of an encrypted-data content region, the version and the encrypted
 * content info, as Items with absolute offsets. The content info is parsed further only on
 * request, by passing its Item to getEncryptedContentInfo(data, eci).
 */
package org.fenvavia.jce.fastparser;

/**
 * <p>Title: jce</p>
 * <p>Description: Encrypted data</p>
 */
public class EncryptedData
{
    // 版本信息
    private Item version = new Item();
    // 加密信息
    private Item encryptedContentInfo = new Item();

    /**
     * Encrypted data
     */
    public EncryptedData()
    {
    }

    public EncryptedData(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    public void parse(byte data[], int offset, int length)
    {
        int poffset = 0;
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, offset, poffset);
        // poffset stays relative to offset; only the stored Item gets the absolute position.
        poffset = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        version = new Item(tmpitem);

        DerUtil.computeOffset(data, tmpitem, offset, poffset);
        poffset = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        encryptedContentInfo = new Item(tmpitem);

    }

    public final Item getEncryptedContentInfo()
    {
        return encryptedContentInfo;
    }

    /**
     * getEncryptedContentInfo
     * @param data byte[]
     * @param eci Item
     * @return EncryptedContentInfo
     */
    public final EncryptedContentInfo getEncryptedContentInfo(byte[] data,
            Item eci)
    {
        // Builds a new EncryptedContentInfo on each call, parsing eci's content range of data.
        EncryptedContentInfo oeci = new EncryptedContentInfo();
        oeci.parse(data, eci.offset, eci.length);
        return oeci;
    }

}
