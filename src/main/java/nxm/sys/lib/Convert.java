package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.inc.DataTypes;
import nxm.sys.inc.MidasReference;
import nxm.sys.libm.ArgStack;

/**
 * Static conversion utilities.
 * <p>
 * <b>Object conversions</b> are named <code>o2</code><i>t</i> (and <code>s2</code><i>t</i> for
 * strings) after the target type letter: <code>b</code> byte, <code>i</code> short,
 * <code>l</code> int, <code>x</code> long, <code>f</code> float, <code>d</code> double,
 * <code>z</code> boolean, <code>s</code> String, <code>t</code> Table, <code>n</code> Number and
 * <code>o</code> an object of a given type code (see {@link #o2o(Object, char, Object)}). A null
 * value converts to 0, false or null. Strings may hold decimal numbers, integers with a
 * <code>0x</code>, <code>0o</code> or <code>0b</code> prefix, times such as
 * <code>"2020:01:02::03:04:05"</code> (seconds since J1950), <code>CALC(...)</code> stack
 * expressions and <code>TEST(...)</code> logical tests. Where a method takes a trailing
 * <code>ref</code> argument, it is the caller's context (a {@link Midas}, a command, an Args or a
 * results table); with it a string that is not a literal may name a result whose value is used.
 * <p>
 * <b>Binary conversions</b> pack and unpack numbers in byte buffers. The byte order is given by a
 * representation code: {@link DataTypes#IEEE} (big-endian), {@link DataTypes#EEEI}
 * (little-endian), {@link DataTypes#VAX} (little-endian integers, VAX F and G floating point) or
 * {@link DataTypes#CRAY} (big-endian, CRAY 64-bit floating point for 8-byte values). Methods
 * without a representation argument use the native one, <code>Shell.rep</code>, which is also
 * the representation of every Data buffer. Any other code is taken as the native one.
 * <p>
 * <b>Type conversions</b> ({@link #type}, {@link #bb2ja}, {@link #ja2bb}) use the data type
 * letters D, F, X, L, I, B, N (4-bit nibbles, -8 to 7) and P (bits, 0 or 1). Values are not
 * scaled; floating point values are rounded when they go to an integer type and values outside
 * the range of the target type are clipped to it.
 */
public final class Convert implements DataTypes {

  /** Rounding modes of {@link #type}, the same codes the native library uses. */
  static final int ROUND_DOWN = 1, ROUND_CEILING = 2, ROUND_FLOOR = 3, ROUND_HALF_UP = 4,
                   ROUND_HALF_EVEN = 6, ROUND_ROUND = -1;

  /** Degrees, minutes and seconds (with optional fraction) in a DMS string. */
  private static final Pattern DMS_NUMBER = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");
  /** An ISO 8601 date, optionally followed by a time. */
  private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d([T ].*)?");
  /** A time of day such as "12:30" or "12:30:15.5". */
  private static final Pattern CLOCK = Pattern.compile("\\d+(:\\d+)+(\\.\\d*)?");

  private Convert() {
  }

  /*
   * ==============================================================================================
   * Representations and byte order
   * ==============================================================================================
   */

  /**
   * Tells whether a representation stores its numbers most significant byte first.
   * @param rep the representation code (IEEE and CRAY are big-endian, EEEI and VAX little-endian;
   *        any other code means the native one)
   * @return true for a big-endian representation
   */
  public static boolean isBigEndian(byte rep) {
    // For an unknown code the native representation decides, and a native VAX counts as
    // little-endian.
    switch (rep) {
      case IEEE: case CRAY: return true;
      case EEEI: case VAX:  return false;
      default: return Shell.rep == IEEE || Shell.rep == CRAY;
    }
  }

  /**
   * Tells whether two representations use the same byte order.
   * @param rep1 the first representation code
   * @param rep2 the second representation code
   * @return true if both are big-endian or both little-endian
   */
  public static boolean sameEndian(byte rep1, byte rep2) {
    return isBigEndian(rep1) == isBigEndian(rep2);
  }

  /**
   * Reverses the byte order of consecutive 2-byte values in place.
   * @param buf the buffer
   * @param off the byte offset of the first value
   * @param n the number of values
   */
  public static void swap2(byte[] buf, int off, int n) {
    // off + 2 * n bytes must lie within buf.
    for (int i = off, end = off + 2 * n; i < end; i += 2) {
      byte t = buf[i]; buf[i] = buf[i + 1]; buf[i + 1] = t;
    }
  }

  /**
   * Reverses the byte order of consecutive 4-byte values in place.
   * @param buf the buffer
   * @param off the byte offset of the first value
   * @param n the number of values
   */
  public static void swap4(byte[] buf, int off, int n) {
    for (int i = off, end = off + 4 * n; i < end; i += 4) {
      // Bytes 0 and 3, then bytes 1 and 2, change places.
      byte t = buf[i];     buf[i]     = buf[i + 3]; buf[i + 3] = t;
      t      = buf[i + 1]; buf[i + 1] = buf[i + 2]; buf[i + 2] = t;
    }
  }

  /**
   * Reverses the byte order of consecutive 8-byte values in place.
   * @param buf the buffer
   * @param off the byte offset of the first value
   * @param n the number of values
   */
  public static void swap8(byte[] buf, int off, int n) {
    for (int i = off, end = off + 8 * n; i < end; i += 8) {
      for (int j = 0; j < 4; j++) {
        byte t = buf[i + j]; buf[i + j] = buf[i + 7 - j]; buf[i + 7 - j] = t;
      }
    }
  }

  /**
   * Converts scalars in place from one representation to another. Integers are byte swapped when
   * the byte orders differ; floating point values are re-encoded when VAX (or CRAY, for 8-byte
   * values) is involved; nibbles and bits change their order within each byte. Bytes and ASCII
   * are left as they are.
   * @param buf the buffer
   * @param off the byte offset of the first scalar
   * @param type the data type letter
   * @param n the number of scalars
   * @param fromRep the representation the data is in
   * @param toRep the representation wanted
   */
  public static void rep(byte[] buf, int off, byte type, int n, byte fromRep, byte toRep) {
    // Equal codes, or no values, leave the buffer as it is.
    if (n <= 0 || fromRep == toRep) return;
    boolean swap = !sameEndian(fromRep, toRep);
    switch (type) {
      case INT:   if (swap) swap2(buf, off, n); break;
      case LONG:  if (swap) swap4(buf, off, n); break;
      case XLONG: if (swap) swap8(buf, off, n); break;
      case FLOAT:
        // VAX floats are re-encoded one by one in place; each value is read before its 4 bytes are
        // written again.
        if (fromRep == VAX || toRep == VAX) {
          for (int i = 0, j = off; i < n; i++, j += 4) packF(buf, j, unpackF(buf, j, fromRep), toRep);
        }
        else if (swap) swap4(buf, off, n);
        break;
      case DOUBLE:
        if (fromRep == VAX || toRep == VAX || fromRep == CRAY || toRep == CRAY) {
          for (int i = 0, j = off; i < n; i++, j += 8) packD(buf, j, unpackD(buf, j, fromRep), toRep);
        }
        else if (swap) swap8(buf, off, n);
        break;
      case NIBBLE:
        if (swap) {
          // n nibbles take (n + 1) / 2 bytes, so 5 nibbles take 3; swapping the halves matches the
          // opposite nibble order of unpackN.
          for (int j = off, end = off + (n + 1) / 2; j < end; j++) {
            buf[j] = (byte) (((buf[j] & 0x0F) << 4) | ((buf[j] >> 4) & 0x0F));
          }
        }
        break;
      case PACKED:
        if (swap) {
          for (int j = off, end = off + (n + 7) / 8; j < end; j++) {
            // Integer.reverse moves the low 8 bits to the top in reverse order, and >>> 24 brings
            // them back down, so 0x01 becomes 0x80.
            buf[j] = (byte) (Integer.reverse(buf[j] & 0xFF) >>> 24);
          }
        }
        break;
      // Bytes, ASCII and unknown types are left as they are.
      default:
        break;
    }
  }

  /*
   * ==============================================================================================
   * Packing and unpacking of single values
   * ==============================================================================================
   */

  /**
   * Reads a bit.
   * @param buf the buffer
   * @param bit the bit index from the start of the buffer; big-endian representations count
   *        from the most significant bit of each byte, little-endian ones from the least
   * @param rep the representation code
   * @return 0 or 1
   */
  public static byte unpackP(byte[] buf, int bit, byte rep) {
    // Bit index 10 is in byte 1: big-endian uses mask 0x20 (shift 5) and little-endian uses mask
    // 0x04 (shift 2).
    int shift = isBigEndian(rep) ? 7 - (bit & 7) : (bit & 7);
    return (byte) ((buf[bit >> 3] >> shift) & 1);
  }

  /**
   * Writes a bit.
   * @param buf the buffer
   * @param bit the bit index from the start of the buffer (see {@link #unpackP})
   * @param v the value; any non-zero value sets the bit
   * @param rep the representation code
   */
  public static void packP(byte[] buf, int bit, byte v, byte rep) {
    int shift = isBigEndian(rep) ? 7 - (bit & 7) : (bit & 7);
    // Only the addressed bit changes; the other seven are kept.
    if (v != 0) buf[bit >> 3] |= (byte) (1 << shift);
    else        buf[bit >> 3] &= (byte) ~(1 << shift);
  }

  /**
   * Reads a signed 4-bit nibble.
   * @param buf the buffer
   * @param nibble the nibble index from the start of the buffer; big-endian representations
   *        keep the first nibble in the high half of each byte, little-endian ones in the low half
   * @param rep the representation code
   * @return the value, -8 to 7
   */
  public static byte unpackN(byte[] buf, int nibble, byte rep) {
    // The high half is used for an even index in big-endian and for an odd index in little-endian,
    // so nibble 3 in big-endian is the low half of byte 1.
    int shift = (isBigEndian(rep) == ((nibble & 1) == 0)) ? 4 : 0;
    int v = (buf[nibble >> 1] >> shift) & 0x0F;
    // The value is sign-extended from 4 bits, so 0xF reads as -1 and 0x8 as -8.
    return (byte) ((v << 28) >> 28);
  }

  /**
   * Writes a 4-bit nibble.
   * @param buf the buffer
   * @param nibble the nibble index from the start of the buffer (see {@link #unpackN})
   * @param v the value; only its low 4 bits are stored
   * @param rep the representation code
   */
  public static void packN(byte[] buf, int nibble, byte v, byte rep) {
    int shift = (isBigEndian(rep) == ((nibble & 1) == 0)) ? 4 : 0;
    int i = nibble >> 1;
    // Only the addressed half of the byte is replaced.
    buf[i] = (byte) ((buf[i] & ~(0x0F << shift)) | ((v & 0x0F) << shift));
  }

