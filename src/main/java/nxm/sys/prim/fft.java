/*
 * Computes spectra of one or two input streams. Each transfer of nin samples has its mean
 * optionally removed, is multiplied by a window that also carries the scale factor, zero-padded to
 * nfft, and transformed. Reads advance by stride, so successive transfers overlap by the OVER
 * fraction. Spectra are averaged linearly over navg transfers and, when nexp exceeds 1, blended
 * exponentially across averages. Output is one type 2000 frame per average for each input plus an
 * optional cross spectrum. setNFft reopens in state 7, where the averaging, overlap and window
 * settings are kept.
 */
package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.Fft;

public class fft extends Primitive {

	public static final String windowList =DataOp.windowList;
	public static final String partialList="None,All,Start";
	public static final int P_NONE=1, P_ALL=2, P_START=3;
	public static final String packList   ="Unpack,DC,Zero";
	public static final int P_UNPACK=1, P_DC=2, P_ZERO=3;

	private DataFile hi1,ho1,hi2,ho2,hox;
	private Data dbi1, dbi2, dbf1, dbf2, dbfx, dbo, dbw, dba1, dba2, dbax, dac, db;
	private int nfft, nin, nrot, nout, navg, nexp, iavg, iexp, stride, pack, partial;
	private double factor, over, size, rnavg, rnexp;
	private boolean mag, psd, log, fdb, cxm, absc, out1d, in2d, dp, ac;
	private String wname;

	private Fft fft;

	public int open(){
		hi1=MA.getDataFile("IN1","1000,2000","S#,C#",0);
		hi1.open(131072);
		in2d=(hi1.typeClass==2);
		hi2=MA.getDataFile("IN2","1000,2000","S#,C#",0);
		hi2.open(131136);
		nfft=MA.getL("NFFT");
		// An NFFT of -1 uses the whole input size as the transform length.
		if(nfft==-1) nfft=(int)hi1.getSize();
		nin=MA.getL("/TL",nfft);
		psd=MA.getState("/PSD");
		log=MA.getState("/LOG");
		fdb=MA.getState("/DBF");
		// Magnitude output is on by default when any of DBF, LOG or PSD is requested.
		mag=MA.getState("/MAG",fdb||log||psd);
		absc=MA.getState("/ABSC",true);
		out1d=MA.getState("/1D");
		ac=MA.getState("/AC");
		dp=MA.getState("/DP");
		partial=MA.getSelectionIndex("/PARTIAL",partialList,P_START);
		// keep the current parameters when re-opened for a zoom
		if(state != 7) {
			navg=MA.getL("NAVG");
			over=MA.getD("OVER");
			nexp=MA.getL("/NEXP",1);
			wname=MA.getS("WIN");
		}
			double dxhi1=hi1.getXDelta();
			double dfhi1=1.0/(nfft*dxhi1);
			cxm=(hi1.spa==2||(hi2.isOpen&&hi2.spa==2));
			double dyhi1, yshi1;
			// For type 2000 input each row is one transfer, so nin is the subsize and the row
			// spacing and start come from the Y axis.
			if(in2d){
				nin=hi1.getSubSize();
				dyhi1=hi1.getYDelta();
				yshi1=hi1.getYStart();
				hi1.setFS(0);
				hi2.setFS(0);
				setOverlap(over);
			} else {
				setOverlap(over);
				// Output rows are stride samples apart in time, since that is how far each
				// transfer advances.
				dyhi1=dxhi1*stride;
				yshi1=hi1.getXStart();
				if(hi2.isOpen) hi1.align(hi2,absc,false);
			}
			size=hi1.size;
			if(hi2.isOpen) size=Math.min(hi2.size,size);
			// A negative NAVG fits every full transfer into one average: size 10000, nfft 1024 and
			// stride 512 give 17+1 = 18.
			if(navg<0) navg=(int)((size-nfft)/stride)+1;
			setNAvg(navg);
			setNExp(nexp);
		int mode=8;
		int type=dp?'D':'F';
		String ctype=dp?"CD":"CF";
		String stype=dp?"SD":"SF";
		pack=out1d?P_UNPACK:P_ZERO;
		pack=MA.getSelectionIndex("/PACK",packList,pack);
		// Complex output keeps all nfft bins, and nrot moves the negative frequencies first; nfft
		// 1024 gives nrot 511 and an X start of -511 times the frequency step.
		if(cxm){
			nout=nfft;
			nrot=nfft/2-1;
			mode|=2;
			factor=1.0/nfft;
			pack=0;
		} else {
			// Real output has nfft/2 bins, so nfft must be even; unpacking adds one more bin.
			nout=nfft/2;
			if(nfft!=nout*2) M.error("Invalid FFT size parameter: "+nfft);
			nrot=0;
			mode|=1;
			if(pack==P_UNPACK){
				mode|=0x40;
				nout++;
			} else {
				mode|=0x20;
			}
			factor=1.0/(2*nfft);
		}
		factor=MA.getD("/SCALE",factor);
		fft=new Fft(nfft,mode);
		// For PSD the scale is divided by the square root of the bin width; the window built in
		// setWindow takes this final factor.
		if(psd) factor/=Math.sqrt(dfhi1);
		boolean rot=MA.getState("/ROTATE",cxm);
		if(!rot) nrot=0;
		String format=mag?stype:ctype;
		// The output frame count is 1 for /1D, otherwise the number of full averages the input
		// holds, at least 1.
		double ninc=out1d?1.0:Math.max(1.0,Math.floor((size-nfft)/stride/navg));
		ho1=MA.getDataFile("OUT1","2000",format,2);
		ho1.propagate(hi1,"TIMECODE|KEYWORDS");
		ho1.setSubSize(nout);
		ho1.setXStart(-nrot*dfhi1);
		ho1.setXDelta(dfhi1);
		ho1.setXUnits(3);
		// Integer division centres the first row on its averaged span: nfft 1024, navg 4 and
		// stride 512 give (1024+1536)/2 = 1280 samples after the input start.
		ho1.setYStart(yshi1+(nfft+(navg-1)*stride)/2*dxhi1);
		ho1.setYDelta(dyhi1*navg);
		if(!out1d) ho1.setYUnits(1);
		ho1.setSize(ninc);
		ho1.open(131136);
		setWindow(wname);
		dac=hi1.getDataBuffer(1,(byte)type);
		dbi1=hi1.getDataBuffer(nin,(byte)type);
		dbf1=new Data(ctype,nout);
		dbo=ho1.getDataBuffer(1,(byte)type);
		dba1=ho1.getDataBuffer(1,(byte)type);
		ho2=MA.getDataFile("OUT2",ho1,0);
		ho2.propagate(hi2,"TIMECODE|KEYWORDS");
		ho2.open(131136);
		hox=MA.getDataFile("CROSS",ho1,0);
		hox.setFormat(ctype);
		hox.open(131136);
		if(!hi2.isOpen&&hox.isOpen) M.error("CROSS parameter is invalid when only one input file supplied");
		// Buffers for the second input are made only when OUT2 or CROSS is open.
		if(ho2.isOpen||hox.isOpen) dbi2=hi2.getDataBuffer(nin,(byte)type);
		if(ho2.isOpen||hox.isOpen) dba2=ho2.getDataBuffer(1,(byte)type);
		if(ho2.isOpen||hox.isOpen) dbf2=new Data(ctype,nout);
		if(ho2.isOpen||hox.isOpen) dbfx=new Data(ctype,nout);
		if(ho2.isOpen||hox.isOpen) dbax=new Data(ctype,nout);
		iexp=iavg=1;
		return 0;
	}

