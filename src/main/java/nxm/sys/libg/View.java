package nxm.sys.libg;

import nxm.sys.inc.Constants;

/**
 * Base view with a flat linear mapping. The observer and rotation hooks do nothing here and always
 * report success.
 */
public class View implements Constants
{
protected MPlot MP;

public View(MPlot mp)
  {MP = mp;}
public boolean setObserver(double[] poi) {return true;}
/**
 * poi must have at least three entries, because all three are zeroed.
 */
public boolean getObserver(double[] poi) {poi[2]=poi[1]=poi[0]=0.0; return true;}
public boolean rotate(double[] rot) {return true;}
public void setup() {}

/**
 * Maps one real-world point to a pixel with the plot's linear scale. When MP.xvy is set, xyz[0]
 * lands on the vertical axis and xyz[1] on the horizontal one.
 */
public int rwc2pix(double[] xyz, MPoint p)
 {  if ((xyz==null) || (xyz.length<2) || (p==null))
        return 1;
    if (MP.xvy)
       {p.y= (int)(xyz[0]*MP.mxx + MP.mxb);
        p.x= (int)(xyz[1]*MP.myy + MP.myb);
       }
    else
       {p.x= (int)(xyz[0]*MP.mxx + MP.mxb);
        p.y= (int)(xyz[1]*MP.myy + MP.myb);
       }
    return 1;
 }

/**
 * Inverse of the point form of rwc2pix. xyz needs three entries because z is always cleared, and
 * the axis swap follows MP.xvy in the same way.
 */
public int pix2rwc(MPoint p,double[] xyz)
 {  if ((p==null) || (xyz==null) || (xyz.length<3))
        return 0;
    if (MP.xvy)
       {xyz[0]= (p.y-MP.mxb)/MP.mxx;
        xyz[1]= (p.x-MP.myb)/MP.myy;
       }
    else
       {xyz[0]= (p.x-MP.mxb)/MP.mxx;
        xyz[1]= (p.y-MP.myb)/MP.myy;
       }
    xyz[2]=0.0;
    return 0;
 }

/**
 * This function converts a "floating point form of an array of x (abcissa), y
 * (ordinate) data points into a Pix structure".
 *
 * @param data ordinate values
 * @param iss  starting index
 * @param di   increment
 * @param n    number of points
 * @param p    output pixels
 * @param x0   abcissa of the first element
 * @param dx   abcissa step between elements
 * @return 0 if error;
 */
public int rwc2pix(final float[] data, final int iss, final int di, final int n,
                   final Pix p, final double x0, final double dx)
{
    if ((data != null) && (p != null))
    {
        int           id        = iss;
        final int     np        = p.setSize(n);
        // The first abscissa is offset by whole strides. For example, iss=6 and di=3 give
        // istart=2, so xcur starts at x0+2*dx. di must not be 0, because integer division by zero
        // throws.
        final int     istart    = id / di;
        final int[]   x         = p.x;
        final int[]   y         = p.y;
        final double mxx        = MP.mxx;
        final double myx        = MP.myy;
        final double mxb        = MP.mxb;
        final double myb        = MP.myb;
        double       xcur       = x0 + (istart * dx);

        if (di == 1)
        {
            // Stops at whichever ends first: np, either pixel array or the data. The return value
            // is still np even when the data runs out earlier.
            for (int i = 0;
                    (i < np) && (i < x.length) && (i < y.length) && (id < data.length);
                    ++i, ++id)
            {
                x[i] = (int) ((xcur * mxx) + mxb);
                xcur += dx;
                y[i] = (int) ((data[id] * myx) + myb);
            }
        }
        else
        {
            for (int i = 0;
                    (i < np) && (i < x.length) && (i < y.length) && (id < data.length);
                    ++i, id += di)
            {
                x[i] = (int) ((xcur * mxx) + mxb);
                xcur += dx;
                y[i] = (int) ((data[id] * myx) + myb);
            }
        }

        return np;
    }
    return 0;
}

/**
 * This function converts a "double precision form of an array of x (abcissa),
 * y  (ordinate) data points into a Pix structure".
 *
 * @param data ordinate values
 * @param iss  starting index
 * @param di   increment
 * @param n    number of points
 * @param p    output pixels
 * @param x0   abcissa of the first element
 * @param dx   abcissa step between elements
 * @return 0 if error;
 */
public int rwc2pix(final double[] data, final int iss, final int di, final int n, Pix p, double x0,
                   double dx)
{
    if ((data != null) && (p != null))
    {
        int           id     = iss;
        final int     np     = p.setSize(n);
        // Same stride offset as the float form. For example, iss=6 and di=3 start xcur at x0+2*dx.
        final int     istart = id / di;
        final int[]   x      = p.x;
        final int[]   y      = p.y;
        final double mxx     = MP.mxx;
        final double myx     = MP.myy;
        final double mxb     = MP.mxb;
        final double myb     = MP.myb;
        double       xcur    = x0 + (istart * dx);

        if (di == 1)
        {
            for (int i = 0;
                    (i < np) && (i < x.length) && (i < y.length) && (id < data.length);
                    ++i, ++id)
            {
                x[i] = (int) ((xcur * mxx) + mxb);
                xcur += dx;
                y[i] = (int) ((data[id] * myx) + myb);
            }
        }
        else
        {
            for (int i = 0;
                    (i < np) && (i < x.length) && (i < y.length) && (id < data.length);
                    ++i, id += di)
            {
                x[i] = (int) ((xcur * mxx) + mxb);
                xcur += dx;
                y[i] = (int) ((data[id] * myx) + myb);
            }
        }

        return np;
    }

    return 0;
}


/**
 * This function converts a "floating point form of an array of x (abcissa), y (ordinate) data points into a Pix structure".
 *
 * @param data float[]
 * @param iss int
 * @param di int
 * @param n int
 * @param p Pix
 * @return int  number of points converted; 0=ERROR
 *
 */
public int rwc2pix(final float [] data, final int iss, final int di, final int n, final Pix p)
 {   if ((data==null) || (p==null))
        return 0;
    int id = iss;
    final int np = p.setSize(n);
    final int[] xpix = p.x;
    final int[] ypix = p.y;
    final double mxx=MP.mxx;
    final double myx=MP.myy;
    final double mxb=MP.mxb;
    final double myb=MP.myb;

    // Data holds interleaved x,y pairs. Each pair starts at id, and the next pair is di entries
    // further on.
    if ((p.flags&2)!=0)           // stop at the first jump larger than half the plot
       {   if (MP.view == 11)
                return rwc2pixClip(data,iss,di,n,p,false);
           // The jump limits are half the plot extent in pixels. For example, ix21=800 gives a
           // limit of 400.
           final int ix21 = MP.ix21/2;
           final int iy21 = MP.iy21/2;
           int dx,dy;
           // The guard id < data.length-1 keeps data[id+1] in range.
           for (int i=0; (i<np) && (i<xpix.length) && (i<ypix.length) && (id < data.length-1); ++i, id+=di)
              {  xpix[i] = (int) (data[id+0]*mxx + mxb);
                 ypix[i] = (int) (data[id+1]*myx + myb);
                 if (i != 0)
                    {   dx = xpix[i]-xpix[i-1];
                        dy = ypix[i]-ypix[i-1];
                        // Point i is already written, but the count excludes it. Only points
                        // 0..i-1 are reported, through p.n, p.off and the return value.
                        if ((dx<-ix21)||(dx>ix21) || (dy<-iy21)||(dy>iy21))
                            {   p.off = i;
                                p.n   = i;
                                return i;
                            }
                    }
              }
       }
    else if (di==2)
        {   for (int i=0; (i<np) && (i<xpix.length) && (i<ypix.length) && (id < data.length-1); ++i)
               {  xpix[i] = (int) (data[id++]*mxx + mxb);
                  ypix[i] = (int) (data[id++]*myx + myb);
               }
        }
    else
       {  for (int i=0; (i<np) &&(i<xpix.length)&&(i<ypix.length)&&(id < data.length-1); ++i, id+=di)
              {   xpix[i] = (int) (data[id+0]*mxx + mxb);
                  ypix[i] = (int) (data[id+1]*myx + myb);
              }
       }

    return np;
}


/**
 * This function converts a "double precision form of an array of x (abcissa), y (ordinate) data points into a Pix structure".
 *
 * @param data double[]
 * @param iss int
 * @param di int
 * @param n int
 * @param p Pix
 * @return int  number of points converted; 0=ERROR
 *
 */
public int rwc2pix(final double [] data, final int iss, final int di, final int n, final Pix p)
 {   if ((data==null) || (p==null))
        return 0;
   int id = iss;
   final int np = p.setSize(n);
   final int[] xpix = p.x;
   final int[] ypix = p.y;
   final double mxx=MP.mxx;
   final double myx=MP.myy;
   final double mxb=MP.mxb;
   final double myb=MP.myb;
   // Same early stop as the float form. In view 11 the work goes to the boundary clipping instead,
   // with a linear latitude scale.
   if ((p.flags&2)!=0)           // stop at the first jump larger than half the plot
      {   if (MP.view == 11)
               return rwc2pixClip(data,iss,di,n,p,false);
          final int ix21 = MP.ix21/2;
          final int iy21 = MP.iy21/2;
          int dx,dy;
          for (int i=0; (i<np) && (i<xpix.length) && (i<ypix.length) && (id < data.length-1); ++i, id+=di)
             {  xpix[i] = (int) (data[id+0]*mxx + mxb);
                ypix[i] = (int) (data[id+1]*myx + myb);
                if (i != 0)
                   {   dx = xpix[i]-xpix[i-1];
                       dy = ypix[i]-ypix[i-1];
                       if ((dx<-ix21)||(dx>ix21) || (dy<-iy21)||(dy>iy21))
                           {   p.off = i;
                               p.n   = i;
                               return i;
                           }
                   }
             }
      }
   else if (di==2)
       {   for (int i=0; (i<np) && (i<xpix.length) && (i<ypix.length) && (id < data.length-1); ++i)
              {  xpix[i] = (int) (data[id++]*mxx + mxb);
                 ypix[i] = (int) (data[id++]*myx + myb);
              }
       }
   else
      {  for (int i=0; (i<np) &&(i<xpix.length)&&(i<ypix.length)&&(id < data.length-1); ++i, id+=di)
             {   xpix[i] = (int) (data[id+0]*mxx + mxb);
                 ypix[i] = (int) (data[id+1]*myx + myb);
             }
      }

   return np;
   }


/**
 * Maps {lon,lat} positions into pixels, stopping at the first segment that crosses the +-180 degree
 * longitude boundary. The part of that segment before the boundary is saved in the Pix's sx/sy.
 *
 * @param data float[]  flat array of {lon,lat} positions to map
 * @param iss int       starting index
 * @param di int        increment
 * @param n int         number of points to map
 * @param p Pix
 * @param merc boolean  use a Mercator latitude scale
 * @return int number of points saved in pix
 *
 */
int rwc2pixClip(final float [] data, final int iss, final int di, final int n, final Pix p, final boolean merc)
 {   if ((data==null) || (p==null))
        return 0;
    int id = iss;
    final int np = p.setSize(n);
    final int[] xpix = p.x;
    final int[] ypix = p.y;
    final double mxx=MP.mxx;
    final double mxb=MP.mxb;
    double myx=MP.myy;
    double myb=MP.myb;
    // The Mercator scale is chosen so that ry1 maps to iy2 and ry2 maps to iy1. Check:
    // y(ry1)=myb+myx*mer(ry1)=iy2.
    if (merc)
       {   myx= (MP.iy1-MP.iy2)/(ViewMercader.lat2mer(MP.ry2)-ViewMercader.lat2mer(MP.ry1));
           myb= MP.iy2-(ViewMercader.lat2mer(MP.ry1)*myx); // y = myb + myx*lat
       }
   // Zero start values mean the first point can never look like a boundary crossing, because
   // lon0=0 is not beyond +-90.
   double lon=0., lat=0.;
   double lon0, lat0, xedge, yedge;

   for (int i=0; i<np && i<xpix.length && i<ypix.length && id < data.length-1; ++i, id+=di)
      {   lat0 = lat;
          lon0 = lon;
          lon = data[id+0];
          lat = data[id+1];
          // Wraps longitude into [-180,180]. For example, 190 becomes -170.
          if (lon > 180.0) while (lon > 180.0) lon -= 360.0;
          else if (lon < -180.0) while (lon < -180.0) lon += 360.0;
          // Latitude is shifted by 180 rather than reflected. For example, 100 becomes -80.
          if (lat > 90.0) while (lat > 90.0) lat -= 180.0;
          else if (lat < -90.0) while (lat < -90.0) lat += 180.0;
          xpix[i] = (int) (lon*mxx + mxb);
          ypix[i] = merc ? (int)(ViewMercader.lat2mer(lat)*myx + myb) : (int)(lat*myx + myb);
          // A step from beyond +90 to beyond -90, or the reverse, is taken as crossing the +-180
          // line rather than passing through 0.
          if ((i!=0)  && (((lon > 90.0) && (lon0 < -90.0)) || ((lon < -90.0) && (lon0 > 90.0))))
             {  if (lon < lon0)
                   {  xedge = -180.0;
                      yedge = (180.0-lon0)/((lon-lon0+360.0)/(lat-lat0)) + lat0;   // latitude at the boundary
                   }
                else
                   {  xedge = 180.0;
                      yedge = (-180.0-lon0)/((lon-lon0-360.0)/(lat-lat0)) + lat0;
                   }
              // sx/sy hold the piece from the xedge boundary to point i. Point i itself is then
              // replaced by the opposite boundary point, so x/y ends on the edge.
              p.sx[0] = (int)(xedge*mxx + mxb);
              p.sx[1] = xpix[i];
              p.sy[0] = merc ? (int)(ViewMercader.lat2mer(yedge)*myx + myb) : (int)(yedge*myx + myb);
              p.sy[1] = ypix[i];
              xpix[i] = (int) (-xedge*mxx + mxb);
              ypix[i] = p.sy[0];
              p.save  = true;
              p.off = i;
              p.n   = i;
              // i+1 counts the replaced boundary point. p.n and p.off stay at i.
              return i+1;
           }
        }
    return np;
 }


/**
 *  This method maps a {@code double[]} array of {lon,lat} positions into pixels, stopping at the first segment
 *  that crosses the +-180 degree longitude boundary. The part of that segment before the boundary is saved
 *  in the Pix's sx/sy.
 *
 * @param data double[]  array of positions
 * @param start int      starting index
 * @param di int         increment
 * @param n int          number of points to map
 * @param pix Pix        output pixels
 * @param merc boolean   use a Mercator latitude scale
 * @return int number of points saved in pix
 *
 */
int rwc2pixClip(final double[] data,final int start,final int di,final int n,final Pix pix,final boolean merc)
 {   if ((data==null) || (pix==null))
        return 0;
    int index = start;
    final int np = pix.setSize(n);
    final int[] xpix = pix.x;
    final int[] ypix = pix.y;
    final double mxx=MP.mxx;
    final double mxb=MP.mxb;
    double myx=MP.myy;
    double myb=MP.myb;

    if (merc)
       { myx= (MP.iy1-MP.iy2)/(ViewMercader.lat2mer(MP.ry2)-ViewMercader.lat2mer(MP.ry1));
         myb= MP.iy2-(ViewMercader.lat2mer(MP.ry1)*myx); // y = myb + myx*lat
       }
   double lon=0., lat=0.;
   double lon0, lat0, xedge, yedge;

   for (int i=0; i<np && i<xpix.length && i<ypix.length && index < data.length-1; ++i, index+=di)
      {   lat0 = lat;
          lon0 = lon;
          lon = data[index+0];
          lat = data[index+1];
          if (lon > 180.0) while (lon > 180.0) lon -= 360.0;
          else if (lon < -180.0) while (lon < -180.0) lon += 360.0;
          if (lat > 90.0) while (lat > 90.0) lat -= 180.0;
          else if (lat < -90.0) while (lat < -90.0) lat += 180.0;
          xpix[i] = (int) (lon*mxx + mxb);
          ypix[i] = merc ? (int)(ViewMercader.lat2mer(lat)*myx + myb) : (int)(lat*myx + myb);
          // Same crossing test as the float form. A crossing stops the mapping after point i has
          // been redirected to the boundary.
          if ((i!=0)  && (((lon > 90.0) && (lon0 < -90.0)) || ((lon < -90.0) && (lon0 > 90.0))))
             {  if (lon < lon0)
                   {  xedge = -180.0;
                      yedge = (180.0-lon0)/((lon-lon0+360.0)/(lat-lat0)) + lat0;   // latitude at the boundary
                   }
                else
                   {  xedge = 180.0;
                      yedge = (-180.0-lon0)/((lon-lon0-360.0)/(lat-lat0)) + lat0;
                   }
              pix.sx[0] = (int)(xedge*mxx + mxb);
              pix.sx[1] = xpix[i];
              pix.sy[0] = merc ? (int)(ViewMercader.lat2mer(yedge)*myx + myb) : (int)(yedge*myx + myb);
              pix.sy[1] = ypix[i];
              xpix[i] = (int) (-xedge*mxx + mxb);
              ypix[i] = pix.sy[0];
              pix.save  = true;
              pix.off = i;
              pix.n   = i;
              return i+1;
           }
        }
    return np;
 }

/**
 * Splits a line of {lon,lat} positions into two pixel lines at every crossing of the +-180 degree
 * longitude boundary. The first line ends up in pix.x/pix.y, the second in pix.sx/pix.sy.
 *
 * @param data double[]  vertex array of {lon,lat} positions
 * @param start int      starting index
 * @param stride int     stride step in the array
 * @param off            number of vertices in data
 * @param plt MPlot      plot that supplies the scaling
 * @param pix Pix        output pixels
 * @return int number of points in the first line
 *
 */
int rwc2pixClip(final double[] data,final int start,final int stride,final int off,final MPlot plt,final Pix pix)
 {   if ((data==null) || (pix==null))
        return 0;
    int index = start;
    double lon=0., lat=0.;
    final double mxx=plt.mxx;
    final double mxb=plt.mxb;
    double myx=plt.myy;
    double myb=plt.myb;
    // Every view except 11 takes the Mercator latitude scale here.
    final boolean merc = (plt.view != 11);

    if (merc)
       { myx= (plt.iy1-plt.iy2)/(ViewMercader.lat2mer(plt.ry2)-ViewMercader.lat2mer(plt.ry1));
         myb= plt.iy2-(ViewMercader.lat2mer(plt.ry1)*myx); // y = myb + myx*lat
       }
   int j1=0;
   int j2=0;
   // Vertices go to p1 while k is true and to p2 otherwise. Each crossing flips k.
   boolean k = true;                 // true while points go to the first line
   double lon0, lat0;
   // p1 and p2 start with room for off vertices. The extra boundary points are covered by
   // checkSize.
   Pix p1 = new Pix(off,pix.flags);
   Pix p2 = new Pix(off,pix.flags);

   for (int i=0; i<off && index < data.length-1; ++i, index+=stride)
      {   lat0 = lat;
          lon0 = lon;
          lon = data[index+0];
          lat = data[index+1];
          if (lon > 180.0) while (lon > 180.0) lon -= 360.0;
          else if (lon < -180.0) while (lon < -180.0) lon += 360.0;
          if (lat > 90.0) while (lat > 90.0) lat -= 180.0;
          else if (lat < -90.0) while (lat < -90.0) lat += 180.0;
          int xp = (int) (lon*mxx + mxb);
          int yp = merc ? (int)(ViewMercader.lat2mer(lat)*myx + myb) : (int)(lat*myx + myb);
          // There is no i!=0 guard here. The zero start values of lon and lat already keep the
          // first vertex from counting as a crossing.
          if (  ((lon > 90.0) && (lon0 < -90.0)) || ((lon < -90.0) && (lon0 > 90.0))  )
             {  int edge = (lon < lon0) ? 180 : -180;
                int yedge = getExtrapolatedYPix(lon, lon0, lat, lat0, plt);
                // On the way back across, the edges swap, so each line is closed on the side it is
                // drawn on.
                if (!k)
                   edge = -edge;
                // Reserves room for the boundary point and the vertex written just after it.
                checkSize(p1, j1+2);
                checkSize(p2, j2+2);
                p1.x[j1]   = (int)(edge*mxx + mxb);     // close both lines at the boundary
                p1.y[j1++] = yedge;
                p2.x[j2]   = (int)(-edge*mxx + mxb);
                p2.y[j2++] = yedge;
                k = !k;
                pix.save  = true;
             }
       if (k)
           {checkSize(p1, j1);
            p1.x[j1]=xp;
            p1.y[j1]=yp;
            ++j1;
            }
       else
           {checkSize(p2, j2);
            p2.x[j2]=xp;
            p2.y[j2]=yp;
            ++j2;
            }
    }
    // pix.n carries the length of the second line, and the return value carries the first. pix.off
    // is set to the input vertex count.
    pix.n   = j2;
    pix.x   = p1.x;
    pix.y   = p1.y;
    pix.sx  = p2.x;
    pix.sy  = p2.y;
    pix.off = off;
    return j1;
 }

/** Pixel y of the point where the segment from (lon0,lat0) to (lon,lat) meets the +-180 degree boundary. */
private int getExtrapolatedYPix(double lon, double lon0, double lat, double lat0, MPlot plt)
 {  double myx=plt.myy;
    double myb=plt.myb;
    // This helper picks the Mercator scale only for view 12.
    final boolean merc = (plt.view == 12);
    if (merc)
       { myx= (plt.iy1-plt.iy2)/(ViewMercader.lat2mer(plt.ry2)-ViewMercader.lat2mer(plt.ry1));
         myb= plt.iy2-(ViewMercader.lat2mer(plt.ry1)*myx);
       }
    int edge = (lon < lon0) ? 180 : -180;
    // For example, lon0=170, lat0=10, lon=-170, lat=20 give edge=180. The result is
    // 10/((20)/10)+10 = 15, halfway up the segment. When lat equals lat0 the divisor is infinite,
    // so yedge comes out as lat0.
    double yedge = (edge-lon0)/((lon-lon0+edge*2)/(lat-lat0)) + lat0;
    return merc ? (int)(ViewMercader.lat2mer(yedge)*myx + myb) : (int)(yedge*myx + myb);
 }

/** Doubles the pixel arrays of pix when they cannot hold the given index. */
private void checkSize(Pix pix, int size)
 {  if ((pix.x.length <= size) || (pix.y.length <= size))
       {  int[] nx = new int[pix.x.length*2];
          int[] ny = new int[pix.y.length*2];
          System.arraycopy(pix.x, 0, nx, 0, pix.x.length);
          pix.x = nx;
          System.arraycopy(pix.y, 0, ny, 0, pix.y.length);
          pix.y = ny;
       }
 }

}
