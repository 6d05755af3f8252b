/*
 * Orders either Table records by a list of keys or Data records by one packed field, choosing the
 * path from the first argument's type alone. Tables are compared key by key and move on to the
 * next key only on a tie, with a leading minus reversing that key. Data records are compared at a
 * fixed byte offset using the type letter in format, reversed when the first key starts with a
 * minus.
 */
package nxm.sys.lib;

import java.util.Comparator;

/****
* RecordComparator implements the comparator interface for sorting Tables or Data records. <p>

* For Tables, compares first the specified key and if found not equal then return without comparing
* other keys
*****/
public class RecordComparator implements Comparator<Object> {
private String [] keys;      // keys to compare
private boolean   reverse   = false;
private String    format = null;
private int       offset = 0;

public RecordComparator(final String [] keys) {
  this.keys = keys;
}

public RecordComparator(final String [] keys, final int offset, final String format) {
  this.keys = keys;
  this.offset = offset;
  this.format = format;
  // On the Data path the direction comes only from keys[0]; the one-argument constructor leaves
  // format null and reverse false.
  if(this.keys[0].startsWith("-")) {
    reverse = true;
  } else {
    reverse = false;
  }
}

public String toString() {
  StringBuilder buf = new StringBuilder("Keys ");
  buf.append(StringUtil.join(keys, " "));
  buf.append(" format " + format);
  buf.append(" offset " + offset);
  buf.append(" reverse " + reverse);
  return buf.toString();
}

public int compare(final Object ao, final Object bo) {
  if(ao instanceof Table) {
    return compare((Table)ao, (Table)bo, 0);
  } 
  return compare((Data)ao, (Data)bo, offset, format, reverse);
}

private int compare(final Data ao, final Data bo, final int offset, 
                    final String format, final boolean reverse) {
  int result = 0;
  // The second format character is the type letter, so "SD" compares doubles; for 'A' the byte
  // count from getBPA sets the length of the strings that are compared.
  final char c = format.charAt(1);
  double d = 0.0;
  if(c == 'A') {
    final int bpa = Data.getBPA(format);
    final String str = ao.unpackS(offset, bpa);
    final String cog = bo.unpackS(offset, bpa);
    result = str.compareTo(cog);
  } else {
    switch(c) {
    case 'B':  d = ao.unpackB(offset) - bo.unpackB(offset); break;
    case 'D':  d = ao.unpackD(offset) - bo.unpackD(offset); break;
    case 'F':  d = ao.unpackF(offset) - bo.unpackF(offset); break;
    case 'I':  d = ao.unpackI(offset) - bo.unpackI(offset); break;
    case 'L':  d = ao.unpackL(offset) - bo.unpackL(offset); break;
    case 'X':  d = ao.unpackX(offset) - bo.unpackX(offset); break;
    default: 
      Shell.warning("unknown format type '"+c+"'");
      break;
    }
    // Differences are reduced to their sign, so 2.5 - 3.0 = -0.5 gives -1; an unknown type leaves
    // d at 0, and the records compare equal.
    result = (int)Math.signum(d);
  }
  return (reverse ? -result : result);
}

private int compare(final Table ta, final Table tb, final int k) {
  if(k >= keys.length) {
    return 0;
  }
  String key = keys[k];
  boolean reverse = false;
  // With keys {"-time","name"}, a higher time sorts first and equal times fall back to name in
  // ascending order; a "+" prefix is stripped and keeps ascending order.
  if(key.startsWith("-")) {
    key = key.substring(1);
    reverse = true;
  } else if(key.startsWith("+")) {
    key = key.substring(1);
    reverse = false;
  }
  final Object ao = ta.get(key);
  final Object bo = tb.get(key);
  if(ao != null && bo != null) {
    int result = Util.compare(ao, bo); 
    if(result == 0) {
      // Moves to the next key only on a tie; once past the last key, the records compare equal.
      return compare(ta, tb, k + 1);
    }
    return (reverse ? -result : result);
  } else {
    // Both records must hold every compared key; a missing value stops the sort with a
    // RuntimeException.
    throw new RuntimeException("sort: Attempting to compare field (" +
    key + ") but found null entry in (" +
    ta    + ") and (" + tb    + ").");
  }
} // func Compare()
} // class RecordComparator
