/*
 * Splits a digested-data content region into four consecutive elements and records each one as an
 * Item with an absolute offset into the shared array. parse expects offset to be the start of the
 * first element, not of an enclosing header, which is what the Item constructor passes. The
 * elements are not decoded further; callers read their bytes through the getters and DerUtil's
 * copy helpers.
 */
package org.fenvavia.jce.fastparser;

public class DigestedData
{
    private Item _version;
    private Item _digestAlgorithm;
    private Item _contentInfo;
    private Item _digest;

    private boolean debug = false;
    public DigestedData()
    {

    }

    public DigestedData(byte data[], Item it)
    {
        this.parse(data, it.offset, it.length);
    }

    public final Item get_version()
    {
        return _version;
    }

    public final void set_version(Item _version)
    {
        this._version = _version;
    }

    public final Item get_digestAlgorithm()
    {
        return _digestAlgorithm;
    }

    public final void set_digestAlgorithm(Item _digestAlgorithm)
    {
        this._digestAlgorithm = _digestAlgorithm;
    }

    public final Item get_contentInfo()
    {
        return _contentInfo;
    }

    public final void set_contentInfo(Item _contentInfo)
    {
        this._contentInfo = _contentInfo;
    }

    public final Item get_digest()
    {
        return _digest;
    }

    public final void set_digest(Item _digest)
    {
        this._digest = _digest;
    }

    public void parse(byte data[], int offset, int length)
    {
        // p is the position relative to offset. Each step sets it to the end of the element just
        // read (its relative content offset plus its length), so the next computeOffset starts at
        // the following tag.
        int p = 0;
        Item tmpitem = new Item();
        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        // The offset is made absolute only after p is updated, because p must stay relative.
        tmpitem.offset += offset;
        _version = new Item(tmpitem);

        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        _digestAlgorithm = new Item(tmpitem);

        DerUtil.computeOffset(data, tmpitem, offset, p);
        p = tmpitem.offset + tmpitem.length;
        tmpitem.offset += offset;
        _contentInfo = new Item(tmpitem);

        // Nothing follows the last element, so p is not advanced.
        DerUtil.computeOffset(data, tmpitem, offset, p);
        tmpitem.offset += offset;
        _digest = new Item(tmpitem);
        if (DerUtil.debug)
        {
            System.out.println("Version=");
            DerUtil.printItem(data, _version);
            System.out.println("DigestAlgorithm=");
            DerUtil.printItem(data, _digestAlgorithm);
            System.out.println("ContentInfo=");
            DerUtil.printItem(data, _contentInfo);
            System.out.println("Digest=");
            DerUtil.printItem(data, _digest);
        }

    }
}
