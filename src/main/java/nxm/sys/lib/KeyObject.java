package nxm.sys.lib;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Keyable;

/**
 * Gets and sets named keys of objects by reflection.
 * <p>
 * A key is looked up, ignoring case, as a getter "get&lt;KEY&gt;" or "is&lt;KEY&gt;", a method
 * "&lt;KEY&gt;" without arguments, or a field "&lt;KEY&gt;"; it is set through a setter
 * "set&lt;KEY&gt;" or a field. The value is converted to the parameter or field type. A dotted
 * key "A.B" gets A and then B of it, a key "A.M(x,y)" calls method M of A with the arguments x
 * and y. {@link Keyable} objects (such as tables) and maps handle their plain keys themselves. A
 * Class stands for its static members.
 */
public final class KeyObject {

  private KeyObject() {
  }

  /** Gets a key of an object; null if the object or key is missing. */
  public static Object getKey(Object obj, String key) {
    return getKey(obj, key, null, null);
  }

  /**
   * Gets a key of an object, or calls its method key with the arguments args (when not null).
   * @param ref the reference for conversions (e.g. a Command or Midas)
   * @return the value, or null if the object has no such key
   */
  public static Object getKey(Object obj, String key, Object[] args, Object ref) {
    if (obj == null || key == null || key.length() == 0) return null;
    if (args == null) {
      // A call needs a top-level '(' after the first character and a final ')'. A leading '('
      // leaves "(3)" for an index.
      int paren = topIndex(key, '(');
      if (paren > 0 && key.endsWith(")")) {
        // The method name follows the last dot before the parenthesis. In "A.B.M(1,"x")", A.B is
        // got first, then M is called with "1" and "x" as strings that invoke converts.
        int dot = key.lastIndexOf('.', paren);
        Object target = (dot > 0) ? getKey(obj, key.substring(0, dot), null, ref) : obj;
        String[] a = splitArgs(key.substring(paren + 1, key.length() - 1));
        return invoke(target, key.substring(dot + 1, paren), a, ref);
      }
      int dot = topIndex(key, '.');
      if (obj instanceof Keyable) {
        // A Keyable that has no dotted key is reached into, e.g. MSG.DATA.NAME of a message
        Object v = ((Keyable) obj).getKey(key);
        // A Keyable is asked for the whole key first. Only when that gives null is the key split
        // at its first top-level dot.
        if (v == null && dot > 0) v = getKey(getKey(obj, key.substring(0, dot), null, ref), key.substring(dot + 1), null, ref);
        return v;
      }
      // "A.B.C" gets A, then "B.C" of it. A missing A gives null, since getKey returns null for a
      // null object.
      if (dot > 0) return getKey(getKey(obj, key.substring(0, dot), null, ref), key.substring(dot + 1), null, ref);
      if (obj instanceof Map) {
        Map<?,?> m = (Map<?,?>) obj;
        // The exact key is tried before its upper-case form.
        return m.containsKey(key) ? m.get(key) : m.get(key.toUpperCase());
      }
      if (obj.getClass().isArray() || obj instanceof List) {
        int n = (obj instanceof List) ? ((List<?>) obj).size() : Array.getLength(obj);
        // SIZE and LENGTH win over the index forms. An index out of range falls through to the
        // reflective lookup below.
        if (key.equalsIgnoreCase("SIZE") || key.equalsIgnoreCase("LENGTH")) return n;
        int i = getKeyIndex(key);
        if (i >= 0 && i < n) return (obj instanceof List) ? ((List<?>) obj).get(i) : Array.get(obj, i);
      }
      Class<?> c = classOf(obj);
      // The order is getKEY, isKEY, then a method named KEY.
      Method m = findMethod(c, 0, "GET" + key, "IS" + key, key);
      if (m != null) return call(m, obj, new Object[0]);
      Field f = findField(c, key);
      if (f != null) {
        try {
          // A Class stands for its static fields, which are read with a null instance.
          return f.get(isStatic(obj) ? null : obj);
        }
        catch (IllegalAccessException e) {
          throw new MidasException("Can not read " + key + " of " + c.getName(), e);
        }
      }
      return null;
    }
    return invoke(obj, key, args, ref);
  }

