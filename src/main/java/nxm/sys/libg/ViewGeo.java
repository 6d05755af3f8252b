package nxm.sys.libg;

/***************************************************************************************
*
* Use this view class when new lat-lon data is going to be plotted.  Earth is perfectly
* spherical.  ViewGeo.lon, ViewGeo.lat, ViewGeo.alt center display in X and Y.
* Altitude must be > 1 .  Math functions are surprisingly sparse in Java and some of these
* many be optimized fastpaths.  See fastPix2rwc(int,int,float[]).
*/
public class ViewGeo extends View {
	/** Pi */
	private static final float PI = (float) Math.PI;
	/**
	 * This is the low-order part of pi that float cannot hold. It is used to refine the atan2
	 * results near pi.
	 */
	private static final float PI_LO = 1.2246469e-16f;
	private static final float PI_OVER_4 = (float) (Math.PI/4);
	private static final float PI_OVER_2 = (float) (Math.PI/2);
	private static final float PI2    = (float) (2*Math.PI);
	private static final float PI3    = (float) (3*Math.PI);
	private static final float DEG2RADF = 0.017453292519943295f;

	/** longitude (-180 to 180) */
	public double lon = 0;
	/** latitude (-180 to 180) */
	public double lat = 0;
	/** altitude (in planet radius) */
	public double alt = 6;

	/** table of sin */
	private float tsin[];
	/** table of cos */
	private float tcos[];
	/** table of deltaSin */
	private float dtsin[];
	/** table of deltaCos */
	private float dtcos[];

	/** sine of obs. lat. */
	private float slat;
	/** cosine of observer lat. */
	private float clat;
	/** altitude at limit of visibility */
	private float zvis;
	/** r2 of sphere at limit of visibility */
	private float rvis;
	private float ear, eari;

	/** longitude of origin */
	private float rlon;
	/** latitude of origin */
	private float rlat;
	/** altitude of origin */
	private float ralt;

	/** # of table elements */
	private static final int ndeg = 725;

	/**
	 * Construct new ViewGeo
	 * @param mp	MPlot parent
	 */
	public ViewGeo(MPlot mp) {
		super(mp);
		prepTables();
		setup();
	}

	/**
	 * Prepare sin and cos tables for interploation.
	 */
	private void prepTables() {
		tsin = new float[ndeg]; tcos = new float[ndeg];
		dtsin = new float[ndeg]; dtcos = new float[ndeg];

		for (int i = 0; i < ndeg; i++) {
			tsin[i] = (float)Math.sin(i*Math.PI/180);
			tcos[i] = (float)Math.cos(i*Math.PI/180);
		}
		for (int i = 0; i < ndeg-1; i++) {
			dtsin[i] = tsin[i+1] - tsin[i];
			dtcos[i] = tcos[i+1] - tcos[i];
		}
	}

	/**
	 * Set observer.
	 * @param r[]	three elements to set observer [lon,lat,alt]
	 */
	public boolean setObserver(double r[]) {
		lon = r[0];
		lat = r[1];
		alt = r[2];
		while(lat >  180) lat -= 360;
		while(lat < -180) lat += 360;
		while(lon >  180) lon -= 360;
		while(lon < -180) lon += 360;
		setup();
		return true;
	}

	/**
	 * Get location of "observing instrument"
	 * @param r[]	destination for [lon,lat,alt]
	 */
	public boolean getObserver(double r[]) {
		r[0] = lon;
		r[1] = lat;
		r[2] = alt;
		return true;
	}

	/**
	 * Recalculate internals when view is modified (lon,lat,alt)
	 */
	public void setup() {
		rlon = (float)lon;
		rlat = (float)lat;
		ralt = (float)alt;

		// The latitude is negated so that the rotation brings the observer's latitude to the view
		// center.
		slat = (float)Math.sin(-lat*Math.PI/180);
		clat = (float)Math.cos(-lat*Math.PI/180);

		// asin needs alt >= 1. For alt=6 the limb lies at zvis=1/6 and rvis is about 1.03.
		double dlim = Math.asin(1/alt);
		zvis = (float)Math.sin(dlim);
		rvis = (float)(1/(Math.cos(dlim)*Math.cos(dlim)));

		// This is the equatorial radius in metres; the third coordinate is an altitude in metres
		// that is scaled to planet radii by eari.
		ear = 6.378137e6f;
		eari = 1/ear;
	}

