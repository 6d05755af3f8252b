/*
 * Implements a command that sets, lists, loads and saves named results. open handles /LOAD and
 * /SAVE, reading or writing either a text file or a data file's keywords, and returns 9 at once
 * when either is given. Otherwise process either stores VALUE under LABEL in the current, parent
 * or root results table, or lists matching entries through listSingleResult, listMultipleResult
 * and doMultiple, which recurse into nested maps, key vectors and keyables. formatEntry and format
 * build each listed line from a size and type column, an indented name and a value that toRadix
 * can render in another base.
 */
package nxm.sys.intr;

import java.util.Arrays;
import java.util.Map;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;

public class Results extends Intrinsic
{
   // Static members

   static public char SHOW_DELIM = '"';

   // File Constants

   public final static String DEF_FILENAME = "results.tmp";

   // Input fields

   String label;
   String value;
   String outRes; // name of result to store the result in

   FileName inFile;
   FileName outFile;

   boolean all;
   boolean isSet; // true if writing a result explicitly

   /**
    * Starts as MR; process may swap it for the root or parent table before setting or listing.
    */
   nxm.sys.lib.Results results; // the one we're manipulating

   /**
    * isRestricted searches this with Arrays.binarySearch, so it must stay in ascending order; a
    * name added out of order can be missed by the lookup.
    */
   String restrictedSets[] = { "AUX", "ENV", "OPT", "RAM", "REG" };

   // Process
   // This routine will read in the label and the value.

   @Override
public int open()
   {
      results = MR;
      label = MA.getU("LABEL");
      value = MA.getUQ("VALUE"); // must preserve case

      all = MA.getZ("/ALL");
      outRes = MA.getU("/RES", null); // might be null if unused

      // A VALUE argument means process stores a result; without one it lists.
      isSet = (value != null);

      int length;

      // load results from file ?

      if ((length = MA.getLength("/LOAD")) >= 0)
      {
         // A zero length means the switch carried no file name, so results.tmp is used; the file's
         // type then picks text or keyword format.
         inFile = length == 0 ? new FileName(DEF_FILENAME) : MA
               .getFileName("/LOAD");
         BaseFile file = BaseFile.getInstanceFor(this, inFile);

         if (file instanceof TextFile)
            loadFromTextFile(file);
         else if (file instanceof DataFile)
            loadFromDataFile(file);

         return 9;
      }

      // save results to file ?

      else if ((length = MA.getLength("/SAVE")) >= 0)
      {
         outFile = length == 0 ? new FileName(DEF_FILENAME) : MA
               .getFileName("/SAVE");
         // When the label names a stored result, its string form becomes the value to write;
         // otherwise outRes keeps whatever /RES gave, which may be null and makes the save methods
         // warn for a single label.
         if (results.get(this.label) != null)
            this.outRes = results.get(this.label).toString();
         BaseFile file = BaseFile.getInstanceFor(this, outFile);

         if (file instanceof TextFile)
            saveToTextFile(file, outRes);
         else if (file instanceof DataFile)
            saveToDataFile(file, outRes);
         else
            throw new MidasException("Unsupported file type "
                  + file.getClass());

         return 9;
      }

      return 0;
   }

