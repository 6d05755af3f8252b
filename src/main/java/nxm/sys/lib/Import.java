/*
 * Exposes process environment variables as a Table of name/value pairs, as single lookups with an
 * optional default, and as substitutions in a command string.
 */
package nxm.sys.lib;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class Import {

  public static Table getEnvTable() {
    Table table = new Table();
    Properties p=getProperties();

    for (Enumeration<?> keys = p.propertyNames(); keys.hasMoreElements(); ) {
      String key = (String)keys.nextElement();
      // Names containing a dot are printed to standard output and left out of the table.
      if (key.indexOf(".")>=0){
        System.out.println("ENV VAR WITH DOT => Name "+key);
        continue;
      }
      table.put(key, p.getProperty(key));
    }
    return table;
  }

  public static String getEnv(String key){
    return System.getenv(key);
  }

  public static String getEnv(String key,String defval){
    String ret=null;
    try {
      ret=System.getenv(key);
    }
    catch (SecurityException se){}
    
    if(ret==null){
      ret=defval;
    }
    
    return ret;
  }

  private static Properties getProperties() {
    Properties ret = new Properties();
    try {
      for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
        ret.setProperty(entry.getKey(), entry.getValue());
      }
    }
    catch (Exception e){
      // Any failure while copying the environment is rethrown as a MidasException.
      throw new MidasException("Unable to get environment variables",e);
    }
    return ret;
  }
  
  public static String expandEnvVars(String command){
    return StringUtil.expandVariables(command, System.getenv(), 1);
  }
}
