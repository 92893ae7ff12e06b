/*
 * Reads an InputStream one bit at a time, most significant bit first, buffering a single byte.
 * read(int) builds an unsigned value from that many consecutive bits.
 */
package inet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

//	-----------------------------------------------------------------
//	class BitReader
//	-----------------------------------------------------------------
public class BitReader
{
  private InputStream in;
  private byte currentByte;
  private byte bitPosition;
  //-----------------------------------------------------------------
  public BitReader(InputStream in)
  {
    // Starting at 8 makes the first read load a byte.
    this.bitPosition = 8;
    this.in = in;
  }
  //-----------------------------------------------------------------
  public boolean read() throws IOException, EOFException
  {
    if (this.bitPosition == 8)
    {
      int data = in.read();
      if (data == -1)
        throw new EOFException();
      this.currentByte = (byte)data;
      this.bitPosition = 0;
    }

    // Position 0 tests mask 0x80. The post-increment reaches 8 after the eighth bit, so the next
    // call loads a new byte.
    return (this.currentByte &
           (1 << (7-this.bitPosition++))) != 0;
  }
  //-----------------------------------------------------------------
  public int read(int count) throws IOException, EOFException
  {
    int result = 0;
    // The first bit read becomes the highest bit, so bits 1, 0, 1 with count 3 give 5. A count of
    // 0 returns 0 and reads nothing.
    for (int i = count-1; i >= 0; i--)
    {
      if (this.read())
        result |= (1 << i);
    }
    return result;
  }
}
