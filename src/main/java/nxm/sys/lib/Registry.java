package nxm.sys.lib;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nxm.sys.inc.MessageHandler;

/**** 
* The Registry maps names to objects such as Commands and message handlers,
* and tracks which Command owns each registered thread.
**/
public class Registry {
  /**
   * Every Registry shares this static table unless table is reassigned, so names are global by
   * default.
   */
  static  Table stable = new Table();   // static table, single for all objects
  public static Table handlers = new Table(); // handler class names
  // Using LinkedHashMap preserves ordering
  private final Map<Thread,Command> threads = Collections.synchronizedMap(new LinkedHashMap<Thread,Command>());
  public Table table = stable;
  
  public void put(final String key, final Object obj) {
    table.put(key, obj);
    if(obj instanceof Command) {
      Command cmd = (Command) obj;
      Thread thread = cmd.thread;
      if(thread != null) {
        // Only Commands that already have a thread are recorded as that thread's owner.
        threads.put(thread, cmd);
      }
    }
  }
  
  /** Stores obj under name, or under name_N for the first free N if name is taken, and returns the key used. */
  public synchronized String putInstance(final String name, final Object obj) {
    String key = name; int i = 0;
    // The suffix begins at 0, so a taken "plot" leads to "plot_0", then "plot_1"; synchronized so
    // two callers cannot claim the same key.
    while(this.get(key) != null) {
      key = name + "_" + i;
      i++;
    }
    put(key, obj);
    return key;
  }
  
  /***
   * Get a object with the name <i>name</i>.  <br>
   * This method will not wait, if the object is not found
   * then return null.  
   * @param name Name of instance object or main command 
   * @return null if not found
  ***/
  public Object get(final String name) {
   return get(table, name, 0);
  }

 /****
   * Get a object with the name <i>name</i>.  <br>
   * @param name object to locate
   * @param time How many seconds to wait for that entry to appear in registry.
  ***/
  public Object get(final String name, final int time) {
    return get(table, name, time);
  }
  
  private static Object get(final Table table, final String name, final int time) {
    if(name == null || name.length() == 0) {
      return null;
    }
    // The name "1" is an alias for the MAIN entry.
    String nam = name.equals("1") ? "MAIN" : name;
    Object obj = table.get(nam);
    // The wait polls every 0.1 seconds, so time=3 checks up to 30 more times; zero or negative
    // time checks once.
    int i = time * 10;
    while(obj == null && i > 0) {
      Time.sleep(0.1);
      obj = table.get(nam);
      i--;
    }
    return obj;
  }
  
  public Command getCommand(final String name, final int t) {
    final Object obj = get(name, t);
    return (obj instanceof Command ? (Command)obj : null);
  }
 
 /****
  * Get a message handler
  ***/ 
  public MessageHandler getMessageHandler(final String name) {
    return getMessageHandler(name, 0);
  } 
  /****
   *  Supports this name patterns:<br>
   * <ul>
   * <li>existing commands within this shell
   * <li>GLOBAL. - use global handler table
   * <li>PARENT. - use handler table of the shell that created this shell
   * <li>XM. - use corresponding XM global table
   * </ul><p>
   * The special "GLOBAL" name references a global handlers table, which is a static registry table.
   **/
  public MessageHandler getMessageHandler(final String name, final int t) {
    return getMessageHandler(name, t, this.table);
  }
  
   private MessageHandler getMessageHandler(final String name_, final int t, Table table) {
    if(name_ == null) return null; // nothing to do
    String name = name_;
    if(name.startsWith("XM.")) {
      return XmUtil.getXmMessageHandler(name);
    }
    if(name.startsWith("GLOBAL.")) {
      name = name.substring("GLOBAL.".length());
      table = stable;
    } else if(name.startsWith("PARENT.")) {
      Midas M = Convert.ref2Midas(table.getO("MAIN"));
      if(M != null && M.parent != null) {
        name = name.substring("PARENT.".length());
        table = M.parent.registry.table;
        // Nested PARENT. prefixes walk further up the shells, one level per prefix.
        if(name.startsWith("PARENT.")) return getMessageHandler(name, t, table);
      } else {
        name = name.substring("PARENT.".length());
        // With no parent shell, PARENT. falls back to the global static table.
        table = stable;
      }
    }
    final Object obj = get(table, name, t); 
    return (obj instanceof MessageHandler ? (MessageHandler)obj : null);
  }
  
 /**** 
  * Removes the entry with the given key from the table and
  * drops the current thread's owner entry.
  ****/
  public void remove(final String key) {
    table.remove(key);
    // This drops the owner entry of the calling thread, whatever key is removed.
    threads.remove(Thread.currentThread());
  }

  public void clear() {
    table.clear();
  }

  public Command getThreadOwner() {
    return threads.get(Thread.currentThread());
  }

  public static String getHandlerName(String key) { return (String)handlers.get(key); }
  public static Object getHandler(String key) {
    String name = getHandlerName(key);
    if(name == null) return null;
    return Shell.getInstanceForClassName(name);
  }
  
}
