/*
 * Runs a loop over one chosen source, storing each element in the results table under the ITEM
 * name. Inside a macro, process reads FUNC to pick the source: a table or key vector, data file,
 * text file, comma list, integer count, keyword set, or a generic IN object. It then calls doNext
 * once to fetch the first element. Each doNext call stores the next element and returns false once
 * the source is exhausted, closing any open file. Outside a macro, the command line is wrapped in
 * a temporary macro and run, so the macro branch handles the loop.
 */
package nxm.sys.intr;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.SortedIteration;
import nxm.sys.lib.TextFile;

/**
 * Implement the FOREACH command.
 */
public class Foreach extends Intrinsic {
  /**
   * Each FUNC branch sets up one of these sources, and doNext reads from whichever one still has
   * elements.
   */
  private Enumeration<?> enumeration = null;
  private Iterator<?> iterator = null;
  private Keywords.Iterator kwi = null;
  private KeyVector.Iterator kvi = null;
  private DataFile df = null;
  private TextFile tf = null;
  private Object[] array = null;
  private Parser list = null;
  private String item = null;
  private Map<?,?> map = null;
  /**
   * Set by /REV; only the list, array and count sources read it.
   */
  private boolean reverse = false;
  private Data data = null;
  /**
   * Cursor for the list, array and count sources; when reversed it starts at the end and counts
   * down.
   */
  private int index = 0;
  private int size = 0;
  private boolean doValues = false;

  public int process() {
    if (M.macro != null) {
      String u = MA.getU("FUNC");
      boolean state = MA.getState("/SORT");
      item = MA.getU("ITEM");
      reverse = MA.getState("/REV");

      // A /V inside the FUNC text, such as INTAB/V, works like the /VAL switch: map-like sources
      // then give values instead of keys.
      doValues = (u.indexOf("/V") >= 0 || MA.getState("/VAL"));

      // FUNC is matched by prefix, so the plain IN branch must come last or it would catch every
      // other IN form.
      if (u.startsWith("INTA")) {
        Object o = MA.getO("IN");
        if (o instanceof KeyVector) {
          kvi = ((KeyVector) o).iterator();
        } else {

          nxm.sys.lib.Table table = MA.getTable("IN");

          if (table == null) {
            M.error("No table found for INTAB option");
          }

          Collection c = (doValues ? table.values() : table.keySet());

          // With /SORT the key or value collection goes through SortedIteration; without it, the
          // collection's own order is used.
          iterator = (state
            ? (Iterator) new SortedIteration(c)
            : (Iterator) c.iterator());
        }
      } else if (u.startsWith("INDF") || u.startsWith("INF")) {
        // INDF and INF both read the file one buffer at a time into data.
        df = MA.getDataFile("IN");
        df.open();
        data = df.getDataBuffer(1);
      } else if (u.startsWith("INTF")) {
        tf = MA.getTextFile("IN");
        tf.open(4096 * 2);  // buffer size...
      } else if (u.startsWith("INLI")) {
        list = new Parser(MA.getS("IN"));
        list.setUseSpaceDelimiter(false);
        size = list.elements();
        // Parser elements are read 1-based: three elements come out as 1,2,3 through ++index, or
        // as 3,2,1 through index-- when reversed.
        index = (reverse ? size : 0);
      } else if (u.startsWith("INSI")) {
        // IN is a count: IN=3 gives 0,1,2, or 2,1,0 with /REV. IN=0 gives nothing, because doNext
        // requires size > 0.
        size = MA.getL("IN");
        index = (reverse ? size : 0);
      } else if (u.startsWith("INKW")) {
        df = MA.getDataFile("IN");
        df.open();

        String u1 = MA.getU("/SCOPE");
        if (u1.length() > 0) {
          if (df.keywords.setScope(u1) == 0)
            M.error("Could not set scope to " + u1);
        }
        // The iterator is taken before the file is closed, and df is cleared so doNext never tries
        // to read this file as data.
        kwi = df.keywords.iterator();
        // We only needed the file to set the keyword iterator
        df.close();
        df = null;
      } else if (u.startsWith("IN")) {
        // The value is normalised step by step: Data becomes a vector, a Map becomes its keys or
        // values, and a Collection becomes an iterator. This leaves an iterator, an array or an
        // enumeration.
        Object o = MA.getO("IN");
        if (o instanceof Data) {
          o = ((Data) o).toVector();
        }
        if (o instanceof Map) {
          o = (doValues ? ((Map) o).values() : ((Map) o).keySet());
        }
        if (o instanceof Collection) {
          o = ((Collection) o).iterator();
        }
        if (o instanceof Iterator) {
          iterator = (Iterator) o;
        } else if (o instanceof Object[]) {
          array = (Object[]) o;
        }
        else if (o instanceof java.util.Enumeration)
          enumeration = (Enumeration) o;
        else {
          M.error("FOREACH: Type not supported with IN function.");
        }
        if (array != null) {
          index = (reverse ? array.length : 0);
        }
      } else {
        M.error("Unsupported function: " + u);
      }

      // Fetch the first item; if there is none, continue after the loop.
      boolean ok = doNext();

      if (!ok)
        M.macro.nextIndex = nextIndex + 1;
    } else {
      // The raw command text becomes the body of a macro named %foreach that ends at endfor, and
      // running it re-enters process with M.macro set.
      Macrofunc.enterMacroText(M, "%foreach", MA.getRaw(), "endfor");
      Shell.runCommand(M, "%foreach");
    }

    return 9;
  }

  /**
   * Get the next element of the loop. Returns true if there are more
   * items in the loop, otherwise false.
   */
  public boolean doNext() {
    // Sources are tried in a fixed order, and only the source process set up is non-null.
    if (enumeration != null && enumeration.hasMoreElements()) {
      Object o = enumeration.nextElement();
      if (doValues) {
        MR.put(item, map.get(o));
      } else {
        MR.put(item, o);
      }
    } else if (iterator != null && iterator.hasNext()) {
      MR.put(item, iterator.next());
    } else if (kvi != null && kvi.getNext()) {
      if (doValues) {
        MR.put(item, kvi.value);
      } else {
        MR.put(item, kvi.key);
      }
    } else if (kwi != null && kwi.getNext()) {
      // The keyword iterator object itself is stored as the item.
      MR.put(item, kwi);
    } else if (df != null && df.read(data) > 0) {
      MR.put(item, data);
    } else {
      String s;
      // readProper returning null marks the end of the text file.
      if (tf != null && (s = tf.readProper()) != null) {
        MR.put(item, s);
      } else if (list != null && !reverse && index < size) {
        MR.put(item, list.get(++index));
      } else if (list != null && reverse && index > 0) {
        MR.put(item, list.get(index--));
      } else if (array != null && !reverse && index < array.length) {
        // Arrays use 0-based indexing: length 3 gives 0,1,2 forward and 2,1,0 through --index when
        // reversed.
        MR.put(item, array[index++]);
      } else if (array != null && reverse && index > 0) {
        MR.put(item, array[--index]);
      } else if (size > 0 && !reverse && index < size) {
        MR.put(item, index++);
      } else if (size > 0 && reverse && index > 0) {
        MR.put(item, --index);
      } else {
        // There is no next. We close the data file and return false.
        if (df != null)
          df.close();
        // Files are closed only here, once no source has an element left.
        if (tf != null)
          tf.close();
        return false;
      }
    }
    return true;
  }

  /**
   * Keyword that closes the loop block.
   */
  public String autoTerminate() {
    return "ENDFOR";
  }

}