  /**
   * Reads a byte.
   * @param buf the buffer
   * @param off the byte offset
   * @return the byte
   */
  public static byte unpackB(byte[] buf, int off) {
    return buf[off];
  }

  /**
   * Reads a byte as a character (ISO 8859-1).
   * @param buf the buffer
   * @param off the byte offset
   * @return the character
   */
  public static char unpackC(byte[] buf, int off) {
    // Masking gives characters 128 to 255 for bytes 0x80 to 0xFF instead of negative values.
    return (char) (buf[off] & 0xFF);
  }

  /**
   * Reads a 2-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @return the value
   */
  public static short unpackI(byte[] buf, int off) {
    return unpackI(buf, off, Shell.rep);
  }

  /**
   * Reads a 2-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the representation code
   * @return the value
   */
  public static short unpackI(byte[] buf, int off, byte rep) {
    // The high byte keeps its sign, and the low byte is masked so that it adds no sign bits.
    if (isBigEndian(rep)) return (short) ((buf[off] << 8) | (buf[off + 1] & 0xFF));
    return (short) ((buf[off + 1] << 8) | (buf[off] & 0xFF));
  }

  /**
   * Reads a 4-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @return the value
   */
  public static int unpackL(byte[] buf, int off) {
    return unpackL(buf, off, Shell.rep);
  }

  /**
   * Reads a 4-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the representation code
   * @return the value
   */
  public static int unpackL(byte[] buf, int off, byte rep) {
    if (isBigEndian(rep)) {
      return (buf[off] << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
    }
    return (buf[off + 3] << 24) | ((buf[off + 2] & 0xFF) << 16) | ((buf[off + 1] & 0xFF) << 8) | (buf[off] & 0xFF);
  }

  /**
   * Reads an 8-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @return the value
   */
  public static long unpackX(byte[] buf, int off) {
    return unpackX(buf, off, Shell.rep);
  }

  /**
   * Reads an 8-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the representation code
   * @return the value
   */
  public static long unpackX(byte[] buf, int off, byte rep) {
    long v = 0;
    if (isBigEndian(rep)) {
      for (int i = 0; i < 8; i++) v = (v << 8) | (buf[off + i] & 0xFF);
    }
    else {
      for (int i = 7; i >= 0; i--) v = (v << 8) | (buf[off + i] & 0xFF);
    }
    return v;
  }

  /**
   * Reads a 4-byte floating point value in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @return the value
   */
  public static float unpackF(byte[] buf, int off) {
    return unpackF(buf, off, Shell.rep);
  }

  /**
   * Reads a 4-byte floating point value: IEEE 754 in the byte order of the representation, or
   * VAX F floating point for VAX.
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the representation code
   * @return the value
   */
  public static float unpackF(byte[] buf, int off, byte rep) {
    if (rep == VAX) return unpackVaxF(buf, off);
    return Float.intBitsToFloat(unpackL(buf, off, rep));
  }

  /**
   * Reads an 8-byte floating point value in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @return the value
   */
  public static double unpackD(byte[] buf, int off) {
    return unpackD(buf, off, Shell.rep);
  }

  /**
   * Reads an 8-byte floating point value: IEEE 754 in the byte order of the representation, VAX G
   * floating point for VAX or CRAY floating point for CRAY.
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the representation code
   * @return the value
   */
  public static double unpackD(byte[] buf, int off, byte rep) {
    if (rep == VAX)  return unpackVaxG(buf, off);
    if (rep == CRAY) return unpackCray(buf, off);
    return Double.longBitsToDouble(unpackX(buf, off, rep));
  }

  /**
   * Reads text stored one byte per character (ISO 8859-1). The text ends at the first zero byte
   * or after <code>len</code> bytes, whichever comes first.
   * @param buf the buffer
   * @param off the byte offset
   * @param len the field length in bytes
   * @return the text
   */
  public static String unpackS(byte[] buf, int off, int len) {
    // A field reaching past the end of the buffer is read only up to that end.
    int end = Math.min(off + len, buf.length);
    int i = off;
    while (i < end && buf[i] != 0) i++;
    return new String(buf, off, Math.max(i - off, 0), StandardCharsets.ISO_8859_1);
  }

  /**
   * Copies raw bytes out of a buffer.
   * @param buf the buffer
   * @param off the byte offset
   * @param len the number of bytes
   * @return a new array with the bytes
   */
  public static byte[] unpackA(byte[] buf, int off, int len) {
    // Bytes past the end of buf come back as zero.
    return Arrays.copyOfRange(buf, off, off + len);
  }

  /**
   * Writes a 2-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   */
  public static void packI(byte[] buf, int off, short v) {
    packI(buf, off, v, Shell.rep);
  }

  /**
   * Writes a 2-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   * @param rep the representation code
   */
  public static void packI(byte[] buf, int off, short v, byte rep) {
    if (isBigEndian(rep)) {
      buf[off] = (byte) (v >> 8); buf[off + 1] = (byte) v;
    }
    else {
      buf[off + 1] = (byte) (v >> 8); buf[off] = (byte) v;
    }
  }

  /**
   * Writes a 4-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   */
  public static void packL(byte[] buf, int off, int v) {
    packL(buf, off, v, Shell.rep);
  }

  /**
   * Writes a 4-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   * @param rep the representation code
   */
  public static void packL(byte[] buf, int off, int v, byte rep) {
    if (isBigEndian(rep)) {
      buf[off] = (byte) (v >> 24); buf[off + 1] = (byte) (v >> 16);
      buf[off + 2] = (byte) (v >> 8); buf[off + 3] = (byte) v;
    }
    else {
      buf[off + 3] = (byte) (v >> 24); buf[off + 2] = (byte) (v >> 16);
      buf[off + 1] = (byte) (v >> 8); buf[off] = (byte) v;
    }
  }

  /**
   * Writes an 8-byte integer in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   */
  public static void packX(byte[] buf, int off, long v) {
    packX(buf, off, v, Shell.rep);
  }

  /**
   * Writes an 8-byte integer.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   * @param rep the representation code
   */
  public static void packX(byte[] buf, int off, long v, byte rep) {
    if (isBigEndian(rep)) {
      // The bytes are filled from the last one back, taking the low 8 bits of v after each shift.
      for (int i = 7; i >= 0; i--, v >>= 8) buf[off + i] = (byte) v;
    }
    else {
      for (int i = 0; i < 8; i++, v >>= 8) buf[off + i] = (byte) v;
    }
  }

  /**
   * Writes a 4-byte floating point value in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   */
  public static void packF(byte[] buf, int off, float v) {
    packF(buf, off, v, Shell.rep);
  }

  /**
   * Writes a 4-byte floating point value (see {@link #unpackF(byte[], int, byte)}).
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   * @param rep the representation code
   */
  public static void packF(byte[] buf, int off, float v, byte rep) {
    if (rep == VAX) packVaxF(buf, off, v);
    else packL(buf, off, Float.floatToRawIntBits(v), rep);
  }

  /**
   * Writes an 8-byte floating point value in the native representation.
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   */
  public static void packD(byte[] buf, int off, double v) {
    packD(buf, off, v, Shell.rep);
  }

  /**
   * Writes an 8-byte floating point value (see {@link #unpackD(byte[], int, byte)}).
   * @param buf the buffer
   * @param off the byte offset
   * @param v the value
   * @param rep the representation code
   */
  public static void packD(byte[] buf, int off, double v, byte rep) {
    if (rep == VAX)       packVaxG(buf, off, v);
    else if (rep == CRAY) packCray(buf, off, v);
    else packX(buf, off, Double.doubleToRawLongBits(v), rep);
  }

  /**
   * Writes text one byte per character into a field of fixed length. Longer text is cut off and
   * shorter text is followed by zero bytes; characters above 255 are written as '?'.
   * @param buf the buffer
   * @param off the byte offset
   * @param len the field length in bytes
   * @param s the text (null writes an empty field)
   */
  public static void packS(byte[] buf, int off, int len, String s) {
    packS(buf, off, len, (CharSequence) s);
  }

  /**
   * Writes text one byte per character into a field of fixed length (see
   * {@link #packS(byte[], int, int, String)}).
   * @param buf the buffer
   * @param off the byte offset
   * @param len the field length in bytes
   * @param s the text (null writes an empty field)
   */
  public static void packS(byte[] buf, int off, int len, CharSequence s) {
    int n = (s == null) ? 0 : Math.min(s.length(), len);
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      // Each character takes one byte: 128 to 255 are written as ISO 8859-1, as unpackS reads
      // them, and anything higher is written as '?'.
      buf[off + i] = (byte) ((c > 0xFF) ? '?' : c);
    }
    // The rest of the field is padded with zeros; text as long as the field or longer gets no zero
    // byte at all.
    Arrays.fill(buf, off + n, off + len, (byte) 0);
  }

  /**
   * Writes raw bytes into a field of fixed length. Longer input is cut off and shorter input is
   * followed by zero bytes.
   * @param buf the buffer
   * @param off the byte offset
   * @param len the field length in bytes
   * @param s the bytes (null writes an empty field)
   */
  public static void packA(byte[] buf, int off, int len, byte[] s) {
    int n = (s == null) ? 0 : Math.min(s.length, len);
    if (n > 0) System.arraycopy(s, 0, buf, off, n);
    Arrays.fill(buf, off + n, off + len, (byte) 0);
  }

  /*
   * VAX and CRAY floating point. A VAX F (G) value is 0.1fff * 2^(e-128) (2^(e-1024)), stored as
   * little-endian 16-bit words with the sign and exponent in the first word; an exponent of zero
   * is zero, or with the sign bit set a reserved operand (read as NaN). A CRAY value is
   * 0.mmm * 2^(e-16384) with a 15-bit exponent and an explicit 48-bit mantissa, big-endian.
   */