   /**
    * Works on the table chosen by /GLOBAL (root) or /PARENT (previous), with /GLOBAL winning when
    * both are set.
    */
   @Override
public int process()
   {
      results = MR;

      boolean isParent = MA.getState("/PARENT");
      boolean isGlobal = MA.getState("/GLOBAL");

      if (isParent && isGlobal)
         M
               .warning("/PARENT and /GLOBAL switches both present. Using /GLOBAL.");

      if (isGlobal)
         results = (nxm.sys.lib.Results) MR.getRoot();
      else if (isParent)
         results = (nxm.sys.lib.Results) MR.getPrevious();

      // Set result

      if (isSet)
      {
         int flags = 0;

         // Check for no value

         if (value == null && label.indexOf('(') < 0)
            M.error("No value specified for " + label);

         // Set flags

         if (MA.getState("/FORCE"))
            flags = flags | 0x10;

         // /FORCE and /ADDROOT each set their own bit in flags, so both can apply to the same put.
         if (MA.getState("/ADDROOT"))
            flags = flags | 0x20;

         // Add result

         if (isRestricted(label))
            M.error("Forbidden to overwrite result: " + label);

         // always put in | _: | unless told otherwise
         if (label.length() < 2 || label.charAt(1) != ':')
            label = "_:" + label;

         // The restriction check above runs on the bare label, before the prefix is added; a label
         // whose second character is already a colon is kept, so X becomes _:X while A:B stays as
         // it is.
         results.put(label, value, flags, args);

         return 9;
      }

      // Else list result

      int radix = -1; // default is no radix

      // Later switches override earlier ones, so /HEX with /BIN gives 2, and /RADIX, if present,
      // overrides all three; -1 leaves values unconverted.
      if (MA.getState("/HEX"))
         radix = 16;
      if (MA.getState("/OCT"))
         radix = 8;
      if (MA.getState("/BIN"))
         radix = 2;
      radix = MA.getL("/RADIX", radix);

      int count = 0;
      boolean haveCount = false;
      // The /COUNT value names the result that receives the number of matched entries; it is
      // upper-cased before use.
      String countRes = MA.get("/COUNT");

      if (countRes != null)
      {
         countRes = countRes.toUpperCase();
         // With a count requested, the listing below passes verbose as noDisplay, so entries are
         // printed only when verbose is set.
         haveCount = true;
      }

      // we write the result into a result

      if (outRes != null)
      {
         // With /RES the named result is radix-converted and stored in MR under that name, even
         // when it is missing and obj is null.
         Object obj = toRadix(radix, results.get(label));

         if (obj == null)
            M.terminal.writeln("Result [" + label + "] not found");

         MR.put(outRes, obj);
      }

      // labels can be null, so we check against 0 length, but then again a
      // wildcard string might be nothing more than * so we have to check for
      // that too.

      else if (label.length() == 0)
         count = listMultipleResult(M, results, label, 0, all, radix,
               haveCount, verbose);
      else if (StringUtil.isWildcardString(label))
         count = listMultipleResult(M, results, label, 0, all, radix,
               haveCount, verbose);
      else
         count = listSingleResult(M, results, label, 0, all, radix, haveCount,
               verbose);

      // if we have a count, we must process it

      if (haveCount)
      {
         // The count is stored under the /COUNT name and then listed once through
         // listSingleResult, which prints it because noDisplay is passed as true.
         MR.put(countRes, count);

         int verboseLevel = 0;
         int level = 0;

         listSingleResult(M, MR, countRes, verboseLevel, all, radix,
               true, true);
      }

      return 9;
   }

   /**

    * keep this private ... do not make it public again!

    */

   private void saveToTextFile(BaseFile file, String out)
   {
      // A label of * or an empty label writes the whole table's string form; any other label
      // writes one LABEL=value line, and a null value only warns.
      TextFile textFile = (TextFile) file;

      textFile.open(8194);

      if (label.equals("*") || label.equals(""))
         textFile.write(results.toString());
      else if (out != null)
         // Think about any problems of writing multiple outputs when doing a
         // reload also
         textFile.write(label + "=" + out);
      else
         M.warning("Results " + label + " not found");

      textFile.close();
   }

   private void saveToDataFile(BaseFile file, String out)
   {
      // Writes results as keywords of a data file, bracketed by RESULTS_DUMP START and END markers
      // that loadFromDataFile looks for.
      DataFile dFile = (DataFile) file;

      dFile.open(2);
      dFile.setType(1000);
      dFile.setFormat("TA");

      Keywords keywords = dFile.getKeywordsObject();

      keywords.add("RESULTS_DUMP", "START");

      // Whole-table dumps keep only Data, Table and String values; values of any other type are
      // skipped without a warning.
      if (label.equals("*") || label.equals(""))
      {
         for (String key : results.getKeys())
            if (results.get(key) instanceof Data
                  || results.get(key) instanceof nxm.sys.lib.Table
                  || results.get(key) instanceof String)
               keywords.add(key, results.get(key));
      }
      else if (out != null)
         keywords.add(label, out);
      else
         M.warning("Results " + label + " not found");

      keywords.add("RESULTS_DUMP", "END");

      dFile.close();
   }

   private void loadFromTextFile(BaseFile file)
   {
      // The text file is parsed into a Table and then merged the same way as a data file's
      // keywords.
      TextFile textFile = (TextFile) file;
      nxm.sys.lib.Table table = new nxm.sys.lib.Table(textFile);

      loadFromTable(table);
   }

