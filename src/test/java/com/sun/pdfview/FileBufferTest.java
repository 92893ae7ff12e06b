package com.sun.pdfview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a file larger than the buffer's 1 MiB window, so the window slides back and forth.
 */
public class FileBufferTest {

	private static final int WINDOW = 1024 * 1024;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsLargeFileThroughSlidingWindow() throws IOException {
		// This is 300000 bytes more than one window, so reads must cross window boundaries. The
		// fixed seed makes a failing byte reproducible.
		byte[] data = new byte[WINDOW + 300000];
		new Random(7).nextBytes(data);
		File file = folder.newFile("data.bin");
		Files.write(file.toPath(), data);
		ByteBuffer expected = ByteBuffer.wrap(data);

		FileBuffer buffer = new FileBuffer(file);
		try {
			assertEquals(data.length, buffer.capacity());
			assertEquals(data.length, buffer.remaining());
			// the window starts at the end of the file: reading from 0 slides it back, then on
			for (int i = 0; i < data.length; i++) {
				if (buffer.get() != data[i]) {
					fail("byte " + i);
				}
			}
			assertFalse(buffer.hasRemaining());

			buffer.position(0);
			assertEquals(expected.getInt(0), buffer.getInt());
			// values that straddle the end of the window
			buffer.position(WINDOW - 2);
			assertEquals(expected.getInt(WINDOW - 2), buffer.getInt());
			assertEquals(expected.getShort(WINDOW + 2), buffer.getShort());
			assertEquals(WINDOW + 4, buffer.position());
			// absolute reads leave the position alone
			assertEquals(data[3], buffer.get(3));
			assertEquals(data[data.length - 1], buffer.get(data.length - 1));
			assertEquals(WINDOW + 4, buffer.position());

			byte[] bytes = new byte[100];
			buffer.position(50).mark();
			buffer.get(bytes);
			assertArrayEquals(Arrays.copyOfRange(data, 50, 150), bytes);
			assertEquals(50, buffer.reset().position());
			// longer than the window: read straight from the file
			byte[] big = new byte[WINDOW + 10];
			// The read starts at the reset position 50 and ends at 50 + WINDOW + 10.
			buffer.get(big);
			assertArrayEquals(Arrays.copyOfRange(data, 50, WINDOW + 60), big);

			buffer.position(1000);
			IDataBuffer slice = buffer.slice();
			assertEquals(0, slice.position());
			// The slice starts at position 1000, so its capacity is the rest of the file and its
			// index 0 is byte 1000.
			assertEquals(data.length - 1000, slice.capacity());
			assertEquals(data[1000], slice.get());
			assertEquals(data[1000 + WINDOW], slice.get(WINDOW));

			IDataBuffer copy = buffer.duplicate();
			copy.position(WINDOW + 7);
			assertEquals(data[WINDOW + 7], copy.get());
			// The duplicate has its own position, so moving it leaves this buffer at 1000.
			assertEquals(data[1000], buffer.get());

			buffer.limit(10);
			// Lowering the limit below the position (1001) pulls the position down to the limit,
			// as in java.nio buffers.
			assertEquals(10, buffer.position());
			assertEquals(0, buffer.remaining());
			try {
				buffer.position(11);
				fail("position past the limit");
			}
			catch (IllegalArgumentException expectedError) {
				assertEquals(10, buffer.position());
			}
		}
		finally {
			buffer.close();
		}
	}
}
