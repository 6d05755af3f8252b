package nxm.sys.inc;

/** Implement this to allow the container to access objects by index.
 */
public interface Indexable
  {
  /**
   * Valid indices run from 0 to getSize() - 1.
   */
  public Object getIndex(int index);
  public void setIndex(int index, Object obj);
  public int getSize();
  };