  private static float unpackVaxF(byte[] b, int off) {
    // VAX keeps both 16-bit words little-endian but the high word first, so the bytes are read in
    // the order 1, 0, 3, 2; 1.0 is stored as 80 40 00 00.
    int bits = ((b[off + 1] & 0xFF) << 24) | ((b[off] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 8) | (b[off + 2] & 0xFF);
    int exp = (bits >>> 23) & 0xFF;
    // An exponent of zero means zero whatever the fraction; with the sign bit set, it is the
    // reserved operand, read as NaN.
    if (exp == 0) return (bits < 0) ? Float.NaN : 0f;
    // The 23 fraction bits follow a hidden 1, and the bias is 129 for this 1.f form: exponent 129
    // with fraction 0 gives 1.0.
    double v = Math.scalb(1.0 + (bits & 0x7FFFFF) / 8388608.0, exp - 129);
    return (float) ((bits < 0) ? -v : v);
  }

  private static void packVaxF(byte[] b, int off, float f) {
    int bits;
    double a = Math.abs((double) f);
    if (Double.isNaN(f)) bits = 0x80000000;                        // reserved operand
    else if (a < Math.scalb(1.0, -128)) bits = 0;                  // too small: zero
    else {
      int e = Math.getExponent(a);
      // The fraction is rounded to 23 bits; 8388608 is 2^23.
      long frac = Math.round((a / Math.scalb(1.0, e) - 1.0) * 8388608.0);
      // A fraction that rounds up to 2^23 carries into the exponent, so a value just under 2.0
      // becomes 1.0 * 2^1.
      if (frac >= 8388608L) { frac = 0; e++; }
      int exp = e + 129;
      // Floats from 2^127 up, and infinities, do not fit and are clipped to the largest VAX F
      // value.
      if (exp > 255 || Double.isInfinite(a)) { exp = 255; frac = 0x7FFFFF; }   // clip to the largest
      bits = ((f < 0) ? 0x80000000 : 0) | (exp << 23) | (int) frac;
    }
    // The bytes are written back in the same word-swapped order that unpackVaxF reads.
    b[off] = (byte) (bits >> 16); b[off + 1] = (byte) (bits >> 24);
    b[off + 2] = (byte) bits;     b[off + 3] = (byte) (bits >> 8);
  }

  private static double unpackVaxG(byte[] b, int off) {
    long bits = 0;
    // Each of the four 16-bit words is little-endian, and the first word holds the sign and
    // exponent.
    for (int w = 0; w < 8; w += 2) bits = (bits << 16) | ((b[off + w + 1] & 0xFFL) << 8) | (b[off + w] & 0xFFL);
    int exp = (int) ((bits >>> 52) & 0x7FF);
    if (exp == 0) return (bits < 0) ? Double.NaN : 0.0;
    // The bias is 1025 for the 1.f form, so 1.0 has exponent 1025.
    double v = Math.scalb(1.0 + (bits & 0xFFFFFFFFFFFFFL) * 0x1.0p-52, exp - 1025);
    return (bits < 0) ? -v : v;
  }

  private static void packVaxG(byte[] b, int off, double d) {
    long bits;
    double a = Math.abs(d);
    if (Double.isNaN(d)) bits = 0x8000000000000000L;
    else if (a < Double.MIN_NORMAL) bits = 0;
    else {
      int exp = Math.getExponent(a) + 1025;
      // VAX G and IEEE double both have 52 fraction bits after a hidden 1, so the fraction is
      // copied without rounding.
      long frac = Double.doubleToRawLongBits(a) & 0xFFFFFFFFFFFFFL;
      // Only doubles from 2^1023 up (exponent 2048) and infinities are clipped to the largest G
      // value.
      if (exp > 2047 || Double.isInfinite(a)) { exp = 2047; frac = 0xFFFFFFFFFFFFFL; }
      bits = ((d < 0) ? 0x8000000000000000L : 0) | ((long) exp << 52) | frac;
    }
    // The last word is written first, from the lowest 16 bits, so the word at off gets the sign
    // and exponent.
    for (int w = 6; w >= 0; w -= 2, bits >>>= 16) {
      b[off + w] = (byte) bits; b[off + w + 1] = (byte) (bits >>> 8);
    }
  }

  private static double unpackCray(byte[] b, int off) {
    long bits = unpackX(b, off, IEEE);
    // The 48-bit mantissa has no hidden bit, and a zero mantissa means zero whatever the exponent.
    long mant = bits & 0xFFFFFFFFFFFFL;
    if (mant == 0) return 0.0;
    int exp = (int) ((bits >>> 48) & 0x7FFF);
    // mant * 2^(exp-16384-48) equals 0.mmm * 2^(exp-16384): 1.0 has a mantissa of 2^47 and an
    // exponent of 16385.
    double v = Math.scalb((double) mant, exp - 16384 - 48);
    return (bits < 0) ? -v : v;
  }

  private static void packCray(byte[] b, int off, double d) {
    long bits;
    double a = Math.abs(d);
    // NaN has no CRAY form and is written as zero, like zero itself.
    if (a == 0 || Double.isNaN(d)) bits = 0;
    else {
      if (Double.isInfinite(a)) a = Double.MAX_VALUE;
      int e = Math.getExponent(a) + 1;                              // a = 0.1mmm * 2^e
      // getExponent gives the same value for every subnormal, so subnormals are scaled by 2^60
      // first to find their real exponent.
      if (a < Double.MIN_NORMAL) e = Math.getExponent(a * 0x1.0p60) + 1 - 60;
      // A double has 53 significant bits, so rounding to 48 drops five of them.
      long mant = Math.round(Math.scalb(a, 48 - e));
      // A mantissa that rounds up to 2^48 is renormalized with one more in the exponent.
      if (mant >= (1L << 48)) { mant >>= 1; e++; }
      bits = ((d < 0) ? 0x8000000000000000L : 0) | ((long) (e + 16384) << 48) | mant;
    }
    packX(b, off, bits, IEEE);
  }

  /*
   * ==============================================================================================
   * Array and buffer type conversions
   * ==============================================================================================
   */

  /**
   * Converts scalars from one data type to another, buffer to buffer.
   * @param src the source buffer
   * @param soff the byte offset into the source (for N and P types the data starts at this byte)
   * @param stype the source data type letter
   * @param dst the target buffer
   * @param doff the byte offset into the target
   * @param dtype the target data type letter
   * @param n the number of scalars
   * @param mode how floating point values are rounded to integers: 1 toward zero, 2 up, 3 down,
   *        4 or -1 to the nearest (halves away from zero), 6 to the nearest (halves to even)
   * @param clip true to clip values to the range of the target type, false to let integers wrap
   * @return the number of scalars converted
   */
  public static int type(byte[] src, int soff, byte stype, byte[] dst, int doff, byte dtype, int n,
                         int mode, boolean clip) {
    // Nothing is converted when n is 0 or less.
    if (n <= 0) return 0;
    byte rep = Shell.rep;
    // With the same type on both sides, the bytes are copied as they are, with no rounding,
    // clipping or change of representation.
    if (stype == dtype) {
      int bps = Data.getBPS(stype);
      if (bps > 0) System.arraycopy(src, soff, dst, doff, n * bps);
      else for (int i = 0; i < n; i++) putBufX(dst, doff, dtype, i, getBufX(src, soff, stype, i, rep), false, rep);
    }
    else if (isFloatType(stype)) {
      for (int i = 0; i < n; i++) putBufD(dst, doff, dtype, i, getBufD(src, soff, stype, i, rep), mode, clip, rep);
    }
    else {
      for (int i = 0; i < n; i++) putBufX(dst, doff, dtype, i, getBufX(src, soff, stype, i, rep), clip, rep);
    }
    return n;
  }

  /**
   * Converts scalars from a buffer (native representation) into a Java array.
   * @param buf the buffer
   * @param boff the byte offset into the buffer
   * @param btype the data type letter of the buffer
   * @param array the target array: double[], float[], long[], int[], short[] or byte[] (for byte[]
   *        the type letter B, N or P sets the range values are clipped to)
   * @param aoff the index of the first target element
   * @param atype the data type letter of the array
   * @param n the number of scalars
   */
  public static void bb2ja(byte[] buf, int boff, byte btype, Object array, int aoff, byte atype, int n) {
    if (n <= 0) return;
    byte rep = Shell.rep;
    byte at = arrayType(array, atype);
    // The bulk copy applies only when the array type equals the buffer type exactly; anything else
    // goes value by value, rounded and clipped.
    if (at == btype && bulkGet(buf, boff, btype, array, aoff, n, rep)) return;
    if (isFloatType(btype)) {
      // Floats going into integer arrays are rounded with halves away from zero, then clipped.
      for (int i = 0; i < n; i++) putArrD(array, at, aoff + i, getBufD(buf, boff, btype, i, rep), ROUND_ROUND, true);
    }
    else {
      for (int i = 0; i < n; i++) putArrX(array, at, aoff + i, getBufX(buf, boff, btype, i, rep), true);
    }
  }

  /**
   * Converts elements of a Java array into scalars of a buffer (native representation).
   * @param array the source array: double[], float[], long[], int[], short[] or byte[]
   * @param aoff the index of the first source element
   * @param atype the data type letter of the array
   * @param buf the target buffer
   * @param boff the byte offset into the buffer
   * @param btype the data type letter of the buffer
   * @param n the number of scalars
   */
  public static void ja2bb(Object array, int aoff, byte atype, byte[] buf, int boff, byte btype, int n) {
    if (n <= 0) return;
    byte rep = Shell.rep;
    byte at = arrayType(array, atype);
    if (at == btype && bulkPut(array, aoff, buf, boff, btype, n, rep)) return;
    if (isFloatType(at)) {
      for (int i = 0; i < n; i++) putBufD(buf, boff, btype, i, getArrD(array, aoff + i), ROUND_ROUND, true, rep);
    }
    else {
      for (int i = 0; i < n; i++) putBufX(buf, boff, btype, i, getArrX(array, aoff + i), true, rep);
    }
  }

  /**
   * Views a byte buffer (native representation) as floats.
   * @param buf the buffer
   * @param toArray true to copy the values, false for an array of the right length only
   * @return a new array of buf.length/4 values
   */
  public static float[] castF(byte[] buf, boolean toArray) {
    // Trailing bytes that do not fill a whole value are dropped, so 10 bytes give 2 floats.
    float[] a = new float[buf.length / 4];
    if (toArray) bb2ja(buf, 0, FLOAT, a, 0, FLOAT, a.length);
    return a;
  }

  /**
   * Views a byte buffer (native representation) as 2-byte integers.
   * @param buf the buffer
   * @param toArray true to copy the values, false for an array of the right length only
   * @return a new array of buf.length/2 values
   */
  public static short[] castI(byte[] buf, boolean toArray) {
    short[] a = new short[buf.length / 2];
    if (toArray) bb2ja(buf, 0, INT, a, 0, INT, a.length);
    return a;
  }

  /**
   * Views a byte buffer (native representation) as 4-byte integers.
   * @param buf the buffer
   * @param toArray true to copy the values, false for an array of the right length only
   * @return a new array of buf.length/4 values
   */
  public static int[] castL(byte[] buf, boolean toArray) {
    int[] a = new int[buf.length / 4];
    if (toArray) bb2ja(buf, 0, LONG, a, 0, LONG, a.length);
    return a;
  }

  /**
   * Writes an array made by {@link #castF} back into its byte buffer.
   * @param a the array
   * @param buf the buffer
   * @param toByteArray true to copy the values back, false to leave the buffer as it is
   */
  public static void uncast(float[] a, byte[] buf, boolean toByteArray) {
    // No more values are written than both the array and the buffer can hold.
    if (toByteArray) ja2bb(a, 0, FLOAT, buf, 0, FLOAT, Math.min(a.length, buf.length / 4));
  }

  /**
   * Writes an array made by {@link #castI} back into its byte buffer.
   * @param a the array
   * @param buf the buffer
   * @param toByteArray true to copy the values back, false to leave the buffer as it is
   */
  public static void uncast(short[] a, byte[] buf, boolean toByteArray) {
    if (toByteArray) ja2bb(a, 0, INT, buf, 0, INT, Math.min(a.length, buf.length / 2));
  }

  /**
   * Writes an array made by {@link #castL} back into its byte buffer.
   * @param a the array
   * @param buf the buffer
   * @param toByteArray true to copy the values back, false to leave the buffer as it is
   */
  public static void uncast(int[] a, byte[] buf, boolean toByteArray) {
    if (toByteArray) ja2bb(a, 0, LONG, buf, 0, LONG, Math.min(a.length, buf.length / 4));
  }

  private static boolean isFloatType(byte t) {
    return t == FLOAT || t == DOUBLE;
  }

  private static MidasException unsupportedType(byte t) {
    return new MidasException("Convert: unsupported data type '" + (char) t + "'");
  }

  /** The data type letter of a Java array; byte arrays keep B, N or P from the given letter. */
  private static byte arrayType(Object a, byte t) {
    if (a instanceof double[]) return DOUBLE;
    if (a instanceof float[])  return FLOAT;
    if (a instanceof long[])   return XLONG;
    if (a instanceof int[])    return LONG;
    if (a instanceof short[])  return INT;
    // A byte[] read as N or P keeps that letter, so its values are clipped to -8..7 or to 0..1.
    if (a instanceof byte[])   return (t == NIBBLE || t == PACKED) ? t : BYTE;
    throw new MidasException("Convert: unsupported array " + ((a == null) ? "null" : a.getClass().getSimpleName()));
  }

  private static long typeMin(byte t) {
    switch (t) {
      case BYTE:   return Byte.MIN_VALUE;
      case INT:    return Short.MIN_VALUE;
      case LONG:   return Integer.MIN_VALUE;
      case NIBBLE: return NMIN;
      case PACKED: return 0;
      default:     return Long.MIN_VALUE;
    }
  }

  private static long typeMax(byte t) {
    switch (t) {
      case BYTE:   return Byte.MAX_VALUE;
      case INT:    return Short.MAX_VALUE;
      case LONG:   return Integer.MAX_VALUE;
      case NIBBLE: return NMAX;
      case PACKED: return 1;
      default:     return Long.MAX_VALUE;
    }
  }

  private static double round(double v, int mode) {
    switch (mode) {
      case ROUND_CEILING:   return Math.ceil(v);
      case ROUND_FLOOR:     return Math.floor(v);
      case ROUND_HALF_EVEN: return Math.rint(v);
      case ROUND_HALF_UP:
      // Halves go away from zero, so 2.5 gives 3 and -2.5 gives -3; ROUND_HALF_EVEN gives 2 for
      // 2.5.
      case ROUND_ROUND:     return (v < 0) ? -Math.floor(0.5 - v) : Math.floor(v + 0.5);
      // Any other mode, 0 among them, rounds toward zero.
      default:              return (v < 0) ? Math.ceil(v) : Math.floor(v);
    }
  }

  /** Rounds a value for an integer type and clips it to the range of that type if asked. */
  private static long toIntegral(double v, byte t, int mode, boolean clip) {
    // NaN becomes 0.
    if (Double.isNaN(v)) return 0;
    double r = round(v, mode);
    if (clip) {
      long min = typeMin(t), max = typeMax(t);
      // Clipping works on the rounded double, so 300.7 rounded toward zero into B gives 127;
      // without clipping, the long 300 is later cut to its low byte, 44.
      if (r <= min) return min;
      if (r >= max) return max;
    }
    return (long) r;
  }

  private static long fit(long v, byte t, boolean clip) {
    // Without clipping, the value passes through and the caller's narrowing cast keeps only its
    // low bits.
    if (!clip) return v;
    long min = typeMin(t), max = typeMax(t);
    return (v < min) ? min : (v > max) ? max : v;
  }

  private static double getBufD(byte[] b, int off, byte t, int i, byte rep) {
    switch (t) {
      case DOUBLE: return unpackD(b, off + (i << 3), rep);
      case FLOAT:  return unpackF(b, off + (i << 2), rep);
      default:     return getBufX(b, off, t, i, rep);
    }
  }

  private static long getBufX(byte[] b, int off, byte t, int i, byte rep) {
    switch (t) {
      case BYTE:   return b[off + i];
      case INT:    return unpackI(b, off + (i << 1), rep);
      case LONG:   return unpackL(b, off + (i << 2), rep);
      case XLONG:  return unpackX(b, off + (i << 3), rep);
      // off is a byte offset; the shift turns it into the nibble (below, the bit) index of the
      // data start, and i counts nibbles or bits from there.
      case NIBBLE: return unpackN(b, (off << 1) + i, rep);
      case PACKED: return unpackP(b, (off << 3) + i, rep);
      case FLOAT:  return (long) unpackF(b, off + (i << 2), rep);
      case DOUBLE: return (long) unpackD(b, off + (i << 3), rep);
      default: throw unsupportedType(t);
    }
  }

  private static void putBufD(byte[] b, int off, byte t, int i, double v, int mode, boolean clip, byte rep) {
    switch (t) {
      case DOUBLE: packD(b, off + (i << 3), v, rep); break;
      case FLOAT:  packF(b, off + (i << 2), (float) v, rep); break;
      // toIntegral has already clipped, so there is no second clip here.
      default:     putBufX(b, off, t, i, toIntegral(v, t, mode, clip), false, rep); break;
    }
  }

  private static void putBufX(byte[] b, int off, byte t, int i, long v, boolean clip, byte rep) {
    switch (t) {
      // Longs beyond 2^53 (2^24 for float) lose their low bits here.
      case DOUBLE: packD(b, off + (i << 3), v, rep); break;
      case FLOAT:  packF(b, off + (i << 2), v, rep); break;
      case BYTE:   b[off + i] = (byte) fit(v, t, clip); break;
      case INT:    packI(b, off + (i << 1), (short) fit(v, t, clip), rep); break;
      case LONG:   packL(b, off + (i << 2), (int) fit(v, t, clip), rep); break;
      case XLONG:  packX(b, off + (i << 3), v, rep); break;
      // Unclipped nibbles keep only their low 4 bits, so 9 reads back as -7.
      case NIBBLE: packN(b, (off << 1) + i, (byte) fit(v, t, clip), rep); break;
      // Unclipped, only the lowest bit is kept, so 2 writes 0; clipped, 2 writes 1 and any
      // negative value writes 0.
      case PACKED: packP(b, (off << 3) + i, (byte) (fit(v, t, clip) & 1), rep); break;
      default: throw unsupportedType(t);
    }
  }

  private static double getArrD(Object a, int i) {
    if (a instanceof double[]) return ((double[]) a)[i];
    if (a instanceof float[])  return ((float[]) a)[i];
    return getArrX(a, i);
  }

  private static long getArrX(Object a, int i) {
    if (a instanceof long[])   return ((long[]) a)[i];
    if (a instanceof int[])    return ((int[]) a)[i];
    if (a instanceof short[])  return ((short[]) a)[i];
    if (a instanceof byte[])   return ((byte[]) a)[i];
    if (a instanceof double[]) return (long) ((double[]) a)[i];
    if (a instanceof float[])  return (long) ((float[]) a)[i];
    throw new MidasException("Convert: unsupported array " + ((a == null) ? "null" : a.getClass().getSimpleName()));
  }

  private static void putArrD(Object a, byte t, int i, double v, int mode, boolean clip) {
    if (a instanceof double[])     ((double[]) a)[i] = v;
    else if (a instanceof float[]) ((float[]) a)[i] = (float) v;
    else putArrX(a, t, i, toIntegral(v, t, mode, clip), false);
  }

  private static void putArrX(Object a, byte t, int i, long v, boolean clip) {
    if (a instanceof double[])     ((double[]) a)[i] = v;
    else if (a instanceof float[]) ((float[]) a)[i] = v;
    else if (a instanceof long[])  ((long[]) a)[i] = v;
    else if (a instanceof int[])   ((int[]) a)[i] = (int) fit(v, LONG, clip);
    else if (a instanceof short[]) ((short[]) a)[i] = (short) fit(v, INT, clip);
    else if (a instanceof byte[])  ((byte[]) a)[i] = (byte) fit(v, t, clip);
    else throw new MidasException("Convert: unsupported array " + ((a == null) ? "null" : a.getClass().getSimpleName()));
  }

  private static ByteBuffer view(byte[] buf, int off, byte rep) {
    // ByteBuffer.wrap shares buf, and the typed views made from it take over this byte order and
    // start at off.
    ByteBuffer bb = ByteBuffer.wrap(buf).order(isBigEndian(rep) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    bb.position(off);
    return bb;
  }

  /** Copies same-typed values from a buffer to an array; false if the type has no bulk copy. */
  private static boolean bulkGet(byte[] buf, int off, byte t, Object a, int aoff, int n, byte rep) {
    // VAX and CRAY floats need re-encoding, so those representations never take the bulk path.
    if (rep == VAX || rep == CRAY) return false;
    switch (t) {
      case BYTE:   System.arraycopy(buf, off, a, aoff, n); return true;
      case INT:    view(buf, off, rep).asShortBuffer().get((short[]) a, aoff, n); return true;
      case LONG:   view(buf, off, rep).asIntBuffer().get((int[]) a, aoff, n); return true;
      case XLONG:  view(buf, off, rep).asLongBuffer().get((long[]) a, aoff, n); return true;
      case FLOAT:  view(buf, off, rep).asFloatBuffer().get((float[]) a, aoff, n); return true;
      case DOUBLE: view(buf, off, rep).asDoubleBuffer().get((double[]) a, aoff, n); return true;
      // N, P and other types have no typed view and go value by value.
      default:     return false;
    }
  }

  /** Copies same-typed values from an array to a buffer; false if the type has no bulk copy. */
  private static boolean bulkPut(Object a, int aoff, byte[] buf, int off, byte t, int n, byte rep) {
    if (rep == VAX || rep == CRAY) return false;
    switch (t) {
      case BYTE:   System.arraycopy(a, aoff, buf, off, n); return true;
      case INT:    view(buf, off, rep).asShortBuffer().put((short[]) a, aoff, n); return true;
      case LONG:   view(buf, off, rep).asIntBuffer().put((int[]) a, aoff, n); return true;
      case XLONG:  view(buf, off, rep).asLongBuffer().put((long[]) a, aoff, n); return true;
      case FLOAT:  view(buf, off, rep).asFloatBuffer().put((float[]) a, aoff, n); return true;
      case DOUBLE: view(buf, off, rep).asDoubleBuffer().put((double[]) a, aoff, n); return true;
      default:     return false;
    }
  }

  /*
   * ==============================================================================================
   * Radix formatting of buffer bytes
   * ==============================================================================================
   */

  /**
   * Formats one scalar of a buffer in hexadecimal, e.g. "0x00FF" for a 2-byte 255. Scalars of 1,
   * 2, 4 or 8 bytes are read in the native representation; other lengths list the bytes in
   * buffer order.
   * @param buf the buffer
   * @param off the byte offset
   * @param n the number of bytes (less than 1 is taken as 1)
   * @return the hexadecimal text
   */
  public static String bb2hex(byte[] buf, int off, int n) {
    if (n < 1) n = 1;
    StringBuilder sb = new StringBuilder(2 + 2 * n).append("0x");
    // These sizes are read in the native representation, so a little-endian 2-byte 255 (bytes FF
    // 00) shows as 0x00FF.
    if (n == 1 || n == 2 || n == 4 || n == 8) {
      String h = Long.toHexString(unsignedScalar(buf, off, n)).toUpperCase();
      // The value is padded to two digits per byte.
      for (int i = h.length(); i < 2 * n; i++) sb.append('0');
      return sb.append(h).toString();
    }
    for (int i = 0; i < n; i++) {
      int b = buf[off + i] & 0xFF;
      // Other sizes list every byte in buffer order.
      sb.append(Character.toUpperCase(Character.forDigit(b >> 4, 16))).append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
    }
    return sb.toString();
  }

  /**
   * Formats one scalar of a buffer in octal, e.g. "0o377" for 255 (see {@link #bb2hex}).
   * @param buf the buffer
   * @param off the byte offset
   * @param n the number of bytes: 1, 2, 4 or 8 (others are read as a big-endian byte string of at
   *        most 8 bytes)
   * @return the octal text
   */
  public static String bb2oct(byte[] buf, int off, int n) {
    if (n < 1) n = 1;
    // Octal output is not padded.
    return "0o" + Long.toOctalString(unsignedScalar(buf, off, n));
  }

  /**
   * Formats one scalar of a buffer in binary with all its bits, e.g. "0b00000101" for a byte 5
   * (see {@link #bb2hex}).
   * @param buf the buffer
   * @param off the byte offset
   * @param n the number of bytes: 1, 2, 4 or 8 (others are read as a big-endian byte string of at
   *        most 8 bytes)
   * @return the binary text
   */
  public static String bb2bin(byte[] buf, int off, int n) {
    if (n < 1) n = 1;
    String b = Long.toBinaryString(unsignedScalar(buf, off, n));
    int bits = 8 * Math.min(n, 8);
    StringBuilder sb = new StringBuilder(2 + bits).append("0b");
    for (int i = b.length(); i < bits; i++) sb.append('0');
    return sb.append(b).toString();
  }

  private static long unsignedScalar(byte[] buf, int off, int n) {
    switch (n) {
      case 1: return buf[off] & 0xFFL;
      case 2: return unpackI(buf, off) & 0xFFFFL;
      case 4: return unpackL(buf, off) & 0xFFFFFFFFL;
      case 8: return unpackX(buf, off);
      default:
        long v = 0;
        // Only the first 8 bytes count, read big-endian, so bytes 01 02 03 give 0x010203 (66051).
        for (int i = 0; i < Math.min(n, 8); i++) v = (v << 8) | (buf[off + i] & 0xFF);
        return v;
    }
  }

  /*
   * ==============================================================================================
   * Simple number and text conversions
   * ==============================================================================================
   */

  /**
   * Reverses the order of the 32 bits of an integer.
   * @param v the value
   * @return the value with bit 0 and bit 31 (and so on) exchanged
   */
  public static int bitrev(int v) {
    return Integer.reverse(v);
  }

  /**
   * Wraps a double in a one-element Data buffer, the form numbers take in results.
   * @param v the value
   * @return a 'SD' Data
   */
  public static Object d2o(double v) {
    return new Data(v);
  }

  /**
   * Wraps an int in a one-element Data buffer, the form numbers take in results.
   * @param v the value
   * @return a 'SL' Data
   */
  public static Object l2o(int v) {
    return new Data(v);
  }

  /**
   * Formats a double, without a fraction when it is a whole number ("5" rather than "5.0").
   * @param v the value
   * @return the text
   */
  public static String d2s(double v) {
    // Whole numbers under 1e15 print without ".0"; larger ones such as 1e15 give "1.0E15", and
    // -0.0 gives "0".
    if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
    return Double.toString(v);
  }

  /**
   * Formats an int in decimal.
   * @param v the value
   * @return the text
   */
  public static String l2s(int v) {
    return Integer.toString(v);
  }

  /**
   * Formats an int in hexadecimal with a "0x" prefix, e.g. "0xFF"; the text converts back with
   * {@link #o2l(Object)}.
   * @param v the value
   * @return the text
   */
  public static String l2x(int v) {
    // A negative value shows all 8 digits, so -1 gives 0xFFFFFFFF, which s2l reads back as -1.
    return "0x" + Integer.toHexString(v).toUpperCase();
  }

  /*
   * ==============================================================================================
   * Degrees, minutes and seconds
   * ==============================================================================================
   */

  /**
   * Formats an angle as degrees, minutes and seconds separated by colons, e.g. -5.5042 gives
   * "-5:30:15.12".
   * @param deg the angle in degrees
   * @return the text
   */
  public static String deg2dms(double deg) {
    return dms(deg, ":", ":", "");
  }

  /**
   * Formats an angle as degrees, minutes and seconds with the degree sign, e.g. -5.5042 gives
   * "-5\u00b030'15.12\"".
   * @param deg the angle in degrees
   * @return the text
   */
  public static String deg2dmsUnicode(double deg) {
    return dms(deg, "\u00b0", "'", "\"");
  }

  private static String dms(double deg, String d, String m, String s) {
    if (Double.isNaN(deg) || Double.isInfinite(deg)) return Double.toString(deg);
    // Rounding to hundredths of an arc second before splitting lets 59.999" carry into the minute
    // instead of printing 60.00; -5.5042 gives 1981512, that is 5 degrees, 30 minutes and 1512
    // hundredths.
    long hundredths = Math.round(Math.abs(deg) * 360000.0);       // in 1/100 arc seconds
    long dd = hundredths / 360000, rest = hundredths % 360000;
    long mm = rest / 6000;
    rest %= 6000;
    // A value that rounds to zero gets no minus sign.
    String sign = (deg < 0 && hundredths != 0) ? "-" : "";
    return sign + dd + d + two(mm) + m + two(rest / 100) + "." + two(rest % 100) + s;
  }

  private static String two(long v) {
    // Only minutes and seconds are padded; degrees are not.
    return (v < 10) ? "0" + v : Long.toString(v);
  }

  /**
   * Reads an angle given in degrees, minutes and seconds. The numbers may be separated by any
   * other characters (":", spaces, the degree sign, ' and "), so "5:30:15", "5\u00b030'15\"" and
   * "5 30 15" all give 5.504166...; fewer numbers mean degrees and minutes, or degrees only. A
   * leading '-' or a direction letter S or W makes the angle negative (N and E are positive).
   * @param text the angle
   * @return the angle in degrees
   * @throws MidasException if there is no number in the text
   */
  public static double dms2deg(String text) {
    if (text == null) throw new MidasException("Convert.dms2deg: no angle given");
    String t = text.trim().toUpperCase();
    double sign = 1;
    // A direction letter counts only at the end, or else at the start, and only one is taken.
    if (!t.isEmpty() && "NSEW".indexOf(t.charAt(t.length() - 1)) >= 0) {
      if (t.endsWith("S") || t.endsWith("W")) sign = -sign;
      t = t.substring(0, t.length() - 1).trim();
    }
    else if (!t.isEmpty() && "NSEW".indexOf(t.charAt(0)) >= 0) {
      if (t.startsWith("S") || t.startsWith("W")) sign = -sign;
      t = t.substring(1).trim();
    }
    if (t.startsWith("-")) { sign = -sign; t = t.substring(1); }
    else if (t.startsWith("+")) t = t.substring(1);
    Matcher mt = DMS_NUMBER.matcher(t);
    double deg = 0, scale = 1;
    int count = 0;
    // At most three numbers are read, and further ones are ignored; "5 30 15" gives 5 + 30/60 +
    // 15/3600.
    while (count < 3 && mt.find()) {
      // DMS_NUMBER matches no sign, so a minus inside the text is skipped like any other
      // separator.
      deg += Double.parseDouble(mt.group()) / scale;
      scale *= 60;
      count++;
    }
    if (count == 0) throw new MidasException("Convert.dms2deg: invalid angle '" + text + "'");
    return sign * deg;
  }

  /*
   * ==============================================================================================
   * String parsing
   * ==============================================================================================
   */

  /**
   * Converts text to a double (see {@link #s2d(String, Object)}).
   * @param s the text
   * @return the value
   */
  public static double s2d(String s) {
    return s2d(s, null);
  }

  /**
   * Converts text to a double. The text may be a decimal number, an integer with a 0x, 0o or 0b
   * prefix, a time ("yyyy:mm:dd::hh:mm:ss", "hh:mm:ss" or ISO 8601, giving seconds since J1950),
   * <code>CALC(...)</code> with a stack expression such as "CALC(A,2,*)",
   * <code>TEST(...)</code> with a logical test giving 1 or 0, or (with a reference) the name of
   * a result. Blank text gives 0.
   * @param s the text
   * @param ref the context for result names, CALC and TEST, or null
   * @return the value
   * @throws MidasException if the text cannot be converted
   */
  public static double s2d(String s, Object ref) {
    String t = unquote(s);
    if (t.isEmpty()) return 0.0;
    String u = t.toUpperCase();
    // The prefix is matched in upper case, but the inner text keeps its case.
    if (u.startsWith("CALC(") && u.endsWith(")")) return calc(t.substring(5, t.length() - 1), ref);
    if (u.startsWith("TEST(") && u.endsWith(")")) return test(t.substring(5, t.length() - 1), ref) ? 1.0 : 0.0;
    // Radix literals are read exactly as longs before any decimal parsing, so 0x1F gives 31.
    Long radix = radixLiteral(t);
    if (radix != null) return radix.doubleValue();
    if (StringUtil.isNumber(t)) return Double.parseDouble(t);
    try {
      return Double.parseDouble(t);                               // NaN, Infinity, 1e5d ...
    }
    catch (NumberFormatException e) {
      // not a plain number, try the other forms
    }
    // The time forms are "::" after the first character, an ISO date, or a clock time such as
    // "12:30".
    if (t.indexOf("::") > 0 || ISO_DATE.matcher(t).matches() || CLOCK.matcher(t).matches()) {
      try {
        return Time.parseTime(t);
      }
      catch (RuntimeException e) {
        // The error quotes the text as it was given.
        throw new MidasException("Invalid time '" + s + "'", e);
      }
    }
    if (t.length() > 2 && t.startsWith("(") && t.endsWith(")")) {
      List<String> parts = splitList(t.substring(1, t.length() - 1));
      // A one-element list such as "(5)" gives its element; longer lists fall through and fail,
      // because lookupResult takes no names containing '('.
      if (parts.size() == 1) return s2d(parts.get(0), ref);
    }
    Object value = lookupResult(t, ref);
    // A text result is parsed without a reference, so a result naming another result is not
    // followed any further.
    if (value instanceof CharSequence) return s2d(value.toString(), null);
    if (value != null) return o2d(value, (Object) null);
    throw new MidasException("Invalid number '" + s + "'");
  }

  /**
   * Converts text to an int (see {@link #s2l(String, Object)}).
   * @param s the text
   * @return the value
   */
  public static int s2l(String s) {
    return s2l(s, null);
  }

  /**
   * Converts text to an int. Integers (also with a 0x, 0o or 0b prefix) are read exactly and
   * clipped to the int range; anything else is read as by {@link #s2d(String, Object)} and its
   * fraction dropped.
   * @param s the text
   * @param ref the context for result names, CALC and TEST, or null
   * @return the value
   * @throws MidasException if the text cannot be converted
   */
  public static int s2l(String s, Object ref) {
    String t = unquote(s);
    Long radix = radixLiteral(t);
    // The cast keeps the low 32 bits, so 0x100000000 gives 0.
    if (radix != null) return (int) radix.longValue();           // 0xFFFFFFFF gives -1
    // Under 19 characters the long cannot overflow; the value is then clipped, so "3000000000"
    // gives 2147483647.
    if (StringUtil.isInteger(t) && t.length() < 19) return (int) fit(Long.parseLong(t), LONG, true);
    // Longer integers and all other text go through double, whose cast to int also clips.
    return (int) s2d(s, ref);
  }

  /**
   * Converts text to a long; integers are read exactly, other text as by
   * {@link #s2d(String, Object)} with the fraction dropped.
   */
  private static long s2x(String s, Object ref) {
    String t = unquote(s);
    Long radix = radixLiteral(t);
    if (radix != null) return radix.longValue();
    if (StringUtil.isInteger(t)) {
      try {
        return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
      }
      catch (NumberFormatException e) {
        // Integer text beyond the long range gives the nearest limit.
        return t.startsWith("-") ? Long.MIN_VALUE : Long.MAX_VALUE;
      }
    }
    // The double is cut toward zero and clipped to the long range; NaN gives 0.
    return (long) s2d(s, ref);
  }

  /**
   * Converts text to a long that may end in a size letter: K (10^3), M (10^6), G (10^9) or T
   * (10^12), in either case. For example "512M" gives 512000000 and "1.5K" gives 1500.
   * @param s the text
   * @return the value
   * @throws MidasException if the text cannot be converted
   */
  public static long s2xl(String s) {
    String t = unquote(s);
    // Blank text and radix literals take no size letter.
    if (t.isEmpty() || radixLiteral(t) != null) return s2x(t, null);
    long mult;
    switch (Character.toUpperCase(t.charAt(t.length() - 1))) {
      case 'K': mult = 1000L; break;
      case 'M': mult = 1000000L; break;
      case 'G': mult = 1000000000L; break;
      case 'T': mult = 1000000000000L; break;
      default:  return s2x(t, null);
    }
    String num = t.substring(0, t.length() - 1).trim();
    // Integer numbers are multiplied exactly, so "512M" gives 512000000.
    if (StringUtil.isInteger(num)) return s2x(num, null) * mult;
    // Fractions are multiplied as doubles and rounded, so "1.5K" gives 1500.
    return Math.round(s2d(num, null) * mult);
  }

  /**
   * Converts text to an object of any type (see {@link #s2o(String, char, Object)} with '_').
   * @param s the text
   * @param ref the context for result names, or null
   * @return the object
   */
  public static Object s2o(String s, Object ref) {
    return s2o(s, '_', ref);
  }

  /**
   * Converts text to an object of a given type:
   * <ul>
   * <li>D, F, X, L, I, B, N, P: a Data of that type. The text is one number (see
   *     {@link #s2d(String, Object)}) or a list such as "(1,2)", which gives a complex, vector or
   *     quad mode Data for 2, 3 or 4 values. With a reference, a result name gives the result
   *     converted to the type.</li>
   * <li>S, Q or O: the text itself; U: the text in upper case; A: an ASCII Data.</li>
   * <li>Z: a Boolean (see {@link #o2z(Object, Object)}); T: a Table (see
   *     {@link #o2t(Object, Object)}).</li>
   * <li>'_' (any): a quoted string without its quotes, a Table for "{...}", a 'SD' Data for a
   *     number, a Data for a list of numbers, the value of a result (with a reference) or else the
   *     text itself.</li>
   * </ul>
   * @param s the text (null gives null)
   * @param type the type code
   * @param ref the context for result names, or null
   * @return the object
   * @throws MidasException if the text cannot be converted to the type
   */
  public static Object s2o(String s, char type, Object ref) {
    if (s == null) return null;
    char t = Character.toUpperCase(type);
    switch (t) {
      case 'S': case 'Q': case 'O':
        return s;
      case 'U':
        return s.toUpperCase();
      case 'A':
        return new Data(s);
      case 'Z':
        return Boolean.valueOf(o2z(s, ref));
      case 'T':
        return o2t(s, ref);
      case '_': case ' ': case 0:
        return anyObject(s, ref);
      case 'D': case 'F': case 'X': case 'L': case 'I': case 'B': case 'N': case 'P':
        return textToData(s, (byte) t, ref);
      default:
        throw new MidasException("Unsupported conversion of '" + s + "' to type '" + type + "'");
    }
  }

  private static Object anyObject(String s, Object ref) {
    String t = s.trim();
    int n = t.length();
    // Blank text comes back as given, untrimmed.
    if (n == 0) return s;
    char c0 = t.charAt(0), c1 = t.charAt(n - 1);
    // Quoted text loses only its outer quotes; white space inside them stays.
    if (n >= 2 && c0 == '"' && c1 == '"') return t.substring(1, n - 1);
    if (c0 == '{' && c1 == '}') return new Table(t);
    // Any single number, whatever its form, becomes a one-value double Data.
    if (StringUtil.isNumber(t) || radixLiteral(t) != null) return new Data(s2d(t, null));
    if (n > 2 && c0 == '(' && c1 == ')') {
      try {
        return textToData(t, DOUBLE, ref);
      }
      catch (MidasException e) {
        return s;
      }
    }
    Object value = lookupResult(t, ref);
    return (value != null) ? value : s;
  }

  /** Converts a number, a list of numbers or a result name to a Data of the given type. */
  private static Data textToData(String s, byte type, Object ref) {
    String t = unquote(s);
    boolean list = t.length() >= 2 && t.startsWith("(") && t.endsWith(")");
    List<String> parts = list ? splitList(t.substring(1, t.length() - 1))
        : ISO_DATE.matcher(t).matches() ? new ArrayList<String>(Arrays.asList(t)) : splitList(t);
    // Empty text gives a single zero.
    if (parts.isEmpty()) parts.add("0");
    if (parts.size() == 1 && !list) {
      String p = parts.get(0);
      // Only a single bare part may be a result name, and literals are never looked up.
      if (!isLiteral(p)) {
        Object value = lookupResult(p, ref);
        // A text result falls through, and s2d below then reads the result by name.
        if (value != null && !(value instanceof String)) return objectToData(value, type, ref);
      }
    }
    int n = parts.size();
    Data d = new Data("S" + (char) type, n);
    for (int i = 0; i < n; i++) {
      String p = unquote(parts.get(i));
      Long radix = radixLiteral(p);
      // Radix literals go in exactly through long, not through double.
      if (radix != null) putBufX(d.buf, 0, type, i, radix, true, d.rep);
      else if (type == XLONG && StringUtil.isInteger(p)) putBufX(d.buf, 0, type, i, s2x(p, ref), true, d.rep);
      else putBufD(d.buf, 0, type, i, s2d(p, ref), ROUND_DOWN, true, d.rep);
    }
    // Two to four values get their mode from resetMode.
    if (n > 1 && n <= 4) d.resetMode();
    return d;
  }

  /** Converts any object to a Data of the given numeric type. */
  private static Data objectToData(Object o, byte type, Object ref) {
    if (o instanceof Data) {
      Data d = (Data) o;
      if (d.type == ASCII) return textToData(d.toString(), type, ref);
      // A Data of the same type is returned itself, not a copy.
      if (d.type == type) return d;
      int n = d.size * d.ape * d.spa;
      // The mode is kept, and the element count is the scalar count divided by the scalars per
      // element.
      Data out = new Data("" + (char) d.mode + (char) type, n / Math.max(d.spa, 1));
      type(d.buf, d.boff, d.type, out.buf, 0, type, n, ROUND_DOWN, true);
      return out;
    }
    if (o instanceof CharSequence) return textToData(o.toString(), type, ref);
    Data d = new Data("S" + (char) type, 1);
    if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
      putBufX(d.buf, 0, type, 0, ((Number) o).longValue(), true, d.rep);
    }
    else if (o instanceof Number) {
      putBufD(d.buf, 0, type, 0, ((Number) o).doubleValue(), ROUND_DOWN, true, d.rep);
    }
    else if (o instanceof Boolean) {
      putBufX(d.buf, 0, type, 0, ((Boolean) o) ? 1 : 0, true, d.rep);
    }
    else if (o instanceof Time) {
      putBufD(d.buf, 0, type, 0, ((Time) o).getSec(), ROUND_DOWN, true, d.rep);
    }
    else if (o.getClass().isArray() && o.getClass().getComponentType().isPrimitive() && !(o instanceof boolean[]) && !(o instanceof char[])) {
      return objectToData(new Data(o), type, ref);
    }
    else {
      return textToData(o.toString(), type, ref);
    }
    return d;
  }

  /** True for text that is a number rather than a name. */
  private static boolean isLiteral(String s) {
    String t = s.trim();
    return t.isEmpty() || StringUtil.isNumber(t) || radixLiteral(t) != null || t.indexOf("::") > 0
        || !Character.isLetter(t.charAt(0));
  }

  /** Removes white space and one pair of surrounding double quotes; null gives "". */
  private static String unquote(String s) {
    if (s == null) return "";
    String t = s.trim();
    // Only one pair of quotes is removed.
    if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') t = t.substring(1, t.length() - 1).trim();
    return t;
  }

  /** Reads an integer with a 0x, 0o or 0b prefix (and optional sign); null if it is not one. */
  private static Long radixLiteral(String s) {
    int i = 0, n = s.length();
    boolean neg = false;
    if (n > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
      neg = (s.charAt(0) == '-');
      i = 1;
    }
    // At least one digit must follow the prefix, so "0x" alone is not a literal.
    if (n < i + 3 || s.charAt(i) != '0') return null;
    char p = Character.toLowerCase(s.charAt(i + 1));
    int radix = (p == 'x') ? 16 : (p == 'o') ? 8 : (p == 'b') ? 2 : 0;
    if (radix == 0) return null;
    try {
      // The digits are read unsigned, so "0xFFFFFFFFFFFFFFFF" gives -1; the sign is applied
      // afterwards.
      long v = Long.parseUnsignedLong(s.substring(i + 2), radix);
      return neg ? -v : v;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /** Splits a list at commas and white space that are not inside brackets or quotes. */
  private static List<String> splitList(String s) {
    List<String> out = new ArrayList<String>();
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i <= s.length(); i++) {
      // A comma placed past the end flushes the last part.
      char c = (i < s.length()) ? s.charAt(i) : ',';
      // Quote characters stay in the part, and separators between them do not split it.
      if (c == '"') quoted = !quoted;
      else if (quoted) continue;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && depth > 0) depth--;
      else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
        String p = s.substring(start, i).trim();
        // Empty parts are dropped, so "1,,2" gives two parts and "1, (2,3) x" gives "1", "(2,3)"
        // and "x".
        if (!p.isEmpty()) out.add(p);
        start = i + 1;
      }
    }
    return out;
  }

