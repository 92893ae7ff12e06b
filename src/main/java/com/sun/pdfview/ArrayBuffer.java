/*
 * Adapts a java.nio ByteBuffer over a byte array to IDataBuffer by passing each call on to the
 * wrapped buffer. Position, limit, mark and the default big-endian byte order therefore follow
 * ByteBuffer rules. Instances come from wrap and allocate, and from duplicate and slice, which
 * wrap a derived ByteBuffer. That derived buffer shares the same bytes but keeps its own position,
 * limit and mark. Methods that change state return this so that calls can be chained.
 */
package com.sun.pdfview;

import java.nio.ByteBuffer;

public class ArrayBuffer implements IDataBuffer {

	private ByteBuffer buffer;

	private ArrayBuffer(byte[] array) {

		buffer = ByteBuffer.wrap(array);

	}

	private ArrayBuffer(byte[] array, int arrayOffset, int maxBytes) {

		buffer = ByteBuffer.wrap(array, arrayOffset, maxBytes);
	}

	private ArrayBuffer(ByteBuffer wrap) {
		buffer = wrap;
	}

	/**
	 * Position starts at arrayOffset and limit at arrayOffset + maxBytes, while capacity is the
	 * whole array; for a 10-byte array, offset 2 and maxBytes 5, position is 2 and limit is 7.
	 */
	public static IDataBuffer wrap(byte[] array, int arrayOffset, int maxBytes) {
		return new ArrayBuffer(array, arrayOffset, maxBytes);
	}

	public static IDataBuffer wrap(byte[] array) {
		return new ArrayBuffer(array);
	}


	/**
	 * The new array is zero-filled, with position 0 and limit equal to bufferSize.
	 */
	public static IDataBuffer allocate(int bufferSize) {

		return new ArrayBuffer(new byte[bufferSize]);
	}

	/**
	 * @see IDataBuffer#rewind()
	 */
	public final IDataBuffer rewind() {
		buffer.rewind();


		return this;
	}

	/**
	 * @see java.nio.Buffer#remaining()
	 */
	public final int remaining() {
		return buffer.remaining();
	}

	/**
	 * @see IDataBuffer#position()
	 */
	public final int position() {
		return buffer.position();
	}

	/**
	 * @see IDataBuffer#position(int)
	 * @param newPosition
	 */
	public final IDataBuffer position(int newPosition) {
		buffer.position(newPosition);
		return this;
	}

	/**
	 * @see IDataBuffer#get(byte[])
	 * @param bytes Ein Byte-Array, in dem die Daten hineingeschrieben werden.
	 */
	public IDataBuffer get(byte[] bytes) {
		buffer.get(bytes);
		return this;
	}

	/**
	 * @see IDataBuffer#limit()
	 */
	public final int limit() {
		return buffer.limit();
	}

	public byte get() {
		return buffer.get();
	}

	/**
	 * Absolute read that leaves the position unchanged; bytePosition must be below limit.
	 */
	public byte get(int bytePosition) {

		return buffer.get(bytePosition);
	}

	/**
	 * @see IDataBuffer#limit(int)
	 * @param limit
	 */
	public final IDataBuffer limit(int limit) {
		buffer.limit(limit);
		return this;
	}

	/**
	 * Content is shared, so bytes written by put through one buffer are seen through the other.
	 */
	public IDataBuffer duplicate(){
		return new ArrayBuffer(buffer.duplicate());
	}

	public short getShort() {
		return buffer.getShort();
	}

	/**
	 * Returns the capacity of the buffer.
	 */
	public final int capacity() {
		return buffer.capacity();
	}

	/**
	 * @see IDataBuffer#mark()
	 */
	public final IDataBuffer mark() {

		buffer.mark();

		return this;

	}

	/**
	 * @see IDataBuffer#reset()
	 */
	public final IDataBuffer reset() {
		buffer.reset();
		return this;
	}

	/**
	 * Index 0 of the slice is the current position of this buffer; slicing at position 4 of a
	 * plain wrap gives arrayOffset 4.
	 */
	public ArrayBuffer slice(){
		return new ArrayBuffer(buffer.slice());
	}

	public int getInt() {
		return buffer.getInt();
	}

	public long getLong() {
		return buffer.getLong();
	}

	public final boolean hasRemaining() {
		return  buffer.hasRemaining();
	}

	public final byte[] array() {
		return buffer.array();
	}

	public final int arrayOffset() {
		return buffer.arrayOffset();
	}

	/**
	 * Reported as true without asking the wrapped buffer, since the factories wrap byte arrays.
	 */
	public final boolean hasArray() {
		return true;
	}

	public final IDataBuffer flip() {
		buffer.flip();
		return this;
	}

	public IDataBuffer put(byte[] bytes) {
		buffer.put(bytes);
		return this;
	}

	public char getChar(int index) {
		return buffer.getChar(index);
	}

	/**
	 * Returns the live buffer, so moving its position also moves this wrapper.
	 */
	public ByteBuffer getInternalBuffer() {
		return buffer;
	}

	public char getChar() {
		return buffer.getChar();
	}

	/**
	 * After the reference is dropped, any further call throws NullPointerException.
	 */
	public void close() {
		buffer = null;
	}
}
