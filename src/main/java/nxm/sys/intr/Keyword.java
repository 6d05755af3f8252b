/*
 * Opens the FILE data file and runs the keyword function named by FUNC on its header. The function
 * can list, get, put, add, delete, load or dump keywords, or convert state vector and time code
 * keywords to and from another file. process normalizes FUNC, applies the optional /SCOPE and
 * /FLAGS, and runs one branch. It then closes the file. The helpers each handle one FUNC family
 * and read their further arguments straight from the command line. GET, PUT and ADD take
 * alternating pairs from the third argument onward.
 */
package nxm.sys.intr;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Installation;
import nxm.sys.inc.ListFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Transform;

/**
 * Lists, gets, puts, adds, deletes, dumps and loads the keywords of a data file, and
 * converts state vector and time code keywords.
 */
public class Keyword extends Intrinsic {
	private static final boolean OLD_LISTING_FORMAT=false;
	

	/**
	 * Performs the keyword function given by FUNC on the data file given by FILE.
	 */
	@Override
	public int process() {
		String firstKey;
		boolean	findVar,answer=false;
		
		// answer goes only to putMain for MAIN-scope writes, and findVar goes only to makeTable
		// for TGET.
		answer		=MA.getState("/WARN",true);
		findVar		=MA.getState("/FLAT",true);

		//	Initialize variables used in performing the function
		
		DataFile	ref	=null;
		String		scope,
					arg2,
					fullFunc=MA.getU("FUNC"),
					func;
		// SET is rewritten to PUT so the SET spellings reach the PUT branches: SVSET becomes SVPUT
		// and TCSET becomes TCPUT. fullFunc keeps the user's text for the warning message.
		func=fullFunc.replace("SET","PUT");
		ref=MA.getDataFile("FILE");
				// Any FUNC containing PUT opens the file in the writing mode, as do ADD and a
				// leading DEL, so FPUT, SVPUT and TCPUT also open it this way.
				if (func.indexOf("PUT")>=0 || func.indexOf("ADD")>=0 || func.indexOf("DEL")==0) 
					ref.open(1027);
				else
					ref.open(1025);
				// A file that failed to open ends the command before any function runs.
				if (!ref.isOpen) return 9;

		scope=MA.getU("/SCOPE");
		// A non-empty /SCOPE must be accepted by setScope; a zero return is reported as an error.
		if (scope.length()>0) if (ref.keywords.setScope(scope)==0) M.error("Could not set scope to "+scope);

		boolean isFlagSet=MA.isPresent("/FLAGS");
		if (isFlagSet) ref.keywords.setFlags(MA.getU("/FLAGS"));
		
				// LIST takes modifiers after a slash. /S anywhere turns on recursion, as in
				// LIST/S. Without /FLAGS, the flags default to 1.
				if (func.equals("LIST")||(func.startsWith("LIST/"))) {
					if (false==isFlagSet) ref.keywords.setFlags(1);
					
					String pattern=MA.getS("NAME",null);
					boolean isRecurse=func.contains("/S");
					M.terminal.more(1);
					// A named scope other than ALL lists only that scope. Otherwise the MAIN
					// header is listed first, then the extended header.
					if (scope!=null&&!scope.isEmpty()&&!scope.equals("ALL")) {
						for (Map.Entry o:ref.keywords.getAll(scope,isRecurse)) {
							// NAME is an optional wildcard pattern, and keywords whose names do
							// not match it are skipped.
							if (pattern!=null&&!StringUtil.isWildcardMatch(pattern,(String)o.getKey())) continue;
								M.terminal.writeln(Keywords.list(o,scope,24,512));
						}
					}
					else {
						M.terminal.writeln("==== MAIN HEADER ==================================");
						for (Map.Entry o:ref.keywords.getAll("MAIN",isRecurse)) {
							if (pattern!=null&&!StringUtil.isWildcardMatch(pattern,(String)o.getKey())) continue;
							M.terminal.writeln(Keywords.list(o,"MAIN",24,512));
						}
						
						M.terminal.writeln("");
						M.terminal.writeln("==== EXTENDED HEADER ==============================");
						for (Map.Entry o:ref.keywords.getAll("EXT",isRecurse)) {
							if (pattern!=null&&!StringUtil.isWildcardMatch(pattern,(String)o.getKey())) continue;
							M.terminal.writeln(Keywords.list(o,"EXT",24,512));
						}
					}
				
					
					M.terminal.more(9);	
				}
 	
				else if (func.equals("GET")) {
					// GET reads pairs from argument 3 on, each a keyword name and then the result
					// label. For example, arguments A LA B LB store A under LA and B under LB. The
					// loop stops at the first empty name or label, or past the last argument.
					int nTable=3;
					boolean	next=true;
		
		
					while (next&&nTable<=MA.getNArgs()) {
						firstKey=MA.getU(nTable++);
						next=!firstKey.isEmpty();
						if (next) {
							arg2=MA.getU(nTable++);
							next=!arg2.isEmpty();
							if (next) {
								Object v;
								
								// MAIN scope reads the main header only; every other scope uses
								// the general get.
								if (scope.equals("MAIN")) 
									v=ref.keywords.getMain(firstKey);
								else
									v=ref.keywords.get(firstKey);
								
									MR.put(arg2,v);
							}
							else {
								// A name with no label after it ends the loop after this warning.
								M.warning("Unbalanced keyword NAME = '"+firstKey+"'. Missing LABEL pairing for GET");
							}
						}
					}
		}
				else if (func.equals("PUT")) {
					insert("PUT",scope,ref,answer);
				}
				else if (func.equals("ADD")) {
					insert("ADD",scope,ref,answer);
				}
				else if (func.startsWith("DEL")) {
					// Any FUNC starting with DEL deletes the single keyword given by NAME.
					firstKey=MA.getU("NAME");
					if (scope.equals("MAIN")) ref.keywords.deleteMain(firstKey);
					else
						ref.keywords.delete(firstKey);
				}
				else if (func.equals("FPUT")) {
					TextFile fileInput=null;
					
					// The keyword text file is NAME when given. Otherwise it is FILE's own name
					// with the key extension.
					if (MA.getLength("NAME")>0) fileInput=MA.getTextFile("NAME");
					else {
						FileName fn=MA.getFileName("FILE");
						fn.setExt("key");
						fileInput=new TextFile(this,fn);
					}

					fileInput.open(8193);
					// Existing keywords are cleared first, so the loaded file replaces them rather
					// than merging.
					ref.keywords.clear();
					// /EXTONLY selects loadExt, and its default comes from the installation
					// setting.
					if (MA.getState("/EXTONLY",Installation.ApplyBugFix.KEYWORD_FSET_INTO_EXTENDED_ONLY)) ref.keywords.loadExt(fileInput); 
					else
						ref.keywords.load(fileInput); 
					fileInput.close();
				}
				else if (func.equals("FGET")) {
					TextFile fileInput=null;
					
					if (MA.getLength("NAME")>0) fileInput=MA.getTextFile("NAME");
					else {
						FileName fn=MA.getFileName("FILE");
						fn.setExt("key");
						fileInput=new TextFile(this,fn);
					}
					
					fileInput.open(8194);
					// FGET writes every keyword into the text file, using the same naming rule as
					// FPUT.
					ref.keywords.dump(fileInput); 
					fileInput.close();
				}
				else if (func.startsWith("SVGET")) {
					svget(func,ref);
				}
				else if (func.startsWith("SVPUT")) {
					svset(func,ref);
				}
				else if (func.startsWith("TCGET")) {
					tcget(func,ref);
				}
				else if (func.startsWith("TCPUT")) {
					tcset(func,ref);
				}
				else if (func.startsWith("TGET")) {
					// The result label defaults to the file's tag. With /F in FUNC, the table goes
					// to the NAME text file instead and the label is unused.
					firstKey=MA.getU("NAME",ref.getFileName().getTag());
					nxm.sys.lib.Table list=ref.keywords.makeTable(findVar);
					if (func.indexOf("/F")>=0) list.toTextFile(MA.getTextFile("NAME"));
					else
						MR.put(firstKey,list);
				}
				else {
					M.warning("Unsupported function: "+fullFunc);
				}

		ref.close();
		
		return 9;
	}

