/*
 * Builds a fixed-size index of named entries for one object, then reads or writes those entries by
 * position or by case-insensitive name. The constructor runs parse, which picks a strategy by the
 * object's kind. Table, Hashtable and KeyVector keys are copied directly. Other objects are
 * scanned by reflection for no-argument getters and matching setters, optionally limited to a
 * property list. getObject and setObject dispatch on the same kinds, and evaluate fills a parallel
 * array of display strings. The keys, vals, gets, sets and setS arrays share one index and hold at
 * most maxitems slots, with items counting how many are filled.
 */
package nxm.sys.lib;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import nxm.sys.inc.Keyable;

/**** 
 Query allows the searching and accessing of queryable objects
 * Table
 * Hashtable
 * KeyVector
 * Objects with PropertyBean Get methods
 * Objects with a propertyList String field
****/
public class Query {
private Object      obj;
/**
 * Count of filled slots, never above maxitems; all lookups scan only slots 0 to items-1.
 */
private int         items;
private int         maxitems;
private String   [] keys;
private String   [] vals;
private Method   [] sets; // Set
private Method   [] gets; // Get
private Method   [] setS; // Set with a String argument
private String      propertyList;
public Query        parent;

public Query(Object o, String propertyList, int maxitems) {
  this.obj      = o;
  this.maxitems = maxitems;
  // An empty list is treated like null, so parse falls back to the object's own propertyList field
  // or to a full getter scan.
  if(propertyList != null && propertyList.length() > 0) {
    this.propertyList = propertyList;
  }
  this.keys = new String[maxitems];
  this.vals = new String[maxitems];
  this.sets = new Method[maxitems];
  this.gets = new Method[maxitems];
  this.setS = new Method[maxitems];
  // The arrays must exist before parse, because every parse strategy writes into them.
  parse();
}


public void parse() {
  // Resets the count, so a second call to parse rebuilds the index instead of appending to it.
  items = 0;
  if(obj instanceof Table) {
    parseT(); 
  } else if(obj instanceof Hashtable) {
    parseHT(); 
  } else if(obj instanceof KeyVector) {
    parseKV(); 
  } else if(propertyList != null) {
    parseList(propertyList); 
  } else {
    try {
      // Reads a public field named propertyList by reflection; a missing field or a non-String
      // value throws and lands in the catch, which falls back to a full getter scan.
      String list = (String)this.obj.getClass().getField("propertyList").get(this.obj);
      if(list == null) {
        parseClass();
      } else {
        // "Class," is prepended so the getClass entry leads a list taken from the field; a list
        // passed to the constructor gets no such entry.
        parseList("Class," + list);
      }
    } catch(Exception e) {
      parseClass();
    }
  }
}

private void parseClass() {
  final Class<?> cls = this.obj.getClass();
  final Method[] mets = cls.getMethods();
  int i;
  for(i = 0; i < mets.length && items < maxitems; i++) {
    String nam = mets[i].getName();
    // The length check skips a bare "get"; getClass passes it, so "Class" becomes a key.
    if(nam.length() > 3 && nam.startsWith("get")) {
      nam = nam.substring(3);
      Class<?>[] noArgs = mets[i].getParameterTypes();
      if(noArgs.length > 0) {
        continue;
      }
      // A Keyable object's getKey is left out here because its keys are appended separately below.
      if(nam.equals("Key") && this.obj instanceof Keyable) {
        continue;
      }
      this.gets[items] = mets[i];
      this.sets[items] = findSetMethod(nam, i, mets);
      this.setS[items] = findSetStringMethod(nam, i, mets);
      this.keys[items++] = nam;
    }
  }
  if(this.obj instanceof Keyable) { // append any key entries
    String[] ks = ((Keyable)this.obj).getKeys();
    for(i = 0; i < ks.length; i++) {
      String str = ks[i];
      boolean listed = false;
      // skip keys that are already listed
      for(int j = 0; j < items && !listed; j++) { 
        if(str.equalsIgnoreCase(this.keys[j])) {
          listed = true;
        }
      }
      if(!listed && items < maxitems) {
        this.keys[items++] = str;
      }
    }
  }
} // parseClass

private void parseList(String propertyList) {
  final Class<?> cls = this.obj.getClass();
  final Method[] mets = cls.getMethods(); 
 
  final Parser parser = new Parser(propertyList);
  String nam;
  int k = 1;
  while(parser.more() && items < maxitems) {
    // Takes field k, starting at 1 and advancing once per pass; names with no zero-argument getter
    // take no slot, and only gets and sets are filled here, so setS stays null for listed
    // properties.
    nam = parser.get(k);
    String gnam = "get" + nam;
    int i = -1;
    for(int j = 0; j < mets.length; j++) {
      if(gnam.equals(mets[j].getName()) && mets[j].getParameterTypes().length == 0) {
        i = j;
        break;
      }
    }
    if(i != -1) {
      this.gets[items] = mets[i];
      this.sets[items] = findSetMethod(nam, i, mets);
      this.keys[items++] = nam;
    }
    k += 1;
  }
} // parseList

private void parseT() {
  final Table t = (Table)this.obj;
  final Enumeration<?> e = t.keys();
  // When the table has more keys than maxitems, its enumeration order decides which ones are kept.
  this.items = Math.min(maxitems, t.size());
  int i;
  for(i = 0; i < this.items; i++) {
    this.keys[i] = (String)e.nextElement();
  }
  if(t.getPrevious() != null && items < maxitems) {
    // Added only when a slot is still free after the real keys.
    this.keys[items++] = "getPrev";
  }
}

private void parseHT() {
  final Hashtable<?,?> t = (Hashtable<?,?>)this.obj;
  final Enumeration<?> e = t.keys();
  this.items = Math.min(maxitems, t.size());
  int i;
  for(i = 0; i < this.items; i++) {
    this.keys[i] = (String)e.nextElement();
  }
}

private void parseKV() {
  final KeyVector t = (KeyVector)this.obj;
  this.items = Math.min(maxitems, t.size());
  int i;
  for(i = 0; i < this.items; i++) {
    this.keys[i] = t.getKey(i);
  }
}

private Method findSetMethod(String nam, int i, Method[] mets) {
  // The setter must take exactly one parameter of the getter's return type; int getGain() pairs
  // with setGain(int) but not with setGain(double).
  final Class<?> clazz = mets[i].getReturnType();
  String md = "set" + nam;
  int k;
  for(k = 0; k < mets.length; k++) {
    if(md.equals(mets[k].getName())) {
      Class<?>[] noArgs = mets[k].getParameterTypes();
      if(noArgs.length != 1) {
        continue;
      }
      if(clazz.equals(noArgs[0])) {
        return mets[k];
      }
    }
  }
  return null;
} // findSetMethod

private Method findSetStringMethod(String nam, int i, Method[] mets) {
  // clazz is always String.class, so this finds the one-String-argument overload that setObject
  // prefers for String values.
  final Class<?> clazz = nam.getClass();
  final String md = "set" + nam;
  for(int k = 0; k < mets.length; k++) {
    if(md.equals(mets[k].getName())) {
      final Class<?>[] noArgs = mets[k].getParameterTypes();
      if(noArgs.length != 1) {
        continue;
      }
      if(clazz.equals(noArgs[0])) {
        return mets[k];
      }
    }
  }
  return null;
} // findSetStringMethod


public void evaluate() {
  for(int i = 0; i < items; i++) {
    // Null entries become "" instead of null; container values are summarized by their size
    // instead of their contents.
    String out = "";
    final Object obj = getObject(i);
    if(obj instanceof Hashtable<?,?>) {
      out = "Hashtable of " + ((Hashtable<?,?>)obj).size() + " entries";
    } else if(obj instanceof Table) {
      out = "Table of " + ((Table)obj).size() + " entries";
    } else if(obj instanceof KeyVector) {
      out = "KeyVector of " + ((KeyVector)obj).size() + " entries";
    } else if(obj != null) {
      out = obj.toString();
    }
    vals[i] = out;
  }
}

public int   getItems          ()    { return items;}
public String getName          (int i) { return keys[i];}
/**
 * Null until evaluate has run.
 */
public String getValue         (int i) { return vals[i];}
public Method   getGetMethod   (int i) { return gets[i];}
public Method   getSetMethod   (int i) { return sets[i];}
public Method   getSetStringMethod(int i) { return setS[i];}

public Object getObject(String key) {
  for(int i = 0; i < items; i++) {
    if(key.equalsIgnoreCase(keys[i])) {
      // The first case-insensitive match wins.
      return getObject(i);
    }
  }
  return null;
}

public Object getObject(int i) {
  Object obj = null;
  // Branch order matters: the container kinds come first, then the getter, then Keyable, so a
  // Keyable entry that has a getter is read through it. Any exception, including a bad index or a
  // failed invoke, yields null, so a null return does not tell a missing entry from a failed read.
  try {
    String key = keys[i];
    if(this.obj instanceof Table) {
      obj = ((Table)this.obj).getKey(key);
    } else if(this.obj instanceof KeyVector) {
      // A KeyVector is read by position, not by key.
      obj = ((KeyVector)this.obj).get(i);
    } else if(this.obj instanceof Hashtable) {
      obj = ((Hashtable<?,?>)this.obj).get(key);
    } else if(gets[i] != null) {
      obj = gets[i].invoke(this.obj, (Object[])null);
    } else if(this.obj instanceof Keyable) {
      obj = ((Keyable)this.obj).getKey(key);
    } else {
      obj = null;
    }
  } catch(Exception e) {
    obj = null;
  }
  return obj;
}

public Object getObject() {return obj;}

public void setObject(String key, Object obj) {
  // Unlike getObject(String), every matching slot is set, not just the first.
  for(int i = 0; i < items; i++) {
    if(key.equalsIgnoreCase(keys[i])) {
      setObject(i,obj);
    }
  }
}

public void setObject(int i, Object obj) {
  try {
    // Coerces the new value to the boxed type of the current value: with an Integer current value,
    // the String "7" goes through Convert.o2l before the setter gets it. A null current value, or
    // any other type, leaves obj unchanged.
    Object prev = getObject(i);
    if(prev instanceof String) {
      obj = Convert.o2s(obj);
    } else if(prev instanceof Double) {
      double val = Convert.o2d(obj);
      obj = new Double(val);
    } else if(prev instanceof Float) {
      float val = Convert.o2f(obj);
      obj = new Float(val); 
    } else if(prev instanceof Integer) {
      int val = Convert.o2l(obj);
      obj = new Integer(val);
    } else if(prev instanceof Short) {
      short val = Convert.o2i(obj);
      obj = new Short(val);
    } else if(prev instanceof Byte) {
      byte val = Convert.o2b(obj);
      obj = new Byte(val);
    } 
    if(sets[i] != null) {
      Object[] param = new Object[1];
      param[0] = obj;
      // A String value uses the String setter when one was found and otherwise the typed setter;
      // exceptions from either are caught below and ignored.
      if(obj instanceof String && setS[i] != null) {
        setS[i].invoke(this.obj, param);
      } else {
        sets[i].invoke(this.obj, param);
      }
    } else if(this.obj instanceof Keyable) { 
      ((Keyable)this.obj).setKey(keys[i], obj);
    }
  } catch(Exception e) {
  }
} // setObject

}
