package nxm.sys.lib;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Various utilities to handle Class objects and batteries of Java reflection.
 */
public class Util {

    /**
     * Each key is an alias, plus its case and underscore variants. The value is the list shared by
     * all aliases of one platform, and its first element is the canonical name that getOSName
     * returns.
     */
    private static final Map<String, List<String>> OS_LIST;
    private static final Map<String, List<String>> ARCH_LIST;

    static {
        Map<String, List<String>> os = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> arch = new LinkedHashMap<String, List<String>>();
        addOsArchEntries(os, "FreeBSD", "freebsd");
        addOsArchEntries(os, "Linux", "linux");
        addOsArchEntries(os, "Mac OS X", "mac os x", "Mac_OS_X", "mac_os_x");
        addOsArchEntries(os, "SunOS", "sunos");
        addOsArchEntries(os, "Windows", "windows");

        addOsArchEntries(arch, "ppc");
        addOsArchEntries(arch, "sparc");
        addOsArchEntries(arch, "sparcv9");
        addOsArchEntries(arch, "x86", "i386", "i686");
        addOsArchEntries(arch, "x86_64",  "amd64");
        // Added directly rather than through addOsArchEntries, which would remap "i386", "x86" and
        // "x86_64" to this list and break their own lookups. Only the exact keys "universal" and
        // "UNIVERSAL" resolve here.
        arch.put("universal", Arrays.asList("universal", "i386", "x86", "x86_64"));
        arch.put("UNIVERSAL", Arrays.asList("universal", "i386", "x86", "x86_64"));

        // After this block both maps are read-only. Every lookup hands out these shared lists, so
        // callers must not modify the lists they get back.
        OS_LIST = Collections.unmodifiableMap(os);
        ARCH_LIST = Collections.unmodifiableMap(arch);
    }

    /**
     * This utility class should not be instantiated.
     */
    private Util() {
        // empty
    }

    /**
     * Concatenates the two source arrays into the destination array.
     * @param type destination array CLass
     * @param dst destination array
     * @param src1 source array
     * @param src2 source array
     * @return destination array
     */
    private static Object doCombineArrays(Class<?> type, Object dst,
            Object src1, Object src2) {
        // When dst is supplied, type is ignored and dst must hold at least len1 + len2 elements,
        // otherwise arraycopy throws IndexOutOfBoundsException. Any extra trailing slots are left
        // untouched.
        int len1 = Array.getLength(src1);
        int len2 = Array.getLength(src2);

        if ( dst == null )
            dst = Array.newInstance(type, len1 + len2);

        System.arraycopy(src1, 0, dst, 0, len1);
        System.arraycopy(src2, 0, dst, len1, len2);

        return dst;
    }

    /**
     * Concatenates the two source arrays into a new array of the same type,
     * or as an array of objects if the two arrays have different component types.
     * @param dst destination array
     * @param src1 source array
     * @param src2 source array
     * @return destination array
     * @throws NullPointerException if <code>src1</code> or <code>src2</code> is null
     * @throws ArrayStoreException if <code>dst</code> is not assignment-compatible
     * with either <code>src1</code> or <code>src2</code>
     */
    public static Object combineArrays(Object dst, Object src1, Object src2) {
        Class<?> type = null;
        if ( dst == null ) {
            Class<?> c1 = src1.getClass().getComponentType();
            // A primitive component type is kept even if src2 differs, since arraycopy cannot box
            // primitives into an Object[]. A mismatched src2 then fails with ArrayStoreException.
            // Reference types that differ fall back to Object[].
            if ( c1.equals(src2.getClass().getComponentType()) || c1.isPrimitive() )
                type = c1;
            else
                type = Object.class;
        }

        return doCombineArrays(type, dst, src1, src2);
    }

    /**
     * Concatenates the two source arrays into a new array of the same type,
     * or as an array of objects if the two arrays have different component types.
     * @param src1 source array
     * @param src2 source array
     * @return new destination array
     */
    public static Object combineArrays(Object src1, Object src2) {
        return combineArrays(null, src1, src2);
    }

