/*
 * Holds a typed binary buffer and its layout: a mode letter gives scalars per atom (spa), a type
 * letter gives bytes per scalar (bps), and ape gives atoms per element, so bytes per element is
 * bpe = ape*spa*bps, with size elements stored in buf from boff. Constructors and the initTo
 * helpers choose a type from a Java value, allocate buf and pack the value through Convert, while
 * setFormatType, setFormatMode, setSPA, setFrame and setSize keep bpe and the buffer length in
 * step. Accessors read and write scalars, atoms and elements at computed offsets. cast and uncast
 * expose the buffer as a Java primitive array, reusing a cached working array held in array and
 * atype. Ordering and equality work on text for ASCII data, on scalar values, atom by atom, or on
 * vector magnitudes, chosen by the EQ_ flags; a negative bps marks packed types, whose sizes count
 * bits.
 */
package nxm.sys.lib;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.libm.Tolerance;

/**
 * Data is a MIDAS buffer with all its corresponding attributes (SIZE, FORMAT, ...). All methods start counting 
 * elements with index 0.
 */

public class Data implements DataTypes, AsciiMap, Serializable, Comparable<Object> {
	
	private static final long serialVersionUID = 5144324106233708397L;

	/**
	 * Equality flag specifying that match on binary level is sufficient for objects to be equal. 
	 */
	public static final int EQ_BIN = 0x01;
	
	/**
	 * Equality flag specifying that the buffer sizes are to be taken into account for determining the equality of 
	 * objects  
	 */
	public static final int EQ_SIZE = 0x02;
	
	/**
	 * Equality flag specifying that the objects should match within a tolerance given in the <code>tol</code> 
	 * argument.
	 */
	public static final int EQ_TOL = 0x20;
    
	/**
	 * Equality flat specifying that the buffers should be treated as arrays of <code>ape</code> dimensional vectors
	 * in Cartesian space, and compared by their lengths (or norms, as they are sometimes called).
	 */
	public static final int EQ_MAG = 0x40;
	
	
	/**
	 * Equality flag specifying that the objects are to be compared with case-sensitiviy taken into account.
	 */
	public static final int EQ_CS = 0x80;
	
	/**
	 * Equality flag specifying that the elements are to be compared atom by atom.
	 */
	public static final int EQ_VEQ = 0x100;
	
	/**
	 * Equality flag specifying that the tolerance value is an absolute tolerance, or a tolerance in absolute terms.
	 */
	static final int EQ_ABSTOL = 0x200;
	
	/**
	 * Equality flag that selects the default comparison flags.
	 */
	public static final int EQ_DEF = 0x8000;
	
	  /**
	   * Equality flag that is the default combination for indicating that the buffers should contain the same numbers of
	   * elements, that the elements are compared atom by atom, and that text is compared case-sensitively.
	   * @see Data#EQ_SIZE
	   * @see Data#EQ_VEQ
	   * @see Data#EQ_CS
	   */
	public static final int EQ_DEFAULT = EQ_SIZE|EQ_VEQ|EQ_CS;
	
	/**
	 * Caps how many leading buffer bytes hashCodeByteArray folds into a hash, so hashing a very
	 * large buffer takes at most this many steps plus one for the length.
	 */
	private static final int MAX_BYTES_FOR_HASHCODE = 32;
	
	
	/**
	 * Counted in elements, not bytes or scalars; when bpe is positive the data occupy size*bpe
	 * bytes of buf from boff.
	 */
	@InternalUseOnly("Since 3.5.1, use getSize() and/or setSize()")
	public int size;                		   // number of elements	
	
	/**
	 * Writing this field directly skips the spa and bpe updates that setFormatMode performs.
	 */
	@InternalUseOnly("Since 3.5.1, use getFormatMode() and/or setFormatMode()") 
	public byte mode;             		   	   // buffer mode (SCVQ12345MNX)	
	
	/**
	 * Writing this field directly leaves bps and bpe unchanged; setFormatType recomputes both.
	 */
	@InternalUseOnly("Since 3.5.1, use getFormatType(), setFormatType(), and/or getFormatTypeChar()")
	public byte type;             		   	   // buffer type ('D','F','X','L','I','B' 'N','P','A')	
	
	/**
	 * Set from Shell.rep by the no-argument constructor and passed to the bit and nibble pack and
	 * unpack calls.
	 */
	@InternalUseOnly("Since 3.5.1, use getRep() and/or setRep()")
	public byte rep;                // native binary file format

	@InternalUseOnly("Since 3.5.1")
	public byte attr;               // string attribute

	/**
	 * May be the caller's own array: initTo(byte[]) and the byte-array constructors keep the array
	 * they are given, so writes through either side show in both.
	 */
	@InternalUseOnly("Since 3.5.1, use getBuf()")
	public byte[] buf;              // buffer
	
	/**
	 * Byte position of element 0 within buf; most accessors add it, which lets a Data view a slice
	 * of a larger array.
	 */
	@InternalUseOnly("Since 3.5.1")
	public int boff = 0;            // index into buffer array
	
	/**
	 * Negative for packed types, where -bpe is the number of bits per element and byte counts are
	 * rounded up as (-n*bpe+7)/8.
	 */
	@InternalUseOnly("Since 3.5.1")
	public int bpe = 1;             // bytes per element (= ape*spa*bps)
	
	@InternalUseOnly("Since 3.5.1, use getAPE() andor setAPE()")
	public int ape = 1;         	// atoms per element
	
	@InternalUseOnly("Since 3.5.1, use getSPA() and/or setSPA()")
	public int spa = 1;				// scalars per atom
	
	/**
	 * Taken from getBPS; -1 for P and -4 for N, so packed scalars are measured in bits.
	 */
	@InternalUseOnly("Since 3.5.1")
	public int   bps = 1;           // bytes per scalar
	
	// working variables used by cast(), uncast(), toArray() and fromArray()
	private Object array;                  
	/**
	 * Type letter of the cached array, 0 until the first cast; prepArray reallocates when a
	 * different type is asked for or the array is too short.
	 */
	private byte   atype;
	
	/**
	 * Carried along without being read here; copy() hands the same object reference to the copy.
	 */
	private Object header;
	
	/**
	 * Mode letters indexed by spa-1: setSPA uses it for spa 1 to 10 and resetMode for sizes 1 to 4
	 * (S, C, V, Q).
	 */
	private static String modes = "SCVQ5678MX";

	/**
	 * Starts as a scalar byte buffer with no storage; buf stays null until setSize or an initTo
	 * allocates it.
	 */
	public Data() {	
		this.mode = 83; // 'S'
		this.type = 66; // 'B'
		this.rep = Shell.rep;
		this.attr = 0;
		this.size = 0; // lazy init
	}
	
	/**
	 * format needs at least two characters, mode then type; "CF" gives spa 2, bps 4 and bpe 8, so
	 * a size of 10 allocates 80 bytes.
	 */
	public Data(String format, int size) {
		this();											// delegate	
		// The format is set before setSize so that the allocation is made with the final bpe.
		setFormat(format);
		setSize(size);
	}
	
	/**
	 * Writes filler into every scalar of a freshly allocated buffer.
	 */
	public Data(String format, int size, Number filler) {
		this(format, size);								// delegate
		
		// A new Java byte array is already all zeros, so a zero or null filler, or no elements,
		// needs no further work.
		if (filler==null || filler.doubleValue()==0 || size<=0) {
			return;
		}
		else if (bps >= 1)  {
			// setNumber takes a scalar index, so index 0 writes the bytes boff to boff+bps-1.
			setNumber(0, filler);						// set first scalar
			int n0 = boff + bps;						// shift target buffer position to second scalar
			// End position just past the last data byte of size elements.
			int n1 = boff + size*bpe;	
			// Each byte copies one at m%bpe, which always lies below its own position bps+m, so
			// the first scalar's bytes repeat across the buffer; with CF (bps 4, bpe 8) bytes 4 to
			// 7 copy bytes 0 to 3, and byte 8 then copies byte 4, which already holds byte 0.
			for (int n=n0,m=0; n<n1; n++,m++) {			// make the data buffer of all scalars
				buf[n] = buf[boff+m%bpe];
			}
		}
		else {
			// TODO optimize for -1 BPS
			for (int i=0; i<size*spa; i++) {
				// Packed types have a negative bps and cannot be copied byte by byte per scalar,
				// so each of the size*spa scalars is set through its scalar index.
				setNumber(i, filler);
			}
		}	
	}
	
	// static constructors
	
	public static Data fromString(String text, char type, Object hints) {
		// Convert.s2o parses text using the type letter and hints, and the class of its result
		// picks how the Data is built; any other object goes through Convert.o2d and the
		// Data(Object) constructor.
		Object out = Convert.s2o(text, type, hints);
		if (out instanceof Data) {
			return (Data) out;
		}
		else if (out instanceof String) {
			return new Data((String) out);
		}
		else {
			return new Data(Convert.o2d(out));
		}
	} 
	
