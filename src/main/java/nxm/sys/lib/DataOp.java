/*
 * Static helpers over Data buffers: zeroing, filling and copying work on the raw bytes of data.buf
 * starting at data.boff, while the named math wrappers each pass a fixed opcode into one of four
 * run overloads. Each run call looks up its Operator once per opcode in the shared ops cache. It
 * converts every operand to arrays of the output's type through a vcast helper, lets the operator
 * process them, and then passes the same arrays to the matching unvcast helper. A count and a
 * layout code of -1 tell run to derive both from the Data objects. FFT, Dbf and window lookup
 * delegate to the libm classes; the window lookup falls back to reading a data file when
 * Window.get returns null.
 */
package nxm.sys.lib;

import java.util.Arrays;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.libm.Dbf;
import nxm.sys.libm.Fft;
import nxm.sys.libm.OpId;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;
import nxm.sys.libm.Window;

/**
 * The interfaces supply the unqualified constants used below, such as LN2DB and LN2LOG.
 */
public class DataOp implements OpId,Constants,DataTypes
{
 public static final int S = 1;		// code for scalar value
 public static final int C = 2;
 public static final int V = 3;		// code for vector value
 /**
  * G is 10, which still fits in one 4-bit field, so it packs into the codes below without spilling
  * into the next position.
  */
 public static final int G = 10;

 /**
  * Pair codes hold the first letter's value in bits 0-3 and the second letter's in bits 4-7, the
  * same layout the one-input run builds from idata.spa and odata.spa. For example CS is 2 + (1<<4)
  * = 18.
  */
 public static final int SS = (S<<4) + S;
 public static final int CS = (S<<4) + C;
 public static final int SC = (C<<4) + S;
 public static final int CC = (C<<4) + C;
 public static final int CG = (G<<4) + C;
 public static final int VS = (S<<4) + V;
 public static final int VV = (V<<4) + V;

 /**
  * Three-letter codes add a third field in bits 8-11, matching the two-input run layout idata1.spa
  * | idata2.spa<<4 | odata.spa<<8. For example CSC is 2 + 16 + 512 = 530.
  */
 public static final int SSS = (S<<8) + (S<<4) + S;
 public static final int CSC = (C<<8) + (S<<4) + C;
 public static final int SCC = (C<<8) + (C<<4) + S;
 public static final int CCC = (C<<8) + (C<<4) + C;
 public static final int CGC = (C<<8) + (G<<4) + C;
 public static final int GCC = (G<<8) + (C<<4) + C;
 public static final int VSV = (V<<8) + (S<<4) + V;
 public static final int VVV = (V<<8) + (V<<4) + V;
 public static final int CCS = (S<<8) + (C<<4) + C;
 public static final int VVS = (S<<8) + (V<<4) + V;
 public static final int SSC = (C<<8) + (S<<4) + S;
 public static final int CSS = (S<<8) + (S<<4) + C;

 /**
  * Four-letter codes extend the same scheme to bits 12-15.
  */
 public static final int SSSV = (V<<12) + (S<<8) + (S<<4) + S;
 public static final int VSSS = (S<<12) + (S<<8) + (S<<4) + V;


// window names
 public static String windowList = Window.nameList;

 /**
  * Operators are created lazily, one slot per opcode, and are then shared by every later run call.
  * An opcode of 69 or more throws ArrayIndexOutOfBoundsException at the lookup.
  */
 private static Operator[] ops = new Operator[69];


 /**
  * Synchronized on the DataOp class, so concurrent fft calls run one at a time. i0 is passed to
  * Fft.process as given, without data.boff added.
  */
 public static synchronized  void fft(Data data, int i0, int n)
  { Fft.process(data.buf, i0, n); }


 /**
  * Unlike fft, this method is not synchronized. Like fft, it passes i0 to Dbf.process without
  * adding data.boff.
  */
 public static void dbf(Data data, int i0, int n)
  { Dbf.process(data.buf, i0, n); }


 public static Data getWindow(String wname, int n, double f,Midas m)
 {
  // A null result from Window.get is what selects the file path below. That path does not use n or
  // f.
  float[] w = Window.get(wname,n,f);
  Data data;
  if(w != null) data = new Data(w);
  else
  {
   DataFile ds = new DataFile();
   ds.init(m, wname,"1000","SF",0);
   ds.open();
   // The buffer is sized from ds.getSize() cast to int, so a single read fills it with the file's
   // contents before the DataFile is closed.
   data = ds.getDataBuffer((int)ds.getSize());
   ds.read(data);
   ds.close();
  }
  return data;
 }