	public int process(){
		int rval=0;
		int n1=0,n2=0;
		if(hi1.isOpen) n1=hi1.read(dbi1);
		if(hi2.isOpen) n2=hi2.read(dbi2); else n2=n1;
		if(n1<0||n2<0) {
			rval=9;
			// At end of input with no average under way the primitive stops; otherwise navg is cut
			// to the transfers already gathered so that the last average is written.
			if(iavg==1) return rval;
			navg=iavg;
			n1=n2=Math.max(0,Math.min(n1,n2));
		}
		rnavg=1.0/(double)navg;
		// The exponential weight is 1/(navg*iexp), which shrinks until iexp reaches nexp.
		rnexp=1.0/(double)navg/(double)iexp;
		// Short transfers are processed only while partial mode allows them; P_START allows them
		// only until the first average completes.
		if(n1==nin||partial!=P_NONE){
			if(hi1.isOpen) processInput(n1,ho1,dbi1,dbf1,dba1);
			if(hi2.isOpen) processInput(n2,ho2,dbi2,dbf2,dba2);
			if(hox.isOpen) processCross(hox,dbf1,dbf2,dbax);
		}
		if(++iavg>navg){
			iavg=1;
			if(out1d) rval=9;
			if(partial==P_START) partial=P_NONE;
			if(nexp<=1) iexp=1;
			else if(++iexp>nexp) iexp=nexp;
		}
		return rval;
	}

	// can not run multi-threaded (buffers needed by both processInput() and processCross())