	/**
	 * Copies size*getBPS(mode) bytes from source at sourceOffset into a new array, converts their
	 * byte representation from sourceRep to Shell.rep with Convert.rep, and builds the result from
	 * that array.
	 */
	public static Data fromBuffer(byte[] source, byte sourceRep, int sourceOffset, int size, byte mode, int typeBPS) {
		int bytes = size * getBPS(mode);			// assuming APE x SPA = 1
		byte[] target = new byte[bytes];
		System.arraycopy(source, sourceOffset, target, 0, bytes);
		// The conversion works on the new array, so source keeps its original bytes.
		Convert.rep(target, 0, mode, size, sourceRep, Shell.rep);
		return new Data(target, 0, target.length, mode);
	}
	
	public static Data fromBuffer(byte[] source, byte sourceRep, int sourceOffset, int size, String format) {
		return fromBuffer(source, sourceRep, sourceOffset, size, (byte) format.charAt(1), getSPA(format.charAt(0)));
	}
	
	public static Data fromBuffer(byte[] source, byte sourceRep, int sourceOffset, int size, byte mode) {
		return fromBuffer(source, sourceRep, sourceOffset, size, mode, -1);
	}
	
	/**
	 * Dispatches on the runtime class: arrays give multi-element buffers and boxed numbers
	 * one-element buffers with the matching type letter, so an int[] of 3 gives type L and a
	 * 12-byte buffer. Any other class, and null, throws MidasException.
	 */
	public Data(Object o) {
		this();
		if (o instanceof String) initTo((String)o);
		else if (o instanceof double[]) initTo((double[])o);
		else if (o instanceof float[]) initTo((float[])o);
		else if (o instanceof long[]) initTo((long[])o);
		else if (o instanceof int[]) initTo((int[])o);
		else if (o instanceof short[]) initTo((short[])o);
		else if (o instanceof byte[]) initTo((byte[])o);
		else if (o instanceof Double) initTo(((Double)o).doubleValue());
		else if (o instanceof Float) initTo(((Float)o).floatValue());
		else if (o instanceof Long) initTo(((Long)o).longValue());
		else if (o instanceof Integer) initTo(((Integer)o).intValue());
		else if (o instanceof Short) initTo(((Short)o).shortValue());
		else if (o instanceof Byte) initTo(((Byte)o).byteValue());
		else throw new MidasException("Invalid object type passed to Data constructor");	
	}
	
	/**
	 * Builds from o, then regroups the scalars into atoms of spa; a double[] of 6 with spa 2
	 * becomes 3 elements in mode C with bpe 16.
	 */
	public Data(Object o, int spa) {
		this(o);
		setSPA(spa);
	}
	
	/**
	 * Keeps the caller's array as buf as long as offset plus the needed bytes fits within it; size
	 * is len divided by bpe, so trailing bytes that do not make a whole element are left out. spa
	 * below zero lets resetMode choose a mode from the count, spa above one regroups the scalars,
	 * and 0 or 1 keeps scalar mode.
	 */
	public Data(byte[] buf, int offset, int len, int bufType, int spa) {
		this();
		this.buf = buf;
		this.boff = offset;
		this.setFormatType((byte) bufType);
		setSize(len/this.bpe);
		// Four D scalars become one Q element: resetMode picks Q (spa 4, bpe 32) and then divides
		// size 4 by 4.
		if (spa<0) resetMode();
		else if (spa>1) setSPA(spa);	
	}
	
	public Data(byte[] buf, int offset, int len, int bufType) {
		this(buf, offset, len, bufType, -1);
	}
	
	public Data(String s) {
		this();
		initTo(s);		
	}
	
	public Data(double d) {
		this();
		initTo(d);		
	}
	
	public Data(float f) {
		this();
		initTo(f);		
	}
	
	public Data(long l) {
		this();
		initTo(l);		
	}
	
	public Data(int i) {
		this();
		initTo(i);		
	}
	
	public Data(short i) {
		this();
		initTo(i);		
	}
	
	public Data(byte b) {
		this();
		initTo(b);		
	}

	/**
	 * The varargs forms take arrays or value lists; a single value still resolves to the one-value
	 * constructor above, since Java prefers a non-varargs match.
	 */
	public Data(double ... d) {
		this();
		initTo(d);		
	}
	
	public Data(float ... f) {
		this();
		initTo(f);		
	}
	
	public Data(long ... l) {
		this();
		initTo(l);		
	}
	
	public Data(int ... i) {
		this();
		initTo(i);		
	}
	
	public Data(short ... i) {
		this();
		initTo(i);		
	}
	
	public Data(byte ... b) {
		this();
		initTo(b);		
	}
	
	/**
	 * Copies the data bytes into a fresh array that starts at offset 0 and copies every layout
	 * field; the header object is shared and the cast cache starts empty.
	 */
	public Data copy() {
		Data out = new Data();
		// Packed types round bits up to bytes: P with size 10 and bpe -1 gives (10+7)/8 = 2 bytes.
		int len = this.bpe>0 ? this.size*this.bpe : (-this.size*this.bpe+7)/8;
		out.size = this.size;
		out.mode = this.mode;
		out.type = this.type;
		out.rep = this.rep;
		out.attr = this.attr;
		out.buf = new byte[len];
		out.boff = 0;
		out.bpe = this.bpe;
		out.ape = this.ape;
		out.spa = this.spa;
		out.bps = this.bps;
		out.array = null;						// allocate only when needed
		out.atype = 0;
		out.header = this.header;
		// Reading from boff turns a slice view into a standalone buffer.
		System.arraycopy(this.buf, this.boff, out.buf, 0, len);
		return out;
	}
	
	/**
	 * Each array initTo sets the type first so that bpe is known, allocates size*bpe bytes and
	 * fills them through fromArray(Object), which reaches the typed Convert.ja2bb path.
	 */
	private void initTo(double[] d) {
		setFormatType((byte)'D');
		this.size = d.length;
		this.buf = new byte[this.size*this.bpe];
		fromArray(d);
	}
	
	private void initTo(float[] f) {
		setFormatType((byte)'F');
		this.size = f.length;
		this.buf = new byte[this.size*this.bpe];
		fromArray(f);
	}

	private void initTo(long[] l) {
		setFormatType((byte)'X');
		this.size = l.length;
		this.buf = new byte[this.size*this.bpe];
		fromArray(l);
	}
	
	private void initTo(int[] i) {
		setFormatType((byte)'L');
		this.size = i.length;
		this.buf = new byte[this.size*this.bpe];
		fromArray(i);
	}

	private void initTo(short[] i) {
		setFormatType((byte)'I');
		this.size = i.length;
		this.buf = new byte[this.size*this.bpe];
		fromArray(i);
	}
	
	/**
	 * The byte array itself becomes buf, with no copy, so later changes through either reference
	 * are shared.
	 */
	private void initTo(byte[] b) {
		setFormatType((byte)'B');
		this.size = b.length;
		this.buf = b;
	}

	/**
	 * Each single-value initTo writes its value at offset 0 with the matching pack method, which
	 * adds boff (0 here).
	 */
	private void initTo(double d) {
		setFormatType((byte)'D');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packD(0, d);
	}
	
	private void initTo(float f) {
		setFormatType((byte)'F');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packF(0, f);
	}
	
	private void initTo(long l) {
		setFormatType((byte)'X');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packX(0, l);
	}
	
	private void initTo(int i) {
		setFormatType((byte)'L');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packL(0, i);
	}
	
	private void initTo(short i) {
		setFormatType((byte)'I');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packI(0, i);
	}
	
	private void initTo(byte b) {
		setFormatType((byte)'B');
		this.size = 1;
		this.buf = new byte[this.bpe];
		packB(0, b);
	}
	
	/**
	 * size counts characters and bpe comes from type A (8 bytes per scalar in S mode), so buf gets
	 * length*bpe bytes, all of which go to packS.
	 */
	private void initTo(String s) {
		setFormatType((byte)'A');
		this.size = s.length()+0;
		this.buf = new byte[this.size*this.bpe];
		packS(0, this.size*this.bpe, s);
	}

	/**
	 * charAt(0) is the mode and charAt(1) the type; a string shorter than two characters throws
	 * StringIndexOutOfBoundsException. Both setters recompute bpe, so the value left after the
	 * second one reflects both.
	 */
	public void setFormat(String specs) {
		setFormatMode((byte) specs.charAt(0));
		setFormatType((byte) specs.charAt(1));
	}
	
	public void setType(byte newType) {
		setFormatType(newType);
	}
	
	/**
	 * Only bps and bpe change; size and buf stay as they are, so the existing bytes are read under
	 * the new type rather than converted.
	 */
	public void setFormatType(byte newType) {
		this.type = newType;
		this.bps = getBPS(newType);
		this.bpe = this.ape * this.spa * this.bps;
	}
	
	public void setFormatType(char newType) {
		setFormatType((byte)newType);
	}
	
	public byte getFormatType() {
		return this.type;
	}
		