 /**
  * i0 and n count elements of bpe bytes each, measured from data.boff. With bpe 8, i0 2 and n 3,
  * bytes boff+16 through boff+39 are cleared, because the end index of Arrays.fill is exclusive.
  */
 public static void zero(Data data, int i0, int n)
 {
  int bpe = data.bpe;
  int j = data.boff + i0*bpe;
  Arrays.fill(data.buf, j, j + n*bpe, (byte)0);
 }

 public static void fill(Data data, int j0, double v, int n)
 {
  // A zero value takes the byte-clearing path for any data type, including types the switch below
  // does not handle.
  if(n < 1) return;
  if(v == 0) { zero(data, j0, n); return; }
  byte[] buf = data.buf;
  int bpe = data.bpe;
  int j,k1,i,m;

  // Only types 'D', 'F' and 'L' are filled with a nonzero value. Any other type returns and leaves
  // the buffer unchanged.
  switch(data.type)
  {
   case 'D':
    // The start offset is scaled by bpe, as in zero, so complex elements are stepped over
    // whole.
    j = data.boff + j0*bpe;  Convert.packD(buf, j, v);  break;
   case 'F':
    j = data.boff + j0*bpe;  Convert.packF(buf, j, (float)v);  break;
   // The (int) cast truncates toward zero, so a fill value of 2.9 is stored as 2.
   case 'L':
    j = data.boff + j0*bpe;  Convert.packL(buf, j, (int)v);  break;
   default:  return;
  }
// here, buf[j..j+bps] contains current value; it is repeated into every scalar of the n elements
  int bps = Data.getBPS(data.type);
  // Bytes are copied forward one at a time from the first packed scalar, with m%bps cycling
  // through its bytes. For type 'F' with bps 4, bpe 8 and n 2, bytes j+4 through j+15 repeat the
  // pattern of j..j+3, giving four copies of v.
  for(i=j+bps, m=0, k1=j+n*bpe; i<k1; i++,m++) buf[i] = buf[j+(m%bps)];
 }


 public static void copy(Data idata, Data odata)
 {
  // This is a raw byte copy of all idata.size elements with no type conversion. odata needs
  // idata.size*idata.bpe bytes after its boff, or System.arraycopy throws
  // IndexOutOfBoundsException.
  System.arraycopy(idata.buf, idata.boff, odata.buf, odata.boff, idata.size*idata.bpe);
 }


 public static void copy(Data idata, int i0, Data odata, int j0, int n)
 {
  // The input offset, the output offset j0 and the count are all scaled by idata.bpe. odata.bpe is
  // never read, so the result is only meaningful when both buffers use the same element size.
  System.arraycopy(idata.buf, idata.boff+i0*idata.bpe, odata.buf,
   odata.boff+j0*idata.bpe, n*idata.bpe);
 }


 /**
  * Copies ny rows of nx bytes each. i0, j0, nx and the strides acrossi and acrosso are byte counts
  * added to boff without any bpe scaling.
  */
 public static void copy(Data idata, int i0, int acrossi,
  Data odata, int j0, int acrosso, int nx, int ny)
 {
  int i = i0 + idata.boff;
  int j = j0 + odata.boff;
  int ir,ic;

  // Rows of 16 bytes or more use System.arraycopy and shorter rows use a plain byte loop. For
  // non-overlapping buffers both write the same bytes to odata.
  if(nx >= 16) for(ir=0; ir<ny; ir++)
  {
   System.arraycopy(idata.buf, i, odata.buf, j, nx);
   i += acrossi;
   j += acrosso;
  }
  else for(ir=0; ir<ny; ir++)
  {
   for(ic=0; ic<nx; ic++) odata.buf[j++] = idata.buf[i++];
   // The inner loop has already moved i and j forward by nx, so only the rest of each stride is
   // added. With nx 4 and acrossi 10, successive rows are read 10 bytes apart.
   i += (acrossi - nx);
   j += (acrosso - nx);
  }
 }


 /**
  * Each wrapper family is tied to one opcode. When n or nap is omitted it is passed as -1, and run
  * replaces it with a value derived from the Data arguments.
  */
 public static void noop(Data idata, Data odata)
  { run(1, idata, odata, -1, -1); }

