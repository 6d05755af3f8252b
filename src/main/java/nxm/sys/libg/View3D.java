package nxm.sys.libg;

import nxm.sys.lib.TMatrix;

/*********************************************************************
*
* View class is used to define view from which 3D points (RWCs) are
* calculated onto 2D plane (PTCs).  This view sets up a 3-D rotation
* view with perspective.
*/
public class View3D extends View {
	/** azimuthal angle of observer (degrees) */
	public double	azim = 0;
	/** elevation angle of observer (degrees) */
	public double	elev = 0;
	/** roll	 angle of observer (degrees) */
	public double	roll = 0;
	/** distance of observer above surface */
	public double	pdis = 2.5;

	/** x scaling factor = 2/(x2-x1) */
	private double xscale;
	/** x center of data used for scaling */
	private double xcenter;
	/** y scaling factor = 2/(y2-y1) */
	private double yscale;
	/** y center of data used for scaling */
	private double ycenter;
	/** z scaling factor = 2/(z2-z1) */
	private double zscale;
	/** z center of data used for scaling */
	private double zcenter;
	/** twist matrix */
	private TMatrix	tm = new TMatrix();
	/** inverse transformation matrix */
	private TMatrix	tmi = new TMatrix();

	/**
	 * Construct new 3D View.
	 * @param mp	MPlot parent
	 */
	public View3D(MPlot mp) {
		// setup reads MP's ranges, so the parent must be stored by super before the scales are
		// derived.
		super(mp);
		setup();
	}

	/**
	 * Set observer.
	 * @param twist[]	0 = azimuth, 1 = elev, 2 = roll,
	 *					3 = perpective
	 */
	public boolean setObserver(double twist[]) {
		if (twist != null) {
			tm.identity();
			// A zero in slot 3 keeps the current perspective distance instead of setting it to
			// zero, which would make every projection factor zero.
			if (twist.length > 3 && twist[3] != 0)
				pdis = twist[3];
			// Roll is applied first and azimuth last; changing this order gives a different twist
			// matrix. A null array skips the reset but still recomputes scales and the inverse.
			if (twist.length > 2) tm.rotate(twist[2], 3);
			if (twist.length > 1) tm.rotate(twist[1], 2);
			if (twist.length > 0) tm.rotate(twist[0], 1);
		}
		setup();
		return true;
	}

	/**
	 * Get observer.
	 * @param twist[]	0 = azimuth, 1 = elev, 2 = roll,
	 *					3 = perpective
	 */
	public boolean getObserver(double twist[]) {
		// The array must hold at least three elements. These fields are never updated by
		// setObserver or rotate, so they need not match the current twist matrix.
		twist[0] = azim;
		twist[1] = elev;
		twist[2] = roll;
		if (twist.length > 3) twist[3] = pdis;
		return true;
	}

	/**
	 * Rotates the view.
	 * @param twist[]	0 = azimuth, 1 = elev, 2 = roll,
	 *					3 = perpective
	 */
	public boolean rotate(double twist[]) {
		// This composes onto the existing matrix without calling setup, so the inverse used for
		// drawing is stale until setup is called.
		tm.rotate(twist[0], 1);
		tm.rotate(twist[1], 2);
		tm.rotate(twist[2], 3);
		return true;
	}

	/**
	 * Call this when change transforms or scales.
	 */
	public void setup() {
		// The inverse is what rwc2pix applies, so it must be refreshed whenever the twist matrix
		// changes.
		tm.invert(tmi);
		xscale = 1; yscale = 1; zscale = 1;

		// A zero-width range keeps scale 1 to avoid dividing by zero. Otherwise the range maps
		// onto [-1,1], e.g. 0..10 gives scale 0.2 and center 5.
		if (MP.orx2 != MP.orx1)
			xscale = 2/(MP.orx2 - MP.orx1);
		xcenter = (MP.orx1 + MP.orx2)/2;

		if (MP.ory2 != MP.ory1)
			yscale = 2/(MP.ory2 - MP.ory1);
		ycenter = (MP.ory1 + MP.ory2)/2;

		if (MP.orz2 != MP.orz1)
			zscale = 2/(MP.orz2 - MP.orz1);
		zcenter = (MP.orz1 + MP.orz2)/2;
	}

