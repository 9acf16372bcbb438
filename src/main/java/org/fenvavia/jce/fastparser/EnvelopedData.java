/*
 * Parses an enveloped-data structure in one pass. It steps into the outer element and records the
 * version, recipient infos and encrypted content info as Items. It then parses the content info
 * into an EncryptedContentInfo and each child of the recipient infos into a RecipientInfo. Unlike
 * the other parsers in this package, parse expects offset at a header whose content holds these
 * fields. All Items carry absolute offsets into the same array.
 */
package org.fenvavia.jce.fastparser;

import java.util.ArrayList;

/**
 * <h3>EnvelopedData</h3>
 */
public class EnvelopedData
{
    private Item version = new Item();
    private Item recipientInfos = new Item();
    private Item encryptedContentInfo = new Item();
    /**
     * Filled by parse in encoded order, with one RecipientInfo per child of recipientInfos.
     */
    private ArrayList vRecipientInfo = new ArrayList(1);
    private EncryptedContentInfo oEncryptedContentInfo = new
        EncryptedContentInfo();

    public EnvelopedData()
    {

    }

    public EnvelopedData(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    /**
     * Parse envelopeddata
     * @param dest byte[]
     * @param offset int
     * @param length int
     */
    public void parse(byte dest[], int offset, int length)
    {
        int poffset = 0;
        if (DerUtil.debug)
        {
            DerUtil.printBytes(dest, offset, length, 16);
        }
        Item tmpitem = new Item();
        DerUtil.computeOffset(dest, tmpitem, offset, poffset);
        // 跳过外层标签，进入其内容
        poffset = tmpitem.offset;
        // poffset now points at the outer content start, so this call reads the version's header
        // rather than the outer one.
        DerUtil.computeOffset(dest, tmpitem, offset, poffset);

        poffset = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        version = new Item(tmpitem);
        DerUtil.computeOffset(dest, tmpitem, offset, poffset);
        poffset = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        recipientInfos = new Item(tmpitem);
        DerUtil.computeOffset(dest, tmpitem, offset, poffset);
        tmpitem.offset += offset;
        encryptedContentInfo = new Item(tmpitem);
        if (DerUtil.debug)
        {
            System.out.println("Version is (" + version.offset + "," +
                               version.length +
                               ")\nRecipientInfos is (" +
                               recipientInfos.offset +
                               "," + recipientInfos.length +
                               ")\nencryptedContentInfo is (" +
                               encryptedContentInfo.offset +
                               "," + encryptedContentInfo.length + ")");
        }
        // Parsed after all three Items are set; it works only on the content info's own range.
        oEncryptedContentInfo.parse(dest, encryptedContentInfo.offset,
                                    encryptedContentInfo.length);
        // Child positions are now relative to recipientInfos.offset, so poffset restarts at 0.
        poffset = 0;
        while (poffset < recipientInfos.length)
        {
            DerUtil.computeOffset(dest, tmpitem, recipientInfos.offset,
                                  poffset);
            // The loop ends once poffset reaches recipientInfos.length.
            poffset = tmpitem.offset + tmpitem.length;
            tmpitem.offset += recipientInfos.offset;
            RecipientInfo ri = new RecipientInfo();
            // RecipientInfo gets the child's content range, with its header already skipped.
            ri.parse(dest, tmpitem.offset, tmpitem.length);
            if (DerUtil.debug)
            {
                DerUtil.printItem(dest, tmpitem);
            }
            vRecipientInfo.add(ri);
        }

    }

    /**
     * 版本号
     * @return Item
     */
    public final Item getVer()
    {
        return version;
    }

    /**
     * 接收者信息集合
     * @return Item
     */
    public final Item getRecipientInfos()
    {
        return recipientInfos;
    }

    /**
     * 加密内容信息
     * @return Item
     */
    public final Item getEncryptedContentInfo()
    {
        return encryptedContentInfo;
    }

    /**
     * 接收者信息List
     * @return ArrayList
     */
    public final ArrayList getVRecipientInfo()
    {
        return vRecipientInfo;
    }

    /**
     * 加密内容信息
     * @return EncryptedContentInfo
     */
    public final EncryptedContentInfo getEncryptedContentInfoObject()
    {
        return oEncryptedContentInfo;
    }

}