	/**
	 * Reads name/value pairs from argument 3 onward and stops at the first empty name or missing
	 * value. MAIN scope stores each value's string form through putMain with the /WARN setting.
	 * Other scopes use put or add according to func.
	 */
	private void insert(String func,String scope,DataFile ref,boolean answer) {
		int nTable=3;
		boolean	next=true;
		Object v;
		String arg2;

		while (next&&nTable<=MA.getNArgs()) {
			if (!(arg2=MA.getU(nTable++)).isEmpty()) {
				// A null value means the pair is incomplete, so the warning ends the loop.
				if ((v=MA.getO(nTable++))!=null) {
					
					if (scope.equals("MAIN")) ref.keywords.putMain(arg2,v.toString(),answer);
					else
						if (func.equals("PUT")) {
							ref.keywords.put(arg2,v);
						}
						else
							if (func.equals("ADD")) {
								ref.keywords.add(arg2,v);
							}
							else {
								M.warning("KEYWORD: Invalid FUNC = '"+func+"'. Function must be 'PUT' or 'ADD'.");
							}
				}
				else {
					M.warning("Unbalanced keyword NAME = '"+arg2+"'. Missing VALUE pairing for PUT");
					next=false;
				}
			}
			else next=false;
		}
	}

	/**
	 * Builds a state vector from ref's keywords in the mode chosen by the modifier. It then writes
	 * the state vector entries, one per row, into the NAME file.
	 */
	private void svget(String func,DataFile ref) {
		StateVector st=new StateVector();
		// Extract modifiers denoting what keywords the user wants.
		String mods=func.substring(5);
		Position.SVMode svmode;
		// No modifier passes a null mode. Otherwise exactly one of /E, /L, /P or /V is accepted,
		// and a combination such as /E/L throws.
		if (mods.isEmpty()) svmode=null;
		else if (mods.equals("/E")) svmode=Position.SVMode.KeywordsEph;
		else if (mods.equals("/L")) svmode=Position.SVMode.KeywordsLLA;
		else if (mods.equals("/P")) svmode=Position.SVMode.KeywordsPlat;
		else if (mods.equals("/V")) svmode=Position.SVMode.KeywordsVec;
		else
			throw new MidasException("Expected only /E, /L, /P, or /V given "+mods);
		st.setFile(this,ref.getName(),ref.getFlags(),svmode);
		Transform t=st.getTransform();
		// Now open the output file to receive the state vector
		ListFile to=MA.getFile("NAME",ListFile.class);
		boolean wantDataFile=false;
		// /DT is optional, and a negative value is treated as if it were absent.
		Double dt=MA.find("/DT")?MA.getD("/DT"):null;
		if (dt!=null&&dt<0) dt=null;
		to.open(2050);
		if (to instanceof DataFile) {
			DataFile df=(DataFile)to;
			// A data file typed below 3000 is switched to 5001. When its type class is 0x05, the
			// transform is written into it and the four-argument entry form is used.
			if (df.getType()<3000) df.setType(5001);
			if (df.getTypeCodeClass()==0x05) {
				wantDataFile=true;
				t.toDataFile(df);
			}
		}
		// Record definitions come from the state vector only when the output has none yet.
		if (to.getRecordDefCount()==0) to.setRecordDefs(st.toFileRecDefs());
		// Finally, compute the vector and write it
		List<nxm.sys.lib.Table> output=(wantDataFile||dt!=null)?st.toFileEntries(null,null,dt,"ECR"):st
			.toFileEntries("ECR");
		final double dtEpsilon=1e-6;
		final double dtDefault=60;
		Time t0;
		Double dtActual;
		// A single entry gets the default step of 60 seconds.
		if (output.size()<2) {
			t0=Time.toTime(output.get(0).get("TIME"));
			dtActual=dtDefault;
		}
		else {
			t0=Time.toTime(output.get(0).get("TIME"));
			Time prev=Time.toTime(output.get(1).get("TIME"));
			// The step is the gap between the first two times, and every later gap must match it
			// within 1e-6. For example, times 0, 60, 120 pass with step 60, while 0, 60, 121
			// throw.
			dtActual=prev.diff(t0);
			for (int iRow=2;iRow<output.size();++iRow) {
				Time curr=Time.toTime(output.get(iRow).get("TIME"));
				double dt2=curr.diff(prev);
				if (Math.abs(dtActual-dt2)>dtEpsilon) throw new MidasException(
					"StateVector.toFileEntries(..) returned bad data!");
				prev=curr;
			}
		}
		if (to instanceof DataFile) {
			DataFile df=(DataFile)to;
			if (wantDataFile) {
				// Split t0 into the start of its day and the seconds within that day
				double secOfDay=t0.getWSec()%86400;
				double fSec=t0.getFSec();
				df.setTime(new Time(t0.getWSec()-secOfDay,0.0));
				t0=new Time(secOfDay,fSec);
			}
			// Any data file output gets start, delta, units 1 and size 0 before the rows are
			// written.
			df.setStart(t0.getSec());
			df.setDelta(dtActual);
			df.setUnits(1);
			df.setSize(0.0);
		}
		// Rows are written by index in the order toFileEntries returned them.
		for (int iRow=0;iRow<output.size();++iRow)
			to.setData(iRow,output.get(iRow));
		to.close();
	}