  /** Sets a key of an object (see {@link #setKey(Object, String, Object, Object)}). */
  public static Object setKey(Object obj, String key, Object value) {
    return setKey(obj, key, value, null);
  }

  /**
   * Sets a key of an object. A key "M(x,y)" calls method M with the arguments x, y and value.
   * @param ref the reference for conversions (e.g. a Command or Midas)
   * @return the value stored, or null if the object has no such key
   */
  public static Object setKey(Object obj, String key, Object value, Object ref) {
    if (obj == null || key == null || key.length() == 0) return null;
    int paren = topIndex(key, '(');
    if (paren > 0 && key.endsWith(")")) {
      int dot = key.lastIndexOf('.', paren);
      Object target = (dot > 0) ? getKey(obj, key.substring(0, dot), null, ref) : obj;
      String[] a = splitArgs(key.substring(paren + 1, key.length() - 1));
      Object[] all = new Object[a.length + 1];
      System.arraycopy(a, 0, all, 0, a.length);
      // The value to set becomes the last argument of the call. The value is returned, not the
      // method's result.
      all[a.length] = value;
      invoke(target, key.substring(dot + 1, paren), all, ref);
      return value;
    }
    // A Keyable gets the whole key, dotted or not.
    if (obj instanceof Keyable) return ((Keyable) obj).setKey(key, value);
    int dot = topIndex(key, '.');
    if (dot > 0) return setKey(getKey(obj, key.substring(0, dot), null, ref), key.substring(dot + 1), value, ref);
    if (obj instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,Object> m = (Map<String,Object>) obj;
      // The key is stored as given, while getKey also tries its upper-case form.
      m.put(key, value);
      return value;
    }
    Class<?> c = classOf(obj);
    Method m = setter(c, key, value, ref);
    if (m != null) {
      // The converted value is returned, so callers see what was stored.
      Object v = convert(value, m.getParameterTypes()[0], ref);
      call(m, obj, new Object[] { v });
      return v;
    }
    Field f = findField(c, key);
    // Final fields can not be set, and the method returns null for them.
    if (f != null && !Modifier.isFinal(f.getModifiers())) {
      Object v = convert(value, f.getType(), ref);
      try {
        f.set(isStatic(obj) ? null : obj, v);
      }
      catch (IllegalAccessException e) {
        throw new MidasException("Can not set " + key + " of " + c.getName(), e);
      }
      return v;
    }
    return null;
  }

  /** Sets every key of the table on the object, warning about keys it does not have. */
  public static int setKeys(Object obj, Table table) {
    return setKeys(obj, table, null, 0);
  }

  /**
   * Sets every key of the table on the object.
   * @param ref   the reference for conversions and warnings
   * @param flags 1: keys the object does not have are skipped quietly instead of with a warning
   * @return the number of keys set
   */
  public static int setKeys(Object obj, Table table, Object ref, int flags) {
    if (obj == null || table == null) return 0;
    int count = 0;
    for (String key : table.getKeys()) {
      // setKey returns the stored value, so a key whose value is null counts as not set.
      if (setKey(obj, key, table.get(key), ref) != null) count++;
      else if ((flags & 1) == 0) {
        String msg = "Unable to set key " + key + " of " + obj.getClass().getName();
        if (ref != null) Convert.ref2Midas(ref).warning(msg);
        else Shell.warning(msg);
      }
    }
    return count;
  }

  /**
   * The index given by a key of the form "3", "(3)" or "[3]", or -1 if the key is no index.
   */
  public static int getKeyIndex(String key) {
    String k = key.trim();
    // Brackets are stripped only with something inside, so "()" and "[]" give -1; "[12]" gives 12.
    if (k.length() > 2 && ((k.charAt(0) == '(' && k.endsWith(")")) || (k.charAt(0) == '[' && k.endsWith("]"))))
      k = k.substring(1, k.length() - 1).trim();
    if (k.length() == 0) return -1;
    // Only digits pass, so "-1" gives -1. More digits than an int holds make parseInt throw
    // NumberFormatException.
    for (int i = 0; i < k.length(); i++)
      if (!Character.isDigit(k.charAt(i))) return -1;
    return Integer.parseInt(k);
  }

