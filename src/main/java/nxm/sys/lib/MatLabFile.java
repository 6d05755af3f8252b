package nxm.sys.lib;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes one vector as a MAT-file: a 128-byte text header, then tagged data elements.
 * Complex data sits in the file as a real block followed by an imaginary block, but is served to
 * callers as interleaved real/imaginary pairs from an in-memory buffer.
 */
public class MatLabFile extends DataFile {
  private static final int miINT8 = 1;
  private static final int miUINT8 = 2;
  private static final int miINT16 = 3;
  private static final int miUINT16 = 4;
  private static final int miINT32 = 5;
  private static final int miUINT32 = 6;
  private static final int miSINGLE = 7;
  private static final int miDOUBLE = 9;
  private static final int miINT64 = 12;
  private static final int miUINT64 = 13;
  private static final int miMATRIX = 14;
  private static final int miCOMPRESSED = 15;
  private static final int miUTF8 = 16;
  private static final int miUTF16 = 17;
  private static final int miUTF32 = 18;
  private static final int FHDR = 128;

  protected boolean complex, compress;
  protected long length;
  protected long dataoff, csizeoff;			// data offset and compression size offset
  private byte gbuf[] = null;
  private ZipResource zio = null;

  private String version;

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getClassVersion() {
    return "MATL";
  }

  @Override
  protected void readHeader() {
    ioh.read(hb, 0, FHDR, 0);
    // A MAT-file header starts with the text "MATLAB", so its first four bytes must be "MATL".
    version = Convert.unpackS(hb, 0, 4);
    if (version.equals("MATL")) {
      convertHeader();
    } else {
      throw new MidasException("MatLabFile " + getURL() + " does not have a valid MatLab Header");
    }
  }

  @Override
  protected int writeKeywords() {
    return 0;
  }

