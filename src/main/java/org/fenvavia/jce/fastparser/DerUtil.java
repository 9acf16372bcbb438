/*
 * Reads and builds DER-encoded bytes mostly by index arithmetic, with a few methods handing bytes
 * to the ASN.1 stream classes instead. Parsing works on Item records that hold an element's
 * content offset, content length and header size inside a shared byte array. computeOffset decodes
 * one tag-and-length header. parseSequence calls it in a loop to list a region's children, and the
 * content parsers in this package chain it to step from field to field. The OID helpers compare
 * content bytes with the fixed tables or render them as dotted text, and the length helpers
 * produce DER length headers.
 */
package org.fenvavia.jce.fastparser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.DEREncodable;
import org.fenvavia.asn1.DERObject;
import org.fenvavia.asn1.DEROutputStream;
import org.fenvavia.sm4soft.util.ByteUtil;

public class DerUtil
{

    /**
     * Global switch read by this class and by the parsers in this package; when true they print
     * offsets and lengths to standard output. Being a mutable static, it affects every caller at
     * once.
     */
    public static boolean debug = false;
    /*
     * OID Value list
     */
    // PKCS7
    public static final byte[] OID_PKCS7               = {
        42, -122, 72, -122, -9, 13, 1, 7
    };
    /**
     * Each of the following tables repeats all bytes of OID_PKCS7 and appends one more;
     * getContentType reads that appended byte's low four bits.
     */
    public static final byte[] OID_Data                = {
        42, -122, 72, -122, -9, 13, 1, 7, 1
    };
    public static final byte[] OID_SignedData          = {
        42, -122, 72, -122, -9, 13, 1, 7, 2
    };
    public static final byte[] OID_EnvelopedData       = {
        42, -122, 72, -122, -9, 13, 1, 7, 3
    };
    public static final byte[] OID_SignedAndEnvelopedData = {
        42, -122, 72, -122, -9, 13, 1, 7, 4
    };
    public static final byte[] OID_DigestedData        = {
        42, -122, 72, -122, -9, 13, 1, 7, 5
    };
    public static final byte[] OID_EncryptedData       = {
        42, -122, 72, -122, -9, 13, 1, 7, 6
    };
    /**
     * Compared whole, byte for byte, by isTimeStampContent; it shares only its first seven bytes
     * with OID_PKCS7.
     */
    public static final byte[] OID_TSTInfoData         = {
        42, -122, 72, -122, -9, 13, 1, 9, 16, 1, 4
    };

    /*
     * Common helper
     */
    /**
     * 将数组转化成INT 数值
     * @param data 要转换的数组
     * @param Start 要转换开始的位置
     * @param len 要转换多长
     * @return 转换完的INT 数值
     */
    public static int toInt(byte[] data, int Start, int len)
    {
        // Big-endian unsigned read: each step shifts the total one byte left and adds the next
        // byte, so {0x01, 0x2C} gives 300. A len of 0 gives 0, and more than four bytes overflow
        // the int.
        int value = 0;
        for (int i = 0; i < len; i += 1)
        {
            value *= 0x100;
            value += data[i + Start] & 0xff;
        }
        return value;
    }

