package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.inc.DataTypes;

/**
 * Static string helpers: padding, joining and splitting, wildcard matching, parsed (delimited)
 * elements, number and boolean tests, quoting and variable expansion.
 * <p>
 * All methods are null tolerant where a caller may hand in a missing value; the individual
 * descriptions say what a null gives.
 */
public final class StringUtil {

  /** A shared empty array, e.g. for <code>list.toArray(StringUtil.EMPTY_STRING_ARRAY)</code>. */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /** Optional sign, digits with an optional fraction (or a bare fraction), optional exponent. */
  private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  /** Optional sign followed by decimal digits only. */
  private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
  /** A "0x" or "0X" prefix followed by hexadecimal digits. */
  private static final Pattern HEX_INTEGER = Pattern.compile("[+-]?0[xX][0-9a-fA-F]+");
  /** Characters that have a meaning in a regular expression. */
  private static final String REGEX_SPECIALS = "\\^$.|?*+()[]{}";

  /**
   * Only static helpers; no instances.
   */
  private StringUtil() {
  }

  /*
   * Padding
   */

  /**
   * Right-justifies a string by adding spaces on the left.
   * @param s the string (null is taken as "")
   * @param len the minimum length of the result; longer strings are returned unchanged
   * @return the padded string
   */
  public static String padLeft(String s, int len) {
    return padLeft(s, len, ' ');
  }

  /**
   * Right-justifies a string by adding the fill character on the left.
   * @param s the string (null is taken as "")
   * @param len the minimum length of the result; longer strings are returned unchanged
   * @param c the fill character
   * @return the padded string
   */
  public static String padLeft(String s, int len, char c) {
    if (s == null) s = "";
    int n = len - s.length();
    // A string already at or beyond len is returned as it is and is never cut.
    if (n <= 0) return s;
    StringBuilder sb = new StringBuilder(len);
    for (int i = 0; i < n; i++) sb.append(c);
    return sb.append(s).toString();
  }

  /**
   * Left-justifies a string by adding spaces on the right.
   * @param s the string (null is taken as "")
   * @param len the minimum length of the result; longer strings are returned unchanged
   * @return the padded string
   */
  public static String padRight(String s, int len) {
    return padRight(s, len, ' ');
  }

  /**
   * Left-justifies a string by adding the fill character on the right.
   * @param s the string (null is taken as "")
   * @param len the minimum length of the result; longer strings are returned unchanged
   * @param c the fill character
   * @return the padded string
   */
  public static String padRight(String s, int len, char c) {
    if (s == null) s = "";
    int n = len - s.length();
    if (n <= 0) return s;
    StringBuilder sb = new StringBuilder(len).append(s);
    for (int i = 0; i < n; i++) sb.append(c);
    return sb.toString();
  }

  /**
   * Centres a string by adding the fill character on both sides. When the padding is odd the
   * extra character goes on the right, e.g. "ab" padded to 5 with '*' gives "*ab**".
   * @param s the string (null is taken as "")
   * @param len the minimum length of the result; longer strings are returned unchanged
   * @param c the fill character
   * @return the padded string
   */
  public static String padBoth(String s, int len, char c) {
    if (s == null) s = "";
    int n = len - s.length();
    if (n <= 0) return s;
    // Integer division puts the odd pad character on the right: "ab" to 5 gives n=3 and left=1,
    // and padRight then adds the other 2.
    int left = n / 2;
    return padRight(padLeft(s, s.length() + left, c), len, c);
  }

  /*
   * Joining and splitting
   */

  /**
   * Joins the string forms of the items with ", ".
   * @param items the items (null gives "")
   * @return the joined string
   */
  public static String join(Object[] items) {
    return join(items, ", ");
  }

  /**
   * Joins the string forms of the items with the given delimiter. Null items are written as
   * "null".
   * @param items the items (null gives "")
   * @param delim the delimiter placed between items (null is taken as "")
   * @return the joined string
   */
  public static String join(Object[] items, String delim) {
    if (items == null) return "";
    return toStringBuilder(items, delim, null, true).toString();
  }

