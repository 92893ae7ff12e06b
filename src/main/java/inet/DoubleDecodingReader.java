/*
 * Decodes doubles packed as nbits-bit unsigned integers taken from a BitReader. Code 0 maps to
 * dmin and the all-ones code maps to dmax, with linear steps in between.
 */
package inet;

import java.io.IOException;

public class DoubleDecodingReader
{
  private double min;
  private int bits;
  private double factor;
  private BitReader bitReader;
//-----------------------------------------------------------------
  public DoubleDecodingReader(double dmin, double dmax,
              int nbits, BitReader fromReader)
  {
    this.min = dmin;
    this.bits = nbits;
    this.bitReader = fromReader;
    // With dmin 0, dmax 10 and nbits 2, factor is 10/3, so code 3 gives 10. Using 1L keeps nbits
    // 32 correct, since the int shift 1 << 32 yields 1.
    this.factor = (dmax - dmin) / ((1L << nbits)-1);
  }
//-----------------------------------------------------------------
  public double read() throws IOException
  {
    int ival = this.bitReader.read(this.bits);
    // Read as unsigned, so 32-bit values at or above 2^31 stay positive.
    return this.min + this.factor * (ival & 0xFFFFFFFFL);
  }
//-----------------------------------------------------------------
}