	public char getFormatTypeChar() {
		return (char) type;
	}
	
	@Deprecated
	public char getTypeLetter() {
		return getFormat().charAt(1);
	}
	
	/**
	 * Accepts only the nine letters listed; H, M and O, though named by getFormatTypeName, are not
	 * accepted here.
	 */
	public static boolean validType(char c) {
		return "DFXLIBNPA".indexOf(c)>=0;
	}
	
	public void setMode(byte newMode) {
		setFormatMode(newMode);
	}
	
	/**
	 * As with the type, spa and bpe change while size and buf stay, so the bytes are regrouped and
	 * not converted.
	 */
	public void setFormatMode(byte newMode) {
		this.mode = newMode;
		this.spa = getSPA(newMode);
		this.bpe = this.ape * this.spa * this.bps;
	}
	
	public void setFormatMode(char newMode) {
		setFormatMode((byte)newMode);
	}

	public byte getFormatMode() {
		return this.mode;
	}
	
	public char getFormatModeChar() {
		return (char) mode;
	}
	
	public void setSPA(int spa) {
		setSPA(spa, ' ');
	}
	
	/**
	 * SPA for homogeneous data need not map directly to scalars in the mode. A mode of ' ' derives the mode from
	 * <code>spa</code>; an <code>spa</code> of -1 derives it from the mode.
	 */
	void setSPA(int spa, char mode) {
		// With no mode given, spa picks the letter from modes for 1 to 10, or T for 16; any other
		// spa falls back to S with spa 1.
		if (mode==' ') {
			if (spa>0 && spa<=10) this.mode = (byte) modes.charAt(spa-1);
			else if (spa==16) this.mode = (byte) 'T';
			else {
				this.mode = (byte) 'S';
				spa=1;
			}
		}
		else if (spa==-1) {
			// spa of -1 with a mode takes spa from that mode, so 'C' gives 2.
			spa = getSPA((byte) mode);
		}
		else if (getSPA((byte) mode) != spa) {
			// An explicit mode and spa have to agree with getSPA, or the call throws.
			throw new MidasException("Data: Illegal combination mode='" + mode + "' spa=" + spa);
		}
		if (mode!=' ') this.mode = (byte) mode;
		// Keeps the total scalar count: with ape above 1 the atoms per element are rescaled,
		// otherwise size and bpe are; an SD buffer of size 8 set to spa 2 becomes size 4 with bpe
		// 16, and integer division truncates counts that do not divide evenly.
		if (this.ape>1) this.ape = this.ape * this.spa / spa;
		else {
			this.size = this.size * this.spa / spa;
			this.bpe = this.bpe * spa / this.spa;
		}
		// Assigned last, because the lines above still need the old spa.
		this.spa = spa;
	}
	
	public void resetMode() {
		// Treats the current size as a scalar count: sizes 1 to 4 select S, C, V or Q and anything
		// else S; size then becomes 1 when it equals ape, otherwise size divided by the new spa.
		if (this.size>0 && this.size<=4) setFormatMode((byte) modes.charAt(this.size-1));
		else setFormatMode((byte) 'S');
		if (this.size==this.ape) setSize(1);
		else setSize(this.size/this.spa);
	}
	
	/**
	 * Changes ape and bpe but allocates nothing; setAPE follows this with setSize.
	 */
	public void setFrame(int frame) {
		this.ape = frame;
		this.bpe = this.ape * this.spa * this.bps;
	}
	
	/**
	 * Sets bpe to reclen and derives ape from it; for positive reclen and bps this is
	 * reclen/(spa*bps), so 64 bytes of CF gives ape 8.
	 */
	public void setRecLength(int reclen) {
		this.bpe = reclen;
		if (reclen<0) {
			if (this.bps<0) this.ape = reclen/(this.spa*this.bps);
			else this.ape = reclen/(this.spa*this.bps*-8);
		}
		else {
			if (this.bps<0) this.ape = (reclen*-8)/(this.spa*this.bps);
			else this.ape = reclen/(this.spa*this.bps);
		}
	}
	
	/**
	 * Grows buf only when boff plus the needed bytes exceeds its length and never shrinks it, so
	 * buf.length can exceed the data; packed types round bits up, so P with size 10 needs 2 bytes.
	 */
	public void setSize(int size) {
		this.size = size;
		int nbytes = this.boff;
		if (this.bpe>0) nbytes+=size*this.bpe;
		else nbytes+=(-size*this.bpe+7)/8;
	
		try {
			if (buf==null) {
				this.buf = new byte[nbytes];
			}
			else if (nbytes>buf.length) {
				byte[] old = this.buf;
				this.buf = new byte[nbytes];
				// Copies the whole old array, including any bytes before boff, so existing data
				// keep their offsets.
				System.arraycopy(old, 0, this.buf, 0, Math.min(old.length, nbytes));
			}
		}
		catch (OutOfMemoryError oome) {
			// report the requested allocation together with the buffer attributes and the free memory
			String message = "Data.setSize(" + size + "): not enough memory to allocate a " + nbytes + " byte "
					+ "array for SIZE=" + size + " APE=" + getAPE() + " FORM=" + getFormat() + ". Current free memory "
							+ "is " + Runtime.getRuntime().freeMemory() + " bytes.";
					
			// The OutOfMemoryError is wrapped as the cause, with the requested byte count, layout
			// and free memory in the message.
			throw new MidasException(message, oome);
		}
			
		// resize any cast array to the new size
		prepArray(this.atype);	
	}
	
	/**
	 * Mode letter followed by type letter, e.g. "CF".
	 */
	public String getFormat() {
		byte[] s = {this.mode, this.type};
		return new String(s);
	}
	
	/**
	 * Leaves out a size of 0 or 1 and an S mode, so four CF elements give "4CF" and one SD value
	 * gives "D".
	 */
	public String getSpecs() {
		String s = "";
		if (size>1) s+=size;
		if (mode!='S') s+=(char) mode;
		return s+(char) type;
	}
	
	/**
	 * Bytes per atom, spa times bps: "CF" gives 2*4 = 8, and packed types give negative values.
	 */
	public static int getBPA(String format) {
		if (format==null || format.length()<2) {
			throw new MidasException("Data.getBPA() format='" + format + "' must contain at least 2 characters!");
		}
		byte mode = (byte) format.charAt(0);
		byte type = (byte) format.charAt(1);
		return getSPA(mode) * getBPS(type);
	}
	
	public static int getBPS(char type) {
		return getBPS((byte) type);
	}
	
	public static String getFormatTypeName(byte type) {
        switch(type) {
        case 65: return "Ascii";
        case 66: return "Byte";
        case 68: return "Double";
        case 70: return "Float";
        case 72: return "Homogeneous";
        case 73: return "Integer";
        case 76: return "LongInt";
        case 77: return "MuLaw";
        case 78: return "NibblePacked";
        case 79: return "OffsetByte";
        case 80: return "BitPacked";
        case 88: return "XLongInt";
        default: return "Undefined";
        }
	}
	
	public static String getFormatModeName(byte mode) {
        switch(mode) {
        case 49: return "One";
        case 50: return "Two";
        case 51: return "Three";
        case 52: return "Four";
        case 53: return "Five";
        case 54: return "Six";
        case 55: return "Seven";
        case 56: return "Eight";
        case 57: return "Nine";
        case 67: return "Complex";
        case 77: return "Matrix";
        case 78: return "Non";
        case 81: return "Quad";
        case 83: return "Scalar";
        case 84: return "TransMatrix";
        case 86: return "Vector";
        case 88: return "Ten";
        default: return "Undefined";
        }
	}
	
	/**
	 * Type codes without a case here fall back to 1.
	 */
	public static int getBPS(byte type) {
		int n;
		switch(type) {
		case 65: n=8; break;								// A Ascii
		case 66: n=1; break;								// B Byte
		case 68: n=8; break;								// D Double
		case 70: n=4; break;								// F Float
		case 73: n=2; break;								// I Integer
		case 76: n=4; break;								// L LongInt
		case 77: n=1; break;								// M MuLaw
		case 78: n=-4; break;								// N NibblePacked
		case 80: n=-1; break;								// P BitPacked
		case 88: n=8; break;								// X XLongInt	        
		default: n=1; break;
        }
        return n;
	}
	
	/**
	 * Digit modes give their own value, so '5' gives 5, before the switch is reached; modes
	 * without a case give 1.
	 */
	public static int getSPA(byte mode) {
		if (mode>='1' && mode<='9') return mode - '0';
		int n;
		switch(mode) {
        case 65: n=32; break;								// A alphanumeric
		case 67: n=2; break;								// C COMPLEX
		case 77: n=9; break;								// M MATRIX
		case 81: n=4; break;								// Q QUADVECTOR
        case 83: n=1; break;                      			// S SCALAR
        case 84: n=16; break;								// T TRANSMATRIX
		case 86: n=3; break;								// V VECTOR
		case 88: n=10; break;								// X TENVECTOR	        
        default: n=1; break;
        }
        return n;
	}
	
