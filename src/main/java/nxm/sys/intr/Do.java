package nxm.sys.intr;

import java.math.BigDecimal;

import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;

/**
 * The DO command starts a counted loop that ends at its ENDDO:
 * <pre>
 *   DO NAME START END [INC]
 * </pre>
 * The result NAME counts from START by INC (default 1) as long as it has not passed END. The
 * macro parser sets nextIndex to the line of the ENDDO, which calls {@link #doNext()} to count.
 */
public class Do extends Intrinsic {
	private String item = null;
	private double start = 0;
	private double end = 0;
	/**
	 * The passes counted so far; the counter is START + INC*pass.
	 */
	private int pass = 0;
	private double inc = 1;
	private boolean integral = true;

	/**
	 * Sets the counter to START; when that is already past END the macro continues after the
	 * ENDDO.
	 */
	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		item = MA.getU("NAME");
		start = MA.getD("START", 1.0);
		if (!MA.find("END")) M.error("No END given for DO " + item);
		end = MA.getD("END");
		inc = MA.getD("INC", 1.0);
		if (inc == 0) M.error("DO increment must not be zero");
		// Whole numbers for START and INC keep the counter a whole number.
		integral = (start == Math.rint(start) && inc == Math.rint(inc));
		// Each run of the DO line restarts the count, so entering the loop again counts from
		// START.
		pass = 0;
		// With no pass to make, the macro continues at the line after the ENDDO.
		if (!putValue()) M.macro.nextIndex = nextIndex + 1;
		return 9;
	}

	/**
	 * Counts one step. Returns true if there is another pass of the loop, otherwise false.
	 */
	public boolean doNext() {
		pass++;
		return putValue();
	}

	/**
	 * Stores the counter in the results if it has not passed END, and tells whether it has not.
	 */
	private boolean putValue() {
		// The counter is worked out in decimal from the number of passes, so that steps such as
		// 0.1 give 0.3 and not a sum of rounding errors.
		double value = BigDecimal.valueOf(start).add(BigDecimal.valueOf(inc).multiply(BigDecimal.valueOf(pass))).doubleValue();
		// A positive step runs up to END, a negative one down to END.
		if (inc > 0 ? value > end : value < end) return false;
		// An empty NAME stores nothing, but the loop still counts. With whole START and INC the
		// value is stored as a long, e.g. 1, 3, 5 for START 1 and INC 2.
		if (item.length() > 0) MR.put(item, integral ? new Data((long) value) : new Data(value));
		return true;
	}
}
