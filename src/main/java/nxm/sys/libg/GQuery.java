package nxm.sys.libg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Query;
import nxm.sys.lib.Table;

/**
 * The GQuery class creates a property query dialog for an object so its properties can be listed 
 * and modified on-screen. Selecting a nested object property opens a query on that object 
 * to form a 'reference tree'.
 */
public class GQuery extends GDialog {

  /**
   * Flags that can be parsed by a script.
   */
  public static final String flagsList = GWidget.flagsList + ",Filter";

  /**
   * Filter flag.
   */
  public static final int FILTER = 256;

  /**
   * Query caps the number of listed properties at this value.
   */
  private int  maxitems = 128; // maximum items allowable as part of the query
  private int  maxwidth = 120; // maximum display width
  private Query query;         // Query object used to maintain the object reference and list structures
  private GList plist;         // List box

  /**
   * Open an instance of a GQuery dialog
   * @param parent : Parent object responsible causing this object to be instantiated.
   * @param title : Query title. String displayed at the top as title data.
   * @param object : Object to query.
   * @param filter : Query filter or null for default
   * @param flags : Status flags
   * @param handler : Message handler for message processing
   */
  public GQuery (Object parent, String title, Object object, String filter, int flags, MessageHandler handler) {
    // Negative sizes here are passed to GDialog unchanged.
    super(null, title, -50, -10, "Back,Pop,Redo,Exit", "Back,Pop,Redo", flags, handler);
    open(title, filter, object);
    addTo(parent);
  }

  /**
   * Open an instance of a GQuery dialog.
   * @param parent : Parent object responsible causing this object to be instantiated.
   * @param title : Query title. String displayed at the top as title data.
   * @param object : Object to query.
   * @param flags : Status flags
   * @param handler : Message handler for message processing
   */
  public GQuery (Object parent, String title, Object object, int flags, MessageHandler handler) {
    this(parent, title, object, (String)null, flags, handler);
  }

  /**
   * Opens the query on an object and fills the properties list.
   * @param title : String displayed at the top as title data
   * @param object : Reference object for property acquisition
   * @param filter : Query filter or null for default
   */
  public void open (String title, String filter, Object object) {
    super.open();
    query = new Query(object, filter, maxitems);
    setMaxWidgets(1);
    plist = new GList(this,"Properties","Properties",40,10,16384,this);
    formPropertiesList();
  }

  private void formPropertiesList() {
    query.parse();
    evalPropertiesList();
  }

  private void evalPropertiesList() {
    query.evaluate();
    int items = query.getItems();
    plist.removeItems(); // flush list
    for (int i=0; i<items; i++) {
      String name = query.getName(i);
      // "=>" marks a property with a setter, "=" one that is read-only.
      String item = query.getSetMethod(i)!=null ? name+" => " : name+" = ";
      item += query.getValue(i);
      if (item.length()>maxwidth) item = item.substring(0,maxwidth);
      plist.addItem(item);
    }
  }

  @Override
  public int processMessage (Message message) {
    if (status==-3) return -1;
    if (message.name.equals("DIALOG")) {
      String s=(String)message.data;
      // Process Properties defaults
      if (s.equals("BACK")) back(false);
      // This is not chained to the BACK test, so BACK falls through to the later tests, which it
      // does not match.
      if (s.equals("POP")) back(true);
      else if (s.equals("REDO")) formPropertiesList();
      else if (s.equals("EXIT")) close();
    }
    else if (message.name.equals("PROPERTIES")) {
      select(message.info-1);
    }
    else { // Assume name is a property name
      // Any other message name is taken as a property name being set by a child widget.
      query.setObject(message.name,message.data);
      evalPropertiesList();
      refresh();
    }
    return -1;
  }

  private void select (int index) {
    Object object = query.getObject();
    String name = query.getName(index);
    Method getMethod = query.getGetMethod(index);
    Method setMethod = query.getSetMethod(index);
    boolean isSetString = query.getSetStringMethod(index)!=null;
    try {
      Object refobj = query.getObject(index);
      // Tables and vectors are always opened as nested queries.
      if (refobj instanceof Hashtable || refobj instanceof KeyVector || refobj instanceof Table) {
        newQuery(name,refobj);
      }
      else if (setMethod==null && getMethod!=null) {
        // A read-only String property opens nothing.
        if (!(refobj instanceof String)) newQuery(name,refobj);
      }
      else if (refobj instanceof String || refobj==null) {
        String list = null;
        String value = (String)refobj;
        // Choices for a string property come from a key or public field named after it plus
        // "List".
        String listName = name.toLowerCase()+"List";
        if (object instanceof Keyable) list= (String)((Keyable)object).getKey(listName.toUpperCase());
        if (list==null) {
          try {
            Field field = object.getClass().getField(listName);
            list = (String)field.get(object);
          } catch (Exception e) { }
        }
        if (list==null) new GPrompt(plist,name,value,0,this);
        else if (value!=null && value.length()>0 && value.charAt(0)=='|') {
          int ind = Parser.mask(list,value,0);
          new GMenu(plist,name,list,ind,1049600,this);
        }
        else {
          int ind = Parser.find(list,value,0);
          new GMenu(plist,name,list,ind,0,this);
        }
      }
      else {
        double val,incr;
        int format;
        if (refobj instanceof Double) {
          val = ((Double)refobj).doubleValue();
          format = 'D';
          // Numbers step by 10% of their current value; integer types step by 1.
          incr = 0.1*val;
        }
        else if (refobj instanceof Float) {
          val = (double)((Float)refobj).floatValue();
          format = 'F';
          incr = 0.1*val;
        }
        else if (refobj instanceof Integer) {
          val = (double)((Integer)refobj).intValue();
          format = 'L';
          incr = 1;
        }
        else if (refobj instanceof Short) {
          val = (double)((Short)refobj).shortValue();
          format = 'L';
          incr = 1;
        }
        else if (refobj instanceof Byte) {
          val = (double)((Byte)refobj).byteValue();
          format = 'L';
          incr = 1;
        }
        else {
          val = 0;
          format = 'O';
          incr = 0;
        }
        if (format!='O') { 
          new GValue(plist,name,val,val,val,incr,(char)format,0,this);
        }
        else {
          if (isSetString) {
            new GPrompt(plist,name,refobj.toString(),0,this);
          }
          else newQuery(name,refobj);
        }
      }
    } catch (Exception e) { }
  }

  private void newQuery (String name, Object refobj) {
    Query query = new Query(refobj,null,maxitems);
    // Nested queries form a chain through parent so back can return up the tree.
    query.parent = this.query;
    this.query = query;
    // The title holds the dotted path, which back trims one name at a time.
    setTitle(title+"."+name);
    formPropertiesList();
  }


  private void back (boolean pop) {
    // At the root query there is nothing to go back to.
    if (query.parent==null) return;
    int ind = title.lastIndexOf('.');
    String name = title.substring(ind+1);
    // Pop leaves the current object open in a separate dialog while this one steps back.
    if (pop) new GQuery(MW,title,query.getObject(),null,flags,mh);
    setTitle(title.substring(0,ind));
    query = query.parent;
    formPropertiesList();
  }
  
}
