package nxm.sys.lib;

import java.awt.Color;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import nxm.sys.libg.MColor;

/** Format with added features for DataType formats: handles Data elements
* and Java arrays, provides common factory methods, and does not throw on a
* formatting error (returns "--ERROR--") or on a ParseException while parsing
* (returns null).<P>
*
* <li> Formats Data as a single value or as a "(a, b, ...)" list
* <li> Handles Java Object[] and primitive arrays
* <li> Factory methods create the matching MFormat subclass
* <li> Formats and parses VISUAL / GENERAL numbers
* <HR>
* <EM>
* Some of the subclasses do not use the superclass format object
* (i.e. "format") but implement the formatting themselves.
* </EM><HR>
***/

public abstract class MFormat extends java.text.Format {

  // serialVersionUID kept fixed for serialization compatibility
private static final long serialVersionUID = 2012012600311L;

/*--- Constant(s) & Value(s) --------------------------*/


  /** Returned when formatting fails. */
  private static final String ERROR_STRING = "--ERROR--";

  //--- Value(s)

  /** Underlying format object for subclasses.  NOTE that many classes
  * do NOT initialize this value.
  * @see MFormat */
  protected java.text.Format  format = null;
  /** User-level presentation name for this format, set in constructor.
  * @see MFormat */
  protected String            name = null;

/*--- Constructor(s) ----------------------------------*/

  /** Constructor protected, use static creation methods to create a format.
  * @see MFormat */
  protected MFormat (String iname, java.text.Format ifmt) {

    name   = iname;
    format = ifmt;

  } // end MFormat ()

/*--- Method(s) ---------------------------------------*/


  /** Returns the presentation name of this format.
  * @see MFormat */
  public String toString () {

    return (name);

  } // end toString ()

  /** Return color to display any given value.  This is only possible for
  * subclasses that can translate the value to one of the limited possible
  * EnumFormat cases.  Returns null if color cannot be defined.
  *
  * @see MFormat */
  public Color getColor (Object object) { return (null); }

  /** Formatting implementation method called from "format (Object)".
  * <UL>
  * <li> Checks for Data types (converts to a vector)
  * <li> Checks for Java Object[] and array types
  * <li> Returns "--ERROR--" if formatting throws
  * </UL>
  * @see MFormat */
  public final StringBuffer format (Object object, StringBuffer result, FieldPosition fp) {

    //--- Value(s)

    String str = null;

    //--- Init(s)

    try {

      //--- SPECIAL:  Convert a Data type to a vector

      if (object instanceof Data) {

        // Data is flattened to a plain Object[] first, so a one-element Data formats as a bare
        // value and anything longer goes through the "(a, b, ...)" list form.
        object = ((Data)object).toVector ().toArray ();

        // a single value is formatted as itself
        if (((Object[])object).length == 1)
          str = doFormat (((Object[])object)[0]);

        // several values are formatted as a list
        else
          str = doFormat ((Object[])object);

      } // end if (object instanceof Data)

      //--- SPECIAL:  Callthrough to a new call to vector format

      else if (object instanceof Object[])

        str = doFormat ((Object[])object);

      //--- SPECIAL:  Custom code for plain old Java array types

      else if (object!=null && object.getClass ().isArray ()) {

        // Primitive arrays cannot be cast to Object[], so each element is boxed through reflection
        // and the copy goes to the list formatter.
        Object [] valArray = new Object [Array.getLength (object)];

        int length = valArray.length;
        for (int i = 0; i < length; i++)
          valArray [i] = Array.get (object, i);

        str = doFormat (valArray);

      } // end else if (object is java array type)

      //--- Step 3:  Call simple format type

      else
        str = doFormat (object);

    } catch (Exception e) {

      // Any exception from a subclass, including a ClassCastException or NullPointerException,
      // becomes the error string instead of leaving format().
      str = ERROR_STRING;

    } // end catch

    //--- Done

    return (result.append (str));

  } // end format (Object)

  /** From java.text.Format.parseObject, returns null on a parse error.
  * @see MFormat */
  public final Object parseObject (String source, ParsePosition pos) {

    //--- Value(s)

    Object dataObj = null;

    //--- Init(s)

    try {

      // The index is moved to the end before parsing, so the whole source counts as consumed even
      // when the parse then fails and null is returned.
      pos.setIndex (source.length ());

      dataObj = doParseObject (source);

    } catch (ParseException pe) {

      // A ParseException gives null; any other exception from doParseObject still reaches the
      // caller.
      dataObj = null;

    } // end catch

    //--- Done

    return (dataObj);

  } // end parseObject (...)

  /** Subclasses override this to handle a java array of e.g. String or Double.<P>
  * Warning - user code should call FORMAT instead, that method will call on this
  *  method with objects from Object[] array if necessary
  * @see #format
  * @see MFormat */
  protected String doFormat (Object object[]) {

    //--- Value(s)

    StringBuilder result = new StringBuilder ();

    //--- Init(s)

    if (object != null) {

      // A null array gives an empty string, while an empty array gives "()".
      result.append ('(');

      for (int i = 0; i < object.length; i ++) {

        if (i != 0)  result.append (", ");

        // Each element goes to the single-value doFormat, not format(), so a nested array is not
        // expanded and subclass exceptions are not caught here.
        result.append (doFormat (object[i]));

      } // end for

      result.append (')');

    }  // end if (object != null)

    //--- Done

    return (result.toString ());

  } // end doFormat (Object[])

  /** Subclasses override this for faster implementations. Can handle null
  * objects AND formats.
  * @see #format
  * @see MFormat */
  protected String doFormat (Object object) {

    //--- Value(s)

    String str = null;

    //--- Init(s)

    if (format != null)

      str = ((format.format (object)));

    // no format, use the object's own string form
    else if (object != null)

      str = object.toString ();

    // Finished off null / null case
    else    // if (object == null && format == null)

      str = "";

    //--- Done

    return (str);

  } // end format (Object)

  /** Subclasses override this if possible for faster implementations, otherwise
  * relies on format.  With a null format the string itself is returned.
  * @throws ParseException When a parse error occurs
  * @see MFormat */
  protected Object doParseObject (String str) throws ParseException {

    // With no underlying format the source string itself is the parsed value.
    Object dataObj = null;

    if (format != null)

      dataObj = format.parseObject (str);

    else

      dataObj = str;

    return (dataObj);

  } // end parseObject (...)


/*---- Factory Method(s) -----------------------------------------*/

/* --- NumberFormat Creator(s) ------------------------*/

  /** Simple version of default constructor, same as calling explicit version with
  * full wide fields set to true.
  *
  * @param fmt May be:
  * <LI> DMS, LAT, LON - Special formatter for angles in degree/min/sec format
  * <LI> 'SCI', 'ENG' or 'MAN' - Special format for drawing in scientific/exponential format
  *      or specifically mantissa.
  * <LI> 'GEN' or 'VIS' - Special format: use standard format for general numbers,
  *      but if mag. is outside range (1.0e-3, 1.0e+15) for GEN or (1.0e-3, 1.0e+7)
  *      for VIS use SCI instead
  * <LI> "a&b&c&d" - Pattern encodes a chunk of data.
  * @see Parser
  * @see MFormat */
  public static MFormat getNumberFormatFor (String fmt) {

    // Wide is the default, which matters only for the SCI and ENG patterns.
    return (getNumberFormatFor (fmt, true));

  } // end getNumberFormatFor (...)

