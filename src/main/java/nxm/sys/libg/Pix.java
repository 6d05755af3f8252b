package nxm.sys.libg;

public class Pix {
	/**
	 * Pixel is not to be displayed.
	 */
	public static final int HIDE = 1<<2;
	/**
	 * Pixel is inside MWpfp otherwise it may be clipped.
	 */
	public static final int CHECK = 1<<0;
	/**
	 * Use previous normalized coordinates in MWpfp
	 */
	public static final int NORM = 1<<3;
	/**
	 * Use previous clipping coordinates in MWpfp
	 */
	public static final int CLIP = 1<<1;
	
	public int max;
	public int n;
	public int off;
	public int flags;
	public int[] x;
	public int[] y;
	public float[] z;
	boolean save;
	int[] sx = new int[2];
	int[] sy = new int[2];
	float[] sz = new float[2];
	
	/**
	 * One more slot than requested is allocated, so setSize can report up to size+1 points.
	 */
	public Pix(int size, int flags) {	
		max = size+1;
		x = new int[max];
		y = new int[max];
		z = new float[max];
		setFlags(flags);
	}
	
	public int setSize(int size) {
		// Sizes above capacity are clamped: with max 11, setSize(20) gives n 11 and off 10, while
		// setSize(5) gives n 5 and off 5.
		if(size > max) {
			n = max;
			off = max-1;
		} else {
			n = size;
			off = size;
		}
		
		return n;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	
	public void setFlag(int flag) {
		this.flags |= flag;
	}
	
	public void clrFlag(int flag) {
		this.flags &= ~flag;
	}
	
	/**
	 * @param numPoints
	 * @return the minimum and maximum of a region bounding the
	 * integer x and y coordinates 0 through numPoints
	 *
	 */
	public int[] getXYMinMax(int numPoints) {	
		return getXYMinMax(new int[] {0, 0, 0, 0}, numPoints);
	}
	
	
	/**
	 *
	 * @param minMax The starting array of values for the bounding region,
	 * format: lowx, lowy, highx, highy
	 * This function is to be called repeatedly with a new
	 * array of x and y coordinates and the resultant min/max array
	 * in order to find a bounding rectangle for all the points.
	 * @param numPoints
	 * @return the minimum and maximum of a region bounding the
	 * integer x and y coordinates 0 through numPoints
	 *
	 */
	public int[] getXYMinMax(int minMax[], int numPoints) {	
		// Starts from the given bounds, so the no-array overload always includes the origin; for
		// example points (3,4) and (5,-2) give {0,-2,5,4}.
		int minX, minY, maxX, maxY, i;
		minX = minMax[0];
		minY = minMax[1];
		maxX = minMax[2];
		maxY = minMax[3];
		// numPoints must not exceed the length of x and y.
		for(i = 0; i < numPoints; i++) {
			maxX = Math.max(maxX, x[i]);
			minX = Math.min(minX, x[i]);
			maxY = Math.max(maxY, y[i]);
			minY = Math.min(minY, y[i]);
		}
		return (new int[] {minX, minY, maxX, maxY});
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Pix: {");
		// Lists only the first n points, not every allocated slot.
		for(int i = 0; i < n; i++) {
			sb.append(" (");
			sb.append(x[i]);
			sb.append(',');
			sb.append(y[i]);
			sb.append(',');
			sb.append(z[i]);
			sb.append(')');
		}
		sb.append(" }");
		
		return sb.toString();
	}
	
};
