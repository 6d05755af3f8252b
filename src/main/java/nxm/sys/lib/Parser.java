package nxm.sys.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import nxm.sys.inc.AsciiMap;
import nxm.sys.inc.InternalUseOnly;

/**
 * <h3>CSV delimited text parser.</h3>
 * Parse a string into delimited tokens.<p>
 * Can be used as an object or as a static class.
 *    
 */
public class Parser implements AsciiMap, Serializable 
{
   private static final long serialVersionUID = 2011101400310L;
   public static final int MASK_NONE = 0;
   public static final int MASK_ALL = -1;
   
   public static final int E_NONE = 0;
   public static final int E_WARNING = 1;
   public static final int E_ERROR = 2;
   public static final int E_DEFAULT = E_NONE;
   
   static Pattern COMMA_PIPE_REGEX = Pattern.compile("[,|]");

   
   /**
    * The buffer to be parsed.
    */
   public char [] buffer;
   /**
    * Length of buffer.
    */
   public int length;
   
   /**
    * Current element index.
    */
   public int curindex = 0;        // current token number,1-based
   /**
    * Current offset.
    */
   public int curoffset;        // current start of next pos
   /**
    * Length of current element.
    */
   public int curlength;        // length of current token

   /**
    * Switch length.
    */
   public int switchlen = 0;

   /**
    * The delimiter for string parsing.
    */
   public char delimiter = ',';
   
   /**
    * FALSE - treat <code>delimiter</code> as only delimiter.
    * <p>
    * TRUE - treat white space as delimiter only when no <code>"</code>, <code>(</code>, <code>[</code>, <code>{</code> or <code>`</code> characters have been opened.
    */
   private boolean useSpaceDelimiter = true;
   
   /**
    * Should a backslash be treated as escape. <b>**</b>default is <code>false</code>.
    */
   private boolean treatBSlashAsEscape = false;

   //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param string The string to be parsed.
    */
   public Parser(String string) 
   {
      // one trailing padding space for lengthd()
      length = string.length();
      buffer = new char[length+1];
      string.getChars(0, length, buffer, 0);
      buffer[length] = ' ';
   }
   //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param string The string to be parsed.
    * @param cleanup If <I>true</I> then the buffer will be cleaned up and upper-cased.
    */
   public Parser(String string, boolean cleanup) 
   {
      this(string, cleanup, true);
   }
    //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param string The string to be parsed.
    * @param cleanup If <I>true</I> then the buffer will be cleaned up
    * @param int2uppercase If <I>true</I> then the buffer will be converted to upper case
    */
   public Parser(String string, boolean cleanup, boolean int2uppercase) 
   {
      this(string);
      if (cleanup)
         clean(int2uppercase);
   }
  //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param string The string to be parsed.
    * @param delimiter The delimiter for furthur string parsing.
    */
   public Parser(String string, char delimiter) 
   {
      this(string);
      setDelimiter(delimiter);
   }
   //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param string The string to be parsed.
    * @param delimiter The delimiter for furthur string parsing.
    * @param cleanup If <I>true</I> then the buffer will be cleaned up
    */
   public Parser(String string, char delimiter, boolean cleanup) 
   {
      this(string, delimiter);

      if (cleanup)            
        clean(true);
   }
   //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param buffer The buffer to be parsed.
    */
   public Parser(char[] buffer)
   {
      // The array is not copied and no pad is added, so clean() rewrites the caller's array.
      this.buffer = buffer;
      this.length = buffer.length;
   }
   //--------------------------------------------------------------------------------
   /**
    * Create a parsing object.
    * @param buffer The buffer to be parsed.
    * @param size Parsing length.
    */
   public Parser(char[] buffer, int size)
   {
      // Only the first size characters are parsed, and size may be less than the array length.
      this.buffer = buffer;
      this.length = size;
   }
   //--------------------------------------------------------------------------------
   /**
    * <h3>Set Use Space</h3>
    * Set <code>useSpaceDelimiter</code> to <code>true</code> or <code>false</code>
    * @param set <code>true</code> or <code>false</code>
    */
   public void setUseSpaceDelimiter(boolean set){useSpaceDelimiter=set;}
   /**
    * <h3>Get Use Space</h3>
    * Returns <code>useSpaceDelimiter</code>
    * @return <code>useSpaceDelimiter</code>
    */
   public boolean getUseSpaceDelimiter(){return useSpaceDelimiter;}