    /**
     * Concatenates the two source arrays into a new array of the specified type.
     * @param type type of new array
     * @param src1 source array
     * @param src2 source array
     * @return new destination array
     */
    public static Object combineArraysAs(Class<?> type, Object src1, Object src2) {
        return doCombineArrays(type, null, src1, src2);
    }

    /**
     * Reverse the order of the given array.
     * @param <T> element type
     * @param a array
     * @param start starting point to reverse list
     */
    public static <T> T[] reverseArray(T[] a, int start) {
        if ( a == null )
            return a;
        // Reverses a[start..length-1] in place and returns the same array, e.g. {a,b,c,d,e} with
        // start 1 becomes {a,e,d,c,b}. A start at or past the last index changes nothing, and a
        // negative start throws.
        int limit = a.length - 1;
        for(int j = start; j < limit; j++, limit--) {
            T tmp = a[j];
            a[j] = a[limit];
            a[limit] = tmp;
        }
        return a;
    }

    /**
     * Removes the given number of element(s) from the given list.
     * <p>
     * If <code>num</code> is 0, then nothing is removed and <code>false</code>
     * is returned.
     * <br>
     * If <code>num</code> is negative, then all elements from specified index
     * to end of list are removed.  Thus, <code>Util.removeListElements(list, 0, -1)</code>
     * instruct the Java collection to remove or clear all elements of the list.
     * <br>
     * If <code>num</code> is positive, then the specified number of elements
     * are removed starting at the specified index.
     * 
     * @param list collection to remove elements from
     * @param index of first element to remove
     * @param num of num to remove
     *
     * @return <code>true</code> if the list has been modified as a consequence
     * of this operation; <code>false</code> otherwise.
     * 
     * @see java.util.List#remove(int)
     * @see java.util.List#clear()
     */
    public static boolean removeListElements(List<?> list, int index, int num) {
        // no modification, so return false
        if ( index < 0 || index >= list.size() || num == 0 || list.isEmpty() )
            return false;

        // Each remove(index) shifts the tail left, so removing repeatedly at the same index
        // deletes consecutive elements. The size check ends the loop early when num exceeds the
        // remaining elements.
        if ( num < 0 ) {
            // remove all
            if ( index == 0 )
                list.clear();
            else while( index < list.size() )
                list.remove(index);
        }
        else {
            // remove specified number of elements
            for(int i=0; i<num && index<list.size(); i++)
                list.remove(index);
        }

        // Reached only with a valid index and a non-zero num, so at least one element was removed.
        return true;
    }

    /**
     * Fetches the first enumerated with the given selection.
     * @param <E> enumeration type
     * @param type enumeration class
     * @param selection 
     * @return enumeration object
     *
     * @see Enum#valueOf( Class, String )
     */
    public static <E extends Enum<E>> E valueOf(Class<E> type, String selection) {
        if ( type == null )
            throw new NullPointerException("Expected an enumerated type, given null");
        if ( selection == null )
            throw new NullPointerException("Cannot convert NULL to instance of " + type);

        E[] tokens = type.getEnumConstants();
        if ( tokens == null )
            throw new IllegalArgumentException("Expected an enumerated type, given " + type);

        // Exact matches are tried before case-insensitive ones, so constants that differ only in
        // case still resolve exactly. Matching uses toString(), not name(), so a constant that
        // overrides toString matches on that text.
        for (E token : tokens)
            if ( token.toString().equals(selection) )
                return token;
        for (E token : tokens)
            if ( token.toString().equalsIgnoreCase(selection) )
                return token;

        throw new IllegalArgumentException("Selection '" + selection + "' not found in "
                 + StringUtil.join(tokens));
    }

