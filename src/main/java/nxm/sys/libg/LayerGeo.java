/*
 * Draws a geolocation overlay on a latitude/longitude plane. For each node of a grid that spans
 * the visible map, it predicts from two state vectors and one or two ground sites the time and
 * frequency difference of arrival, plus a horizon measure for each vector. It then draws contours
 * of those fields, footprint cones and labelled markers. draw reads the visible grid bounds from
 * the map and calls process to refill the four float buffers only when a refresh is pending or the
 * bounds have moved. process and getReadOut both compute through predict. Setters store a value
 * and call the inherited refresh, and the grid setters reallocate the buffers when the node total
 * changes.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Table;

/**
 *  LayerGeo is a plane in the geo graphics context.
 *  The plane is defined by a horizontal projection by profile e.g. latitude / longitude.<p>
 *
 *  LayerGeo can display several overlays:<P>
 <UL>
 <LI> TDOA / FDOA contours<BR>
 <LI> FOOTPRINT sector / beam<BR>
 <LI> Target Nominal Geo
 <LI> Observation Site(s)
 <LI> Calibration SV(s)
 <LI> Geo Horizon for each site.
 </UL>
 *
 * <B>Note:</B> Once configured LayerGeo will reprocess and refresh the geo layerplane <EM>automatically</EM>
 * each time a parameter such as the target geolocation is modified via a "set" method.<P>
 *
 * <B>Note:</B> Path intercepts shall be considered valid only within the grid domain set by "setGridXXXX" methods.<P>
 *
 * User color table may be set by using a Table e.g.<P>
 <UL>
 <LI> setColorTable {tag1 value1 tag2 value2..} ...<BR>
 </UL>
 * with valid color tags [ "TARGET" "SITE[A,B]" "FOOTPRINT[A,B]" "HORIZON[A,B]" "SV[A,B]" "TDOA" "FDOA" ]<P>
 *
 *  <B>How to accelerate rendering of this module:</B><BR>
 *  - In case of slow rendering first option is to use a smaller grid size.<BR>
 *  - Second option is to process TDOA and FDOA contours individually
 *    by setting either TDOA or FDOA Mode to NONE so that only
 *    the other contour (apart from horizon) is displayed.<BR>
 *
 */
public class LayerGeo extends Layer implements Constants
{
    //////////////////////////////////////
    // Definitions
    //////////////////////////////////////
    /**
     * Defn: sitemodeList "Current,Offset,Fixed" .
     */
    public static final String sitemodeList = "Current,Offset,Fixed";
    public static final String svecmodeList = "Current,Offset,Fixed";
    /**
     * The mode constants are numbered in the order of the names in their lists, starting at 1.
     */
    public static final int CURRENT = 1;
    public static final int OFFSET = 2;
    public static final int FIXED = 3;

    /**
     * Defn: predictReferenceList "SITE,VEH" .
     */
    public static final String predictReferenceList = "SITE,VEH";
    /**
     * Reference selector for predict: with SITE the legs from each vector down to its site are
     * added to the paths; with VEH those terms stay zero and only the target-to-vehicle legs
     * count.
     */
    private int PREDICT_REF_SITE=1;
    private int PREDICT_REF_VEH=2;
    private int predictReference = PREDICT_REF_SITE;

    /**
     * Defn: tdoamodeList "Line,Contour,Region,None" .
     */
    public static final String tdoamodeList = "Line,Contour,Region,None";
    public static final String fdoamodeList = "Line,Contour,Region,None";
    /**
     * Drawing modes for the TDOA and FDOA fields: LINE draws one contour at the measured value,
     * CONTOUR a series of levels, REGION a pair bracketing the measured value, and NONE (or any
     * other value) draws nothing.
     */
    public static final int LINE = 1;
    public static final int CONTOUR = 2;
    public static final int REGION = 3;
    public static final int NONE = 4;

    /**
     * Defn: flagsList "LightTimeCorr,DownLink,Horizon,Markers,AutoTFdoa,ReadOut,FootPrint" .
     */
    public static final String flagsList = "LightTimeCorr,DownLink,Horizon,Markers,AutoTFdoa,ReadOut,FootPrint";
    /**
     * Flag values are distinct bits, so they can be summed or masked; process tests AUTOTF and
     * draw tests HORIZON, FOOTPRINT and MARKERS. The default mask sums LTC, DOWNLINK, HORIZON,
     * MARKERS and AUTOTF to 31, so FOOTPRINT and READOUT start off.
     */
    public static final int LTC=1; /* Light Time Corr */
    public static final int DOWNLINK=2;
    public static final int HORIZON=4;
    public static final int MARKERS=8;
    public static final int AUTOTF=16;
    public static final int READOUT=32;
    public static final int FOOTPRINT=64;

