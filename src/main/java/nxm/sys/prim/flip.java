package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class flip extends Primitive {

	private DataFile hi, ho;
	private Data data;
	private double offset;

	public int open(){
		hi   = MA.getDataFile("IN");
		hi.open();
		ho   = MA.getDataFile("OUT",hi,0);
		ho.setDelta(-hi.getDelta());
		// Output runs backwards: it starts at the input's end abscissa with negated spacing.
		ho.setStart(hi.getStart()+hi.size*hi.getDelta());
		ho.find(1);
		if(hi.getURL().equals(ho.getURL())) M.error("Cannot flip file onto itself");
		ho.open();
		xfer = MA.getL("/TL",1);
		data=hi.getDataBuffer(xfer);
		// Reading begins with the last block; offset steps back by each length read.
		offset=hi.size-xfer;
		return 0;
	}

	public int process(){
		int len=hi.read(data,offset);
		if(len<0) return 9;
		ho.write(data,len);
		offset-=len;
		// An offset at or below minus the length read means the block at the file start has been written.
		if(offset<=-len) return 9;
		// A shorter leading remainder is read next with a buffer of just that length.
		if(offset<0){ data=hi.getDataBuffer((int)(len+offset)); offset=0; }
		return 0;
	}

	public int close(){
		hi.close();
		ho.close();
		return 0;
	}

}
