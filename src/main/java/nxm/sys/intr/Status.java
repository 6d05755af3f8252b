package nxm.sys.intr;

import nxm.sys.inc.ListFile;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Displays a requested set of file parameters in a comfortable form.<br>
 * If only I1 is given, a series of file statistics will be presented.
 * <p>
 * I1 = filename to query<br>
 * Arbitrary keywords can be requested with a result name to put the value in.<br>
 * For example:<br>
 * STATUS file,PTLEN=PL<br>
 * Positional parameters map to the keys:
 * <ul>
 * <li/>P2 = Size (SZ)<br>
 *      P3 = Number of points on X axis (XS)<br>
 *      P4 = Point delta along X axis (XD)<br>
 *      P5 = X axis units (XU)<br>
 *      P6 = Frame size (FS)<br>
 *      P7 = Number of points on Y axis (YS)<br>
 *      P8 = Point delta along Y axis (YD)<br>
 *      P9 = Y axis units (YU)<br>
 *      P10 = Datatype (TYPE)<br>
 *      P11 = Format string (FORMAT)<br>
 * <li/>/KEY (/K) = List all keyword values in the file
 * <li/>/DATA (/D) = list the data on the specified lines (runs DATALIST)
 * <li/>/TIME (/T) = for timebased files list the jdate values that are in the file
 * <li/>/PRECISION (/PREC) = If datafile in TIMELINE format, the jdate will be listed with the given precision (default 3).
 * </ul>
 * @see ListFile
 */
public class Status extends Intrinsic
{
  final static String positionalKeys = "FILE,SZ,XS,XD,XU,FS,YS,YD,YU,TYPE,FORMAT";

  @Override
  public int open()
  {
    final BaseFile data = MA.getFile("FILE");

    data.open();

    // Argument 1 is the file itself; each later argument maps a key to a result name.
    for (int p = 2; p <= MA.numberOf(); ++p)
    {
      String key = MA.getKey(p);
      final String value = MA.getU(key);

      if (value.length() == 0)
        continue;

      // Positional Pn names map onto positionalKeys by index, e.g. P3 becomes XS.
      if (key.equals("P" + p))
        key = Parser.get(positionalKeys, p);

      Object obj = null;

      if (data instanceof DataFile)
      {
        if (key.equalsIgnoreCase("SZ"))
          key = "SIZE";
        else if (key.equalsIgnoreCase("DS"))
          key = "DATASTART";
        else if (key.equalsIgnoreCase("XU"))
          key = "XUNITS";
        else if (key.equalsIgnoreCase("YU"))
          key = "YUNITS";

        // Keys like SR(2) or C(name) pick a subrecord from a list file; this cast assumes such a
        // DataFile is a ListFile.
        if (key.startsWith("SR(") || key.startsWith("C("))
          obj = getSubRecord((ListFile) data, key);
      }

      if (obj == null)
        obj = KeyObject.getKey(data, key);

      if (obj != null)
        MR.put(value, obj);
      else
        M.terminal.writeln("Bad parameter syntax: " + key + "=" + value);
    }

    // No other options given, so list header info
    if (MA.numberOf() == 1)
      M.terminal.write(data.listHeader());

    if (MA.getState("/K") || MA.getState("/KEY"))
      M.terminal.write(data.listKeywords());

    if ((MA.getState("/T") || MA.getState("/TIME")) && data instanceof DataFile)
    {
      DataFile df = (DataFile) data;
      if (df.getTimeLineHandler() == null)
        M.warning("There are no TIMELINE keywords in " + df.getURL());
      else
      {
        int precision = MA.getL("/PRECISION", MA.getL("/PREC", 3));
        M.terminal.write(df.getTimeLineHandler().list(precision));
      }
    }

    if (MA.find("/D") || MA.find("/DATA"))
    {
      String plist = MA.getS("/D", MA.getS("/DATA"));
      // The /DATA= could be a number, keyword or phrase. Let DATALIST figure it out, avoids duplication
      Shell.runCommand(M, "DATALIST," + data.getFileName() + ",0," + plist);
    }

    data.close();
    return (9);
  }

  private nxm.sys.lib.Table getSubRecord(ListFile data, String key)
  {
    nxm.sys.lib.Table t = null;

    String subrecordKey = key.substring(key.indexOf("(") + 1, key.indexOf(")"));
    double subrecordIndex = -1;

    // The text inside the parentheses may be a result reference and is resolved first.
    Object obj = Convert.o2o(subrecordKey, '_', this);

    if (obj != null)
    {
      if (StringUtil.isNumber("" + obj))
        subrecordIndex = Convert.o2d(obj);
      else
        subrecordKey = "" + obj;
    }

    if (subrecordIndex != -1)
    {
      // Subrecord numbers are one-based.
      t = data.getRecordDef((int) (subrecordIndex - 1));
    }
    else
    {
      try
      {
        nxm.sys.lib.Table hdr = data.getRecordDefs();
        if (hdr.containsKey(subrecordKey))
          t = hdr.getTable(subrecordKey);
        else
          M.warning("STATUS: Unable to find key '" + subrecordKey + "' in file");
      }
      catch (Exception e)
      {
        // key is not in file, so return null
        M.warning("Unable to find subrecord in string " + key);
      }
    }

    return t;
  }
}