    private static final Color T5_COLOR = MColor.getColor(20,100,20);
    public static final Color DEFAULT_SITE_COLOR = T5_COLOR;
    public static final Color DEFAULT_TARGET_COLOR = T5_COLOR;
    public static final Color DEFAULT_HORIZON_COLOR = MColor.getColor(0,60,0);
    public static final Color DEFAULT_FOOTPRINT_COLOR = T5_COLOR;
    public static final Color DEFAULT_TDOA_COLOR = MColor.getColor(80,0,0);
    public static final Color DEFAULT_FDOA_COLOR = MColor.getColor(80,80,0);
    public static final Color DEFAULT_SVA_COLOR = T5_COLOR;
    public static final Color DEFAULT_SVB_COLOR = DEFAULT_SVA_COLOR;
    
    
    //////////////////////////////////////
    // Attributes
    //////////////////////////////////////
    private int flags = LTC+DOWNLINK+HORIZON+MARKERS+AUTOTF;
    /**
     * When true the footprint cones point at the target pos; when false they point at pointPosA
     * and pointPosB.
     */
    private boolean drawConeToTarget = true;
    private int sitemode = CURRENT;
    private int svecmode = CURRENT;
    private int tdoamode = LINE;
    private int fdoamode = LINE;
    private Position pos;
    private Position siteA;
    private Position siteB;
    private Position pointPosA;
    private Position pointPosB;
    private StateVector sva;
    private StateVector svb;
    private String svaLabel = "A";
    private String svbLabel = "B";
    private String siteLabelA = "SITE";
    private String siteLabelB = "SITEB";
    private String targetLabel = "T";
    private double cep = 0;
    private double tdoa = 0;
    /**
     * A positive dtdoa or dfdoa is the spacing between CONTOUR levels; zero or negative gives the
     * level count as its truncated magnitude, so the default -20 means 20 levels spread over the
     * data span.
     */
    private double dtdoa = -20;
    private double fdoa = 0;
    private double dfdoa = -20;
    /**
     * Link frequencies that scale the range rates in the FDOA prediction: flinkt for the
     * target-to-vehicle legs, flinka and flinkb for the site legs.
     */
    private double flinkt = 1e6;
    private double flinka = 1e6;
    private double flinkb = 1e6;

    /**
     * Passed to MP.drawCone with cdiv, the cone angles and crange; footprints are drawn only when
     * conic is above 0.
     */
    private int conic = 5;
    private int cdiv = 60;
    private double cangleA = 1.;
    private double cangleB = cangleA;
    private double crange = -1.;

    //Color
    private Color colorTarget = DEFAULT_TARGET_COLOR;
    private Color colorSiteA = DEFAULT_SITE_COLOR;
    private Color colorSiteB = DEFAULT_SITE_COLOR;
    private Color colorFootPrintA = DEFAULT_FOOTPRINT_COLOR;
    private Color colorFootPrintB = DEFAULT_FOOTPRINT_COLOR;
    private Color colorHorizonA = DEFAULT_HORIZON_COLOR;
    private Color colorHorizonB = DEFAULT_HORIZON_COLOR;
    private Color colorTDOA = DEFAULT_TDOA_COLOR;
    private Color colorFDOA = DEFAULT_FDOA_COLOR;
    private Color colorSVA = DEFAULT_SVA_COLOR;
    private Color colorSVB = DEFAULT_SVB_COLOR;
    
    //Grid buffers and ranges
    private float[] tdoabuf, fdoabuf, aoaabuf, aoabbuf;
    /**
     * Reused pixel holder that MP.getPoint fills for each marker.
     */
    private MPoint pix;
    /**
     * Extremes found in the last process pass; CONTOUR mode derives its levels from this span.
     */
    private double tmin, fmin;
    private double tmax, fmax;
    /**
     * gx1..gy2 are the visible grid bounds in longitude/latitude taken in draw, and gxd/gyd are
     * the node spacing that process derives from them.
     */
    private double gx1;
    private double gxd;
    private double gx2;
    private double gy1;
    private double gyd;
    private double gy2;
    /**
     * Bounds used by the last process call; draw compares the current bounds against them to tell
     * whether the buffers are stale.
     */
    private double pgx1 = 0;
    private double pgx2 = 0;
    private double pgy1 = 0;
    private double pgy2 = 0;
    private Contour contour = new Contour();
    
    //////////////////////////////////////
    // "Structors
    //////////////////////////////////////
    /**
     * Default Constructor.
     */
    public LayerGeo()
    {
        super();
        name = "GEO";

        // colors[0] of this map is restored on MP after the markers are drawn.
        colors = MColor.getColorMap(7,-1);
        // Starts with the layer's world bounds covering the whole globe.
        findRange();
        // Allocates the four grid buffers for 96 by 64 = 6144 nodes.
        setGridSize(96,64);

        pix = new MPoint();
        pos = new Position( 1 );
        siteA = new Position( 1 );
        // siteB starts null, so predict routes the B downlink leg to siteA and no SITEB marker is
        // drawn until one is set.
        siteB = null;
        pointPosA = new Position( 1 );
        pointPosB = new Position( 1 );
        sva = new StateVector();
        svb = new StateVector();
        enable &= ~4;
        targetLabel = name;
    }

    //////////////////////////////////////
    // Maths
    //////////////////////////////////////
    public void findRange()
    {
    	double lon, lat;
        // Longitude spans -180 to 180 and latitude -90 to 90; draw later narrows the computed grid
        // to what the map shows.
        double LMIN = -180.;
        double LMAX = 180.;
        lon = LMIN;
        lat = -90.;
        x1 = lon;
        x2 = ( lon < LMAX ? LMAX : LMIN );
        y1 = lat;
        y2 = 90.;
    }