  /**
   * Evaluates a stack (reverse Polish) expression, given as comma or space separated operands
   * and operators, e.g. "A,2,*", with the calculator's argument stack.
   */
  private static double calc(String expr, Object ref) {
    Parser p = new Parser(expr, true);
    int n = p.elements();
    if (n == 0) throw new MidasException("Empty expression in CALC()");
    ArgStack stack = new ArgStack(n + 1, n + 1, 'D', 1, 0);
    for (int i = 1; i <= n; i++) stack.parseNext(p.get(i), ref);
    stack.parseStackOut("CALC");
    stack.parseDone();
    stack.process();
    return stack.result()[0];
  }

  /** Evaluates a logical test, such as "A,.GT.,2", the way the IF command does. */
  private static boolean test(String expr, Object ref) {
    Args args = new Args(ref2Midas(ref), new Parser(expr, true));
    return args.logicalTest();
  }

  /**
   * Looks up a result by name. Only plain names (letters, digits, '_' and dots, starting with a
   * letter) are looked up, and only when there is a reference.
   */
  private static Object lookupResult(String name, Object ref) {
    if (ref == null || name == null) return null;
    String key = name.trim();
    // Texts containing '(' or ':' are lists or times, never names, and the whole key must be a
    // valid result name.
    if (key.isEmpty() || key.indexOf('(') >= 0 || key.indexOf(':') >= 0
        || Results.validNameLength(key, 0) != key.length()) return null;
    Table results = null;
    if (ref instanceof Table) results = (Table) ref;
    else {
      Midas m = ref2Midas(ref);
      if (m != null) results = m.results;
    }
    if (results == null) return null;
    try {
      return results.get(key.toUpperCase());
    }
    catch (RuntimeException e) {
      // A failing lookup counts as no result.
      return null;
    }
  }