  /** Convenience static creation method using the default 'D' type.
  * @param isWide Controls width of scientific notation format string, used only  if
  * 'fmt' parameter is a special string, otherwise it is ignored.
  * @see #getNumberFormatFor(String,char,boolean)
  * @see MFormat */
  public static MFormat getNumberFormatFor (String fmt, boolean isWide) {

    // 'D' is the default type, so SCI gives the double-precision exponent pattern.
    return (getNumberFormatFor (fmt, 'D', isWide));

  } // end getNumberFormatFor (...)

  /** Convenience static creation method for a scientific format of the given type.
  * @see #getNumberFormatFor(String,char,boolean)
  * @see MFormat */
  public static MFormat getNumberFormatFor (char type) {

    // The type only picks the SCI pattern; for example 'F' with wide fields gives "0.000000E00".
    return (getNumberFormatFor ("SCI", type, true));

  } // end getNumberFormatFor (...)

  /** Convenience static creation method that takes a two-character type string,
  * whose second character is the format type.
  * @param fmt If fmt is e.g. "000&000&000&000" i.e. has a "&" in it,
  *            return an array format instead.
  * @see #getNumberFormatFor (String,boolean)
  * @see MFormat */
  public static MFormat getNumberFormatFor (String fmt, String type, boolean isWide) {

    //--- Value(s)

    char decodedType = 'D';  // value to use if type null or not 2 characters

    //--- Step 1:  Decode Type argument

    if (type != null)

      if (type.length () == 2)  decodedType = type.charAt (1);

    //--- Step 2:  Call alternative version w/ char arg

    return (getNumberFormatFor (fmt, decodedType, isWide));

  } // end getNumberFormatFor (...)

  /** Special format dispatcher: handles magic names like "VIS" or "DMS",
  * time format names, "&" separated array patterns, and otherwise
  * DecimalFormat patterns.
  * @param isWide Controls wide fields for scientific notation
  * @see MFormat */
  public static MFormat getNumberFormatFor (String fmt, char type, boolean isWide) {

    //--- Value(s)

    MFormat newFormat = null;
    // pattern starts as the raw fmt and is replaced only by SCI, ENG or MAN; any other name
    // reaches DecimalFormat unchanged.
    String  pattern   = fmt;

    //--- Step 1:  An ampersand means index array type

    if (fmt.indexOf ('&') >= 0)

      newFormat = new ArrayFormat (pattern.split ("&"), isWide);

    //--- Step 3:  All other formats

    else {

      //--- Special names

      String upperName = fmt.toUpperCase ();

      // Names are matched after uppercasing, so "vis" and "Vis" both select VIS.
      if (upperName.equals ("GEN"))

        return (new VisualFormat ("General ", 1.0e-3, 1.0e+15, type));

      else if (upperName.equals ("VIS"))

        return (new VisualFormat ("Visual ", 1.0e-3, 1.0e+7, type));

      else if (upperName.equals ("SCI"))

        pattern = getSciStringFor (type, isWide);

      else if (upperName.equals ("ENG"))

        // E format with 2 leading positions
        pattern = "##" + getSciStringFor (type, isWide);

      else if (upperName.equals ("MAN"))   // just mantissa

        pattern = "0";

      else if (upperName.equals ("DMS"))

        return (new DmsFormat (null));

      else if (upperName.equals ("LAT"))

        return (new DmsFormat ("NS"));

      else if (upperName.equals ("LON"))

        return (new DmsFormat ("EW"));

      //--- Step 2:  Try for a time format name

      int tcrType = Parser.find ("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601", upperName, -1);

      // Parser.find is given -1 as its not-found value, and only positive codes are taken as time
      // formats.
      if (tcrType > 0) return (new TimeFormat (tcrType));

      // Network / IPv4 address format
      else if (upperName.equals ("NET"))

        return (new NetworkFormat ());

      //--- NumberFormat:  Default case if nothing else

        newFormat = new NumericalFormat (pattern);

    } // end else (most cases)

    //--- Done

    return (newFormat);

  } // end getNumberFormatFor (...)

/* --- Other Data Type Format Creator(s) --------------*/

  /** Returns a time format for a known time format name, else a date format
  * for the given SimpleDateFormat pattern in UTC.
  *
  * @see MFormat */
  public static final MFormat getDateFormatFor (String type) {

    // Names that are not time formats become SimpleDateFormat patterns in UTC; -1 leaves the
    // decimal places unset for time formats.
    return (getDateFormatFor (type, "UTC", -1));

  } // end getDateFormatFor (...)

  /** Returns a time format for a known time format name, else a date format
  * for the given SimpleDateFormat pattern.<P>
  *
  * The time zone is only used for the date format case.
  *
  * @see MFormat */
  public static final MFormat getDateFormatFor (String type, String timeZone) {

    // The -1 decimal places value only affects the time format branch.
    return (getDateFormatFor (type, timeZone, -1));

  } // end getDateFormatFor (...)

  /** Returns a time format for a known time format name, else a date format
  * for the given SimpleDateFormat pattern in UTC.
  *
  * The decimal places value is only used for the time format case.
  * @see MFormat */
  public static final MFormat getDateFormatFor (String type, int decimalPlaces) {

    // UTC only affects the date format branch.
    return (getDateFormatFor (type, "UTC", decimalPlaces));

  } // end getDateFormatFor (...)

  /** Returns a time format for a known time format name (using the decimal
  * places value), else a date format for the given SimpleDateFormat pattern
  * (using the time zone).
  * @see MFormat */
  public static MFormat getDateFormatFor (String type, String timeZone, int decimalPlaces) {

    //--- Value(s)

    MFormat newFormat = null;

    //--- Step 1:  Decode for time format type

    int code = Parser.find ("Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601", type.toUpperCase (), -1);

    // Anything not found as a time format name becomes a SimpleDateFormat pattern, so an invalid
    // pattern throws from the SimpleDateFormat constructor.
    if (code > 0)

      newFormat = new TimeFormat (code, decimalPlaces);

    //--- Step 2:  Return DateFormat object

    else

      newFormat = new DateFormat (type, timeZone);

    //--- Done

    return (newFormat);

  } // end getDateFormatFor (...)

/* --- Specialty Format Creator(s) --------------------*/

  /** Returns a DMS format for "DMS", "LAT" or "LON", else an angle format
  * for the given pattern.
  * @see MFormat */
  public static MFormat getAngleFormatFor (String type) {

    //--- Value(s)

    MFormat newFormat = null;

    // How to decode: 'DMS', 'LAT', 'LON', or an angle format pattern like 'dd.dddd'
    String quickString = type.toUpperCase ();

    //--- Quick decode and Return

    if (quickString.equals ("DMS"))

      newFormat = new DmsFormat (null);

    else if (quickString.equals ("LAT"))

      newFormat = new DmsFormat ("NS");

    else if (quickString.equals ("LON"))

      newFormat = new DmsFormat ("EW");

    else

      newFormat = new AngleFormat (type);

    //--- Done

    return (newFormat);

  } // end getAngleFormatFor (...)

  /** Returns a plain string format.
  * @see MFormat */
  public static MFormat getStringFormat () {

    // A new instance is returned on each call.
    return (new StringFormat ());

  } // end getStringFormat ()

