/*
 * Holds one entry of a commands table and converts it to and from a text line. The entry has a
 * name, an option, support letters, an argument count and defaults, and the name may contain a '*'
 * marking where its abbreviation ends. A line is split by Parser into elements: element 1 is the
 * name, 2 the support, 3 the argument count, and elements 4 onward the defaults. An entry can be
 * loaded from the first of several option-named command files whose line matches the name with '*'
 * removed, and buildCommandLine writes an entry back as fixed-width columns.
 */
package nxm.sys.lib;

/**
*
* Comand line utility methods required by
* the "Set Commands" facility. <p>
*
**/

public class CommandLine
{

   /**
    * Always stored uppercase by setName; a '*' after the first character splits the required
    * abbreviation from the optional rest, e.g. "PL*OT".
    */
   private String RawCommandName = null;
   private String CommandOption = null;
   private String CommandSupport = null;
   /**
    * An integer string, possibly with a trailing '+', e.g. "2+"; setNargsString turns null or
    * unparsable input into "0".
    */
   private String CommandNargsString = null;
   private String CommandDefaults = null;

   public static final String DEFAULT_OPTION  = "USER";
   public static final String DEFAULT_SUPPORT = "M";

   // valid supports for standard commands
   public static final String VALID_SUPPORTS   = "IPMHDOU";
   public static final String ALL_SUPPORTS     = VALID_SUPPORTS + "%";

