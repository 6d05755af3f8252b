package nxm.sys.inc;

/** <p>Defines an easy to use list of ASCII character constants. See {@link UnicodeMap}
 * to help deal with non-compiler character representations.</p> */
public interface AsciiMap 
  {
  /**
   * Named character constants, so parsers can compare against readable names instead of escaped
   * literals.
   */
  final static char NULL    = '\0';
  final static char HTAB    = '\t';
  final static char LF      = '\n';
  final static char CR      = '\r';
  final static char SPACE   = ' ';
  final static char BANG    = '!';
  final static char QUOTE   = '\"';
  final static char FTIC    = '\'';
  final static char LPAREN  = '(';
  final static char RPAREN  = ')';
  final static char PLUS    = '+';
  final static char COMMA   = ',';
  final static char MINUS   = '-';
  final static char PERIOD  = '.';
  final static char SLASH   = '/';
  final static char ZERO    = '0';
  final static char NINE    = '9';
  final static char COLON   = ':';
  final static char SCOLON  = ';';
  final static char EQUALS  = '=';
  /**
   * The bounds A-Z, a-z and 0-9 are contiguous in ASCII, so range checks such as c >= UPPERA && c
   * <= UPPERZ rely on that order.
   */
  final static char UPPERA  = 'A';
  final static char UPPERZ  = 'Z';
  final static char LBRACE  = '[';
  final static char BSLASH  = '\\';
  final static char RBRACE  = ']';
  final static char CARET   = '^';
  final static char BTIC    = '`';
  /**
   * Each lower case letter is 32 above its upper case form ('a' 97, 'A' 65), which UPPER2LOWER and
   * LOWER2UPPER encode.
   */
  final static char LOWERA  = 'a';
  final static char LOWERZ  = 'z';
  final static char LCURLY  = '{';
  final static char RCURLY  = '}';
  final static char TILDE   = '~';

  /** Adding this constant to an upper case character converts it to a lower case character. */
  final static int UPPER2LOWER = 32;

  /** Adding this constant to a lower case character converts it to an upper case character. */
  final static int LOWER2UPPER = -32;          

  };
