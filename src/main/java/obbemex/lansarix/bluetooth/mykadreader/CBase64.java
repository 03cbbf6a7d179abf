/*
 * Converts bytes to and from standard Base64 text with '=' padding, and bytes to lowercase hex.
 * encode walks the input in 3-byte steps, encodeBlock packs each step into 24 bits and maps four
 * 6-bit groups through getChar, and decode reverses this through getValue.
 */
package obbemex.lansarix.bluetooth.mykadreader;

public class CBase64 {

  public static String encode(byte[] raw)
  {
    StringBuffer encoded = new StringBuffer();
    if(raw == null)
      return "";
    for(int i = 0; i < raw.length; i += 3)
      encoded.append(encodeBlock(raw, i));

    return encoded.toString();
  }
  
  
  public static String encodeHex(byte[] raw)
  {
    StringBuffer encoded = new StringBuffer();
    if(raw == null)
      return "";
    for(int i = 0; i < raw.length; i++)
    {
      // Masking with 0xff maps negative bytes to 0..255, and a single hex digit gets a leading
      // '0', so -1 gives "ff" and 10 gives "0a".
      String block = Integer.toHexString(raw[i] & 0xff);
      if(block.length()==1)
        encoded.append('0');
      encoded.append(block);
    }
    return encoded.toString();
  }
  

  protected static char[] encodeBlock(byte[] raw, int offset)
  {
    int block = 0;
    // slack counts the bytes after offset, and end caps the read at three bytes, so the last short
    // block reads only what remains.
    int slack = raw.length - offset - 1;
    int end = slack < 2 ? slack : 2;
    for(int i = 0; i <= end; i++)
    {
      byte b = raw[offset + i];
      int neuter = b >= 0 ? b : b + 256;
      block += neuter << 8 * (2 - i);
    }

    char base64[] = new char[4];
    for(int i = 0; i < 4; i++)
    {
      int sixbit = block >>> 6 * (3 - i) & 0x3f;
      base64[i] = getChar(sixbit);
    }

    // Chars for missing bytes become '=': the single byte 0x4D packs to 0x4D0000, which gives the
    // groups 19 and 16, so the block is "TQ==".
    if(slack < 1)
      base64[2] = '=';
    if(slack < 2)
      base64[3] = '=';
    return base64;
  }

  public static byte[] decode(String base64)
  {
    if(base64 == null)
      return null;
    int pad = 0;
    for(int i = base64.length() - 1; i >= 0 && base64.charAt(i) == '='; i--)
      pad++;

    // Output size is three bytes per four chars, minus the padding: "TQ==" gives 4*6/8 - 2 = 1
    // byte. Input is read in groups of four chars, and the inner bound stops bytes being written
    // for padding.
    int length = base64.length() * 6 / 8 - pad;
    byte raw[] = new byte[length];
    int rawIndex = 0;
    for(int i = 0; i < base64.length(); i += 4)
    {
      int block = (getValue(base64.charAt(i)) << 18) + (getValue(base64.charAt(i + 1)) << 12) + (getValue(base64.charAt(i + 2)) << 6) + getValue(base64.charAt(i + 3));
      for(int j = 0; j < 3 && rawIndex + j < raw.length; j++)
      {
        raw[rawIndex + j] = (byte) (block >> 8 * (2 - j) & 0xff);
      }

      rawIndex += 3;
    }

    return raw;
  }

  protected static char getChar(int sixBit)
  {
    if(sixBit >= 0 && sixBit <= 25)
      return (char) (65 + sixBit);
    if(sixBit >= 26 && sixBit <= 51)
      return (char) ((97 + sixBit) - 26);
    if(sixBit >= 52 && sixBit <= 61)
      return (char) ((48 + sixBit) - 52);
    if(sixBit == 62)
      return '+';
    if(sixBit == 63)
      return '/';
    else
      return '?';
  }

  protected static int getValue(char c)
  {
    if(c >= 'A' && c <= 'Z')
      return c - 65;
    if(c >= 'a' && c <= 'z')
      return (c + 26) - 97;
    if(c >= '0' && c <= '9')
      return (c + 52) - 48;
    if(c == '+')
      return 62;
    if(c == '/')
      return 63;
    // '=' counts as zero, so padding adds no bits; any other char outside the alphabet gives -1.
    return c == '=' ? 0 : -1;
  }
}
