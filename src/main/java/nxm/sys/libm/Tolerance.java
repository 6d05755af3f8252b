package nxm.sys.libm;

/**
	The Tolerance class is a way to put tolerances on equality.
	<p>
*/
public class Tolerance {
	private static double defaultTolerance = 1.e-6;
	/**
	 * Values whose magnitudes are both under this limit count as equal regardless of tol, so tiny
	 * values near zero do not fail the relative test.
	 */
	private static double SMALLEST_ALLOWED = 1.e-35; // super small analog value of interest
	/**
		Method to set the default tolerance.
		@param tol the new default tolerance to use for equalsWithTolerance() calls which don't
		specify a tolerance.
	*/
	public static void setTolerance(double tol) {
		// The sign is dropped so the stored default is never negative; a negative argument
		// elsewhere means "use the default".
		defaultTolerance = Math.abs(tol);
		}
	/**
		Method to return the value of the default tolerance which will be used on all equalsWithTolerance() calls
		which don't specify a tolerance.
		@returns the current default tolerance (if it was never set by the user, it returns 1.e-6).
	*/
	public static double getTolerance() { return defaultTolerance; }
	/**
		Generic method to tell if two values are equal within the default tolerance.
		@param a the first value in the comparison.
		@param b the second value in the comparison.
		@return true if the values are equal within the default tolerance, false otherwise.
	*/
	public static boolean equalsWithTolerance(double a, double b) {
		return equalsWithTolerance(a, b, defaultTolerance);
		}
	/**
		Generic method to tell if two values are equal within a relative tolerance.
		@param a the first value in the comparison.
		@param b the second value in the comparison.
		@param tol the relative tolerance allowed, if the relative difference between a and b is smaller than this, 
		they are considered equal. A tolerance of 0 requires exact equality, a negative one uses the default.
		NaNs can't be compared, and the method will return false.
		@return true if the values are equal within the tolerance, false otherwise.
	*/
	public static boolean equalsWithTolerance(double a, double b, double tol) {
		// Zero tolerance is checked before negative, so 0 means exact equality rather than the
		// default.
		if (tol == 0.0) return a == b;
		if (tol < 0.0) tol = defaultTolerance;
		return eqt(a, b, tol);
		}