  /*
   * ==============================================================================================
   * Object conversions
   * ==============================================================================================
   */

  /**
   * Converts an object to a double: numbers, Booleans (1 or 0), Data (first value), Time
   * (seconds since J1950) and text (see {@link #s2d(String, Object)}). Null gives 0.
   * @param o the object
   * @return the value
   * @throws MidasException if the object cannot be converted
   */
  public static double o2d(Object o) {
    return o2d(o, (Object) null);
  }

  /**
   * Converts an object to a double (see {@link #o2d(Object)}), resolving result names in text
   * through the reference.
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static double o2d(Object o, Object ref) {
    if (o == null) return 0.0;
    if (o instanceof Number) return ((Number) o).doubleValue();
    if (o instanceof Data) return ((Data) o).toD();
    if (o instanceof Boolean) return ((Boolean) o) ? 1.0 : 0.0;
    if (o instanceof Time) return ((Time) o).getSec();
    return s2d(o.toString(), ref);
  }

  /**
   * Converts an object to a double, giving a default for null or anything that cannot be
   * converted.
   * @param o the object
   * @param def the default value
   * @return the value
   */
  public static double o2d(Object o, double def) {
    if (o == null) return def;
    try {
      return o2d(o, (Object) null);
    }
    catch (MidasException e) {
      return def;
    }
  }

