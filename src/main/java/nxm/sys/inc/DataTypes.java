package nxm.sys.inc;

public interface DataTypes
  {
// data source mode and data types
  static final public String trueStates    = "|Y|YES|T|TRUE|ON|";     //         the true words for the macrolanguage
  static final public String falseStates   = "|N|NO|F|FALSE|OFF|";    //         the false words for the macrolanguage

  /**
   * Position in this list matches the IEEE, EEEI, VAX and CRAY byte codes declared below.
   */
  static final public String repList       = "IEEE,EEEI,VAX,CRAY";    //         the machine representation list
  static final public String modeList      = "S,C,V,Q,M,X,T,1,2,3,4,5,6,7,8,9"; //     the complete list
  static final public String numericTypeList = "D,F,X,L,I,B,N,P";      //       the numeric type only list
  static final public String typeList      = "D,F,X,L,I,B,N,P,A";     //         the complete type list
  
  /**
   * The single-letter lists carry the same codes as the comma lists above, for fast indexOf
   * lookups on a character.
   */
  static final public String DATA_MODE_LIST = "SCVQMT";               //         the disk mode list
  static final public String MULT_DATA_MODE_LIST = "123456789X";      //        the multiplex mode list
  static final public String NUMERIC_DATA_TYPE_LIST = "DFXLIBNP";     //        the numeric data type list
  static final public String DATA_TYPE_LIST = "DFXLIBNPA";            //        the data type list (with ASCII)

  static final public String RESULT_TYPE_LIST = "DFXLIBNPASOTZVCKH";  //        the list of all result types
  static final public String CONVERT_TYPE_LIST = "DFXLIBNPASOTZVCKH_UQ"; //   the list of all types which can be converted
 
  /**
   * Several letters carry different meanings by context: 'S' is both SCALAR and STRING, 'C' is
   * COMPLEX, XMVALUE_LIST and CRAY, and 'V' is VECTOR, XMVALUE and VAX.
   */
  static final public byte SCALAR = 'S';                    //  S  disk file data modes
  static final public byte COMPLEX = 'C';                   //  C
  static final public byte VECTOR = 'V';                    //  V
  static final public byte QUAD = 'Q';                      //  Q
  static final public byte MATRIX = 'M';                    //  M
  static final public byte XMODE = 'X';                     //  X
  static final public byte TRANSMATRIX = 'T';               //  Transpose matrix

  static final public byte PACKED = 'P';                    //  P datatype
  /**
   * NIBBLE and NUMBER share 'N'; which one applies depends on whether a format or a type is being
   * read.
   */
  static final public byte NIBBLE = 'N';                    //  N

  static final public byte ULAW = 'u';                      //  u data logcompressions (lower case)
  static final public byte ALAW = 'a';                      //  a

  static final public byte BYTE = 'B';                      //  B data formats (upper case)
  static final public byte INT = 'I';                       //  I
  static final public byte LONG = 'L';                      //  L
  static final public byte XLONG = 'X';                     //  X
  static final public byte FLOAT = 'F';                     //  F
  static final public byte DOUBLE = 'D';                    //  D

// special types to map Midas numeric data types into java types
  static final public byte BOOL = 'Z';

// data format
  static final public byte NONHOMOGENEOUS = 'H';
  static final public byte NUMBER = 'N';

  static final public byte ASCII = 'A';

// derived types for table, xmvalue and list outputs
  static final public byte STRING = 'S';
  static final public byte OBJECT = 'O';
  static final public byte TABLE = 'T';

// xmvalue types
  static final public byte XMVALUE = 'V';
  static final public byte XMVALUE_LIST = 'C';
  static final public byte XMVALUE_KVLIST = 'K';
  static final public byte XMVALUE_TABLE = 'H';

// data representations
  static final public byte IEEE = 'I';
  static final public byte EEEI = 'E';
  static final public byte VAX = 'V';
  static final public byte CRAY = 'C';

// data type limits
  static final public double DMIN = -1.0e37;
  static final public double DMAX = 1.0e37;
  static final public float FMIN = -1.0e37F;
  static final public float FMAX = 1.0e37F;
  /**
   * Symmetric around zero, so Long.MIN_VALUE is outside the range and negating any value in range
   * cannot overflow.
   */
  static final public long XMIN = -Long.MAX_VALUE;
  static final public long XMAX = Long.MAX_VALUE;
  /**
   * Symmetric like XMIN, so Integer.MIN_VALUE is excluded.
   */
  static final public int LMIN = -Integer.MAX_VALUE;
  static final public int LMAX = Integer.MAX_VALUE;
  static final public short IMIN = -32768;
  static final public short IMAX = 32767;
  static final public byte BMIN = -128;
  static final public byte BMAX = 127;

  /**
   * A signed 4-bit range, -8 to 7.
   */
  static final public byte NMAX = 7;
  static final public byte NMIN = -8;
  };