  /** Returns an ASCII string format clipped to the given length (negative for no limit).
  * @see MFormat */
  public static MFormat getAsciiFormat (int length) {

    // For example a length of 8 clips "ABCDEFGHIJ" to "ABCDEFGH" before the ASCII conversion.
    return (new AsciiFormat (length));

  } // end getAsciiFormat (...)

  /** Returns a format for byte counts using k/M/G/T suffixes.
  * @see MFormat */
  public static MFormat getByteFormat () {

    // Values of 1024 and up are scaled; for example 1536 formats as "1.5k".
    return (new BinaryFormat ());

  } // end getByteFormat ()

  /** Returns an enum format for the given values, labels and colors.
  * @see MFormat */
  public static MFormat getEnumFormat (String values[], String labels[], Color colors[]) {

    // The EnumFormat constructor rejects null values or labels, and arrays whose lengths do not
    // match.
    return (new EnumFormat (values, labels, colors));

  } // end getEnumFormat (String, String, Color)

  /** Builds an enum format from the VALUE, LABEL and COLOR entries of each key in a Table.
  * @see MFormat */
  public static MFormat getEnumFormat (Table enumTable) {

    // The keys give the array order, so position i of values, labels and colors all come from
    // keys[i].
    String keys[]   = enumTable.getKeys ();
    String values[] = new String [keys.length];
    String labels[] = new String [keys.length];
    Color  colors[] = new Color  [keys.length];

    for (int i = 0; i < keys.length; i ++) {

      // Keys are read with the ".VALUE", ".LABEL" and ".COLOR" suffixes; an empty color entry
      // gives a null Color.
      values [i] = enumTable.getS (keys[i] +".VALUE");
      labels [i] = enumTable.getS (keys[i] +".LABEL");

      // Read in format keyword for colors if they are in
      colors [i] = getColor (enumTable.getS (keys[i] +".COLOR"));

    } // end for

    return (new EnumFormat (values, labels, colors));

  } // end getEnumFormat (Table)

/* --- Utility Method(s) ------------------------------*/


  /** Converts a Fortran-style format (e.g. "I5", "F8.3", "E12.4E3", "3F8.3",
  * "(F8.3,I5)") into a DecimalFormat pattern.  Comma separated and repeated
  * parts are joined with "&".
  *
  * @see MFormat */
  public static String convertFortranPattern (String pattern) {

    //--- Value(s)

    String  format = null;

    //--- Step 1:  Strip outer parentheses

    pattern = pattern.trim ().toUpperCase ();

    // Only one pair of enclosing parentheses is removed, after trimming and uppercasing.
    if (pattern.startsWith ("(") && pattern.endsWith (")"))

      pattern = pattern.substring (1, pattern.length () - 1).trim ();

    //--- Step 2:  Test for comma / array format case

    // comma means there are two sub-pieces, convert them separately and
    // attach...
    int arrayIndex = pattern.indexOf (',');

    // The split is at the first comma and the rest is converted recursively, so "(F8.3,I5,I5)"
    // gives three "&"-joined parts. A comma at index 0 is not split.
    if (arrayIndex > 0)

      format = convertFortranPattern (pattern.substring (0, arrayIndex)) +
               "&" + convertFortranPattern (pattern.substring (arrayIndex + 1));

    //--- Step 3:  Test for 'NF' repeated case, call recursively to attach them

    else if (pattern.length () > 2 && pattern.charAt (0) >= '0' && pattern.charAt (0) <= '9') {

      // The repeat count is the leading run of digits, and at least one character is always left
      // for the format letter; for example "3F8.3" gives count 3 and "F8.3".
      int loopIndex = 1;

      while (pattern.length () > (loopIndex + 1) && pattern.charAt (loopIndex) >= '0' &&
                                                    pattern.charAt (loopIndex) <= '9')
        loopIndex ++;

      // Convert.o2l reads the digit run as the count.
      int count = Convert.o2l (pattern.substring (0, loopIndex));

      // After this, pattern begins with the format letter or with 'P'.
      pattern = pattern.substring (loopIndex);

      // check for case of a nP0 pattern...
      if (pattern.startsWith ("P")) {

        // nP is a scale factor here: the count is dropped and only the following format is
        // converted once.
        format  = convertFortranPattern (pattern.substring (1));

      } else    // there really are N arguments to attach

        for (loopIndex = 0, format = convertFortranPattern (pattern); loopIndex < (count-0); loopIndex ++)

          if (loopIndex == 0)
            format  = convertFortranPattern (pattern);
          else format += "&" + convertFortranPattern (pattern);

    } // end else if repeated with 'nF' pattern

    //--- Step 4:  Single pattern

    else {

      // variables set in each if and used below

      int    fieldWidth    = 0, spaceWidth = 1, leftLength = -1, rightLength = -1;
      // These hold the integer digits, the fraction part and the exponent part of the
      // DecimalFormat pattern, joined in that order.
      String leftPattern   = "";
      String rightPattern  = "";
      String expPattern    = "";

      // The 'E' search starts at index 1 so that the leading 'E' of an E-format is not taken as
      // the exponent marker.
      int decimalIndex     = pattern.indexOf ('.');
      int eNotationIndex   = pattern.indexOf ('E', 1);

      // "Iw" gives one integer digit padded to w with '#'. "Iw.m" uses m as the minimum digit
      // count; for example I5.3 gives "##000".
      if (pattern.startsWith ("I")) {

        if (decimalIndex < 0)

          fieldWidth  = Convert.o2l (pattern.substring (1));

        else {

          fieldWidth  = Convert.o2l (pattern.substring (1, decimalIndex));

          spaceWidth = Convert.o2l (pattern.substring (decimalIndex + 1));

        } // end else

      } // end if ("I")

      else if (pattern.startsWith ("F")) {

        if (decimalIndex < 0)

          fieldWidth  = Convert.o2l (pattern.substring (1));

        else {

          fieldWidth  = Convert.o2l (pattern.substring (1, decimalIndex));

          leftLength  = Convert.o2l (pattern.substring (decimalIndex + 1));

        } // end else

      } // end if ("F")

      else if (pattern.startsWith ("E") || pattern.startsWith ("G")) {

        // "Ew.dEe" takes e as the exponent digit count; for example E12.4E3 gives "0.0000E000".
        if (eNotationIndex > 0) {

          fieldWidth   = Convert.o2l (pattern.substring (1, decimalIndex));

          leftLength   = Convert.o2l (pattern.substring (decimalIndex + 1, eNotationIndex));

          rightLength  = Convert.o2l (pattern.substring (eNotationIndex + 1));

        } // end if (eNotationIndex > 0)

        else {

          // A decimal point is required here; "E12" without one makes substring(1, -1) throw.
          fieldWidth  = Convert.o2l (pattern.substring (1, decimalIndex));

          leftLength  = Convert.o2l (pattern.substring (decimalIndex + 1));

          // default exponent width
          rightLength = 2;

        } // end else

      } // end else if (pattern.startsWith ('E') || pattern.startsWith ('G'))

      //--- Construct pattern from parameters set above

      // Integer digits
      leftPattern  = StringUtil.padLeft ("", spaceWidth, '0');

      // Fraction digits
      if (leftLength >= 0)

        rightPattern  = "." + StringUtil.padLeft ("", leftLength, '0');

      // Construct E-notation
      if (rightLength >= 0)

        expPattern  = "E" + StringUtil.padLeft ("", rightLength, '0');

      // For example F8.3 gives "0" + ".000" = "0.000" at this point.
      format = leftPattern + rightPattern + expPattern;

      // If not E-notation, pad to the field width
      if (rightLength < 0)

        format  = StringUtil.padLeft (format, fieldWidth, '#');

    } // end else (single pattern)

    //--- Done

    return (format);

  } // end convertFortranPattern (...)

