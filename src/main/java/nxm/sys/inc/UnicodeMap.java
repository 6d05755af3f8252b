/*
 * Adds named char constants for non-ASCII symbols as numeric code points, so the source text
 * itself stays ASCII. Implementing AsciiMap makes all of its constants reachable through this
 * class as well.
 */
package nxm.sys.inc;

/** Mapping for characters which use the unicode
 *  encoding in classes without UNICODE encoding.
 */
public final class UnicodeMap implements AsciiMap
  {
  public static final char DEGREE_SIGN            = 0xB0;
  public static final char PLUS_MINUS_SIGN        = 0xB1;
  public static final char SUPERSCRIPT_TWO        = 0xB2;
  public static final char SUPERSCRIPT_THREE      = 0xB3;
  public static final char MICRO_SIGN             = 0xB5;
  public static final char MIDDLE_DOT             = 0xB7;
  public static final char SUPERSCRIPT_ONE        = 0xB9;
  public static final char INFINITY               = 0x221E;
  /**
   * SQUARED and CUBED are aliases, each equal to its superscript constant above.
   */
  public static final char SQUARED                = SUPERSCRIPT_TWO;
  public static final char CUBED                  = SUPERSCRIPT_THREE;
  };
