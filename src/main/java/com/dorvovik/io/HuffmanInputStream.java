package com.dorvovik.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Wraps an given InputStream and decodes its bits with a fixed Huffman
 * code table into single bytes.
 * 
 * Note that read() is OPTIMIZED to read from the underlying stream in chunks.
 * So don't use this class if you require the exact read position of the underlying
 * stream.
 */
public class HuffmanInputStream extends InputStream {

  // size of the internal read buffer.
  public static final int BUFFER_SIZE = 128;

  /**
   * Read in chunks of up to BUFFER_SIZE bytes, so its position runs ahead of the decoded output.
   */
  private InputStream inputStream;  // underlying Stream.

  /**
   * Holds the current data and data we know about, but cannot yet answer
   * (a codepoint, we do not have all bits for yet)
   */
  private byte[] currentData;
  // determine how many bytes of currentData, are actually useful.
  private int dataByteCount;
  // bit position within currentData.
  private int bitPos;

  public HuffmanInputStream(InputStream inputStream) {
    super();
    this.inputStream = inputStream;

    // the parsing buffer, we use.
    currentData = new byte[BUFFER_SIZE];

    dataByteCount = 0;
    bitPos = 0;
  }

  public int read() throws IOException {
    // bitPos counts bits from the start of currentData; e.g. bitPos 19 is byte 2, skipping 3 bits.
    int bytePos = bitPos >> 3;
    int skipBits = bitPos & 0x7;

    // refill the buffer once fewer than five unread bytes remain.
    if (bytePos + 4 >= dataByteCount) {
      // copy current data to the START of currentData, then fill the remaining
      // data of currentData, with data from the stream.

      dataByteCount = dataByteCount - bytePos;
      // Unread bytes are moved to the front first, so the partially consumed byte and its skipBits
      // stay valid after the refill.
      int byteIndex;
      for (byteIndex=0; byteIndex < dataByteCount; byteIndex++) {
        currentData[byteIndex] = currentData[(bytePos + byteIndex)];
      }
      bitPos = skipBits;
      bytePos = 0;

      // A result of -1 at end of stream leaves dataByteCount unchanged, and the decoder then keeps
      // reading the stale bytes left in the buffer.
      int readDataByteCount = inputStream.read(currentData,dataByteCount,currentData.length - dataByteCount);
      if (readDataByteCount > 0) {
        dataByteCount += readDataByteCount;
      }
    }

    // Four bytes give 32 bits; after dropping up to 7 skipped bits and the marker bit, at least 24
    // code bits remain.
    int current = (((currentData[bytePos] & 0xFF) << 24) |
                   ((currentData[bytePos + 1] & 0xFF) << 16) |
                   ((currentData[bytePos + 2] & 0xFF) << 8)  |
                   (currentData[bytePos + 3] & 0xFF    ));

    current <<= skipBits;
    // Arithmetic shift; its copied sign bit is then overwritten by the marker, so the top bit is
    // always 1.
    current >>= 1;
    // marker bit in front of the code bits.
    current |= 0x80000000;

    // try code lengths from 3 bits upward.
    int huffmanBitLength;
    // Codes longer than 24 bits would read into unfilled bits, but the longest table entry has 19
    // bits.
    for (huffmanBitLength = 3; huffmanBitLength < 32; huffmanBitLength++) {
      // Keeps the marker bit plus huffmanBitLength code bits; e.g. length 3 yields 8 to 15, so
      // code 010 becomes 10.
      int huffmanCode = current >>> (31 - huffmanBitLength);
      int[] currentLookupTable = SORTED_HUFFMAN_2D_TABLE_1[huffmanBitLength];
      // Needs each row sorted ascending; the index found also selects the matching byte in
      // SORTED_HUFFMAN_2D_TABLE_1_BYTES.
      int foundIndex = Arrays.binarySearch(currentLookupTable,huffmanCode);
      if (foundIndex >= 0) {
        bitPos += huffmanBitLength;
        int byteToReturn = SORTED_HUFFMAN_2D_TABLE_1_BYTES[huffmanBitLength][foundIndex];
        return byteToReturn & 0xFF;
      }
    }
    // -1 only when no code of any length matches; at end of stream the stale buffer bits are still
    // decoded, so -1 does not signal end of input.
    return -1;
  }