    /**
     * Checks that the two objects are "equal".  The objects are equal if:<br>
     * <ul>
     * <li>They are both NULL
     * <li>They are the same object
     * <li>They are both of a numeric type, and the real part of the number is the same
     * <li>They are both of a different class type, and the string representation is the same
     * </ul>
     * Otherwise, the two objects are not equal.  If the objects are derived classes
     * of <b>Number</b> or simple strings, then they are converted for comparison.
     * The "equals" method for the objects are not used.
     * @param t1 object to compare
     * @param t2 object to compare
     * @return <code>true</code> if the two objects are the same; <code>false</code> otherwise
     */
    public static boolean equals(Object t1, Object t2) {
        boolean result = true;

        // Identical references, including two nulls, are equal without any conversion.
        if ( t1 == t2 )
            ;
        else if ( t1 == null || t2 == null )
            result = false;
        else {
            Number n1 = Convert.o2n(t1);
            Number n2 = Convert.o2n(t2);
            // Numbers compare by double value, so longs above 2^53 can compare equal when they
            // differ: 2^53 and 2^53+1 both become 9007199254740992.0. NaN is never equal to NaN.
            if ( n1 == null || n2 == null )
                result = t1.toString().equals(t2.toString());
            else
                result = n1.doubleValue() == n2.doubleValue();
        }

        return result;
    }

    /**
     * Compare two objects.
     * @param t1 first object to compare
     * @param t2 second object to compare
     * @return negative integer, zero, or positive integer as
     * the first argument is less than, equal to, or greater than the
     * second argument.
     */
    public static int compare(Object t1, Object t2) {
        int result = 0;

        if ( t1 == t2 )
            ;
        else {
            Number n1 = Convert.o2n(t1);
            Number n2 = Convert.o2n(t2);
            // Unlike equals, Double.compare ranks NaN equal to itself and -0.0 below 0.0.
            if ( n1 == null || n2 == null )
                result = t1.toString().compareTo(t2.toString());
            else
                result = Double.compare(n1.doubleValue(), n2.doubleValue());
        }

        return result;
    }

    /**
     * Fetches and parses the object class name.  This is similiar to
     * that returned in {@link Object#toString()} without the leading hash tag.
     *
     * @param t object to parse
     * @return class name
     */
    public static String getClassName(Object t) {
        return t == null ? null : Util.getClassName(t.getClass());
    }

    /**
     * Fetches and parses the class name.  This is similiar to
     * that returned in {@link Object#toString()} without the leading hash tag.
     *
     * @param type class to parse
     * @return class name
     */
    public static String getClassName(Class<?> type) {
        String name = type.getName();
        // Proxy class names are returned unchanged, package included.
        if ( Proxy.isProxyClass(type) ) {
            // do nothing
        }
        else {
            int i, j;
            if ( (i=name.lastIndexOf('.')) > 0 )
                name = name.substring(i+1);
            // Uses the first '$', so "a.Outer$Inner" gives "Inner", while an anonymous "a.Outer$1"
            // keeps "Outer$1" because "1" is numeric.
            if ( (j=name.indexOf('$')) > 0 ) {
                String n = name.substring(j+1);
                if ( !StringUtil.isInteger(n) )
                    name = n;
            }
        }
        return name;
    }

    /**
     * Loads the constructor using the given signature.
     * @param signature
     * @param raiseError <code>true</code> to raise error if constructor cannot be
     * loaded, otherwise <code>false</code> to return <code>NULL</code> instead
     * @return constructor
     */
    public static Constructor<?> getConstructor(String signature, boolean raiseError) {
        Constructor<?> c = null;
        try {
            // Expects a fully qualified class name followed by a parenthesized parameter list,
            // e.g. "java.lang.StringBuilder(int)". Any failure, including missing parentheses or a
            // null signature, is caught, and with raiseError false the result is null.
            int l = signature.indexOf('(');
            int r = signature.indexOf(')');
            String objectClassName = signature.substring(0, l).trim();
            String tokens = signature.substring(l+1, r).trim();
            Class<?> objectClass = Class.forName(objectClassName);
            c = objectClass.getConstructor(Util.getTypes(tokens));
        } catch (Exception e) {
            if ( raiseError )
                throw new MidasException("Unable to load method " + signature, e);
        }
        return c;
    }