	public static int getSPA(char mode) {
		return getSPA((byte) mode);
	}
	
	public double getTypeMax() {
		return getTypeMax(this.type);
	}
	
	/**
	 * Types without a case, including A, N and P, give 0.
	 */
	public static double getTypeMax(byte type) {
		double m;
		switch(type) {
        case 66: m=127; break;				// B 
        case 68: m=1.e+37; break;			// D
		case 70: m=9.999999933815813E36; break;	// F
        case 73: m=32767; break;			// I
		case 76: m=2147483647; break;       // L
        case 88: m=9223372036854775807L; break;   // X
		default: m=0; break;
        }
        return m;
	}
	
	public double getTypeMin() {
		return getTypeMin(this.type);
	}
	
	public static double getTypeMin(byte type) {
		double m;
		switch(type) {
        case 66: m=-128; break;				// B 
        case 68: m=-1.e+37; break;			// D
		case 70: m=-9.999999933815813E36; break;	// F
        case 73: m=-32768; break;			// I
		case 76: m=-2147483647; break;      // L
        // The expression equals Long.MIN_VALUE, stored as a double.
        case 88: m=-9223372036854775807L - 1; break;   // X
		default: m=0; break;
        }
        return m;
	}
	
	public byte getRep() {
		return rep;
	}
	
	/**
	 * Case-insensitive: any name starting with VAX maps to 'V', the others must match exactly, and
	 * null or an unknown name gives 0.
	 */
	public static byte getRep(String rep) {
		String up = (rep==null) ? "" : rep.toUpperCase();
		if (up.startsWith("VAX")) return 'V';
		if (up.equals("IEEE")) return 'I';
		if (up.equals("EEEI")) return 'E';
		if (up.equals("CRAY")) return 'C';
		return 0;
	}
	
	public String getRepName() {
		return getRepName(getRep());
	}
	
	/**
	 * Inverse of getRep(String); unknown codes give null.
	 */
	public static String getRepName(byte rep) {
		switch (rep) {
		case 'V' : return "VAX";
		case 'I' : return "IEEE";
		case 'E' : return "EEEI";
		case 'C' : return "CRAY";
		default  : return null;
		}
	}
	
	public int getSize() {
		return size;
	}
	
	public int getAPE() {
		return ape;
	}
	
	public int getSPA() {
		return spa;
	}

	public String getValue() {
		return toString();
	}
	
	/**
	 * Keeps the total atom count by rescaling size and rounding up: size 10 at ape 1 set to ape 4
	 * gives ceil(2.5) = 3 elements. The bytes already in buf are kept as they are.
	 */
	public void setAPE(int ape) {
		double factor = ((double) this.ape) / ape;
		int size = (int) Math.ceil(this.size * factor);
		setFrame(ape);
		setSize(size);
	}
	
	/**
	 * Copies size*bpe bytes, using this buffer's bpe, starting n bytes past boff into a new fmt
	 * buffer that is given this buffer's ape; n is a byte offset, not an element index.
	 */
	public Data getElementAt(int n, String fmt, int size) {
		Data eAtN = new Data(fmt, size);
		eAtN.setFrame(ape);
		eAtN.setSize(size);
		System.arraycopy(this.buf, this.boff+n, eAtN.buf, 0, size*bpe);
		return eAtN;
	}
	
	/**
	 * Returns a copy of the atom at the given index, with this buffer's format type and mode and a size of 1.
	 * 
	 * @param index The zero-based index of the atom within this buffer
	 * @return A copy of the atom at <code>index</code>
	 */
	public Data getAtomAt(int index) {
		// Builds a one-element copy with this type and mode, then copies one atom's bytes starting
		// index*spa*bps bytes past boff, so atom 3 of a CF buffer starts at byte 24.
		Data out = new Data();
		out.setFormatType(this.type);
		out.setFormatMode(this.mode);
		out.setSize(1);
		int bpA = out.bpe<0 ? (int)(-out.bpe/8+0.9) : out.bpe;
		int bpS = this.bps<0 ? (int)(-this.bps/8+0.9) : this.bps;
		System.arraycopy(this.buf, this.boff+index*this.spa*bpS, out.buf, 0,  bpA); 
		return out;
	}
	
	/**
	 * index is a byte offset past boff; one element of the given format is copied with no type
	 * conversion.
	 */
	public Data getAtomAt(int index, String format) {
		Data dat = new Data();
		dat.setFormat(format);
		dat.setSize(1);
		System.arraycopy(this.buf, this.boff+index, dat.buf, 0, dat.bpe);
		return dat;
	}
	
	/**
	 * Same as above for size consecutive elements of the given format.
	 */
	public Data getAtomAt(int index, String format, int size) {
		Data dat = new Data(format, size);
		System.arraycopy(this.buf, this.boff+index, dat.buf, 0, dat.bpe*size);
		return dat;
	}
	
	/**
	 * Copies bps bytes starting at byte index*bps, counted from the start of buf, into a
	 * one-scalar buffer of this type.
	 */
	public Data getScalarAt(int index) {
		Data dat = new Data();
		dat.setFormatMode((byte)'S');
		dat.setFormatType(this.type);
		dat.setSize(1);
		System.arraycopy(this.buf, this.bps*index, dat.buf, 0, dat.bps);
		return dat;
	}
	
	/**
	 * A non-Data value is wrapped by the Data(Object) constructor, so its type follows its Java
	 * class, and its raw bytes are then copied without conversion to this buffer's type.
	 */
	public void setScalarAt(int index, Object data) {
		Data dtmp = data instanceof Data ? (Data) data : new Data(data);
		setScalarAt(index, dtmp);
	}
	
	/**
	 * index is added to boff as a byte offset, and bps bytes are copied from the start of dat.buf.
	 */
	public void setScalarAt(int index, Data dat) {
		int bps = this.bps<0 ? (int)(-this.bps/8+0.9) : this.bps;
		System.arraycopy(dat.buf, 0, this.buf, this.boff+index, bps);
	}

	/**
	 * The atom index is scaled by spa*bps bytes, and the bytes are read from dat starting at
	 * dat.boff.
	 */
	public void setAtomAt(int index, Data dat) {
		int bps = this.bps<0 ? (int)(-this.bps/8+0.9) : this.bps;
		int benr = this.spa * bps;
		System.arraycopy(dat.buf, dat.boff, this.buf, this.boff+index*benr, benr); 
	}
	
	/**
	 * Copies one element's bytes from dat at dat.boff into slot index, with no type check.
	 */
	public void setElementAt(int index, Data dat) {
		int bpe = this.bpe<0 ? (int)(-this.bpe/8+0.9) : this.bpe;
		System.arraycopy(dat.buf, dat.boff, this.buf, this.boff+index*bpe, bpe); 
	}
	
	public int getBufLength() {
		return this.buf.length;
	}
	
	/**
	 * Returns the live array, not a copy: the data start at boff, and the array can be longer than
	 * the data.
	 */
	public byte[] getBuf() {
		return this.buf;
	}
	
	
	/*
	 * Other methods
	 */
	
	public String dump() {
		// Debug line with every layout field; the whole buf array is shown as text decoded with
		// the platform default charset.
		return "size=" + this.size + " mode=" + (char) mode + " type=" + (char) type + " rep=" + (char) rep 
				+ " attr=" + this.attr + " (bufLen=" + buf.length + ") buf=[" + new String(this.buf) + "] boff="
				+ this.boff + " bpe=" + this.bpe + " ape=" + this.ape + " spa=" + this.spa + " bps=" + this.bps;
	}
	
	public String toASCII() {
		return toASCII(0, this.size, 10);
	}
	
	/**
	 * For ASCII data the text runs from offset bytes past boff to the end of the size*bpe data
	 * bytes; other types go through toString.
	 */
	public String toASCII(int offset, int size, int radix) {
		if (this.type!='A') {
			return toString(offset, size, radix);
		}
		else return new String(this.buf, this.boff+offset, this.size*bpe-offset);
	}
	
	@Override
	public String toString() {
		return toString(0, this.size, 10);
	}
	
	/**
	 * Formats only the first value, read through toD; a Fortran-style pattern in parentheses is
	 * converted first, and DMS, LAT or LON give a degrees-minutes-seconds string instead.
	 */
	public String toString(String format) {
		if (format.startsWith("(") && format.endsWith(")")) {
			format = MFormat.convertFortranPattern(format);
		}
		double out = this.toD();
		MFormat formatter = MFormat.getNumberFormatFor(format); 

		if (format.equalsIgnoreCase("DMS") || format.equalsIgnoreCase("LAT") || format.equalsIgnoreCase("LON")) {
			return Convert.deg2dms(out);
		}
		
		return formatter.format(out).trim();
	}