   /**
    * Sets the separator (delimiter) to be used to separate elements.
    * The default setting is a comma (','). 
    * @param delimiter New delimiter.
    */
   public void setDelimiter(char delimiter)
   {
       // The delimiter affects clean() and lengthd() only; the static helpers always split on a
       // comma.
       this.delimiter = delimiter;
   }

 //=========================================================================================================
  /**
  * <h3>Clean the string for subsequent parsing.</h3>
  * - runs of <i>white space</i> outside brackets are replaced by a single delimiter
  * - text within <code>"</code> or <code>`</code> quotes is kept unchanged
  * - <code>( ) { } [ ]</code> brackets are tracked, white space inside them is kept
  * - a trailing delimiter left by white space is removed
  * - unquoted lower case characters are converted to upper case
  */
   public void clean()
   {
      clean(true);
   }
   //=========================================================================================================
  /**
  * <h3>Clean the string for subsequent parsing.</h3>
  * @param int2uppercase If true the string will be converted to upper case
  */
   public void clean(boolean int2uppercase)
   {
      char ch, prev=' ';
      char charvar;
      int t, put = 0;
      int pcnt = 0;
      boolean altquoted;

      // Output is written back into the same buffer. put never passes t, so nothing is overwritten
      // before it is read.
      for (t=0; t<length; t++)
      {
      	ch = buffer[t];

         // White space inside brackets falls through to the last branch and is kept as it is.
         if (ch <= ' ' && pcnt == 0)        // white space (and tab) characters ..
         {
            // Leading white space is dropped because prev starts as ' ', and a run of white space
            // yields one delimiter.
            if (prev != ' ' && prev != delimiter) // accept delimiter and first 1 space
            {
               buffer[put++] = delimiter;
               prev = ' ';
            }
         }
         else if (ch == delimiter) 
         {
            // A delimiter right after white space, or at the very start, is not written again.
            // ",," keeps both delimiters, so empty elements survive.
            if (prev != ' ')
               buffer[put++] = delimiter;   // accept first delimiter
            prev = delimiter;
         }
         else if (ch == '"' || ch == '`') // quoted text is copied unchanged up to the closing quote
         {
            altquoted = false;
            charvar = ch;
            buffer[put++] = ch;

            // An unclosed quote copies the rest of the buffer. Inside quotes, case and brackets
            // are left alone.
            while (t < length - 1)
            {
               ch = buffer[++t];
               buffer[put++] = ch;
               
               // With escaping on, an escaped '"' does not close the quote.
               if (altquoted)
               {
                  altquoted = false;
                  if (ch == '"')
                     continue;
               }
               else if (ch == '\\' && treatBSlashAsEscape)
                  altquoted = true;
               
               if (ch == charvar)
                  break;
            }
            // prev is the quote character, so white space after the quote becomes a delimiter.
            prev = charvar;
         }
         else
         {
            if (ch >= 'a' && ch <= 'z') 
            {
               if (int2uppercase)
                  ch = Character.toUpperCase(ch);
            }
            else if ((ch == '(') || (ch == '[') || (ch == '{')) 
               pcnt++;
            else if ((ch == ')') || (ch == ']') || (ch == '}')) 
            {
               if (pcnt > 0)
                  pcnt--;
            }
            buffer[put++] = ch;
            prev = ch;
         }
      }
      // drop a trailing delimiter produced by white space
      if (put > 0 && buffer[put-1] == delimiter && prev == ' '){
      	put--;
      }
      length = put;
   }

