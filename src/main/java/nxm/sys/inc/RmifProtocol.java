/*
 * Lists byte codes for the RMIF connection protocol: message formats, function codes, slot indexes
 * into an rmif[] array, target kinds, data-compression markers and transport choices.
 * FUNCTION_NAMES maps function codes to printable names. Several groups reuse the same small
 * values.
 */
package nxm.sys.inc;

/** Constants of the RMIF connection protocol.
 */
public interface RmifProtocol
  {
  static public final byte  BINARY      = 0x01;
  static public final byte  XML         = 0x02;
  static public final byte  ASCII       = 0x03;

  /**
   * Every function code lies between 0x00 and 0x7D, so each code is positive when held in a signed
   * Java byte.
   */
  static public final byte  SET         = 0x65;
  static public final byte  GET         = 0x66;
  static public final byte  RET         = 0x67;
  static public final byte  ACK         = 0x68;
  static public final byte  OPEN        = 0x69;
  static public final byte  CLOSE       = 0x6A;

  static public final byte  SEND        = 0x6B;
  static public final byte  RECV        = 0x6C;
  static public final byte  PING        = 0x6D;
  static public final byte  PONG        = 0x6E;
  static public final byte  DHDR        = 0x6F;
  static public final byte  DBUF        = 0x70;
  static public final byte  ADDR        = 0x71;
  static public final byte  MODIFY      = 0x72;
  static public final byte  OPENED      = 0x73;
  static public final byte  CLOSED      = 0x74;
  static public final byte  DBUFC       = 0x75;         //    compressed version of 'DBUF'
  static public final byte  DBUFD       = 0x76;
  static public final byte  DBUFZ       = 0x77;
  static public final byte  DBUFX       = 0x78;
  static public final byte  GETPROP     = 0x79;
  static public final byte  RETPROP     = 0x7A;
  static public final byte  RECEIPT     = 0x7B;
  static public final byte  LINKTEST    = 0x7C;
  static public final byte  MFTP        = 0x7D;
  static public final byte  DROPPED     = 0x00;

  static public final int   MAX_FUNCTION_INDEX  = 0x7D;
  /**
   * The index into this array is 0 for DROPPED and the code minus 0x64 for every other code. For
   * example, SET 0x65 gives 1, DBUFD 0x76 gives 18 and MFTP 0x7D gives 25. Codes DBUFZ (0x77) and
   * DBUFX (0x78) land on the two "<UNSPECIFIED>" entries at indexes 19 and 20.
   */
  static public final String[] FUNCTION_NAMES = 
    {
    "DROPPED",     "SET",        "GET",        "RET",
    "ACK",         "OPEN",       "CLOSE",      "SEND",
    "RECV",        "PING",       "PONG",       "DHDR", 
    "DBUF",        "ADDR",       "MODIFY",     "OPENED", 
    "CLOSED",      "DBUFC",      "DBUFD",      "<UNSPECIFIED>",
    "<UNSPECIFIED>","GETPROP",   "RETPROP",    "RECEIPT",   
    "LINKTEST",    "MFTP"
    };
  /**
   * This equals the length of FUNCTION_NAMES and is one more than MFTP's index of 25.
   */
  static public final int   NUM_FUNCTIONS       = 26;
  /**
   * ALL_FUNCTIONS and NULL_FUNCTIONS are negative, so they never match an index into
   * FUNCTION_NAMES.
   */
  static public final int   ALL_FUNCTIONS       = -1;
  static public final String ALL_FUNCTIONS_STRING = "ALL";
  static public final int   NULL_FUNCTIONS      = -2;
//------------------------------------------------------------------------------------------------------------

  static public final byte  FUNC        = 0x00;        // valid indicators for the rmif[] access array
  static public final byte  FLAG        = 0x01;       
  static public final byte  INFO        = 0x02;       
  static public final byte  REP         = 0x03;       
  static public final byte  SEQ         = 0x04;       
  static public final byte  TRY         = 0x05;       
  static public final byte  RPT         = 0x06;       
  static public final byte  ADJ         = 0x07;       
  static public final byte  DATA        = 0x08;       

  /**
   * PIPE through MESSAGE reuse the values 1 to 4, which also name formats and rmif[] slots. The
   * meaning of such a byte therefore depends on the field it is read from.
   */
  static public final byte  PIPE        = 0x01;
  static public final byte  RESULT      = 0x02;
  static public final byte  KEY         = 0x03;
  static public final byte  MESSAGE     = 0x04;

  static public final byte  DC_RAW      = 0x5B;         //  '['
  static public final byte  DC_BAND     = 0x5C;         //  backslash
  static public final byte  DC_CONST    = 0x5D;         //  ']'
  static public final byte  DC_PACK     = 0x5E;         //  '^'

  /**
   * RDP and UDP, as 0 and 1, are the only two transport values.
   */
  static public final byte  RDP         = 0x00;
  static public final byte  UDP         = 0x01;
  };