    /**
     * Parse Data object
     * @param data 数组
     * @param it Data Object
     * @param poffset 基准偏移
     * @param start 位置
     */
    public static void computeOffset(byte data[], Item it, int poffset,
                                     int start)
    {
        // poffset is a base added to every index and start is a position relative to it; it.offset
        // comes back relative to that base, so callers add the base themselves. Example with both
        // 0 over 30 82 01 00: the length byte 0x82 says two length bytes follow, they read 256, so
        // offset is 4, tagsize 4 and length 256.
        int tagsize = 0;
        int length = 0;

        int noffset = 0;
        // With no room for both a tag and a length byte, an empty item is returned; parseSequence
        // then sees size zero and stops.
        if (start + poffset > data.length - 2)
        {
            it.offset = start;
            it.length = 0;
            it.tagsize = 0;
            return;
        }
        byte lengthByte = data[start + 1 + poffset];
        byte tagByte = data[start + poffset];
        // A 0x05 or 0x00 tag followed by a zero length byte is a two-byte header with no content.
        if (((tagByte & 0xff) == 0 || (tagByte & 0xff) == 5) && (lengthByte & 0xff) == 0)
        {
            it.offset = 2 + start;
            it.length = 0;
            it.tagsize = 2;
            return;
        }
        // A 0x00 tag with a nonzero next byte is treated as one extra leading byte: noffset shifts
        // both the length byte and the content start by one.
        if ((tagByte & 0xff) == 0 && (lengthByte & 0xff) != 0)
        {
            noffset = 1;
        }
        // If the shifted length byte lies past the array, it keeps the values it already had.
        if (start + 1 + poffset + noffset >= data.length)
        {
            return;
        }
        lengthByte = data[start + 1 + poffset + noffset];
        // Long form (high bit set) or a zero byte: the low four bits give how many length bytes
        // follow.
        if ((lengthByte & 0x80) == 0x80 || (lengthByte & 0xff) == 0)
        {
            tagsize = lengthByte & 0x0f;
            // 0x80 names no length bytes, so the element is taken to run on to the end of the
            // array.
            if (tagsize == 0 && (lengthByte & 0xff) != 0)
            {
                length = data.length - start - 1 - noffset;
            }
            else
            {
                // Clamps the count of length bytes to what remains after the two header bytes, so
                // toInt cannot read past the array.
                int avail = data.length - 2 - start - poffset - noffset;
                if (tagsize > avail)
                {
                    tagsize = avail;
                }
                length = toInt(data, 2 + start + poffset + noffset, tagsize);
            }
        }
        else
        {
            // Short form: the byte itself is the length, 0 to 127.
            tagsize = 0;
            length = lengthByte & 0xff;
        }

        it.offset = 2 + tagsize + start + noffset;

        // A length that is negative (an overflowed toInt) or that runs past the array is cut to
        // the bytes remaining after the header, and never set below zero.
        if (length < 0 || length > data.length - poffset - it.offset)
        {
            if (debug)
            {
                System.out.println("length error! length=" + length);
            }

            length = data.length - poffset - it.offset - noffset;
            if (length < 0)
            {
                length = 0;
            }
        }
        it.length = length;
        // tagsize counts the tag byte, the first length byte and any extra length bytes; noffset
        // is not included.
        it.tagsize = 2 + tagsize;
        if (debug)
        {
            System.out.println("@computeOffset offset=" + it.offset +
                               " ,length=" + it.length +
                               ",tagsize=" + it.tagsize);
        }
    }