    public void process()
    {
		// One scratch Position and one Predict are reused for every grid node.
		Position lpos = new Position();
        Predict p = new Predict();

        // Process the mode to refresh the
        // target geo position (pos) if any
        if ( ( flags & AUTOTF ) != 0 )
        {
	        // With AUTOTF the measured tdoa and fdoa are replaced by the values predicted at the
	        // target, so LINE and REGION contours pass through it.
	        pos.geo2car();
	        predict(pos, p);
	        tdoa = p.tdoa;
	        fdoa = p.fdoa;
	    }

		// Extremes start at +/-1e20 so that the first node replaces them.
		fmin = 1.e+20;
		tmin = 1.e+20;
		fmax = -1.e+20;
		tmax = -1.e+20;

	    // The spacing puts the first and last nodes on the bounds: gx1=-180, gx2=180 and frame=96
	    // give gxd=360/95, about 3.79 degrees. setGridSize keeps frame and size at 2 or more, so
	    // the divisors are never zero.
	    gxd = ( gx2 - gx1 ) / ( frame - 1);
	    gyd = ( gy2 - gy1 ) / ( size - 1);

        // Buffers are filled row by row, latitude outer and longitude inner, so node (x,y) sits at
        // index y*frame+x, matching the X and Y axes that draw gives Contour.
        int ndx = 0;
        for (int y=0; y<size; y++)
        {
            lpos.lat = gy1 + ( y * gyd );
            for (int x=0; x<frame; x++)
            {
                lpos.lon = gx1 + ( x * gxd );
                // predict works on the Cartesian x, y, z and r, so each node is converted from
                // lat/lon first.
                lpos.geo2car();
                predict(lpos, p);
                if( p.tdoa > tmax ) tmax = p.tdoa;
                if( p.tdoa < tmin ) tmin = p.tdoa;
                if( p.fdoa > fmax ) fmax = p.fdoa;
                if( p.fdoa < fmin ) fmin = p.fdoa;
                tdoabuf[ndx] = (float)p.tdoa;
                fdoabuf[ndx] = (float)p.fdoa;
                aoaabuf[ndx] = (float)p.aoaa;
                aoabbuf[ndx] = (float)p.aoab;
                ndx++;
            }
        }
        // These bounds are recorded so that draw can skip process while the view is unchanged.
        pgx1 = gx1;
        pgy1 = gy1;
        pgx2 = gx2;
        pgy2 = gy2;
    }

