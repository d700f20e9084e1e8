/*
 * Encodes and decodes a text protocol. A number is an optional minus sign and decimal digits,
 * ended by '!'. A boolean is 'Y' or 'N'. A string or byte block is a length number followed by
 * that many bytes. A writer gathers bytes in output, and toByteArray hands them over and clears
 * the buffer. A reader walks input through a one-element position array shared with the caller, so
 * every read also moves the caller's index. A 'z' before a string or byte block marks
 * LZSS-compressed data, which decompress expands.
 */
import java.io.ByteArrayOutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Image;

class StreamCodec 
{

  /**
   * Output buffer, or null for readers.
   */
  ByteArrayOutputStream output;

  static final char[] charBuffer = new char[128];

  /**
   * Below are the integers from -10 to 200 as decimal 
   * ascii text.
   */
  static final byte[][] numberBytes = new byte[211][];

  /**
   * Input position in byte array
   */
  int[] position;

  /**
   * Input bytes
   */
  byte[] input;

  /**
   * For StackReader
   */
  Stack stack;

  static {
    // Slot i holds the text of i - 10, so slot 0 is "-10" and slot 210 is "200".
    for (int i = 0; i <= 210; i++) {
      numberBytes[i] = Integer.toString(i - 10).getBytes();
    }
  }

  /**
   * The position array is kept, not copied, so each read advances the caller's p[0]. Only when out
   * is true is an output buffer made.
   */
  StreamCodec(int[] p, byte[] input, boolean out) {
    position = p;
    this.input = input;
    if (out) {
      output = new ByteArrayOutputStream();
    }
  }

  /**
   * Makes the output with room for n 16-byte keys.
   */
  void reserve(int n) {
    output = new ByteArrayOutputStream(n * 16);
  }

  void writeBoolean(boolean a) {
    if (a) {
      output.write('Y');
    } else {
      output.write('N');
    }
  }

  void writeNumber(int a) {
    // Zero writes no digits, just '!', and readInt turns an empty digit run back into 0. 5 is
    // written as "5!", -3 comes from slot 7, and 1000 is converted on the fly.
    if (0 != a) {
      if (a >= -10 && a <= 200) {
        byte[] b = numberBytes[a + 10];
        output.write(b, 0, b.length);
      } else {
        byte[] b = Integer.toString(a).getBytes();
        output.write(b, 0, b.length);
      }
    }
    output.write('!');
  }

  void writeShort(int a) {
    // Big-endian, two bytes: 0x1234 gives 0x12 then 0x34. write(int) keeps only the low eight bits
    // of each argument.
    output.write(a >> 8);
    output.write(a & 0xff);
  }

  void writeString(String sa) {
    // A missing value, such as an undefined property, is written as the empty string.
    if (null == sa) {
      sa = "";
    }
    int n = sa.length();
    // Each char takes at most three bytes here, so n * 3 always fits.
    byte[] tempBuf = new byte[n * 3];
    int offset = 0;
    for (int i = 0; i < n; i++) {
      char c = sa.charAt(i);

      // Each UTF-16 char is encoded on its own, so a surrogate pair becomes two three-byte
      // sequences. For example, 0xE9 becomes 0xC3 0xA9.
      if (c <= 0x7f) {
        tempBuf[offset++] = (byte)(c & 0x7f);
      } else if (c <= 0x07ff) {
        tempBuf[offset++] = (byte)((c >> 6) | 0xc0);
        tempBuf[offset++] = (byte)((c & 0x3f) | 0x80);
      } else {
        tempBuf[offset++] = (byte)((c >> 12) | 0xe0);
        tempBuf[offset++] = (byte)(((c >> 6) & 0x3f) | 0x80);
        tempBuf[offset++] = (byte)((c & 0x3f) | 0x80);
      }
    }
    // The prefix is the byte count, not the char count, matching how readString and decodeUtf8
    // consume it.
    writeNumber(offset);
    output.write(tempBuf, 0, offset);
  }