  /**
   * Converts an object to a float (see {@link #o2d(Object)}).
   * @param o the object
   * @return the value
   */
  public static float o2f(Object o) {
    return (float) o2d(o, (Object) null);
  }

  /**
   * Converts an object to a float (see {@link #o2d(Object, Object)}).
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static float o2f(Object o, Object ref) {
    return (float) o2d(o, ref);
  }

  /**
   * Converts an object to a long. Integer numbers and integer text are converted exactly; other
   * values lose their fraction.
   * @param o the object
   * @return the value
   */
  public static long o2x(Object o) {
    return o2x(o, null);
  }

  /**
   * Converts an object to a long (see {@link #o2x(Object)}).
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static long o2x(Object o, Object ref) {
    if (o == null) return 0;
    if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
    // Other numbers lose their fraction toward zero and are clipped to the long range.
    if (o instanceof Number) return (long) ((Number) o).doubleValue();
    if (o instanceof Data) {
      Data d = (Data) o;
      // Only an X Data is read as an exact long; other Data go through their first value as a
      // double.
      return (d.type == XLONG) ? d.getX(0) : (d.type == ASCII) ? s2x(d.toString(), ref) : (long) d.toD();
    }
    if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
    if (o instanceof Time) return (long) ((Time) o).getSec();
    return s2x(o.toString(), ref);
  }

  /**
   * Converts an object to an int (see {@link #o2x(Object)}); values outside the int range are
   * clipped.
   * @param o the object
   * @return the value
   */
  public static int o2l(Object o) {
    return o2l(o, null);
  }

