package org.fenvavia.jce.fastparser;

/**
 * Where a DER element stands in the parsed array: offset is the index of its content, length the
 * content's length, tagsize the size of its tag and length bytes.
 */
public class Item
{
    public int offset;
    public int length;
    /**
     * The element's tag starts at offset minus tagsize.
     */
    public int tagsize;

    public Item()
    {
    }

    /**
     * Copies all three fields, so reusing the source afterwards leaves the copy unchanged.
     */
    public Item(Item it)
    {
        this.offset = it.offset;
        this.length = it.length;
        this.tagsize = it.tagsize;
    }
}