 public static void noop(Data idata, Data odata, int n)
  { run(1, idata, odata, n, -1); }

 public static void noop(Data idata, Data odata, int n, int nap)
  { run(1, idata, odata, n, nap); }

 /**
  * d reaches the operator as the p1 argument of op.process, through the one-input run that takes
  * an extra double.
  */
 public static void scale(Data idata, Data odata, double d)
  { run(3, idata, odata, -1, -1, d); }

 public static void scale(Data idata, Data odata, int n, double d)
  { run(3, idata, odata, n, -1, d); }

 public static void scale(Data idata, Data odata, int n, int nap, double d)
  { run(3, idata, odata, n, nap, d); }


 /**
  * sum goes through the one-input run, so its default nap packs only idata.spa and odata.spa.
  */
 public static void sum(Data idata, Data odata)
  { run(8, idata, odata, -1, -1); }

 public static void sum(Data idata, Data odata, int n)
  { run(8, idata, odata, n, -1); }

 public static void sum(Data idata, Data odata, int n, int nap)
  { run(8, idata, odata, n, nap); }


 /**
  * Two-input wrappers use the three-operand run: idata1 supplies the default count and bits 0-3 of
  * nap, and idata2 supplies bits 4-7.
  */
 public static void add(Data idata1, Data idata2, Data odata)
  { run(4, idata1, idata2, odata, -1, -1); }

 public static void add(Data idata1, Data idata2, Data odata, int n)
  { run(4, idata1, idata2, odata, n, -1); }

 public static void add(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(4, idata1, idata2, odata, n, nap); }


 public static void sub(Data idata1, Data idata2, Data odata)
  { run(5, idata1, idata2, odata, -1, -1); }

 public static void sub(Data idata1, Data idata2, Data odata, int n)
  { run(5, idata1, idata2, odata, n, -1); }

 public static void sub(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(5, idata1, idata2, odata, n, nap); }


 public static void mul(Data idata1, Data idata2, Data odata)
  { run(6, idata1, idata2, odata, -1, -1); }

 public static void mul(Data idata1, Data idata2, Data odata, int n)
  { run(6, idata1, idata2, odata, n, -1); }

 public static void mul(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(6, idata1, idata2, odata, n, nap); }


 public static void div(Data idata1, Data idata2, Data odata)
  { run(7, idata1, idata2, odata, -1, -1); }

 public static void div(Data idata1, Data idata2, Data odata, int n)
  { run(7, idata1, idata2, odata, n, -1); }

 public static void div(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(7, idata1, idata2, odata, n, nap); }


 public static void pow(Data idata1, Data idata2, Data odata)
  { run(9, idata1, idata2, odata, -1, -1); }

 public static void pow(Data idata1, Data idata2, Data odata, int n)
  { run(9, idata1, idata2, odata, n, -1); }

 public static void pow(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(9, idata1, idata2, odata, n, nap); }


 public static void min(Data idata1, Data idata2, Data odata)
  { run(10, idata1, idata2, odata, -1, -1); }

 public static void min(Data idata1, Data idata2, Data odata, int n)
  { run(10, idata1, idata2, odata, n, -1); }

 public static void min(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(10, idata1, idata2, odata, n, nap); }


 public static void max(Data idata1, Data idata2, Data odata)
  { run(12, idata1, idata2, odata, -1, -1); }

 public static void max(Data idata1, Data idata2, Data odata, int n)
  { run(12, idata1, idata2, odata, n, -1); }

 public static void max(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(12, idata1, idata2, odata, n, nap); }


 public static void mux(Data idata1, Data idata2, Data odata)
  { run(15, idata1, idata2, odata, -1, -1); }

 public static void mux(Data idata1, Data idata2, Data odata, int n)
  { run(15, idata1, idata2, odata, n, -1); }

 public static void mux(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(15, idata1, idata2, odata, n, nap); }


 public static void demux(Data idata1, Data idata2, Data odata)
  { run(17, idata1, idata2, odata, -1, -1); }

 public static void demux(Data idata1, Data idata2, Data odata, int n)
  { run(17, idata1, idata2, odata, n, -1); }

 public static void demux(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(17, idata1, idata2, odata, n, nap); }


 public static void mod(Data idata1, Data idata2, Data odata)
  { run(23, idata1, idata2, odata, -1, -1); }

 public static void mod(Data idata1, Data idata2, Data odata, int n)
  { run(23, idata1, idata2, odata, n, -1); }

