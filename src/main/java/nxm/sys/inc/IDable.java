package nxm.sys.inc;

/** A simple, automated enforcement of an ID-string for instances or
 *  for IDs related to a listener interface.
 */
public interface IDable
  {
/** returns the unique ID of the inherited object. */
  public String getID();
  };
