package nxm.sys.libg;

/**
* <p>VIEW of the cylindrical polar (form of cartesian)
* <p>
* x = theta <br>
* y = rho <br>
* z = -
* </p>
*/
public class ViewPolar extends View {
  private float tsin[], tcos[]; // sines and cosines at whole degrees 0 to ndeg-1
  private float dtsin[], dtcos[]; // ... deltas
  /**
   * 725 entries cover 0 to 724 degrees. This leaves room for the 360-degree shift and
   * interpolation at j+1.
   */
  private static final int ndeg = 725; // # tab. values, 1 degree spacing

public ViewPolar(final MPlot mp) {
  super(mp);
  prepTables();
 }

private void prepTables() {
  tsin = new float[ndeg];
  tcos = new float[ndeg];
  dtsin = new float[ndeg];
  dtcos = new float[ndeg];
  for(int i=0; i<ndeg; i++) {
    tsin[i] = (float) Math.sin((double)i*DEG2RAD);
    tcos[i] = (float) Math.cos((double)i*DEG2RAD);    
  }
  // The last delta is left at zero because there is no next entry.
  for(int i=0; i<ndeg-1; i++) {
    dtsin[i] = tsin[i+1] - tsin[i];
    dtcos[i] = tcos[i+1] - tcos[i];
  }
}

/**
* Version for evenly spaced angles: the angle starts at ax + (i/is)*da degrees and
* steps by da, each rwc value is the radius.
**/
@Override
public int rwc2pix(final float[] rwc, final int i, final int is, final int n, final Pix pix,
                   final double ax, final double da) {
  int ii = i;
  int in = pix.setSize(n);
  // This is the sample number of the first point. The angle starts there, while ii steps through
  // the radii.
  int ix = i/is;

    int[] x = pix.x;
    int[] y = pix.y;
    double mxx = MP.mxx;
    double myy = MP.myy;
    double mxb = MP.mxb;
    double myb = MP.myb;

    int I=0;
    double a = ax + ix*da;
    double t;
    while(I<in) {
      // These evenly spaced overloads call Math.cos and Math.sin directly instead of using the
      // tables.
      t = a*DEG2RAD; // radian
      a += da;
      x[I] = (int) (rwc[ii]*Math.cos(t)*mxx + mxb);
      y[I] = (int) (rwc[ii]*Math.sin(t)*myy + myb);
      I++;
      ii += is;
    }
  return in;
}

/**
* Version for evenly spaced angles: the angle starts at ax + (i/is)*da degrees and
* steps by da, each rwc value is the radius.
**/
@Override
public int rwc2pix(final double[] rwc, final int i, final int is, final int n, final Pix pix,
                   final double ax, final double da) {
  int ii = i;
  int in = pix.setSize(n);
  int ix = i/is;

    int[] x = pix.x;
    int[] y = pix.y;
    double mxx = MP.mxx;
    double myy = MP.myy;
    double mxb = MP.mxb;
    double myb = MP.myb;

    int I=0;
    double a = ax + ix*da;
    double t;
    while(I<in) {
      t = a*DEG2RAD; // radian
      a += da;
      x[I] = (int) (rwc[ii]*Math.cos(t)*mxx + mxb);
      y[I] = (int) (rwc[ii]*Math.sin(t)*myy + myb);
      I++;
      ii += is;
    }
  return in;
}

/**
* Projects (theta, rho) pairs with theta in degrees, using the sine and cosine
* tables with linear interpolation.
*/
@Override
public int rwc2pix(final float[] rwc, final int i, final int iis, int isz, final Pix pix) {
  int ii = i;
  isz = pix.setSize(isz);

  int[] x = pix.x;
  int[] y = pix.y;
  double mxx = MP.mxx;
  double myy = MP.myy;
  double mxb = MP.mxb;
  double myb = MP.myb;

  for(int N = 0; N<isz; N++, ii+=iis) {
    // The shift keeps theta from -360 to about +363 inside the table. Outside that range j is out
    // of bounds and an exception is thrown. For example, -90.5 becomes 269.5, giving j = 269 and a
    // fraction of 0.5.
    float th = rwc[ii] + 360.0F; // shift to a positive table index
    int j = (int) th;
    float frac = th - j;
    float c = tcos[j] + frac*dtcos[j];
    float s = tsin[j] + frac*dtsin[j];
    // rho is read from the next element after theta, so each point is a (theta, rho) pair at
    // stride iis.
    float rho = rwc[ii+1];
    x[N] = (int) (rho*c*mxx + mxb);
    y[N] = (int) (rho*s*myy + myb);
  }

  return isz;
}

/**
* Projects (theta, rho) pairs with theta in degrees, using the sine and cosine
* tables with linear interpolation.
*/
@Override
public int rwc2pix(final double[] rwc, final int i, final int iis, int isz, final Pix pix) {
  int ii = i;
  isz = pix.setSize(isz);

  int[] x = pix.x;
  int[] y = pix.y;
  double mxx = MP.mxx;
  double myy = MP.myy;
  double mxb = MP.mxb;
  double myb = MP.myb;

  for(int N = 0; N<isz; N++, ii+=iis) {
    // The shift keeps theta from -360 to about +363 inside the table. Outside that range indexing
    // fails.
    double th = rwc[ii] + 360.0; // shift to a positive table index
    int j = (int) th;
    double frac = th - j;
    double c = tcos[j] + frac*dtcos[j];
    double s = tsin[j] + frac*dtsin[j];
    double rho = rwc[ii+1];
    x[N] = (int) (rho*c*mxx + mxb);
    y[N] = (int) (rho*s*myy + myb);
  }

  return isz;
}

}
