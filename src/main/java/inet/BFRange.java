/*
 * Holds one source-code range and writes a Unicode char array for each code of that range into a
 * PDFFontToUnicodeMap. A range carries either an explicit list with one array per code, or one
 * starting array whose last char is stepped up for each following code. writeRangeInArray uses the
 * list when it is set and falls back to the starting array otherwise.
 */
package inet;

import java.util.List;

import org.apache.log4j.Logger;

public class BFRange
{
  static final int ARRAY_TYPE = 1;
  static final int LIST_ARRAY_TYPE = 2;

  private int firstSrcCode;
  private int lastSrcCode;

  private char firstCodeData[];
  private List<char[]> rangeDataList;
  //------------------------------------------------------------------
  BFRange(int firstSrcCode, int lastSrcCode, char[] firstCodeData)
  {
    this.firstSrcCode = firstSrcCode;
    this.lastSrcCode = lastSrcCode;
    this.firstCodeData = firstCodeData;
  }
  //------------------------------------------------------------------
  BFRange(int firstSrcCode, int lastSrcCode, List<char[]> rangeDataList)
  {
    this.firstSrcCode = firstSrcCode;
    this.lastSrcCode = lastSrcCode;
    this.rangeDataList = rangeDataList;
  }
  //------------------------------------------------------------------
  int getFirstSrcCode()
  {
    return this.firstSrcCode;
  }
  //------------------------------------------------------------------
  char[] getFirstCodeData()
  {
    return this.firstCodeData;
  }
  //------------------------------------------------------------------
  void writeRangeInArray(PDFFontToUnicodeMap map)
  {
    // The range is inclusive at both ends, so first 0x20 and last 0x22 give 3 codes.
    int rangeSize = this.lastSrcCode - this.firstSrcCode + 1;
    if (this.rangeDataList != null)
    {
      int listSize = this.rangeDataList.size();
      // The list must hold exactly one array per code in the range.
      if (listSize != rangeSize)
        throw new IllegalStateException("invalid code array size");

      for (int i=0;i<listSize;i++)
      {
        char[] unicodeData = this.rangeDataList.get(i);
        map.addCharArray(this.firstSrcCode+i, unicodeData);
      }
    }
    else if (this.firstCodeData != null)
    {
      map.addCharArray(this.firstSrcCode, this.firstCodeData);
      int unicodeLength = this.firstCodeData.length;
      // Only the last char is offset by i, with no carry into earlier chars. For example, data
      // {0x41} for codes 5..7 maps 5 to 'A', 6 to 'B' and 7 to 'C'.
      for (int i=1;i<rangeSize;i++)
      {
        // A fresh array is built for each code, so map entries do not share storage with
        // firstCodeData.
        char[] charArray = new char[unicodeLength];
        for (int j=0;j<unicodeLength-1;j++)
          charArray[j]=this.firstCodeData[j];
        charArray[unicodeLength-1] = (char)(this.firstCodeData[unicodeLength-1]+i);
        map.addCharArray(this.firstSrcCode+i, charArray);
      }
    }
    else
    {
      Logger.getRootLogger().error("invalid range data");
    }
  }
}