	/**
	 * Lists size*ape*spa scalars from scalar index offset, comma-separated and wrapped in
	 * parentheses when there is more than one, so one CF element holding 1 and 2 prints
	 * "(1.0,2.0)". Radices 16, 8 and 2 (or 1) print each scalar's raw bytes through Convert.
	 */
	public String toString(int offset, int size, int radix) {
		// ASCII data return the text through Convert.unpackS.
		if (this.type=='A') return Convert.unpackS(this.buf, offset, this.size*bpe);
		int n = size*this.ape*spa;
		String s = "";
		if (n>1) s += "(";
		int i=offset, n1=i+n;
		if (radix==16) {
			s+=Convert.bb2hex(this.buf, i*this.bps, this.bps);
			for (i++; i<n1; i++) s+="," + Convert.bb2hex(this.buf, i*this.bps, this.bps);
		}
		else if (radix==8) {
			s+=Convert.bb2oct(this.buf, i*this.bps, this.bps);
			for (i++; i<n1; i++) s+="," + Convert.bb2oct(this.buf, i*this.bps, this.bps);
		}
		else if (radix==2 || radix==1) {
			s+=Convert.bb2bin(this.buf, i*this.bps, this.bps);
			for (i++; i<n1; i++) s+="," + Convert.bb2bin(this.buf, i*this.bps, this.bps);
		}
		else if (radix==10) {
			if (this.type=='D') {
				s+=this.getD(i++);
				for (; i<n1; i++) s+="," + this.getD(i);
			}
			else if (this.type=='F') {
				s+=this.getF(i++);
				for (; i<n1; i++) s+="," + this.getF(i);
			}
			else if (this.type=='L') {
				s+=this.getL(i++);
				for (; i<n1; i++) s+="," + this.getL(i);
			}
			else if (this.type=='I') {
				s+=this.getI(i++);
				for (; i<n1; i++) s+="," + this.getI(i);
			}
			else if (this.type=='B') {
				s+=this.getB(i++);
				for (; i<n1; i++) s+="," + this.getB(i);
			}
			else if (this.type=='X') {
				s+=this.getX(i++);
				for (; i<n1; i++) s+="," + this.getX(i);
			}
			else if (this.type=='N') {
				s+=this.getN(i++);
				for (; i<n1; i++) s+="," + this.getN(i);
			}
			else if (this.type=='P') {
				s+=this.getP(i++);
				for (; i<n1; i++) {
					// Bits are printed with no separator except a comma before every eighth one,
					// so 16 bits come out as two groups of eight digits.
					if (i%8==0) s+=",";
					s+=this.getP(i);
				}
			} 
			else s+="unknown Conversion";
		}
		else s+="unsupported radix "+radix;
		if (n>1) s+=")";
		return s;
	}
	
	/**
	 * For ASCII data this is buf itself, not a copy; other types give the bytes of toString in the
	 * platform default charset.
	 */
	public byte[] toA() {
		if (this.type=='A') return this.buf;
		return this.toString().getBytes();
	}
	
	public byte toP() {
		return (byte)(toD());
	}
	
	public byte toN() {
		return (byte)(toD());
	}
	
	/**
	 * The double is cast to int and then cut to its low 8 bits, so 300.0 gives 44 and NaN gives 0.
	 */
	public byte toB() {
		return (byte)(toD());
	}
	
	public short toI() {
		return (short)(toD());
	}
	
	/**
	 * Double to int saturates, so 3e9 gives Integer.MAX_VALUE and NaN gives 0.
	 */
	public int toL() {
		return (int)(toD());
	}
	
	public long toX() {
		return (long)(toD());
	}
	
	public float toF() {
		return (float)(toD());
	}
	
	/**
	 * Reads only the first scalar; ASCII data parse the whole text, and types without a branch
	 * give 0.
	 */
	public double toD() {
		if (this.type=='D') return unpackD(0);
		if (this.type=='F') return unpackF(0);
		if (this.type=='L') return unpackL(0);
		if (this.type=='X') return unpackX(0);
		if (this.type=='I') return unpackI(0);
		if (this.type=='B') return unpackB(0);
		if (this.type=='N') return getN(0);
		if (this.type=='P') return getP(0);
		if (this.type=='A') return Convert.s2d(toString());
		return 0d;
	}
	
	/*
	 * Data Conversion
	 */
	
	public Data convertTo(char fmt) {
		return convertTo(fmt, -1, true);											// delegate
	}
	
	/**
	 * Converts the first min(n0, n) scalars to fmt into a new buffer of n scalars, leaving any
	 * extra ones zero, and keeps the mode; two CF elements converted to D give 4 scalars in a
	 * 32-byte array, regrouped into two CD elements. When maySelf is set and nothing changes, this
	 * same object is returned, not a copy.
	 */
	public Data convertTo(char fmt, int n, boolean maySelf) {
		int n0 = this.size*this.spa;
		if (n==-1) n=n0;
		Data out;
		if (maySelf && this.type==fmt && n0==n) {
			out = this;
		}		
		else {
			int m = Math.min(n0,n);
			byte[] buf1 = new byte[n*getBPS(fmt)];
			Convert.type(this.buf, this.boff, this.type, buf1, 0, (byte)fmt, m, 1, true);
			out = new Data(buf1, 0, buf1.length, fmt, this.spa);						// repeating SPA doesn't matter here
			out.setFormatMode(this.mode);
		}
		return out;
	}
	
	/**
	 * -1 for n or spa and '_' for type keep the current values, and spa -1 also keeps the mode; an
	 * unchanged request returns this object. Otherwise n*spa scalars are converted and regrouped
	 * by setSPA, which throws if mode and spa disagree.
	 */
	Data convertTo(int n, int spa, char mode, char type) {
		if (n==-1) n=this.size;
		if (spa==-1) {
			spa=this.spa;
			mode=(char)this.mode;
		}
		if (type=='_') type=(char)this.type;
		Data out;
		if (this.size==n && this.spa==spa && this.mode==mode && this.type==type) {
			out = this;
		}
		else {
			out = convertTo(type, n*spa, false);									// delegate
			out.setSPA(spa, mode);
		}
		return out;
	}
	
	/*
	 * Bit/Byte Primitives
	 */
	
	@Deprecated
	public byte unpackP(int offset) {
		// Offsets here count bits, so boff is scaled by 8.
		return Convert.unpackP(this.buf, this.boff*8 + offset, this.rep);
	}

	@Deprecated
	public byte unpackN(int offset) {
		return Convert.unpackN(this.buf, this.boff*4 + offset, this.rep);
	}

	public byte unpackB(int offset) {
		return this.buf[this.boff + offset];
	}

	public char unpackC(int offset) {
		return (char) buf[this.boff + offset];
	}

	/**
	 * The unpack methods take a byte offset from boff, unlike the get methods below, which take a
	 * scalar index.
	 */
	public short unpackI(int offset) {
		return Convert.unpackI(this.buf, this.boff + offset);
	}

	public int unpackL(int offset) {
		return Convert.unpackL(this.buf, this.boff + offset);
	}

	public long unpackX(int offset) {
		return Convert.unpackX(this.buf, this.boff + offset);
	}

	public float unpackF(int offset) {
		return Convert.unpackF(this.buf, this.boff + offset);
	}

	public double unpackD(int offset) {
		return Convert.unpackD(this.buf, this.boff + offset);
	}
	
	public String unpackS(int offset, int size) {
		return Convert.unpackS(this.buf, this.boff + offset, size);
	}

	@Deprecated
	public void packP(int offset, byte v) {
		Convert.packP(this.buf, this.boff*8 + offset, v, this.rep);
	}

	@Deprecated
	public void packN(int offset, byte v) {
		Convert.packN(this.buf, this.boff*4 + offset, v, this.rep);
	}

	public void packB(int offset, byte v) {
		this.buf[this.boff + offset] = v;
	}

	public void packC(int offset, char v) {
		this.buf[this.boff + offset] = (byte) v;
	}

	public void packI(int offset, short v) {
		Convert.packI(this.buf, this.boff + offset, v);
	}

	public void packL(int offset, int v) {
		Convert.packL(this.buf, this.boff + offset, v);
	}

	public void packX(int offset, long v) {
		Convert.packX(this.buf, this.boff + offset, v);
	}
	
	public void packF(int offset, float v) {
		Convert.packF(this.buf, this.boff + offset, v);
	}
	
	public void packD(int offset, double v) {
		Convert.packD(this.buf, this.boff + offset, v);
	}
	
	public void packS(int offset, int size, String v) {
		Convert.packS(this.buf, this.boff + offset, size, v);
	}
	
	public void packS(int offset, int size, CharSequence v) {
		Convert.packS(this.buf, this.boff + offset, size, v);
	}
	
	public void packData(int offset, Data dat) {
		System.arraycopy(dat.buf, dat.boff, this.buf, this.boff + offset, dat.bpe);
	}
	
	/**
	 * n is a bit index, and boff is scaled to bits.
	 */
	public byte getP(int n) {
		return Convert.unpackP(this.buf, this.boff*8 + n, this.rep);
	}
	
