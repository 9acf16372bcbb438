/*
 * Splits an encrypted-content-info region into content type, encryption algorithm and encrypted
 * content. It derives two values from them: ct, the type number from DerUtil.getContentType, and
 * iv, the second child of the algorithm element. Fields start as Items from the no-argument
 * constructor, so the getters never return null, even when parse stops early or is never called.
 */
package org.fenvavia.jce.fastparser;

import java.util.ArrayList;

/**
 * <h3>加密内容信息</h3>
 * 加密信息获取
 */
public class EncryptedContentInfo
{
    // 内容类型
    private Item contentType = new Item();
    // 内容加密算法
    private Item contentEncryptionAlgorithm = new Item();
    // 初始化向量
    private Item iv = new Item();
    // 加密内容
    private Item encryptedContent = new Item();

    /**
     * 0 unless the content type begins with the OID_PKCS7 bytes; otherwise the low four bits of
     * the byte that follows.
     */
    private int ct;

    public EncryptedContentInfo()
    {
    }

    /**
     * Parse a seqence
     * @param data byte[]
     * @param offs int
     * @param len int
     */
    public void parse(byte data[], int offs, int len)
    {
        // A region under two bytes cannot hold a header, so every field keeps its initial Item.
        if (len < 2)
        {
            return;
        }
        int p = 0;
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, offs, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offs;
        // contentType.offset points at the OID content, which is where getContentType compares its
        // table.
        contentType = new Item(tmpitem);
        // 根据内容类型判断信封文件类型
        ct = DerUtil.getContentType(data, contentType.offset);

        DerUtil.computeOffset(data, tmpitem, offs, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offs;
        contentEncryptionAlgorithm = new Item(tmpitem);
        // 根据类型获取IV向量
        if (tmpitem.length > 0)
        {
            // The algorithm element's children are listed; when there are at least two, the second
            // is kept as the IV, otherwise iv stays as initialised.
            ArrayList aiv = new ArrayList(1);
            DerUtil.parseSequence(data, tmpitem, aiv);
            if (aiv.size() > 1)
            {
                iv = new Item( (Item) aiv.get(1));
            }
        }

        // The encrypted content is read only if more than two bytes of the region remain after the
        // algorithm element.
        if (p < len - 2)
        {
            DerUtil.computeOffset(data, tmpitem, offs, p);
            p = tmpitem.offset + tmpitem.length;
            tmpitem.offset += offs;
            encryptedContent = new Item(tmpitem);
        }
        if (DerUtil.debug)
        {
            // The algorithm element's offset is its content start, so toDERObjectIdentifier reads
            // the OID tag found there.
            System.out.println(
                "@EncryptedContentInfo\nContentEncryptionAlgorithm:"
                + DerUtil.toDERObjectIdentifier(data, contentEncryptionAlgorithm.offset,
                                            contentEncryptionAlgorithm.length));
            DerUtil.printItem(data, contentEncryptionAlgorithm);
            System.out.println("EncryptedContent:");
            DerUtil.printItem(data, encryptedContent);
        }
    }

    /**
     * 内容类型
     * @return 内容类型的Item
     */
    public final Item getContentType()
    {
        return contentType;
    }

    /**
     * 内容加密算法
     * @return 内容加密算法Item
     */
    public final Item getContentEncryptionAlgorithm()
    {
        return contentEncryptionAlgorithm;
    }

    /**
     * 加密内容
     * @return 加密内容的Item
     */
    public final Item getEncryptedContent()
    {
        return encryptedContent;
    }

    /**
     * 内容类型编号
     * @return 内容类型编号
     */
    public final int getCt()
    {
        return ct;
    }

    /**
     * 初始化向量
     * @return 初始化向量Item
     */
    public final Item getIvParameter()
    {
        return iv;
    }
}