 public static void mod(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(23, idata1, idata2, odata, n, nap); }


 public static void dot(Data idata1, Data idata2, Data odata)
  { run(28, idata1, idata2, odata, -1, -1); }

 public static void dot(Data idata1, Data idata2, Data odata, int n)
  { run(28, idata1, idata2, odata, n, -1); }

 public static void dot(Data idata1, Data idata2, Data odata, int n, int nap)
  { run(28, idata1, idata2, odata, n, nap); }


 public static void round(Data idata, Data odata)
  { run(29, idata, odata, -1, -1); }

 public static void round(Data idata, Data odata, int n)
  { run(29, idata, odata, n, -1); }

 public static void round(Data idata, Data odata, int n, int nap)
  { run(29, idata, odata, n, nap); }

 public static void fix(Data idata, Data odata)
  { run(32, idata, odata, -1, -1); }

 public static void fix(Data idata, Data odata, int n)
  { run(32, idata, odata, n, -1); }

 public static void fix(Data idata, Data odata, int n, int nap)
  { run(32, idata, odata, n, nap); }

 public static void mag(Data idata, Data odata)
  { run(33, idata, odata, -1, -1); }

 public static void mag(Data idata, Data odata, int n)
  { run(33, idata, odata, n, -1); }

 public static void mag(Data idata, Data odata, int n, int nap)
  { run(33, idata, odata, n, nap); }

 public static void mag2(Data idata, Data odata)
  { run(34, idata, odata, -1, -1); }

 public static void mag2(Data idata, Data odata, int n)
  { run(34, idata, odata, n, -1); }

 public static void mag2(Data idata, Data odata, int n, int nap)
  { run(34, idata, odata, n, nap); }

 public static void phase(Data idata, Data odata)
  { run(35, idata, odata, -1, -1); }

 public static void phase(Data idata, Data odata, int n)
  { run(35, idata, odata, n, -1); }

 public static void phase(Data idata, Data odata, int n, int nap)
  { run(35, idata, odata, n, nap); }

 public static void polar(Data idata, Data odata)
  { run(37, idata, odata, -1, -1); }

 public static void polar(Data idata, Data odata, int n)
  { run(37, idata, odata, n, -1); }

 public static void polar(Data idata, Data odata, int n, int nap)
  { run(37, idata, odata, n, nap); }

 public static void rect(Data idata, Data odata)
  { run(38, idata, odata, -1, -1); }

 public static void rect(Data idata, Data odata, int n)
  { run(38, idata, odata, n, -1); }

 public static void rect(Data idata, Data odata, int n, int nap)
  { run(38, idata, odata, n, nap); }

 public static void real(Data idata, Data odata)
  { run(19, idata, odata, -1, -1); }

 public static void real(Data idata, Data odata, int n)
  { run(19, idata, odata, n, -1); }

 public static void real(Data idata, Data odata, int n, int nap)
  { run(19, idata, odata, n, nap); }

 public static void imag(Data idata, Data odata)
  { run(20, idata, odata, -1, -1); }

 public static void imag(Data idata, Data odata, int n)
  { run(20, idata, odata, n, -1); }

 public static void imag(Data idata, Data odata, int n, int nap)
  { run(20, idata, odata, n, nap); }

 public static void cmplx(Data idata, Data odata)
  { run(21, idata, odata, -1, -1); }

 public static void cmplx(Data idata, Data odata, int n)
  { run(21, idata, odata, n, -1); }

 public static void cmplx(Data idata, Data odata, int n, int nap)
  { run(21, idata, odata, n, nap); }


 public static void ln(Data idata, Data odata)
  { run(39, idata, odata, -1, -1); }

 public static void ln(Data idata, Data odata, int n)
  { run(39, idata, odata, n, -1); }

 public static void ln(Data idata, Data odata, int n, int nap)
  { run(39, idata, odata, n, nap); }

 public static void exp(Data idata, Data odata)
  { run(41, idata, odata, -1, -1); }

 public static void exp(Data idata, Data odata, int n)
  { run(41, idata, odata, n, -1); }

 public static void exp(Data idata, Data odata, int n, int nap)
  { run(41, idata, odata, n, nap); }

 /**
  * dblog, log10 and log20 reuse opcode 39, the same operator as ln. They differ only in the p1
  * factor they pass.
  */
 public static void dblog(Data idata, Data odata)
  { run(39, idata, odata, -1, -1, LN2DB); }