  /**
   * Converts an object to an int (see {@link #o2l(Object)}).
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static int o2l(Object o, Object ref) {
    if (o instanceof CharSequence) return s2l(o.toString(), ref);
    // The cast cuts toward zero and clips, so 2.9 gives 2 and 1e10 gives 2147483647.
    if (o instanceof Double || o instanceof Float) return (int) ((Number) o).doubleValue();
    return (int) fit(o2x(o, ref), LONG, true);
  }

  /**
   * Converts an object to a short, clipping to its range (see {@link #o2x(Object)}).
   * @param o the object
   * @return the value
   */
  public static short o2i(Object o) {
    return o2i(o, null);
  }

  /**
   * Converts an object to a short, clipping to its range.
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static short o2i(Object o, Object ref) {
    return (short) fit(o2x(o, ref), INT, true);
  }

  /**
   * Converts an object to a byte, clipping to its range (see {@link #o2x(Object)}).
   * @param o the object
   * @return the value
   */
  public static byte o2b(Object o) {
    return o2b(o, null);
  }

  /**
   * Converts an object to a byte, clipping to its range.
   * @param o the object
   * @param ref the context for result names, or null
   * @return the value
   */
  public static byte o2b(Object o, Object ref) {
    return (byte) fit(o2x(o, ref), BYTE, true);
  }

  /**
   * Converts an object to a boolean (see {@link #o2z(Object, Object)}).
   * @param o the object
   * @return the value
   */
  public static boolean o2z(Object o) {
    return o2z(o, null);
  }

  /**
   * Converts an object to a boolean. Booleans are kept; numbers and numeric Data are true when
   * not zero; text is true for Y, YES, T, TRUE or ON, false for N, NO, F, FALSE or OFF (in any
   * case) and otherwise read as a number. Null and blank text are false. Other text is false,
   * with a warning through the reference when there is one.
   * @param o the object
   * @param ref the context for warnings, or null
   * @return the value
   */
  public static boolean o2z(Object o, Object ref) {
    if (o == null) return false;
    if (o instanceof Boolean) return (Boolean) o;
    if (o instanceof Number) return ((Number) o).doubleValue() != 0;
    // ASCII Data is judged by its text.
    if (o instanceof Data && ((Data) o).type != ASCII) return ((Data) o).toD() != 0;
    String s = o.toString().trim();
    if (s.isEmpty()) return false;
    if (StringUtil.isTrue(s)) return true;
    if (StringUtil.isFalse(s)) return false;
    String t = unquote(s);
    // Numeric text is true unless it is zero, so "0" and "0x0" are false and "0.5" is true.
    if (StringUtil.isNumber(t) || radixLiteral(t) != null) return s2d(t, null) != 0;
    // Quoted text is tested again without its quotes.
    if (!t.equals(s)) return o2z(t, ref);
    if (ref != null) {
      Midas m = ref2Midas(ref);
      if (m != null) m.warning("Invalid boolean value '" + s + "', taken as false");
    }
    return false;
  }

  /**
   * Converts an object to a boolean (see {@link #o2z(Object, Object)}).
   * @param o the object
   * @param ref the context for warnings, or null
   * @return the value
   */
  public static boolean o2bool(Object o, Object ref) {
    return o2z(o, ref);
  }

  /**
   * Converts an object to a String: text as it is, Data by its value (a single real number
   * without a fraction when it is whole, "6" rather than "6.0"), arrays of objects as their
   * elements joined with commas, numeric arrays as a Data of their values, "(1.5,2.5)", and
   * anything else by toString(). Null gives null.
   * @param o the object
   * @return the text
   */
  public static String o2s(Object o) {
    if (o == null) return null;
    if (o instanceof String) return (String) o;
    if (o instanceof Data && ((Data) o).size * ((Data) o).ape * ((Data) o).spa == 1
        && (((Data) o).type == DOUBLE || ((Data) o).type == FLOAT)) {
      double v = ((Data) o).toD();
      // A non-whole float is shown as a float, so 0.1f prints "0.1" rather than its widened double
      // digits; whole values go through d2s and give "6".
      return (v != Math.rint(v) && ((Data) o).type == FLOAT) ? Float.toString((float) v) : d2s(v);
    }
    // This check comes before the array case below, which would turn a char[] into a Data.
    if (o instanceof char[]) return new String((char[]) o);
    if (o instanceof Object[]) return StringUtil.join((Object[]) o, ",");
    if (o.getClass().isArray() && o.getClass().getComponentType().isPrimitive() && !(o instanceof boolean[])) {
      return new Data(o).toString();
    }
    return o.toString();
  }