  /**
   * Appends the string forms of the items to a StringBuilder, writing the delimiter before each
   * item. For example {"A","B"} with "," gives ",A,B", or "A,B" when the first delimiter is
   * skipped.
   * @param items the items (null appends nothing)
   * @param delim the delimiter (null is taken as "")
   * @param sb the builder to append to, or null for a new one
   * @param skipFirstDelim true to leave out the delimiter in front of the first item
   * @return the builder that was appended to
   */
  public static StringBuilder toStringBuilder(Object[] items, String delim, StringBuilder sb,
                                              boolean skipFirstDelim) {
    if (sb == null) sb = new StringBuilder();
    if (items == null) return sb;
    if (delim == null) delim = "";
    for (int i = 0; i < items.length; i++) {
      // With skipFirstDelim a delimiter goes only between items; without it one also goes in front
      // of the first item.
      if (i > 0 || !skipFirstDelim) sb.append(delim);
      // StringBuilder.append(Object) writes a null item as "null".
      sb.append(items[i]);
    }
    return sb;
  }

  /**
   * Splits a string at every occurrence of a literal delimiter. Empty fields, including trailing
   * ones, are kept, so "a,,b," split on "," gives {"a","","b",""}.
   * @param s the string (null gives an empty array)
   * @param delim the literal delimiter; null or "" returns the whole string as one field
   * @return the fields
   */
  public static String[] split(String s, String delim) {
    if (s == null) return EMPTY_STRING_ARRAY;
    // An empty delimiter is handled here because indexOf("", start) finds a match at start every
    // time, and the loop below would never end.
    if (delim == null || delim.isEmpty()) return new String[] { s };
    ArrayList<String> list = new ArrayList<String>();
    int start = 0, i;
    while ((i = s.indexOf(delim, start)) >= 0) {
      list.add(s.substring(start, i));
      // The search goes on after the whole delimiter, so matches never overlap: "aaa" split on
      // "aa" gives {"", "a"}.
      start = i + delim.length();
    }
    // The text after the last delimiter is always added, so a trailing delimiter gives a trailing
    // "" and text without the delimiter gives one field.
    list.add(s.substring(start));
    return list.toArray(EMPTY_STRING_ARRAY);
  }

  /**
   * Splits a string at a literal delimiter, dropping trailing empty fields. A null or empty
   * string gives an empty array, so "a,b," gives {"a","b"} and "" gives {}.
   * @param s the string
   * @param delim the literal delimiter
   * @return the fields
   */
  public static String[] cleanSplit(String s, String delim) {
    // Returns {} rather than the {""} that split would give for "".
    if (s == null || s.isEmpty()) return EMPTY_STRING_ARRAY;
    String[] fields = split(s, delim);
    // Empty fields are dropped from the end only; "a,,b," keeps its inner "" and gives {"a", "",
    // "b"}.
    int n = fields.length;
    while (n > 0 && fields[n - 1].isEmpty()) n--;
    // When nothing was dropped, the array from split is returned without a copy.
    if (n == fields.length) return fields;
    String[] out = new String[n];
    System.arraycopy(fields, 0, out, 0, n);
    return out;
  }

  /*
   * Sub strings
   */

  /**
   * Returns the characters from <code>start</code> (inclusive) to <code>end</code> (exclusive).
   * Negative positions count back from the end of the string (-1 is the last character) and
   * positions outside the string are clipped to it; an empty range gives "".
   * @param s the string
   * @param start the first position
   * @param end the position after the last character
   * @return the sub string
   */
  public static String between(String s, int start, int end) {
    if (s == null) return "";
    int len = s.length();
    // Negative positions count back: between("abcdef", -3, -1) gives start 3 and end 5, so "de".
    if (start < 0) start += len;
    if (end < 0) end += len;
    // Positions still outside the string after counting back are clipped, so -10 on a length of 6
    // becomes 0.
    start = Math.max(0, Math.min(start, len));
    end = Math.max(0, Math.min(end, len));
    return (start < end) ? s.substring(start, end) : "";
  }

  /**
   * Like {@link String#substring(int, int)} but tolerant: a negative start is taken as 0, a
   * negative end counts back from the end of the string, an end past the string is clipped, and
   * an empty or reversed range gives "".
   * @param s the string
   * @param start the first position
   * @param end the position after the last character
   * @return the sub string
   */
  public static String substring(String s, int start, int end) {
    if (s == null) return "";
    int len = s.length();
    // Unlike between, a negative start is 0 and is not counted back: substring("abcdef", -2, -1)
    // gives "abcde".
    if (start < 0) start = 0;
    if (end < 0) end += len;
    if (end > len) end = len;
    return (start < end) ? s.substring(start, end) : "";
  }

