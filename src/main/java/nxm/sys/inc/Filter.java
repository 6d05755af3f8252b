package nxm.sys.inc;

/** This is the main interface to "filter" the objects in a sequence.
 */
public interface Filter
  {
/** For the input object, return {@code true} if the item is acceptable
 *  to the filter, or {@code false} if it is not acceptable.
 */
  public boolean accept(Object obj);
  };
