package com.sun.pdfview;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;

/**
 * Read-only IDataBuffer over a file, following java.nio.Buffer's position, limit and mark rules.
 * Bytes come through a shared FileInfo window instead of being loaded whole.
 */
public class FileBuffer implements IDataBuffer {


	/**
	 * Size of the in-memory window. A bulk read longer than this bypasses it.
	 */
	private static final int DEFAULT_BLOCK_SIZE = 1024 * 1024;

	/** The current position */
	private int position;
	/** The mark */
	private int mark;
	/** The limit */
	private int limit;
	/** The capacity */
	private int capacity;
	/** The offset into the file */
	private int offset = 0;
	/** The FileInfo-Object */
	private FileInfo fileInfo;


	/**
	 * Öffnet die angegebene Datei zum Lesen
	 * @param file
	 * @throws IOException
	 */
	public FileBuffer(File file) throws IOException {

		fileInfo = new FileInfo(new RandomAccessFile(file, "r"), DEFAULT_BLOCK_SIZE);

		// -1 means no mark is set, and reset() throws until mark() is called.
		mark = -1;

		limit = (int) file.length();
		capacity = (int) file.length();

	}

	/**
	 * Konstruktor für einen Slice eines FileBuffers
	 * @param position
	 * @param mark
	 * @param limit
	 * @param capacity
	 * @param offset
	 * @param fi
	 */
	private FileBuffer(int position, int mark, int limit, int capacity, int offset, FileInfo fi) {
		super();
		this.position = position;
		this.mark = mark;
		this.limit = limit;
		this.capacity = capacity;
		this.fileInfo = fi;
		this.offset = offset;
	}


	/**
	 * @see IDataBuffer#rewind()
	 */
	public final IDataBuffer rewind() {
		position = 0;
		mark = -1;

		return this;
	}

	/**
	 * @see java.nio.Buffer#remaining()
	 */
	public final int remaining() {
		return this.limit - this.position;
	}

	/**
	 * @see IDataBuffer#position()
	 */
	public final int position() {
		return position;
	}

	/**
	 * @see IDataBuffer#position(int)
	 * @param newPosition
	 */
	public final IDataBuffer position(int newPosition) {
		if (newPosition > limit || newPosition < 0) {
			throw new IllegalArgumentException();
		}

		this.position = newPosition;
		// As in java.nio, a mark beyond the new position is dropped.
		if (this.mark > this.position) this.mark = -1;
		return this;
	}

	/**
	 * @see IDataBuffer#get(byte[])
	 * @param bytes
	 */
	public IDataBuffer get(byte[] bytes) {

		if (remaining() < bytes.length) throw new BufferUnderflowException();
		// fileInfo.get is absolute, and position moves only after the copy.
		fileInfo.get(offset +  this.position, bytes);

		position += bytes.length;

		return this;
	}

	/**
	 * @see IDataBuffer#limit()
	 */
	public final int limit() {
		return limit;
	}

	public byte get() {
		if (remaining() < 1) throw new BufferUnderflowException();
		return fileInfo.get(offset + position++);
	}

	/**
	 * Absolute read relative to offset. It leaves position alone and never shifts the window.
	 */
	public byte get(int bytePosition) {
		return fileInfo.getNoSeek(offset + bytePosition);
	}

	/**
	 * @see IDataBuffer#limit(int)
	 * @param limit
	 */
	public final IDataBuffer limit(int limit) {
		if (limit > capacity || limit < 0) throw new IllegalArgumentException();
		this.limit = limit;
		if (position > this.limit) position = this.limit;
		if (mark > this.limit) mark = -1;
		return this;
	}

	/**
	 * @see IDataBuffer#duplicate()
	 */
	public IDataBuffer duplicate(){
		// Shares fileInfo, so reads and close() affect all duplicates and slices.
		return new FileBuffer(position, mark, limit, capacity, offset, fileInfo);
	}

	public short getShort() {
		if (remaining() < 2) throw new BufferUnderflowException();

		short value = fileInfo.getShort(offset + position);

		position += 2;

		return value;
	}

	/**
	 * Returns the capacity of the buffer.
	 */
	public final int capacity() {
		return capacity;
	}

	/**
	 * @see IDataBuffer#mark()
	 */
	public final IDataBuffer mark() {

		this.mark = this.position;

		return this;

	}

