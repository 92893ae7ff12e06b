/*
 * Decodes the page offset section of a linearized PDF's hint data from a byte array of packed
 * big-endian bit fields. parse reads a fixed header first, and its bit widths then drive the
 * per-page reads. Each item is read for every page in turn, and the reader moves to the next byte
 * boundary between items. One bitPosition cursor is shared by every read, so the order of calls in
 * parse must match the layout of the data.
 */
package inet;

public class PDFHintTable {

	private static final int BIT_SITE_32 = 32;
	private static final int BIT_SITE_16 = 16;

	/**
	 * Header values; each bitCountFor field gives the width of the matching per-page item read
	 * later.
	 */
	int minObjectCount;
	int firstPageObjLoc;
	int bitCountForObjectCount;
	int minPageLength;
	int bitCountForPageLength;
	int minContentOffset;
	int bitCountForContentOffset;
	int minContentLength;
	int bitCountForContentLength;
	int bitCountForSharedObjNumbers;
	int bitCountForSharedObjID;
	int bitCountForNumerator;
	private int denomerator;

	private int pageCount;
	private byte[] data;
	/**
	 * Next bit to read, counted from the first bit of data; it only moves forward.
	 */
	private int bitPosition;
	private int offsetS;
	private int offsetO;
	private int offsetI;
	private int offsetL;
	private int offsetC;

	PageParams[] pageParams;

	/**
	 * Only stores its inputs; nothing is decoded until parse is called.
	 */
	public PDFHintTable(final byte[] data, int pageCount, int offsetS, int offsetO, int offsetI, int offsetL, int offsetC) {
		this.data = data;
		this.pageCount = pageCount;
		this.offsetS = offsetS;
		this.offsetO = offsetO;
		this.offsetI = offsetI;
		this.offsetL = offsetL;
		this.offsetC = offsetC;
	}

	public void parse() {
		parsePageOffsetHeader();
		parsePageOffsetHintTableEntries();
		parseSharedObjectTableHeader();
	}

	private void parsePageOffsetHeader() {
		minObjectCount = readInt(BIT_SITE_32);
		firstPageObjLoc = readInt(BIT_SITE_32);

		bitCountForObjectCount = readInt(BIT_SITE_16);

		minPageLength = readInt(BIT_SITE_32);
		bitCountForPageLength = readInt(BIT_SITE_16);

		minContentOffset = readInt(BIT_SITE_32);
		bitCountForContentOffset = readInt(BIT_SITE_16);

		minContentLength = readInt(BIT_SITE_32);
		bitCountForContentLength = readInt(BIT_SITE_16);

		bitCountForSharedObjNumbers = readInt(BIT_SITE_16);
		bitCountForSharedObjID = readInt(BIT_SITE_16);
		bitCountForNumerator = readInt(BIT_SITE_16);
		denomerator = readInt(BIT_SITE_16);
	}

	/**
	 * Fills one PageParams per page; a width of 0 makes every value of that item 0 without
	 * consuming any bits.
	 */
	private void parsePageOffsetHintTableEntries() {
		pageParams = new PageParams[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pageParams[i] = new PageParams();
			pageParams[i].objCount = readInt(bitCountForObjectCount);
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			pageParams[i].pageLength = readInt(bitCountForPageLength);
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			pageParams[i].numberOfReferencedSharedObjects = readInt(bitCountForSharedObjNumbers);
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			// The count comes from the data, so it is bounded before the array is allocated.
			checkEntryCount(pageParams[i].numberOfReferencedSharedObjects, bitCountForSharedObjID);
			pageParams[i].sharedObjIndex = new int[pageParams[i].numberOfReferencedSharedObjects];
			for (int j = 0; j < pageParams[i].numberOfReferencedSharedObjects; j++) {
				pageParams[i].sharedObjIndex[j] = readInt(bitCountForSharedObjID);
			}
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			pageParams[i].numerator = new int[pageParams[i].numberOfReferencedSharedObjects];
			for (int j = 0; j < pageParams[i].numberOfReferencedSharedObjects; j++) {
				pageParams[i].numerator[j] = readInt(bitCountForNumerator);
			}
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			pageParams[i].offsetOfContent = readInt(bitCountForContentOffset);
		}
		gotoByteBoundary();
		for (int i = 0; i < pageCount; i++) {
			pageParams[i].lenghOfContent = readInt(bitCountForContentLength);
		}
	}

	private void parseSharedObjectTableHeader() {

	}

	/**
	 * Rejects a negative count, or one whose entries would need more bits than remain: with 80
	 * bits of data and bitPosition 40, five 8-bit entries fit but six do not. Zero-width entries
	 * still count as one bit each, and long arithmetic keeps the product from overflowing.
	 */
	private void checkEntryCount(int count, int bitCount) {
		long available = (long) data.length * 8 - bitPosition;
		if (count < 0 || (long) count * Math.max(bitCount, 1) > available) {
			throw new IllegalStateException("invalid entry count in hint table: " + count);
		}
	}

	// reads a big-endian bit field, walking backwards from its last bit
	private int readInt(int bitCount) {
		// Moves the cursor past the whole field first, then reads one bit at a time from the
		// field's last bit, filling the result from the lowest bit up. For 12 bits at position 0,
		// it starts at bit 4 of byte 1 and ends at bit 7 of byte 0.
		if (bitCount < 0 || bitCount > BIT_SITE_32) {
			throw new IllegalStateException("invalid bit count in hint table: " + bitCount);
		}
		if (bitCount == 0) {
			return 0;
		}
		if ((long) bitPosition + bitCount > (long) data.length * 8) {
			throw new IllegalStateException("hint table is truncated");
		}
		bitPosition += bitCount;
		int byteNumber = (bitPosition - 1) / 8;
		int bitNumber = 7 - (bitPosition - 1) % 8;
		int result = 0;
		int toShetLeft = 0;
		byte b = data[byteNumber];
		for (int i = 0; i < bitCount; i++) {
			if (bitNumber == 8) {
				bitNumber = 0;
				b = data[--byteNumber];
			}
			int bitValue = (b >> bitNumber) & 0x01;
			result = result | (bitValue << toShetLeft);
			toShetLeft++;
			bitNumber++;
		}
		return result;
	}

	/**
	 * Rounds the cursor up to a multiple of 8, so bit 13 becomes 16; a cursor already on a
	 * boundary stays put.
	 */
	private void gotoByteBoundary() {
		if (bitPosition % 8 != 0) {
			bitPosition = (bitPosition / 8 + 1) * 8;
		}
	}

	/**
	 * Values decoded for one page; sharedObjIndex and numerator have one entry per referenced
	 * shared object.
	 */
	class PageParams {

		private int firstObjId;
		private int objCount;
		private int pageLength;
		private int numberOfReferencedSharedObjects;
		private int[] sharedObjIndex;
		private int[] numerator;
		private int offsetOfContent;
		private int lenghOfContent;

	}

}