	/**
	 * n is a nibble index, with boff scaled at two nibbles per byte.
	 */
	public byte getN(int n) {
		return Convert.unpackN(this.buf, this.boff*2 + n, this.rep);
	}
	
	public byte getB(int n) {
		return this.buf[this.boff + n];
	}
	
	public char getC(int n) {
		return (char) buf[this.boff + n];
	}
	
	/**
	 * The scalar index is shifted into a byte offset: scalar 3 is read from boff+6.
	 */
	public short getI(int n) {
		return Convert.unpackI(this.buf, this.boff + (n<<1));
	}
	
	public int getL(int n) {
		return Convert.unpackL(this.buf, this.boff + (n<<2));
	}
	
	public long getX(int n) {
		return Convert.unpackX(this.buf, this.boff + (n<<3));
	}
	
	public float getF(int n) {
		return Convert.unpackF(this.buf, this.boff + (n<<2));
	}
	
	public double getD(int n) {
		return Convert.unpackD(this.buf, this.boff + (n<<3));
	}
	
	/**
	 * n is scaled by 8 bytes, the scalar width getBPS gives for A.
	 */
	public byte[] getA(int n, int size) {
		return Convert.unpackA(this.buf, this.boff + (n<<3), size);
	}
	
	public void setP(int n, byte i) {
		Convert.packP(this.buf, this.boff*8 + n, i, this.rep);
	}
	
	public void setN(int n, byte i) {
		Convert.packN(this.buf, this.boff*2 + n, i, this.rep);
	}
	
	public void setB(int n, byte i) {
		this.buf[this.boff + n] = i;
	}
	
	public void setC(int n, char i) {
		this.buf[this.boff + n] = (byte) i;
	}
	
	public void setI(int n, short i) {
		Convert.packI(this.buf, this.boff + (n<<1), i);
	}
	
	public void setL(int n, int i) {
		Convert.packL(this.buf, this.boff + (n<<2), i);
	}
	
	public void setX(int n, long i) {
		Convert.packX(this.buf, this.boff + (n<<3), i);
	}
	
	public void setF(int n, float i) {
		Convert.packF(this.buf, this.boff + (n<<2), i);
	}
	
	public void setD(int n, double i) {
		Convert.packD(this.buf, this.boff + (n<<3), i);
	}
	
	public void setA(int n, int size, byte[] s) {
		Convert.packA(this.buf, this.boff+(n<<3), size, s);
	}
	
	/*
	 * Type Casting
	 */
	
	public Number getNumber(int index) {	
		// Boxes the scalar at index through the typed getter; ASCII and any type not listed give
		// null.
		switch (this.type) {
		case 'B': return this.getB(index);
		case 'D': return this.getD(index);
		case 'F': return this.getF(index);
		case 'I': return this.getI(index);
		case 'L': return this.getL(index);
		case 'N': return this.getN(index);
		case 'P': return this.getP(index);
		case 'X': return this.getX(index);
		default : return null;
		}
	}
	
	/**
	 * Sets the numeric value of the <code>index</code>th scalar of this data buffer to the given value.
	 * @param index The zero-based scalar index
	 * @param v The value to be set. 
	 */
	public void setNumber(int index, Number v) {
		
		// The value is narrowed with Number's conversion methods, so an Integer 300 stored in a B
		// buffer becomes 44.
		if (v == null) {
			throw new NullPointerException("Expected a number but given null.");
		}
				
		switch (this.type) {
		case 'B' : setB(index, v.byteValue()); break;
		case 'D' : setD(index, v.doubleValue()); break;
		case 'F' : setF(index, v.floatValue()); break;
		case 'I' : setI(index, v.shortValue()); break;
		case 'L' : setL(index, v.intValue()); break;
		case 'N' : setN(index, v.byteValue()); break;
		case 'P' : setP(index, v.byteValue()); break;
		case 'X' : setX(index, v.longValue()); break;
		// ASCII data, and any type not listed above, cannot hold a number and throw here.
		default: throw new UnsupportedOperationException("Can not set a numeric value in a " + this.getFormat() 
				+ " buffer");
		}		
	}
	
	/**
	 * Sizes the cached array for size*ape*spa scalars; type 0 means nothing has been cast yet. A
	 * matching array that is long enough is kept, so it can be longer than the data; P arrays get
	 * size/8 bytes, and 'u' also gets a byte array.
	 */
	private void prepArray(byte type) {
		int size = this.size * this.ape * this.spa;
		if (type==0) return;
		if (type == this.atype && size<=Array.getLength(this.array)) return;			// casted array lookup
		this.atype = type;
		switch(this.atype) {
		case 'B': this.array=new byte[size]; break;
		case 'u': this.array=new byte[size]; break;
		case 'D': this.array=new double[size]; break;
		case 'F': this.array=new float[size]; break;
		case 'X': this.array=new long[size]; break;
		case 'L': this.array=new int[size]; break;
		case 'I': this.array=new short[size]; break;
		case 'P': this.array=new byte[size/8]; break;
		}
	}
	
	public static boolean isFloat(byte t) {
		return t == 'F' || t == 'D';
	}
	
	public static String promoteFormat(String format1, String format2, String format3) {
		char m1 = format1.charAt(0);
		char m2 = format2.charAt(0);
		char m3 = getSPA(m1) >= getSPA(m2) ? m1 : m2;
		char t1 = promoteType(format1.charAt(1),format2.charAt(1));
		if (format3 != null && format3.length() > 0) {
			m2 = format3.charAt(0);
			m3 = getSPA(m3) >= getSPA(m2) ? m3 : m2;
			t1 = promoteType(t1,format3.charAt(1));
		}
		return m3 + "" + t1;
	}
	
	// TODO if we retype everything, these can be deprecated...
	public static byte promoteType(byte t1, byte t2) {
		return (byte) promoteType((char) t1,(char) t2,false,false);
	}
	
	public static char promoteType(char t1, char t2) {
		return promoteType(t1,t2,false,false);
	}
	
	public static char promoteType(char t1, char t2, char t3) {
		return promoteType(promoteType(t1,t2,false,false),t3,false,false);
	}
	
	
	
	/**
	 * A promotion into a datatype that can carry the values from both arguments, chosen by the larger number of 
	 * bytes per scalar and by whether either argument is a floating point type.
	 * 
	 * @param t1
	 * @param t2
	 * @param preferDouble if true, a promotion to a 4 byte floating point type returns 'D'ouble instead.
	 * @param neverBuffer if true, two different types always promote to 'D'ouble.
	 * @see #promoteTypeLegacy(char, char, boolean, boolean)
	 */
	public static char promoteType(char t1, char t2, boolean preferDouble, boolean neverBuffer) throws MidasException {
		char t = 'D';
		if (t1==t2) t=t1;
		else if (t1=='A' || t2=='A') throw new MidasException ("promoteType: non-numeric format type cannot be promoted");
		else if (neverBuffer);
		else {
			
			boolean havePromotionToDouble = isFloat((byte) t1) || isFloat((byte) t2);
			switch ( Math.max(getBPS(t1),getBPS(t2)) ) {
			case 2: t = 'I'; break;
			case 4: t = havePromotionToDouble ? (preferDouble ? 'D' : 'F') : 'L'; break;
			case 8: t = havePromotionToDouble ? 'D' :  'X'; break;
			default: t = 'B'; break;
			}
		}
		return t;
	}
	
	/**
	 * 
	 * @param t1
	 * @param t2
	 * @param preferDouble if true and one of the two is 'F'loat and the other is 'L'ongInt, then the promotion
	 * returns 'D'ouble.
	 * @param neverBuffer if true, two different types always promote to 'D'ouble.
	 * @see #promoteType(char, char, boolean, boolean)
	 */
	@Deprecated
	static char promoteTypeLegacy(char t1, char t2, boolean preferDouble, boolean neverBuffer) throws MidasException {
		char t = 'D';
		if (t1==t2) t=t1;
		else if (t1=='A' || t2=='A') throw new MidasException ("promoteType: non-numeric format type cannot be promoted");
		else if (neverBuffer);
		else if (t1=='D' || t2=='D');
		else if (t1=='F' || t2=='F') {
			if (preferDouble && (t1=='L' || t2=='L')) t='D'; 
			else t='F';
		}
		else if (t1=='L' || t2=='L') {
			if (preferDouble && (t1=='F' || t2=='F')) t='D'; 
			else t='L';
		}
		else if (t1=='I' || t2=='I') t='I';
		else t='B';
		return t;
	}
	
	private Object cast(byte type, boolean toArray) {
		if (this.type==72 || type==72) throw new MidasException("Cannot cast non-homogeneous data " + ((char) this.type)
				+ "->" + (char) type);
		if (this.type==type) {
			if (this.type=='D' && Native.useCastX) return Native.castD(this.buf);
			if (this.type=='F' && Native.useCast) return Native.castF(this.buf);
			if (this.type=='L' && Native.useCast) return Native.castL(this.buf);
			if (this.type=='I' && Native.useCast) return Native.castI(this.buf);
			if (this.type=='B') return this.buf;
		}
		// A different target type replaces the cached array and atype.
		if (type!=this.atype) prepArray(type);
		if (toArray) {
			Convert.bb2ja(this.buf, 0, this.type, this.array, 0, this.atype, this.size*this.ape*this.spa);
		}
		return this.array;
	}
	