	/**
	 * Reads a state vector from the NAME file and merges the chosen keyword sets into ref.
	 * Modifiers may be combined, so SVPUT/E/V adds both the ephemeris and the vector keywords.
	 * Both SVSET and SVPUT are five characters, so substring(5) leaves only the modifiers.
	 */
	private void svset(String func,DataFile ref) {
		Keywords kwts=ref.getKeywordsObject();
		StateVector st=new StateVector();
		// Extract modifiers denoting what output formats the user wants.
		String mods=func.substring(5);
		if (mods.isEmpty()) throw new MidasException("Must specify output format(s) via modifier(s) on SVSET.");
		st.setFile(this,MA.getFileName("NAME"),0,null);
		if (mods.contains("/E")) kwts.putAll(st.toKeywordsEph());
		if (mods.contains("/L")) kwts.putAll(st.toKeywordsLLA(ref));
		if (mods.contains("/P")) kwts.putAll(st.toKeywordsPlat(ref));
		if (mods.contains("/V")) kwts.putAll(st.toKeywordsVec());
	}

	private void tcget(String func,DataFile ref) {
		// Extract modifiers denoting what keywords the user wants.
		String mods=func.substring(5);
		if (mods.isEmpty()) throw new MidasException("Must specify format via modifier(s) on TCGET.");
		// Only the combined /I and /X modifiers, in either order, are supported.
		if (mods.equals("/I/X")||mods.equals("/X/I")) tcgetICE(ref);
		else
			throw new MidasException("Unsupported format modifier(s) '"+mods+"' on TCGET.");
	}