   private void loadFromDataFile(BaseFile file)
   {
      DataFile dFile = (DataFile) file;

      dFile.open(8193);

      Keywords keywords = dFile.getKeywordsObject();
      Keywords.Iterator iterator = keywords.iterator();
      String name = null;
      Keywords.Key key;

      // saveRes is on only between a RESULTS_DUMP START and its END, so keywords outside those
      // markers are ignored; each kept value is rebuilt from its string form by Convert.s2o, and
      // restricted names are warned about whether or not they fall inside the markers.
      boolean saveRes = false;
      nxm.sys.lib.Table table = new nxm.sys.lib.Table();

      while (iterator.hasNext())
      {
         key = iterator.next();

         if (key.name.equals("RESULTS_DUMP")
               && key.value.toString().equals("START"))
         {
            saveRes = true;
         }
         else if (key.name.equals("RESULTS_DUMP")
               && key.value.toString().equals("END"))
         {
            saveRes = false;
         }

         if (saveRes && !key.name.equals("RESULTS_DUMP")
               && !isRestricted(key.name))
         {
            Object obj = Convert.s2o(key.value.toString(), null);
            table.put(key.name, obj);
         }
         else if (isRestricted(key.name))
            M.warning("Forbidden to overwrite " + key.name);
      }

      loadFromTable(table);

      dFile.close();
   }

   private void loadFromTable(nxm.sys.lib.Table table)
   {
      // Restricted names are skipped with a warning; every other entry is put into the target
      // results table.
      for (String key : table.getKeys())
      {
         if (isRestricted(key))
            M.warning("Forbidden to overwrite " + key);
         else
            results.put(key, table.get(key));
      }
   }

   private boolean isRestricted(String str)
   {
      // Matches exact, case-sensitive names only; binarySearch returns a negative index when the
      // name is absent.
      return Arrays.binarySearch(restrictedSets, str) >= 0;
   }

   /**
    * Lists with no radix, no count and normal display.
    */
   static void listSingleResult(Midas midas, Map <?, ?> results, String label,
         int level, boolean all)
   {
      listSingleResult(midas, results, label, level, all, -1, false, false);
   }

   private static int listSingleResult(Midas midas, Map <?, ?> results,
         String label, int level, boolean all, int radix, boolean haveCount,
         boolean noDisplay)
   {
      // A missing label prints a not-found line and counts zero; a found one goes to doMultiple
      // with * as pattern and its own level as verboseLevel, so it is expanded one level even
      // without all.
      Object ob = results.get(label);

      int count = 0;

      if (ob == null)
         midas.getTerminal().writeln("Result [" + label + "] not found");
      else
         count = doMultiple(midas, label, ob, "*", level, all, level, radix,
               haveCount, noDisplay);

      return count;
   }

   static void listMultipleResult(Midas midas, Map <?, ?> results, String label,
         int level, boolean all)
   {
      listMultipleResult(midas, results, label, level, all, -1, false, false);
   }

   @SuppressWarnings("boxing")
   private static int listMultipleResult(Midas midas, Map <?, ?> results,
         String label, int level, boolean all, int radix, boolean haveCount,
         boolean noDisplay)
   {
      // if we are a sublevel, pattern us

      if (level > 0)
         label = "*";

      // Counts come from doMultiple and include matched nested map entries; verboseLevel -1 never
      // equals a level, so nested values are expanded only when all is set.
      int count = 0;

      for (Map.Entry <?, ?> entry : results.entrySet())
      {
         String name = entry.getKey().toString();

         if (name == null)
            continue;

         Object ob = entry.getValue();

         // Entries whose value is null are skipped and not counted.
         if (ob == null)
            continue;

         count += doMultiple(midas, name, ob, label, level, all, -1, radix,
               haveCount, noDisplay);
      }

      return count;
   }

   /**
    * Public entry point that lists entries matching label with no radix and no count.
    */
   public static void listMultiple(Midas midas, Map <?, ?> results,
         String label, int level, boolean all)
   {
      listMultipleResult(midas, results, label, level, all);
   }

   private static void listMultipleKeyable(Midas midas, Keyable results,
         String label, int level, boolean all, int radix)
   {
      for (String name : results.getKeys())
      {
         if (name == null)
            continue;

         // Entries listed here are printed, but their count is discarded.
         doMultiple(midas, name, results.getKey(name), label, level, all, -1,
               radix, false, false);
      }
   }

   private static void listMultipleKeyVector(Midas midas, KeyVector results,
         String label, int level, boolean all, int radix)
   {
      // Walks the vector by index, pairing each key with its value; as with keyables, counts are
      // discarded.
      for (int i = 0; i < results.size(); i++)
         doMultiple(midas, results.getKey(i), results.get(i), label, level, all,
               -1, radix, false, false);
   }

