/*
 * Reads the inside of a ContentInfo SEQUENCE, noting whether its content-type OID marks timestamp
 * content and recording the explicit content region, if any, for later parsing.
 */
package org.fenvavia.jce.fastparser.timestamp;

import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.Item;

public class TimeStampContentInfo {
	private boolean isTimeStampContent = false;
	private Item content = new Item();

	public TimeStampContentInfo(byte[] input, Item it) {
		parse(input, it.offset, it.length);
	}

	public TimeStampContentInfo(byte[] input, int offset, int length) {
		parse(input, offset, length);
	}

	/**
	 * Offset must point at the content-type OID inside the SEQUENCE; length bounds the search.
	 * Without explicit content, content stays an empty Item.
	 */
	public void parse(byte[] input, int offset, int length) {
		int position = 0;
		Item tmpitem = new Item();

		if (DerUtil.debug) {
			System.out.println("Entering ContentInfo parsing @ (" + offset + "," + length + ")");
		}
		DerUtil.computeOffset(input, tmpitem, offset, position);
		position = tmpitem.offset;

		isTimeStampContent = DerUtil.isTimeStampContent(input, position + offset);

		position += tmpitem.length;
		// Stops at the region or array end; the tag needs bits 0x80 and 0x20, e.g. 0xA0 & 0xA0 =
		// 160 passes.
		if ((position >= length) || (position + offset > input.length - 1) || ((input[(position + offset)] & 0xA0) != 160)) {
			if (DerUtil.debug) {
				System.out.println("No Explicit !\nposition=" + position + ",offset=" + offset + ",length=" + length);
			}
		} else {
			if (DerUtil.debug) {
				System.out.println("position=" + position + ",offset=" + offset + ",length=" + length);
			}
			DerUtil.computeOffset(input, tmpitem, offset, position);
			// Shifts the relative offset by the base so content is absolute.
			tmpitem.offset += offset;
			this.content = new Item(tmpitem);
			if (DerUtil.debug) {
				System.out.println("Content is " + this.content);
			}
		}
	}

	public boolean isTimeStampContent() {
		return isTimeStampContent;
	}

	public final Item getContent() {
		return this.content;
	}
}