	/**
	 * Convert Real World Coordinates RWC to Pixels.
	 * @param rt[]		3 rwc doubles [x,y,z]
	 * @param pt		PTC was filled
	 * @return 1
	 */
	public int rwc2pix(double rt[], MPoint pt) {
		// This projects through the shared MP.tpix buffer, so its contents are overwritten on each
		// call.
		int n = rwc2pix(rt,0,3,1,MP.tpix);
		pt.x = MP.tpix.x[0];
		pt.y = MP.tpix.y[0];
		return n;
	}

	/**
	 * Convert Pixels to RWC
	 * @param pt	MPoint screen position
	 * @param r[]	3 elements defining rwc position
	 * @return 1
	 */
	public int pix2rwc(MPoint pt, double r[]) {
		return 1;
	}

	/**
	 * Convert Real World Coordinates RWC to Pixels.
	 * @param rt[]		rwc doubles
	 * @param st		staring ellement
	 * @param inc		increment between ellements
	 * @param np		length of rt array
	 * @param pix		device coord. pixels
	 * @param b1		RWC of first point
	 * @param db		step to next RWC
	 * @return number of pixels
	 */
	public int rwc2pix(float rt[], int st, int inc, int np,
			Pix pix, double b1, double db) {
		int i0 = st;
		np = pix.setSize(np);

		// This is integer division, so st/inc rounds down before it is scaled by db, e.g. st=5,
		// inc=2 gives b1+2*db.
		double x = b1 + st/inc*db;

		int ni = 2*np;
		float ri[] = new float[ni];
		for (int i = 0; i < ni; )
			{ ri[i++] = (float)x; x += db; ri[i++] = (float)Math.IEEEremainder(rt[i0],360); i0 += inc; }

		return rwc2pix(ri, 0, 2, np, pix);
	}

	/**
	 * Convert Real World Coordinates RWC to Pixels.
	 * @param rt[]		rwc doubles
	 * @param st		staring ellement
	 * @param inc		increment between ellements
	 * @param np		length of rt array
	 * @param pix		device coord. pixels
	 * @param b1		RWC of first point
	 * @param db		step to next RWC
	 * @return number of pixels
	 */
	public int rwc2pix(double rt[], int st, int inc, int np,
			Pix pix, double b1, double db) {
		int i0 = st;
		np = pix.setSize(np);

		double x = b1 + st/inc*db;

		int ni = 2*np;
		double ri[] = new double[ni];
		for (int i = 0; i < ni; )
			{ ri[i++] = x; x += db; ri[i++] = Math.IEEEremainder(rt[i0],360); i0 += inc; }

		return rwc2pix(ri, 0, 2, np, pix);
	}

	/**
	 * Convert Real World Coordinates (RWC) to Pixels
	 * @param rt	rwc doubles
	 * @param st	staring element
	 * @param inc	increment between elements
	 * @param np	number of environment points
	 * @param pix	device coord pixels.
	 * @return number of pixels stored in pix
	 */
	public int rwc2pix(float rt[], int st, int inc, int np, Pix pix) {
		int i = st;
		np = pix.setSize(np);

		int xpt[] = pix.x; 
		int ypt[] = pix.y; 
		float zpt[] = pix.z;

		float xp,yp,zp;
		float xr,yr,zr;
		float mxx   = (float)MP.mxx;
		float myy   = (float)MP.myy;
		float mxb   = (float)MP.mxb;
		float myb   = (float)MP.myb;
		float t11 = (float)tmi.a11;
		float t12 = (float)tmi.a12;
		float t13 = (float)tmi.a13;
		float t21 = (float)tmi.a21;
		float t22 = (float)tmi.a22;
		float t23 = (float)tmi.a23;
		float t31 = (float)tmi.a31;
		float t32 = (float)tmi.a32;
		float t33 = (float)tmi.a33;
		float xs = (float)xscale;
		float xc = (float)xcenter;
		float ys = (float)yscale;
		float yc = (float)ycenter;
		float zs = (float)zscale;
		float zc = (float)zcenter;
		float pd = (float)pdis;

		// flat drawing: no scaling or centering
		if ((pix.flags&8) != 0) {
			xs = 1; ys = 1; zs = 1;
			xc = 0; yc = 0; zc = 0;
		}

		// A stride of exactly 2 is read as x,y pairs on the z=0 plane. Any other stride reads
		// three consecutive values and skips nothing between points.
		if (inc == 2)
		for (int n = 0; n < np; n++) {
			xp = (rt[i++] - xc)*xs;
			yp = (rt[i++] - yc)*ys;
			zp = 0;

			xr = t11*xp + t21*yp + t31*zp;
			yr = t12*xp + t22*yp + t32*zp;
			zr = t13*xp + t23*yp + t33*zp;

			// Perspective divide: points nearer the observer (zr toward pd) grow. zr equal to pd
			// divides by zero.
			float f = pd/(pd - zr);
			xpt[n] = (int)(f*xr*mxx + mxb);
			ypt[n] = (int)(f*yr*myy + myb);
			zpt[n] = zr;
		}
		else
		for (int n = 0; n < np; n++) {
			xp = (rt[i++] - xc)*xs;
			yp = (rt[i++] - yc)*ys;
			zp = (rt[i++] - zc)*zs;

			xr = t11*xp + t21*yp + t31*zp;
			yr = t12*xp + t22*yp + t32*zp;
			zr = t13*xp + t23*yp + t33*zp;

			float f = pd/(pd - zr);
			xpt[n] = (int)(f*xr*mxx + mxb);
			ypt[n] = (int)(f*yr*myy + myb);
			zpt[n] = zr;
		}

		return np;
	}