  private static boolean isIntType (char type) {

    return (type == 'X' || type == 'L' || type == 'I' || type == 'B');

  } // end isIntType ()

  /** Returns the scientific format pattern for the given type.
  * @see MFormat */
  private static String getSciStringFor (char type, boolean isWide) {

    //--- Variable(s)

    String result = null;

    //--- Step 1:  Integer types

    if (isIntType (type)) {

      // Only X gets an exponent pattern, and only when wide; the other integer types use a plain
      // "0".
      if (type == 'X')

        result = (isWide) ? "0.000000E000" : "0";

      else result = "0";

    } // end if (isIntType (formatType))

    // float case...
    else if (type == 'F')

      result = (isWide) ? "0.000000E00" : "0.0000000000000000E00";

    // Default case for D
    else

      result = (isWide) ? "0.000000E000" : "0.0000000000000000E000";

    //--- Done

    return (result);

  } // end getSciStringFor (char, boolean)

  /** Convenience routine to convert color strings to color objects.
  * @see MFormat */
  private static Color getColor (String str) {

    //--- Step 1:  Check for no color, and null return in that case

    if (StringUtil.isNull (str))

      return (null);

    //--- Step 2:  Translate it with standard routine

    return (MColor.getColor (str));

  } // end getColor ()

/*---- Inner-Class(es) -------------------------------------*/


/* -------- String Format -------- */

  /** Format that returns strings unchanged.
  * @see MFormat */
  private static class StringFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012012700311L;

    /** Constructor for subclasses with their own name.
    * @see MFormat */
    protected StringFormat (String name) {

      super (name, null);

    } // end StringFormat ()

    /** Public access point
    * @see MFormat */
    public StringFormat () {

      this ("String Format");

    } // end StringFormat ()

    /** Returns the object's string form, "" for null
    * @see MFormat */
    public String doFormat (Object object) {

      // A null value formats as an empty string, and no underlying format is used.
      return (object != null ? object.toString () : "");

    } // end doFormat (...)

    /** Returns the source string
    * @see MFormat */
    public Object doParseObject (String source) throws ParseException {

      // Parsing never fails: the source is returned unchanged.
      return (source);

    } // end doParseObject (...)

  } // end class StringFormat

/* -------- Ascii Format -------- */

  /** Special format that handles ASCII string types: if length field specified,
  * will clip the string on format and parse.
  * @see MFormat */
  private static class AsciiFormat extends MFormat.StringFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012012800311L;

    //--- Value(s)

    /** For clipping.   0 means empty fields ("")  Negative means
    * just pass along the original  string value.
    * @see MFormat */
    private final int length;

    //--- Constructor(s)

    public AsciiFormat (int ilength) {

      // A negative length means no clipping, and the name shows it.
      super (ilength < 0 ? "Ascii Format" : "Ascii Format of Length " + ilength);

      // A length of 0 clips every value to "".
      length = ilength;

    } // end AsciiFormat (...)

    //--- Method(s)

    /** Clips and converts to an ASCII string
    * @see MFormat */
    public String doFormat (Object o) { return (o != null ? StringUtil.toAsciiString (fixLength (o.toString (), length)) : ""); }

    /** Clips and converts to an ASCII string
    * @see MFormat */
    public Object doParseObject (String source) throws ParseException {

      // Parsed input is clipped the same way as formatted output.
      return (StringUtil.toAsciiString (fixLength (source, length)));

    } // end doParseObject ()

    //--- Helper(s)

    private String fixLength (String x, int length) {

      // Strings no longer than the limit pass through unchanged.
      if (length < 0)
        return (x);
      else
        if (x.length () > length)
          return (x.substring (0, length));
        else
          return (x);

    } // end fixLength ()

  } // end class AsciiFormat

/* -------- Array Format -------- */

  /** Formats an array with one number format per element.
  * @see MFormat */
  private static class ArrayFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012012900311L;

    /** One format per array element
    * @see MFormat */
    private final MFormat formats[];

    /** This doesn't check for errors...
    * @see MFormat */
    public ArrayFormat (String fmts[], boolean isWide) {

      // Each "&" part gets its own number format, so "0.0&000" gives two element formats.
      super ("Format for an array of length " + fmts.length, null);

      formats      = new MFormat[fmts.length];

      for (int i = 0; i < fmts.length; i ++)

        formats[i] = getNumberFormatFor (fmts[i], isWide);

    } // end ArrayFormat ()

    /** Formats each element with its own format, error if sizes differ
    * @see MFormat */
    public String doFormat (Object[] objects) {

      // The element count must match the number of formats exactly, or the error string is
      // returned.
      if (objects.length == formats.length) {

        StringBuilder result = new StringBuilder ();

        result.append ('(');

        for (int i = 0; i < formats.length; i ++) {

          if (i != 0)  result.append (", ");

          // Each element goes through the full format(), so one bad element becomes "--ERROR--"
          // inside the list and does not fail the whole list.
          result.append (formats[i].format (objects[i]));

        } // end for

        result.append (')');

        return (result.toString ());

      } // end if (formats match objects size)

      else

        return (ERROR_STRING);

    } // end doFormat ()

    /** Single values are not supported
    * @see MFormat */
    public String doFormat (Object object) { return (ERROR_STRING); }

    /** Returns the source string
    * @see MFormat */
    public Object doParseObject (String source) throws ParseException {

      // Parsing does not split the string back into elements.
      return (source);

    } // end doParseObject (...)

  } // end class ArrayFormat


/* -------- Numerical Format -------- */

  /** DecimalFormat based number format that writes exponents with a sign.
  * @see MFormat */
  private static class NumericalFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012013000311L;

    /** Matches a number with an unsigned exponent, e.g. 1.2345678E8
    * @see MFormat */
    private static final Pattern unsignedExpNum = Pattern.compile ("([0-9]+([.][0-9]+)?)([eE])([0-9]+.*)");

    /**
     * A negative exponent such as 1.5E-3 is left as it is.
     */
    private static final Pattern negExpNum      = Pattern.compile ("([0-9]+([.][0-9]+)?)([eE][-])([0-9]+.*)");

    /**
     * Only an explicit '+' exponent is matched here; that plus is removed before parsing.
     */
    private static final Pattern posExpNum      = Pattern.compile ("([-]?[0-9]+([.][0-9]+)?)([eE][+])([0-9]+.*)");

    public NumericalFormat (String fmt) {

      // An invalid DecimalFormat pattern throws from this constructor, and therefore from the
      // factory method.
      super ("Numerical Format (" + fmt + ")", new DecimalFormat (fmt));

    } // end NumericalFormat (...)

    /**
     * Number output gets a '+' on positive exponents and a leading space unless it is negative, so
     * signed and unsigned values line up.
     */
    public String doFormat (Object object) {

      //--- Value(s)

      String retval = null;

      //--- Step 1:  Translate object to string with basic num format

      if (object == null)

        retval = "";

      else if (object instanceof Number)

        retval = format.format (object);

      else if (StringUtil.isNumber (object.toString ())) {

        // A numeric string is converted to a double before formatting, so "12" formats the same as
        // 12.0.
        Double dobj = Convert.o2d (object);

        retval      = format.format (dobj);

      } // end else if (valid double)

      else    // not null but not valid number of any type

        retval = object.toString ();

      //--- Step 2:  Translate displayed 'E' to 'E+' unless negative exponent

      if (!negExpNum.matcher (retval).matches ())

        retval = unsignedExpNum.matcher (retval).replaceAll ("$1$3+$4");

      //--- Step 3:  Add a leading space unless there is a '-' sign

      if (!retval.startsWith ("-")) retval = " " + retval;

      //--- Done

      return (retval);

    } // end doFormat ()

    /** Removes the '+' of an exponent like 1.2e+3, which does not parse in Java.
    * @see MFormat */
    public Object doParseObject (String source) throws ParseException {

      // If matches the (invalid Java) 1.2345678e+n pattern...
      if (posExpNum.matcher (source).matches ())

        source = posExpNum.matcher (source).replaceFirst ("$1E$4");

      // For example "1.5e+3" has become "1.5E3" at this point, which DecimalFormat parses.
      return (format.parseObject (source));

    } // end doParseObject (...)

  } // end class NumericalFormat