  void writeBytes(byte[] bytes) {
    writeNumber(bytes.length);
    output.write(bytes, 0, bytes.length);
  }

  synchronized byte[] toByteArray() {
    byte b[] = output.toByteArray();
    // Clearing after the copy lets the same codec gather the next record from empty.
    output.reset();
    return b;
  }

  boolean readBoolean() {
    // Any byte other than 'Y' reads as false.
    return input[position[0]++] == 'Y';
  }

  /**
   * Static form of readInt for an explicit array and position. For "-42!" it sets sign to -1, adds
   * up 42, returns -42 and leaves p[0] just past the '!'.
   */
  static int readNumber(int[] p, byte[] b) {
    int n = 0;
    int sign = 1;
    int i = p[0];
    if ('-' == b[i]) {
      sign = -1;
      i++;
    }
    while ('!' != b[i]) {
      n = (n * 10) + (b[i] - '0');
      i++;
    }
    p[0] = i + 1;
    return n * sign;
  }

  Object popObject() {
    // stack is null unless a subclass such as StackReader sets it.
    return stack.pop();
  }

  int readInt() {
    byte[] b = input;
    int n = 0;
    int sign = 1;
    int i = position[0];
    if ('-' == b[i]) {
      sign = -1;
      i++;
    }
    while ('!' != b[i]) {
      n = (n * 10) + (b[i] - '0');
      i++;
    }
    position[0] = i + 1;
    return n * sign;
  }

  String readString() {
    if (input[position[0]] == 'z') {
      position[0]++;
      // After 'z', the number read is the compressed byte count, which decompress treats as
      // relative to the current position.
      byte[] unz = decompress(position, input, readInt());
      return decodeUtf8(unz, 0, unz.length);
    } else {
      int len = readInt();
      String s = decodeUtf8(input, position[0], len);
      position[0] += len;
      return s;
    }
  }

  static synchronized String decodeUtf8(byte[] str, int p, int n) {
    // charBuffer is shared, hence the synchronized method. Decoding never yields more chars than
    // bytes, so n chars always suffice.
    char[] c = (n > charBuffer.length) ? new char[n] : charBuffer;
    int offset = 0;

    // n counts input bytes left and drops by the width of each sequence.
    for (; n > 0;) {
      byte byte1 = str[p++];
      if (0 == (byte1 & 0x80)) // 0-127
      {
        c[offset++] = (char)byte1;
        n--;
      } else // 128-2047
      {
        if (0xC0 == (byte1 & 0xE0)) {
          c[offset++] = (char)((((byte1 & 0x1F) << 6) | (str[p++] & 0x3f)));
          n -= 2;
          // 2048-
        } else if (0xE0 == (byte1 & 0xf0)) {
          c[offset++] = (char)(((byte1 & 0x0F) << 12)
                  | ((str[p++] & 0x3f) << 6) | (str[p++] & 0x3f));
          n -= 3;
          // 65536-
        } else if (0xF0 == (byte1 & 0xF8)) {
          byte byte2 = str[p++];
          byte byte3 = str[p++];
          c[offset++] = (char)(0xd800 | (((byte1 & 0x03) << 2)
                  | ((byte2 & 0x30) >> 4)) - 1 << 6
                  | ((byte2 & 0x0f) << 2) | (((byte3 & 0x30) >> 4)));
          c[offset++] = (char)(0xdc00 | ((byte3 & 0x0f) << 6)
                  | ((str[p++] & 0x3f)));
          n -= 4;
        } else {
          // A lead byte of any other form, such as a stray continuation byte, throws.
          throw new RuntimeException();
        }
      }
    }
    return new String(c, 0, offset);
  }

  byte[] readBytes() {
    // Same 'z' scheme as readString. Both branches return a new array.
    if (input[position[0]] == 'z') {
      position[0]++;
      byte unz[] = decompress(position, input, readNumber(position, input));
      return unz;
    } else {
      int length = readNumber(position, input);

      byte[] s = new byte[length];
      System.arraycopy(input, position[0], s, 0, length);
      position[0] += length;

      return s;
    }
  }