   //--------------------------------------------------------------------------------
   /**
    * This function finds length of the next seperated token.
    * @param start The token start position
    * @return length of the next seperated token.
    */
   public int lengthd(int start)
   {
      // Quote, bracket and switch state belong to this one token, and the scan starts fresh at
      // start.
      int quoted = 0;    //a normal quoted block
      int quoted2 = 0;   //a back quoted block
      int parens = 0;    //parenthisis status
      int isswitch = 0;  //switch status
      boolean altquoted = false;
      
      for (int x=start; x<length; x++) 
      {
         char c = buffer[x];
         int xx = x-start;
         
         if (c == '\\' && treatBSlashAsEscape)
            altquoted = !altquoted;
         else if (altquoted)
            altquoted = false;
         else if ((c>='0' && c<='9') || (c>='A' && c<='Z'))
            continue;         // process faster ascii value chars
         else if (quoted2 == 1) // quoted state overrides all others
         {
            if (c == '`') quoted2 = 0;
         }
         else if (quoted == 1) // quoted state overrides all others
         {
            if (c == '"') quoted = 0;
         }
         else if (c == delimiter && parens == 0)
            return xx;
         else
         switch (c) 
         {
            case ' ': if (useSpaceDelimiter && parens==0) return xx; break;
            case '/':if (isswitch == 1 && quoted != 1 && parens == 0) return xx;
                     // A later '/' ends the token only when the token itself starts with '/'
                     // within the first switchlen characters. With the default switchlen of 0 this
                     // never happens.
                     if (x == start && x < switchlen) isswitch = 1; break;
            case '"': 
               quoted = 1 - quoted; break;
            case '`': 
               quoted2 = 1 - quoted2; break;
            case '[':
            case '(': 
            case '{': if (quoted != 1) 
                    parens++; 
                  break;
            case ']': 
            case ')': 
            case '}': 
               if (quoted != 1 && parens > 0) parens--; 
               break;
            default:  
            	// Tabs and other control characters end the token like a space when space
            	// delimiting is on.
            	if (useSpaceDelimiter && (c <= ' ' && parens==0)){
            		return xx;
            	}
            	break;
         }
      }
      // When brackets are still open at the end, the token runs to the last non-white character
      // instead. For "A,(B " from start 2, pos stops at 3, giving 2.
      if (parens == 0) 
         return length - start;
      int pos = length-1;
      while (pos>=0 && buffer[pos]<=' ') pos--;
      return pos - start + 1;
   }

   /**
    * Sets whether a backslash escapes the following character.
    * @param treatBSlashAsEscape <code>true</code> to treat backslash as escape
    */
   public void setTreatBSlashAsEscape(boolean treatBSlashAsEscape) {
		this.treatBSlashAsEscape = treatBSlashAsEscape;
	}