	/**
	 * @see IDataBuffer#reset()
	 */
	public final IDataBuffer reset() {
		int m = mark;
		if (m < 0) throw new IllegalStateException("Invalid mark: " + m);
		this.position = m;
		return this;
	}

	/**
	 * @see IDataBuffer#slice()
	 */
	public FileBuffer slice(){
		// Example: offset 0, position 100, limit 500, capacity 1000 gives offset 100, limit 400,
		// capacity 900, position 0.
		return new FileBuffer(0, -1, limit - position,
				capacity - position, offset + position, fileInfo);
	}

	/**
	 * @see IDataBuffer#getInt()
	 */
	public int getInt() {
		if (remaining() < 4) throw new BufferUnderflowException();

		int value = fileInfo.getInt(offset + position);

		position += 4;

		return value;
	}

	/**
	 * @see IDataBuffer#getLong()
	 */
	public long getLong() {
		if (remaining() < 8) throw new BufferUnderflowException();

		long value = fileInfo.getLong(offset + position);

		position += 8;

		return value;
	}

	/**
	 * @see IDataBuffer#hasRemaining()
	 */
	public final boolean hasRemaining() {
		return this.position < this.limit;
	}

	/**
	 * @see IDataBuffer#array()
	 */
	public final byte[] array() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IDataBuffer#arrayOffset()
	 */
	public final int arrayOffset() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IDataBuffer#hasArray()
	 */
	public final boolean hasArray() {
		return false;
	}

	/**
	 * @see IDataBuffer#flip()
	 */
	public final IDataBuffer flip() {

		this.limit = this.position;
		this.position = 0;
		mark = -1;
		return this;
	}

	/**
	 * @see IDataBuffer#put(byte[])
	 * @param bytes
	 */
	public IDataBuffer put(byte[] bytes) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IDataBuffer#getChar(int)
	 * @param index
	 */
	public char getChar(int index) {
		return fileInfo.getCharNoSeek(offset + index);
	}

	/**
	 * @see IDataBuffer#getChar()
	 */
	public char getChar() {
		if (remaining() < 2) throw new BufferUnderflowException();
		char c = fileInfo.getChar(offset + this.position);
		this.position += 2;
		return c;
	}