/* -------- VisualFormat -------- */

  /** Number format that switches to scientific format for values whose
  * magnitude is outside (lowerLimit, upperLimit), except zero.
  * @see MFormat */
  private static class VisualFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012013100311L;

    //--- Value(s)

    /** Scientific format used outside the limits
    * @see MFormat */
    private final MFormat expFormat;

    /** Limits on magnitude for the regular field format view
    * @see MFormat */
    private final double  lowerLimit, upperLimit;

    //--- Constructor(s)

    public VisualFormat (String prefix, double lowerLimit, double upperLimit, char type) {

      // The plain pattern depends on the type: integer types use "0" and all others "0.0000".
      super (prefix + " Format", getVisNumFormat (type));

      // The scientific fallback always uses the wide pattern.
      expFormat      = new MFormat.NumericalFormat (MFormat.getSciStringFor (type, true));

      this.lowerLimit = lowerLimit;
      this.upperLimit = upperLimit;

    } // end VisualFormat (...)

    /**
     * Integer types show no decimals in the plain range.
     */
    private static MFormat.NumericalFormat getVisNumFormat (char type) {

      // Both results add the exponent sign and the sign-column spacing of NumericalFormat.
      return (MFormat.isIntType (type) ? new MFormat.NumericalFormat ("0") :
                                         new MFormat.NumericalFormat ("0.0000"));

    } // end getVisNumFormat (...)

    //--- Method(s)

    public String doFormat (Object value) {

      //--- Value(s)

      double  magnitude = Math.abs (Convert.o2d (value));

      //--- Step 1:  Switch on format

      if (magnitude == 0.0 || (magnitude > lowerLimit && magnitude < upperLimit))

        return (format.format (value));

      else

        return (expFormat.format (value));

    } // end doFormat (...)

    /** Uses the scientific format if the source contains a lowercase 'e'.
    * @see MFormat */
    public Object doParseObject (String source) throws ParseException {

      //--- Step 1:  Switch on format

      if (source.indexOf ('e') < 0)

        return (format.parseObject (source));

      else

        return (expFormat.parseObject (source));

    } // end parseObject ()

  } // end class VisualFormat

/* -------- DMS Format -------- */

  /** Degree/minute/second format, optionally with a direction letter.
  * @see MFormat */
  private static class DmsFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020100311L;

    /** 'NS' or 'EW': positive and negative direction letters appended
    * instead of a sign; null to keep the sign.
    * @see MFormat */
    private String direction = "NS";

    //--- Constructor(s)

    private DmsFormat (String direction) {

      // A null direction keeps the minus sign; "NS" or "EW" put a trailing letter in its place.
      super ("DMS Format", null);

      this.direction = direction;

    } // end DmsFormat ()

    //--- Method(s)

    /** Pads the DMS string so that the degree signs line up
    * @see MFormat */
    public String doFormat (Object o) {

      // The degree sign's position shows how many integer degree digits there are, and the sign
      // when present.
      String result = Convert.deg2dmsUnicode (Convert.o2d (o));

      // If the degree sign is missing, the index is -1 and the output falls to the fallback
      // branches.
      int    degreeIndex = result.indexOf ('\u00b0');

      // simple case - no direction field...
      if (direction == null) {

        // Negative values are padded so the degree sign lines up with positive values of three
        // digits plus a leading space.
        if (result.startsWith ("-")) {

          if (degreeIndex == 2)

            result = "  " + result;      // minus sign and 1 digit

          else if (degreeIndex == 3)

            result = " " + result;       // minus sign and 2 digits

        } // end if (negative sign)

        // not negative

        else if (degreeIndex == 1)

          result = "   " + result;       // 1 digit

        else if (degreeIndex == 2)

          result = "  " + result;        // 2 digits

        else

          result = " " + result;         // 3 digits

      } // end if (no direction field)

      // direction field exists, negative value
      else if (result.startsWith ("-")) {

        // The minus sign is replaced by the second direction letter; for example "-5°..." with
        // "NS" becomes "  5°...S".
        if (degreeIndex == 2)           // (single digit)

          result = "  " + result.substring (1) + direction.charAt (1);

        else if (degreeIndex == 3)      // (double digit)

          result = " " + result.substring (1) + direction.charAt (1);

        else

          result = "" + result.substring (1) + direction.charAt (1);

      } // end else if (negative)

      else if (degreeIndex == 1)        // positive, single digit

        result = "  " + result + direction.charAt (0);

      else if (degreeIndex == 2)        // positive, double digit

        result = " " + result + direction.charAt (0);

      else                              // no leading space, three digits or more

        result = "" + result + direction.charAt (0);

      //--- Done

      return (result);

    } // end doFormat (Object)

    /** Parses a DMS string to degrees
    * @see MFormat */
    public Object doParseObject (String source) {

      // Surrounding spaces added by doFormat are trimmed before the conversion.
      return (Convert.dms2deg (source.trim ()));

    } // end doParseObject (...)

  } // end class DmsFormat


/* -------- TIME Format -------- */

  /** Format for Time values using one of the Time format codes and a
  * number of decimal places.
  * @see MFormat */
  private static class TimeFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020200311L;

    //--- Value(s)

    /** Time format code and decimal places
    * @see MFormat */
    private final int fmt, dp;

    //--- Constructor(s)

    private TimeFormat (int fmt) { this (fmt, -1); }

    /**
     * A dp of -1 is passed on to Time unchanged and also shows in the name.
     */
    private TimeFormat (int fmt, int dp) {

      // The name uses Time.getFormat(fmt), the code from the list in the factory.
      super (Time.getFormat (fmt) + " Time Format (dp=" + dp + ")", null);

      // fmt is a positive code, since the factories only create this for codes above zero.
      this.fmt = fmt;
      this.dp  = dp;

    } // end TimeFormat (...)

    //--- Method(s)

    public String doFormat (Object object)   {  return (Time.toTime (object).toString (fmt, dp)); }

    /**
     * The string is parsed with the same format code that is used for output.
     */
    public Object doParseObject (String str) {  return (new Time (str, fmt)); }

  } // end class TimeFormat

