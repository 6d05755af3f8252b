package nxm.sys.lib;

/**
 * Matrix: general matrix with nr rows and nc columns, stored in elements [].
 */
public class Matrix { 
    public int nr, nc;
    public double elements[];

    /**
     * Elements are row-major: (r,c) is at r*nc+c.
     */
    public Matrix(int nr, int nc) { this.nr = nr; this.nc = nc; elements = new double[this.nr*this.nc]; }
    public void setIdentity() {
	// Also works for non-square matrices, setting ones where r equals c.
	for(int r = 0; r < nr; r++) for(int c = 0; c < nc; c++) {
	    int i = r*nc + c;
	    if(c == r) elements[i] = 1.0;
	    else       elements[i] = 0.0;
	}
    }
}