    /**
     * Loads a static method object based on the given signature.
     * An example method signature might be "Math.cos(double)".
     * <p>
     * Note that the classes in the method signature must use canonical
     * Java names, e.g. use "int[]" rather than "[I" and "double[][]"
     * rather than "[[D".
     *
     * @param signature e.g. "Math.min(double,double)"
     * @param raiseError <code>true</code> to raise error if method cannot be
     * loaded, otherwise <code>false</code> to return <code>NULL</code> instead
     *
     * @return static method object
     */
    public static Method getMethod(String signature, boolean raiseError) {
        Method m = null;
        try {
            int l = signature.indexOf('(');
            int r = signature.indexOf(')');
            // Searching backward from '(' ignores dots inside parameter types.
            // "java.lang.Math.min(double,double)" splits into class "java.lang.Math", method "min"
            // and tokens "double,double".
            int i = signature.lastIndexOf('.', l);
            String objectClassName = signature.substring(0, i).trim();
            String methodName = signature.substring(i+1, l).trim();
            String tokens = signature.substring(l+1, r).trim();
            Class<?> objectClass = Class.forName(objectClassName);
            // Class.getMethod finds public methods, static or not, including inherited ones.
            m = objectClass.getMethod(methodName, Util.getTypes(tokens));
        } catch (Exception e) {
            if ( raiseError )
                throw new MidasException("Unable to load method " + signature, e);
        }
        return m;
    }

    /**
     * Loads a field object based on the given signature.
     * An example field signature might be "Math.PI".
     *
     * @param signature
     * @param raiseError <code>true</code> to raise error if method cannot be
     * loaded, otherwise <code>false</code> to return <code>NULL</code> instead
     *
     * @return field object
     */
    public static Field getField(String signature, boolean raiseError) {
        Field f = null;
        try {
            // The last dot separates the class from the field, e.g. "java.lang.Math.PI". Only
            // public fields are found.
            int i = signature.lastIndexOf('.');
            String objectClassName = signature.substring(0, i).trim();
            String fieldName = signature.substring(i+1).trim();
            Class<?> objectClass = Class.forName(objectClassName);
            f = objectClass.getField(fieldName);
        } catch (Exception e) {
            if ( raiseError )
                throw new MidasException("Unable to load field " + signature, e);
        }
        return f;
    }

    /**
     * Fetches the class objects based on the given tokens.
     * @param tokens an empty string indicates
     * no static method parameters are passed
     * @return array of class objects
     * @throws ClassNotFoundException
     */
    private static Class<?>[] getTypes(String tokens)
    throws ClassNotFoundException {
        // Splitting "" returns one empty token, which would fail as a class name, so an empty list
        // is mapped to zero types explicitly. The regex also drops whitespace around each comma.
        String[] names = tokens.length() == 0
                       ? new String[0]
                       : tokens.split("\\s*[,]\\s*");
        Class<?>[] types = new Class<?>[names.length];
        for(int i=0; i<types.length; i++)
            types[i] = Util.getClass(names[i]);

        return types;
    }

    /**
     * Fetches the class object with the given class name.
     * 
     * @param className e.g. "Double", "double", "double[]", "Double[]", "int[][]"
     * @return class object
     * @throws ClassNotFoundException
     */
    public static Class<?> getClass(String className)
    throws ClassNotFoundException {
        int brackets = 0;
        // Holds the JVM descriptor letter. 'L' marks a reference type until a primitive name
        // replaces it.
        int type = 'L';
        Class<?> ct = null;

        // split number of brackets
        while( className.endsWith("[]") ) {
            brackets++;
            // Trimming after each strip allows spacing such as "int [] []".
            className = className.substring(0, className.length()-2).trim();
        }

        if ( className.equals("byte") ) {
            ct = byte.class;
            type = 'B';
        }
        if ( className.equals("short") ) {
            ct = short.class;
            type = 'S';
        }
        if ( className.equals("int") ) {
            ct = int.class;
            type = 'I';
        }
        if ( className.equals("long") ) {
            ct = long.class;
            type = 'J';
        }
        if ( className.equals("float") ) {
            ct = float.class;
            type = 'F';
        }
        if ( className.equals("double") ) {
            ct = double.class;
            type = 'D';
        }
        if ( className.equals("boolean") ) {
            ct = boolean.class;
            type = 'Z';
        }
        if ( className.equals("char") ) {
            ct = char.class;
            type = 'C';
        }
        // Arrays are loaded through descriptor names: "int[][]" becomes "[[I" and
        // "java.lang.String[]" becomes "[Ljava.lang.String;". The element name must therefore be
        // fully qualified.
        if ( brackets > 0 ) {
            String bracketStr = StringUtil.padRight("", brackets, '[');
            if ( type == 'L' )
                ct = Class.forName(bracketStr + "L" + className + ";");
            else
                ct = Class.forName(bracketStr + ((char) type));
        }
        // Bare primitive names return here because Class.forName cannot load primitive types.
        if ( ct != null )
            return ct;
        return Class.forName(className);
    }