  /**
   * Trims characters from both ends. Characters found in <code>last</code> are removed from the
   * end of the string and characters in <code>first</code> from its start; when both sets are
   * empty (or null) white space is trimmed from both ends.
   * @param s the string
   * @param last the characters to remove from the end
   * @param first the characters to remove from the start
   * @return the trimmed string
   */
  public static String trim(String s, String last, String first) {
    if (s == null) return null;
    boolean noLast = (last == null || last.isEmpty());
    boolean noFirst = (first == null || first.isEmpty());
    // String.trim removes every character up to ' ', including control characters, from both ends.
    if (noLast && noFirst) return s.trim();
    int i0 = 0, i1 = s.length();
    // The i0 < i1 bounds stop the two ends from crossing, so text made only of trim characters
    // gives "".
    if (!noFirst) {
      while (i0 < i1 && first.indexOf(s.charAt(i0)) >= 0) i0++;
    }
    if (!noLast) {
      while (i1 > i0 && last.indexOf(s.charAt(i1 - 1)) >= 0) i1--;
    }
    return s.substring(i0, i1);
  }

  /**
   * Trims the object if it is a String.
   * @param o any object
   * @return the trimmed string, or the object itself when it is not a String
   */
  public static Object trimIfString(Object o) {
    return (o instanceof String) ? ((String) o).trim() : o;
  }