  private void convertHeader() {
      String array = fn.getQualifierTable().getS("ARRAY");			// save in case of puke
      String info = Convert.unpackS(hb, 0, 124);
      Tag mt,t;

      // Data elements start right after the 128-byte text header.
      dataoff = 128;
      gbuf = new byte[64];
      int boff = 0;

      // 64 bytes must hold the matrix tag, flags, dimensions and name; the name length is checked
      // against this bound below.
      ioh.read(gbuf, boff, gbuf.length, dataoff);
      mt = new Tag(gbuf, boff);
      boff += mt.hbytes;

      // A compressed element wraps the real matrix; from here on, reads and dataoff go through the
      // ZipResource, starting after the compression tag header.
      if(mt.type == miCOMPRESSED) {
        compress = true;
        dataoff += mt.hbytes;
        io = zio = new ZipResource(ioh, dataoff, 0);
        zio.read(gbuf, 0, gbuf.length, dataoff);
        boff = 0;
        mt = new Tag(gbuf, boff);
        boff += mt.hbytes;
      }

      if(mt.type == miMATRIX) {		// make sure it is a matrix, otherwise puke
        t = new Tag(gbuf, boff);			// after this tag we can see if the matrix is complex, etc.
        boff += t.tbytes;
        // Bit 0x800 of the array flags marks complex data; getClassType sets the same bit when
        // writing.
        complex = (t.getL(0) & 0x800) != 0;

        t = new Tag(gbuf, boff);			// next tag tells us the number of rows, columns, and array size
        boff += t.tbytes;
        int nr = t.getL(0);							// fetch number of rows, columns and array type
        int nc = t.getL(1);
        // Only two dimensions are accepted, and one of them must be 1; for example 1x100 gives
        // length 100.
        if(nr>1 && nc>1 || t.size/getBytes(t.type) != 2)
          throw new MidasException("MatLabFile " + getURL() + " cannot handle multiple dimensioned arrays");
        length = nr == 1 ? nc : nr;			// if row vector, length if number of columns

        t = new Tag(gbuf, boff);
        boff += t.tbytes;
        // The name must fit inside gbuf, or getS would read past it.
        if(t.size < 0 || t.doff + t.size > gbuf.length)
          throw new MidasException("MatLabFile " + getURL() + " has an invalid array name length: " + t.size);
        array = t.getS(t.size);				// next tag is the matlab variable name

        if(boff + 8 > gbuf.length) {		// data element tag lies past gbuf after a long name
          byte tb[] = new byte[8];
          io.read(tb, 0, 8, dataoff+boff);
          mt = new Tag(tb, 0);
        } else {
          mt = new Tag(gbuf, boff);			// data element tag
        }
        boff += mt.hbytes;
      } else {
        // A bare data element holds no dimensions, so the element count is bytes over element
        // size; for example 800 bytes of miDOUBLE gives 100.
        length = mt.size/getBytes(mt.type); // must not be a Matrix, just a vector 
      }

      int len = getBytes(mt.type);										// determine length from tag type

      dataoff += boff;										// start of data

      if(complex) {
        // Rejects unknown types (len -1) and any length where dlen*2 would overflow an int.
        if(len <= 0 || length < 0 || length > Integer.MAX_VALUE/2/len)
          throw new MidasException("MatLabFile " + getURL() + " has an invalid data length: " + length);
        int dlen = (int) length*len; 				// number original data bytes
        byte rdat[] = new byte[dlen];				// new array for REAL data
        byte idat[] = new byte[dlen];				// new array for IMAG data
        byte buf[] = new byte[dlen*2];			// new array for combined REAL/IMAG data

        io.read(rdat, 0, dlen, dataoff);		// read REAL data
        // The imaginary block is a second data element right after the real one; its tag header is
        // skipped. For 100 doubles, dlen is 800 and the imaginary data starts at dataoff+800+8.
        io.read(idat, 0, dlen, dataoff+mt.dbytes+mt.hbytes);	// read IMAG data

        int off=0;
        // Interleave as R0 I0 R1 I1 ..., each part len bytes wide.
        for(int i=0; i<dlen; i+=len) {			// combine REAL and IMAG data
          System.arraycopy(rdat, i, buf, off, len);
          off += len;
          System.arraycopy(idat, i, buf, off, len);
          off += len;
        }
        // Later reads at dataoff are served from buf by a ZipResource; an existing decompressing
        // one is reused.
        if(zio == null) {
          zio = new ZipResource(io, dataoff, 0);
          io = zio;
        }
        zio.setBuffer(buf, dataoff, dlen*2); 		// here's the combined REAL and IMAG data in 'buf[]'
      }
  
      // hb is cleared over 512 bytes before initMain rebuilds the header fields, so it must be at
      // least that long.
      for(int i=0; i<512; i++) hb[i] = 0;	// clear the header buffer  
      initMain();											// init header field.
      // Signed and unsigned types map to the same format code; any other type is rejected.
      switch(mt.type) {
        case miINT8: case miUINT8: setFormatType((byte)'B'); break;	// bytes
        case miINT16: case miUINT16: setFormatType((byte)'I'); break;		// short integers
        case miINT32: case miUINT32: setFormatType((byte)'L'); break;		// longs
        case miSINGLE: setFormatType((byte)'F'); break;				// IEEE single precision
        case miDOUBLE: setFormatType((byte)'D'); break; 			// IEEE double precision

        case miINT64: case miUINT64: setFormatType((byte)'X'); break; 		// long longs
        case miUTF8: setFormatType((byte)'A'); break;				// ascii
        default: throw new MidasException("MatLabFile: Unsupported MatLab data type: " + mt.type);
      }
  
      int ndim = 1 + (complex?1:0);								// determine data dimensionality
      // MAT-files carry no sample rate, so a fixed 1 MHz is assumed, giving an xdelta of 1e-6 s.
      double dt = 1.0E6;										// sample rate Hz 

      if( ndim == 1) {		// x-axis is time mode = scalar (real signal)
        setFormatMode((byte)'S');
      } else if( ndim == 2) { 	// x-axis is time data mode = complex
        setFormatMode((byte)'C');
      } else if( ndim == 3) { 	// x-axis is time data mode = vector
        setFormatMode((byte)'V');
      } else {		// puke on multi-dimensional arrays...
        throw new MidasException("MatLabFile: Unsupported data vertor dimensions: "  + ndim);
      }

      int UnitsType = 1;
      if(dt > 0) setXDelta(1/dt);		// time delta = sample rate
      setXUnits(UnitsType);							// x-axis units is seconds
      setDataStart(dataoff);				// set start offset of native Matlab data
      setDataSize(length*len*ndim);				// ...and its length
      keywords.putMain("ARRAY", array, false);			// retain the Matlab array variable name
      // "Created on: " is 12 characters long, hence idx+12. A match at position 0 is ignored.
      int idx = info.indexOf("Created on: ");	// look for a canonical array array creation date/time...
      if(idx>0)
        keywords.putMain("CREATED", info.substring(idx+12), false);	// ...and save if found
  }

  // constructs and automatically determines type and position based on offset and binary data in buffer 'buf'
  // passed in as a byte buffer 'buf' and an offset 'boff', note: only header sizes of
  // 4 or 8 bytes should be possible -- do your error checking in caller
  private class Tag {
    int type, size, doff, hbytes, dbytes, tbytes;
    byte buf[];