	/**
	 * With toByteArray true, array1 is converted from type back into buf; a B buffer cast to B
	 * needs nothing, since its array is buf.
	 */
	private void uncast(byte type, Object array1, boolean toByteArray) {
		if (this.type==72 || type==72) throw new MidasException("Cannot uncast non-homogeneous data " + ((char) this.type) + "->" + (char) type);
		if (this.type==type) {
			if (this.type=='D' && Native.useCastX) { Native.uncastD(this.buf); return; }
			if (this.type=='F' && Native.useCast) { Native.uncastF(this.buf); return; }
			if (this.type=='L' && Native.useCast) { Native.uncastL(this.buf); return; }
			if (this.type=='I' && Native.useCast) { Native.uncastI(this.buf); return; }
			if (this.type=='B') return;
		}
		if (toByteArray) {
			Convert.ja2bb(array1, 0, type, this.buf, 0, this.type, this.size*this.ape*this.spa);
		}
	}
	
	/**
	 * Pair with uncast(double[], boolean); with toByteArray true there, changes made to the array
	 * are written back into buf.
	 */
	public double[] castD(boolean toArray) {
		return (double[]) cast((byte)'D', toArray);
	}
	
	public float[] castF(boolean toArray) {
		return (float[]) cast((byte)'F', toArray);
	}
	
	public long[] castX(boolean toArray) {
		return (long[]) cast((byte)'X', toArray);
	}
	
	public int[] castL(boolean toArray) {
		return (int[]) cast((byte)'L', toArray);
	}
	
	public short[] castI(boolean toArray) {
		return (short[]) cast((byte)'I', toArray);
	}
	
	public byte[] castB(boolean toArray) {
		return (byte[]) cast((byte)'B', toArray);
	}	

	public void uncast(double[] d, boolean toByteArray) {
		uncast((byte)'D', d, toByteArray);
	}

	public void uncast(float[] f, boolean toByteArray) {
		uncast((byte)'F', f, toByteArray);
	}
	
	public void uncast(long[] l, boolean toByteArray) {
		uncast((byte)'X', l, toByteArray);
	}
	
	public void uncast(int[] i, boolean toByteArray) {
		uncast((byte)'L', i, toByteArray);
	}
	
	public void uncast(short[] i, boolean toByteArray) {
		uncast((byte)'I', i, toByteArray);
	}
	
	public void uncast(byte[] b, boolean toByteArray) {
		uncast((byte)'B', b, toByteArray);
	}
	
	/**
	 * The target type follows the array's class; an array of any other class is left alone.
	 */
	public void toArray(Object array) {
		toArray(array, 0);
	}
	
	public void toArray(Object array, int offset) {
		if (array instanceof float[]) toArray(array, offset, (byte)'F');
		else if (array instanceof double[]) toArray(array, offset, (byte)'D');
		else if (array instanceof long[]) toArray(array, offset, (byte)'X');
		else if (array instanceof int[]) toArray(array, offset, (byte)'L');
		else if (array instanceof short[]) toArray(array, offset, (byte)'I');
		else if (array instanceof byte[]) toArray(array, offset, (byte)'B');
	}
	
	/**
	 * Converts size*ape*spa scalars from byte 0 of buf into array, starting at index offset.
	 */
	public void toArray(Object array, int offset, byte type) {
		Convert.bb2ja(this.buf, 0, this.type, array, offset, type, this.size*this.ape*this.spa);
	}
	
	/**
	 * Writes the cached array back into buf, taking its type from atype.
	 */
	public void fromArray() {
		Convert.ja2bb(this.array, 0, this.atype, this.buf, 0, this.type, this.size*this.ape*this.spa);
	}
	
	public void fromArray(Object array) {
		// The cached array is recognised by identity, so atype rather than the Java class gives
		// its type, which matters for cached byte arrays of type u or P.
		if (array==this.array) fromArray();
		else if (array instanceof float[]) fromArray(array, 0, (byte)'F');
		else if (array instanceof double[]) fromArray(array, 0, (byte)'D');
		else if (array instanceof long[]) fromArray(array, 0, (byte)'X');
		else if (array instanceof int[]) fromArray(array, 0, (byte)'L');
		else if (array instanceof short[]) fromArray(array, 0, (byte)'I');
		else if (array instanceof byte[]) fromArray(array, 0, (byte)'B');
	}
	
	public void fromArray(Object array, int offset, byte type) {
		Convert.ja2bb(array, offset, type, this.buf, 0, this.type, this.size*this.ape*this.spa);
	}
	
	/**
	 * Only ASCII buffers change: up to bpe bytes of s, in the platform default charset, go to byte
	 * 0 and the rest of the first element is padded with spaces, so a longer string is cut to bpe
	 * bytes.
	 */
	public void fromString(String s) {
		if (this.type!='A') return;
		int l = s.length();
		if (l>this.bpe) l=this.bpe;
		System.arraycopy(s.getBytes(), 0, this.buf, 0, l);
		for (int i=l; i<this.bpe; i++) this.buf[i]=' ';  
	}
	
	/**
	 * With more than one element this returns the atom at index, otherwise the scalar at index.
	 */
	public Data getIndex(int index) {
		if (this.size>1) return getAtomAt(index); 
		return getScalarAt(index);
	}
	
	public Object getHeader() {
		return this.header;
	}
	
	public void setHeader(Object header) {
		this.header = header;
	}
	
	public void setIndex(int index, Object value) {
		// TODO We need to implement this; for now, do nothing.
		Shell.warning("Data.setIndex: Not yet implemented. This does nothing");
	}
	
	public static int getKeyIndex(String key) {
		return KeyObject.getKeyIndex(key);
	}
	
	/**
	 * Returns the values of this buffer as a vector of boxed scalars, or of strings for ASCII data.
	 * 
	 * @return The values of this buffer
     */
	public Vector<Object> toVector() {
		// Boxes all size*ape*spa scalars in buffer order; ASCII data give one string per element
		// of bpe bytes, and any other type gives an empty vector.
		int n = this.size * this.ape * this.spa;
		Vector<Object> v = new Vector<>(n);
		switch(this.type) {
		case 'B':
			for (int i=0; i<n; i++) {
				v.addElement(Byte.valueOf(this.buf[this.boff+i]));
			}
			break;
		case 'N':
			for (int i=0; i<n; i++) {
				v.addElement(Byte.valueOf(this.getN(i)));
			}
			break;
		case 'P':
			for (int i=0; i<n; i++) {
				v.addElement(Byte.valueOf(this.getP(i)));
			}
			break;
		case 'I':
			for (int i=0; i<n; i++) {
				v.addElement(Short.valueOf(this.unpackI(i*2)));
			}
			break;
		case 'L':
			for (int i=0; i<n; i++) {
				v.addElement(Integer.valueOf(this.unpackL(i*4)));
			}
			break;
		case 'X':
			for (int i=0; i<n; i++) {
				v.addElement(Long.valueOf(this.unpackX(i*8)));
			}
			break;
		case 'F':
			for (int i=0; i<n; i++) {
				v.addElement(Float.valueOf(this.unpackF(i*4)));
			}
			break;
		case 'D':
			for (int i=0; i<n; i++) {
				v.addElement(Double.valueOf(this.unpackD(i*8)));
			}
			break;
		case 'A':
			for (int i=0, j=0; i<this.size; i++, j+=this.bpe) {
				v.addElement(this.unpackS(j, this.bpe));
			}
			break;
		}
		return v;
	}


	/**
	 * Two Data objects that both have spa 1 compare by value with EQ_CS; otherwise they compare by
	 * magnitude. A non-Data object compares by toString text, and null throws.
	 */
	@Override
	public int compareTo(Object o) {
		if (o==this) return 0;
		if (o==null) {
			throw new NullPointerException("Can not compare " + this + " to " + o + ".");
		}
		if (o instanceof Data) {
			Data that = (Data) o;
			if (this.spa == 1 && that.spa == 1) return compareTo((Data) o, 128);
			else return compareTo((Data) o, EQ_MAG|EQ_CS);
		}
		
		return this.toString().compareTo(o.toString());	
	}
	
