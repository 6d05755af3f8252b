package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

/** this primitive combines data from two input streams into a complex output.
 *  the input streams may be real,complex,ri,ir or may be constants.
 *
 *  @see Primitive
 */
public class mux extends Primitive {
	private DataFile hc; // handles to input, output files
	private DataFile hr;
	private DataFile hi;
	private Data dc; // input, output buffers
	private Data dr;
	private Data di;
	private double constant; // constant value for imaginary input
	private int mode;

	public static String modeList = "RI,RR,II,IR";
	/**
	 * Modes are 1-based indices into modeList. The first letter is the input written to the real
	 * part, the second the input written to the imaginary part.
	 */
	private static int mRI = 1;
	private static int mRR = 2;
	private static int mII = 3;
	private static int mIR = 4;

	public int open() {
		mode = MA.getSelectionIndex("/MODE",modeList,mRI);
		hr = MA.getDataFile("REAL","1000","S#",0);
		hr.open(); // mandatory argument
		hi = MA.getDataFile("IMAG","1000","S#",0);
		// With /CONST the IMAG input stays closed and a constant fills the missing half of each
		// output element instead.
		if (!MA.getState("/CONST")) hi.open(); // must exist

		// find correct format type of output (least smallest)
		byte type = hr.getFormatType();
		// The two inputs must have the same xdelta and xunits. The output type is promoted to hold
		// both input types.
		if (hi.isOpen) {
			if (hr.getXDelta() != hi.getXDelta()) M.error("File xdeltas do not match");
			if (hr.getXUnits()!= hi.getXUnits()) M.error("File xunits do not match");
			type = Data.promoteType(type, hi.getFormatType());
		}

		hc = MA.getDataFile("COMP",hr,0);
		hc.setFormatMode((byte) 67);
		hc.setFormatType(type);
		hc.open(2); // mandatory argument
		// The transfer length is the number of elements per block, with a minimum of 1. It can be
		// overridden with /TL.
		xfer = (int) Math.max(1.,bufSize/hc.dbpe); // number of elems in a read block
		xfer = MA.getL("/TL",xfer);
		dr = hr.getDataBuffer(xfer, type);
		dc = hc.getDataBuffer(xfer, type);
		if (hi.isOpen) di = hi.getDataBuffer(xfer, type);
		else setConstant(MA.getD("IMAG"));
		return 0;
	}

	public int process() {
		// read data, imaginary is optional (constant)
		int nr = hr.read(dr);
		if (nr==0) return -1;
		if (nr<0) return 9;

		int ni;
		if (hi.isOpen) ni = hi.read(di);
		else ni = nr;
		if (ni==0) return -1;
		if (ni<0) return 9;
		// Only the shorter of the two reads is combined and written, so any extra elements read
		// from the longer input are dropped.
		int n = Math.min(nr,ni);

		// combine data
		if (hr.isOpen) {
			if ((mode==mRI)||(mode==mRR))
				DataOp.copy(dr,0,dr.bpe,dc,0*dc.bps,dc.bpe,dr.bpe,n);
			if ((mode==mIR)||(mode==mRR))
				DataOp.copy(dr,0,dr.bpe,dc,1*dc.bps,dc.bpe,dr.bpe,n);
		}

		if (hi.isOpen) {
			if ((mode==mRI)||(mode==mII))
				DataOp.copy(di,0,di.bpe,dc,1*dc.bps,dc.bpe,di.bpe,n);
			if ((mode==mIR)||(mode==mII))
				DataOp.copy(di,0,di.bpe,dc,0*dc.bps,dc.bpe,di.bpe,n);
		}


		hc.write(dc,n);
		return 0;
	}

	public int close() {
		hr.close();
		hi.close();
		hc.close();
		return 0;
	}

	public void setConstant(double d) {
		constant = d;
		DataOp.fill(dc,0,d,xfer);
	}

	public double getConstant() { return constant; }

	public void setMode(String C) {
		// An unknown name keeps the current mode. The result is the 1-based list index used by the
		// mode constants.
		mode = Parser.find(modeList,C,mode);
	}
}
