package nxm.sys.libg;

/**
 * View with x linear in longitude and y derived from latitude so that the
 * spacing follows a Mercader (Mercator) projection.
*/

public class ViewMercader extends View {
  private double[] latToMerTable; // whole degree latitude -> meridian table
  private double[] latToMerDelta;

  /**
   * The tables are indexed by whole degree plus ndeg/2, so index 200 is the equator and valid
   * input lies within -200 to +199 degrees.
   */
  private static final int ndeg = 400; // table spans -ndeg/2 to +ndeg/2 degrees

  public ViewMercader(MPlot mp) {
    super(mp);
    prepTables();
    setup();
  }

/**
 * Convert a "real" latitude to its meridian distance (in degrees).
 * The equator is zero. At and beyond +/-85 degrees the value is passed through
 * with a fixed offset of 94 instead of going to infinity.
 * @param lat latitude in degrees
 * @return meridian value
 */
  public static double lat2mer(final double lat) {
    // Near the poles the log-tan formula heads to infinity, so latitude is passed through
    // linearly. At 85 degrees the formula gives about 97.7, while the pass-through gives 179, so
    // the curve jumps there.
    if(lat >= 85.) {
      return lat + 94.; // >= 85: linear pass-through of the real latitude
    }
    else if(lat <= -85.) {
      return lat - 94.; // <= -85
    }
    else {
    double t1 = (Math.PI/4.0) + lat*DEG2RAD/2.;
    return RAD2DEG*Math.log(Math.tan(t1));
    }
  }
  
/**
 * Convert back from a meridian value (in degrees) to the real latitude.
 * At and beyond +/-179 the value is passed through with a fixed offset of 94,
 * the inverse of the pass-through in {@link #lat2mer(double)}.
 * @param mer meridian value
 * @return latitude in degrees
**/
  public static double mer2lat(final double mer) {
    // The 179 threshold is the pass-through image of 85 (85 + 94). Meridian values between about
    // 97.7 and 179 come from neither branch of lat2mer.
    if(mer >= 179.) {
      return mer - 94.;
    }
    else if(mer <= -179.) {
      return mer + 94.;
    }
    else {
    // This is the inverse of lat2mer. atan(exp(m)) - pi/4 is half the latitude in radians, hence
    // the factor of 2.
    double t3 = Math.atan(Math.exp(mer*DEG2RAD));
    double t2 = Math.PI/4.0;
    return (t3-t2) * RAD2DEG * 2.;
    }
  }

/**
 * Builds the lookup tables. The 1st table is indexed by integral degrees of latitude
 * offset by 200 and covers -200 to +200. The 2nd table holds the deltas between
 * neighbouring entries for linear interpolation.
**/
  private void prepTables() {
    // One extra slot is allocated so that latToMerDelta can read latToMerTable[i+1] for i = ndeg.
    // That last slot stays zero, so the last delta does not describe a real interval.
    latToMerTable = new double[ndeg+2];
    latToMerDelta = new double[ndeg+1];
    // The table is filled symmetrically from the equator using lat2mer(-x) = -lat2mer(x). Entries
    // from 85 degrees outward hold the pass-through values.
    for(int i=0; i<ndeg/2+1; i++) {
      double lmer = lat2mer(i);
      latToMerTable[i+200] = lmer;
      latToMerTable[200-i] = -lmer;
    }
    for(int i=0; i<=ndeg; i++) {
      latToMerDelta[i] = latToMerTable[i+1] - latToMerTable[i];
    }    
  }

/**
 * Projection of a single point; the latitude is first wrapped into -180 to +180.
 */
  @Override
  public int rwc2pix(double rwc[], final MPoint pix) {

    // The latitude in the caller's array is changed in place.
    while( rwc[1] >  180. ) { rwc[1] = rwc[1]-360.;}
    while( rwc[1] < -180. ) { rwc[1] = rwc[1]+360.;}

    int i = rwc2pix(rwc,0,3, 1, MP.tpix);
    pix.x = MP.tpix.x[0];
    pix.y = MP.tpix.y[0];
    return i;
  }

/**
 * Inverse projection of a single point.
 */
  @Override
  public int pix2rwc(final MPoint P, final double [] rwc) {
    int n = 1;
    
    double mxx = MP.mxx;
    double mxb = MP.mxb;

    // These use the table version with offset 95, while the forward paths use lat2mer with offset
    // 94. A pole-region point therefore does not round-trip exactly.
    double mmyy = (MP.iy1-MP.iy2)   /
                        (t_lat2mer(MP.ry2)-t_lat2mer(MP.ry1));
    double mmyb = (double)MP.iy2 - t_lat2mer(MP.ry1) * mmyy;

    // x is the inverse of the linear longitude mapping px = lon*mxx + mxb.
    double x = ((double)P.x - mxb)/mxx;
     double y = ((double)P.y - mmyb)/mmyy;
    rwc[0] = x;
    rwc[1] = mer2lat(y);

      rwc[2] = 0.;

    return n;
  }

