package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the elements of a collection in sorted order, e.g. the keys of a table for
 * FOREACH /SORT. Numbers (and numeric Data) are ordered by value and before all else, text
 * case-insensitively (ties in case order), anything else by its text.
 */
public class SortedIteration<T> implements Iterator<T> {

  private final List<T> items;
  private int index = 0;

  /** Makes a sorted copy of the elements, so changes to the collection do not affect it. */
  public SortedIteration(Collection<? extends T> collection) {
    items = new ArrayList<T>(collection);
    // The list is sorted once here, so elements added to the collection later are never seen.
    Collections.sort(items, ORDER);
  }

  public boolean hasNext() {
    return index < items.size();
  }

  public T next() {
    if (index >= items.size()) throw new java.util.NoSuchElementException();
    return items.get(index++);
  }

  public void remove() {
    throw new UnsupportedOperationException("SortedIteration is read-only");
  }

  private static final Comparator<Object> ORDER = new Comparator<Object>() {
    public int compare(Object a, Object b) {
      Number na = number(a), nb = number(b);
      // Double.compare puts NaN after every other number and -0.0 before 0.0, so every number has
      // a fixed place.
      if (na != null && nb != null) return Double.compare(na.doubleValue(), nb.doubleValue());
      if (na != null) return -1;
      if (nb != null) return 1;
      // Text that looks like a number, such as "10", is not a number here and sorts as text after
      // all numbers.
      String sa = String.valueOf(Convert.o2s(a)), sb = String.valueOf(Convert.o2s(b));
      int c = sa.compareToIgnoreCase(sb);
      // Breaking case-blind ties by case keeps "A" and "a" apart: "b", "a", "A" sort to "A", "a",
      // "b".
      return (c != 0) ? c : sa.compareTo(sb);
    }
  };

  /** The value of a number or of numeric Data, else null (text is never taken as a number). */
  private static Number number(Object o) {
    if (o instanceof Number) return (Number) o;
    if (o instanceof Data) return Convert.o2n(o);
    return null;
  }
}
