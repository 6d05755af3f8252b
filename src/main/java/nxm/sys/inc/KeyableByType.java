package nxm.sys.inc;

/** Keyable object interface designed to get objects using
 *  intrinsic data types.
 */
public interface KeyableByType extends Keyable
  {
/** Return a {@code byte} value from the object data using the specified key. */
  abstract public byte getB(String key);

/** Return a {@code byte} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public byte getB(String key, byte defaultValue);

/** Return a {@code short} value from the object data using the specified key. */
  abstract public short getI(String key);

/** Return a {@code short} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public short getI(String key, short defaultValue);

/** Return an {@code int} value from the object data using the specified key. */
  abstract public int getL(String key);

/** Return an {@code int} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public int getL(String key, int defaultValue);

/** Return a {@code long} value from the object data using the specified key. */
  abstract public long getX(String key);

/** Return a {@code long} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public long getX(String key, long defaultValue);

/** Return a {@code float} value from the object data using the specified key. */
  abstract public float getF(String key);

/** Return a {@code float} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public float getF(String key, float defaultValue);

/** Return a {@code double} value from the object data using the specified key. */
  abstract public double getD(String key);

/** Return a {@code double} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public double getD(String key, double defaultValue);

/** Return a {@code String} value from the object data using the specified key. */
  abstract public String getS(String key);

/** Return a {@code String} value from the object data using the specified key,
 *  or the default value if it is not found.
 */
  abstract public String getS(String key, String defaultValue);

/** Returns the boolean state of the value for the specified key. */
  abstract public boolean getState(String key);

/** Returns the boolean state of the value for the specified key, or
 *  {@code defaultState} if it can not be determined.
 */
  abstract public boolean getState(String key, boolean defaultState);

/** Returns the boolean state of the value for the specified key, with the
 *  opposite default.
 */
  abstract public boolean getNoState(String key);

/** Returns the boolean state of the value for the specified key, with the
 *  opposite of {@code defaultState} used as the default.
 */
  abstract public boolean getNoState(String key, boolean defaultState);

/** Returns the Object using the specified key. */
  abstract public Object getO(String key);

/** Returns the Object using the specified key, or the {@code defaultValue}
 *  if it is not found.
 */
  abstract public Object getO(String key, Object defaultValue);
  };