 public static void dblog(Data idata, Data odata, int n)
  { run(39, idata, odata, n, -1, LN2DB); }

 public static void dblog(Data idata, Data odata, int n, int nap)
  { run(39, idata, odata, n, nap, LN2DB); }

 /**
  * dblogb and dblogb2 share opcode 40 and differ only in p1: LN2DB here and the literal factor in
  * dblogb2.
  */
 public static void dblogb(Data idata, Data odata)
  { run(40, idata, odata, -1, -1, LN2DB); }

 public static void dblogb(Data idata, Data odata, int n)
  { run(40, idata, odata, n, -1, LN2DB); }

 public static void dblogb(Data idata, Data odata, int n, int nap)
  { run(40, idata, odata, n, nap, LN2DB); }

 public static void log10(Data idata, Data odata)
  { run(39, idata, odata, -1, -1, LN2LOG); }

 public static void log10(Data idata, Data odata, int n)
  { run(39, idata, odata, n, -1, LN2LOG); }

 public static void log10(Data idata, Data odata, int n, int nap)
  { run(39, idata, odata, n, nap, LN2LOG); }

 /**
  * The literal factor is passed to op.process as p1, the same way LN2LOG is in log10.
  */
 public static void log20(Data idata, Data odata)
  { run(39, idata, odata, -1, -1, 0.8685889638065); }

 public static void log20(Data idata, Data odata, int n)
  { run(39, idata, odata, n, -1, 0.8685889638065); }

 public static void log20(Data idata, Data odata, int n, int nap)
  { run(39, idata, odata, n, nap, 0.8685889638065); }

 public static void dblogb2(Data idata, Data odata)
  { run(40, idata, odata, -1, -1, 8.685889638065); }

 public static void dblogb2(Data idata, Data odata, int n)
  { run(40, idata, odata, n, -1, 8.685889638065); }

 public static void dblogb2(Data idata, Data odata, int n, int nap)
  { run(40, idata, odata, n, nap, 8.685889638065); }


 /**
  * angleUnit is always forwarded as p1; the trigonometric wrappers have no form without it.
  */
 public static void sin(Data idata, Data odata, double angleUnit)
  { run(44, idata, odata, -1, -1, angleUnit); }

 public static void sin(Data idata, Data odata, int n, double angleUnit)
  { run(44, idata, odata, n, -1,angleUnit); }

 public static void sin(Data idata, Data odata, int n, int nap, double angleUnit)
  { run(44, idata, odata, n, nap, angleUnit); }

 public static void cos(Data idata, Data odata, double angleUnit)
  { run(45, idata, odata, -1, -1, angleUnit); }

 public static void cos(Data idata, Data odata, int n, double angleUnit)
  { run(45, idata, odata, n, -1, angleUnit); }

 public static void cos(Data idata, Data odata, int n, int nap, double angleUnit)
  { run(45, idata, odata, n, nap, angleUnit); }

 public static void tan(Data idata, Data odata, double angleUnit)
  { run(46, idata, odata, -1, -1, angleUnit); }

 public static void tan(Data idata, Data odata, int n, double angleUnit)
  { run(46, idata, odata, n, -1, angleUnit); }

 public static void tan(Data idata, Data odata, int n, int nap, double angleUnit)
  { run(46, idata, odata, n, nap, angleUnit); }

 /**
  * rangeUnit is forwarded as p1, the same way angleUnit is for sin, cos and tan.
  */
 public static void asin(Data idata, Data odata, double rangeUnit)
  { run(47, idata, odata, -1, -1, rangeUnit); }

 public static void asin(Data idata, Data odata, int n, double rangeUnit)
  { run(47, idata, odata, n, -1, rangeUnit); }

 public static void asin(Data idata, Data odata, int n, int nap, double rangeUnit)
  { run(47, idata, odata, n, nap, rangeUnit); }

 public static void acos(Data idata, Data odata, double rangeUnit)
  { run(48, idata, odata, -1, -1, rangeUnit); }

 public static void acos(Data idata, Data odata, int n, double rangeUnit)
  { run(48, idata, odata, n, -1, rangeUnit); }

 public static void acos(Data idata, Data odata, int n, int nap, double rangeUnit)
  { run(48, idata, odata, n, nap, rangeUnit); }

 public static void atan(Data idata, Data odata, double rangeUnit)
  { run(49, idata, odata, -1, -1, rangeUnit); }

