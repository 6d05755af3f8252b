package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

public class Assert extends Intrinsic {
	private static final String ERR_FLAG = " <--";
	
	private static class TestCount {
		int passCount;
		int failCount;
		int missCount;
		int noopCount;

		void reset() {
		    noopCount = missCount = failCount = passCount = 0;
		}

		void add(TestCount t) {
		    passCount += t.passCount;
		    failCount += t.failCount;
		    missCount += t.missCount;
		    noopCount += t.noopCount;
		}
		
		Table toTable() {
			Table t = new Table();
			// MSG
			t.put("MSG", failCount == 0 ?
				"PASSED ALL TESTS" : "FAILED SOME TESTS");			
			// STATUS
			t.put("STATUS", failCount == 0 ? 1 : -1);
			// TEST_COUNT
			t.put("TEST_COUNT",
				passCount + failCount + missCount + noopCount);
			// PASS_COUNT
			t.put("PASS_COUNT", passCount);
			// FAIL_COUNT
			t.put("FAIL_COUNT", failCount);
			// MISS_COUNT
			t.put("MISS_COUNT", missCount);
			// NOOP_COUNT
			t.put("NOOP_COUNT", noopCount);
			return t;
		}
		
		public String toString() {
			return "TestCount: "+toTable();
		}
	}

	private static final TestCount global = new TestCount();
	private static final TestCount local = new TestCount();
	private static Table gStatus = null; // global status table
	