	public boolean isTreatBSlashAsEscape() {
		return treatBSlashAsEscape;
	}
   //--------------------------------------------------------------------------------
   /**
    * Return the entire parsed string.
    * @return the entire parsed string.
    */
   public String getAll() 
   {
      return new String(buffer, 0, length);
   }
   //--------------------------------------------------------------------------------
   /**
    * Returns the specified token.
    * @param target The element index to be fetched.
    * @return the specified token.
    */
   public String get(int target) 
   {
      return get(target, false);
   }
   //--------------------------------------------------------------------------------
   /**
    * Return the requested token.
    * @param target The element index to be fetched.
    * @param bool_1 Flag to return the delimiter char as well as element string.
    * @return the requested token.
    * @nxm.system
    */
   @InternalUseOnly
   synchronized String get(int target, boolean bool_1) 
   {
      if (target == 0) 
         throw new MidasException("Parser class is 1 based");

      // The cursor only walks forward, so ascending calls reuse the previous position. Asking for
      // an earlier token restarts the scan from token 1.
      if (curindex == 0 || target < curindex) 
      {
         curindex = 1;
         curoffset = 0;
         curlength = lengthd(curoffset);
      }
      
      while (curindex < target) 
      {
         curindex++;
         // Skip the token and the single character that ended it.
         curoffset += curlength + 1;
         if (curoffset > length) 
            curlength = 0;
         else
            curlength = lengthd(curoffset);
      }
      
      // A token past the end of the buffer is empty rather than an error.
      if (curoffset >= length || curlength < 0) 
         return "";
      
      // With the flag, the separator before the token is included. For "A,BC", token 2 comes back
      // as ",BC".
      if (bool_1 && curoffset > 0) 
         return new String(buffer, curoffset - 1, curlength + 1);
      
      if (curlength == 0) 
         return "";
      
      return new String(buffer, curoffset, curlength);
   }
  //--------------------------------------------------------------------------------
   /**
    * Returns the specified part of the token.
    * @param token_off The token offset. 
    * @param token_len The token length.
    * @return the requested token.
    */
   public String get(int token_off, int token_len) 
   {
      return new String(buffer, token_off, token_len);
   }
 //--------------------------------------------------------------------------------
   /**
    * Do we have more bytes exists in the buffer after curoffset for any tokens?
    * @return <code>true</code> if bytes remain after the current token.
    */
   public boolean more() 
   {
      // After reset() this is true for any non-empty buffer, since the current token then has
      // length 0.
      return curoffset + curlength < length;
   }
  //--------------------------------------------------------------------------------
   /**
    * Reset the current index and offset for walking this list again, using get() or more().
    */
   public void reset() 
   {
      curindex = 0; 
      curoffset = 0; 
      curlength = 0;
   }
  //--------------------------------------------------------------------------------
  /**
   * get the next token ina sequence
  *@return Get the next token.
  */
  public String next(){
     return get(curindex+1);
  }
   //--------------------------------------------------------------------------------
   /**
    * Count delimited elements within a string.
    * @return the total number of delimited elements.
    */
   public synchronized int elements() 
   {
      int count = 0, pos = 0;
      
      while (pos < length) 
      {
         count++;
         // Each step moves past the token and its separator. For "A,B", pos goes 0, 2, 4, and the
         // count is 2.
         pos += lengthd(pos) + 1;
      }
      return count;
   }
   //--------------------------------------------------------------------------------
  /**
   * Returns the list of tokens in an array.
   * @param length Desired Array length, if zero array is build from seperted elements
   * @return Array of values.
   */
  public String[] getArray(int length)
  {
     ArrayList<String> v = new ArrayList<String>(); // The list.
     String[] ary;                // The array.
     int off = 0;                 // The counter
     int len = 0;                 // The length

     // This resets and moves the shared cursor, so an interleaved get() or next() walk restarts.
     // For "A," the walk yields "A" and then a trailing empty token.
     reset();
     while (more()) 
     {
        v.add(get(++off));
        ++len;
     }

     // The parameter hides the field. 0 means one slot per token; any other size cuts the result
     // or pads it with empty strings.
     if (length == 0) 
        length = len;
     ary = new String[length];
     for (off = 0; off < len && off < length; off++) 
        ary[off] = v.get(off);
     for (off = len; off < length; off++) 
        ary[off] = "";

     return ary;
  }
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------
   //These functions allows Parser to be used as a utility static class
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------
   //--------------------------------------------------------------------------------

