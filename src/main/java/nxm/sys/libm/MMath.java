package nxm.sys.libm;

public class MMath {

    /**
     * Returns the smallest power of two that is greater than or equal to x,
     * 1 for x &lt;= 1, or 0 if the result would not fit.
     */
    public static int power2GE(int x) {
        // Inputs of 1 or less return 1 straight away. Otherwise doubling starts at 2. For example,
        // 5 becomes 8 and 8 stays 8.
        int y = x > 1 ? 2 : 1;
        if (y > 1) {
            // Values of 2^30 or more return 0, because the next power, 2^31, does not fit in an
            // int.
            if (x < 32768)
                while (y < x)
                    y += y;
            else if (x < 1073741824)
                while (y < x)
                    y += y;
            else
                y = 0;
        }
        return y;
    }

    /** Returns the smallest power of two that is greater than or equal to x, or 1 for x &lt;= 1. */
    public static double power2GE(double x) {
        double y;
        if (x <= 1)
            y = 1;
        else if (x < 32768)
            for (y = 2; y < x; y += y)
                ;
        else
            for (y = 32768; y < x; y += y)
                ;
        return y;
    }

    /**
     * Calculates the fit of a polynomial to a curve with n values.
     *
     * @param coef - double[degree+1] array of coeficients
     * @param fit_order - polynomial order
     * @param y - double array of input curve to be fit
     * @param npoints - number of points of y[]
     * @param ipoint0 - index of y[] to start
     * @param ipoint1 - index of y[] to stop - 1
     * @return 0 if success, 1 if not
     */
    public static int leastSquaresFit(double[] coef, int fit_order,
            double[] y, int npoints, int ipoint0, int ipoint1) {
        double x, d;
        int i, j, k;
        // order is the number of coefficients, one more than the polynomial degree.
        int order = fit_order + 1;
        d = 1. / npoints;
        // Powers up to x^(2*order-2) are needed to fill the normal-equation matrix.
        double[] x_pow = new double[order * 2];
        double[] a = new double[order * order];
        // coef first accumulates the right-hand side sum of y*x^j. The solver then overwrites it
        // with the solution.
        for (i = 0; i < order; i++) {
            coef[i] = 0;
        }
        for (i = ipoint0; i < ipoint1; i++) {
            // Abscissas are normalized to i/npoints, in the range [0,1). leastSquaresEval must use
            // the same scaling for the coefficients to apply.
            x = i * d;
            x_pow[0] = 1;
            for (j = 1; j < order * 2 - 1; j++) {
                x_pow[j] = x_pow[j - 1] * x;
            }
            for (j = 0; j < order; j++) {
                coef[j] += y[i] * x_pow[j];
                for (k = 0; k < order; k++) {
                    // The matrix entry sum of x^(j+k) is symmetric, so the row/column layout the
                    // solver expects does not matter here.
                    a[j * order + k] += x_pow[j + k];
                }
            }
        }
        // A tolerance of 0 fails only on an exactly zero pivot. The return value is 1 in that
        // case, otherwise 0.
        return solveByGaussianElimination(a, coef, order, 0.);
    }

    /**
     * Evaluates a fit of a polynomial to a curve with n values.
     *
     * @param coef - double[degree+1] array of coeficients
     * @param fit_order - polynomial order
     * @param y - double array of output curve to be evaluated by fit
     * @param npoints - number of points of y[]
     * @return 0
     */
    public static int leastSquaresEval(double[] coef, int fit_order, double[] y, int npoints) {
        double x, x0, d, sum;
        int i, j;
        int order = fit_order + 1;

        d = 1. / npoints;
        // x is evaluated at i/npoints, matching leastSquaresFit. The powers are built by repeated
        // multiplication, not by Horner's rule.
        for (i = 0; i < npoints; i++) {
            x0 = i * d;
            x = x0;
            sum = coef[0];
            for (j = 1; j < order; j++) {
                sum += x * coef[j];
                x *= x0;
            }
            y[i] = sum;
        }
        return 0;
    }

    /**
     * DeNormalizes the coeficient values
     *
     * @param coef - array of coeficients
     * @param degree - polynomial order
     * @param offset - skew in normalization
     * @param scale - scale in normalization
     * @param npt - scale in normalization
     */
    public static void deNormalizeCoef(double[] coef, int degree, double offset,
            double scale, int npt) {
        double s = 1, acum;
        int i, j;

        // degree now counts terms, so coef needs that many entries.
        degree++;

        // pt[j + i*degree] is the binomial coefficient C(j, i), used to expand the shifted powers.
        int[] pt = getPascalsTriangle(degree);

        scale = 1. / (scale * npt);
        acum = -offset * scale;
        for (i = 0; i < degree; i++) {
            double sum = 0;
            for (j = degree - 1; j > i; j--) {
                sum = (sum + pt[j + i * degree] * coef[j]) * acum;
            }
            // coef is rewritten in place. Entry i only reads higher entries, and those are still
            // in their original form.
            coef[i] = (sum + coef[i]) * s;
            s *= scale;
        }
    }