    public void draw( int ascreen )
    {
	    // needRefresh is read before super.draw runs, so the value seen is the one on entry.
	    boolean doIt = needRefresh;
        super.draw( ascreen );
        double[] xyGrid = MP.getXYGrid(x1,x2,y1,y2);
        gx1 = xyGrid[0];
        gx2 = xyGrid[1];
        gy1 = xyGrid[2];
        gy2 = xyGrid[3];
        // An empty or inverted grid draws nothing and leaves the buffers as they are.
        if( gx2 <= gx1 || gy2 <= gy1) return;
        if (gx1!=pgx1||gx2!=pgx2||gy1!=pgy1||gy2!=pgy2) doIt = true;
        if (doIt ) process();
        Line line = this.line.copy();

        //Draw Map

        contour.setXAxis( gx1, gxd, frame );
        // The axes repeat process's node spacing, so contour output comes out in
        // longitude/latitude.
        contour.setYAxis( gy1, gyd, size );

        // aoaa and aoab are cosines of the angle between the local vertical and the line to each
        // vector, so the zero level traces where that vector sits on the horizon.
        if ( ( flags & HORIZON ) != 0 )
        {
            drawContour( line, 0, colorHorizonA, aoaabuf );
            drawContour( line, 0, colorHorizonB, aoabbuf );
        }

        // These defaults leave nc at 0, which is what NONE or an unknown mode draws.
        double step = 1;
        double th = tdoa;
        int nc = 0;
        if( tdoamode==LINE )
        {
            step = 1;
            th = tdoa;
            nc = 1;
        }
        else if( tdoamode==CONTOUR )
        {
            // Example with step 0.01, tmin=-0.013 and tmax=0.021: th=0.01*ceil(-1.3)=-0.01 and
            // nc=floor(3.1)+1=4, giving levels -0.01, 0, 0.01 and 0.02.
            if( dtdoa > 0 )
            {
                step = dtdoa;
                th = step * Math.ceil( tmin / step );
                // With a positive step the level count follows from the data span. It is 0 when
                // no multiple of step lies between tmin and tmax.
                nc = (int)Math.floor( (tmax-th)/step ) + 1;
            }
            else
            {
                // The span is split into -dtdoa parts, with at least 2 as the divisor, and the
                // 1e-10 keeps the step nonzero on a flat field. With -20 and a span of 0.02, step
                // is about 0.001 and 20 levels start at the first multiple at or above tmin. A
                // dtdoa of 0 gives nc 0, so nothing is drawn.
                step = ( tmax - tmin + 1E-10 )/Math.max(2.0,-dtdoa);
                th = step * Math.ceil( tmin / step );
                nc = - (int)dtdoa;
            }
        }
        else if( tdoamode==REGION )
        {
            // REGION draws two lines, at tdoa - step/2 and tdoa + step/2.
            step = dtdoa;
            th = tdoa - (step/2);
            nc = 2;
        }
        else // NONE
        {
        }
        for( int k=0; k<nc; k++ )
        {
            drawContour( line, th, colorTDOA, tdoabuf );
            th += step;
        }

        step = 1;
        th = fdoa;
        nc = 0;
        // Uses the same level selection as TDOA, applied to the FDOA buffer with dfdoa, fmin and
        // fmax.
        if( fdoamode==LINE )
        {
            step = 1;
            th = fdoa;
            nc = 1;
        }
        else if( fdoamode==CONTOUR )
        {
            if( dfdoa > 0 )
            {
                step = dfdoa;
                th = step * Math.ceil( fmin / step );
                nc = (int)Math.floor( (fmax-th)/step ) + 1;
            }
            else
            {
                step = ( fmax - fmin + 1E-10 )/Math.max(2.0,-dfdoa);
                th = step * Math.ceil( fmin / step );
                nc = - (int)dfdoa;
            }
        }
        else if( fdoamode==REGION )
        {
            step = dfdoa;
            th = fdoa - (step/2);
            nc = 2;
        }
        else // NONE
        {
        }
        for( int k=0; k<nc; k++ )
        {
            drawContour( line, th, colorFDOA, fdoabuf );
            th+=step;
        }

		// FootPrint Model
		if( ( flags & FOOTPRINT ) != 0 )
		{
			// Each cone runs from a state vector toward the target or toward its own pointing
			// position, in that vector's footprint color.
			if( conic > 0 )
			{
                if( drawConeToTarget )
                {
                    line.setColor( colorFootPrintA );
                    MP.drawCone(pos,sva,conic,cdiv,cangleA,crange,line);
                    line.setColor( colorFootPrintB );
                    MP.drawCone(pos,svb,conic,cdiv,cangleB,crange,line);
                }
                else
                {
                    line.setColor( colorFootPrintA );
                    MP.drawCone(pointPosA,sva,conic,cdiv,cangleA,crange,line);
                    line.setColor( colorFootPrintB );
                    MP.drawCone(pointPosB,svb,conic,cdiv,cangleB,crange,line);
                }
            }
		}
        
		// Each marker is drawn only when MP.getPoint returns a positive value for its position.
		if( ( flags & MARKERS ) != 0 )
		{
			// Draw Target label
			MP.setColor(colorTarget);
			if( MP.getPoint(pos,pix)>0 ) drawPoint(line, pix, targetLabel );
			
			// Draw Observer A Site Position label
			MP.setColor(colorSiteA);
			if( MP.getPoint(siteA,pix)>0 ) drawPoint(line, pix, siteLabelA );
			
			// Draw Observer B Site Position label
			if( siteB != null )
			{
				MP.setColor(colorSiteB);
				if( MP.getPoint(siteB,pix)>0 ) drawPoint(line, pix, siteLabelB );
			}

			// Draw State Vector A label
			MP.setColor(colorSVA);
			if( MP.getPoint(sva,pix)>0 ) drawPoint(line, pix, svaLabel );

			// Draw State Vector B label
			MP.setColor(colorSVB);
			if( MP.getPoint(svb,pix)>0 ) drawPoint(line, pix, svbLabel );

			// Leaves MP on colors[0] after the marker colors.
			MP.setColor(colors[0]);
		}

    }
    
    /**
     * Draws an X of half-width line.getRadius() pixels centred on pix, with the label at its
     * lower-right tip. It returns without drawing when there is no graphics context or when pix
     * lies outside the ix1..ix2, iy1..iy2 pixel window.
     */
    private void drawPoint( Line line, MPoint pix, String label )
    {
        if( MP.gc == null ) return;

        if( pix.x < MP.ix1 || pix.x > MP.ix2 )
        {
            return;
        }

        if( pix.y < MP.iy1 || pix.y > MP.iy2 )
        {
            return;
        }

        int range = line.getRadius();
        MP.gc.drawLine( pix.x-range, pix.y-range, pix.x+range, pix.y+range );
        MP.gc.drawLine( pix.x-range, pix.y+range, pix.x+range, pix.y-range );
        MP.gc.drawString( label, pix.x+range, pix.y+range );
	}

    private void drawContour( Line line, double t, int cindex, float[] buffer )
    {
        drawContour( line, t, colors[cindex], buffer );
    }
    /**
     * Draws the single level t of one grid buffer: Contour gets a Z axis of one level, and each
     * output segment is bounds-checked before drawing; MP.cancel stops the loop early.
     */
    private void drawContour( Line line, double t, Color color, float[] buffer )
    {
        line.setColor(color);
        contour.setZAxis( t, t, 1 );
        contour.process(buffer);
        float[] out = contour.out;
        int next;
        // Each segment: npnts, type, 4 bounding values, then npnts x/y pairs
        for ( int k=0; k<contour.nout && !MP.cancel; k=next )
        {
            int npnts = (int)out[k++];
            k++; // contour type
            // next is computed from the header before any bounds are read, so a skipped segment,
            // including one left early by the || short-circuit, still advances past its 4 bounds
            // and npnts pairs; for example, npnts 3 moves 10 floats.
            next = k + ((2+npnts)<<1);

            // In 2D, segments whose bounding values lie wholly at or beyond rx2/ry2, or at or
            // short of rx1/ry1, are skipped. A segment that reaches drawLine has had all four
            // bounds read, so k points at its first pair.
            if( MP.is2D )
            {
                if( out[k++] >= MP.rx2 || out[k++] >= MP.ry2 ) continue;
                if( out[k++] <= MP.rx1 || out[k++] <= MP.ry1 ) continue;
                MP.drawLine(out, k, 2, npnts, line );

            }
            else
            {
                // Other projections step over the bounds without testing them.
                MP.drawLine(out, k+4, 2, npnts, line );
            }
        }
    }

