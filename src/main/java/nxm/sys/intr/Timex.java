/*
 * Builds a time that starts as now, changes it step by step, then reports or stores it. Arguments
 * are handled in order. The first positional argument may be a time literal, or text parsed with
 * /INFMT. DAY, SSM, ROUND and the IN* files change or load the time. Later positional or unknown
 * arguments store the time, a formatted string, a file, or a named time field, and set done. When
 * nothing was written out, the time is printed using /FMT or /PREC.
 */
package nxm.sys.intr;

import java.text.ParseException;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Time;

public class Timex extends Intrinsic
{
	/**
	 * Holds 86400, the number of seconds in a day, which DAY and SSM use.
	 */
	public static final double SECS_IN_YEAR = 24 * 3600.0;
	
	public int process()
	{
		int prec = MA.getL("/PREC", -1);
		String inputFormat = MA.getS("/INFMT",null);
		String outputFormat = MA.getS("/FMT",null);
		
		MFormat inputDateFormat = inputFormat == null ? null : MFormat.getDateFormatFor(inputFormat);
		MFormat outputDateFormat = outputFormat == null ? null : MFormat.getDateFormatFor(outputFormat, prec);
		
		// Default time is now - or may be set in the first argument
		Time time = Time.currentTime();
		
		boolean done=false;
		
		// Process arguments
		int np = MA.numberOf();
		
		for (int i=1; i <= np; i++) { 
			
			String argKey = MA.getKey(i);
			String q = MA.getU(i);   // Uppercase arg value
			
			boolean found = true;

			if (argKey.equals("TIME") || argKey.equals("P"+i)) 
			{      
				if (q.equals("NOW")) 
				{
					// do nothing
				}  
				else if (q.equals("DAY")) 
				{
					// DAY floors the time to a multiple of 86400 seconds; SSM keeps only the
					// remainder, so 90000 s gives 3600.
					time.floor(SECS_IN_YEAR);
				}
				else if (q.equals("SSM")) 
				{
					time.modulo(SECS_IN_YEAR);
				}
				else if (q.equals("TERM") || q.equals("TERMINAL")) 
				{
					M.terminal.writeln("Time = "+time);
					done=true;
				}
				else {
					// Only the first slot can supply the input time; in a later slot the value
					// names a result key, which receives the Time object, or its /FMT string when
					// /FMT is set.
					if (i == 1 && inputDateFormat == null)  { 
						time = MA.getTime(i);     // Allow time literal
					}
					else if (i == 1 ) {
						time = parseTime(inputDateFormat, MA.getS(i));
					}
					else if (outputDateFormat == null) {
						MR.put(q,time);
						done=true;
					}
					else {
						MR.put(q, outputDateFormat.format(time));
						done=true;
					}
				}
			}

			else if (argKey.equals("INFILE")) 
			{ 
				// Read from timecode file
				DataFile df = MA.getDataFile("INFILE");
				df.open();
				time.fromTimeCode(df);
				df.close();
			}

			else if (argKey.equals("INACQ")) 
			{
				// Read from ICS acq file
				DataFile df = MA.getDataFile("INACQ");
				df.open();
				time.fromAcqDate(df);
				df.close();
			} 

			else if (argKey.equals("INQUAD")) 
			{ 
				// Read quadwords file
				DataFile df = MA.getDataFile("INQUAD");
				df.open();
				time.fromQuadwords(df);
				df.close();
			}

			else if (argKey.equals("ROUND"))
			{
				// round the time to the nearest value of the argument
				time.round(MA.getD("ROUND"));
			}

			else found = false;

			// Unmatched keys are outputs, so they set done and the final print is skipped; in slot
			// one they are an error, and a FILE, ACQ or QUAD key adds a hint such as "- Try
			// INACQ".
			if (!found) {
				done = true;
				if (i == 1) {
					String msg = "";
					if ("FILE,ACQ,QUAD".indexOf(argKey) >= 0) msg = "- Try IN"+argKey;
					M.error("Need an input parameter in 1st slot "+msg);
				}
				else if (argKey.equals("FILE")) {
					// Write time to timecode file
					DataFile df = MA.getDataFile("FILE");
					df.open(3);
					time.toTimeCode(df);
					df.close();
				}
				else if (argKey.equals("ACQ")) {
					// Write time to ICS acq file
					DataFile df = MA.getDataFile("ACQ");
					df.open(3);
					time.toAcqDate(df);
					df.close();
				}
				else if (argKey.equals("QUAD")) {
					// Write time to quadwords file
					DataFile df = MA.getDataFile("QUAD");
					df.open(3);
					time.toQuadwords(df);
					df.close();
				}
				else {
					// Short aliases are renamed before lookup, so SEC=X stores the MJS value of
					// the time under X.
					if      (argKey.equals("SEC")) argKey = "MJS";
					else if (argKey.equals("JUL")) argKey = "JD";
					else if (argKey.equals("Y"))   argKey = "YEAR";
					else if (argKey.equals("FN"))  argKey = "TOFILENAME";
					// Any other key is read as a field of the time through KeyObject.getKey.
					Object o = KeyObject.getKey(time, argKey);
					if (o == null) M.error("Illegal time key: "+argKey+"="+q);
					MR.put(q,o);
				}
			}
		}
			
		if (!done)
		{
			if (outputDateFormat == null) {
				M.terminal.writeln("Time = "+time.toString(prec));
			}
			else {
				M.terminal.writeln("Time = "+outputDateFormat.format(time));
			}
		}

		return 9;
	}
	
	/**
	 * Turns both a null conversion result and a ParseException into a MidasException that names
	 * the input.
	 */
	private Time parseTime(MFormat format, String num) {
		try {
			Time t = Time.toTime(format.parseObject(num));
			if (t == null) throw new MidasException("Unable to parse '"+num+"' using "+format+".");
			return t;
		} catch (ParseException e) {
			throw new MidasException("Unable to parse '"+num+"': "+e.getMessage(),e);
		}
	}
}