	/**
	 * @see IDataBuffer#close()
	 */
	public void close() {
		try {
			// Closes the file shared by every duplicate and slice of this buffer.
			fileInfo.raf.close();
			fileInfo.buffer = null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Caches one block of the file: buffer[0] holds file byte bufferOffset, up to bufferEnd - 1.
	 * filePosition tracks the RandomAccessFile pointer so internalSeek can skip redundant seeks.
	 * Methods are synchronized because duplicates and slices share this object. Multi-byte values
	 * are read big-endian, the first byte highest, as java.nio buffers and RandomAccessFile read them.
	 */
	private static class FileInfo {



		// Current state.
		private RandomAccessFile raf;

		private int filePosition;
		private int bufferOffset;
		private int bufferEnd;
		private byte[] buffer;
		private int upperLimit;


		public FileInfo(RandomAccessFile raf, int bufferSize) throws IOException {
			this.raf = raf;

			upperLimit = (int) raf.length();

			buffer = new byte[bufferSize];

			// Preloads the last block, or the whole file when it is shorter, so reads near the end
			// of the file start out buffered.
			if (raf.length() < buffer.length) {
				readToBuffer(0, 0, Math.min((int) raf.length(), buffer.length));
			} else {
				readToBuffer((int) raf.length() - buffer.length, 0, buffer.length);
			}
		}


		private boolean access(int position, int length) {

			// The caller must then read straight from the file.
			if (length > buffer.length) return false;


			if (position >= bufferOffset && position + length <= bufferEnd) {
				return true;
			}

			// Window slides forward. Example with block size 100, window 50..149 and position 100:
			// bytes 100..149 move to the front, file bytes from 150 fill the rest, and the window
			// becomes 100..199.
			if (position > bufferOffset && position < bufferEnd) {

				int keptByteCount = bufferEnd - position;
				System.arraycopy(buffer, position - bufferOffset,
						buffer, 0, keptByteCount);

				readToBuffer(position + keptByteCount,
						keptByteCount, buffer.length - keptByteCount);

				return true;
			}

			// Window slides back. With the same window and position 20: bytes 50..119 move to
			// buffer[30..99], file bytes 20..49 fill the front, and the window becomes 20..119.
			if (position + buffer.length > bufferOffset && position + buffer.length < bufferEnd) {

				int keptByteCount = position + buffer.length - bufferOffset;
				System.arraycopy(buffer, 0,
						buffer, buffer.length - keptByteCount, keptByteCount);

				readToBuffer(position,
						0, buffer.length - keptByteCount);

				return true;
			}

			// No overlap, so the whole block is reloaded starting at position.
			readToBuffer(position, 0, buffer.length);
			return true;
		}

		private void readToBuffer(int inFilePosition, int startOffset, int maxBytes) {


			try {
				internalSeek(inFilePosition);
				int readBytes = raf.read(buffer, startOffset, maxBytes);
				// With startOffset > 0 the front of buffer holds kept bytes, so the window starts
				// startOffset bytes before inFilePosition.
				bufferOffset = inFilePosition - startOffset;
				// Clamped to the file length, so the window never claims bytes past end of file.
				bufferEnd = Math.min(upperLimit, bufferOffset + buffer.length);
				filePosition = inFilePosition + readBytes;

			} catch (IOException e) {
				throw new IllegalStateException(e);
			}



		}

		private void internalSeek(int targetPos) throws IOException {
			if (targetPos != filePosition) {
				raf.seek(targetPos);
				filePosition = targetPos;

			}
		}

		public synchronized byte getNoSeek(int i) {
			if (i < bufferOffset || i >= bufferEnd) {
				try {
					raf.seek(i);

					// Keeps filePosition in step with the file pointer after readByte.
					filePosition = i + 1;

					return raf.readByte();

				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			return buffer[i - bufferOffset];


		}

		/**
		 * Returns the char at the specified absolute position - without a seek operation (optimized for
		 * lookup operations).<br>
		 *
		 * @param i
		 *            - Byte offset in the file
		 * @return char
		 */
		public synchronized char getCharNoSeek(int i) {

			// A char straddling bufferEnd is also read from the file. RandomAccessFile.readChar
			// reads big-endian, as the buffer reads below do.
			if (i < bufferOffset || i+1 >= bufferEnd) {
				try {



					raf.seek(i);

					filePosition = i + 2;

					return raf.readChar();
				}
				catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}


			return getCharFromBuffer(i);

		}

		private char getCharFromBuffer(int i) {
			int index = i - bufferOffset;


			return (char)((buffer[index] << 8) + (buffer[index+1] & 0xff));


		}




		public synchronized byte get(int i) {
			access(i, 1);
			// access(i, 1) has already placed i inside the window.
			return buffer[i++ - bufferOffset];



		}

		public synchronized char getChar(int i) {
			access(i, 2);

			int index = i - bufferOffset;

			return (char)((buffer[index] << 8) + (buffer[index+1] & 0xff));
		}

		public synchronized short getShort(int i) {
			access(i, 2);

			int index = i - bufferOffset;

			return (short)((buffer[index] << 8) + (buffer[index+1] & 0xff));
		}

		public synchronized int getInt(int i) {
			access(i, 4);

			int index = i - bufferOffset;

			return (buffer[index] << 24) +
					((buffer[index+1] & 0xff) << 16) +
					((buffer[index+2] & 0xff) << 8) +
					(buffer[index+3] & 0xff);
		}

		public synchronized long getLong(int i) {
			access(i, 8);

			int index = i - bufferOffset;

			return
					(((long) (buffer[index])) << 56) +
					(((long) (buffer[index + 1] & 0xff)) << 48) +
					(((long) (buffer[index + 2] & 0xff)) << 40) +
					(((long) (buffer[index + 3] & 0xff)) << 32) +
					(((long) (buffer[index+ 4] & 0xff)) << 24) +
					(((long) (buffer[index+ 5] & 0xff)) << 16) +
					(((long) (buffer[index + 6] & 0xff)) << 8) +
					(((long) (buffer[index + 7] & 0xff)));
		}

		public synchronized void get(int i, byte[] buf) {

			// False only when buf is longer than the block. The bytes are then read straight from
			// the file, and the window stays as it was.
			if (access(i, buf.length)) {
				System.arraycopy(this.buffer, i - bufferOffset, buf, 0, buf.length);
			} else {
				try {
					raf.seek(i);

					filePosition = i + raf.read(buf);

				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
