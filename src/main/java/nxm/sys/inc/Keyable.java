package nxm.sys.inc;

/**
 * Defines required methods for using String for a key in a hashed list.
 */
public interface Keyable
  {
  /**
   * setKey returns an Object, which is presumably the value it replaced; getKeys lists the current
   * keys.
   */
  abstract public Object getKey(String key);
  abstract public Object setKey(String key, Object value);
  abstract public String[] getKeys();
  };