  /**
   * Finds the constructors, methods and fields of a class whose name matches (ignoring case).
   * @param name       the member name, or null for all; constructors match the simple class name
   * @param paramTypes when not null, only constructors and methods with these parameter types
   * @param publicOnly when false, the non-public members declared by the class itself are
   *                   included too
   */
  public static List<Member> findMembers(Class<?> clas, String name, Class<?>[] paramTypes, boolean publicOnly) {
    List<Member> all = new ArrayList<Member>();
    addMembers(all, clas.getConstructors(), clas.getMethods(), clas.getFields());
    if (!publicOnly) addMembers(all, clas.getDeclaredConstructors(), clas.getDeclaredMethods(), clas.getDeclaredFields());
    List<Member> found = new ArrayList<Member>();
    for (Member m : all) {
      if (!publicOnly || Modifier.isPublic(m.getModifiers())) {
        String n = (m instanceof Constructor) ? clas.getSimpleName() : m.getName();
        if (name != null && !n.equalsIgnoreCase(name)) continue;
        if (paramTypes != null) {
          Class<?>[] p = (m instanceof Method) ? ((Method) m).getParameterTypes()
              : (m instanceof Constructor) ? ((Constructor<?>) m).getParameterTypes() : null;
          // Fields have no parameter types, so they drop out when paramTypes is given.
          if (p == null || !java.util.Arrays.equals(p, paramTypes)) continue;
        }
        if (!found.contains(m)) found.add(m);
      }
    }
    return found;
  }

  private static void addMembers(List<Member> list, Member[]... groups) {
    for (Member[] group : groups)
      for (Member m : group) list.add(m);
  }

  /** Calls a static method of the named class, converting the arguments as needed. */
  public static Object invokeStaticMethod(String className, String method, Object[] args) {
    Class<?> c;
    try {
      c = Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new MidasException("Class not found: " + className, e);
    }
    return invoke(c, method, args, null);
  }

  /** Calls a method of an object, converting the arguments as needed. */
  public static Object invokeInstanceMethod(Object obj, String method, Object[] args) {
    return invoke(obj, method, args, null);
  }

  //---------------------------------------------------------------- helpers

  private static boolean isStatic(Object obj) {
    return obj instanceof Class;
  }

  private static Class<?> classOf(Object obj) {
    return isStatic(obj) ? (Class<?>) obj : obj.getClass();
  }

  /**
   * Calls the method name with the arguments converted to its parameter types; of several such
   * methods the one taking the arguments best (see {@link #fit}) is called. The name
   * "&lt;init&gt;" of a Class calls a constructor.
   */
  private static Object invoke(Object obj, String name, Object[] args, Object ref) {
    if (obj == null) return null;
    Object[] a = (args == null) ? new Object[0] : args;
    Class<?> c = classOf(obj);
    // When no constructor takes the arguments, the search goes on to methods named "<init>", finds
    // none and throws.
    if (name.equals("<init>") && isStatic(obj)) {
      Constructor<?> best = null;
      Object[] bestArgs = null;
      for (Constructor<?> k : c.getConstructors()) {
        Object[] v = (k.getParameterTypes().length == a.length) ? convertAll(a, k.getParameterTypes(), ref) : null;
        // Only a strictly better fit replaces the best, so on a tie the earlier constructor wins.
        if (v != null && (best == null || fit(a, v, k.getParameterTypes()) > fit(a, bestArgs, best.getParameterTypes()))) {
          best = k;
          bestArgs = v;
        }
      }
      if (best != null) {
        try {
          return best.newInstance(bestArgs);
        }
        catch (InvocationTargetException e) {
          Throwable t = e.getCause();
          if (t instanceof RuntimeException) throw (RuntimeException) t;
          throw new MidasException("Construction of " + c.getName() + " failed", t);
        }
        catch (ReflectiveOperationException e) {
          throw new MidasException("Can not construct " + c.getName(), e);
        }
      }
    }
    Method best = null;
    Object[] bestArgs = null;
    for (Method m : methods(c, a.length, name)) {
      Object[] v = convertAll(a, m.getParameterTypes(), ref);
      // For an Integer argument, an int method (2) beats a long one (1, when the long keeps the
      // value) and a String one (0).
      if (v != null && (best == null || fit(a, v, m.getParameterTypes()) > fit(a, bestArgs, best.getParameterTypes()))) {
        best = m;
        bestArgs = v;
      }
    }
    if (best != null) return call(best, obj, bestArgs);
    // A call that fits no method throws, while a missing plain key gives null.
    throw new MidasException("No method " + name + " with " + a.length + " arguments in " + c.getName());
  }

