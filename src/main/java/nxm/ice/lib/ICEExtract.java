/*
 * ICEExtract is an InputStream that serves part of a data file as one stand-alone file. open sizes
 * an output header dfo to whole 512-byte blocks of the range x1..x2 and seeks the input to the
 * first kept element. read then moves pos_cur through three regions in order: the 512-byte header
 * from dfo.hb, the data read from dfi, then the keyword bytes as an extended header ending at
 * pos_end. toFile copies the stream to a local file.
 */
package nxm.ice.lib;

import java.io.FileOutputStream;
import java.io.InputStream;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Shell;

public class ICEExtract extends InputStream {

   /**
    * Copy chunk for toFile: 65536 bytes.
    */
   static int XFER = 0x10000;

   DataFile dfi, dfo;
   Keywords kw;
   /**
    * Byte positions in the produced stream: current read point, data start, keyword start and end.
    */
   long pos_cur, pos_dat, pos_ext, pos_end;

   public ICEExtract() {
      pos_cur = pos_ext = pos_end = 0; pos_dat = 512;
   }
   public ICEExtract(Object obj, String key, double x1, double x2) {
      pos_cur = pos_ext = pos_end = 0; pos_dat = 512;
      open(obj, key, x1, x2);
   }

   public boolean open(Object obj, String key, double x1, double x2) {
      dfi = new DataFile(obj, key);
      // Returns false when the input cannot be opened, leaving the positions unchanged.
      if (!dfi.open(1)) return false;
      double deltax = dfi.getXDelta();
      double bpe    = dfi.getBPE();
      // Make the data size a multiple of 512 bytes
      double delta  = Math.round(512.0 / bpe);
      // x1 is rounded down to the start of a block, counted in elements.
      double offset = Math.floor(x1/deltax/delta) * delta;
      // Only whole blocks from x1 up to x2 are kept. Example: x1 0, x2 1000, deltax 1, delta 64
      // gives floor(15.625)*64 = 960 elements, which is 7680 bytes.
      double pdx    = Math.floor(x2/deltax/delta) * delta;
      dfo = new DataFile(obj, "NULL", dfi, 0);
      dfo.setPacket("NONE");        // Remove packet stuff
      dfo.setDetached(0);           // Header and data in one stream

      // The data follows the 512-byte header directly.
      dfo.setDataStart(pos_dat);
      dfo.setDataSize((pdx-offset)*bpe);
      dfo.setXStart(dfi.getXStart() + offset*deltax);
      // Moves the input to the first kept element so that reads from the data region start there.
      dfi.seek(offset);

      pos_ext = pos_dat + (long)dfo.getDataSize();
      kw = dfo.getKeywordsObject();

      // The keyword start is given in 512-byte blocks: 7680 data bytes put pos_ext at 8192, which
      // is block 16.
      dfo.setExtStart((int)(pos_ext/512));
      dfo.setExtSize(kw.size);
      pos_end = pos_ext + kw.size;
      return true;
    }

   // --- InputStream required overrides
   public int available() { return (int)Math.min(pos_end-pos_cur, 1048576L); }
   public void close() {}
   public int read() {
      byte[] buf = new byte[1];
      int n = read(buf, 0, 1);
      // Returns -1 when nothing was read, otherwise the byte masked to 0..255.
      return n > 0 ? buf[0] & 0xff : -1;
   }
   public int read(byte[] buf) { return read(buf, 0, buf.length); }
   public int read(byte[] buf, int offset, int count) {
      // cur keeps the starting offset, so the return value is the number of bytes copied, which is
      // 0 at the end of the stream.
      int cur = offset;
      if (pos_cur < pos_dat && count > 0) {
         int ncp = (int)Math.min(count, pos_dat - pos_cur);
         System.arraycopy(dfo.hb, (int)pos_cur, buf, offset, ncp);
         offset += ncp;
         pos_cur += ncp;
         count -= ncp;
      }
      if (pos_cur < pos_ext && count > 0) {
         int ncp = (int)Math.min(count, pos_ext - pos_cur);
         // dfi may return fewer bytes than asked; pos_cur then stays inside the data region and
         // the keyword block is not reached in this call.
         int ner = dfi.read(buf, offset, ncp);
         offset += ner;
         pos_cur += ner;
         count -= ner;
      }
      if (pos_cur >= pos_ext && pos_cur < pos_end && count > 0) {
         int ncp = (int)Math.min(count, pos_end - pos_cur);
         // kw.buf is indexed from pos_ext, since the keywords follow the data.
         System.arraycopy(kw.buf, (int)(pos_cur - pos_ext), buf, offset, ncp);
         offset += ncp;
         pos_cur += ncp;
         count -= ncp;
      }
      return offset - cur;
   }
   /**
    * Only advances pos_cur and reports all nbr bytes as skipped.
    */
   public long skip(long nbr) { pos_cur += nbr; return nbr; }

   // --- static methods for easy initialization of an ICEExtract stream
   public static InputStream asInputStream(Object obj, String key, double x1, double x2) {
      ICEExtract iis = new ICEExtract();
      // Returns null when the file cannot be opened.
      return iis.open(obj, key, x1, x2) ? iis : null;
   }

   public static int toFile(String key, double x1, double x2, String fname) {
      Object cntx = Shell.getMidasContext();
      return toFile(cntx, key, x1, x2, fname);
   }
   public static int toFile(Object cntx, String key, double x1, double x2, String fname) {
      try {
         InputStream is = ICEExtract.asInputStream(cntx, key, x1, x2);
         FileOutputStream os = new FileOutputStream(fname);
         byte[] buffer = new byte[XFER];
         int count = -1;
         do {
            // The loop ends when read returns 0, which happens once pos_cur reaches pos_end.
            count = is.read(buffer, 0, XFER);
            if (count > 0) os.write(buffer, 0, count);
         } while (count > 0);
         os.close(); is.close();
         return 0;
      } catch (Exception e) {
          System.out.println("Problem in ICEExtract.toFile: "+e);
          return -1;
      }
   }


}