  /**
   * Converts an object to a String (see {@link #o2s(Object)}).
   * @param o the object
   * @param ref the caller's context (not needed for text)
   * @return the text
   */
  public static String o2s(Object o, Object ref) {
    return o2s(o);
  }

  /**
   * Converts an object to a Number: numbers as they are, numeric Data by its first value and
   * numeric text as a Long (integers) or Double. Anything else, including non-numeric text,
   * gives null.
   * @param o the object
   * @return the number, or null
   */
  public static Number o2n(Object o) {
    if (o == null) return null;
    if (o instanceof Number) return (Number) o;
    if (o instanceof Data) {
      Data d = (Data) o;
      if (d.type == ASCII) return o2n(d.toString());
      // A Data with no elements gives null.
      if (d.size <= 0) return null;
      return (d.type == XLONG) ? (Number) Long.valueOf(d.getX(0)) : (Number) Double.valueOf(d.toD());
    }
    if (!(o instanceof CharSequence)) return null;
    String t = o.toString().trim();
    Long radix = radixLiteral(t);
    if (radix != null) return radix;
    if (StringUtil.isInteger(t)) {
      try {
        return Long.valueOf(t.startsWith("+") ? t.substring(1) : t);
      }
      catch (NumberFormatException e) {
        // Integer text beyond the long range becomes a Double.
        return Double.valueOf(t);
      }
    }
    if (StringUtil.isNumber(t)) return Double.valueOf(t);
    return null;
  }

  /**
   * Converts an object to an array of doubles: double arrays as they are, other numeric arrays
   * and collections element by element, Data by all its values, a number as one value and text
   * such as "(1,2,3)" by its values. Null gives null.
   * @param o the object
   * @return the values
   */
  public static double[] o2da(Object o) {
    if (o == null) return null;
    // A double[] is returned itself, not copied.
    if (o instanceof double[]) return (double[]) o;
    if (o instanceof Data) {
      Data d = (Data) o;
      if (d.type == ASCII) return o2da(d.toString());
      double[] a = new double[d.size * d.ape * d.spa];
      d.toArray(a);
      return a;
    }
    if (o instanceof float[] || o instanceof long[] || o instanceof int[] || o instanceof short[] || o instanceof byte[]) {
      int n = java.lang.reflect.Array.getLength(o);
      double[] a = new double[n];
      for (int i = 0; i < n; i++) a[i] = getArrD(o, i);
      return a;
    }
    // Object arrays are read element by element, like a collection.
    if (o instanceof Object[]) o = Arrays.asList((Object[]) o);
    if (o instanceof Collection) {
      Collection<?> c = (Collection<?>) o;
      double[] a = new double[c.size()];
      int i = 0;
      for (Object e : c) a[i++] = o2d(e);
      return a;
    }
    if (o instanceof Number || o instanceof Boolean || o instanceof Time) return new double[] { o2d(o) };
    // Text is parsed as a number or a list without a reference, so result names are not read.
    return o2da(textToData(o.toString(), DOUBLE, null));
  }

  /**
   * Converts an object to a Table (see {@link #o2t(Object, Object)}).
   * @param o the object
   * @return the table, or null
   */
  public static Table o2t(Object o) {
    return o2t(o, null);
  }

  /**
   * Converts an object to a Table. A Table is kept, a Map is copied into a new Table and text is
   * read as: a table literal "{KEY=value,...}"; with a reference, the name of a result holding a
   * table; a "KEY=value,..." list; or else the name of a table file (such as "my.tbl"), which is
   * read if it exists. Null, blank text and files that do not exist give null.
   * @param o the object
   * @param ref the context for result names and files, or null
   * @return the table, or null
   * @throws MidasException if the object cannot be converted to a table
   */
  public static Table o2t(Object o, Object ref) {
    if (o == null) return null;
    if (o instanceof Table) return (Table) o;
    if (o instanceof Map) {
      Table t = new Table();
      // Keys go through String.valueOf, so a null key becomes "null".
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) t.put(String.valueOf(e.getKey()), e.getValue());
      return t;
    }
    if (o instanceof Data && ((Data) o).type != ASCII) {
      throw new MidasException("Cannot convert numeric data " + o + " to a table");
    }
    if (!(o instanceof CharSequence || o instanceof Data)) {
      throw new MidasException("Cannot convert " + o.getClass().getName() + " to a table");
    }
    String s = o.toString().trim();
    if (s.isEmpty()) return null;
    if (s.startsWith("{")) return new Table(s);
    Object value = lookupResult(s, ref);
    // A non-text result is converted without the reference, so it is not looked up again.
    if (value != null && !(value instanceof CharSequence)) return o2t(value, null);
    if (value != null) {
      String v = value.toString().trim();
      if (v.startsWith("{")) return new Table(v);
      // A text result that is not a table literal takes the place of the name.
      if (!v.isEmpty()) s = v;
    }
    // A "KEY=value" list is read directly unless the text ends in .tbl, in which case it is taken
    // as a file name.
    if (s.indexOf('=') > 0 && !s.toLowerCase().endsWith(".tbl")) return new Table(s);
    TextFile tf;
    try {
      tf = new TextFile((MidasReference) ref2Midas(ref), s);
      if (!tf.exists()) return null;
    }
    catch (RuntimeException e) {
      return null;                                                // not a usable file name
    }
    return new Table(tf);
  }

  /**
   * Converts an object to another object (see {@link #o2o(Object, char, Object)} with '_').
   * @param o the object
   * @param ref the context for result names, or null
   * @return the converted object
   */
  public static Object o2o(Object o, Object ref) {
    return o2o(o, '_', ref);
  }

  /**
   * Converts an object to a given type code (see {@link #s2o(String, char, Object)} for text):
   * D, F, X, L, I, B, N, P give a Data of that type (Data keeps its mode), S and Q a String, U an
   * upper case String, A an ASCII Data, Z a Boolean, T a Table, and '_' or O the object
   * unchanged.
   * @param o the object (null gives null)
   * @param type the type code
   * @param ref the context for result names, or null
   * @return the converted object
   * @throws MidasException if the object cannot be converted to the type
   */
  public static Object o2o(Object o, char type, Object ref) {
    if (o == null) return null;
    // A String always goes through s2o, so even with '_' the text "5" becomes a Data, not the same
    // String.
    if (o instanceof String) return s2o((String) o, type, ref);
    char t = Character.toUpperCase(type);
    switch (t) {
      case '_': case ' ': case 0: case 'O':
        return o;
      case 'S': case 'Q':
        return o2s(o);
      case 'U':
        return o2s(o).toUpperCase();
      case 'A':
        return (o instanceof Data && ((Data) o).type == ASCII) ? o : new Data(o2s(o));
      case 'Z':
        return Boolean.valueOf(o2z(o, ref));
      case 'T':
        return o2t(o, ref);
      case 'D': case 'F': case 'X': case 'L': case 'I': case 'B': case 'N': case 'P':
        return objectToData(o, (byte) t, ref);
      default:
        throw new MidasException("Unsupported conversion of " + o.getClass().getSimpleName() + " to type '" + type + "'");
    }
  }

  /**
   * Converts an object to a type given as a type code or as a format (mode and type, such as
   * "CD"). With a format the values are regrouped into elements of that mode, so "(1,2)" with
   * "CD" gives one complex double.
   * @param o the object (null gives null)
   * @param format a type code, or a mode letter followed by a numeric type letter
   * @param ref the context for result names, or null
   * @return the converted object
   * @throws MidasException if the object cannot be converted, or its values do not fill whole
   *         elements of the mode
   */
  public static Object o2o(Object o, String format, Object ref) {
    if (format == null || format.isEmpty()) return o2o(o, '_', ref);
    if (format.length() == 1) return o2o(o, format.charAt(0), ref);
    char mode = Character.toUpperCase(format.charAt(0));
    // The values are converted to the type letter first and regrouped by the mode afterwards.
    Object v = o2o(o, format.charAt(1), ref);
    if (!(v instanceof Data)) throw new MidasException("Format " + format + " needs a numeric type");
    Data d = (Data) v;
    int n = d.size * d.ape * d.spa;
    int spa = Data.getSPA(mode);
    // The values must fill whole elements of the mode.
    if (n % spa != 0) throw new MidasException("Cannot convert " + n + " values to format " + format);
    if (d.mode == mode) return d;
    Data out = new Data("" + mode + (char) d.type, n / spa);
    // The type is the same on both sides, so the values are copied unchanged into the new mode.
    type(d.buf, d.boff, d.type, out.buf, 0, d.type, n, ROUND_DOWN, false);
    return out;
  }

  /*
   * ==============================================================================================
   * References
   * ==============================================================================================
   */

  /**
   * Gets the Midas context of a reference.
   * @param ref the reference (null gives the shared context)
   * @return the Midas context
   */
  public static Midas ref2Midas(MidasReference ref) {
    if (ref == null) return Shell.getSharedMidasContext();
    Midas m = ref.getMidas();
    return (m != null) ? m : Shell.getSharedMidasContext();
  }

  /**
   * Gets the Midas context of a reference: a Midas, a MidasReference, a command or an Args.
   * Anything else (also null) gives the shared context.
   * @param ref the reference
   * @return the Midas context
   */
  public static Midas ref2Midas(Object ref) {
    Midas m = null;
    // A Midas is taken as its own context.
    if (ref instanceof Midas) m = (Midas) ref;
    else if (ref instanceof MidasReference) m = ((MidasReference) ref).getMidas();
    if (m == null && ref instanceof Command) m = ((Command) ref).M;
    if (m == null && ref instanceof Args) m = ((Args) ref).M;
    // When no context is found the shared one is used, so ref2Results gives null only when there
    // is no shared context either.
    return (m != null) ? m : Shell.getSharedMidasContext();
  }

  /**
   * Gets the results table of a reference's Midas context.
   * @param ref the reference (see {@link #ref2Midas(Object)})
   * @return the results, or null if there is no context
   */
  public static Results ref2Results(Object ref) {
    Midas m = ref2Midas(ref);
    return (m == null) ? null : m.results;
  }

  /**
   * Describes a reference for messages: a command by its name and id, anything else by
   * toString().
   * @param ref the reference
   * @return the description ("null" for null)
   */
  public static String ref2String(Object ref) {
    if (ref == null) return "null";
    if (ref instanceof Command) {
      Command c = (Command) ref;
      String name = c.name, id = c.id;
      boolean noName = (name == null || name.isEmpty()), noId = (id == null || id.isEmpty());
      if (noName) return noId ? c.getClass().getSimpleName() : id;
      // An ID equal to the name, ignoring case, is left out: name FFT with ID A gives "FFT(A)",
      // and with ID fft just "FFT".
      return (noId || id.equalsIgnoreCase(name)) ? name : name + "(" + id + ")";
    }
    return ref.toString();
  }
}