	// Internal tolerance checking. Avoids some code duplication.
	private static boolean eqt(double a, double b, double tol) {
		// Checked first so identical values, including equal infinities, return true before the
		// division; NaN never equals itself and falls through to false.
		if (a == b) return true;
		if (Math.abs(a) < SMALLEST_ALLOWED && Math.abs(b) < SMALLEST_ALLOWED) return true;
		// The difference is divided by the mean magnitude. For a = 100 and b = 101 that is 1 /
		// 100.5, about 0.00995, which passes a tol of 0.01 but not 0.001. When one value is zero
		// and the other is above the small limit the ratio is 2, so they differ for any tol up to
		// 2.
		return (Math.abs(a-b)/((Math.abs(a)+Math.abs(b))/2.0) < tol) ? true : false;
		}
	/**
		Generic method to tell if two array segments are equal within a relative tolerance.
		@param obj the first object in the comparison. Object can be a double, float, long, int,
		short, byte or Number array.
		@param start the start element in the first array.
		@param otherobj the second object in the comparison, of the same type as obj.
		@param ostart the start element in the second array.
		@param length the number of elements to compare.
		@param tol the relative tolerance allowed. If the relative difference between a and b is 
		smaller than this, they are considered equal. NaNs can't be compared, and the method will 
		return false.
		@return true if all values are equal within the tolerance, false otherwise.
	*/
	public static boolean equalsWithTolerance(Object obj, int start, Object otherobj, int ostart, int length, double tol) {
		// Unlike the scalar form, a zero tol here is not replaced, and each branch treats it as
		// exact comparison.
		if (tol < 0.0) tol = defaultTolerance;
		int ix = start; int jx = ostart;
		// Both segments must hold length elements from their start; otherwise an index exception
		// is thrown part way through.
		int stop = ix+length;
		// The type of obj alone picks the branch; otherobj is cast to the same type and must match
		// it.
		if (obj instanceof double[]) {
			double[] a = (double[])obj; double[] b = (double[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof float[]) {
			float[] a = (float[])obj; float[] b = (float[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof long[]) {
			long[] a = (long[])obj; long[] b = (long[])otherobj;
			// For integral arrays a zero tol means exact comparison, as in the other branches.
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof int[]) {
			int[] a = (int[])obj; int[] b = (int[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof short[]) {
			short[] a = (short[])obj; short[] b = (short[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof byte[]) {
			byte[] a = (byte[]) obj; byte[] b = (byte[]) otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!eqt(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof Number[]) {
			Number[] a = (Number[]) obj; Number[] b = (Number[]) otherobj;
			// With zero tol Number elements are compared by equals, so boxed values of different
			// classes differ even with the same numeric value.
			if (tol == 0.0) { while (ix < stop) { if (!a[ix].equals(b[jx])) return false; ix++; jx++; } }
			else { while (ix < stop)  { if (!eqt(a[ix].doubleValue(), b[jx].doubleValue(), tol)) return false; ix++; jx++; } }
			}
		else throw new IllegalArgumentException("Illegal type "+obj.getClass()); 	
		return true;
		}

	/**
		Generic method to tell if two values are equal within an absolute tolerance.
		This does definitely not take into account relative tolerance! 
		@param a the first value in the comparison.
		@param b the second value in the comparison.
		@return true if the values are equal within the default tolerance, false otherwise.
	*/
	public static boolean equalsWithAbsTol(double a, double b) {
		if (a == b) return true;
		// Equality by difference not exceeding the default, so a difference exactly equal to the
		// tolerance still counts as equal.
		return Math.abs(a-b) <= defaultTolerance;
		}
	/**
		Generic method to tell if two values are equal within an absolute tolerance.
		This does definitely not take into account relative tolerance! 
		@param a the first value in the comparison.
		@param b the second value in the comparison.
		@param tol the absolute tolerance allowed, if the difference between a and b is not larger
		than this, they are considered equal. A negative tolerance uses the default.
		@return true if the values are equal within the specified tolerance, false otherwise.
	*/
	public static boolean equalsWithAbsTol(double a, double b, double tol) {
		// Exact matches, including equal infinities whose difference would be NaN, succeed before
		// the subtraction.
		if (a == b) return true;
		// Negative tol falls back to the default, while zero stays zero and demands a difference
		// of 0.
		if (tol < 0.0) tol = defaultTolerance;
		return Math.abs(a-b) <= tol;
		}

	/**
		Generic method to tell if two arrays segments are equal within an absolute tolerance.
		This does definitely not take into account relative tolerance! 
		@param obj the first object in the comparison. this can be either a double, float, long, int,
		short, byte or Number array.
		@param start the start element in the first array.
		@param otherobj the second object in the comparison, of the same type as obj.
		@param ostart the start element in the second array.
		@param length the number of elements to compare.
		@param tol the absolute tolerance allowed. If the difference between a and b is not larger than
		this, they are considered equal. NaNs can't be compared, and the method will return false.
		@return true if the values are equal within the specified tolerance, false otherwise.
	*/
	public static boolean equalsWithAbsTolerance(Object obj, int start, Object otherobj, int ostart, int length, double tol) {
		if (tol < 0.0) tol = defaultTolerance;
		int ix = start; int jx = ostart;
		int stop = ix+length;
		if (obj instanceof double[]) {
			double[] a = (double[])obj; double[] b = (double[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof float[]) {
			float[] a = (float[])obj; float[] b = (float[])otherobj;
			if (tol == 0.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof long[]) {
			long[] a = (long[])obj; long[] b = (long[])otherobj;
			// With tol under 1.0 integral values compare exactly; otherwise each pair is converted
			// to double and compared by absolute difference.
			if (tol < 1.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof int[]) {
			int[] a = (int[])obj; int[] b = (int[])otherobj;
			if (tol < 1.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof short[]) {
			short[] a = (short[])obj; short[] b = (short[])otherobj;
			if (tol < 1.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof byte[]) {
			byte[] a = (byte[]) obj; byte[] b = (byte[]) otherobj;
			if (tol < 1.0) { while (ix < stop) { if (a[ix] != b[jx]) return false; ix++; jx++; } }
			else { while (ix < stop) { if (!equalsWithAbsTol(a[ix], b[jx], tol)) return false; ix++; jx++; } }
			}
		else if (obj instanceof Number[]) {
			Number[] a = (Number[]) obj; Number[] b = (Number[]) otherobj;
			// Zero tol compares boxed Number values by equals, which also checks the class.
			if (tol == 0.0) { while (ix < stop) { if (!a[ix].equals(b[jx])) return false; ix++; jx++; } }
			else { while (ix < stop)  { if (!equalsWithAbsTol(a[ix].doubleValue(), b[jx].doubleValue(), tol)) return false; ix++; jx++; } }
			}
		else throw new IllegalArgumentException("Illegal type "+obj.getClass()); 	
		return true;
		}
	}