	/**
	 * Convert Real World Coordinates (RWC) to Pixels 
	 * @param rt	rwc doubles
	 * @param st	staring element
	 * @param inc	increment between elements
	 * @param np	number of environment points
	 * @param pix	device coord pixels.
	 * @return number of pixels stored in pix
	 */
	public int rwc2pix(double rt[], int st, int inc, int np, Pix pix) {
		int i = st;
		np = pix.setSize(np);

		int xpt[] = pix.x; 
		int ypt[] = pix.y; 
		float zpt[] = pix.z;

		double xr,yr,zr;
		double xp,yp,zp;
		double mxx   = MP.mxx;
		double myy   = MP.myy;
		double mxb   = MP.mxb;
		double myb   = MP.myb;
		double t11 = tmi.a11;
		double t12 = tmi.a12;
		double t13 = tmi.a13;
		double t21 = tmi.a21;
		double t22 = tmi.a22;
		double t23 = tmi.a23;
		double t31 = tmi.a31;
		double t32 = tmi.a32;
		double t33 = tmi.a33;
		double xs = xscale;
		double xc = xcenter;
		double ys = yscale;
		double yc = ycenter;
		double zs = zscale;
		double zc = zcenter;
		double pd = pdis;

		// flat drawing: no scaling or centering
		if ((pix.flags&8) != 0) {
			xs = 1; ys = 1; zs = 1;
			xc = 0; yc = 0; zc = 0;
		}

		if (inc == 2)
		for (int n = 0; n < np; n++) {
			xp = (rt[i++] - xc)*xs;
			yp = (rt[i++] - yc)*ys;
			zp = 0;

			xr = t11*xp + t21*yp + t31*zp;
			yr = t12*xp + t22*yp + t32*zp;
			zr = t13*xp + t23*yp + t33*zp;

			double f = pd/(pd - zr);
			xpt[n] = (int)(f*xr*mxx + mxb);
			ypt[n] = (int)(f*yr*myy + myb);
			zpt[n] = (float)zr;
		}
		else
		for (int n = 0; n < np; n++) {
			xp = (rt[i++] - xc)*xs;
			yp = (rt[i++] - yc)*ys;
			zp = (rt[i++] - zc)*zs;

			xr = t11*xp + t21*yp + t31*zp;
			yr = t12*xp + t22*yp + t32*zp;
			zr = t13*xp + t23*yp + t33*zp;

			double f = pd/(pd - zr);
			xpt[n] = (int)(f*xr*mxx + mxb);
			ypt[n] = (int)(f*yr*myy + myb);
			zpt[n] = (float)zr;
		}

		return np;
	}

	/**
	 * Return Current Scale of Environment
	 * @return environment scale
	 */
	public double getScale() {
		// Only the x scale is reported, even when the y and z ranges differ.
		return xscale;
	}
}
