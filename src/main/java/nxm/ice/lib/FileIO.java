/*
 * FileIO offers static entry points into a native file I/O library: open, seek, read and write
 * through an int handle, using either raw addresses or Java arrays, plus buffer allocation. The
 * class initializer loads the library only when Shell.getPriv(16) is true.
 */
package nxm.ice.lib;

import nxm.sys.lib.Shell;

public class FileIO {

   private static boolean useEX = initUse();
   public  static boolean initUse() {
      // && short-circuits, so the library is not even loaded without the privilege.
      return Shell.getPriv(16) && Shell.loadLibrary("ice","lib","FileIO");
   }

   public native static int fopen(String name, int flag, int mode);
   public native static long fseek(int handle, long offset);
   public native static int fread(int handle, long bo1, int ni1, int nbo);
   public native static int fwrite(int handle, long bi1, int ni1, int nbi);
   public native static int freadb(int handle, Object bo1, int ni1, int nbo);
   public native static int fwriteb(int handle, Object bi1, int ni1, int nbi);
   public native static void fclose(int handle);
   /**
    * Opens with mode 0.
    */
   public static int fopen(String name, int flag) { return fopen(name, flag, 0); }
   public native static byte[] allocBufferN(byte[] buf, int size);
   public native static int freeBufferN(byte[] buf);

   public static byte[] allocBuffer(int size) {
      // The array is made 64 + 4096 bytes larger than asked, so size 1000 gives a 5160-byte array,
      // and both the array and size go to allocBufferN.
      int offset = 64, page = 0x1<<12, xtra = offset + page;
      byte[] buf = new byte[size+xtra];
      return allocBufferN(buf, size);
   }
   public static void freeBuffer(byte[] buf) {
      freeBufferN(buf);
   }


}