   //--------------------------------------------------------------------------------
   /**
    * Return the selected element in the string.
    * <i>Comma</i> is the delimiter.
    * @param source  the string to parse.
    * @param target   the requested element to be returned, numbering starts at 1
    * @return         the required element.
    */
   public static String get(String source, int target) 
   {
      // This splits on commas only, ignoring quotes, brackets and the instance delimiter. A
      // missing element gives an empty string, never null. For example, get("A,B,C", 2) is "B".
      if (target <= 0) 
         return "";

      int pos = -1;
      for (int k=1; k<target; k++) 
      {
         pos = source.indexOf(',', pos + 1);
         if (pos < 0) 
            return "";
      }
      int pos2 = source.indexOf(',', pos + 1);
      if (pos2 < 0)
         pos2 = source.length();
      return source.substring(pos + 1, pos2);
   }
   //--------------------------------------------------------------------------------
   /**
    * Return the selected element in the string.
    * <i>Comma</i> is the delimiter.
    * <b>Note:</b> The first element is numbered as <b>'1'</b>.
    * @param source   The string to parse.
    * @param target   The requested element to be returned (starting with 1).
    * @param base     The base value subtracted from target.
    * @return         the required element.
    */
   public static String get(String source, int target, int base) 
   {
      // With base 1, target 2 selects element 1.
      return get(source, target - base);
   }
   //--------------------------------------------------------------------------------
   /**
    * Return the selected element in the string (upper case).
    * <i>Comma</i> is the delimiter.
    * @param source   The string to parse.
    * @param target   The requested element to be returned (starting with 1).
    * @return         The required upper case element.
    */
   public static String getUC(String source, int target) 
   {
      String s = get(source, target);
      if (s != null)
         s = s.toUpperCase();
      return s;
   }
   //--------------------------------------------------------------------------------
   /**
   * This function scans the string <i>in</i> for an occurance of substring <i>item</i>.
   * If the substring is found then the index of the item in the string is returned.<br>
   * <i>string</i> is a comma delimited list of elements for which the substring <i>item</i> is to be compared
   * @param string   The string to scan.
   * @param item     The item to find.
   * @param defval   Default return value when item is null or empty string.
   * @return         The index of the item in the string/array (first element is numbered 1). If it cannot be found, returns -1
   */
   public static int find(String string, String item, int defval) 
   {
      return find(string, item, defval, 0);
   }
   //--------------------------------------------------------------------------------
   /**
    * This function scans the string <i>in</i> for an occurance of substring <i>item</i>.
    * If the substring is found then the index of the item in the string is returned.<br>
    * <i>string</i> is a comma delimited list of elements for which the substring <i>item</i> is to be compared.
    * <b>Note:</b> The first element is numbered as <b>'1'</b>, which is equivalent of base = 1.
    * @param string   The string to scan.
    * @param item     The item to find.
    * @param defval   Default return value when item is null or empty string.
    * @param base     The base value added to the element number
    * @return         The index of the item in the string/array. If it cannot be found, returns base-1
    */
   public static int find(String string, String item, int defval, int base) 
   {
      return find(string, item, defval, base, E_DEFAULT);
   }
   //--------------------------------------------------------------------------------
   public static int find(String string, String item, int defval, int base, int eflag) 
   {
      if (item == null || item.length() == 0) return defval;
      // Any unknown flag value falls back to E_NONE.
      if (eflag != E_NONE && eflag != E_WARNING && eflag != E_ERROR) eflag = 0;
      
      String match = item;
 
      int mcount = 0;
      int ret = -1;
      int elem = 0;
      int len = match.length();
      String str = string;

      for (int idx = -1; idx < str.length(); ) 
      {
         if (idx == -1 || str.charAt(idx) == ',' || str.charAt(idx) == '|')
         {
            elem++;
            // An item matches every element it is a prefix of, and elements are split on both ','
            // and '|'. Only the first prefix match is checked for being whole; later ones just
            // count toward the ambiguity warning.
            if (match.regionMatches(0, str, idx + 1, len))
            {
               mcount++;
               if (mcount == 1)
               {
                  ret = base + elem;
                  if (perfectMatch(match, str.substring(idx + 1), len))
                     return ret;
               }
            }               
         }
         idx++;
      }
      
      // A case-sensitive hit wins. The case-blind pass below runs only when none was found, so
      // mcount is still 0 there.
      if (mcount > 0)
      {
         if (mcount > 1)
            Shell.getSharedMidasContext().warning("Ambiguous items match '" + match + "'. Returning first match in list [" + str + "]");
         return ret;
      }

      match = item.toUpperCase();
      str = string.toUpperCase();
      
      elem = 0;
      len = match.length();
     
      for (int idx = -1; idx < str.length(); ) 
      {
         if (idx == -1 || str.charAt(idx) == ',' || str.charAt(idx) == '|')
         {
            elem++;
            if (match.regionMatches(0, str, idx + 1, len))
            {
               mcount++;
               if (mcount == 1)
               {
                  ret = base + elem;
                  if (perfectMatch(match, str.substring(idx + 1), len))
                     return ret;
               }
            }
         }
         idx++;
      }

      if (mcount > 0)
      {
         if (mcount > 1)
            Shell.getSharedMidasContext().warning("Ambiguous items match '" + match + "'. Returning first match in list [" + str + "]");
         return ret;
      }
      
      // match is not empty here because of the check at entry. A numeric item that names no
      // element is returned as the parsed number, without adding base.
      char c = match.charAt(0);
      if ((c >= '0' && c <= '9') || c == '-')
         try
         {
            return Convert.s2l(match);
         }
         catch (MidasException e)
         {
         }
      
      if (eflag == E_ERROR)
         Shell.getSharedMidasContext().error("Item: " + match + " not found in list: " + str);
      else if (eflag == E_WARNING)
         Shell.getSharedMidasContext().warning("Item: " + match + " not found in list: " + str);

      // With base 0, a miss returns -1.
      return base - 1;
   }
   /**
    * in runs from the element start to the end of the whole list. The match is whole when in ends
    * there, or when the character after len is ',' or '|'. "AB" against "AB|CD" is whole; against
    * "ABC,D" it is not.
    */
   private static boolean perfectMatch(String match, String in, int len)
   {
      if (match.length() == in.length())
      {
         if (match.equals(in))
            return true;
      }
      else if (match.length() < in.length())
      {
         char nxt = in.charAt(len);
         if (match.equals(in.substring(0, len)))
         {
            if (nxt == ',' || nxt == '|')
               return true;
         }
      }
      return false;
   }
   //--------------------------------------------------------------------------------
   /**
    * Build a mask from a spec of <code>|</code> separated items.
    * Items prefixed with <code>+</code>, <code>-</code> or <code>~</code> set, clear or toggle bits of the default mask.
    * @param map         The string to build a mask for.
    * @param spec        The spec describing which items to include/exclude/toggle
    * @param defmask     Default mask, to apply changes to
    * @return               the decoded mask.
    */
   public static int mask(String map, String spec, int defmask)
   {
	   int mask = 0;
	   // items stays -2 until an item carries a prefix, and it is not reset for each item. So an
	   // unprefixed item that follows "+A" is also added to defmask.
	   int items = -2;
	   String in2 = null, in = null;

	   if (spec == null || spec.length() == 0)
	      return defmask;
	   
      in = spec.toUpperCase();
      // A spec starting with 0x is handed to Convert.o2l rather than matched against the names.
      if (in.startsWith("0X"))
         return Convert.o2l(in);

      map = map.toUpperCase();
      
	   while (in.length() > 0)
	   {
	      int x = in.indexOf('|');
	      if (x < 0)
	      {
	         in2 = in;
	         in = "";
	      }
	      else
	      {
	         in2 = in.substring(0, x);
	         in = in.substring(x + 1);
	      }

	      // Skip the empty item left by a leading or doubled '|'.
	      if (x == 0) continue;
	      
	      if (in2.startsWith("+"))
	      {
	         in2 = in2.substring(1);
	         items = 1;
	      }
	      else if (in2.startsWith("-"))
	      {
	         in2 = in2.substring(1);
	         items = 0;
	      }
	      else if (in2.startsWith("~"))
	      {
	         in2 = in2.substring(1);
	         items = -1;
	      }
	      
	      int value = 0;

         // Matching is by prefix, so a word also matches a longer map entry, and the first entry
         // gives bit 0. DEF, DEFAULT, ALL and NONE are tried only when no entry starts with the
         // word.
         if (map.startsWith(in2))
            value = 1;
         else
         {
            // Find the element that starts with in2 and count the commas before it to get its bit.
            // For map "A,B,C" and "C", indexOf(",C") is 3, so x starts at 4, two commas are
            // passed, and value is 1 << 2 = 4.
            x = map.indexOf("," + in2) + 1;
            if (x > 0)
            {
               int y = 0;
               while (x > 0)
               {
                  if (map.charAt(x) == ',')
                     y++;
                  x--;
               }
               value = 1 << y;
            }
            else if (in2.equals("DEF"))
               value = defmask;
            else if (in2.equals("DEFAULT"))
	            value = defmask;
	         else if (in2.equals("ALL"))
	            value = maskAll(map);
	         else if (in2.equals("NONE"))
	            value = 0;
	         else
	            Shell.warning("Illegal mask value: " + in2 + " in " + map);
	      }
	      
	      if (items == 1)
	         defmask |= value;
	      else if (items == 0)
	         defmask &= (~value);
	      else if (items == -1)
	         defmask ^= value;
	      else
	         mask |= value;
	      
	   }
	   
	   // Once any prefix has been seen, the result is defmask with the changes applied. Bits that
	   // unprefixed items collected in mask are not part of it.
	   if (items >= -1) 
	      mask = defmask;
	   
	   return mask;
   }
   /**
    * Convert the mask into a pipe delimited list
    * 
    * @param map   The comma delimited list of item names
    * @param mask  The mask to convert
    * @return      The names of the set bits, each followed by <code>|</code>, with a leading <code>|</code>
    */
   public static String mask2s(String map, int mask)
   {
      StringBuilder sb = new StringBuilder("|");
      
      for (int x=0; x<32; x++)
      {
         if (((mask >> x) & 1) == 1)
         {
            // Bit x names element x+1 of map, so for "A,B,C" mask 5 gives "|A|C|". A bit beyond
            // the last name adds an empty entry.
            String item = get(map, x+1);
            if (item != null)
               sb.append(item).append('|');
         }
      }
      
      return sb.toString();
   }
   private static int maskAll(String map)
   {
      // One bit per element: "A,B,C" gives 7.
      int mask = 1;
      for (int x=0; x<map.length(); x++)
         if (map.charAt(x) == ',')
            mask = mask << 1 | 1;
      return mask;
   }
   //--------------------------------------------------------------------------------
   /**
    * This function selects a csv element and returns the required substring. If item is null or empty returns the required default value.
    * @param string		The string buffer
    * @param item		The column to be found
    * @param defaultstring	The default value.
    * @return			The found item or the default string.
    */
   public static String find(String string, String item, String defaultstring) {
      // ret is 0 only for a null or empty item. A miss gives -1, for which get returns an empty
      // string. A numeric item such as "2" selects element 2.
      int ret = find(string, item, 0);
      if (ret == 0) return defaultstring;
      else return get(string, ret);
   }
   //--------------------------------------------------------------------------------
   /**
    * This function selects a csv element and returns the required substring.
    * The string returned is always uppercase. If item is null or empty returns the required default value.
    * @param string		The string buffer
    * @param item		The column to be found
    * @param defaultstring	The default value.
    * @return			The found item or the default string. fully upper cased
    */
   public static String findUC(String string, String item, String defaultstring) {
      int ret = find(string, item, 0);
      if (ret == 0) return defaultstring.toUpperCase();
      else return getUC(string, ret);
   }
   //--------------------------------------------------------------------------------
   /**
    * This function performs a caseless locate on the passed strings.
    * @param source	The string to locate in.
    * @param target	The string to search for.
    * @return			The string position, or -1 if not found.
    * @throws NullPointerException	If either string is null. 
    */
   public static int indexOfIgnoreCase(String source, String target)
                   throws NullPointerException{
      // The index is into the upper-cased source. It can differ from the original when
      // upper-casing changes the string's length.
      return source.toUpperCase().indexOf(target.toUpperCase());
   }
   //--------------------------------------------------------------------------------
   /**
    * Find character position for character in string, ignoring occurrences in double-quotes.
    * double-quotes may also be escaped as <b>""</b> to allow for single character.
    * @param character	The character to find
    * @param string	The string to check the character
    * @return			<i>-1</I> if not found outside double-quotes.
    */
   public static int findUnquoted(char character, String string) 
   {
      int retval = string.indexOf(character);
      if (retval == -1) 
         return retval;
      if (string.indexOf('"') == -1) 
         return retval;

      // cnt1 is 1 while inside a quote, and a doubled quote is stepped over without changing it.
      // Finding ',' in "\"a,b\",c" gives 5.
      int cnt1 = 0;
      boolean searching = false;

      int n = string.length();
      char[] charray = new char[n];
      string.getChars(0, n, charray, 0);
      int lastindex = n - 1;
      int x;
      for (x = 0; x < n && !searching; x++) 
      {
         char ch = charray[x];
         if (ch == '"') 
         {
            if (x != lastindex && charray[x + 1] == '"') 
               x++;
            else
               cnt1 = ++cnt1 == 2 ? 0 : cnt1;
         }
         else if (ch == character && cnt1 != 1) 
            searching = true;
      }
      if (!searching) 
         x = -1;
      else
         x--;
      return x;
   }
   //--------------------------------------------------------------------------------
   /**
    * Forces all unquoted characters into uppercase.
    * @param in_str	The string to convert.
    * @return		The string forced into uppercase unquoted.
    */
   public static String toUpperCaseWithQuotes(String in_str) 
   {
      boolean inquote = false;
      char[] charray = null;
      
      for (int x = 0; x < in_str.length(); x++) 
      {
         char ch = in_str.charAt(x);
         if (ch == '"') 
            inquote = !inquote;
            
         if (ch >= 'a' && ch <= 'z' && !inquote) 
         {
            // Only ASCII a-z reach here, and subtracting 32 gives A-Z.
            ch = (char) ((int) ch - 32);
            // The copy is made only when the first change is needed, so an unchanged input is
            // returned as the same instance.
            if (charray == null)
               charray = in_str.toCharArray();
         }
         if (charray != null) 
            charray[x] = ch;
      }
      if (charray != null) 
         in_str = new String(charray);
      return in_str;
   }
   //--------------------------------------------------------------------------------
   /**
    * Parses trailing <code>/NAME</code> or <code>/NAME=VALUE</code> switches into the table.
    * @param string	The string to parse.
    * @param table	The table to store the parsed variables.
    * @return			end point in string where the switches end
    */
   static public int switchString(String string, Table table) 
   {
      int lastindex = string.indexOf('/');

      // Switches are peeled off from the last '/' back to the first one. Names are upper-cased,
      // values are kept as written, and a bare name gets "TRUE"; a '/' inside a value starts
      // another switch. "CMD/A/B=x" stores B=x, then A=TRUE, and returns 3. With no '/', nothing
      // is stored and -1 is returned.
      while (lastindex >= 0 && string.lastIndexOf('/') >= lastindex) 
      {
         int n = string.lastIndexOf('/');
         String substr = string.substring(n + 1);
         int y = substr.indexOf('=');

         if (y < 0) 
            table.put(substr.toUpperCase(), "TRUE");
         else
         {
            table.put(substr.substring(0, y).toUpperCase(), substr.substring(y + 1));
         }
      
         string = string.substring(0, n);
      }
      return lastindex;
   }
   /**
    * This function scans the string for an occurence of substring <i>item</i>.
    * If the substring is found, then the index of the item in the string is returned.
    * It is same as function <b>find</b>, but uses default no_match_return value of "-1" .<br>
    * <i>string</i> is a comma delimited list of elements for which the substring <i>item</i> is to be compared
    * @param string   String to scan.
    * @param item     Item to locate within string.
    * @return		- position of substring being searched. <b>-1</b> if it cannot be found
    * @see	#find(String, String, int)
    */
   static public int findIndex(String string, String item)
   {
	   return findIndex(string, item, -1, 0, null, false);
   }
   /**
    *
    * <br>This function scans the string <i>search_string</i> for the first element equal to <i>search_item</i>.
    * These elements need to be seperated by a <i>delims</i> string, or comma(<b>,</b>) and/or pipe(<b>|)</b> if delims is null.
    * <p><i>search_string</i> is a delimitted list of elements for which the substring <i>search_item</i> is to be compared
    * @param search_string	String to scan.
    * @param search_item	Element to locate within search_string.
    * @param defval			Value returned when search_item is null or empty.
    * @param base			Base value added to the 1-based element position.
    * @param delims			Delimiter(s) for search_string
    * @param use_case			Use case for comparison
    * @return					- base plus the 1-based position of the element, or <b>base-1</b> if it cannot be found.
    */
   static public int findIndex(String search_string, String search_item, int defval, int base, String delims, boolean use_case) 
   {
      int retval = -1;
      Pattern p = null;

      if (delims == null)
         p = COMMA_PIPE_REGEX;
      else
         p = Pattern.compile("["+delims+"]");

      if (search_item == null || search_item.length() == 0)
    	  return defval;

      String[] thes = p.split(search_string);
      for (int x = 0; x < thes.length; x++) 
      {
         String s = thes[x];
         // Unlike find(), elements must match whole, not by prefix.
         boolean found = use_case ? s.equals(search_item) : s.equalsIgnoreCase(search_item);
         if (found) 
         {
            retval = x+1;
            break;
         }
      }

      // Not found gives base-1, which is -1 with base 0.
      return base + retval;
   }
}
