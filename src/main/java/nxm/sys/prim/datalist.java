package nxm.sys.prim;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.JnlpFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;

/**
 * Lists the elements of a file on the terminal, a line at a time, each line led by the index of
 * its first element: the values of a data file (a record of a record file as a table), the lines
 * of a text file, the rows of a CSV or DBF file, a JNLP file as its document, the bytes of any other
 * file as a hex dump.
 * <pre>
 *   DATALIST IN [START] [NUM]
 * </pre>
 * START is the first element (counted from 0), NUM the number of elements to list, or a word
 * (such as ALL) for all of them to the end of the file.
 */
public class datalist extends Primitive {

  /** Width of a listing line in characters. */
  private static final int WIDTH = 80;

  private BaseFile file;
  private double index, end;
  private int perLine;

  @Override
  public int open() {
    file = MA.getFile("IN");
    if (!file.open(BaseFile.INPUT)) return FINISH;
    // A negative START is taken as 0.
    index = Math.max(0, MA.getD("START", 0));
    String num = MA.getS("NUM", "ALL").trim();
    // A NUM that isn't a number (such as ALL) leaves no end, so the listing stops only when
    // listElements returns null. START 10 with NUM 5 gives end 15.
    end = StringUtil.isNumber(num) ? index + Convert.s2d(num) : Double.MAX_VALUE;
    // a JNLP file lists as one document, whatever the index
    if (file instanceof JnlpFile) end = Math.min(end, index + 1);
    // At least one element a line, so the index always moves on even if the file reports none fit.
    perLine = Math.max(1, file.listElementsPerLine(WIDTH, null, 0));
    return NORMAL;
  }

  @Override
  public int process() {
    if (index >= end) return FINISH;
    // The last line takes only what is left: 8 per line with 3 remaining lists 3.
    int n = (int)Math.min(perLine, end - index);
    String s = file.listElements(index, n, null, 0);
    // Null means nothing more to list, such as past the end of the file.
    if (s == null) return FINISH;
    M.terminal.write(StringUtil.padLeft(Long.toString((long)index), 8) + ": " + s);
    index += n;
    return NORMAL;
  }

  @Override
  public int close() {
    if (file != null) file.close();
    return NORMAL;
  }
}