  /**
   * Removes one pair of matching quotes (<code>"</code>, <code>'</code> or <code>`</code>) that
   * surrounds the string. Strings without surrounding quotes are returned unchanged.
   * @param s the string (null gives null)
   * @return the string without its quotes
   */
  public static String stripQuotes(String s) {
    // Needs two characters, so a lone quote character is not taken as a pair.
    if (s == null || s.length() < 2) return s;
    char c = s.charAt(0);
    // Both ends must hold the same quote character; "'a\"" is left unchanged.
    if ((c == '"' || c == '\'' || c == '`') && s.charAt(s.length() - 1) == c) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * Gives an empty string for null, or the object itself.
   * @param o any object
   * @return o, or "" when o is null
   */
  public static Object convertNullsToEmpty(Object o) {
    return (o == null) ? "" : o;
  }

  /*
   * Delimited (parsed) elements, following the rules of {@link Parser}
   */

  /**
   * Cleans a string the way {@link Parser#clean(boolean)} does, without changing its case: runs
   * of white space outside brackets become one comma, quoted text is kept and a trailing comma
   * left by white space is dropped. For example " a  b,c " gives "a,b,c".
   * @param s the string (null gives null)
   * @return the cleaned string
   */
  public static String cleanString(String s) {
    if (s == null) return null;
    Parser p = new Parser(s);
    p.clean(false);
    return p.getAll();
  }

  /**
   * Returns one element of a comma (or white space) delimited list.
   * @param s the list
   * @param element the element number, starting at 1
   * @param clean true to clean the list first (see {@link #cleanString(String)})
   * @return the element, or "" if there is no such element
   */
  public static String getParsedElement(String s, int element, boolean clean) {
    // Elements are numbered from 1; 0 or a negative number gives "" without parsing.
    if (s == null || element <= 0) return "";
    return newParser(s, ',', false, clean).get(element);
  }

  /**
   * Returns one element of a list delimited by the given character. White space only separates
   * elements when the list is cleaned.
   * @param s the list
   * @param element the element number, starting at 1
   * @param delim the delimiter
   * @param clean true to clean the list first (white space runs become delimiters)
   * @return the element, or "" if there is no such element
   */
  public static String getParsedElement(String s, int element, char delim, boolean clean) {
    if (s == null || element <= 0) return "";
    return newParser(s, delim, true, clean).get(element);
  }

  /**
   * Returns the elements of a comma (or white space) delimited list.
   * @param s the list
   * @param count the length of the returned array (missing elements are ""); 0 returns all
   * @param clean true to clean the list first
   * @return the elements
   */
  public static String[] parseString(String s, int count, boolean clean) {
    // With a count, null gives count empty strings, so callers can index every element they asked
    // for.
    if (s == null) return (count > 0) ? filled(count) : EMPTY_STRING_ARRAY;
    // A negative count is taken as 0, which returns all elements.
    return newParser(s, ',', false, clean).getArray(Math.max(count, 0));
  }

  /**
   * Returns the elements of a list delimited by the given character.
   * @param s the list
   * @param count the length of the returned array (missing elements are ""); 0 returns all
   * @param delim the delimiter
   * @param clean true to clean the list first (white space runs become delimiters)
   * @return the elements
   */
  public static String[] parseString(String s, int count, char delim, boolean clean) {
    if (s == null) return (count > 0) ? filled(count) : EMPTY_STRING_ARRAY;
    return newParser(s, delim, true, clean).getArray(Math.max(count, 0));
  }

  /**
   * Finds an element in a comma (or white space) delimited list, ignoring case.
   * @param s the list
   * @param term the element to look for
   * @param clean true to clean the list first
   * @return the zero-based index of the first matching element, or -1 if there is none
   */
  public static int getParsedElementIndex(String s, String term, boolean clean) {
    if (s == null || term == null) return -1;
    Parser p = newParser(s, ',', false, clean);
    int n = p.elements();
    for (int i = 1; i <= n; i++) {
      // The parser counts from 1 and this method returns a zero-based index, hence i - 1.
      if (p.get(i).equalsIgnoreCase(term)) return i - 1;
    }
    return -1;
  }

  /**
   * Gets the value of a key in a "KEY=value" list, e.g. "A=1,B=2" with key "b" gives "2". Keys
   * are compared ignoring case and white space around keys and values is ignored.
   * @param s the list
   * @param key the key to look for
   * @param delim the separator between the key=value pairs; null or "" means ","
   * @return the value, or null if the key is not in the list
   */
  public static String getKeyValue(String s, String key, String delim) {
    if (s == null || key == null) return null;
    if (delim == null || delim.isEmpty()) delim = ",";
    String k = key.trim();
    for (String pair : split(s, delim)) {
      int eq = pair.indexOf('=');
      // Pairs without '=' are skipped.
      if (eq < 0) continue;
      // Only the first '=' splits, so the value may hold more: "A=x=y" gives "x=y". The first
      // matching pair wins.
      if (pair.substring(0, eq).trim().equalsIgnoreCase(k)) return pair.substring(eq + 1).trim();
    }
    return null;
  }

  private static Parser newParser(String s, char delim, boolean explicitDelim, boolean clean) {
    Parser p = new Parser(s, delim);
    // A given delimiter stops white space from splitting elements, unless that delimiter is a
    // space itself.
    if (explicitDelim && delim != ' ') p.setUseSpaceDelimiter(false);
    // Cleaning comes after the delimiter settings, so it works with the settings chosen above.
    if (clean) p.clean(false);
    return p;
  }

  private static String[] filled(int n) {
    String[] out = new String[n];
    // Filled with "" so that no missing element is null.
    Arrays.fill(out, "");
    return out;
  }

  /*
   * Replacement and regular expressions
   */

  /**
   * Replaces every occurrence of a literal text.
   * @param s the string
   * @param search the text to look for (taken literally; "" leaves the string unchanged)
   * @param replace the replacement text (taken literally)
   * @return the new string
   */
  public static String replaceAll(String s, String search, String replace) {
    // An empty search is returned early because String.replace("", x) puts x between every two
    // characters: "abc" would become "-a-b-c-".
    if (s == null || search == null || search.isEmpty()) return s;
    // String.replace works literally with no regular expression; a null replacement deletes every
    // match.
    return s.replace(search, (replace == null) ? "" : replace);
  }

  /**
   * Replaces the first occurrence of a literal text.
   * @param s the string
   * @param search the text to look for (taken literally; "" leaves the string unchanged)
   * @param replace the replacement text (taken literally)
   * @return the new string
   */
  public static String replaceFirst(String s, String search, String replace) {
    if (s == null || search == null || search.isEmpty()) return s;
    int i = s.indexOf(search);
    if (i < 0) return s;
    return s.substring(0, i) + ((replace == null) ? "" : replace) + s.substring(i + search.length());
  }

  /**
   * Converts literal text into a regular expression that matches exactly that text, e.g. "a.b"
   * gives "a\\.b".
   * @param text the literal text
   * @return the regular expression
   */
  public static String textToRegex(String text) {
    if (text == null) return null;
    StringBuilder sb = new StringBuilder(text.length() + 8);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // The backslash itself is in REGEX_SPECIALS, so "a\\b" gets its backslash doubled.
      if (REGEX_SPECIALS.indexOf(c) >= 0) sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Converts literal text into a regular expression replacement string, so that '$' and '\'
   * are inserted as they are.
   * @param text the literal text
   * @return the replacement string
   */
  public static String textToReplacement(String text) {
    // Escapes '$' and '\', which Matcher would otherwise read as group references and escapes.
    return (text == null) ? null : Matcher.quoteReplacement(text);
  }

  /*
   * Wildcards
   */

  /**
   * Tells whether a string contains a wildcard, '*' (any text) or '?' (any one character).
   * @param s the string
   * @return true if it contains a wildcard
   */
  public static boolean isWildcardString(String s) {
    return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
  }

  /**
   * Matches a string against a wildcard pattern, ignoring case. '*' matches any text (also
   * none) and '?' any one character; for example "A*.T?T" matches "abc.txt".
   * @param pattern the pattern
   * @param s the string to test
   * @return true if the whole string matches the pattern
   */
  public static boolean isWildcardMatch(String pattern, String s) {
    if (pattern == null || s == null) return false;
    // Both sides are upper-cased, which makes the match ignore case.
    String p = pattern.toUpperCase();
    String t = s.toUpperCase();
    // star is the position of the last '*' seen and mark is the text position that '*' has matched
    // up to; they allow backtracking without recursion.
    int pi = 0, ti = 0, star = -1, mark = 0;
    while (ti < t.length()) {
      if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == t.charAt(ti))) {
        pi++;
        ti++;
      }
      else if (pi < p.length() && p.charAt(pi) == '*') {
        // A new '*' first tries to match no text at all.
        star = pi++;
        mark = ti;
      }
      else if (star >= 0) {
        // On a mismatch after a '*', that '*' takes one more character and the match is tried
        // again: "A*C" on "ABBC" takes "B", then "BB", then matches "C".
        pi = star + 1;
        ti = ++mark;
      }
      else {
        // A mismatch with no earlier '*' cannot be recovered.
        return false;
      }
    }
    while (pi < p.length() && p.charAt(pi) == '*') pi++;
    // The text is used up and trailing '*' have just been skipped, so "AB*" matches "ab", but any
    // other pattern left over fails.
    return pi == p.length();
  }