   /**
    * Prints one entry and, when asked, its children, returning how many entries matched. An entry
    * counts only if label is null, empty, or matches name as a wildcard; a mismatch returns 0
    * before anything is printed or expanded, so children of a non-matching entry are never listed.
    */
   static int doMultiple(Midas midas, String name, Object ob, String label,
         int level, boolean all, int verboseLevel, int radix,
         boolean haveCount, boolean noDisplay)
   {
      int count = 0;

      if (label != null && label.length() != 0
            && !StringUtil.isWildcardMatch(label, name))
         return count;

      count++;

      // With a count requested and noDisplay false, matches are counted silently.
      if (!haveCount || noDisplay)
         midas.getTerminal().writeln(formatEntry(name, ob, level, radix));

      // A nested Results is listed like any other table.
      if (all || level == verboseLevel)
      {
         // Only nested maps add to the count; key vectors and keyables are listed but their
         // entries are not counted, and Commands are not expanded as keyables.
         if (ob instanceof Map <?, ?>)
            count += listMultipleResult(midas, (Map <?, ?>) ob, label,
                  level + 1, all, radix, haveCount, noDisplay);
         else if (ob instanceof KeyVector)
            listMultipleKeyVector(midas, (KeyVector) ob, label, level + 1, all,
                  radix);
         else if (ob instanceof Keyable && !(ob instanceof Command))
            listMultipleKeyable(midas, (Keyable) ob, label, level + 1, all,
                  radix);
      }

      return count;
   }

   /**
    * Formats without radix conversion.
    */
   private static String showEntry(String name, Object ob, int level)
   {
      return formatEntry(name, ob, level, -1);
   }

   /**
    * Builds one listing line. The size column is a Data's specs, or the element count followed by
    * a type letter, such as 3S for the string abc or 4l for an int array of four, or just the
    * letter when getMultiplier finds no length, as l for an Integer.
    */
   static String formatEntry(String name, Object ob, int level, int radix)
   {
      String letter;
      String size = null;

      if (ob instanceof Data)
      {
         size = ((Data) ob).getSpecs();
      }
      else
      {
         char letterChar = getTypeLetter(ob);
         int multiplier = getMultiplier(ob);

         letter = String.valueOf(letterChar);

         if (multiplier < 0)
         {
            size = letter;
         }
         else
         {
            size = String.valueOf(multiplier) + letter;
         }
      }

      // Put in radix

      Object show = toRadix(radix, ob);
      String value;

      if (show instanceof Map <?, ?>)
      {
         // Maps and keyables are summarised by their simple class name, taken after the last $ or,
         // failing that, the last dot, plus their size, instead of being printed in full.
         String type = show.getClass().getName();
         int k = type.lastIndexOf('$');

         if (k < 0)
            k = type.lastIndexOf('.');

         type = type.substring(k + 1);
         value = type + " of " + ((Map <?, ?>) show).size() + " entries";
      }
      else if (show instanceof Message)
      {
         value = "A " + ((Message) show).name + " message";
      }
      else if (show instanceof Keyable && !(show instanceof Command))
      {
         String type = show.getClass().getName();
         int k = type.lastIndexOf('$');

         if (k < 0)
            k = type.lastIndexOf('.');

         type = type.substring(k + 1);
         value = type + " with " + ((Keyable) show).getKeys().length + " keys";
      }
      else if (show instanceof String[])
      {
         value = "Array of " + ((String[]) show).length + " strings";
      }
      else if (show != null && show.getClass().isArray() && !(show instanceof Object[]))
      {
         // Primitive arrays that toRadix left alone are converted whole by Convert.o2s; object
         // arrays other than String arrays fall through to toString.
         value = Convert.o2s(show);
      }
      else if (show instanceof String)
      {
         value = show.toString();

         // An empty string therefore shows as two delimiters, keeping it apart from a missing
         // value.
         if (value.startsWith(" ") || value.endsWith(" ") || value.equals(""))
         {
            value = SHOW_DELIM + value + SHOW_DELIM;
         }
      }
      else if (show == null)
      {
         value = "null";
      }
      else
      {
         value = show.toString();
      }

      return format(name, value, size, level);
   }

