/*
 * Core is the base processing object whose default methods do no work, and subclasses override
 * them. Each byte-array process overload stores its buffers and byte counts in the shared fields
 * and then calls the no-argument process(), so a subclass only needs to override that one. The
 * Data overloads turn element counts into byte counts and turn the result back into elements. Keys
 * passed to set and get are refused unless they start with "BOGUS". getFormats packs two-character
 * format codes into one byte per port, and the getFormat* methods unpack them.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;

public class Core implements Constants, DataTypes {

   // Formats keyword (index passed to the native config call)
   public static int FORMATS = 1;

   /**
    * Filled in by the process overloads just before process() runs; any slot a call does not pass
    * keeps the value an earlier call left.
    */
   public byte[] bi1, bi2, bo1, bo2;
   public int ni1, ni2, no1, no2;
   /**
    * Packed format word from setFormats: the source code sits in bits 0-7 and the destination code
    * in bits 8-15.
    */
   public int fmts;
   /**
    * Index into CoreFactory.factoryList, set by CoreFactory.getCore; getDataType reads it.
    */
   public int implementation;
   public int func;

   public static Core forName(String cls, Args args) {
      return CoreFactory.getCore(cls, args);
   }
   public void allocNative(String config) {
      System.out.println("Err: Should not be calling allocNative from this implementation");
   }
   public int open() { return 0; }
   public int process() { return 0; }
   public int process(byte[] bi1, int ni1) {
      this.bi1 = bi1; this.ni1 = ni1;
      return process();
   }
   public int process(byte[] bi1, int ni1, byte[] bo1, int no1) {
      this.bi1 = bi1; this.ni1 = ni1; this.bo1 = bo1; this.no1 = no1;
      return process();
   }
   public int process(byte[] bi1, int ni1, byte[] bi2, int ni2, byte[] bo1, int no1) {
      this.bi1 = bi1; this.ni1 = ni1; this.bi2 = bi2; this.ni2 = ni2; this.bo1 = bo1; this.no1 = no1;
      return process();
   }
   /**
    * Counts are scaled by bytes per element, so 100 elements with bpe 4 go down as 400 bytes, and
    * the byte result is divided back with integer truncation.
    */
   public int process(Data Bi1, int ni1) { return process(Bi1.buf, ni1*Bi1.bpe)/Bi1.bpe; }
   public int process(Data Bi1, int ni1, Data Bo1, int no1) { return process(Bi1.buf, ni1*Bi1.bpe, Bo1.buf, no1*Bo1.bpe)/Bo1.bpe; }
   public int process(Data Bi1, int ni1, Data Bi2, int ni2, Data Bo1, int no1) { return process(Bi1.buf, ni1*Bi1.bpe, Bi2.buf, ni2*Bi2.bpe, Bo1.buf, no1*Bo1.bpe)/Bo1.bpe; }
   public int process(long bi1, int ni1, long bo1, int no1) {
      return 0;
   }
   public int close() { return 0; }

   /**
    * Keys that start with "BOGUS" are ignored, "ICE.CONFIG" is only printed, and any other key
    * throws MidasException; CoreNative falls back to this when the native side rejects a key.
    */
   public void set(String key, Data data) {
      if (!key.startsWith("BOGUS")) {
         if (key.equals("ICE.CONFIG"))
            System.out.println("Setting the key="+key+" to "+data);
         else
            throw new MidasException("Problem setting key="+key+" to value="+data);
      }
   }
   public void set(String key, String value) { this.set(key, new Data(value));  }
   public void set(String key, double value) { this.set(key, new Data(value));  }
   public void set(String key, float  value) { this.set(key, new Data(value));  }
   public void set(String key, int    value) { this.set(key, new Data(value));  }
   /**
    * A boolean is stored as the integer 1 or 0, and getState reads it back as a value above zero.
    */
   public void set(String key, boolean value){ this.set(key, new Data(value?1:0)); }
   public void set(String key, float[]   value) { this.set(key, new Data(value));  }
   public void set(String key, int[]     value) { this.set(key, new Data(value));  }
   public void set(String key, short[]   value) { this.set(key, new Data(value));  }
   public void set(String key, byte[]    value) { this.set(key, new Data(value));  }

   /**
    * Returns null only for keys that start with "BOGUS" and throws for every other key.
    */
   public Data get(String key, byte type) {
      Data data = null;
      if (key.startsWith("BOGUS")) return data;
              throw new MidasException("Problem getting key="+key);
   }

   public String  getS(String key) { return this.get(key, (byte)'S').toString(); }
   public double  getD(String key) { return this.get(key, (byte)'D').toD();      }
   public float   getF(String key) { return this.get(key, (byte)'F').toF();      }
   public int     getL(String key) { return this.get(key, (byte)'L').toL();      }
   public boolean getState(String key) { return this.get(key, (byte)'L').toL() > 0; }

   // ----------------------------------------------------------------------------------------------
   public boolean isSet(String list, String name, int mask) {
      // True when the bits Parser.mask returns for name within list overlap the given mask.
      return (mask & Parser.mask(list, name, 0)) != 0;
   }
   public byte getDataType() { return CoreFactory.getDataType(implementation); }

   // ----------------------------------------------------------------------------------------------
   public static int getFormats(String format) {
      // The first character is the type and the second is the precision, so the string needs at
      // least two characters. An unknown precision leaves code 0, the same as 'I', and type 'C'
      // sets bit 0x08, so "CF" gives 6|8 = 14.
      char type = format.charAt(0), prec = format.charAt(1);
      int mask = 0;
      if      (prec == 'I') mask = 0;
      else if (prec == 'B') mask = 1;
      else if (prec == 'N') mask = 2;
      else if (prec == 'P') mask = 3;
      else if (prec == 'L') mask = 4;
      else if (prec == 'X') mask = 5;
      else if (prec == 'F') mask = 6;
      else if (prec == 'D') mask = 7;
      if (type == 'C') mask |= 8;
      return mask;
   }
   public static int getFormats(String src, String dst) {
      // Example: "SI","CF" gives 0 | 14<<8 = 3584.
      return getFormats(src)<<0 | getFormats(dst)<<8;
   }
   public static int getFormats(String src, String dst, String msk) {
      return getFormats(src)<<0 | getFormats(dst)<<8 | getFormats(msk)<<16;
   }

   public int getFormatBits(int formats, int which) {
       // which is 1-based and selects a byte of formats. The 0x08 bit doubles the size, so code 14
       // gives 2*32 = 64 bits.
       int mask = (formats>>(which-1)*8) & 0xff, size = 1;
       if ((mask & 0x08) != 0) { size = 2; mask &= 0x07; }
       if      (mask == 0) size *= 16;  // INT16
       else if (mask == 1) size *= 8;   // BYTE
       else if (mask == 2) size *= 4;   // NIBBLE
       else if (mask == 3) size *= 1;   // BIT
       else if (mask == 4) size *= 32;  // INT32
       else if (mask == 5) size *= 64;  // INT64
       else if (mask == 6) size *= 32;  // FLOAT32
       else if (mask == 7) size *= 64;  // FLOAT64
       return size;
   }
   public int getFormatBytes(int formats, int which) { 
      // Sizes under 8 bits (NIBBLE, BIT) still report one byte.
      int n = getFormatBits(formats, which) >> 3;
      return n <= 0 ? 1 : n;
   }

   public int getFormatBytes(int which) { return getFormatBytes(fmts, which); }
   public int getFormatBits(int which) { return getFormatBits(fmts, which); }

   public int getFormatMode(int formats, int which) {
       int mask = (formats>>(which-1)*8) & 0xff, mode = 1;
       // Mode 2 when the 0x08 type bit is set and 1 otherwise.
       if ((mask & 0x08) != 0) mode = 2;
       return mode;
   }
   public int getFormatMode(int which) { return getFormatMode(fmts, which); }

   // ----------------------------------------------------------------------------------------------
   public int setFormats(String src, String dst) {
      // The result is kept in fmts so the one-argument getFormat* methods can use it.
      this.fmts = getFormats(src, dst);  
      return this.fmts;
   }

}
