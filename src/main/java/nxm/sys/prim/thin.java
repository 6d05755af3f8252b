package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * Thins a file: keeps the elements FSTART up to (not including) FEND of each frame of a type
 * 2000 file, or of the whole of a type 1000 file or pipe (PLOT's Y cut takes a column of a raster
 * so). A type 1000 input is read a transfer at a time, as a pipe's size is not known.
 */
public class thin extends Primitive {

	private DataFile hi, ho;
	private Data din, dout;
	private int fstart, n, pos;

	public int open(){
		hi = MA.getDataFile("IN","1000,2000","",0);
		hi.open();
		// len is the frame size for type 2000, unbounded for a pipe, and the file size otherwise.
		int len = (hi.typeClass == 2) ? hi.getFrameSize() : hi.isPipe() ? Integer.MAX_VALUE : (int)hi.getSize();
		// FSTART is clamped to 0 through len.
		fstart = Math.max(0, Math.min((int)MA.getD("FSTART"), len));
		int fend = (int)MA.getD("FEND", -1);
		// A negative FEND, or one past len, means up to len.
		if (fend < 0 || fend > len) fend = len;
		n = Math.max(0, fend-fstart);
		pos = 0;
		ho = MA.getDataFile("OUT",hi,0);
		if (hi.typeClass == 2) {
			// The frame size is at least 1, even when nothing is kept.
			ho.setFrameSize(Math.max(1, n));
			// The output starts FSTART elements later: xstart 0, delta 0.5 and FSTART 4 give 2.
			ho.setXStart(hi.getXStart()+fstart*hi.getXDelta());
		}
		else ho.setStart(hi.getStart()+fstart*hi.getDelta());
		ho.open();
		din = hi.getDataBuffer((hi.typeClass == 2) ? 1 : xfer);
		dout = new Data();
		dout.setFormat(hi.getFormat());
		dout.setSize((hi.typeClass == 2) ? n : xfer);
		return 0;
	}

	public int process(){
		int len = hi.read(din);
		// A read of 0 has no data yet and tries again.
		if (len <= 0) return (len < 0) ? 9 : NOOP;
		if (hi.typeClass == 2) {
			// Each frame gives the n elements from FSTART, whose byte offset is fstart*spa*bps.
			System.arraycopy(din.buf, din.boff+fstart*din.spa*din.bps, dout.buf, dout.boff, n*dout.bpe);
			ho.write(dout);
			return 0;
		}
		// the elements of this transfer from FSTART up to FEND
		int a = Math.max(0, fstart-pos), b = Math.min(len, fstart+n-pos);
		pos += len;
		if (b > a) {
			// With FSTART 1500, n 200 and a transfer of 1000 at pos 1000, a is 500 and b 700, so
			// 200 are written.
			System.arraycopy(din.buf, din.boff+a*din.bpe, dout.buf, dout.boff, (b-a)*dout.bpe);
			ho.write(dout, b-a);
		}
		// Reading goes on until FSTART+n elements have gone by.
		return (pos < fstart+n) ? 0 : 9;
	}

	public int close(){
		hi.close();
		ho.close();
		return 0;
	}

}