    /**
     * Result holder filled by predict: tdoa in seconds, fdoa in the units of the link frequencies,
     * and the two horizon cosines. Its cep field is not written by predict.
     */
    public class Predict
    {
        double tdoa;
        double fdoa;
        double aoaa;
        double aoab;
        double cep=0;
    }

    // Predict Objet
    public void predict(Position pos, Predict p )
    {
        // The vectors run from the point to each state vector, so RA and RB are slant ranges in
        // metres, and rA and rB are the rates at which each vector moves away along its line of
        // sight.
        double dxa = sva.x - pos.x;
        double dya = sva.y - pos.y;
        double dza = sva.z - pos.z;
        double dxb = svb.x - pos.x;
        double dyb = svb.y - pos.y;
        double dzb = svb.z - pos.z;
        double RA = Math.sqrt(dxa*dxa+dya*dya+dza*dza);   // m
        double rdA = 1. / RA;
        double RB = Math.sqrt(dxb*dxb+dyb*dyb+dzb*dzb);   // m
        double rdB = 1. / RB;
        double rA = ( dxa*sva.vx + dya*sva.vy + dza*sva.vz ) * rdA;
        double rB = ( dxb*svb.vx + dyb*svb.vy + dzb*svb.vz ) * rdB;
        double rSiteA = 0., rSiteB = 0.;
        double drSiteA = 0., drSiteB = 0.;
        // With the SITE reference the downlink range and rate from each vector to its site are
        // added; vector B uses siteA when siteB is null, so both share one site.
        if( predictReference == PREDICT_REF_SITE )
        {
            double sxa = sva.x - siteA.x;
            double sya = sva.y - siteA.y;
            double sza = sva.z - siteA.z;
            double sxb, syb, szb;
            if( siteB == null )
            {
                sxb = svb.x - siteA.x;
                syb = svb.y - siteA.y;
                szb = svb.z - siteA.z;
            }
            else
            {
                sxb = svb.x - siteB.x;
                syb = svb.y - siteB.y;
                szb = svb.z - siteB.z;
            }
            rSiteA = Math.sqrt(sxa*sxa+sya*sya+sza*sza);   // m
            double rdSiteA = 1.0 / rSiteA;
            rSiteB = Math.sqrt(sxb*sxb+syb*syb+szb*szb);   // m
            double rdSiteB = 1.0 / rSiteB;
            drSiteA = ( sxa*sva.vx + sya*sva.vy + sza*sva.vz ) * rdSiteA;
            drSiteB = ( sxb*svb.vx + syb*svb.vy + szb*svb.vz ) * rdSiteB;
        }

        double rscale = 3.3356409519815204e-09; // 1/c (s/m)

        // TDOA is the total path through B (point to B, then B to its site) minus the path through
        // A, divided by c. FDOA is the negated range-rate difference, each term scaled by its
        // leg's frequency, over c.
        p.tdoa = rscale * ( RB - RA + rSiteB - rSiteA );
        p.fdoa = -rscale * ( (flinkt*(rB - rA)) + (flinkb*drSiteB) - (flinka*drSiteA) );

        // Dividing by pos.r and the slant range turns the dot products into cosines in -1..1;
        // positive means the vector is above the point's horizon.
        double rpr1 = 1.0/pos.r;
        p.aoaa = (pos.x*dxa + pos.y*dya + pos.z*dza) * rdA * rpr1;
        p.aoab = (pos.x*dxb + pos.y*dyb + pos.z*dzb) * rdB * rpr1;
    }

	public void setPredictReference( String ref )
	{
		// The name is matched against SITE,VEH; the private int overload stores the result without
		// calling refresh.
		setPredictReference( Parser.find( predictReferenceList, ref, 0, 0, 1 ) );
	}
	public String getPredictReference() { return Parser.get( predictReferenceList, predictReference ); }
	private void setPredictReference( int ref )
	{
		predictReference = ref; 
	}
	public String getReadOut( Position pos )
	{
	    // Works on a clone so that geo2car does not alter the caller's Position.
	    Position lpos = pos.cloneOf();
		LayerGeo.Predict p = new Predict();

        lpos.geo2car();
        predict( lpos, p );
        // Builds name ( Lat=.. Lon=.. CEP=.. Tdoa=.. Fdoa=.. ). CEP is the layer value from
        // setCEP, not a prediction.
        String out = name + " ( Lat=" + MP.formNumber(lpos.lat,0,0);
        out += " Lon=" + MP.formNumber(lpos.lon,0,0);
        out += " CEP=" + MP.formNumber(cep,0,0);
        out += " Tdoa=" + MP.formNumber(p.tdoa,0,0);
        out += " Fdoa=" + MP.formNumber(p.fdoa,0,0);
        out +=" )";
        return out;
	}