  /*
   * Tests
   */

  /**
   * Tells whether a string is a decimal number, such as "12", "-1.5", ".5" or "2.5E-3".
   * Surrounding white space is ignored.
   * @param s the string
   * @return true if it is a number
   */
  public static boolean isNumber(String s) {
    // matches() needs the whole trimmed string: "5." and ".5" pass, but ".", "0x1F" and "1e" do
    // not.
    return s != null && NUMBER.matcher(s.trim()).matches();
  }

  /**
   * Tells whether a string is a decimal integer with an optional sign, such as "12" or "-3".
   * Surrounding white space is ignored.
   * @param s the string
   * @return true if it is an integer
   */
  public static boolean isInteger(String s) {
    return s != null && INTEGER.matcher(s.trim()).matches();
  }

  /**
   * Tells whether a string is a hexadecimal integer with a "0x" prefix, such as "0x1F".
   * @param s the string
   * @return true if it is a hexadecimal integer
   */
  public static boolean isHexInteger(String s) {
    // A sign before "0x" is accepted, for example "-0x1F".
    return s != null && HEX_INTEGER.matcher(s.trim()).matches();
  }

  /**
   * Tells whether a string is one of the true words (Y, YES, T, TRUE, ON, ignoring case) or "1".
   * @param s the string
   * @return true if it stands for true
   * @see DataTypes#trueStates
   */
  public static boolean isTrue(String s) {
    if (s == null) return false;
    String u = s.trim().toUpperCase();
    // A blank string is neither true nor false.
    if (u.isEmpty()) return false;
    // The word is put between '|' marks so that it can only match a whole '|'-delimited entry and
    // not part of one.
    return u.equals("1") || DataTypes.trueStates.contains("|" + u + "|");
  }

