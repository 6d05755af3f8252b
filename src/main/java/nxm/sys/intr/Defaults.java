/*
 * Prints one line for each command-dictionary entry matching the optional NAME prefix, TYPE
 * support letters and OPTION name, showing command, option, support code, argument count and
 * defaults.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.StringUtil;

/**
  * Lists the defaults of the commands in the command dictionary
  */
public class Defaults extends Intrinsic
{

  public int open()
  {
    String commandName = MA.getS("NAME");
    String optionName  = MA.getS("OPTION");
    String support     = MA.getS("TYPE");

    // Allow optionName to be specified using trailing semicolon
    int semiPosn = commandName.indexOf(';');
    // NAME "foo;xyz" splits into command "foo" and option "xyz", which overrides OPTION; a leading
    // semicolon (position 0) is not split.
    if (semiPosn > 0) {
      String altOptionName = commandName.substring(semiPosn + 1);
      if(optionName.length()>0 && !optionName.equals(altOptionName) )
          M.warning("Conflicting specification of option name OPT="+
                  optionName +" and ;"+altOptionName+ " both used, "+
                  "using "+altOptionName+".");

      commandName = commandName.substring(0,semiPosn);
      optionName = altOptionName;
    }

    for (int i = 0; i < M.dictionary.getSize(); i++)
    {
      nxm.sys.lib.Table row = M.dictionary.getEntry(i);
      String name = row.getS("NAME");
      String cmd = row.getS("CMD");
      String opt = row.getS("OPT");
      String sup = row.getS("SUP");
      String nargs = row.getS("NARGS");

      boolean nameMatch = false;
      // Prefix match on "name;opt", so an empty NAME matches every entry and "foo;x" matches
      // "foo;xyz".
      if (commandName.length() <= 0 ||
          (name + ";" + opt).startsWith(commandName) )
        nameMatch = true;

      boolean supMatch = false;
      // Matches when the entry's support code occurs anywhere within the TYPE string.
      if (support.length() <= 0 || support.lastIndexOf(sup) > -1)
        supMatch = true;

      boolean optMatch = false;
      if (optionName.length() <= 0 || opt.equals(optionName))
        optMatch = true;

      if (nameMatch && supMatch && optMatch)
      {
        String defaults =
          StringUtil.padRight(cmd+";"+opt+" ",20) +
          StringUtil.padRight(sup+","+nargs+" ",8) + ",";
        String value = row.getS("DEF1");
        // Defaults are read as DEF1, DEF2 and so on until the first missing key, which ends the
        // list.
        for (int j = 2; value != null; j++)
        {
          defaults += value+",";
          value = row.getS("DEF"+j);
        }
        M.info(defaults);
      }
    } // end dictionary list

    return 9;
  }

}