	//////////////////////////////////////
	// Glue = Setters / Getters
	//////////////////////////////////////

    // Position
	public double getTime()
	{
		return time;
	}

	public void setTime(double time)
	{
	    // Values above 8.64e6 are handed to setTimeCode; smaller ones are pushed to both state
	    // vectors through setTime.
	    if( time > 8.64e6 )
        {
            setTimeCode( time );
            return;
        }
		this.time = time;
        sva.setTime( this.time );
		svb.setTime( this.time );
		refresh();
	}

	public boolean setTimeCode(double tcode )
    {
        // && short-circuits, so svb only gets the code when sva accepts it. time and refresh are
        // updated either way, and the combined result is returned.
        boolean ok =  sva.setTimeCode( tcode ) && svb.setTimeCode( tcode );
        this.time = tcode;
        refresh();
        return ok;
    }

    public double getTimeCode()
    {
        return getTime();
    }

    // Velocity
	public StateVector getSVA()
	{
		return sva;
	}

	public void setSVA(StateVector v)
	{
		// The vector is kept by reference, so later changes the caller makes to it are seen at the
		// next process.
		sva = v;
		refresh();
	}

	public StateVector getSVB()
	{
		return svb;
	}

	public void setSVB(StateVector v)
	{
		svb = v;
		refresh();
	}

    // ResolverPosition
	public Position getPos()
	{
		return pos;
	}

	public void setPos(Position p)
	{
		pos = p;
		refresh();
	}

	public void setPos(String s)
	{
		// The string is parsed against this layer's ref.
		setPos( new Position( this.ref, s ) );
	}

	public void setPointPosA(Position p)
	{
		pointPosA = p;
		refresh();
	}

	public Position getPointPosA()
	{
		return pointPosA;
	}

	public void setPointPosB(Position p)
	{
		pointPosB = p;
		refresh();
	}

	public Position getPointPosB()
	{
		return pointPosB;
	}

    // Footprint
	public void drawConeToTarget()
	{
		drawConeToTarget = true;
		refresh();
	}

	public void drawConeToPointPos()
	{
		// Switches the footprint cones to aim at pointPosA and pointPosB instead of the target.
		drawConeToTarget = false;
		refresh();
	}

    // SitePosA
    public Position getSite()
	{
		return siteA;
	}

	public void setSite(Position s)
	{
		// Same as setSiteA.
		siteA = s;
		refresh();
	}

	public void setSite(String s)
	{
		setSite( new Position( this.ref, s ) );
	}

	public Position getSiteA()
	{
		return siteA;
	}

	public void setSiteA(Position s)
	{
		siteA = s;
		refresh();
	}

	public void setSiteA(String s)
	{
		setSiteA( new Position( this.ref, s ) );
	}

    // SitePosB
	public Position getSiteB()
	{
		return siteB;
	}

	public void setSiteB(Position s)
	{
		// A null siteB makes predict use siteA for both downlinks and hides the SITEB marker.
		siteB = s;
		refresh();
	}

	public void setSiteB(String s)
	{
		setSiteB( new Position( this.ref, s ) );
	}

    // State vectors
	public void setSVA(String s)
	{
		setSVA( new StateVector( this.ref, s ) );
	}

	public void setSVB(String s)
	{
		setSVB( new StateVector( this.ref, s ) );
	}
	public void setSVALabel(String s )
	{
	    svaLabel=s;
	    refresh();
    }
	public String getSVALabel() { return svaLabel; }
	public void setSVBLabel(String s )
	{
	    svbLabel=s;
	    refresh();
    }
	public String getSVBLabel() { return svbLabel; }
	public void setTargetLabel(String s )
	{
	    targetLabel=s;
	    refresh();
    }
	public String getTargetLabel() { return targetLabel; }
	public void setSiteLabel(String s )
	{
	    // Same as setSiteLabelA.
	    siteLabelA=s;
	    refresh();
    }
	public String getSiteLabel() { return siteLabelA; }
	public void setSiteLabelA(String s )
	{
	    siteLabelA=s;
	    refresh();
    }
	public String getSiteLabelA() { return siteLabelA ; }
	public void setSiteLabelB(String s )
	{
	    siteLabelB=s;
	    refresh();
    }
	public String getSiteLabelB() { return siteLabelB; }
    
    
	public String getFlags() { return Parser.mask2s( flagsList, flags ); }
	
	public void setFlags( int mask )
	{
		flags = mask;
		refresh();
	}
	
	public void setFlags( String s )
	{
		// Parser.mask gets the current flags as its starting mask.
		setFlags( Parser.mask( flagsList, s, flags ) );
	}
	
	public String getSiteMode() { return Parser.get( sitemodeList, sitemode ); }
	public void setSiteMode( int mode )
	{
		sitemode = mode; 
		refresh();
	}
	public void setSiteMode( String s )
	{
		setSiteMode( Parser.find( sitemodeList, s, sitemode, 0, 1 ) );
	}