	private void tcset(String func,DataFile ref) {
		// Extract modifiers denoting what output formats the user wants.
		String mods=func.substring(5);
		if (mods.isEmpty()) throw new MidasException("Must specify format via modifier(s) on TCSET.");
		if (mods.equals("/I/X")||mods.equals("/X/I")) tcsetICE(ref);
		else
			throw new MidasException("Unsupported format modifier(s) '"+mods+"' on TCSET.");
	}

	/**
	 * Builds ICE packet headers from the TC_* keywords and writes them to the NAME file.
	 */
	private void tcgetICE(DataFile ref) {
		// Walks TC_WHOLE_1, TC_WHOLE_2 and so on until one is missing, building one packet per
		// set. Each packet's size is set on the next pass, once the following TCSAMPLE is known.
		Keywords keys=ref.getKeywordsObject();
		int n=1;
		double	x,
				tco,tcoLast=0,
			tcs,tcsLast=0,
			tcWhole,tcFrac;
		double	sizeProjected=0;
		int pSize,pNum=0,packetSizeExpected=0;
		List<ICEPacket> packets=new LinkedList<ICEPacket>();
		ICEPacket pBr=null;
		while (keys.find("TC_WHOLE_"+n)!=null) {
			ICEPacket p=new ICEPacket(ref.getFormat(),0,0);
			tcs=keys.getD("TCSAMPLE_"+n,0);
			tcWhole=keys.getD("TC_WHOLE_"+n,0);
			tcFrac=keys.getD("TC_FRAC_"+n,0);
			tco=keys.getD("TC_OFFSET_"+n,0);
			// A missing PACKET_n defaults to the previous count plus 1.
			pNum=keys.getL("PACKET_"+n,pNum+1);

				if (n>1) {
					// The previous packet's size is the sample distance between the two time codes
					x=tcs-tcsLast-tco+tcoLast;
					pSize=(int)Math.rint(x+(sizeProjected-Math.rint(sizeProjected)));
					double err=x-pSize;
					pBr.setSize(pSize);
					sizeProjected+=x;
					if ((err>=1e-7)||(err<=-1e-7))
						M.warning("Bad packet size for TCSAMPLE_"+n+" "+x+" using "+pSize);
					// The second set fixes the expected size. Any later differing size makes it
					// negative, which marks the sizes as inconsistent from then on.
					if (n==2) packetSizeExpected=pSize;
					if (pSize!=packetSizeExpected) packetSizeExpected=-pSize;
				}
			pBr=p;
			tcsLast=tcs;
			tcoLast=tco;
			p.setCount(pNum);
			p.setChannel(0);
			p.setTC(0,1,tco,tcWhole,tcFrac);
			packets.add(p);
			++n;
		}

			// With fewer than two sets, ref's keywords are cleared, but the header file is still
			// written.
			if (packets.size()<2) {
				M.warning("Found less than two complete sets of TC keys");
				keys.clear();
			}
			else	if (packetSizeExpected>0) pBr.setSize(packetSizeExpected);
				else {
					M.warning("Inconsistent packet size");
					pBr.setSize((int)Math.rint(ref.getSize()-sizeProjected));
				}
			
		DataFile to=MA.getDataFile("NAME","3000","NH",2);
		to.open();
		to.setSubRecords("KEYS|4B,CNT|SL,ELEM|SL,USER|SI,CHAN|SI,SID|2B,REP|SB,BPA|SB,MODE|SB,TYPE|SB,TCM|SB,TCS|SB,TCO|SD,TCWS|SD,TCFS|SD,RBST|SL,RBSZ|SL,RBDO|SL,RBDS|SL");
		to.setXStart(0.0);
		// The output x step is the input step times the packet size only when sizes were
		// consistent.
		if (packetSizeExpected>0) to.setXDelta(ref.getXDelta()*packetSizeExpected);
		to.setXUnits(1);
		to.setSize(packets.size());
		for (ICEPacket p : packets) to.write(p.buf,0,64);
		to.close();
	}