	private void processInput(int n, DataFile ho, Data dbi, Data dbf, Data dba){
		dbf.setSPA(dbi.spa);
		// Removes the mean: the sum is scaled by -1/n and added back to every sample.
		if(ac){
			DataOp.sum(dbi,dac,n);
			DataOp.scale(dac,dac,1,-1.0/n);
			DataOp.add(dbi,dac,dbi,n);
		}
		DataOp.mul(dbw,dbi,dbf);
		if(n<nfft) DataOp.zero(dbf,n,nfft-n);
		if(cxm&&dbi.spa==1) DataOp.cmplx(dbf,dbf,nfft,33);
		fft.work(dbf);
		dbf.setSPA(2);
		db=dbf;
		if(pack==P_ZERO) dbf.setF(1,0.0f);
		if(mag){
			DataOp.mag2(db,dbo);
			db=dbo;
		}
		// When iexp exceeds 1 the running result is updated as (1-w)*old + w*new, with w being
		// rnexp.
		if(iexp>1){
			DataOp.scale(dba,dba,nout,1.0-rnexp);
			DataOp.scale(db,db,nout,rnexp);
			DataOp.add(db,dba,dba);
			if(iavg<navg) return;
			db=dba;
		} else if(navg>1||nexp>1){
			if(iavg==1) DataOp.copy(db,dba);
			else DataOp.add(db,dba,dba);
			if(iavg<navg) return;
			DataOp.scale(dba,dba,nout,rnavg);
			db=dba;
		}
		// The blended result is copied out so that the dB, log and rotate steps leave the running
		// average in dba unchanged.
		if(nexp>1){
			DataOp.copy(dba,dbo);
			db=dbo;
		}
		if(db==dbf&&hox.isOpen){ // keep the spectrum intact for the cross product
			DataOp.copy(dbf,dbo);
			db=dbo;
		}
		if(fdb) DataOp.dbf(db,nout,0);
		else if(log) DataOp.dblogb(db,db);
		if(nrot!=0) fft.rotate(db);
		db.setHeader(dbi.getHeader());
		ho.write(db);
	}

	/**
	 * Multiplies the two spectra from the same pass and averages the product the same way as
	 * processInput.
	 */
	private void processCross(DataFile hox, Data dbf1, Data dbf2, Data dba){
		db=dbfx;
		DataOp.mul(dbf1,dbf2,db,nout,2594);
		if(nexp>1){
			DataOp.scale(dba,dba,nout,1.0-rnexp);
			DataOp.scale(db,db,nout,rnexp);
			DataOp.add(db,dba,dba);
			if(iavg<navg) return;
			db=dba;
		} else if(navg>1){
			if(iavg==1) DataOp.copy(db,dba);
			else DataOp.add(db,dba,dba);
			if(iavg<navg) return;
			DataOp.scale(dba,dba,nout,rnavg);
			db=dba;
		}
		if(nrot!=0) fft.rotate(db);
		hox.write(db);
	}

	public int close(){
		fft.free();
		if(out1d&&ho1.isOpen) ho1.setFS(0);
		if(out1d&&ho2.isOpen) ho2.setFS(0);
		if(out1d&&hox.isOpen) hox.setFS(0);
		hi1.close();
		ho1.close();
		hi2.close();
		ho2.close();
		hox.close();
		return 0;
	}

	/**
	 * Only in state 2 does this report readiness: the smallest count over open files, with each
	 * input needing nin samples and each output one frame.
	 */
	public int processReady(){
		if(state!=2) return 0;
		int n=hi1.processReady(nin);
		if(hi2.isOpen) n=Math.min(n,hi2.processReady(nin));
		if(ho1.isOpen) n=Math.min(n,ho1.processReady(1));
		if(ho2.isOpen) n=Math.min(n,ho2.processReady(1));
		if(hox.isOpen) n=Math.min(n,hox.processReady(1));
		return n;
	}

	public int getNAvg(){
		return navg;
	}

	public int getNExp(){
		return nexp;
	}

	public int getNFft(){
		return nfft;
	}
	
	public double getOverlap(){
		return over;
	}
	
	public String getWindow(){
		return wname;
	}

	public void setNAvg(int navg){
		this.navg=Math.max(1,navg);
	}

	public void setNExp(int nexp){
		this.nexp=Math.max(1,nexp);
	}

	/**
	 * Storing the new NFFT and setting state 7 makes open run again while keeping the current
	 * averaging, overlap and window.
	 */
	public void setNFft(int nfft){
		if(nfft==this.nfft) return;
		MA.put("NFFT",""+nfft);
		setState(7);
	}

	public void setOverlap(double over){
		if(in2d&&(stride%nin)!=0) M.warning("Type 2000 inputs don't have integral overlap="+this.over);
		this.over=over;
		// Stride is the non-overlapped part of a transfer: over 0.5 with nin 1024 gives 512, so
		// each read repeats the last 512 samples of the one before.
		stride=Math.max(0,(int)((1.0-this.over)*nin));
		hi1.setXferLength(nin);
		hi1.setConsLength(stride);
		hi2.setXferLength(nin);
		hi2.setConsLength(stride);
	}

	public void setWindow(String wname){
		// The window covers at most nfft samples and is scaled by factor, so factor must be set
		// before this is called.
		int nwin=Math.min(nin,nfft);
		this.wname=wname;
		dbw=DataOp.getWindow(this.wname,nwin,factor,M);
	}

}