	/**
	 * Convert Real World Coordinates RWC to Pixels.
	 * @param rt[]		3 rwc doubles [lon,lat,alt]
	 * @param pt		PTC was filled
	 * @return 1
	 */
	public int rwc2pix(double rt[], MPoint pt) {
		while(rt[0] >  180) rt[0] -= 360;
		while(rt[0] < -180) rt[0] += 360;
		while(rt[1] >  180) rt[1] -= 360;
		while(rt[1] < -180) rt[1] += 360;
		int n = rwc2pix(rt,0,3,1,MP.tpix);
		pt.x = MP.tpix.x[0];
		pt.y = MP.tpix.y[0];
		return n;
	}

	/**
	 * Convert Pixels to RWC
	 * @param pt	MPoint screen position
	 * @param r[]	3 elements defining rwc [lon,lat,alt]
	 * @return 1
	 */
	public int pix2rwc(MPoint pt, double r[]) {
		double rx, rw, rz;
		double ru = (pt.x - MP.mxb)/MP.mxx;
		double rv = (pt.y - MP.myb)/MP.myy;

		// This solves for where the ray through the screen point meets the unit sphere, with the
		// observer at distance ralt.
		double a = ralt*ralt;
		double b = -2*a;
		double c = (a-1);
		double uu   = ru*ru + rv*rv;

		double f = quadsolve(a + uu, b, c);

		// When no hit is found, the point maps to the limb along the same screen direction.
		if (f == 0) {
			double phi = Math.atan2(rv,ru);
			double ct  = Math.cos(phi);
			double st  = Math.sin(phi);

			rx = ct;
			rw = st*clat;
			rz = st*slat;
		} else {
			rx = f*ru;
			double mw = f*rv;
			double mz = Math.sqrt(1 - uu*f*f);

			rw = mw*clat - mz*slat;
			rz = mw*slat + mz*clat;
		}

		double dtor = 180/Math.PI;
		double dlon = dtor*Math.atan2(rx,rz);
		// Adding 540 keeps the % operand positive for normal ranges, so the result falls in
		// [-180,180).
		r[0] = (rlon + dlon + 540)%360 - 180;
		r[1] = dtor*Math.asin(rw);
		r[2] = 0;
		return 1;
	}

