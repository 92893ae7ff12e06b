package com.sun.pdfview;

/**
 * Random-access view on bytes with the position, limit and mark rules of java.nio.Buffer.
 * {@link ArrayBuffer} holds the bytes in memory, {@link FileBuffer} reads them from a file.
 */
public interface IDataBuffer {

	/**
	 * Sets the position to 0 and drops the mark.
	 */
	IDataBuffer rewind();

	/**
	 * limit minus position; 0 when nothing is left to read.
	 */
	int remaining();

	int position();

	IDataBuffer position(int newPosition);

	/**
	 * Fills the whole array from the current position and moves the position past it.
	 */
	IDataBuffer get(byte[] bytes);

	int limit();

	IDataBuffer limit(int limit);

	byte get();

	/**
	 * Absolute read; the position is left alone.
	 */
	byte get(int bytePosition);

	/**
	 * Shares the bytes, with its own position, limit and mark.
	 */
	IDataBuffer duplicate();

	short getShort();

	int capacity();

	IDataBuffer mark();

	/**
	 * Moves the position back to the mark set by mark().
	 */
	IDataBuffer reset();

	/**
	 * The bytes from the position to the limit, as a buffer starting at 0.
	 */
	IDataBuffer slice();

	int getInt();

	long getLong();

	boolean hasRemaining();

	/**
	 * Only meaningful when hasArray() returns true.
	 */
	byte[] array();

	int arrayOffset();

	boolean hasArray();

	/**
	 * Limit becomes the position, the position becomes 0, and the mark is dropped.
	 */
	IDataBuffer flip();

	IDataBuffer put(byte[] bytes);

	char getChar(int index);

	char getChar();

	void close();
}