   /**
    * Right-aligns size in three columns, indents the name by level spaces and pads the text up to
    * column 20 before the equals sign. For size 3S, level 0, name FOO and value abc, the prefix is
    * a blank, 3S, a colon, a blank and FOO, which is 8 characters, so 12 blanks follow and then
    * the separator and abc. Longer sizes or names are not cut and push the value further right.
    */
   private static String format(String name, String value, String size, int level)
   {
      StringBuilder buffer = new StringBuilder();

      for (int i = size.length(); i < 3; i++)
         buffer.append(' ');

      buffer.append(size).append(": ");

      for (int i = 0; i < level; i++)
         buffer.append(' ');

      buffer.append(name);

      for (int i = buffer.length(); i < 20; i++)
         buffer.append(' ');

      buffer.append(" = ").append(value);

      return buffer.toString();
   }

   /**

    * Create a string representation in the radix format

    * @param radix The type of format to return. If set to -1, then the object
    *           is returned unchanged.

    * @param ob The object in its native form (for example an int[]).

    * @return the radix string for numeric values, otherwise the object itself

    */

   private static Object toRadix(int radix, Object ob)
   {
      // A radix of -1 leaves every value as it is, arrays included.
      if (radix == -1)
         return ob;

      // Lets convert them to a data object right away

      if (ob instanceof double[])
         ob = new Data(ob);
      else if (ob instanceof float[])
         ob = new Data(ob);
      else if (ob instanceof long[])
         ob = new Data(ob);
      else if (ob instanceof int[])
         ob = new Data(ob);
      else if (ob instanceof short[])
         ob = new Data(ob);
      else if (ob instanceof byte[])
         ob = new Data(ob);
      else if (ob instanceof Double)
         ob = new Data(ob);
      else if (ob instanceof Float)
         ob = new Data(ob);
      else if (ob instanceof Long)
         ob = new Data(ob);
      else if (ob instanceof Integer)
         ob = new Data(ob);
      else if (ob instanceof Short)
         ob = new Data(ob);
      else if (ob instanceof Byte)
         ob = new Data(ob);

      // Primitive numeric arrays and boxed numbers were wrapped in Data above; any Data, wrapped
      // here or passed in, becomes a string in the radix, while booleans, strings and other
      // objects pass through unchanged.
      if (ob instanceof Data)
         ob = ((Data) ob).toString(0, 1, radix);

      return ob;
   }

   // Get the multiplier

   private static int getMultiplier(Object ob)
   {
      // Returns the length of strings and arrays, and -1 for everything else, such as boxed
      // numbers and tables, which formatEntry then shows with the letter alone.
      if (ob instanceof String)
         return ((String) ob).length();
      else if (ob instanceof Object[])
         return ((Object[]) ob).length;
      else if (ob instanceof double[])
         return ((double[]) ob).length;
      else if (ob instanceof float[])
         return ((float[]) ob).length;
      else if (ob instanceof long[])
         return ((long[]) ob).length;
      else if (ob instanceof int[])
         return ((int[]) ob).length;
      else if (ob instanceof short[])
         return ((short[]) ob).length;
      else if (ob instanceof byte[])
         return ((byte[]) ob).length;
      else if (ob instanceof boolean[])
         return ((boolean[]) ob).length;

      return -1;
   }

   // Figure out the type of an object

   private static char getTypeLetter(Object ob)
   {
      // A boxed type and the primitive array of the same element share a letter, for example d for
      // both Double and double[]; Table is checked first, and anything not listed maps to O.
      if (ob instanceof nxm.sys.lib.Table) return 'T';
      else if (ob instanceof String) return 'S';
      else if (ob instanceof KeyVector) return 'K';
      else if (ob instanceof Message) return 'M';
      else if (ob instanceof Double) return 'd';
      else if (ob instanceof Float) return 'f';
      else if (ob instanceof Long) return 'x';
      else if (ob instanceof Integer) return 'l';
      else if (ob instanceof Short) return 'i';
      else if (ob instanceof Byte) return 'b';
      else if (ob instanceof Boolean) return 'z';
      else if (ob instanceof Object[]) return 'O';
      else if (ob instanceof double[]) return 'd';
      else if (ob instanceof float[]) return 'f';
      else if (ob instanceof long[]) return 'x';
      else if (ob instanceof int[]) return 'l';
      else if (ob instanceof short[]) return 'i';
      else if (ob instanceof byte[]) return 'b';
      else if (ob instanceof boolean[]) return 'z';
      else return 'O';

   }

   /**
    * Reports the result stored under the current label as text, or NULL when there is none,
    * reading whichever table open or process last selected.
    */
   @Override
   public String getStatus()
   {
      Object ob = results.get(label);
      return (ob == null) ? "NULL" : ob.toString();
   }
}