	/**
	 * Returns -1, 0 or 1 from a sign. EQ_DEF picks EQ_CS, adding EQ_MAG when neither side has spa
	 * 1.
	 */
	public int compareTo(Data o, int flags) {
		if (o==this) {
			return 0;
		}
		if (o==null) {
			throw new NullPointerException("Can not compare " + this + " to " + o + ".");
		}
		if (flags == EQ_DEF) {
			if (this.spa == 1) flags = 128;
			else if (o.spa == 1) flags = 128;
			else flags = 128|64;
		}
		// ASCII on either side compares text, ignoring case unless EQ_CS is set.
		if (this.type == 65 || o.type == 65) {
			String sO = this.toString();
			String sA = o.toString();
			if ((flags & 128) == 0) {
				sO = sO.toUpperCase();
				sA = sA.toUpperCase();
			}
			return sO.compareTo(sA);
		}
		// flags of -1 skips the single-element check and compares first values only.
		if (flags == -1) {
			return (int)Math.signum(this.toD() - o.toD());
		}
		if (this.size != 1 || o.size != 1 || this.ape != 1 || o.ape != 1) {
			throw new IllegalArgumentException("Can not compare data buffers with more than one atom given buffers with "
					+ "sizes " + this.size + " and " + o.size + " and atom-per-element (APE) " + this.ape + " and "
					+ o.ape + ".");
		}
		// Compares the norms of the single atoms: CF holding 3 and 4 against SD 4 compares 5 with
		// 4 and gives 1.
		if ((flags & 64) != 0) {
			double[] mag0 = this.getMagnitude();
			double[] mag1 = o.getMagnitude();
			return (int) Math.signum(mag0[0] - mag1[0]);
		}
		else if (this.spa == 1 && o.spa == 1) {
			return (int) Math.signum(this.toD() - o.toD());
		}	
		throw new IllegalArgumentException("Can not directly compare non-scalar values. Given values with formats " + 
				this.getFormat() + " and " + o.getFormat() + ".");
	}
		
	/**
	 * tol counts only with EQ_TOL or EQ_ABSTOL, and EQ_DEF becomes EQ_DEFAULT. Without EQ_SIZE
	 * only the first min(size) elements are compared. EQ_BIN compares bytes, EQ_VEQ compares
	 * scalars after promoting both to a common type, and EQ_MAG compares norms, checked in that
	 * order.
	 */
	public boolean equals(Data other, int flags, double tol) {
		if (other==this) {
			return true;
		}
		if (other==null) {
			return false;
		}
		if ((flags & (EQ_TOL|EQ_ABSTOL)) == 0) tol = 0.;
		if (flags == EQ_DEF) flags = EQ_DEFAULT;
		if (this.type==65 || other.type==65) {
			if ((flags & EQ_CS) != 0) return this.toString().equals(other.toString());
			else return this.toString().equalsIgnoreCase(other.toString());
		}
		if ((flags&EQ_SIZE)!=0 && this.size!=other.size) return false;
		int size = Math.min(this.size,other.size);
		boolean doAbs = (flags & EQ_ABSTOL) != 0;
		if ((flags&EQ_BIN)!=0) {
			if (this.bpe != other.bpe) return false;
			// The same array at the same offset matches without scanning bytes.
			if (this.boff==other.boff && this.buf==other.buf) return true;
			int i = this.boff, i2=other.boff, ilim = i+size*this.ape*this.spa*this.bps;
			while (i<ilim) {
				if (this.buf[i]!=other.buf[i2]) return false;
				i++; i2++;
			}
		}
		else if ((flags & EQ_VEQ)!=0) {
			if (this.ape!=other.ape) return false;
			if (this.spa!=other.spa) return false;
			byte t0 = this.type;
			if (this.type!=other.type) t0 = promoteType(this.type, other.type); 
			// packed types are compared as bytes
			if (t0=='P' || t0=='N') t0='B'; 
			Object copyA = this.cast(t0, true);
			Object copyO = other.cast(t0, true);
			boolean result;
			if (doAbs) result = Tolerance.equalsWithAbsTolerance(copyA, 0, copyO, 0, size*this.ape*this.spa, tol);
			else result = Tolerance.equalsWithTolerance(copyA, 0, copyO, 0, size*this.ape*this.spa, tol);
			// false leaves buf unchanged, since the arrays were only read.
			this.uncast(t0, copyA, false);
			other.uncast(t0, copyO, false);
			return result;
		}
		else if ((flags & (EQ_MAG|EQ_VEQ))!=0) {
			if (this.ape!=other.ape) {
				return false;
			}
			if (doAbs) return Tolerance.equalsWithAbsTolerance(this.getMagnitude(), 0, other.getMagnitude(), 0, size*this.ape, tol);
			else return Tolerance.equalsWithTolerance(this.getMagnitude(), 0, other.getMagnitude(), 0, size*this.ape, tol);
		}
		// With none of EQ_BIN, EQ_VEQ or EQ_MAG set, or after an EQ_BIN scan finds no difference,
		// the buffers count as equal.
		return true;
	}
	
	/**
	 * Returns the <code>EQ_XXX</code> flags for a test operator. &quot;==&quot; and a <code>spec</code> without a
	 * &quot;/&quot; give <code>EQ_DEFAULT</code>, &quot;~=&quot; adds a tolerance. Otherwise the letters after the
	 * first &quot;/&quot; (B, S, T, M, C, V, separated by &quot;/&quot;) select the flags; when none of 
	 * <code>EQ_BIN</code>, <code>EQ_MAG</code> or <code>EQ_VEQ</code> is given, <code>EQ_VEQ</code> is added.
	 * 
	 * @param spec The test operator specification.
	 * @param absFlag If <code>true</code>, a requested <code>EQ_TOL</code> is replaced by <code>EQ_ABSTOL</code>.
	 * @return The combined <code>EQ_XXX</code> flags.
	 */
	static int parseTestFlag(String spec, boolean absFlag) {
		// "==" gives EQ_DEFAULT; "~=" adds EQ_TOL, or EQ_ABSTOL when absFlag is set.
		if (spec.equals("==")) return EQ_DEFAULT;
		if (spec.equals("~=")) return absFlag ? EQ_DEFAULT|EQ_ABSTOL : EQ_DEFAULT|EQ_TOL;
		int ix = spec.indexOf('/');
		if (ix < 0) return EQ_DEFAULT;
		// The letters sit at positions 0, 1, 5, 6, 7 and 8 of the list, matching the bit numbers
		// of EQ_BIN, EQ_SIZE, EQ_TOL, EQ_MAG, EQ_CS and EQ_VEQ; each '/' becomes '|' before the
		// mask is parsed.
		int flag = Parser.mask("B,S,,,,T,M,C,V", spec.substring(ix + 1).replace('/', '|'), 0);
		if ( (flag&(EQ_BIN|EQ_VEQ|EQ_MAG)) == 0) flag |= EQ_VEQ;
		// absFlag swaps a requested EQ_TOL for EQ_ABSTOL.
		if ( (absFlag) && ( (flag&EQ_TOL) != 0 ) ) flag = (flag & (~EQ_TOL)) | EQ_ABSTOL;
		return flag;
	}
	
	/**
	 * Returns the element-wise L2 norms of the data, or <code>null</code> if the data are of type ASCII.
	 * 
	 * @return The L2 norms of the vector elements that are represented by respective atoms within this data object.
	 */
	public double[] getMagnitude() {
		// Casts to double and takes the square root of the summed squares of each group of spa
		// scalars, so a CF atom holding 3 and 4 gives 5; uncast with false leaves buf unchanged.
		if (this.type == 65) return null;
		double[] r = this.castD(true);
		double[] out = new double[r.length/this.spa];
		for (int i=0, k=0; i<out.length; i++) {
			double mag = 0;
			for (int j=0; j<this.spa; j++, k++) {
				mag += r[k] * r[k];
			}
			out[i] = Math.sqrt(mag);
		}
		this.uncast(r, false);
		return out;
	}
	
	/**
	 * Only the first 32 bytes plus the length are hashed, so arrays of equal length that differ
	 * only after byte 32 collide; null gives 0.
	 */
	public static int hashCodeByteArray(final byte[] b) {
		final int prime = 31;
		if (b == null) return 0;
		int result = 1;
		
		for (int i = 0; i < b.length && i < MAX_BYTES_FOR_HASHCODE; i++) {
			result = prime * result + b[i];
		}
		
		// consider the length too
		return prime * result + b.length;
	}
	
	/**
	 * Hashes <b>size</b>, <b>mode</b>, <b>type</b> and the <b>beginning part</b> of the <b>buffer</b>.
	 */
	@Override
	public int hashCode() {
		// Hashes the whole buf array from index 0, the same fields equals(Object) compares, so
		// equal objects get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + size;
		result = prime * result + mode;
		result = prime * result + type;
		result = prime * result + hashCodeByteArray(buf);
		return result;
	}
	
	/**
	 * Compares <b>size</b>, <b>mode</b>, <b>type</b> and the whole <b>buffer</b>.
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares the raw arrays in full, so equal values stored at a different boff or with
		// extra capacity count as unequal; rep, ape and attr are not compared.
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof Data)) return false;
		
		Data other = (Data) obj;
		if (size != other.size) return false;
		if (mode != other.mode) return false;
		if (type != other.type) return false;
		if (!Arrays.equals(buf, other.buf)) return false;
		return true;
	}
		
}