	public int process() {
		String tid, text, label;
		int ltext, padding = 0;
		boolean except, failFlag, debug;
		boolean test = false, summary = false, miss = false, count = true;
		String noop = null;
		Table mstatus = null;

		if (MA.find("/INIT")) {
			// Reset the global and local test counters
			global.reset();
			local.reset();
			gStatus = new Table();
			MR.put(MA.getS("/INIT"), gStatus);
			return 9;
		}
		
		// use the /TID keyon to get the test identification (number)
		tid = MA.getS("/TID", "TEST");

		// use the /TEXT keyon to get the description of the test
		text = MA.getS("/TEXT", null);

		// use /LTEXT keyon to set right margin
		ltext = MA.getL("/LTEXT", 80);
		
		// if the /PAD flag is set (default), pad the message to the margin
		if (MA.getState("/PAD", true)) {
			// Eleven columns are kept for the trailing status, so an 80-column margin pads the
			// text to 69 characters.
			padding = ltext - 11;
		}

		// default fail flag is FALSE
		failFlag = false;

		// test for exception flag. If present, the test passes only when it
		// throws an exception.
		except = MA.getState("/EXCEPT", false);

		// Get GROUP status table. The group table contains values for PASS,
		// FAIL, N/A and MISS.
		mstatus = MA.getTable("/GROUP");
		
		// The summary flag requires a group table.
		summary = MA.getState("/SUMMARY");

		// if the user specified GROUP, then
		if (mstatus != null) {
			// from group get the test ID and add to text...
			String rtext = mstatus.getS("TEXT");
			if (rtext != null) {
				// Group text comes first, e.g. "GRP" and "x" give "GRP - x".
				text = text == null ? rtext : rtext + " - " + text;
			}
		} else if (summary) {
			throw new MidasException("Can not use /SUMMARY without /GROUP=");
		}
		
		// determine debug flag. If the /DEBUG keyon is present, then use it,
		// otherwise, debug (printing) follows the summary flag when there is a
		// group table and is set when there is none.
		debug = MA.getState("/DEBUG", mstatus == null || summary);

		label = MA.getU("/LABEL", "");
		
		// determine if the failure message should be shown
		boolean hideFail = MA.getState("/HIDEFAIL", false); 
		
		String bang = ""; // Set to flag for summary mode
		
		// was an implied test given with /TEST?
		if (MA.isPresent("/TEST")) {
			// invert the result of the test when /TEST is false.
			test = !MA.getState("/TEST");

			if (text != null) {
				text = text + " - " + MA.getRawArgs().trim();
			} else if (M.getMacro() == null) {
				text = "ASSERT: " + MA.getRawArgs().trim();
			} else {
				text = M.getMacro().getName() + ": " + MA.getRawArgs().trim();
			}
			if (test) {
				text += " fails";
			}
			if (except) {
				text += " throws Exception";
			}
		}

		if (text == null) {
			text = tid;
		}
		
		// set up the message...
		String msg = StringUtil.padRight("" + text, padding, '.');

		// get the name of the return variable
		String statvar = MA.getU("/STAT");	// get name of STATUS variable

		// check for a store (TOTAL) request
		String s = MA.getS("/TOTAL");
		
		// A /TOTAL request reports a counter instead of running a test; count is cleared so the
		// report is not itself counted.
		if (s.length() > 0) {
			TestCount t = null;
			if (s.equals("TEST")) {	// set t to LOCAL
				// TEST and TESTALL fold local into global before reporting, but RESET does not, so
				// its local counts are discarded.
				global.add(local);
				t = local;
			}
			if (s.equals("RESET")) {	// set t to LOCAL and evaluate it
				t = local;
				// RESET always reports PASS whatever the local failure count.
				failFlag = true;
			}
			if (s.equals("TESTALL")) { // Set the GLOBAL to local
				global.add(local);
				t = global;
			}
			if (t == null) {
				throw new MidasException(
					"Illegal value for /TOTAL= given '" + s
					+ "' expected 'TEST' or 'TESTALL'");
			}
			count = false;
			failFlag = failFlag || t.failCount == 0;
			if (label.length() > 0) {
				MR.put(label, t.toTable());
			} else {
				// Without /LABEL the report goes into the table made by /INIT, which must have run
				// first.
				gStatus.put(tid, t.toTable());
			}
			local.reset();
		} else if (MA.isPresent("/NOOP")) {
			// process the /NOOP keyon
			// noop on test
			s = MA.getS("/NOOP");
			// MISS is recorded as a miss; any other value, or empty which becomes "N/A", is
			// recorded as a no-op.
			miss = s.equals("MISS");
			if (s.length() == 0) {
				s = "N/A"; // always noop (Not Available)
			}
			noop = s;
		} else if (except) { // do we have an /EXCEPT?
			try {
				// perform the test
				MA.logicalTest(); 
				// failFlag true means PASS throughout this method.
				failFlag = false; // No exception, so the test fails.
			} catch (Exception ex) {
				// an exception occurred, so the test passes.
				failFlag = true;
			}
		} else if (summary) {
			// A GROUP and SUMMARY have been specified, so lets process
			// summary request...
			// fill in the summary text
			int missCount = mstatus.getL("MISS", 0);
			int noopCount = mstatus.getL("N/A", 0);
			int passCount = mstatus.getL("PASS", 0);
			int failCount = mstatus.getL("FAIL", 0);
			int total = missCount + noopCount + passCount + failCount; 
			String m = "PASS=" + passCount + " FAIL=" + failCount;
			// With no failures the summary passes; an empty group (total 0) or any MISS is shown
			// as MISS, any N/A as no-op, both taking precedence over PASS.
			if (failCount == 0) {
				failFlag = true;
				miss = total == 0;
				if (missCount > 0) {
					bang = ERR_FLAG;
					m += " MISS=" + missCount;
					miss = true;
				}
				if (noopCount > 0) {
					bang = ERR_FLAG;
					m += " N/A=" + noopCount;
					noop = "N/A";
				}
			}
			// The bracketed counts are right-aligned so they end at the same margin as padded
			// messages.
			msg = text + "." + StringUtil.padLeft(
					"[" + m + "]", padding - text.length() - 1, '.');
			// Clearing the group table keeps the summary line from being counted into the group it
			// summarises.
			mstatus = null; // set flag so we do not update status table
		} else {
			// perform test.
			failFlag = MA.logicalTest();
		}

		// If test is set, then set failFlag the opposite...
		if (test) {
			failFlag = !failFlag;
		}

		// see if the miss flag is set
		if (miss) {
			// status is N/A
			MR.put(statvar, "N/A");
			if (debug) {
				M.message(msg + ".MISS" + ERR_FLAG, 0, null);
			}
			if (count) {
				local.missCount++;
			}
			if (mstatus != null) {
				// If there is a group status table, then store MISS...
				mstatus.put("MISS", mstatus.getL("MISS", 0)+1);
			}
		} else if (noop != null) {
			// status is N/A (manual test required)
			MR.put(statvar, "N/A");
			if (debug) {
				M.message(msg + "." + noop + ERR_FLAG, 0, null);
			} 
			if (count) {
				local.noopCount++;
			}
			if (mstatus != null) {
				// If there is a group status table, then store N/A...
				mstatus.put("N/A", mstatus.getL("N/A", 0)+1);
			}
		} else if (failFlag) {	// test the failFlag to determine PASS or FAIL
			// set status to PASS
			MR.put(statvar, "PASS");
			if (debug) {
				msg += ".PASS" + bang;
				M.message(msg, 0, null);
			}
			if (count) {
				local.passCount++;
			}
			if (mstatus != null) { // If there is a table, then store PASS...
				mstatus.put("PASS", mstatus.getL("PASS", 0) + 1);
			}
		} else {
			// status is FAIL
			MR.put(statvar, "FAIL");
			// Failures print at level 1 even when debug output is off, unless /HIDEFAIL is set.
			if (!hideFail) {
				M.message(msg + ".FAIL" + ERR_FLAG, 1, null);
			}
			if (count) {
				local.failCount++;
			}
			if (mstatus != null) {
				// If there is a group status table, then store FAIL...
				mstatus.put("FAIL", mstatus.getL("FAIL", 0)+1);
			}
		}
		// return the results
		return 9;
	}
}