 public static void atan(Data idata, Data odata, int n, double rangeUnit)
  { run(49, idata, odata, n, -1, rangeUnit); }

 public static void atan(Data idata, Data odata, int n, int nap, double rangeUnit)
  { run(49, idata, odata, n, nap, rangeUnit); }

 /**
  * The y input is idata1 and the x input is idata2. The default count and the low nap field
  * therefore come from iydata.
  */
 public static void atan2(Data iydata, Data ixdata, Data odata, double rangeUnit)
  { run(50, iydata, ixdata, odata, -1, -1, rangeUnit); }

 public static void atan2(Data iydata, Data ixdata, Data odata, int n,
   double rangeUnit)
  { run(50, iydata, ixdata, odata, n, -1, rangeUnit); }

 public static void atan2(Data iydata, Data ixdata, Data odata, int n, int nap,
   double rangeUnit)
  { run(50, iydata, ixdata, odata, n, nap, rangeUnit); }


 /**
  * Converts every operand to arrays of odata's type, runs the cached operator over them and
  * returns the operator's status unchanged.
  */
 public static int run(int opcode, Data idata1, Data idata2, Data odata, int n, int nap)
 {
  // The default count is idata1.size*idata1.ape; with size 100 and ape 2 the operator sees n =
  // 200. The sizes of idata2 and odata are not consulted.
  if(n < 0) n = idata1.size*idata1.ape;
  // The default layout puts each operand's spa in its own 4-bit field. spa values of 2, 1 and 2
  // give 2 | 16 | 512 = 530, the CSC code.
  if(nap < 0) nap = idata1.spa | idata2.spa<<4 | odata.spa<<8;
  Operator op = ops[opcode];
  // The first use of an opcode stores the operator in ops, so later calls skip Operators.get.
  if(op == null) op = ops[opcode] = Operators.get(opcode);
  int status;

  // Only odata.type selects the working type. 'D' uses double arrays, 'F' uses float arrays, and
  // every other type uses the int arrays from castL, so the inputs are converted to the output's
  // type.
  if(odata.type == 'D')
  {
   double[][] buff = new double[3][];
   vcastD(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap);
   // unvcast is called after process returns, with the same arrays process worked on. Whatever the
   // operator left in them is what each Data's uncast receives.
   unvcastD(idata1, idata2, odata, buff);
  }
  else if(odata.type == 'F')
  {
   float[][] buff = new float[3][];
   vcastF(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap);
   unvcastF(idata1, idata2, odata, buff);
  }
  else
  {
   int[][] buff = new int[3][];
   vcastL(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap);
   unvcastL(idata1, idata2, odata, buff);
  }
  return status;
 }