  /**
   * Tells whether a string is one of the false words (N, NO, F, FALSE, OFF, ignoring case) or
   * "0".
   * @param s the string
   * @return true if it stands for false
   * @see DataTypes#falseStates
   */
  public static boolean isFalse(String s) {
    if (s == null) return false;
    String u = s.trim().toUpperCase();
    if (u.isEmpty()) return false;
    return u.equals("0") || DataTypes.falseStates.contains("|" + u + "|");
  }

  /**
   * Tells whether a string is missing: null, empty or blank, or the word "NULL" (any case).
   * @param s the string
   * @return true if it is missing
   */
  public static boolean isNull(String s) {
    if (s == null) return true;
    String t = s.trim();
    // "null" in any case counts as missing, like blank text.
    return t.isEmpty() || t.equalsIgnoreCase("NULL");
  }

  /**
   * Tells whether an object is null or has an empty string form.
   * @param o any object
   * @return true if it is null or empty
   */
  public static boolean isNullOrEmpty(Object o) {
    return o == null || o.toString().isEmpty();
  }

  /*
   * Conversions
   */

  /**
   * Converts text to plain 7-bit ASCII. Accents are dropped from accented letters (é gives e)
   * and any other character outside ASCII becomes '?'.
   * @param s the text (null gives null)
   * @return the ASCII text
   */
  public static String toAsciiString(String s) {
    if (s == null) return null;
    // NFD splits an accented letter into its base letter and a combining mark, so é becomes e plus
    // a mark.
    String d = Normalizer.normalize(s, Normalizer.Form.NFD);
    StringBuilder sb = new StringBuilder(d.length());
    for (int i = 0; i < d.length(); i++) {
      char c = d.charAt(i);
      // Combining marks are dropped. A character outside the BMP is two chars: its high surrogate
      // gives one '?' and its low surrogate is skipped.
      if (c < 128) sb.append(c);
      else if (Character.getType(c) == Character.NON_SPACING_MARK) continue;
      else if (Character.isLowSurrogate(c)) continue;
      else sb.append('?');
    }
    return sb.toString();
  }

  /**
   * Decodes percent escapes ("%2C" gives ','), reading the escaped bytes as UTF-8. A '%' that is
   * not followed by two hexadecimal digits is kept as it is, and '+' is not changed.
   * @param s the text (null gives null)
   * @return the decoded text
   */
  public static String decodePercentEncoding(String s) {
    if (s == null || s.indexOf('%') < 0) return s;
    StringBuilder sb = new StringBuilder(s.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      // Needs two characters after the '%'. A short or non-hex escape such as "%G1" or a final
      // "%2" is copied as it is.
      if (c == '%' && i + 2 < n && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
        // Bytes are gathered and not decoded one by one, so a multi-byte sequence like "%C3%A9"
        // becomes the single character é.
        bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
        i += 3;
        continue;
      }
      // Pending bytes are decoded before a literal character is written, which keeps the output in
      // order.
      if (bytes.size() > 0) {
        // Bytes that are not valid UTF-8 become the replacement character U+FFFD.
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
      }
      sb.append(c);
      i++;
    }
    // Decodes bytes still pending when the text ends with an escape.
    if (bytes.size() > 0) sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    return sb.toString();
  }

  private static int hex(char c) {
    // Character.digit gives -1 for a character that is not a hex digit, which the checks above
    // test for.
    return Character.digit(c, 16);
  }

  /**
   * Expands variables written as <code>${NAME}</code> or <code>$NAME</code> (letters, digits and
   * '_'). Names that are not in the map are left as they are.
   * @param s the text (null gives null)
   * @param vars the variable values
   * @param passes how many times to expand, so that values that refer to other variables can be
   *        expanded too; 1 expands once, values less than 1 are taken as 1
   * @return the expanded text
   */
  public static String expandVariables(String s, Map<String, String> vars, int passes) {
    if (s == null || vars == null) return s;
    String out = s;
    // Runs at least one pass.
    for (int pass = 0; pass < Math.max(passes, 1); pass++) {
      String next = expandOnce(out, vars);
      // Stops as soon as a pass changes nothing. A value that refers to itself, such as A="x$A",
      // keeps growing until the passes run out.
      if (next.equals(out)) break;
      out = next;
    }
    return out;
  }