	private double quadsolve(double a, double b, double c) {
		double z = b*b - 4*a*c;
		// A zero return means there is no real root, or the leading coefficient is degenerate.
		// Callers treat it as off the globe.
		if (z < 1e-20 || Math.abs(a) < 1e-20) return 0;
		// This is the nearer root, i.e. the front side of the sphere.
		return (-b - Math.sqrt(z))/(2*a);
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
	public int rwc2pix(float rt[], int st, int inc, int np, Pix pix, double b1, double db) {
		int i0 = st;
		np = pix.setSize(np);

		double x = b1 + st/inc*db;

		int ni = 2*np;
		float ri[] = new float[ni];
		for (int i = 0; i < ni; ) {
			// Both abscissa and sample are wrapped here, since both are angles in this view.
			ri[i++] = (float)Math.IEEEremainder(x,360);
			x += db;
			ri[i++] = (float)Math.IEEEremainder(rt[i0],360);
			i0 += inc;
		}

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
	public int rwc2pix(double rt[], int st, int inc, int np, Pix pix, double b1, double db) {
		int i0 = st;
		np = pix.setSize(np);

		double x = b1 + st/inc*db;

		int ni = 2*np;
		double ri[] = new double[ni];
		for (int i = 0; i < ni; ) {
			ri[i++] = Math.IEEEremainder(x,360);
			x += db;
			ri[i++] = Math.IEEEremainder(rt[i0],360);
			i0 += inc;
		}

		return rwc2pix(ri, 0, 2, np, pix);
	}

	/**
	 * Convert Real World Coordinates (RWC) to Pixels
	 * @param rt	rwc doubles arranged in blocks of "st" [lon,lat]
	 * @param st	staring element
	 * @param inc	increment between elements
	 * @param np	number of environment points
	 * @param pix	device coord pixels.
	 * @return number of pixels stored in pix
	 */
	public int rwc2pix(float rt[], int st, int inc, int np, Pix pix) {
		int i = st;

		int xpt[] = pix.x; 
		int ypt[] = pix.y; 
		float zpt[] = pix.z;
		int k;

		double mxx   = MP.mxx;
		double myy   = MP.myy;
		double mxb   = MP.mxb;
		double myb   = MP.myb;
		float tmp;
		int k0,k1;
		float dlat, dlon;
		float slat, clat, slon, clon;
		float rx, ry;
		boolean vis  = false;
		boolean pvis = false;
		boolean allowNoPlot = ((pix.flags&1) != 0);
		// This is capped by pix.max rather than by setSize, so pix must already be large enough.
		np = Math.min(np,pix.max);

		int n = 0;
		for (k = 0; k < np; k++) {
			// Adding 360 makes the table index non-negative. The table covers 0..724 degrees; the
			// longitude difference is reduced mod 360 first, and latitudes must lie within about
			// [-360,364]. Unlike the double overload, this one has no bounds check.
			dlon = (rt[i++] - rlon)%360 + 360;
			dlat = rt[i++] + 360;

			k0 = (int)dlon;
			k1 = (int)dlat;
			dlon -= k0;
			dlat -= k1;

			// The table is interpolated linearly at 1-degree steps.
			clon = tcos[k0] + dlon*(dtcos[k0]);
			slon = tsin[k0] + dlon*(dtsin[k0]);
			clat = tcos[k1] + dlat*(dtcos[k1]);
			slat = tsin[k1] + dlat*(dtsin[k1]);

			tmp = clat*clon;
			float r;
			if (inc == 2) {
				rx  = clat*slon;
				ry  = tmp*this.slat + slat*this.clat;
				r   = tmp*this.clat - slat*this.slat;

				pvis = vis;
				// Points on the sphere are visible only on the observer-facing side of the limb
				// plane.
				vis  = (r > zvis);
				float f = ralt/(ralt - r);
				rx *= f;
				ry *= f;
			}
			else {
				// radius relative to the planet radius
				float h = (rt[i++] + ear)*eari;
				rx  = h*(clat*slon);
				ry  = h*(tmp*this.slat + slat*this.clat);
				r   = h*(tmp*this.clat - slat*this.slat);

				float f = ralt/(ralt - r);
				rx *= f;
				ry *= f;
				pvis = vis;
				// Raised points are also visible beyond the limb if they project outside the
				// disk's silhouette.
				vis  = (r < ralt) && (r > zvis || (rx*rx+ry*ry) >= rvis);
			}

			if (vis) {
				xpt[n] = (int)(rx*mxx + mxb);
				ypt[n] = (int)(ry*myy + myb);
				zpt[n] = r;
				n++;
			} else if (allowNoPlot) {
				xpt[n] = 0;
				ypt[n] = 0;
				zpt[n] = r;
				n++;
			} else if (pvis)
				break;
		}
		pix.off = k;

		if (!allowNoPlot)
			n = checkrange(xpt,ypt,n);
		return n;
	}

	/**
	 * Convert Real World Coordinates (RWC) to Pixels 
	 * @param rt	rwc doubles arranged in blocks of "st" [lon,lat]
	 * @param st	staring element
	 * @param inc	increment between elements
	 * @param np	number of environment points
	 * @param pix	device coord pixels.
	 * @return number of pixels stored in pix
	 */
	public int rwc2pix(double rt[], int st, int inc, int np, Pix pix) {
		int i = st;

		int xpt[] = pix.x; 
		int ypt[] = pix.y; 
		float zpt[] = pix.z;
		int k;

		double mxx   = MP.mxx;
		double myy   = MP.myy;
		double mxb   = MP.mxb;
		double myb   = MP.myb;
		double tmp;
		int k0,k1;
		double dlat, dlon;
		double slat, clat, slon, clon;
		double rx, ry, r;
		boolean vis  = false;
		boolean pvis = false;
		boolean allowNoPlot = ((pix.flags&1) != 0);
		np = Math.min(np,pix.max);

		int n = 0;
		for (k = 0; k < np; k++) {
			// This uses the double lon, while the float overload uses rlon; both come from the
			// same value after setup.
			dlon = rt[i++] - lon + 360;
			dlat = rt[i++] + 360;

			k0 = (int)dlon;
			k1 = (int)dlat;
			dlon -= k0;
			dlat -= k1;

			// Points outside the table are skipped silently. They are neither counted nor marked
			// hidden.
			if (k0 < 0 || k0 >= tcos.length || k0 >= dtcos.length || k0 > tsin.length || k0 > dtsin.length ||
					k1 < 0 || k1 >= tcos.length || k1 >= dtcos.length || k1 > tsin.length || k1 > dtsin.length) {
				if (inc != 2) i++;
				continue;
			}

			clon = tcos[k0] + dlon*(dtcos[k0]);
			slon = tsin[k0] + dlon*(dtsin[k0]);
			clat = tcos[k1] + dlat*(dtcos[k1]);
			slat = tsin[k1] + dlat*(dtsin[k1]);

			tmp = clat*clon;
			if (inc == 2) {
				rx  = clat*slon;
				ry  = tmp*this.slat + slat*this.clat;
				r   = tmp*this.clat - slat*this.slat;

				pvis = vis;
				vis  = (r > zvis);
				double f = ralt/(ralt - r);
				rx *= f;
				ry *= f;
			}
			else {
				// radius relative to the planet radius
				double h = (rt[i++] + ear)*eari;
				rx  = h*(clat*slon);
				ry  = h*(tmp*this.slat + slat*this.clat);
				r   = h*(tmp*this.clat - slat*this.slat);

				double f = ralt/(ralt - r);
				rx *= f;
				ry *= f;
				pvis = vis;
				vis  = (r < ralt) && (r > zvis || (rx*rx+ry*ry) >= rvis);
			}

			if (vis) {
				xpt[n] = (int)(rx*mxx + mxb);
				ypt[n] = (int)(ry*myy + myb);
				zpt[n] = (float)r;
				n++;
			} else if (allowNoPlot) {
				xpt[n] = 0;
				ypt[n] = 0;
				zpt[n] = (float)r;
				n++;
			} else if (pvis)
				break;
		}
		pix.off = k;

		if (!allowNoPlot)
			n = checkrange(xpt,ypt,n);
		return n;
	}

	/**
	 * A single point or segment lying entirely more than 100 pixels outside the plot on one side
	 * is discarded. Longer runs are never trimmed.
	 */
	private int checkrange(int x[], int y[], int n) {
		if (n == 2) {
			if (x[0] > MP.ix2+100 && x[1] > MP.ix2+100) n = 0;
			if (x[0] < MP.ix1-100 && x[1] < MP.ix1-100) n = 0;
			if (y[0] > MP.iy2+100 && y[1] > MP.iy2+100) n = 0;
			if (y[0] < MP.iy1-100 && y[1] < MP.iy1-100) n = 0;
		} else if (n == 1) {
			if (x[0] > MP.ix2+100) n = 0;
			if (x[0] < MP.ix1-100) n = 0;
			if (y[0] > MP.iy2+100) n = 0;
			if (y[0] < MP.iy1-100) n = 0;
		}
		return n;
	}

	/**
	 * Convert screen point to RWC (lon, lat).  Don't call this method.
	 * @param px	screen x coord
	 * @param py	screen y coord
	 * @param r[]	2 elements which receive (r1, r2)
	 * @return true if degenerate case
	 */
	public boolean fastPix2rwc(int px, int py, float r[]) {
		boolean ret=false;

		float ru = (float)((px - MP.mxb)/MP.mxx);
		float rv = (float)((py - MP.myb)/MP.myy);

		float a = ralt*ralt;
		float b = -2*a;
		float c = (a-1);
		// smallest, real soln ignored:  x = (-b + dsq)/2*a

		float uu   = ru*ru + rv*rv;
		float f = (float)quadsolve(a + uu, b, c);

		float rw, rz;
		if (f == 0) {
			ret = true;
			// degenerate case
		} else {
			float mw = f*rv;
			float mz = (float)Math.sqrt(1 - uu*f*f);
			float mu = f*ru;

			rw = mw*clat - mz*slat;
			rz = mw*slat + mz*clat;
			// The result is in radians: the longitude is shifted by 3*pi and then taken mod 2*pi.
			r[0] = (DEG2RADF*rlon + fastAtan2(mu,rz) + PI3)%PI2;
			// This is pi minus the latitude in radians, not the latitude itself.
			r[1] = PI - (float)Math.asin(rw);
		}

		return ret;
	}

	/**
	 * This approximates atan2 for display. Results are quantized near the axes by the exponent
	 * test.
	 */
	private float fastAtan2(float y, float x) {
		int yi = Float.floatToRawIntBits(y);
		int xi = Float.floatToRawIntBits(x);
		int xm = xi&0x7fffffff;
		int ym = yi&0x7fffffff;
		// quadrant from the sign bits of y and x
		int m  = ((yi>>31)&1) | ((xi>>30)&2);
		// exponent difference between y and x
		int e  = ((ym - xm)>>20);
		float ret;
		int retInt;

		if (e > 60)
			ret = PI_OVER_2;
		else if (xi < 0 && e < -60)
			ret = 0;
		else
			ret = (float)Math.atan(Math.abs(y/x));
		retInt = Float.floatToRawIntBits(ret);

		switch(m) {
		case 0: return ret;
		case 1: return Float.intBitsToFloat(retInt^0x80000000);
		// Negative x is reflected across pi; the low part of pi corrects the rounding.
		case 2: return PI - (ret-PI_LO);
		}
		return ret - PI_LO - PI;
	}
}
