package org.fenvavia.jce.fastparser;

/**
 * <h3>X.509 证书</h3>
 * Finds the serial number and the issuer of a certificate in place.
 */
public class FX509Certificate
{
    /**
     * Both stay zero-length until parse runs, which the no-argument constructor never does.
     */
    private Item serialNumber = new Item();
    private Item issuer = new Item();

    public FX509Certificate()
    {
    }

    public FX509Certificate(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    /**
     * Parse a certificate from its tag
     * @param data byte[]
     * @param offset int
     * @param length int
     */
    public void parse(byte data[], int offset, int length)
    {
        Item tmpitem = new Item();
        // 进入 Certificate, 再进入 tbsCertificate
        DerUtil.computeOffset(data, tmpitem, offset, 0);
        // This step starts inside the outer content, so p ends up at the first field of
        // tbsCertificate.
        DerUtil.computeOffset(data, tmpitem, offset, tmpitem.offset);
        int p = tmpitem.offset;
        // 跳过可选的 [0] version
        if (offset + p < data.length && (data[offset + p] & 0xff) == 0xA0)
        {
            DerUtil.computeOffset(data, tmpitem, offset, p);
            p = tmpitem.offset + tmpitem.length;
        }
        // Without a version, p already points at serialNumber, whose content offset is stored as
        // absolute.
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        serialNumber = new Item(tmpitem);
        // signature
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        // issuer, 从标签开始
        DerUtil.computeOffset(data, tmpitem, offset, p);
        // Unlike serialNumber, issuer includes its tag and length bytes, so these bytes are the
        // whole DER Name.
        issuer.offset = offset + p;
        issuer.length = tmpitem.tagsize + tmpitem.length;
    }

    /**
     * @return 序列号 INTEGER 的内容
     */
    public final Item getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * @return 颁发者 Name, offset 指向其标签
     */
    public final Item getIssuer()
    {
        return issuer;
    }
}