	public String getSVecMode() { return Parser.get( svecmodeList, svecmode ); }
	public void setSVecMode( int mode )
	{
		svecmode = mode; 
		refresh();
	}
	public void setSVecMode( String s )
	{
		setSVecMode( Parser.find( svecmodeList, s, svecmode, 0, 1 ) );
	}

	public String getTdoaMode() { return Parser.get( tdoamodeList, tdoamode ); }
	public void setTdoaMode( int mode )
	{
		tdoamode = mode; 
		refresh();
	}
	public void setTdoaMode( String s )
	{
		// Any value other than LINE, CONTOUR or REGION draws no TDOA contours.
		setTdoaMode( Parser.find( tdoamodeList, s, tdoamode, 0, 1 ) );
	}

	public String getFdoaMode() { return Parser.get( fdoamodeList, fdoamode ); }
	public void setFdoaMode( int mode )
	{
		fdoamode = mode; 
		refresh();
	}
	public void setFdoaMode( String s )
	{
		setFdoaMode( Parser.find( fdoamodeList, s, fdoamode, 0, 1 ) );
	}

    // TDOA Interferometer
	public double getTdoa() { return tdoa; }
	public void setTdoa(double t )
	{
	    // process overwrites this whenever AUTOTF is set, so a value set here lasts only until the
	    // next process with that flag.
	    tdoa=t;
	    refresh();
    }

	public double getDTdoa() { return dtdoa; }
	public void setDTdoa(double t )
	{
	    // Positive values are the level spacing; zero or negative values give the level count for
	    // CONTOUR mode, and REGION uses this as the width.
	    dtdoa=t;
	    refresh();
    }

    // FDOA Doa
	public double getFdoa() { return fdoa; }
	public void setFdoa( double t )
	{
	    fdoa=t;
	    refresh();
    }

	public double getDFdoa() { return dfdoa; }
	public void setDFdoa( double t )
	{
	    dfdoa=t;
	    refresh();
    }

	public double getCEP() { return cep; }
	public void setCEP( double cep )
	{
	    // Only reported in getReadOut; predict neither reads nor sets it.
	    this.cep=cep;
	    refresh();
    }


	public double getFLinkT() { return flinkt; }
	public void setFLinkT( double t )
	{
	    flinkt=t;
	    refresh();
    }

	public double getFLinkA() { return flinka; }
	public void setFLinkA( double t )
	{
	    flinka=t;
	    refresh();
    }

	public double getFLinkB() { return flinkb; }
	public void setFLinkB( double t )
	{
	    flinkb=t;
	    refresh();
    }

	public int getConic() { return conic; }
	public void setConic( int c )
	{
	    conic=c;
	    refresh();
    }

	public int getConeDiv() { return cdiv; }
	public void setConeDiv( int c )
	{
	    cdiv=c;
	    refresh();
    }

    // Use getConeAngleA or getConeAngleB instead
    @Deprecated
    public double getConeAngle() { return cangleA; }

    // Use setConeAngleA or setConeAngleB instead
    @Deprecated
    public void setConeAngle( double a )
	{
        Shell.deprecate("setConeAngle since NeXtMidas 2.5.2: Use setConeAngleA or setConeAngleB");
	    // Sets the same angle for both cones.
	    cangleB = a;
        cangleA = a;
	    refresh();
    }
    public double getConeAngleA() { return cangleA; }
	public void setConeAngleA( double a )
	{
	    cangleA=a;
	    refresh();
    }
    public double getConeAngleB() { return cangleB; }
	public void setConeAngleB( double a )
	{
	    cangleB=a;
	    refresh();
    }
    
	public double getConeRange() { return crange; }
	public void setConeRange( double r )
	{
	    crange=r;
	    refresh();
    }