    public Tag(byte b[], int off) {
      buf = b;
      type = Convert.unpackL(buf, off);				// 'type' is announced in first four bytes
      // In the small format the upper 16 bits hold the size and the lower 16 the type; for example
      // 0x00040001 is size 4, type miINT8.
      if((type & 0xffff0000) != 0)  {			// is it a small format tag?
        size = type>>16;						// yes, return length and type
        type &= 0xffff;
        hbytes = 4;								// use 4 byte header size
        // Small-format data pads to 4 bytes (size 3 takes 4) and large-format data to 8 bytes
        // (size 5 takes 8).
        dbytes = (size + 3)&~3;							// data is 4 byte padded
      } else {									// no, it's large format, so
        size = Convert.unpackL(buf, off+4);		// next four bytes announce size
        hbytes = 8;								// use 8 byte header size
        dbytes = (size + 7)&~7;							// data is 8 byte padded
      }
      doff = off + hbytes;
      tbytes = hbytes + dbytes;
    }

    /**
     * index counts 8-byte values from the start of the tag data.
     */
    public long getX(int index) {
      return Convert.unpackX(buf, doff+index*8);
    }

    public int getL(int index) {
      return Convert.unpackL(buf, doff+index*4);
    }

    public String getS(int idx) {
      return Convert.unpackS(buf, doff, idx);
    }

    @Override
    public String toString() {
      return "Tag Type=" + type + " Size=" + size + " hby=" + hbytes + " tby=" + tbytes;
    }
  }

  @Override
  public void writeHeader() {
    // gbuf is also set when a file is read, so a file opened for input never writes a header here.
    // gbuf is kept, because close() reuses its bytes.
    if(gbuf != null) return;			// already wrote header

    gbuf = new byte[512];

    int off = createHeader(gbuf);

    setDataStart(off);
    io.write(gbuf, 0, off, 0);		// write out the header
  }

  /**
   * Fills buf with the text header and matrix tags and returns the file offset of the first data
   * byte.
   */
  public int createHeader(byte[] buf) {
    int at = getArrayType(getFormatType());
    int len = getBytes(at);

    int bs = getBPS();

    int th = (int) getBPE();
    // ds is total data bytes and msize the element count. For complex doubles with 100 elements:
    // BPE 16 gives ds 1600; 1600/8 is 200, halved to 100.
    int ds = th*(int)getSize();
    int msize = ds/len;
    int cmd = -1;

    compress = fn.getQualifierTable().getState("CMP");
    complex = getSPA() == 2;

    if(complex) msize/=2;

    // Do header.

    Date d = new Date();

    SimpleDateFormat ff = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
    Timestamp stamp = new Timestamp(d.getTime());

    String ds2 = ff.format(stamp);
    String os = getOsString();

    String hdr = String.format("MATLAB 5.0 MAT-file, Platform: %s, Created on: %s", os, ds2);
    // Uses the character count as the byte count, so the header text must be single-byte.
    System.arraycopy(hdr.getBytes(), 0, buf, 0, hdr.length());
    // The text field is 124 bytes, padded with spaces.
    for(int i=hdr.length(); i<124; i++) buf[i] = ' ';		// fill with spaces

    // Bytes 126-127 are the endian indicator that readers use to choose byte order; it follows
    // Shell.rep.
    boolean bigend = Shell.rep == 'I';

    buf[124] = 0;						// subsys data offset = 0	
    buf[125] = 1;
    buf[126] = (byte) (bigend ? 'M' : 'I');
    buf[127] = (byte) (bigend ? 'I' : 'M');

    int ioff = 128;
    if(compress) {
      Convert.packL(buf, ioff, miCOMPRESSED); ioff += 4;	// compression tag
      // The compressed size is unknown until all data is written; close() patches this
      // placeholder.
      csizeoff = ioff; // fix csize later
      Convert.packL(buf, ioff, 0x00000000); ioff += 4;
      dataoff = ioff;
      io = zio = new ZipResource(ioh, dataoff, 0);
    }

    Convert.packL(buf, ioff, miMATRIX); ioff += 4;		// matrix tag
    // 48 = flags (16) + dimensions (16) + name (8) + data tag (8); complex data adds an 8-byte
    // imaginary tag, giving 56.
    Convert.packL(buf, ioff, complex ? 2*((ds/2+7)&~7)+56 : ds+48); ioff += 4;	// Compute and save matrix size.
    Convert.packL(buf, ioff, miUINT32); ioff += 4;		// UINT32 flags encoding
    Convert.packL(buf, ioff, 8); ioff += 4;
    Convert.packL(buf, ioff, getClassType(complex, at)); ioff += 4;
    Convert.packL(buf, ioff, 0); ioff += 4;
    Convert.packL(buf, ioff, miINT32); ioff += 4;			// INT32 dimensions encoding
    Convert.packL(buf, ioff, 8); ioff += 4;
    // Dimensions are 1 x msize, a row vector.
    Convert.packL(buf, ioff, 1); ioff += 4;
    Convert.packL(buf, ioff, msize); ioff += 4; // Save number of elements.
    // The name uses a small-format tag written byte by byte: type 1, then size 4, each 16 bits.
    Convert.packL(buf, ioff, (4<<16) | miINT8); ioff += 4;	// miINT8 type, length 4 chars for ARRAY name, small format tag
    Convert.packS(buf, ioff, 4, "data"); ioff += 4;		// array name

    Convert.packL(buf, ioff, at); ioff += 4;			// Data type
    // For complex data this is the size of the real part only, because msize was halved.
    Convert.packL(buf, ioff, len*msize); ioff += 4;		// Data size

    // close() copies the 8 bytes before dataoff as the imaginary tag, so the real and imaginary
    // tags are identical.
    dataoff = ioff;

    if(complex) {
  
      // Complex output is collected interleaved in memory and is split into blocks only in
      // close().
      byte rdat[] = new byte[ds];						// new array for combined REAL/IMAG data
      if(zio == null) {					// only if not already compressing...
        io = zio = new ZipResource(io, dataoff, 0);
      }
      zio.setBuffer(rdat, dataoff, ds); 		// buffer collecting the interleaved REAL and IMAG data
      
    }

    return ioff;
  }

