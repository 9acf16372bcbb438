/*
 * Reads a PKCS#7 ContentInfo in place from a byte array. The contentType OID is mapped to a small
 * integer, and the position of the optional [0] content is kept as an Item of indexes into data.
 * Both values are set by parse. When no [0] follows the OID, a new object's content Item stays at
 * offset 0 and length 0.
 */
package org.fenvavia.jce.fastparser;

/**
 * <h3>ContentInfo</h3>
 * Parsed over the content of its SEQUENCE: the contentType OID, then the optional [0] content.
 */
public class ContentInfo
{
    private int ct;
    private Item content = new Item();

    public ContentInfo(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    public ContentInfo(byte data[], int offset, int length)
    {
        this.parse(data, offset, length);
    }

    public void parse(byte data[], int offset, int length)
    {
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, offset, 0);
        // p is the end of the OID relative to offset, which is where an optional [0] would begin.
        int p = tmpitem.offset + tmpitem.length;
        ct = DerUtil.getContentType(data, tmpitem.offset + offset, tmpitem.length);
        // 有显式标签[0]时读取内容
        if (p < length && offset + p < data.length && (data[offset + p] & 0xA0) == 0xA0)
        {
            DerUtil.computeOffset(data, tmpitem, offset, p);
            // computeOffset gives a position relative to the base passed in, so adding offset
            // makes it an index into data.
            tmpitem.offset += offset;
            content = new Item(tmpitem);
        }
    }

    /**
     * 内容类型
     * @return 1-data;2-SignedData;3-EnvelopedData;4-SignedAndEnvelopedData;5-DigestedData;6-EncryptedData;其他为0
     */
    public final int getContentType()
    {
        return ct;
    }

    /**
     * [0] 中的内容
     * @return Item
     */
    public final Item getContent()
    {
        return content;
    }
}