  GuiObject readItem(boolean nullable, GuiObject w) {
    int id = readInt();
    // Id 0 means no object only when nullable. Otherwise getItem looks the id up, reporting an
    // error and returning null if it is out of range.
    if (0 == id && nullable) {
      return null;
    } else {
      return w.app.getItem(id);
    }
  }

  Image readImage(GuiObject w) {
    return loadImage(readItem(true, w));
  }

  static Image loadImage(GuiObject
          w) {
    Image img;

    if (null == w) { // Null image object reference
      return null;
    } else if (w.type == 0x6942) {
      return (Image)w.value;
    } else {
      ListNode op = (ListNode)w.value;

      // A node in state 3 is unlinked and reinserted before use.
      if (3 == op.getState()) {
        op.unlink();

        ListNode.insert(op);
      }

      // Without a payload, the image is decoded from the node's bytes on every call.
      if (null == op.payload) {
        img = Image.createImage(op.data, 0, op.data.length);
      } else {
        img = (Image)op.payload;
      }
      return img;
    }
  }

  int readUnsignedShort() {
    // Masking makes the result 0 to 65535, the inverse of writeShort.
    return ((input[position[0]++] & 0xff) << 8) + (input[position[0]++] & 0xff);
  }

  /**
   * LZSS decoding with a 4096 byte window.
   */
  static byte[] decompress(int[] p, byte[] cin, int end) {
    // end becomes an absolute index. The first number read is the decoded length that sizes out.
    end += p[0];
    byte[] out = new byte[readNumber(p, cin)];

    /** Current input index */
    int i = p[0];
    /** Current input data */
    int hlo = 0;
    /** Current output index */
    int o = 0;
    // Skip the byte following the length.
    i++;
    int lzlen;

    int nextFlags = 0;

    byte[] lzss = new byte[4096 + 17];

    // The 4096-byte window starts zero-filled, with writes starting at 4078 and wrapping through
    // the 0xfff mask.
    int writepos = 4096 - 18;

    do {
      nextFlags = (nextFlags >>> 1);

      // Fetch the next flag byte once the current one is used up.

      if (0 == (nextFlags & 0x100)) {
        if (i < end) {
          nextFlags = cin[i++] & 0xff;

          // The ones in bits 8 to 15 keep bit 8 set for seven more shifts. So each flag byte
          // serves eight items, lowest bit first, and a fresh byte is read when bit 8 reaches
          // zero.
          nextFlags |= (0xff << 8);
        } else {
          break;

        }
      }

      // Literal byte

      if (0 != (nextFlags & 1)) {
        if (i < end) {
          hlo = cin[i++] & 0xff;

          out[o++] = (byte)hlo;
          lzss[(writepos++)] = (byte)hlo;
          writepos &= 0xfff;
        } else {
          break;
        }
      } else // repeated sequence
      {
        if (i < end) {
          // A back reference is two bytes. The first byte and the high nibble of the second give a
          // 12-bit window offset, and the low nibble plus 3 gives the copy length. For example,
          // 0x10 0x25 copies 8 bytes starting at window offset 0x210.
          hlo = cin[i++] & 0xff;

          if (i < end) {
            lzlen = cin[i++] & 0xff;
            hlo |= (lzlen & 0xf0) << 4;

            lzlen &= 0x0f;

            lzlen += 2;
            for (int j = 0; j <= lzlen; j++) {
              byte b = lzss[((hlo + j) & 0xfff)];
              out[o++] = b;
              // Copied bytes also enter the window, so a reference overlapping the write position
              // repeats recent output.
              lzss[(writepos++)] = b;
              writepos &= 0xfff;
            }
          } else {
            break;
          }
        } else {
          break;

        }
      }
    }
    while (true);

    // The loop stops when input runs out at any fetch, and the caller resumes from there.
    p[0] = i;


    return out;

  }
}