  @Override
  public synchronized void close() {
    // Real block, copied tag, then imaginary block. This must run before the compressed-size patch
    // and super.close().
    if(isOutput && complex) {					// handle complex data outputs
      int len = getBPS();

      int ds = (int)getDataSize()/2;				// number original data bytes
      int pds = (ds+7)&~7;					// each block padded to 8 bytes
      byte rdat[] = new byte[pds];				// new array for REAL data
      byte idat[] = new byte[pds];				// new array for IMAG data
      byte buf[] = zio.getBuffer();
      int off=0;
      for(int i=0; i<ds; i+=len) {			// split REAL and IMAG data
        System.arraycopy(buf, off, rdat, i, len);
        off += len;
        System.arraycopy(buf, off, idat, i, len);
        off += len;
      }
      if(compress) zio.setBuffer(null, 0, 0);	// compressed: write on through the deflating stream
      else io = ioh;
      io.write(rdat, 0, pds, dataoff);		// write REAL data
      io.write(gbuf, (int)dataoff-8, 8, dataoff+pds);	// write IMAG data tag
      io.write(idat, 0, pds, dataoff+pds+8);	// write IMAG data
    }

    if(isOutput && compress) {			// set compressed size before we lose the ZipResource io object
      int csize = (int) (zio.getCompressedOffset()-csizeoff-4);
      Convert.packL(gbuf, (int) csizeoff, csize);
      // Fills in the placeholder written by createHeader while zio still holds the compressed
      // offset.
      ioh.write(gbuf, (int) csizeoff, 4, csizeoff);
    }
    super.close();
  }

  private int getBytes(int t) {
    switch(t) {
      case miINT8: case miUINT8: case miUTF8:	return 1;
      case miINT16: case miUINT16: return 2;
      case miINT32: case miUINT32: case miSINGLE: return 4;
      case miDOUBLE: case miINT64: case miUINT64: return 8;
    }
    System.out.printf("Unhandled Data Type!\n");
    // Callers must check for -1; unlisted types print a warning and return it.
    return -1;
  }

  public String getOsString() {
    String os = System.getProperty("os.name").toLowerCase();
    // Any architecture name without "64" counts as 32-bit.
    boolean is32 = System.getProperty("os.arch").indexOf("64") < 0;		// is this a 32 bit system ?

    if (os.contains("linux")) {
      return is32 ? "GLNX86" : "GLNXA64";											// 32bit/64bit Linux
    } else if (os.contains("win")) {
      return is32 ? "PCWIN" : "PCWIN64";											// 32bit/64bit Windows
    } else if (os.contains("mac")) {
      return "MACI";																		// Mac
    } else {
      return is32 ? "GLNX86" : "GLNXA64";											// everything else Linux
    }
  }

  /**
   * Class codes go into the array flags; complex adds 0x800 (for example double 6 becomes 2054).
   * Types not listed, including single, are labelled as double.
   */
  private int getClassType(boolean cmplx, int atype) {
    switch(atype) {
      case miINT8: return cmplx ? 2056 : 8;
      case miINT16: return cmplx ? 2058 : 10;
      case miINT32: return cmplx ? 2060 : 12;
      case miINT64: return cmplx ? 2062 : 14;
      case miDOUBLE: return cmplx ? 2054 : 6;
    }
    return cmplx ? 2054 : 6;
  }

  public int getArrayType(byte ft) {
    switch(ft) {
      case 'A':		return miUTF8;
      case 'B':		return miINT8;
      case 'D':		return miDOUBLE;
      case 'F':		return miSINGLE;
      case 'I':		return miINT16;
      case 'L':		return miINT32;
      case 'X':		return miINT64;
    }
    // Format types without a MAT equivalent give -1, which getBytes also returns -1 for.
    return -1;
  }
}
