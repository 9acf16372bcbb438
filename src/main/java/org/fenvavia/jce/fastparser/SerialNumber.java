package org.fenvavia.jce.fastparser;

import java.math.BigInteger;

/**
 * The serial number of an IssuerAndSerialNumber.
 */
public class SerialNumber
{
    private byte[] sn;

    public SerialNumber(byte[] sn)
    {
        this.sn = sn;
    }

    /**
     * @return 序列号
     */
    public BigInteger getSerialNumber()
    {
        // Signed two's complement: content 80 gives -128, and 00 80 gives 128.
        return new BigInteger(sn);
    }

    /**
     * @return INTEGER 的内容字节
     */
    public byte[] getSn()
    {
        return sn;
    }
}
