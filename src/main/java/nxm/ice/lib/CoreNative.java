/*
 * CoreNative sends each Core operation to a native library through a handle. The constructor loads
 * the libraries, then allocNative obtains the handle, which CoreFactory does for non-JVM cores.
 * After that setFormats and set configure the core, open runs init, each process runs work or
 * workl, and close runs free. Keys cross the native boundary as "<type>:<key>", and a key the
 * native side rejects falls back to Core's set and get rules.
 */
package nxm.ice.lib;

import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class CoreNative extends Core {

   /**
    * Native core handle from alloc, passed to every native call; 0 means the alloc failed.
    */
   protected long handle;
   protected String config;

   public native long alloc();
   public native int config(long handle, int fmts_index, int fmts);
   public native int setkey(long handle, String key, byte[] bi1, int ni1);
   public native int getkey(long handle, String key, byte[] bo1, int no1);
   public native int  init(long handle);
   public native int  work(long handle, byte[] bi1, int ni1, byte[] bi2, int ni2, byte[] bo1, int no1, byte[] bo2, int no2);
   public native int workl(long handle, long bi1, int ni1, long bo1, int no1);
   public native int  free(long handle);

   /**
    * Becomes true once any instance has loaded the base library, and it never goes back to false.
    */
   public static boolean useNative = false;

   // Loads the native libraries of this base class and of the concrete class
   public CoreNative() {
      useNative |= loadNative("nxm.ice.lib.CoreNative");
      // Each concrete subclass needs its own native library, named after its class.
      loadNative(this.getClass().getName());
   }

   private static boolean loadNative(String name) {
      boolean okay = Shell.loadLibrary(name);
      // A failed load throws, so the method only ever returns true.
      if (!okay) throw new MidasException("Problem with load of native library: "+name);
      return okay;
   }

   // ---------------------------------------------------------------------------------------
   // For Native implementations we need to allocate a "Core" object
   public int setFormats(String src, String dst) {
      // The packed formats go to native config under the FORMATS index and the native result is
      // returned; the fmts field is not updated here.
      return this.config(this.handle, FORMATS, getFormats(src, dst));
   }
   public void allocNative(String config) {
      this.config = config;
      this.handle = alloc();
      if (handle == 0) throw new MidasException("Problem with alloc of native config="+config);
   }

   public void set(String key, Data data) {
      // A Data of type 'A' is sent as type 'S', so key NAME goes down as "S:NAME", with size*bpe
      // bytes of payload.
      char type = (char)data.type;
      if (type == 'A') type = 'S';
      int flag = setkey(handle, type+":"+key, data.buf, data.size*data.bpe);
      if (flag <= 0) super.set(key, data);
   }
   public Data get(String key, byte type) {
      // Values read back are limited to 256 bytes.
      byte[] buf = new byte[256];
      int cnt = getkey(this.handle, ((char)type)+":"+key, buf, buf.length);
      // String results come back as type 'A', zero-padded to a multiple of 8 bytes, so 5 bytes
      // become 8.
      if (type == (byte)'S') {
         type = (byte)'A';
         while (cnt % 8 != 0) buf[cnt++] = 0;
      }
      // A zero count falls back to Core.get, which gives null for "BOGUS" keys and throws for all
      // others.
      return cnt > 0 ? new Data(buf, 0, cnt, type, 1) : super.get(key, type);
   }

   // ---------------------------------------------------------------------------------------
   public int open() {
      return init(handle);
   }

   public int process() {
      // Unused buffer slots go to work as null with a count of 0; the second output is never
      // passed.
      return work(handle, null, 0, null, 0, null, 0, null, 0);
   }
   public int process(byte[] bi1, int ni1) {
      return work(handle, bi1, ni1, null, 0, null, 0, null, 0);
   }
   public int process(byte[] bi1, int ni1, byte[] bo1, int no1) {
      return work(handle, bi1, ni1, null, 0, bo1, no1, null, 0);
   }
   public int process(byte[] bi1, int ni1, byte[] bi2, int ni2, byte[] bo1, int no1) {
      return work(handle, bi1, ni1, bi2, ni2, bo1, no1, null, 0);
   }
   public int process(Data Bi1, int ni1) { return work(handle, Bi1.buf, ni1*Bi1.bpe, null, 0, null, 0, null, 0)/Bi1.bpe; }
   public int process(Data Bi1, int ni1, Data Bo1, int no1) { return work(handle, Bi1.buf, ni1*Bi1.bpe, null, 0, Bo1.buf, no1*Bo1.bpe, null, 0)/Bo1.bpe; }
   public int process(Data Bi1, int ni1, Data Bi2, int ni2, Data Bo1, int no1) { return work(handle, Bi1.buf, ni1*Bi1.bpe, Bi2.buf, ni2*Bi2.bpe, Bo1.buf, no1*Bo1.bpe, null, 0)/Bo1.bpe; }
   /**
    * Takes raw memory addresses rather than arrays and passes them to workl.
    */
   public int process(long bi1, int ni1, long bo1, int no1) { return workl(handle, bi1, ni1, bo1, no1); }

   public int close() {
      return free(handle);
   }

}