    /**
     * All aliases from one call share one list, and its first argument is the canonical name. A
     * later call with an overlapping alias overwrites that key.
     */
    private static void addOsArchEntries(Map<String, List<String>> map, String ... args) {
        List<String> list = Arrays.asList(args);

        // map every argument and its lower/uppercase forms to the list, plus the
        // underscore equivalents of any argument that contains a space
        for (String osAlias: list) {
            map.put(osAlias, list);
            map.put(osAlias.toLowerCase(), list);
            map.put(osAlias.toUpperCase(), list);
            if ( osAlias.contains(" ") ) {
                osAlias = osAlias.replace(' ', '_');
                map.put(osAlias, list);
                map.put(osAlias.toLowerCase(), list);
                map.put(osAlias.toUpperCase(), list);
            }
        }
    }

    /**
     * E.g. "Windows 10" is not a key, so it is shortened to "Windows" and yields "windows". "Mac
     * OS X" yields "mac_os_x". An unknown name comes back lowercased, with spaces turned into
     * underscores.
     */
    public static String getOSName(String os) {
        String name;
        // Use the system "os.name" property if the name wasn't specified
        if ( os == null || os.isEmpty() )
            os = Shell.getProperty("os.name");
        name = getOSList(os).get(0).toLowerCase();

        // Return the simplified OS name
        return name.replace(' ', '_');
    }

    public static String getArchName(String arch) {
        String name;
        // Use the system "os.arch" property if the arch wasn't specified
        if ( arch == null || arch.isEmpty() )
            arch = Shell.getProperty("os.arch");
        // E.g. "amd64" yields "x86_64". Unknown architectures come back lowercased.
        name = getArchList(arch).get(0).toLowerCase();

        return name.replace(' ', '_');
    }

    public static List<String> getOSList(String os) {
        // A null os throws NullPointerException here.
        os = os.trim();
        return getOSList(os, os);
    }

    /**
     * Each call drops the last space- or underscore-separated word of os1 until a key matches. os2
     * keeps the original so it can be returned when nothing matches. Spaces are stripped before
     * underscores, and a separator at index 0 ends the search, so the recursion always terminates.
     */
    private static List<String> getOSList(String os1, String os2) {
        // Try to match the complete name, rather than parse the name
        List<String> result = OS_LIST.get(os1.trim());
        if ( result != null )
            return result;

        // Try to parse the name to find a match
        int i;
        if ( (i=os1.lastIndexOf(' ')) > 0 )
            return getOSList(os1.substring(0, i), os2);
        if ( (i=os1.lastIndexOf('_')) > 0 )
            return getOSList(os1.substring(0, i), os2);

        // Return the input parameter when no match was found
        return Arrays.asList(os2);
    }

    public static List<String> getArchList(String arch) {
        // Only exact keys match, with no word stripping. The fallback list holds the argument
        // untrimmed.
        return ARCH_LIST.get(arch.trim()) != null
             ?  ARCH_LIST.get(arch.trim())
             :  Arrays.asList(arch);
    }

    /**
     * Fetches the name of native pool jar file for this platform.
     * @param pool pool ID
     * @param platform
     * @param arch
     * @return native pool jar name
     */
    public static String getNativeJarName(String pool, String platform, String arch) {
        // A platform or architecture given by the caller is used as-is, not normalized; only the
        // pool is lowercased. E.g. pool "Foo", "linux", "x86_64" gives
        // "nxm-foo-native-linux-x86_64.jar".
        if ( StringUtil.isNull(platform) || platform.isEmpty() )
            platform = getOSName(null);
        if ( StringUtil.isNull(arch) || arch.isEmpty() )
            arch = getArchName(null);

        return "nxm-" + pool.toLowerCase() + "-native-" + platform + "-" + arch + ".jar";
    }
}