  /** The number of arguments that are of their parameter type already (a wrapper for a primitive). */
  private static int exactCount(Object[] args, Class<?>[] types) {
    int n = 0;
    for (int i = 0; i < args.length; i++) {
      Class<?> t = types[i];
      // A primitive is wrapped, e.g. int to Integer, because the arguments are boxed objects.
      if (t.isPrimitive()) t = MethodType.methodType(t).wrap().returnType();
      if (args[i] != null && t.isInstance(args[i])) n++;
    }
    return n;
  }

  /**
   * How well the arguments fit parameter types: 2 for each argument of its parameter type already
   * (a wrapper for a primitive), 1 for each converted to a number of the same value.
   */
  private static int fit(Object[] args, Object[] converted, Class<?>[] types) {
    int n = 0;
    for (int i = 0; i < args.length; i++) {
      Class<?> t = types[i];
      if (t.isPrimitive()) t = MethodType.methodType(t).wrap().returnType();
      if (args[i] != null && t.isInstance(args[i])) n += 2;
      else if (converted[i] instanceof Number) {
        try {
          if (((Number) converted[i]).doubleValue() == Convert.o2d(args[i])) n++;
        }
        catch (RuntimeException e) {
          // not a number of the same value
        }
      }
    }
    return n;
  }

  private static Object call(Method m, Object obj, Object[] args) {
    try {
      // A static method is called without an instance. An instance method reached through a Class
      // runs on that Class object itself.
      return m.invoke(isStatic(obj) && Modifier.isStatic(m.getModifiers()) ? null : obj, args);
    }
    catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      // Runtime exceptions from the called code are rethrown unwrapped so callers see the
      // original.
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new MidasException("Call of " + m.getName() + " failed", t);
    }
    catch (IllegalAccessException e) {
      throw new MidasException("Can not call " + m.getName(), e);
    }
  }

  /** The public methods with nargs parameters named (ignoring case) one of names, best first. */
  private static List<Method> methods(Class<?> c, int nargs, String... names) {
    List<Method> list = new ArrayList<Method>();
    for (String name : names) {
      // For each name, exact-case matches come before case-blind ones, and earlier names before
      // later ones.
      for (Method m : c.getMethods())
        if (m.getParameterTypes().length == nargs && m.getName().equals(name) && !list.contains(m)) list.add(m);
      for (Method m : c.getMethods())
        if (m.getParameterTypes().length == nargs && m.getName().equalsIgnoreCase(name) && !list.contains(m)) list.add(m);
    }
    return list;
  }

  /**
   * The setter "set&lt;KEY&gt;" for a value: of several, one whose parameter is of the value's type,
   * else one of a number type for a number, else the first the value converts to; the first
   * setter when the value converts to none (so that its conversion error is reported).
   */
  private static Method setter(Class<?> c, String key, Object value, Object ref) {
    List<Method> list = methods(c, 1, "SET" + key);
    Method best = null;
    int bestScore = -1;
    for (Method m : list) {
      Class<?> t = m.getParameterTypes()[0];
      // A setter the value can not be converted for is skipped.
      if (convertAll(new Object[] { value }, new Class<?>[] { t }, ref) == null) continue;
      int score = (exactCount(new Object[] { value }, new Class<?>[] { t }) > 0) ? 2
          : (value instanceof Number && t.isPrimitive() && t != boolean.class && t != char.class) ? 1 : 0;
      if (score > bestScore) {
        best = m;
        bestScore = score;
      }
    }
    // When no setter takes the value, the first is still returned so that its conversion error is
    // thrown when setting.
    return (best != null || list.isEmpty()) ? best : list.get(0);
  }

  private static Method findMethod(Class<?> c, int nargs, String... names) {
    List<Method> list = methods(c, nargs, names);
    return list.isEmpty() ? null : list.get(0);
  }

  private static Field findField(Class<?> c, String name) {
    Field found = null;
    for (Field f : c.getFields()) {
      // A field of the exact name wins over one matching only when case is ignored.
      if (f.getName().equals(name)) return f;
      if (found == null && f.getName().equalsIgnoreCase(name)) found = f;
    }
    return found;
  }

  private static Object[] convertAll(Object[] args, Class<?>[] types, Object ref) {
    Object[] v = new Object[args.length];
    try {
      for (int i = 0; i < args.length; i++) v[i] = convert(args[i], types[i], ref);
    }
    catch (RuntimeException e) {
      // Any conversion failure means the parameter types do not fit.
      return null;
    }
    return v;
  }

  /** Converts a value to the given type; throws when it can not be converted. */
  private static Object convert(Object value, Class<?> type, Object ref) {
    if (value == null) {
      // null can not be given to a primitive parameter.
      if (type.isPrimitive()) throw new IllegalArgumentException("null for " + type);
      return null;
    }
    if (type.isInstance(value)) return value;
    if (type == String.class) return Convert.o2s(value);
    if (type == double.class || type == Double.class) return Convert.o2d(value);
    if (type == float.class || type == Float.class) return (float) Convert.o2d(value);
    if (type == int.class || type == Integer.class) return Convert.o2l(value);
    if (type == long.class || type == Long.class) return Convert.o2x(value);
    // The casts keep only the low bits; 300 as a byte gives 44.
    if (type == short.class || type == Short.class) return (short) Convert.o2l(value);
    if (type == byte.class || type == Byte.class) return (byte) Convert.o2l(value);
    if (type == boolean.class || type == Boolean.class) return Convert.o2z(value);
    if (type == char.class || type == Character.class) {
      String s = Convert.o2s(value);
      if (s.length() != 1) throw new IllegalArgumentException("not a character: " + s);
      return s.charAt(0);
    }
    if (type == Table.class) return (ref instanceof Midas) ? Convert.o2t(value, (Midas) ref) : Convert.o2t(value);
    if (type == Data.class) return new Data(value);
    if (type == Time.class) return Time.toTime(value);
    if (type == Object.class) return value;
    if (type.isEnum()) {
      String s = Convert.o2s(value);
      // An enum constant is matched by name ignoring case; no match falls through to the error.
      for (Object e : type.getEnumConstants())
        if (((Enum<?>) e).name().equalsIgnoreCase(s)) return e;
    }
    throw new IllegalArgumentException("Can not convert " + value.getClass().getName() + " to " + type.getName());
  }

  /** Index of the first c outside parentheses, brackets, braces and quotes, or -1. */
  static int topIndex(String s, char c) {
    int depth = 0;
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char d = s.charAt(i);
      // A quote toggles quoting; brackets and c inside quotes are ignored.
      if (d == '"') quoted = !quoted;
      else if (quoted) continue;
      else if (d == c && depth == 0) return i;
      else if (d == '(' || d == '[' || d == '{') depth++;
      else if ((d == ')' || d == ']' || d == '}') && depth > 0) depth--;
    }
    return -1;
  }

  /** Splits a call's argument text at its top level commas; quoted arguments lose their quotes. */
  private static String[] splitArgs(String text) {
    // Blank text gives no arguments, so "M()" calls M without parameters.
    if (text.trim().length() == 0) return new String[0];
    Args.SplitArg sa = new Args.SplitArg(text, ',');
    String[] a = new String[sa.getFields()];
    for (int i = 0; i < a.length; i++) {
      String s = sa.getField(i).trim();
      // One pair of surrounding quotes is removed.
      a[i] = (s.length() >= 2 && s.charAt(0) == '"' && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
    }
    return a;
  }
}