    /**
     * 逐一比对src[srcstart...] 与 dest[deststart...] 从这些元素后成比较指定数目的元素
     * @param src 比较的第一个数组
     * @param srcstart 第一个数组比较起始处
     * @param dest  比较的第二个数组
     * @param deststart 第二个数组比较起始处
     * @param cmplen 要比较元素的长度
     * @return true 相同，false 不同
     */
    public static boolean isEqual(byte[] src, int srcstart,
                                  byte[] dest, int deststart, int cmplen)
    {
        // If either range runs past its array, the result is false rather than an exception; a
        // cmplen of 0 gives true.
        if (src.length < srcstart + cmplen)
        {
            return false;
        }
        if (dest.length < deststart + cmplen)
        {
            return false;
        }
        for (int i = 0; i < cmplen; i += 1)
        {
            if (src[i + srcstart] != dest[deststart + i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Parser a sequenec object
     * @param data 数据数组
     * @param start 数据开始处
     * @param len 数据长度
     * @param list 存放解析结果的列表
     */
    public static void parseSequence(byte[] data, int start, int len,
                                     List list)
    {
        // Walks the children laid out from data[start]. poffset is the position relative to start
        // and grows by each child's header plus content. The walk stops at len, at the array end,
        // or at a child of size zero, and every list entry gets an absolute offset.
        int poffset = 0;
        Item tmpitem = new Item();
        if (debug)
        {
            System.out.println(
                "=========parseSequence============");
            printBytes(data, start, len, 16);
            System.out.println(
                "==================================");
        }
        while (poffset < data.length - start)
        {
            if (poffset >= len)
            {
                break;
            }
            // start is passed as the base and poffset as the relative position.
            computeOffset(data, tmpitem, start, poffset);
            if (tmpitem.tagsize + tmpitem.length <= 0)
            {
                break;
            }
            // Example: for 02 01 05 04 00 with len 5, the first child has offset 2, length 1 and
            // tagsize 2, so poffset becomes 3. The second child has offset 5, length 0 and tagsize
            // 2, so poffset becomes 5 and the walk ends.
            poffset += tmpitem.tagsize + tmpitem.length;
            tmpitem.offset = tmpitem.offset + start;
            // A new Item is stored for each child because tmpitem is overwritten on the next pass.
            list.add(new Item(tmpitem));
            if (debug)
            {
                System.out.println("Parsed sequence " + list.size());
                printItemAndTag(data, tmpitem);
            }
        }
    }

    /**
     * Parser a sequenec object
     * @param data 数据数组
     * @param it 数据
     * @param list 存放解析结果的列表
     */
    public static void parseSequence(byte[] data, Item it, List list)
    {
        // Same walk as the overload above, over the content of it: it.offset serves as start and
        // it.length as len.
        int poffset = 0;
        Item tmpitem = new Item();
        if (debug)
        {
            System.out.println(
                "=========parseSequence============");
            printBytes(data, it.offset, it.length, 16);
            System.out.println(
                "==================================");
        }
        while (poffset < data.length - it.offset)
        {
            if (poffset >= it.length)
            {
                break;
            }
            computeOffset(data, tmpitem, it.offset, poffset);
            if (tmpitem.tagsize + tmpitem.length <= 0)
            {
                break;
            }
            poffset += tmpitem.tagsize + tmpitem.length;
            tmpitem.offset = tmpitem.offset + it.offset;
            list.add(new Item(tmpitem));
            if (debug)
            {
                System.out.println("Parsed sequence " + list.size());
                printItem(data, tmpitem);
            }
        }
    }

    /**
     * Gete ContentType  for OID
     * @param data 数据
     * @param off 开始位置
     * @param len 大小
     * @return 内容类型
     */
    public static int getContentType(byte[] data, int off, int len)
    {
        // Input that is out of range falls back to the two-argument form, which does its own
        // bounds check.
        if (off < 0 || off + len > data.length)
        {
            return getContentType(data, off);
        }
        // A ten-byte range whose last byte is 3 or 2 is answered from that byte alone, without
        // checking the bytes before it.
        if (len == 10 && (data[off + len - 1] == 3))
        {
            return 0x03;
        }
        else if (len == 10 && (data[off + len - 1] == 2))
        {
            return 0x02;
        }
        return getContentType(data, off);
    }

    /**
     * // 1.2.840.113549.1.7 OID
     * @param data 要比较的数据
     * @param start 比较开始
     * @return int 返回内容类型 1-data;2-SignedData;3-EnvelopedData;6-EncryptedData;
     */
    public static int getContentType(byte[] data, int start)
    {
        // Needs OID_PKCS7.length plus two bytes from start; with fewer, or with any prefix byte
        // differing, the result is 0.
        int val = 0;
        if (start + OID_PKCS7.length > data.length - 2)
        {
            return 0;
        }
        if (debug)
        {
            printBytes(data, start, OID_PKCS7.length + 1, 16);
        }
        for (int i = 0; i < OID_PKCS7.length; i += 1)
        {
            if (data[i + start] != OID_PKCS7[i])
            {
                return val;
            }
        }
        // The byte after the prefix holds the type; only its low four bits are kept, so a
        // following 0x03 gives 3.
        val = data[OID_PKCS7.length + start] & 0x0f;
        return val;
    }

    /**
     * TST信息oid
     * @param data 数组
     * @param start 开始位置
     * @return true TST  信息oid,否则false
     */
    public static boolean isTimeStampContent(byte[] data, int start)
    {
        // A negative start or too few bytes gives false; otherwise every table byte must match,
        // and bytes after the table are not checked.
        if (start < 0 || start + OID_TSTInfoData.length > data.length)
        {
            return false;
        }
        for (int i = 0; i < OID_TSTInfoData.length; i += 1)
        {
            if (data[i + start] != OID_TSTInfoData[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回一个OID串
     * @param data 数组
     * @param start 开始位置
     * @param len 大小
     * @return OID串
     */
    public static String toDERObjectIdentifier(byte[] data, int start, int len)
    {
        // start is the position of the OID's tag; computeOffset locates its content from there.
        Item tmpItem = new Item();
        computeOffset(data, tmpItem, start, 0);
        StringBuffer objId = new StringBuffer();
        long value = 0;
        BigInteger bigValue = null;
        boolean first = true;
        // The loop ends after tmpItem.length content bytes or at the array end, whichever comes
        // first.
        for (int i = 0; i != tmpItem.length &&
                        i + start + tmpItem.offset < data.length; i++)
        {
            int b = data[i + start + tmpItem.offset] & 0xff;
            // Each subidentifier is base 128, with the high bit meaning more bytes follow, so 0x81
            // 0x00 gives 128. Once value reaches 2^55 another shift could overflow a long, so
            // accumulation moves to BigInteger.
            if (value < 0x80000000000000L)
            {
                value = value * 128 + (b & 0x7f);
                if ((b & 0x80) == 0) // end of number reached
                {
                    if (first)
                    {
                        // The first subidentifier holds two arcs: below 40 gives 0.n, 40 to 79
                        // gives 1.(n-40), and anything higher gives 2.(n-80); so 0x28 yields 1.0.
                        switch ( (int) value / 40)
                        {
                            case 0:
                                objId.append('0');
                                break;
                            case 1:
                                objId.append('1');
                                value -= 40;
                                break;
                            default:
                                objId.append('2');
                                value -= 80;
                        }
                        first = false;
                    }
                    objId.append('.');
                    objId.append(value);
                    value = 0;
                }
            }
            else
            {
                // bigValue starts from the long accumulated so far, then takes seven bits per byte
                // until a byte without the high bit ends the number.
                if (bigValue == null)
                {
                    bigValue = BigInteger.valueOf(value);
                }
                bigValue = bigValue.shiftLeft(7);
                bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
                if ( (b & 0x80) == 0)
                {
                    objId.append('.');
                    objId.append(bigValue);
                    bigValue = null;
                    value = 0;
                }
            }
        }
        return objId.toString();
    }

    /*
     * debug helper
     */

    /**
     * 调试用的数组遍历输出（仅输出换行）
     * @param data 数组
     * @param start 开始地址
     * @param len 长度
     * @param base 进制数
     */
    public static void printBytes(byte[] data, int start, int len, int base)
    {
        // Stops at len bytes or at the end of data, whichever comes first.
        for (int i = 0; start + i < data.length && i < len; i++)
        {
            if ( ( (i + 1) % 17) == 0)
            {
                System.out.println();
            }
        }
    }

    /**
     * 调试用的数组遍历输出（仅输出换行）
     * @param data 数组
     */
    public static void printBytes(byte[] data)
    {
        printBytes(data, 0, data.length, 16);
    }

    public static void printItem(byte[] data, Item it)
    {
        if (it == null)
        {
            return;
        }
        printBytes(data, it.offset, it.length, 16);
    }

    /**
     * Unlike printItem, a null item raises NullPointerException here.
     */
    public static void printItemAndTag(byte[] data, Item it)
    {
        printBytes(data, it.offset, it.length, 16);
    }

    // data:DerObject字节流
    // return:将数据转换为DerObject类型
    public static DERObject getDerObject(byte[] data) throws IOException
    {
        // Reads only the first object encoded in data.
        ByteArrayInputStream bai = new ByteArrayInputStream(data);
        ASN1InputStream ains = new ASN1InputStream(bai);
        return ains.readObject();
    }

    public static byte[] copyByteArray(byte[] src, Item it)
    {
        // Returns an empty array for a null item or a zero length; otherwise it copies exactly the
        // content bytes, and arraycopy throws if offset plus length runs past src.
        if (it == null || it.length == 0)
        {
            return new byte[0];
        }
        byte[] des = new byte[it.length];
        System.arraycopy(src, it.offset, des, 0, it.length);
        return des;
    }

    /**
     * 获取Item对应里面的字节数组，不包括Tag和长度Length
     * @param src byte[]
     * @param it Item
     * @return 不包括Tag和长度Length的byte[]
     */
    public static byte[] getItemData(byte[] src, Item it)
    {
        // Same copy as copyByteArray, but only null is special-cased; a zero length still yields
        // an empty array through the normal path.
        if (it == null)
        {
            return new byte[0];
        }
        byte[] des = new byte[it.length];
        System.arraycopy(src, it.offset, des, 0, it.length);
        return des;
    }

    /**
     * 获取Item对应里面的字节数组，包括Tag和长度Length
     * @param src byte[]
     * @param it Item
     * @return byte[]
     */
    public static byte[] getItemDataAndTag(byte[] src, Item it)
    {
        if (it == null)
        {
            return new byte[0];
        }
        // The header is taken to sit directly before offset, tagsize bytes long, as computeOffset
        // reports it; for a header with a leading 0x00 byte, that byte is not included.
        byte[] des = new byte[it.length + it.tagsize];
        System.arraycopy(src, it.offset - it.tagsize, des, 0,
                         it.length + it.tagsize);
        return des;
    }

    /**
     * 根据长度获取DER编码的长度值
     * @param length 需要进行DER编码的长度值
     * @return DER编码后此数据的字符串ArryList
     */
    public static ArrayList getLengthDer(int length)
    {
        // Builds the DER length header as decimal strings, one per byte. Up to 127 it is the
        // single value. Above that, size counts the significant bytes of length, the first entry
        // is size ORed with 0x80, and the rest are length shifted right in steps of eight, most
        // significant first. For 200 this gives "129", "200".
        ArrayList lengthList = new ArrayList();
        if (length > 127)
        {
            int size = 1;
            int val = length;

            while ( (val >>>= 8) != 0)
            {
                size++;
            }

            lengthList.add(String.valueOf(size | 0x80));

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                lengthList.add(String.valueOf(length >> i));
            }
        }
        else
        {
            lengthList.add(String.valueOf(length));
        }
        return lengthList;
    }

    /**
     * 对数据进行DER编码并将设定长度添加到此数据前
     * @param der 待加入长度的数据
     * @param length 指定加入的长度
     * @return byte[] 加入长度后的DER数据
     */
    public static byte[] encapDerAddLen(byte[] der, int length)
    {
        // Swaps the length header of der for one encoding length, keeping the first tag byte and
        // all bytes after the old header. A length of zero or less returns der itself; a null or
        // empty der returns null.
        byte encapDer[] = null;
        if (length <= 0)
        {
            return der;
        }

        if (der == null)
        {
            return encapDer;
        }
        else
        {
            if (der.length > 0)
            {
                // 原始数据的标识
                byte tag = der[0];
                // 原始数据的长度值
                int contentLen = 0;
                // 加入数据的长度字节
                byte addLenByte[] = null;
                int lengthLenFlag;

                // der must hold at least two bytes here; the second byte decides whether the old
                // header has extra length bytes.
                byte lenTag = der[1];
                lengthLenFlag = lenTag & 0x80; // 原长度值为多字节格式
                // 原长度值为多字节格式
                if (lengthLenFlag > 0)
                {
                    // 原数据的长度值长度
                    int lengthLen = lenTag & 0x0f;
                    // 获取原数据的长度值
                    byte[] lenActByte = new byte[lengthLen];
                    System.arraycopy(der, 2, lenActByte, 0, lengthLen);
                    // contentLen comes from the array size minus the header, not from the old
                    // length value.
                    contentLen = der.length - lengthLen - 2;

                }
                else // 原长度值为单字节格式
                {
                    contentLen = der.length - 2;
                }

                if (length > 127) // 长度值为多字节格式
                {
                    // ByteUtil.int2bytes is used as four bytes, most significant first: a first
                    // nonzero byte at index i means 4 - i significant bytes.
                    byte addActLenByte[] = ByteUtil.int2bytes(length);
                    int addLenByteLen = 0;
                    for (int i = 0, len = addActLenByte.length; i < len; i++)
                    {
                        if (addActLenByte[i] != 0)
                        {
                            addLenByteLen = 4 - i;
                            break;
                        }
                    }

                    // The new header is 0x80 ORed with the byte count, then those significant
                    // bytes. Example: der 04 03 aa bb cc with length 200 gives 04 81 C8 aa bb cc.
                    addLenByte = new byte[addLenByteLen + 1];
                    addLenByte[0] = (byte) (0x80 |
                                            (0x0f & ByteUtil.int2bytes(addLenByteLen)[3]));
                    System.arraycopy(ByteUtil.int2bytes(length),
                                     4 - addLenByteLen, addLenByte, 1,
                                     addLenByteLen);
                }
                else // 长度值为单字节
                {
                    addLenByte = new byte[1];
                    // With no content the header is a zero length, whatever length was asked for.
                    if (contentLen == 0)
                    {
                        addLenByte[0] = 0;
                    }
                    else
                    {
                        addLenByte[0] = ByteUtil.int2bytes(length)[3];
                    }
                }

                // The content is taken from the end of der, so its contentLen trailing bytes are
                // copied after the new header.
                byte[] content = new byte[contentLen];
                System.arraycopy(der, der.length - contentLen, content, 0,
                                 contentLen);
                encapDer = new byte[1 + addLenByte.length + content.length];
                encapDer[0] = tag;
                System.arraycopy(addLenByte, 0, encapDer, 1, addLenByte.length);
                System.arraycopy(content, 0, encapDer, 1 + addLenByte.length,
                                 content.length);
            }
        }
        return encapDer;
    }

    /**
     * Encode the length to der encode format
     * @param length int
     * @return byte[]
     */
    public static byte[] getDerLength(int length)
    {
        // Same layout as getLengthDer but as bytes: 300 needs two bytes, giving 0x82 0x01 0x2C.
        // The loop writes to index size - i/8, so the most significant byte lands at index 1.
        byte lenByte[] = null;
        if (length > 127)
        {
            int size = 1;
            int val = length;

            while ( (val >>>= 8) != 0)
            {
                size++;
            }

            lenByte = new byte[size + 1];
            lenByte[0] = (byte) (size | 0x80);

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                lenByte[size - (i / 8)] = (byte) (length >> i);
            }
            return lenByte;
        }
        else
        {
            lenByte = new byte[1];
            // Lengths up to 127, and any negative value, become a single short-form byte.
            lenByte[0] = (byte) (length);
            return lenByte;
        }
    }

    /**
     * Encode the length to der encode format
     * for length > 4G byte
     * @param length long
     * @return byte[]
     */
    public static byte[] getDerLength(long length)
    {
        // Long variant: size can reach eight, and the >>>= on a long counts significant bytes the
        // same way.
        byte lenByte[] = null;
        if (length > 127)
        {
            int size = 1;
            long val = length;

            while ( (val >>>= 8) != 0)
            {
                size++;
            }

            lenByte = new byte[size + 1];
            lenByte[0] = (byte) (size | 0x80);

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                lenByte[size - (i / 8)] = (byte) (length >> i);
            }
            return lenByte;
        }
        else
        {
            lenByte = new byte[1];
            lenByte[0] = (byte) (length);
            return lenByte;
        }
    }

    public static byte[] writeDERObjToBytes(DEREncodable der) throws IOException
    {
        // Serialises der fully into memory and returns those bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(bos);
        dos.writeObject(der);
        byte[] bDerObj = bos.toByteArray();
        bos.close();
        return bDerObj;
    }

    /**
     * Same as getDerObject: only the first object in bDER is read.
     */
    public static DERObject writeBytesToDERObj(byte[] bDER) throws IOException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bDER);
        ASN1InputStream dis = new ASN1InputStream(bis);
        DERObject derObj = null;
        derObj = dis.readObject();

        return derObj;
    }
}