  private static String expandOnce(String s, Map<String, String> vars) {
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      // A '$' at the very end is copied as it is.
      if (c == '$' && i + 1 < n) {
        int start, end, next;
        if (s.charAt(i + 1) == '{') {
          start = i + 2;
          // Without a closing '}', end is -1. With "${}", end equals start. In both cases the
          // check below fails and the '$' is copied as it is.
          end = s.indexOf('}', start);
          next = end + 1;
        }
        else {
          // A bare name is the longest run of letters, digits and '_', so "$A.B" looks up "A".
          // Letters include non-ASCII letters.
          start = end = i + 1;
          while (end < n && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')) end++;
          next = end;
        }
        if (end > start) {
          // An unknown name leaves the '$' and the name in the text as they are.
          String value = vars.get(s.substring(start, end));
          if (value != null) {
            sb.append(value);
            i = next;
            continue;
          }
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /**
   * Compares two dotted version strings number by number, e.g. "1.7.0" is before "1.8.0_292"
   * and "17.0.2". Parts are separated by '.', '_', '-' or '+'; numeric parts compare as numbers
   * and others as text, and a missing part counts as 0.
   * @param v1 the first version
   * @param v2 the second version
   * @return negative, zero or positive as v1 is before, equal to or after v2
   */
  public static int compareVersions(String v1, String v2) {
    // String.split drops trailing empty parts. A null version has no parts and so compares like
    // "0".
    String[] a = (v1 == null) ? EMPTY_STRING_ARRAY : v1.trim().split("[._+-]");
    String[] b = (v2 == null) ? EMPTY_STRING_ARRAY : v2.trim().split("[._+-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      // A missing part counts as "0", so "1.7" equals "1.7.0".
      String x = (i < a.length) ? a[i] : "0";
      String y = (i < b.length) ? b[i] : "0";
      int c;
      // Numeric parts compare as numbers, so "10" is after "9". Other parts compare as
      // case-sensitive text, so "1.0" is before "1.0-rc" because "0" sorts before "rc".
      if (isInteger(x) && isInteger(y)) c = Long.compare(Long.parseLong(x), Long.parseLong(y));
      else c = x.compareTo(y);
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * Converts an IPv4 address number to its dotted form; the most significant byte comes first,
   * so 0x7F000001 gives "127.0.0.1".
   * @param address the address number
   * @return the dotted address
   */
  public static String getIpAddressString(int address) {
    return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "."
         + ((address >>> 8) & 0xFF) + "." + (address & 0xFF);
  }

  /**
   * Converts a dotted IPv4 address to its number, the first part being the most significant
   * byte ("127.0.0.1" gives 0x7F000001). Addresses of 128.0.0.0 and above give negative numbers.
   * @param address the dotted address
   * @return the address number
   * @throws MidasException if the text is not four numbers from 0 to 255
   */
  public static int getIpv4AddressNumber(String address) {
    // The -1 keeps trailing empty parts, so "1.2.3.4." has five parts and is rejected and not read
    // as four.
    String[] parts = (address == null) ? EMPTY_STRING_ARRAY : address.trim().split("\\.", -1);
    if (parts.length != 4) throw new MidasException("Invalid IPv4 address '" + address + "'");
    int value = 0;
    for (String part : parts) {
      // Each part must be one to three digits with no sign, so "+1", "0001" and "" are rejected.
      if (!INTEGER.matcher(part).matches() || part.startsWith("-") || part.startsWith("+") || part.length() > 3) {
        throw new MidasException("Invalid IPv4 address '" + address + "'");
      }
      int v = Integer.parseInt(part);
      if (v > 255) throw new MidasException("Invalid IPv4 address '" + address + "'");
      // Each part shifts the earlier ones up one byte. A first part of 128 or more sets the sign
      // bit.
      value = (value << 8) | v;
    }
    return value;
  }
}
