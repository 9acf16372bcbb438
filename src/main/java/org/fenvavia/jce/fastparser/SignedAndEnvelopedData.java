/*
 * Walks a SignedAndEnvelopedData SEQUENCE in place, field by field, with a running position p
 * relative to the SEQUENCE's tag. Version and digestAlgorithms are only stepped over. Each
 * RecipientInfo is parsed into its own object, and encryptedContentInfo is handed to an
 * EncryptedContentInfo. Certificates, crls and signerInfos are kept as Items of indexes into data
 * for later parsing. An absent [0] or [1] leaves its Item at zero.
 */
package org.fenvavia.jce.fastparser;

import java.util.Vector;

/**
 * <h3>SignedAndEnvelopedData</h3>
 * version, recipientInfos, digestAlgorithms, encryptedContentInfo,
 * [0] certificates OPTIONAL, [1] crls OPTIONAL, signerInfos
 */
public class SignedAndEnvelopedData
{
    private Vector vRecipientInfo = new Vector(1);
    private EncryptedContentInfo oEncryptedContentInfo = new EncryptedContentInfo();
    private Item certificates = new Item();
    private Item crls = new Item();
    private Item signerInfos = new Item();

    /**
     * @param data byte[]
     * @param it the SEQUENCE, offset at its tag
     */
    public SignedAndEnvelopedData(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    public void parse(byte data[], int offset, int length)
    {
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, offset, 0);
        // 跳过外层标签，进入其内容
        int p = tmpitem.offset;
        // version
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        // recipientInfos
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        Item recipientInfos = new Item(tmpitem);
        // poffset runs relative to the SET's content, and each pass moves past one RecipientInfo.
        // For example, two entries with header 30 81 90 give poffset 147 and then 294, and the
        // loop ends on reaching the SET's length. An empty SET adds nothing.
        int poffset = 0;
        while (poffset < recipientInfos.length)
        {
            DerUtil.computeOffset(data, tmpitem, recipientInfos.offset, poffset);
            poffset = tmpitem.offset + tmpitem.length;
            RecipientInfo ri = new RecipientInfo();
            ri.parse(data, tmpitem.offset + recipientInfos.offset, tmpitem.length);
            vRecipientInfo.add(ri);
        }
        // digestAlgorithms
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        // encryptedContentInfo
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        oEncryptedContentInfo.parse(data, tmpitem.offset + offset, tmpitem.length);
        // [0] certificates, [1] crls: 保留标签, 由 DerUtil.parseSequence 展开
        while (p < length && offset + p < data.length && (data[offset + p] & 0xF0) == 0xA0)
        {
            // The loop stops at signerInfos, whose SET tag 0x31 fails the 0xA0 high-nibble test. A
            // low nibble of 0 picks certificates and anything else picks crls, so a [1] never
            // overwrites certificates.
            Item tagged = (data[offset + p] & 0x0F) == 0 ? certificates : crls;
            DerUtil.computeOffset(data, tmpitem, offset, p);
            tagged.offset = offset + p;
            // The length includes the header, so the Item spans the whole tagged element: A0 82 01
            // F4 gives tagsize 4 and content length 500, so the item length is 504.
            tagged.length = tmpitem.tagsize + tmpitem.length;
            p = tmpitem.offset + tmpitem.length;
        }
        // signerInfos
        DerUtil.computeOffset(data, tmpitem, offset, p);
        tmpitem.offset += offset;
        signerInfos = new Item(tmpitem);
    }

    /**
     * 接收者信息
     * @return Vector of RecipientInfo
     */
    public final Vector getRecipientInfo()
    {
        return vRecipientInfo;
    }

    public final EncryptedContentInfo getEncryptedContentInfo()
    {
        return oEncryptedContentInfo;
    }

    /**
     * @return [0] certificates, offset 指向其标签
     */
    public final Item getCertificates()
    {
        return certificates;
    }

    /**
     * @return [1] crls, offset 指向其标签
     */
    public final Item getCrls()
    {
        return crls;
    }

    /**
     * @return signerInfos SET 的内容
     */
    public final Item getSignerInfos()
    {
        return signerInfos;
    }
}