  /**
   * Converts a pixel y to a latitude.
   * @param iy pixel y
   * @return latitude
   */
  public double iy2ry(final int iy) {
    // The y mapping is linear in meridian units, so ry1 maps to iy2 and ry2 maps to iy1.
    double mmyy = (MP.iy1-MP.iy2)   /
    (lat2mer(MP.ry2)-lat2mer(MP.ry1));
    double mmyb = (double)MP.iy2 - lat2mer(MP.ry1) * mmyy;

    return mer2lat(  ((double)iy - mmyb)/mmyy );
  }

  /**
   * Converts a latitude to a pixel y.
   */
  public int ry2iy(final double ry) {
    double mmyy = (MP.iy1-MP.iy2)   /
                        (lat2mer(MP.ry2)-lat2mer(MP.ry1));
    double mmyb = (double)MP.iy2 - (lat2mer(MP.ry1) * mmyy);
    
    // The cast truncates toward zero rather than rounding.
    return (int) ( ( lat2mer(ry) * mmyy + mmyb) ) ;
  }

/** 
 * Table based version of lat2mer using linear interpolation between whole degrees.
 * At and beyond +/-85 degrees the value is passed through with an offset of 95.
 */
  private double t_lat2mer(double lat) {
     if(lat >= 85.) {
       return lat + 95.; // >= 85
     }
     else if(lat <= -85.) {
       return lat - 95.; // <= -85
     }
     else {
       // The offset makes lat non-negative, so (int) acts as floor. For example, 10.25 becomes
       // 210.25, giving i = 210 and a fraction of 0.25.
       lat += 200.;
       int i = (int) lat;
       double lmer = latToMerTable[i];  
       lat = lat-i;
       lmer = lmer + lat*latToMerDelta[i];
       return lmer;
     }
  }
  
/**
 * Version for an evenly spaced x axis: x starts at x1 + (i/is)*dx and steps by dx.
 * Both x and the y values are reduced to the range -180. to +180. before
 * the (x,y) pairs are projected.
 */
  @Override
  public int rwc2pix(final float rwc[], final int i, final int is, int isz, final Pix pix,
                     final double x1, final double dx) {
    // The integer division i/is gives the sample number of the first point.
    double x = x1 + (i/is)*dx;
    
    isz = pix.setSize(isz);
    float[] xy = new float[isz*2];

    for(int n=0, ii=i; n<isz*2; ii+=is) {
      // IEEEremainder maps into -180 to +180, and exactly half-way values may go to either end.
      xy[n++] = (float)Math.IEEEremainder(x, 360.);
      x = x+dx;
      xy[n++] = (float)Math.IEEEremainder(rwc[ii], 360.);
    }

    // The values are packed as interleaved pairs, so stride 2 takes the fast loop below.
    return rwc2pix(xy, 0, 2, isz, pix);
  }

/**
 * Version for an evenly spaced x axis: x starts at x1 + (i/is)*dx and steps by dx.
 * Both x and the y values are reduced to the range -180. to +180. before
 * the (x,y) pairs are projected.
**/
  @Override
  public int rwc2pix(final double rwc[], final int i, final int is, int isz, final Pix pix,
                     final double x1, final double dx) {
    double x = x1 + (i/is)*dx;
    
    isz = pix.setSize(isz);
    double[] xy = new double[isz*2];

    for(int n=0, ii=i; n<isz*2; ii+=is) {
      xy[n++] = Math.IEEEremainder(x, 360.);
      x = x+dx;
      xy[n++] = Math.IEEEremainder(rwc[ii], 360.);
    }

    return rwc2pix(xy, 0, 2, isz, pix);
  }

/**
 * Projects (longitude, latitude) pairs: x is linear in longitude, y uses lat2mer of latitude.
 * @param rwc float[]
 * @param i int index in rwc to 1st used.
 * @param is int index stride
 * @param isz number of points
 * @param pix Pix
 * @return number of points
*/
  @Override
  public int rwc2pix(final float rwc[], final int i, final int is, int isz, final Pix pix) {
    // Flag bit 2 routes the call to the clipping path.
    if( (pix.flags & 2) != 0) {
      int mrf = rwc2pixClip(rwc, i, is, isz, pix, true);
      return mrf;
    }
    else {
      int si = i;
      isz = pix.setSize(isz);
      int L = 0;
      int[] x = pix.x;
      int[] y = pix.y;

      double mx = MP.mxx;
      double bx = MP.mxb;

      // The scale and offset are computed once per call, not once per point.
      double mmyy = (MP.iy1-MP.iy2) / 
                    (lat2mer(MP.ry2)-lat2mer(MP.ry1));
      double mmyb = (double)MP.iy2 - (lat2mer(MP.ry1) * mmyy);

      // With stride 2, si is advanced once inside the body and once in the loop header, which
      // steps through the (lon, lat) pairs.
      if(is == 2) {
        for( ; L<isz; si++) {
          x[L] = (int)( (rwc[si++])*mx + bx);
          y[L++] = (int)(lat2mer(rwc[si]) * mmyy + mmyb);
        }
      } else {
        for( ; L<isz; si+=is) {
          x[L] = (int)( rwc[si+0]*mx + bx);
          y[L++] = (int)(lat2mer(rwc[si+1]) * mmyy + mmyb);
        }
      }
      return isz;
    }
  }

/**
 * Projects (longitude, latitude) pairs: x is linear in longitude, y uses lat2mer of latitude.
 * @param rwc double[]
 * @param i int index in rwc to 1st used.
 * @param is int index stride
 * @param isz number of points
 * @param pix Pix
 * @return number of points
*/
  @Override
  public int rwc2pix(final double rwc[], final int i, final int is, int isz, final Pix pix) {
    // Flag bit 2 routes the call to the clipping path.
    if( (pix.flags & 2) != 0) {
      int mrf = rwc2pixClip(rwc, i, is, isz, pix, true);
      return mrf;
    }
    else {
      int si = i;
      isz = pix.setSize(isz);
      int L = 0;
      int x[] = pix.x;
      int y[] = pix.y;

      double mx = MP.mxx;
      double bx = MP.mxb;

      double mmyy = (MP.iy1-MP.iy2) / 
                    (lat2mer(MP.ry2)-lat2mer(MP.ry1));
      double mmyb = (double)MP.iy2 - (lat2mer(MP.ry1) * mmyy);

      if(is == 2) {
        for( ; L<isz; si++) {
          x[L] = (int)( (rwc[si++])*mx + bx);
          y[L++] = (int)(lat2mer(rwc[si]) * mmyy + mmyb);
        }
      } else {
        for( ; L<isz; si+=is) {
          x[L] = (int)( rwc[si+0]*mx + bx);
          y[L++] = (int)(lat2mer(rwc[si+1]) * mmyy + mmyb);
        }
      }
      return isz;
    }
  }

}
