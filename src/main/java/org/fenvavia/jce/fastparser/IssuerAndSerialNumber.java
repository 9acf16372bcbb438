/*
 * Splits the content of an IssuerAndSerialNumber into two parts: the issuer Name, kept as a
 * content position in data, and the serial number INTEGER's content bytes, wrapped in a
 * SerialNumber.
 */
package org.fenvavia.jce.fastparser;

/**
 * <h3>IssuerAndSerialNumber</h3>
 * Parsed over the content of its SEQUENCE.
 */
public class IssuerAndSerialNumber
{
    private Item issuer = new Item();
    private SerialNumber serialNumber;

    public IssuerAndSerialNumber(byte data[], Item it)
    {
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, it.offset, 0);
        // p is where the serial number element starts, relative to it.offset, right after the
        // Name.
        int p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += it.offset;
        issuer = new Item(tmpitem);

        DerUtil.computeOffset(data, tmpitem, it.offset, p);
        tmpitem.offset += it.offset;
        serialNumber = new SerialNumber(DerUtil.getItemData(data, tmpitem));
    }

    /**
     * 颁发者，DerUtil.getItemDataAndTag 取得完整的 Name
     * @return Item
     */
    public final Item getIssuer()
    {
        return issuer;
    }

    public final SerialNumber getSerialNumber()
    {
        return serialNumber;
    }
}