/* -------- Binary Format -------- */

  /** Formats byte counts with binary k/M/G/T suffixes.
  * @see MFormat */
  private static class BinaryFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020300311L;

    //--- Constructor(s)

    private BinaryFormat () { super ("Binary Time Format", new DecimalFormat ("#.#")); }

    //--- Method(s)

    public String doFormat (Object object) {

      //--- Value(s)

      DecimalFormat fmt   = (DecimalFormat)format;
      // The value is read as a long, so fractional byte counts are truncated before scaling.
      long          value = Convert.o2x (object);
      // Values below 1024, including negatives, are printed as plain integers with no suffix.
      String        str   = "";

      //--- Format Decode

      if (value >= (1024L * 1024L * 1024L * 1024L))

        str = fmt.format (value / (1024.0 * 1024.0 * 1024.0 * 1024.0)) + "T";

      else if (value >= (1024L * 1024L * 1024L))

        str = fmt.format (value / (1024.0 * 1024.0 * 1024.0)) + "G";

      else if (value >= (1024L * 1024L))

        str = fmt.format (value / (1024.0 * 1024.0)) + "M";

      else if (value >= (1024L))

        str = fmt.format (value / (1024.0)) + "k";

      else

        str = Long.toString (value);

      // The "#.#" pattern keeps at most one decimal; for example 1572864 gives "1.5M".
      return (str);

    } // end doFormat (Object o)

    /**
     * The suffix check is case sensitive except for k, which accepts both 'K' and 'k'.
     */
    public Object doParseObject (String str) {

      long multiplier = 1L;

      // This index removes exactly the one suffix character.
      int  len        = str.length () - 1;

      if (str.endsWith ("T")) {

        str = str.substring (0, len);

        multiplier = 1024L * 1024L * 1024L * 1024L;

      } // end if (ends with T)

      else if (str.endsWith ("G")) {

        str = str.substring (0, len);

        multiplier = 1024L * 1024L * 1024L;

      } // end else if (ends with G)

      else if (str.endsWith ("M")) {

        str = str.substring (0, len);

        multiplier = 1024L * 1024L;

      } // end else if (ends with M)

      else if (str.endsWith ("K") || str.endsWith ("k")) {

        str = str.substring (0, len);

        multiplier = 1024L;

      } // end else if (ends with K)

      // Only the numeric part goes through Convert.o2x, so "1.5M" depends on how o2x treats a
      // fraction.
      return (Convert.o2x (str) * multiplier);

    } // end parseObject (...)

  } // end class BinaryFormat

/* -------- Enum Format -------- */

  /** Maps values to labels and colors.
  * @see MFormat */
  private static class EnumFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020400311L;

    //--- Value(s)

    private String  values[] = null;
    private String  labels[] = null;
    private Color   colors[] = null;

    //--- Constructor(s)

    /** Values and labels arrays must have same length, colors may be null.
    * @throws NullPointerException When 'values' or 'labels' is null
    * @throws IllegalArgumentException When the arrays have different sizes
    * @see MFormat */
    public EnumFormat (String iVals[], String iLabels[], Color iColors[]) {

      // The name is built before the null checks below run.
      super ("Enum Format: LABELS=" + StringUtil.join(iLabels, ",") + " VALUES=" + StringUtil.join(iVals, ",") + " COLORS=" + StringUtil.join(iColors, ","), null);

      //--- Value(s)

      values = iVals;
      labels = iLabels;
      colors = iColors;

      // colors may be null; values and labels must not be.
      if (values == null || labels == null) throw new NullPointerException ("MFormat: VALUES and LABELS must be non-null.");

      else if (values.length != labels.length) throw new IllegalArgumentException ("MFormat: VALUES and LABELS must have same length.");

      else if (colors != null && values.length != colors.length) throw new IllegalArgumentException ("MFormat: VALUES and COLORS must have same length.");

    } // end enum format()

    //--- Method(s)

    /** Returns the color for the value, null if none
    * @see MFormat */
    public Color getColor (Object o) {
      // The lookup compares values, not labels; an unknown value gives a null color.
      int which = getIndex (o.toString ());
      return (which < 0 || colors == null ? null : colors[which]);

    } // end getColor (Object o)

    /** Returns the label for the value, or the value itself if unknown
    * @see MFormat */
    public String doFormat (Object o) {

      // Unknown values pass through as their own string, so formatting does not fail.
      int which = getIndex (o.toString ());

      return (which < 0 ? o.toString () : labels[which]);

    } // end format (Object)

    /** Translate labels back to their values
    * @see MFormat */
    public Object doParseObject (String str) throws ParseException {

      // A label that is not known is returned unchanged as the parsed value.
      String retval = str;

      for (int i = 0; i < labels.length; i ++)
        if (labels[i].equals (str)) {
          // The first matching label wins when labels repeat.
          retval = values[i];
          break;
        } // end if

      return (retval);

    } // end doParseObject (...)

    //--- Helper(s)

    // index of a value (not a label), -1 if not found
    private int getIndex (String value) {

      //--- Value(s)

      int which = -1;

      //--- Init(s)

      if (value != null)

        for (int i = 0; which < 0 && i < values.length; i ++)

          // Exact match
          if (values[i].equals (value))

            which = i;

          // Numerical match, also use EXACT values
          else if (StringUtil.isNumber (values[i]) && StringUtil.isNumber (value) && (Convert.o2d (values[i]) == Convert.o2d (value)))

            which = i;

      //--- Done

      return (which);

    } // end getIndex (String)

  } // end class EnumFormat

/* -------- Network/IPv4 Format -------- */

  /** Formats numbers as IPv4 addresses and back.
  * @see MFormat */
  private static class NetworkFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020500311L;

    //--- Constructor(s)

    public NetworkFormat () {

      // Formats a number as a dotted address and parses one back to a number.
      super ("Network Format", null);

    } // end Constructor

    //--- Method(s)

    /** Returns the address string for the number
    * @see MFormat */
    public String doFormat (Object object) {

      // The value is read as a long before the address string is built.
      return (StringUtil.getIpAddressString (Convert.o2l (object)));

    } // end doFormat (...)

    /** Translates an address string back to its number
    * @see MFormat */
    @Override public Object doParseObject(String str) throws ParseException {

      // The result is an int, so addresses whose top octet is 128 or more may come back negative.
      int retval;

      try {
        retval = StringUtil.getIpv4AddressNumber(str);
      } catch (Exception e) {
        // Any failure becomes a ParseException, which parseObject turns into null.
        throw new ParseException("Unable to parse '"+str+"' into a valid IPv4 address.", 0);
      }

      return (retval);

    } // end doParseObject (...)

  } // end class NetworkFormat