    /**
     * Builds Pascal's Triangle as an nterms x nterms array.
     *
     * @param nterms - number of lines on Pascal's Triangle
     */
    public static int[] getPascalsTriangle(int nterms) {
        // Stored as pt[row + col*nterms] = C(row, col). Entries above the diagonal stay 0. For
        // example, with nterms 4, row 3 holds 1,3,3,1.
        int[] pt = new int[nterms * nterms];
        for (int i = 0; i < nterms; i++) {
            pt[i] = 1;
            // Interior entries are filled only from row 2 on. Rows 0 and 1 are just the leading
            // and diagonal 1s.
            for (int j = 1; j < i; j++) {
                pt[i + j * nterms] = pt[i - 1 + j * nterms] + pt[i - 1 + (j - 1) * nterms];
            }
            pt[i + i * nterms] = 1;
        }
        return pt;
    }

    /**
     * Solves A*x=b by Gaussian elimination with partial pivoting, and returns
     * x in b. A is an n x n matrix indexed as A[row + col*n].
     *
     * @param A - NxN array of coefficients
     * @param b - N array of equality signs to the right of the equations.
     * @param n - number of coefficients and equalities
     * @param tol - tolerance
     * @return 0 if OK 1 if error;
     */
    public static int solveByGaussianElimination(double[] A, double[] b, int n, double tol) {
        int i, j, k, m, l;
        int ipiv = 0;
        double pivot, dtmp;

        // An empty system counts as solved, and b is left untouched.
        if (n < 1) {
            return (0);
        }
        for (i = 0; i < n; i++) {
            pivot = 0.;
            // Partial pivoting picks the largest magnitude in column i, from row i downward.
            for (j = i; j < n; j++) {
                dtmp = A[j + i * n];
                if (Math.abs(dtmp) > Math.abs(pivot)) {
                    pivot = dtmp;
                    ipiv = j;
                }
            }
            // Both A and b may already be partly modified when 1 is returned.
            if (Math.abs(pivot) < tol || pivot == 0.) {
                return (1); // singular matrix
            }
            // swap the pivot row into place and normalize it
            for (j = i; j < n; j++) {
                k = i + j * n;
                m = ipiv + j * n;
                dtmp = A[m];
                A[m] = A[k];
                A[k] = dtmp / pivot;
            }
            dtmp = b[ipiv];
            b[ipiv] = b[i];
            b[i] = dtmp / pivot;

            // eliminate the rows below
            for (j = i + 1; j < n; j++) {
                dtmp = A[j + i * n];
                k = j + (i + 1) * n;
                m = i + (i + 1) * n;
                for (l = i + 1; l < n; l++, k += n, m += n) {
                    A[k] -= dtmp * A[m];
                }
                b[j] -= dtmp * b[i];
            }
        }
        // Back substitution relies on the unit diagonal left by normalization. It writes the
        // solution over b.
        for (i = n - 2; i >= 0; i--) {
            for (j = n - 1; j > i; j--) {
                b[i] -= A[i + j * n] * b[j];
            }
        }
        return (0);
    }

    /**
     * Modulo by floor method.
     */
    public static double ModuloFloor(double x, double y) {
        // The result takes the sign of y. For example, ModuloFloor(-7, 3) is -1 + 3, giving 2.
        double r = x % y;
        return x * y < 0 && r != 0 ? r + y : r;
    }

    /**
     * Modulo by euclidian method.
     */
    public static double ModuloEuclid(double x, double y) {
        // The result is non-negative for negative x. For example, ModuloEuclid(-7, -3) is -1 + 3,
        // giving 2.
        double r = x % y;
        return x < 0 && r != 0 ? r + Math.abs(y) : r;
    }

    private static final float[] LOG_TABLE = bldLogTable();
    /**
     * Must stay after LOG_TABLE, because fastLog2 reads the table during class initialization.
     */
    private static final float LOG2_E = fastLog2((float) Math.E);
    private static final int LOG_BITS = 14;
    private static final int LOG_SHIFT = 10;

    private static final float[] bldLogTable() {
        float[] a = new float[1 << LOG_BITS];
        double log2 = Math.log(2);
        for (int i = 1; i < a.length; i++) {
            // Entry i is log2 of a float with exponent 1 (a value in [2,4)) and mantissa bits i <<
            // 10, minus 1. That leaves log2 of the mantissa alone, in the range [0,1).
            a[i] = (float) (Math.log(Float.intBitsToFloat((i << LOG_SHIFT) | (128 << 23))) / log2 - 1);
        }
        return a;
    }

    /** Returns an approximation of the natural log of a. */
    public static final float fastLog(float a) {
        return fastLog2(a) / LOG2_E;
    }

    /** Returns an approximation of the base two log of a. */
    public static final float fastLog2(float a) {
        // Zero, negative values and NaN all return NaN.
        if (a <= 0 || Float.isNaN(a)) {
            return Float.NaN;
        }
        int safeBits = Float.floatToRawIntBits(a);
        // The unbiased exponent plus a table lookup on the top 13 mantissa bits. For example, for
        // 8.0f the exponent is 130 - 127 = 3 and table[0] = 0, giving 3.
        return ((safeBits >> 23) & 0xFF) - 127 + LOG_TABLE[(safeBits & 0x7FFFFF) >>> LOG_SHIFT];
    }
}
