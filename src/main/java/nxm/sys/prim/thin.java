package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * Thins a file: keeps the elements FSTART up to (not including) FEND of each frame of a type
 * 2000 file, or of the whole of a type 1000 file (PLOT's Y cut takes a column of a raster so).
 */
public class thin extends Primitive {

	private DataFile hi, ho;
	private Data din, dout;
	private int fstart, n;

	public int open(){
		hi = MA.getDataFile("IN","1000,2000","",0);
		hi.open();
		int len = (hi.typeClass == 2) ? hi.getFrameSize() : (int)hi.getSize();
		fstart = Math.max(0, Math.min((int)MA.getD("FSTART"), len));
		int fend = (int)MA.getD("FEND", -1);
		if (fend < 0 || fend > len) fend = len;
		n = Math.max(0, fend-fstart);
		ho = MA.getDataFile("OUT",hi,0);
		if (hi.typeClass == 2) ho.setFrameSize(Math.max(1, n));
		else ho.setStart(hi.getStart()+fstart*hi.getDelta());
		ho.open();
		din = hi.getDataBuffer((hi.typeClass == 2) ? 1 : len);
		dout = new Data();
		dout.setFormat(hi.getFormat());
		dout.setSize(n);
		return 0;
	}

	public int process(){
		int len = hi.read(din);
		if (len <= 0) return (len < 0) ? 9 : NOOP;
		System.arraycopy(din.buf, din.boff+fstart*din.spa*din.bps, dout.buf, dout.boff, n*dout.bpe);
		ho.write(dout);
		return (hi.typeClass == 2) ? 0 : 9;
	}

	public int close(){
		hi.close();
		ho.close();
		return 0;
	}

}