	/**
	 * Reads ICE packet headers from the NAME file and stores their time codes as TC_* keywords.
	 */
	private void tcsetICE(DataFile ref) {
		// Reads 64-byte headers until a short read and stores each header's time code as numbered
		// double TC_* keywords. A header lacking sync, or with a nonpositive time code status,
		// gets zero time and zero offset.
		DataFile from=MA.getDataFile("NAME","3000","NH",1);
		Keywords keys=ref.getKeywordsObject();
		ICEPacket p=new ICEPacket();
		Time tc;
		double tco0=0,tco1=0,tcs1=0,pSz=0;
		int n=1;
		from.open();
		while (from.read(p.buf,0,64)==64) {
			if (p.hasSync()&&p.getTCStatus()>0) {
				tc=p.getTC();
				tco0=tco1;
				tco1=p.getTCO();
			}
			else {
				tc=new Time(0.0,0.0);
				tco0=tco1;
				tco1=0;
			}
			// The first sample is the offset plus 1. Each later sample advances by the change in
			// offset plus the previous packet's size minus its user value.
			if (n==1) tcs1=tco1+1;
			else
				tcs1=tcs1+(tco1-tco0)+pSz;
			// pSz is taken after TCSAMPLE is updated, so it applies to the next packet. Example:
			// offset 5 gives sample 6. With size 1000, user 0 and next offset 3, the next sample
			// is 6 - 2 + 1000 = 1004.
			pSz=p.getSize()-p.getUser();
			keys.put("D:TC_WHOLE_"+n,tc.getWSec());
			keys.put("D:TC_FRAC_"+n,tc.getFSec());
			keys.put("D:TC_OFFSET_"+n,tco1);
			keys.put("D:TCSAMPLE_"+n,tcs1);
			++n;
		}
		from.close();
	}
}
