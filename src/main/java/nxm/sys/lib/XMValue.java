package nxm.sys.lib;

/**
 * A value of one of the X-Midas value types: empty, a string, a number or a vector of numbers,
 * a list of values, a keyed list or a table. The value itself is held by a {@link Backend}
 * (see XMValueJava); this class hands each call on to it.
 * <p>
 * Format types: ' ' empty, 'A' string, 'B', 'I', 'L', 'X', 'F', 'D' numeric (byte, short, int,
 * long, float, double), 'O' packed bytes, 'C' list, 'K' keyed list, 'H' table.
 */
public class XMValue {

  /** The holder of a value, e.g. XMValueJava. Indexes of elements start at 1. */
  public interface Backend {
    /** The format type (see {@link XMValue}). */
    public char getFormatType();

    /** The number of elements, 0 when empty. */
    public int size();

    /** True for a single value, false for a vector or collection. */
    public boolean isScalar();

    /** Element i (from 1) as a value of its own. */
    public XMValue get(int i);

    /** Pair i (from 1) of a keyed list. */
    public KVPair getPair(int i);

    /** A copy that is marked as a vector. */
    public XMValue vectorize();

    /**
     * Every conversion below is done by the backend alone. This class adds no checking or
     * rounding.
     */
    public String toA();

    public byte toB();

    public short toI();

    public int toL();

    public long toX();

    public float toF();

    public double toD();
  }

  /** A key and its value, one element of a keyed list or table. */
  public static class KVPair {
    private final String key;
    private final XMValue value;

    public KVPair(String key, XMValue value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public XMValue getValue() {
      return value;
    }
  }

  private final Backend backend;

  /** Creates a value held by the given backend. */
  public XMValue(Backend backend) {
    // The backend is not checked here. Every method hands on to it, so a null backend fails at its
    // first call.
    this.backend = backend;
  }

  /** True for the numeric format types B, I, L, X, F and D. */
  public static boolean isNumericType(char type) {
    // The empty type ' ', 'A', 'O' and the collection types C, K and H are not numeric.
    return "BILXFD".indexOf(type) >= 0;
  }

  public Backend getBackend() {
    return backend;
  }

  public char getFormatType() {
    return backend.getFormatType();
  }

  /** The number of elements, 0 when empty. */
  public int getSize() {
    return backend.size();
  }

  /** Element i, counted from 1 as the backend does. */
  public XMValue get(int i) {
    // No shift is made here; i goes to the backend as given, counted from 1.
    return backend.get(i);
  }

  public String toA() {
    return backend.toA();
  }

  public byte toB() {
    return backend.toB();
  }

  public short toI() {
    return backend.toI();
  }

  public int toL() {
    return backend.toL();
  }

  public long toX() {
    return backend.toX();
  }

  public float toF() {
    return backend.toF();
  }

  public double toD() {
    return backend.toD();
  }
}