/* -------- Date Format -------- */

  /** Wrapper around a java.text.DateFormat for Time values.
  * @see MFormat */
  private static class DateFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020600311L;

    //--- Constructor(s)

    /** SimpleDateFormat pattern with an optional time zone id.
    * @see MFormat */
    public DateFormat (String pattern, String timeZoneId) {

      // An empty or null zone id leaves the SimpleDateFormat at its default zone.
      this ("Date Format (" + pattern + ")", new SimpleDateFormat (pattern),

            StringUtil.isNull (timeZoneId) ? null : TimeZone.getTimeZone (timeZoneId));

    } // end Constructor

    /**
     * Takes a caller-supplied DateFormat; the given zone is set on that object itself.
     */
    public DateFormat (java.text.DateFormat format, TimeZone timeZone) {

      this ("Custom Date Format", format, timeZone);

    }

    /**
     * A null time zone leaves the format's zone as it is.
     */
    private DateFormat (String name, java.text.DateFormat format, TimeZone timeZone) {

      // The format object is kept, and setTimeZone below changes it directly.
      super (name, format);

      // Use this time zone if specified
      if (timeZone != null) format.setTimeZone(timeZone);

    } // end Constructor

    //--- Method(s)

    public String doFormat (Object object) {

      // The value is turned into a Time and then into a Date before formatting.
      Date javaDate = Time.toTime (object).toDateObject ();

      return (format.format (javaDate));

    } // end doFormat (...)

    /** Parses a date string into a Time
    * @see MFormat */
    public Object doParseObject (String str) throws ParseException {

      //--- Value(s)

      double dval = Double.NaN;

      //--- Init(s)

      try {

        // Values below 86401000 ms, up to one day plus a second, are read as seconds of day, not
        // absolute times; for example "01:00:00" in UTC gives 3600.0.
        Date javaDate = (Date)format.parseObject (str);

        // a value within the first day is taken as a plain time in seconds
        if (javaDate.getTime () >= 0L && javaDate.getTime () < 86401000L)

          dval = javaDate.getTime () / 1000.0;

        else

          dval = Time.fromDateObject (javaDate);

      } catch (Exception e) {

        // Cast, null and parse failures all become one ParseException.
        throw new ParseException("Unable to parse '"+str+"' into a valid date.", 0);

      }

      //--- Done

      return (new Time (dval));

    } // end doParseObject (...)

  } // end class DateFormat

/* --------- Angle Format(s) -------- */

  /** Angle format built from a pattern of d/m/s digit fields, sign letters and text.
  * @see MFormat */
  private static class AngleFormat extends MFormat {

    //--- Serialization

    private static final long serialVersionUID = 2012020700311L;

    //--- Value(s)

    private final static MFormat.AngleFormatCode[] EMPTY_ANGLEFORMATCODE_ARRAY = { };

    /** Parts of the parsed pattern
    * @see MFormat */
    private MFormat.AngleFormatCode[] parts = null;

    //--- Constructor(s)

    public AngleFormat (String pattern) {

      // applyPattern throws IllegalArgumentException for a pattern it cannot read, so the factory
      // throws too.
      super ("Angle Format (" + pattern + ")", null);

      this.parts = applyPattern (pattern);

    } // end AngleFormat (...)

    //--- Method(s)

    public String doFormat (Object object) {

      //--- Value(s)

      StringBuilder result = new StringBuilder ();

      //--- Init(s)

      // Always use double value...
      double degrees = Convert.o2d (object);

      //--- Loop through arguments and get substrings

      for (int i = 0; i < parts.length; i ++)

        result.append (parts[i].format (degrees));

      //--- Done

      return (result.toString ());

    } // end doFormat (...)

    /**
     * Field values are added up, and a sign field only sets the final sign; the last sign field
     * seen wins.
     */
    public Object doParseObject (String source) throws ParseException {

      //--- Value(s)

      ParsePosition pos = new ParsePosition(0);
      // deg collects degrees plus minutes/60 plus seconds/3600 from the field parsers.
      double        deg = 0.0;
      // Sign parts return plus or minus infinity as flags, not amounts.
      boolean       neg = false;

      //--- Init(s)

      for (int i = 0; i < parts.length; i ++) {

        // Text parts return 0.0, so they add nothing.
        double dval = parts[i].parse (source, pos);

        if (dval == Double.POSITIVE_INFINITY)
          neg = false;
        else if (dval == Double.NEGATIVE_INFINITY)
          neg = true;
        else
          deg += dval;

      } // end else for

      //--- Done

      return (neg ? Double.valueOf (-deg) : Double.valueOf (deg));

    } // end parseObject (...)

    //--- Helper(s)

    private AngleFormatCode[] applyPattern (String pattern) {

      //--- Value(s)

      ArrayList<AngleFormatCode> aparts = new ArrayList<AngleFormatCode> ();
      char     ch;
      int      i, count, len;

      //--- Loop over the pattern controlling characters

      len = pattern.length();

      // Each pattern character, or run of repeated characters, becomes one part; unknown letters
      // and digits are rejected.
      for (i = 0; i < len; i ++) {

        AngleFormatCode part = null;

        ch = pattern.charAt (i);

        if (ch == 'd' || ch == 'm' || ch == 's') {

          // Each extra repeat adds a digit; for example "ddd" gives "000" and "ss.ss" gives
          // "00.00".
          StringBuilder sb = new StringBuilder("0");

          while ((i + 1 < len) && (ch == pattern.charAt (i + 1))) {

            sb.append ('0');      // one digit per repeated letter
            ++i;

          } // end while

          // A fraction is taken only when the same letter follows the '.', as in "ss.ss"; a lone
          // '.' is rejected below.
          if ((i + 2 < len) && '.' == pattern.charAt(i + 1) && ch == pattern.charAt (i + 2)) {

            sb.append ('.');
            ++i;

            while ((i + 1 < len) && (ch == pattern.charAt (i + 1))) {

              sb.append ('0');
              ++i;

            } // end while

          } // end if

          // A field without a fraction is floored to a whole number when formatting.
          part = new AngleFormatCode (sb.toString (), ch);

        } // end if d/m/s

        else if (ch == '.')

          part = null;

        else if (ch == '\'') {

          // A doubled quote gives a literal quote; otherwise the text up to the closing quote is
          // literal.
          count = pattern.indexOf('\'', i + 1);

          if (count == i + 1)

            part = new AngleFormatText ('\'');

          else if (count > 0)

            part = new AngleFormatText (pattern.substring (i + 1, count), false);

          // With no closing quote count is -1, part stays null and the pattern is rejected below.
          i = count;

        } // end else if escaped

        else if (ch == 'o')

          part = new AngleFormatText ('\u00b0');

        else if (ch == 'E' || ch == 'N' || ch == '+' || ch == '-') {

          // Each sign letter sets its positive and negative characters; '-' prints a space for
          // positive values.
          switch (ch) {

            case 'E' :

              part = new AngleFormatSign ('E', 'W');
              break;

            case 'N' :

              part = new AngleFormatSign ('N', 'S');
              break;

            case '+' :

              part = new AngleFormatSign ('+', '-');
              break;

            case '-' :

              part = new AngleFormatSign (' ', '-');
              break;

          } // end switch (ch)

        } // end else if ('E', 'N', '+', '-')

        else if (!Character.isLetterOrDigit (ch))

          part = new AngleFormatText (ch);

        // Letters other than d, m, s, o, E and N end up here and are rejected.
        if (part == null)

          throw new IllegalArgumentException ("AngleFormat: Invalid pattern '" + pattern + "'");

        aparts.add (part);

      } // end for (ch)

      // The typed empty array sets the runtime type of the result.
      AngleFormatCode[] tmpparts = aparts.toArray (EMPTY_ANGLEFORMATCODE_ARRAY);

      // adjacent number fields must be parsed with fixed lengths
      count = 0;

      // Two number fields next to each other, as in "ddmmss", are both switched to fixed-width
      // parsing, since a free parse would take all the digits into the first field.
      for (i = 1; i < tmpparts.length; i ++) {

        if (tmpparts[count].isNumber() && tmpparts[i].isNumber ()) {

          tmpparts[count].setFixLen(true);
          tmpparts[i].setFixLen(true);

        } // end if (numbers)

        // count always trails i by one, so each adjacent pair is checked.
        ++count;

      } // end for

      return tmpparts;

    } // end applyPattern

  } // end AngleFormat

