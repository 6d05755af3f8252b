/*
 * Runs a postfix calculator over data streams. open parses the arguments in order into an ArgStack
 * as operators, PUSH, POP, swap, constants, input files ("<" or any word that is not a constant)
 * and output files (">"). When no argument starts with ">", the first argument is the output and
 * is parsed last. Each process call walks the stack: inputs read one block into their vectors,
 * variables are re-evaluated, operators run in the chosen type, and outputs write xfero elements,
 * the shortest length read in that pass.
 */
package nxm.sys.prim;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.ArgStack;
import nxm.sys.libm.Argument;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;

public class fcalculator extends Primitive implements DataTypes {

	private ArgStack calc;
	private int xfero;
	private char type;
	private DataFile [] dfs;
	private int ndf=0;
	private int idf=-1;
	private boolean hasInput;
	private boolean propHeader=true;

	public int open(){
		int nargs=MA.numberOf();
		boolean mon=MA.getState("/MON",false);
		type=MA.getU("/TYPE","F").charAt(0);
		xfer=MA.getL("/TL",1024);
		calc=new ArgStack(nargs,nargs,type,xfer,0);
		dfs=new DataFile[nargs];
		propHeader=MA.getState("/PROPHEADER",propHeader);
		// The first argument counts as the output only when no argument is explicitly marked with
		// ">".
		boolean output1st=true;
		for(int i=1;i<=nargs;i++){
			String arg=MA.getU(i);
			if(arg.startsWith(">")) output1st=false;
		}
		for(int i=1;i<=nargs;i++){
			// The implicit output is added after all the other arguments, so its header can come
			// from an input already opened.
			if(output1st&&i==1) continue;
			String argu=MA.getU(i);
			Operator op=Operators.get(argu);
			if(op!=null){
				calc.parseOperator(argu,op);
			} else if(argu.equals("PUSH")){
				calc.parsePush();
			} else if(argu.equals("POP")){
				calc.parsePop();
			} else if(argu.equals("<>")){
				calc.parseSwap();
			} else if(argu.startsWith("<")){
				String cs=MA.getCS(i).substring(1);
				parseFileIn(cs);
			} else if(argu.startsWith(">")){
				String cs=MA.getCS(i).substring(1);
				parseFileOut(cs);
			} else if(!calc.parseConstant(argu,this,true,mon)){
				String cs=MA.getCS(i);
				parseFileIn(cs);
			}
		}
		if(output1st){
			String argu=MA.getCS(1);
			parseFileOut(argu);
		}
		calc.parseDone();
		if(!hasInput) calc.badArg("Need at least one input file");
		return 0;
	}

	public int process(){
		// xfero restarts at the full transfer length each pass and is lowered by any short input
		// read.
		xfero=xfer;
		int ndone=0;
		for(int i=0;i<calc.nArgs;i++){
			Argument arg=calc.args[i];
			if(arg.kind==11){ // file input
				ndone+=dataIn(arg);
			} else if(arg.kind==12){ // file output
				dataOut(arg);
			} else if(arg.kind==3){ // variable input
				updateVariable(arg);
			} else {
				switch(calc.type){
				case 'L':
					arg.op.process(arg.lv,arg.size,arg.mode);
					break;
				case 'F':
					arg.op.process(arg.fv,arg.size,arg.mode);
					break;
				case 'D':
					arg.op.process(arg.dv,arg.size,arg.mode);
					break;
				}
			}
		}
		// Any input at end of data or returning a short block ends the run after this pass's
		// outputs are written.
		return (ndone>0)?9:0;
	}

	public int close(){
		for(int i=0;i<ndf;i++){
			dfs[i].close();
		}
		return 0;
	}

	private void parseFileIn(String arg){
		DataFile df=new DataFile();
		df.init(this,arg,"1000,2000","S#,C#,V#",0);
		df.open(1);
		addProgressFeed(df);
		int nxfer=xfer;
		// For type 2000 input each read is one frame, so the per-argument length becomes the
		// subsize and xfer drops to 1, which also applies to files parsed later.
		if(df.typeClass==2){
			nxfer=df.getSubSize();
			xfer=1;
		}
		df.buffer=df.getDataBuffer(xfer,(byte)type);
		Argument arg1=calc.parseStackIn(arg,df.buffer,nxfer);
		// idf picks the header template for outputs: the latest input while xfer exceeds 1 or the
		// input is type 2000, otherwise the first input.
		if((xfer>1)||(df.typeClass==2)||(idf<0)) idf=ndf;
		arg1.info=ndf;
		dfs[ndf++]=df;
		hasInput=true;
	}
	private void parseFileOut(String arg){
		DataFile df=new DataFile();
		// Without a prior input the output defaults to type 1000 scalar float.
		if(idf>=0) df.init(this,arg,dfs[idf],0);
		else df.init(this,arg,"1000","SF",0);
		df.setFormat(calc.getFormat());
		df.open(2);
		df.buffer=df.getDataBuffer(xfer,(byte)type);
		Argument arg1=calc.parseStackOut(arg);
		arg1.info=ndf;
		dfs[ndf++]=df;
	}

	private int dataIn(Argument arg){
		DataFile df=dfs[arg.info];
		int length=df.read(df.buffer);
		if(length<0){
			// At end of data xfero becomes 0, so outputs in this pass write nothing.
			xfero=0;
			return 1;
		}
		if(length<xfero) xfero=length;
		if(type=='F') df.buffer.toArray(arg.fv[0]);
		else if(type=='D') df.buffer.toArray(arg.dv[0]);
		else if(type=='L') df.buffer.toArray(arg.lv[0]);
		// With xfer 1024 and 300 elements read, xfero is 300, 1 is returned, and process returns 9
		// after writing 300 elements.
		return (length<xfer)?1:0;
	}

	private void updateVariable(Argument arg){
		// The variable is re-resolved by name on every pass, so changes made while running reach
		// the calculation.
		Data data=(Data)Convert.s2o(arg.name,type,this);
		if(type=='F') data.toArray(arg.fv[0]);
		else if(type=='D') data.toArray(arg.dv[0]);
		else if(type=='L') data.toArray(arg.lv[0]);
	}

	private void dataOut(Argument arg){
		DataFile df=dfs[arg.info];
		// When enabled, the template input's current block header is copied onto each output
		// block.
		if(idf>=0&&propHeader) df.buffer.setHeader(dfs[idf].buffer.getHeader());
		if(type=='F') df.buffer.fromArray(arg.fv[0]);
		else if(type=='D') df.buffer.fromArray(arg.dv[0]);
		else if(type=='L') df.buffer.fromArray(arg.lv[0]);
		df.write(df.buffer,xfero);
	}

}
