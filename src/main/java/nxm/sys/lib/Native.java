/*
 * Declares the native routines and the switches that decide which groups of them may be used.
 * initUse sets canUse from the privilege check, the NONATIVE property and whether the library
 * loads. It then records in useable the groups the loaded library supports. setUse narrows a
 * requested mask to useable and derives one flag per group, each of which also needs canUse.
 */
package nxm.sys.lib;

import nxm.sys.inc.InternalUseOnly;

@InternalUseOnly("Access to native code can crash the JVM if used incorrectly and may not always be available and can have platform specific behavior")
public class Native {
  static final int ROUND_DOWN      = 1;
  static final int ROUND_CEILING   = 2;
  static final int ROUND_FLOOR     = 3;
  static final int ROUND_HALF_UP   = 4;
  static final int ROUND_HALF_EVEN = 6;
  static final int ROUND_UNNECESSARY= 7;
  static final int ROUND_ROUND     = -1;

  static final double DMAX  = Double.MAX_VALUE;
  static final float  FMAX  = Float.MAX_VALUE;
  static final long   XMAX  = Long.MAX_VALUE;
  static final int    LMAX  = Integer.MAX_VALUE;
  static final short  IMAX  = Short.MAX_VALUE;
  static final byte   BMAX  = Byte.MAX_VALUE;
  static final byte   NMAX  = (byte)7;
  static final byte   IEEE  = (byte)'I'; // IEEE big-endian (Sun, Mac PPC, HP)
  static final byte   EEEI  = (byte)'E'; // IEEE little-endian (Intel PCP/Linux)
  static final byte   VAX   = (byte)'V'; // VAX (DeAlpha little-endian)

  public static final String useList = "IO,Math,Cast,CastX,Convert,Cuda,Other";
  /**
   * One bit per group, given in the same order as the names in useList, so the masks built from
   * those names and these constants line up.
   */
  public static final int 
    IO                             = 1,
    MATH                           = 2,
    CAST                           = 4,
    CASTX                          = 8,
    CONV                          = 16,
    CUDA                          = 32,
    OTHER                         = 64;

  /**
   * Master switch: while it is false every use flag is false, whatever mask was selected.
   */
  public static boolean canUse = false;
  public static boolean useIO = false,
                        useMath = false,
                        useCast = false,
                        useCastX = false,
                        useConvert = false,
                        useCuda = false,
                        useOther = false;

  /**
   * use is the selected mask and, since setUse ANDs it with useable, never holds a group the
   * library lacks. useable is filled by initUse.
   */
  private static int use,
                     useable;

  /**
   * The current mask is reapplied so the flags follow the new canUse. Because use itself is kept,
   * switching canUse back on restores the groups chosen before.
   */
  public static void setCanUse(boolean b) { Native.canUse = b; setUse(use); }

  public static void setUse(String list) {
    // The current mask is passed with the list, so initUse's "-CUDA" works on the mask that "ALL"
    // has just set.
    setUse(Parser.mask(useList, list, use));
  }
  public static void setUse(int mask) {
    // A group that isn't useable is dropped. For example, with useable = IO|MATH|CONV|OTHER (83),
    // a request of CAST|IO (5) gives use = 5 & 83 = IO (1).
    use = mask & useable;
    useIO      = canUse && (use & IO)      != 0;
    useMath    = canUse && (use & MATH)    != 0;
    useCast    = canUse && (use & CAST)    != 0;
    useCastX   = canUse && (use & CASTX)   != 0;
    useConvert = canUse && (use & CONV)   != 0;
    useCuda    = canUse && (use & CUDA)    != 0;
    useOther   = canUse && (use & OTHER)   != 0;
  }

  public static String getUse() {
    return Parser.mask2s(useList, use);
  }

  public static String getUseable() {
    return Parser.mask2s(useList, useable);
  }

  public static void initUse() {

    canUse = Shell.getPriv(16);
    // The property can only turn native use off; it cannot grant it without the privilege.
    if (canUse) {// look for an environment property override
      String nxtnonative = Shell.getProperty("NONATIVE");
      canUse = nxtnonative == null || StringUtil.isFalse(nxtnonative);
    }
    // The && short-circuits, so the library is loaded only when native use is still allowed.
    canUse = canUse && Shell.loadLibrary("sys", "lib", "Native");

    // Cleared first so that a repeated call does not keep groups found before.
    useable = 0;
    if (canUse) {
      useable |= IO|MATH|CONV|OTHER;
      // CAST is marked usable only when castInit, given these ten arrays, returns 1.
      int rtn = castInit(
              new float[10], new double[11], new byte[12],
              new short[13], new     int[14], new  float[20],
              new double[21], new byte[22], new short[23], new     int[24]);
      if (rtn == 1) useable |= CAST;

      // The CUDA probe runs only after the library has loaded, like the cast probe.
      rtn = cudaInit();
      if (rtn == 1) useable |= CUDA;
    }
    setUse("ALL");
    // Every usable group is selected, then CUDA is removed, so CUDA stays off by default even when
    // the library supports it.
    setUse("-CUDA");
  }

  public static native double[] castD(byte[] src);
  public static native float[] castF(byte[] src);
  public static native   int[] castL(byte[] src);
  public static native short[] castI(byte[] src);
  public static native byte[] uncastD(Object src);
  public static native byte[] uncastF(Object src);
  public static native byte[] uncastL(Object src);
  public static native byte[] uncastI(Object src);

  private static native int castInit(
          Object f, Object d, Object b, Object i, Object l,
          Object fe, Object de, Object be, Object ie, Object le);

  private static native int cudaInit();

  static native int type(Object src, int sIndx, byte sType, Object dst, int dIndx, byte dType, int num, int mode, boolean need);
  static native int rep(long addr, int n, byte dtype, int size, byte rep, byte ary);
  static native int repsoi(long addr, int n, byte dtype, int size, byte rep, byte ary, int rows, int cols);
  @Deprecated // use Native.type
  public static int cast(Object src, int sIndx, byte sType, Object dst, int dIndx, byte dType, int end) {
    // The end argument is passed as the count, with mode -1 and need set to true.
    return type(src, sIndx, sType, dst, dIndx, dType, end, -1, true);
  }
  public static native void dumpClass(Object obj, int opt);
  public static native long getAddress(Object array, int ebytes);
  
  // diagnostic java array to segmented primary direct buffer
  public static native void dbf(Object dbf, int segment, int esize);
  public static native float sqrtf(float value);
  public static native float logf(float value);
/*memory*/
  public static native void copy (Object src, Object dst, int bytes);
  public static native long alloc(long size);
  public static native int free(long addr);
/*IO*/
  public static native void p2ja(long addr, int bType, Object dst, int iStart, int n);
  public static native void ja2p(Object src, int iStart, long addr, int bType, int n);

  public static native void p2p(long addrIn, int iStart, long addrOut, int bType, int n);
  public static native void p2ps(long addrIn, int iStart, int iPitch, long addrOut, int oPitch, int bType, int rows, int cols);

  public static native int fopen(String name, int mode);
  public static native long fseek(int handle, long offset);
  public static native int fread(int handle, long addr, int nBytes, int n);
  public static native int fwrite(int handle, long addr, int nBytes, int n);
  public static native int freadb(int handle, Object dst, int iStart, int length);
  public static native int fwriteb(int handle, Object src, int iStart, int length);
  public static native void fclose(int handle);

  public static native int chdir(String dir);

  public static native int statfs(String path, Object ary); 
  public static native int top(int pid, Object ary, int bytes, int nMs); 
  public static native int jstr2fstr(String jstr, long addr, int len);
}
