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
		// A negative offset means the block that reaches the file start has already been written.
		if(offset<0) return 9;
		return 0;
	}

	public int close(){
		hi.close();
		ho.close();
		return 0;
	}

}