   // turn on/off debug mode
   private static boolean Debug = false;

/**
*  Constructor. <p>
*
*/

public CommandLine( String name, String optionsFile )
{
   // If no listed file holds the command, every field stays null.
   setAllFromFile(name, optionsFile);
}

public CommandLine(String commandName)
      throws NumberFormatException 
{
   // Parses one command-table line; the option is left null because a bare line carries none.
   this(       parseRawName(commandName), 
               null,
               parseSupport(commandName),
               parseNargsString(commandName),
               parseDefaults(commandName) );
} 

public CommandLine( String name, String option, String support,
                                                 int nargs, String defaults) 
{
   // Passing a null count first sets "0", which the next line overwrites with the real count.
   this(name, option, support, null, defaults);
   setNargsString(new Integer(nargs).toString());
} 

public CommandLine( String name, String option, String support,
                                         String nargsString, String defaults) 
{
   setName(name);
   setOption(option);
   setSupport(support);
   setNargsString(nargsString);
   setDefaults(defaults);
} 

public String getName() 
{
   String name = RawCommandName;
   if (name != null) {
      // Only the first '*' is removed, and only when it is not the first character, so "PL*OT"
      // gives "PLOT".
      int i = name.indexOf("*");
      if (i > 0) 
         name = name.substring(0,i) + name.substring(i+1);
   }
   return name;
}

public String getAbbrevName() 
{
   String name = RawCommandName;
   // Returns the part before '*', e.g. "PL" for "PL*OT", or the whole name when there is no
   // marker.
   int i = name.indexOf("*");
   if (i > 0)
      name = name.substring(0,i);
   return name;
}

public String getRawName()
{
   return RawCommandName;
}

public String getSupport() 
{
   return CommandSupport;
}

public String getNargsString() 
{
   return CommandNargsString;
}

public int getNargs() 
{
   return nargsStringToInt(CommandNargsString);
}

public String getDefaults() 
{
   return CommandDefaults;
}

public String getDefault( int index )
{
   String result = null;
   if (CommandDefaults != null) {
      // The stored defaults string is parsed again on each call, so the index follows the same
      // element numbering Parser gives.
      Parser p = new Parser(CommandDefaults);
      p.clean();
      result = p.get(index);
      }
   return result;
}

public String getCommandLine() 
{
   String line = "";
   // Yields "" rather than a formatted line when no name has been set.
   if (RawCommandName != null)
      line = buildCommandLine(   RawCommandName, CommandSupport, 
                                             CommandNargsString, CommandDefaults );
   return line;
}

public String getOption() 
{
   return CommandOption;
}

public boolean isInCommandsFile(String commandsFileOption) 
{
   boolean returnValue = false;
   // Searches the option-named files in order for this name with '*' removed, and reports true if
   // any file has it.
   if (getCommandLine(getName(), commandsFileOption) != null) 
      returnValue = true;
   return returnValue;
}

/* static methods */

public static int nargsStringToInt(String nargsString) 
{
   // -1 signals a null string, while 0 signals one that does not parse as an integer.
   int nargs = -1;
   if (nargsString != null) {
      try {
         int pos = nargsString.indexOf("+");
         // A trailing '+' is cut before parsing, so "3+" gives 3.
         if (pos > 0) nargsString = nargsString.substring(0,pos);
         nargs = new Integer(nargsString);
         }
      catch (NumberFormatException e) {
         nargs = 0;
         }
      }
   return nargs;
}


public static String parseSupport(String commandLine) 
{
   Parser p = new Parser(commandLine);
   p.clean();
   return p.get(2);
}

public static String parseName(String commandLine) 
{
   String name = parseRawName(commandLine);
   int i = name.indexOf("*");
   if (i > 0) {
      name = name.substring(0,i) + name.substring(i+1);
   }
   return name;
}

public static String parseRawName(String commandLine) 
{
   Parser p = new Parser(commandLine);
   p.clean();
   return p.get(1);
}

public static String parseNargsString( String commandLine ) 
{
   Parser p = new Parser(commandLine);
   p.clean();
   return p.get(3);
}

public static String parseDefaults( String commandLine ) 
{
   // When the line's count is missing or at most 0, the defaults come back as "".
   String s = "";
   Parser p = new Parser(commandLine);
   p.clean();
   int nargs = getNargs(commandLine);
   if (nargs > 0) {
      String temp = p.get(4);
      // An empty element becomes ",", so together with the appended separator it leaves an empty
      // slot.
      if (temp == null || temp.equals("") || temp.equals(" "))  temp = ",";
      s = temp + ",";
      // For elements A, B, C after the count (six elements in all), this reads elements 5 and 6
      // after element 4 and builds "A,B,C,".
      for (int i=2; i<=p.elements()-3; i++) {
         temp = p.get(i+3);
         if (temp == null || temp.equals("") || temp.equals(" ")) temp = ",";
         s = s + temp + ",";
         }
      }
   debug("parseDefaults; returning " +  s);
   return s;
}

/**
*  Methods to set command members. <p>
*
*/

public void setName( String name ) 
{
   // A null name leaves the current name unchanged.
   if (name != null)
      RawCommandName = name.toUpperCase();
}

/**
 * Accepts an abbreviation of the current name and stores it as a raw name with '*' at the
 * abbreviation's end. It returns false and changes nothing when the abbreviation does not match.
 */
public boolean setAbbrevName(String abbrevName) 
{
   String saveRawName = null;
   String currentName = getName();
   String rawName = getRawName();

   // Matching the raw name itself moves the marker to the end, e.g. raw "PL*OT" with "pl*ot" gives
   // "PLOT*".
   if (abbrevName.equalsIgnoreCase(rawName))
      saveRawName = currentName + "*";

   else if (abbrevName.length() == currentName.length()
            && abbrevName.equalsIgnoreCase(currentName)) {
      saveRawName = abbrevName + "*";
      }

   else {
      // A '*' in the argument fixes the split point; with current name "PLOT", "pl*ot" or "pl*x"
      // both give "PL*OT", because only the part before '*' is checked.
      int i = abbrevName.indexOf("*");
      if (i > 0) {
         String temp = abbrevName.substring(0,i);
         if (!(currentName.length() < i)) {
            if (currentName.substring(0,i).equalsIgnoreCase(temp)) {
               temp = currentName.substring(0,i);
               String suffix = currentName.substring(i);
               if (suffix.length() > 0) temp += "*" + suffix;
               saveRawName = temp;
               }
            }
         }

      else {
         // Without a '*', the argument's length sets the split: "PL" against "PLOT" gives "PL*OT".
         int len = abbrevName.length();
         if (!(len <= 0 || currentName.length() < len)) {
            String temp = currentName.substring(0,len);
            if (temp.equalsIgnoreCase(abbrevName)) {
               temp = currentName.substring(0,len);
               // When the prefix is the whole name, no '*' is added, so "plot" against "PLOT"
               // gives "PLOT".
               if (!(temp.equalsIgnoreCase(currentName))) {
                  String suffix = currentName.substring(len);
                  temp += "*" + suffix;
                  }
               saveRawName = temp;
               }
            }
          }
      }
   if (saveRawName != null)
      setName(saveRawName);
   return ( (saveRawName != null) ? true : false);
}

public void setOption( String option ) 
   {
   CommandOption = option;
   }

public void setSupport( String support ) 
   {
   CommandSupport = support;
   }

public void setNargsString( String inString ) 
   {
   int nargs = 0;
   String outString = inString;
   String suffix = "";
   if (outString != null) {
      // The '+' is kept only when it follows at least one character, so "2+" stays "2+" and "x+"
      // becomes "0+".
      int i = inString.indexOf("+");
      if (i > 0) {
         outString = outString.substring(0,i);
         suffix = "+";
      }
      try {
         nargs   = new Integer(outString);
      }
      catch (NumberFormatException e) {
         nargs = 0;
      }
   }
   setNargsString(nargs);
   // Appended after the integer form is stored, so the saved string is normalised, e.g. "02+"
   // becomes "2+".
   CommandNargsString += suffix;
   }

public void setDefaults( String inString ) 
   {
    CommandDefaults = inString;
   }

/**
*  Static methods used for validating commands. <p>
*
*/

public static boolean isValidSupport( String support ) 
{
   boolean result = true;
   // Null or empty support is invalid, and every character must be one of VALID_SUPPORTS, so '%'
   // from ALL_SUPPORTS is rejected here.
   int len = ( support == null) ? 0 : support.length();
   if (len == 0)  result = false;
   for ( int i=0; i<len && result ; i++)
      result = (VALID_SUPPORTS.indexOf( support.charAt(i) ) >= 0);
   return result;
}

public static String getValidSupports() 
{
   return VALID_SUPPORTS;
}

public static String buildCommandLine( String rawName, String support, 
                                     String nargsString, String defaults ) 
{
   String blank15 = "";
   String blank7 = "";
   String rname, rsupp, rdefs;
   // The name column is given width 15 and the "support,count" column width 7, each followed by a
   // space, so name "PL*OT", support "M" and count "2+" put "M,2+" at column 17 and the defaults
   // at column 25.
   rname = StringUtil.padRight(rawName, 15); 
                                                  // 15 = maximum name size 
                                                  //  including '*'
   rname = rname + " ";
   rsupp = StringUtil.padRight(support + "," + nargsString, 7);
                                                    // XX,NN+ = max 7 digits
   rsupp = rsupp + " ";
   rdefs = defaults;
   return (rname + rsupp + rdefs);
}

/* private cmdline methods */

private String getOption(String commandName) 
{
    // Looks up the stored raw name, '*' included, and returns the first option whose file holds
    // it, or null.
    return getOption(RawCommandName, commandName);
}

private static int getNargs(String commandLine) 
{
    return nargsStringToInt(parseNargsString(commandLine));
}

private void  setNargsString(int nargs) 
{
    CommandNargsString = new Integer(nargs).toString(); 
}

/**
*  Unpublished utility methods. <p>
*
**/

private static String getOption(String commandName, String options) 
{
   String result = null;
   Object obj = null;
   Parser p = new Parser( options );
   // Each option names one commands file, built through midas.io.name, and the first file
   // containing the command decides the result.
   for ( int i=1; i<=p.elements(); i++) {
      String opt = p.get(i);
      Midas midas = new Midas();
      String fileName = midas.io.name("CFG","COMMANDS","CNF",opt);
      TextFile file = new TextFile( midas, fileName );
      String commandLine = getCommandLineFromText(commandName, file);
      if (commandLine != null) {
         result = opt;
         break;
         }
      }
   return result;
}


/**
 * Same search as getOption, but returns the matching line itself.
 */
private static String getCommandLine(String commandName, String options) 
{
   String result = null;
   Parser p = new Parser( options );
   for ( int i=1; i<=p.elements(); i++) {
      String opt = p.get(i);
      Midas midas = new Midas();
      String fileName = midas.io.name("CFG","COMMANDS","CNF",opt);
      TextFile file = new TextFile( midas, fileName );
      String commandLine = getCommandLineFromText(commandName, file);
      if (commandLine != null) {
         result = commandLine;
         break;
         }
      }
   return result;
}

private void setAllFromFile(String commandName, String options) 
{
   String nxtOpt;
   String commandLine;
   Object obj = null;
   Parser p = new Parser( options );
   String fullName = null;
   Midas midas = new Midas();
   // Stops at the first matching file, then fills every field from that line, with the option
   // recorded first.
   for ( int i=1; i<=p.elements(); i++) {
      nxtOpt = p.get(i);
      fullName = midas.io.name("CFG","COMMANDS","CNF",nxtOpt);
      TextFile file = new TextFile( midas, fullName );
      commandLine = getCommandLineFromText(commandName, file);
      if (commandLine != null) {
         setOption(nxtOpt);
         setName(parseRawName(commandLine));
         setSupport(parseSupport(commandLine));
         setNargsString(parseNargsString(commandLine));
         setDefaults(parseDefaults(commandLine));
         break;
         }
      }
}


/*  Returns the command line for this command from the text file, 
 *  unless an error.
 */

private static String getCommandLineFromText(String commandName, 
                                                                TextFile file) 
   {
   boolean atEof = false;
   String commandLine = null;
   String line;
   // A null name or a file that fails to open yields null, and the file is closed only when it was
   // opened.
   if (commandName != null &&  file.open(33)) {
      while (atEof == false) {
         line = file.read();
         if (line == null)
            atEof = true;
         else {
            String cmdname = parseRawName(line);
            int i = cmdname.indexOf("*");
            if (i > 0) 
               cmdname = cmdname.substring(0,i)+cmdname.substring(i+1);
            // The comparison is case-sensitive, so the name passed in must already be uppercase,
            // as getName returns it.
            if (cmdname.compareTo(commandName) == 0) {
               commandLine = line;
               atEof = true;
            }
         }
      }
      file.close();
   }
   return commandLine;
}

private static void debug(String message)
{
   // Output appears only when the static Debug flag is true.
   if (Debug)
      System.out.println(message);
}

}