 /**
  * Same steps as the run above, with p1 passed through as the extra argument of op.process.
  */
 public static int run(int opcode, Data idata1, Data idata2, Data odata, int n, int nap, double p1)
 {
  if(n < 0) n = idata1.size*idata1.ape;
  if(nap < 0) nap = idata1.spa | idata2.spa<<4 | odata.spa<<8;
  Operator op = ops[opcode];
  if(op == null) op = ops[opcode] = Operators.get(opcode);
  int status;

  if(odata.type == 'D')
  {
   double[][] buff = new double[3][];
   vcastD(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastD(idata1, idata2, odata, buff);
  }
  else if(odata.type == 'F')
  {
   float[][] buff = new float[3][];
   vcastF(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastF(idata1, idata2, odata, buff);
  }
  else
  {
   int[][] buff = new int[3][];
   vcastL(idata1, idata2, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastL(idata1, idata2, odata, buff);
  }
  return status;
 }


 /**
  * One-input form: buff has two slots, input then output, and nap holds two fields.
  */
 public static int run(int opcode, Data idata, Data odata, int n, int nap)
 {
  if(n < 0) n = idata.size*idata.ape;
  // With idata.spa 2 and odata.spa 1 this gives 2 | 16 = 18, the CS code.
  if(nap < 0) nap = idata.spa | odata.spa<<4;
  Operator op = ops[opcode];
  if(op == null) op = ops[opcode] = Operators.get(opcode);
  int status;

  if(odata.type == 'D')
  {
   double[][] buff = new double[2][];
   vcastD(idata, odata, buff);
   status = op.process(buff, n, nap);
   unvcastD(idata, odata, buff);
  }
  else if(odata.type == 'F')
  {
   float[][] buff = new float[2][];
   vcastF(idata, odata, buff);
   status = op.process(buff, n, nap);
   unvcastF(idata, odata, buff);
  }
  else
  {
   int[][] buff = new int[2][];
   vcastL(idata, odata, buff);
   status = op.process(buff, n, nap);
   unvcastL(idata, odata, buff);
  }
  return status;
 }


 /**
  * One-input form with p1. scale, the logarithm wrappers and the single-input trigonometric
  * wrappers come through here.
  */
 public static int run(int opcode, Data idata, Data odata, int n, int nap, double p1)
 {
  if(n < 0) n = idata.size*idata.ape;
  if(nap < 0) nap = idata.spa | odata.spa<<4;
  Operator op = ops[opcode];
  if(op == null) op = ops[opcode] = Operators.get(opcode);
  int status;

  if(odata.type == 'D')
  {
   double[][] buff = new double[2][];
   vcastD(idata, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastD(idata, odata, buff);
  }
  else if(odata.type == 'F')
  {
   float[][] buff = new float[2][];
   vcastF(idata, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastF(idata, odata, buff);
  }
  else
  {
   int[][] buff = new int[2][];
   vcastL(idata, odata, buff);
   status = op.process(buff, n, nap, p1);
   unvcastL(idata, odata, buff);
  }
  return status;
 }



// utilities to cast all source data to arrays of destination datatype
// doubles
 private static void vcastD(Data idata1, Data idata2, Data odata, double[][] buff)
 {
  // Inputs are cast with true and the output with false, and the unvcast helpers pass true only
  // for the output. Every cast/uncast pair below keeps this flag pattern.
  buff[0] = idata1.castD(true);
  buff[1] = idata2.castD(true);
  buff[2] = odata.castD(false);
 }


 private static void unvcastD(Data idata1, Data idata2, Data odata, double[][] buff)
 {
  // Each Data gets back the array it produced in vcastD, matched by buff index, so the order of
  // the slots must stay the same in both helpers.
  idata1.uncast(buff[0], false);
  idata2.uncast(buff[1], false);
  odata.uncast(buff[2], true);
 }


// floats
 private static void vcastF(Data idata1, Data idata2, Data odata, float[][] buff)
 {
  buff[0] = idata1.castF(true);
  buff[1] = idata2.castF(true);
  buff[2] = odata.castF(false);
 }


 private static void unvcastF(Data idata1, Data idata2, Data odata, float[][] buff)
 {
  idata1.uncast(buff[0], false);
  idata2.uncast(buff[1], false);
  odata.uncast(buff[2], true);
 }


// ints
 private static void vcastL(Data idata1, Data idata2, Data odata, int[][] buff)
 {
  // castL serves every odata.type other than 'D' and 'F', so this path also handles types that are
  // not 'L'.
  buff[0] = idata1.castL(true);
  buff[1] = idata2.castL(true);
  buff[2] = odata.castL(false);
 }


 private static void unvcastL(Data idata1, Data idata2, Data odata, int[][] buff)
 {
  idata1.uncast(buff[0], false);
  idata2.uncast(buff[1], false);
  odata.uncast(buff[2], true);
 }



////////////////
// utilities to cast source data to arrays of destination datatype when no idata2
 private static void vcastD(Data idata1, Data odata, double[][] buff)
 {
  // Two-slot variant: buff[0] holds the input and buff[1] the output, the order in which the
  // one-input run hands them to the operator.
  buff[0] = idata1.castD(true);
  buff[1] = odata.castD(false);
 }


 private static void unvcastD(Data idata1, Data odata, double[][] buff)
 {
  idata1.uncast(buff[0], false);
  odata.uncast(buff[1], true);
 }


// floats
 private static void vcastF(Data idata1, Data odata, float[][] buff)
 {
  buff[0] = idata1.castF(true);
  buff[1] = odata.castF(false);
 }


 private static void unvcastF(Data idata1, Data odata, float[][] buff)
 {
  idata1.uncast(buff[0], false);
  odata.uncast(buff[1], true);
 }


// ints
 private static void vcastL(Data idata1, Data odata, int[][] buff)
 {
  buff[0] = idata1.castL(true);
  buff[1] = odata.castL(false);
 }


 private static void unvcastL(Data idata1, Data odata, int[][] buff)
 {
  // The output goes last and is uncast with true, as in the three-operand helpers.
  idata1.uncast(buff[0], false);
  odata.uncast(buff[1], true);
 }

// end of class
}