    /**
     * Entries are applied one by one, and refresh runs once after the whole table.
     */
    public void setColorTable( Table ctable )
    {
        Table.Iterator it = ctable.iterator();
        while( it.getNext() )
        {
            String key = it.getKey();
            Object value = it.getValue();
            Color color = null;
            try
            {
                // Color values are used as given, Data goes through Convert.o2l into the Color
                // constructor, and anything else is cast to String. A failed conversion or cast is
                // caught, a warning is issued, that entry is skipped and the loop goes on.
                if( value instanceof Color )
                {
                    color = (Color)value;
                }
                else if( value instanceof Data )
                {
                    color = new Color(Convert.o2l(value));
                }
                else // Assume String
                {
                    color = MColor.getColor( (String)value );
                }
                // SITE and SITEA both set colorSiteA; an unknown key only triggers a warning.
                if( key.equals("SITE") )
                {
                    colorSiteA = color;
                }
                else if( key.equals("SITEA") )
                {
                    colorSiteA = color;
                }
                else if( key.equals("SITEB") )
                {
                    colorSiteB = color;
                }
                else if( key.equals("TARGET") )
                {
                    colorTarget = color;
                }
                else if( key.equals("FOOTPRINTA") )
                {
                    colorFootPrintA = color;
                }
                else if( key.equals("HORIZONA") )
                {
                    colorHorizonA = color;
                }
                else if( key.equals("SVA") )
                {
                    colorSVA = color;
                }
                else if( key.equals("FOOTPRINTB") )
                {
                    colorFootPrintB = color;
                }
                else if( key.equals("HORIZONB") )
                {
                    colorHorizonB = color;
                }
                else if( key.equals("SVB") )
                {
                    colorSVB = color;
                }
                else if( key.equals("TDOA") )
                {
                    colorTDOA = color;
                }
                else if( key.equals("FDOA") )
                {
                    colorFDOA = color;
                }
                else
                {
                    Shell.getSharedMidasContext().warning( " " + this + " setColorTable: Invalid color key " + key );
                }
            }
            catch( Exception e )
            {
                Shell.warning("Could not convert " + value + " to a color");
            }
        }
        refresh();
    }
    public Table getColorTable( )
    {
        return getColorTable(false);
    }
    public Table getColorTable( boolean binary )
    {
        Table lt = new Table();
        // binary gives Color objects, and otherwise their MColor strings; both forms list SITE and
        // SITEA with the same color.
        if( binary )
        {
            lt.put("SITE", colorSiteA );
            lt.put("SITEA", colorSiteA );
            lt.put("SITEB", colorSiteB );
            lt.put("TARGET", colorTarget );
            lt.put("FOOTPRINTA", colorFootPrintA );
            lt.put("FOOTPRINTB", colorFootPrintB );
            lt.put("HORIZONA", colorHorizonA );
            lt.put("HORIZONB", colorHorizonB );
            lt.put("SVA", colorSVA );
            lt.put("SVB", colorSVB );
            lt.put("TDOA", colorTDOA );
            lt.put("FDOA", colorFDOA );
        }
        else
        {
            lt.put("SITE", MColor.toString( colorSiteA ) );
            lt.put("SITEA", MColor.toString( colorSiteA ) );
            lt.put("SITEB", MColor.toString( colorSiteB ) );
            lt.put("TARGET", MColor.toString(colorTarget) );
            lt.put("FOOTPRINTA", MColor.toString(colorFootPrintA) );
            lt.put("FOOTPRINTB", MColor.toString(colorFootPrintB) );
            lt.put("HORIZONA", MColor.toString(colorHorizonA) );
            lt.put("HORIZONB", MColor.toString(colorHorizonB) );
            lt.put("SVA", MColor.toString(colorSVA) );
            lt.put("SVB", MColor.toString(colorSVB) );
            lt.put("TDOA", MColor.toString(colorTDOA) );
            lt.put("FDOA", MColor.toString(colorFDOA) );
        }
        return lt;
    }

    public void setColorA(String astr)
    {
        setColorA( MColor.getColor(astr) );
    }
    public void setColorA(Color acolor)
    {
        // Sets the footprint, horizon and state vector colors of A together; site A's color is
        // left as it is.
        colorFootPrintA = acolor;
        colorHorizonA = colorFootPrintA;
        colorSVA = colorFootPrintA;
        refresh();
    }
    public void setColorB(String astr)
    {
        setColorB( MColor.getColor(astr) );
    }
    public void setColorB(Color acolor)
    {
        // Sets the footprint, horizon and state vector colors of B together; site B's color is
        // left as it is.
        colorFootPrintB = acolor;
        colorHorizonB = colorFootPrintB;
        colorSVB = colorFootPrintB;
        refresh();
    }
    
    // Geometry
    public int getGridSizeX()
    {
        return frame;
    }

    public void setGridSizeX(int nxm)
    {
        // Calls setGridSize only for a differing width; setFrame does the same.
        if( nxm != frame )
        {
            setGridSize( nxm, size );
        }
    }

    // Same as setGridSizeX
    public void setFrame( int nxm )
    {
		setGridSizeX(nxm);
	}

    public int getGridSizeY()
    {
        return size;
    }

    public void setGridSizeY(int nym)
    {
        // Calls setGridSize only for a differing height; setSize does the same.
        if( nym != size )
        {
			setGridSize( frame, nym  );
        }
    }

    // Same as setGridSizeY
    public void setSize( int nym )
    {
		setGridSizeY(nym);
	}

    // Public shortcut
    public void setGridSize(int size)
    {
    		setGridSize(size,size);
    }

    // Check Grid Validity ...
    /**
     * Note that frame and size are really managed by Layer.java parent class.
     */
    public void setGridSize(int newframe, int newsize)
    {
		// At least 2 nodes per axis keep process's divisors frame-1 and size-1 nonzero.
		if(newframe<2) throw new IllegalArgumentException("Grid Size X must be greater than 1.");
		if(newsize<2) throw new IllegalArgumentException("Grid Size Y must be greater than 1.");
        int oldtot = this.frame * this.size;
        int newtot = newframe * newsize;
        boolean needReallocation = false;
        if( newframe != this.frame )
        {
            this.frame = newframe;
            needReallocation = true;
        }
        if( newsize != this.size )
        {
            this.size = newsize;
            needReallocation = true;
        }
        if( needReallocation )
        {
            // Buffers are reallocated only when the node total changes: swapping 96x64 for 64x96
            // keeps the 6144-float arrays, which still fit because process indexes with the new
            // frame.
            if( oldtot != newtot )
            {
                tdoabuf = new float[newtot];
                fdoabuf = new float[newtot];
                aoaabuf = new float[newtot];
                aoabbuf = new float[newtot];
            }
            refresh();
        }
    }
}