  /** Huffman codes (with leading marker bit) per code length, sorted ascending. */
  public static final int[][] SORTED_HUFFMAN_2D_TABLE_1 = {
      {},
      {},
      {},
      {10,11},
      {16,19,28},
      {35,36,48,50,51,53,55,60,61,63},
      {75,104,116,119},
      {136,149,197,211,216,217,234,235,237,248,251},
      {274,276,278,279,297,393,398,420,437,438,439,473,499,501},
      {554,592,784,795,843,872,996},
      {1100,1102,1111,1570,1584,1585,1587,1597,1599,1685,1888,1889,1994,2001},
      {2202,2203,2206,2207,2220,2372,2374,3142,3143,3172,3173,3176,3177,3178,3192,3193,
       3196,3197,3369,3492,3494,3495,3781,3783,3990,3991,4005,4006,4007},
      {4443,4746,4747,4751,6359,6987,7564,7565,8000,8001,8002,8003,8008,8009},
      {8885,9500,12717,13472,13473,13973,15121,15122},
      {17768,17769,19003,25432,27944,27945,30240},
      {38004,50866,50867,53899,60482,60492,60493,60494},
      {107792,120990,120991},
      {152020,152021,152022,152023},
      {431178,483871},
      {862344,862345,862346,862347,862348,862349,862350,862351,862352,862353,862354,862355,862358,862359,862360,862361,
       862362,862363,862364,862365,862366,862367,
       
       862368,862369,862370,862371,862372,862373,862374,862375,862376,862377,862378,862379,862380,862381,862382,862383,
       
       862400,862401,862402,862403,862404,862405,862406,862407,862408,862409,862410,862411,862412,862413,862414,862415,
       862416,862417,862418,862419,862420,862421,862422,862423,862424,862425,862426,862427,862428,862429,862430,862431,
       862432,862433,862434,862435,862436,862437,862438,862439,862440,862441,862442,862443,862444,862445,862446,862447,
       
       862448,862449,862450,862451,862452,862453,862454,862455,862456,862457,862458,862459,862460,862461,862462,862463,
       
       967728,967729,967730,967731,967732,967733,967734,967735,967736,967737,967738,967739,967740,967741}
  };

  /** Decoded byte for each code in SORTED_HUFFMAN_2D_TABLE_1. */
  public static final byte[][] SORTED_HUFFMAN_2D_TABLE_1_BYTES = {
      {},
      {},
      {},
      {0,32},
      {97,116,101},
      {108,117,100,109,104,114,115,105,111,110},
      {49,102,99,46},
      {50,51,-3,107,95,1,121,98,119,112,103},
      {55,10,84,56,48,57,6,54,2,53,118,52,25,44},
      {83,8,73,7,45,24,120},
      {70,5,87,75,9,3,66,67,68,77,65,63,72,4},
      {38,47,29,16,33,12,17,20,76,21,-28,74,79,82,71,78,13,69,113,19,122,27,58,41,89,106,26,80,40},
      {90,37,31,22,14,30,39,23,18,86,11,28,34,15},
      {42,59,-10,43,35,88,36,85},
      {91,92,62,81,64,61,60},
      {124,-93,127,93,125,94,123,96},
      {-15,-84,126},
      {-23,-19,-59,-65},
      {-4,-27},
      {-82,-87,-72,-71,-89,-90,-91,-92,-2,-1,-6,-5,-112,-12,-124,-125,
       -111,-98,-118,-120,-20,-17,-53,-54,-63,-64,-97,-99,-102,-101,-68,
       -67,-36,-35,-80,-79,-96,-94,-103,-31,-25,-26,-83,-81,-34,-33,-100,
       -22,-11,-9,-8,-7,-24,-21,-66,-88,-78,-77,-70,-95,-116,-117,-61,-62,
       -113,-114,-74,-73,-85,-86,-115,-51,-38,-37,-127,-41,-44,-43,-47,-42,
       -45,-48,-57,-58,-119,-60,-110,-109,-106,-105,-49,-50,-55,-56,-104,-32,
       -29,-30,-14,-13,-18,-16,-126,-128,-76,-75,-122,-123,-69,-121,-40,-39,-52,
       -46,-108,-107}
  };
}