/* --------- Angle (Number) Format -------- */

  /** A degree, minute or second number field of an angle pattern.
  * @see MFormat */
  private static class AngleFormatCode {

    //--- Value(s)

    protected final DecimalFormat format;
    /**
     * type is 'd', 'm' or 's'; it picks which unit is printed and the divisor used when parsing.
     */
    protected final char type;
    protected final boolean floor;
    protected final int length;
    protected boolean fixLen;

    //--- Constructor(s)

    protected AngleFormatCode() {

      format = null;
      type   = ' ';
      floor  = false;
      length = -1;
      fixLen = false;

    } // end <init>

    /**
     * The pattern length is the fixed parse width; for example "00.00" is five characters.
     */
    public AngleFormatCode(String pattern, char type) {

      this.format = new DecimalFormat(pattern);
      this.type   = type;
      // Without a decimal point the field prints the truncated unit; with one it prints the
      // fractional value.
      this.floor  = pattern.indexOf('.') < 0;
      this.length = pattern.length ();
      this.fixLen = false;

    } // end <init>

    /**
     * Sign and text parts use the no-argument constructor, so a length of -1 marks a non-number.
     */
    public boolean isNumber() {

      return length != -1;

    } // end isNumber

    public void setFixLen(boolean fixLen) {

      this.fixLen = fixLen;

    } // end setFixLen

    public String format(double value) {

      //--- Value(s)

      double result = Double.NaN;

      //--- Init(s)

      if (value < 0)  value = -value;

      // The sign was removed above, so the parts are truncated toward zero; for example 12.5125
      // gives d=12, m=30, s=45.
      int    d    = (int)value;
      double mins = (value - d) * 60.0;
      int    m    = (int)mins;
      double secs = (mins - m) * 60.0;
      int    s    = (int)secs;

      // A floored 'm' or 's' prints the leftover within its larger unit, but an unfloored 'd'
      // prints the whole angle in degrees.
      if (floor) {
        switch (type) {
          case 'd':
            result = d;
            break;
          case 'm':
            result = m;
            break;
          case 's':
            result = s;
            break;
        }
      } // end if (floor)
      else {
        switch (type) {
          case 'd':
            result = value;
            break;
          case 'm':
            result = mins;
            break;
          case 's':
            result = secs;
            break;
        }
      } // end else (not floor)

      //--- Done

      return (format.format(Double.valueOf(result)));

    } // end format()

    public double parse(String source, ParsePosition pos) throws ParseException {

      //--- Value(s)

      double number = 0.0;
      double result = 0.0;

      // Free length parse
      if (!fixLen) {
        // A free parse moves pos past as many digits as DecimalFormat accepts.
        number = Convert.o2d (format.parseObject (source, pos));
      } // end if (!fixLen)
      // Fixed length parse
      else {
        // A fixed parse reads exactly length characters and fails if fewer remain.
        int pos0 = pos.getIndex();
        if (source.length() < pos0 + length)
          throw new ParseException("AngleFormat: Expected " + length + "-digit value at i=" + pos0 + " in '" +
          source + "'", pos0);
        // DecimalFormat.parse throws ParseException if the slice does not start with a number.
        number = Convert.o2d (format.parse (source.substring (pos0, pos0 + length)));
        pos.setIndex(pos0 + length);
      } // end else

      //--- Done

      switch (type) {
        // Minutes and seconds become degrees; for example 30 m gives 0.5 and 45 s gives 0.0125.
        case ('d') :
          result = number;
          break;
        case ('m') :
          result = number / 60.0;
          break;
        case ('s') :
          result = number / 3600.0;
          break;
      } // end switch (type)

      return result;

    } // end parse()

  } // end Inner-class AngleFormatCode

/* --------- Angle Sign Format -------- */

  /** Sign field of an angle pattern; parse returns positive or negative infinity.
  * @see MFormat */
  private static class AngleFormatSign extends AngleFormatCode {

    //--- Value(s)

    private final char pos;
    private final char neg;
    private final char posU;
    private final char negU;
    private final char posL;
    private final char negL;

    //--- Constructor(s)

    public AngleFormatSign (char pos, char neg) {

      this.pos = pos;
      this.neg = neg;

      posU     = Character.toUpperCase (pos);
      negU     = Character.toUpperCase (neg);
      posL     = Character.toLowerCase (pos);
      negL     = Character.toLowerCase (neg);

    } // end <init>

    //--- Method(s)

    public String format(double value) {

      // Zero counts as positive.
      return String.valueOf(value < 0 ? neg : pos);

    } // end format()

    /**
     * Infinity is used as a flag so the caller can tell a sign apart from a numeric amount.
     */
    public double parse(String source, ParsePosition pos) throws ParseException {

      //--- Value(s)

      double result = Double.NaN;
      char   rchar = 0;
      boolean rfound = false;
      int    start = pos.getIndex();

      //--- Init(s)

      if (source.length() > start) {
        rchar = source.charAt (start);
        // Case is ignored, so 'n' and 's' are accepted for an N/S sign.
        if (rchar == posU || rchar == posL) {
          result = Double.POSITIVE_INFINITY;
          rfound = true;
        } else if (rchar == negU || rchar == negL) {
          result = Double.NEGATIVE_INFINITY;
          rfound = true;
        }
      }

      // Only one character is used, and a missing sign is an error, not a default.
      if (rfound)
        pos.setIndex(start + 1);
      else
        throw new ParseException("AngleFormat: Expected '" + this.pos +
        "' or '" + this.neg + "' at i=" + start + " in '" + source + "'", start);

      return result;

    } // end parse ()


  } // end Inner-class AngleFormatSign

/* --------- Angle Text Format -------- */

  /** Literal text field of an angle pattern.
  * @see MFormat */
  private static class AngleFormatText extends AngleFormatCode {

    //--- Value(s)

    private final String text;
    private final boolean ignoreCase;

    //--- Constructor(s)

    public AngleFormatText(char c) {

      // A single character matches exactly, with case sensitivity.
      this (String.valueOf (c), false);

    } // end <init>

    public AngleFormatText(String text, boolean ignoreCase) {

      this.text   = text;
      this.ignoreCase = ignoreCase;

    } // end <init>

    //--- Method(s)

    public String format (double value) {

      return text;

    } // end format()

    /**
     * Literal text must match at the current position, or the parse fails.
     */
    public double parse(String source, ParsePosition pos) throws ParseException {

      //--- Value(s)

      int lenText = text.length();
      int start   = pos.getIndex();
      boolean result   = false;

      //--- Init(s)

      if (source.length() >= start + lenText) {

        String tv = source.substring(start, start + lenText);

        // Quoted text is created with ignoreCase false, so every literal match is case sensitive.
        if (tv.equals (text) || (ignoreCase && tv.equalsIgnoreCase (text)))
          result = true;

      } // end if

      if (result)
        pos.setIndex(start + lenText);
      else
        throw new ParseException("AngleFormat: Expected '" + text + "' at i=" + start + " in '" + source + "'", start);

      // Text adds nothing to the angle.
      return 0.0;

    } // end parse ()

  } // end Inner-class AngleFormatText


/*----------------------------------------------------------*/
} // end class MFormat
