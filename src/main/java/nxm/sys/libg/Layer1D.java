package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

// A Floating Point Data Layer for plot and scope
public class Layer1D extends Layer
{
// Locals
@InternalUseOnly
	protected float[] fbuf;	// float buffer
	protected boolean xIsTime;

/** Creates a new top level Layer1D with type 1D. */
public Layer1D() {
    super("1D");
}

/** Creates a new Layer1D as a subplot level with specified label and base color.
 * @param plot the base plot object
 * @param label the layer name
 * @param color the color index to use for drawing
 * @param parent the parent Layer if being created as a subplot
 */
@Override
protected void init(plot plot, String label, int color, Layer parent)
{
    super.init(plot, label, color, parent);
    
    getLine().setColor(color);

    switch(plot.getPlotTypeID())
    {
    case 2:
	Shell.warning("Cannot Raster 1D files, use file{fs=size} to set frame size.");
	break;
    case 5:
	getLine().setType(2);
	break;
    case 6:
	getLine().setType(4);
	break;
    }
}

/** Sets the PlotFile and time information and source line.
 */
@Override
public boolean setFile(PlotFile pf, Table fldtbl, Args args)
{
    setFile(pf);					// set the file info.

    setXAxis(pf.getXStart(), pf.getXDelta());		// set X axis info.

    if(typeClass == 1)				// 1D layer
    {
	int	size;

	// The total size is capped at 10,000,000 points and the default frame at 32768 points. A
	// 50,000,000-point file therefore gets size 10,000,000 and fs 32768.
	size = (int)Math.min(pf.getSize(), 10000000);
	int 	fs = args.getL("/FS", Math.min(size, 32768));
		setFrame(fs);

	int	lps = args.getL("/LPS", 1);
		setSize(lps);

		setData(pf.getDataBuffer(fs * lps));
		// Paging is only needed when one buffer of fs*lps points holds less than the whole file.
		// Realtime sources never page.
		isPaged = !realtime && fs * lps < size;

	xIsTime = pf.getXUnits() == 1;
	setTimeAlign(args.getState("/TIMEALIGN", false));
    } else if(typeClass == 2) {				// 2D raster layer
	ncolors = args.getL("NC", 32);
	cmap = args.getSelectionIndex("CMAP",
		"GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist", 6);
	colors = MColor.getColorMap(cmap, ncolors);
        
	setFrame(pf.getXFrame());

	int	lps = args.getL("/LPS", 1);
	// An /LPS of -1 means one buffer line for every record in the file.
	if(lps == -1)
		lps = (int)pf.getSize();
		setSize(lps);

		setData(pf.getDataBuffer(lps));
		isPaged = false;

	setYUnits(0);
    } else {
	return false;
    }
    return true;
}

//---------------------------------------------------------------------
//	 Worker subroutines
//---------------------------------------------------------------------
// Process data buffer for drawing
@Override
public void process()
{
	ndata = 0;
	if(data == null)
		return;
	ndata = data.size * data.ape;
	fbuf = data2fa(data, ndata, fbuf, 0, MP.mode);
}

// Find the X and Y range of data.
@Override
public void findRange()
{
int	ntrace;

	// A frame of 0 means the whole buffer is one frame.
	if(frame == 0)
		frame = ndata;
	x1 = xstart;	// x1, px1 matches start of data
	// The last point is (frame-1)*xdelta past xstart. With xstart=0, xdelta=0.5 and frame=5, x2 is
	// 2.0. A negative xdelta flips the order, so the ends are swapped.
	x2 = xstart + (frame - 1) * xdelta;
	if(x1 > x2)
	{
		double temp = x1;
		x1 = x2;
		x2 = temp;
	}

	y1 = 0.0;
	y2 = 1.0;
	// With no data, Y falls back to the default range 0..1.
	if(fbuf == null || fbuf.length == 0)
		return;

	ntrace = pf != null ? pf.getMode() : 1;
	int	i;

	// In mode 6 the buffer holds interleaved X,Y pairs, so both axes come from the data, stepping
	// ntrace values at a time. ntrace is forced to at least 2 so the step always covers one pair.
	if(MP.mode == 6)
	{
		x1 = x2 = fbuf[0];
		y1 = y2 = fbuf[1];
		if(ntrace < 2)
			ntrace = 2;
		// Both bounds stop before i+1 could pass the end of the data or of fbuf.
		for(i = 2; i < ndata * ntrace - 1 && i < fbuf.length - 1; i += ntrace)
		{
			if(fbuf[i] > x2) x2 = fbuf[i];
			if(fbuf[i] < x1) x1 = fbuf[i];
			if(fbuf[i + 1] > y2) y2 = fbuf[i + 1];
			if(fbuf[i + 1] < y1) y1 = fbuf[i + 1];
		}
	} else {
		y1 = y2 = fbuf[0];
		// In mode 5 each point carries ntrace interleaved values, and all of them count toward the
		// Y range.
		int size = MP.mode == 5 ? ndata * ntrace : ndata;
		for(i = 1; i < size && i < fbuf.length; ++i)
		{
			if(fbuf[i] > y2) y2 = fbuf[i];
			if(fbuf[i] < y1) y1 = fbuf[i];
		}
	}
	autoScale4FindRange(y1, y2);
}

// Find the full X and Y range of data (considering all strips of data).
@Override
public void findFullRange()
{
	findFullRange(pf);
}

/** Determines the full X/Y range of data from file to be drawn.
 * @param	pf	PlotFile object
 */
@Override
public void findFullRange(PlotFile pf)
{
	fx1 = x1;
	fx2 = x2;
	fy1 = y1;
	fy2 = y2;
	fz1 = z1;
	fz2 = z2;
	if(pf == null || realtime)
		return;

	fx1 = pf.getXStart();
	if(typeClass == 2)
		fx2 = fx1 + (pf.getXFrame() - 1) * pf.getXDelta();
	else
		fx2 = fx1 + (pf.getSize() - 1.0) * pf.getXDelta();

	if(fx1 > fx2)
	{
		double temp = fx1;
		fx1 = fx2;
		fx2 = temp;
	}
}

// Draw current data buffer.
@Override
public void draw(int how)
{
	int offset = 0;
	int	ntodraw;
double	xoff;

	super.draw(how);
	if(ndata <= 0)
		return;
	ntodraw = ndata;
	xoff = xstart;

	if(typeClass == 1 && pf instanceof DataFile && pf.getUnits() == 1
	   && isTimeAlign())
	{	// Time aligned Layer: find start by matching pixel time, not frame size
	double	tpixel = pf.getTimeAt(xstart);
	Layer	baseLayer = MP.getBaseLayer();
		if(baseLayer != null && (baseLayer != this) && (baseLayer.pf instanceof  DataFile)
		&& pf instanceof DataFile && tpixel > MP.rx1)
		{
			DataFile	df = (DataFile)pf;
			double refndx = ((DataFile)baseLayer.pf).getIndex(tpixel, 1, 3);
			xoff = refndx * df.getXDelta();
		}
	}

	if(size > 0)
		ntodraw = Math.min(frame, ndata);

	if(MP.view < 9 && MP.mode != 6)
	{
		if(xstart < MP.rx1)
			offset = Math.max(0, (int)((MP.rx1 - xstart) / xdelta));

		if(xstart + ndata * xdelta > MP.rx2)
			ntodraw = Math.min(ntodraw, (int)((MP.rx2 - xstart) / xdelta) + 2);
	}

	// Number of points left to draw after skipping the offset
	ntodraw -= offset;
	if(ntodraw <= 0)
		return;

	int j;
	// The layer's line is copied so that the per-trace color changes below never alter the stored
	// line.
	Line li = line.copy();	// make a copy of 1D layer line

	int spa = data.spa;	// samples-per-array unit (multiplex or stride)
	if(size <= 1)		// draw current 1D buffer
	{
		// Multiplex data, draw each data segment of spa length w/ color
		if(MP.mode == 6)
		{
			MP.drawLine(fbuf, offset * spa, spa, ntodraw, li);
		} else if(MP.mode == 5 && spa > 1) {
		Color	lcolor = li.getColor();
			for(j = 0; j < spa; )
			{
				MP.drawLine(fbuf, offset * spa + j, spa, ntodraw, li, xoff, xdelta);
				// Each extra trace gets a darker color. After the last one, the original color is
				// restored on the copy.
				li.setColor(++j < spa ? li.getColor().darker() : lcolor);
			}
		} else {
			MP.drawLine(fbuf, offset, 1, ntodraw, li, xoff, xdelta);
		}
	} else {	// draw colored 1D buffer
		for(j = 0; j < size; ++j)
		{
			// Color index 0 is skipped, and lines wrap through entries 1..ncolors.
			li.setColor(colors[j % ncolors + 1]);
			if(MP.mode == 6)
			{
				MP.drawLine(fbuf, (offset + j * frame) * 2, 2, ntodraw, li);
			} else {
			MP.drawLine(fbuf, offset + j * frame, 1, ntodraw, li,
				    xoff - j * xdelta * frame, xdelta);
			}
		}
	}
	if(feature != null)
		feature.draw(how);
}

/** Draws a data segment in the current plot viewport.
 * @param	line	line object to be used
 * @param	x1, x2	data segment to be drawn
 * @return		number of points drawn
 */
@Override
@InternalUseOnly
public int drawDataSegment(Line line, double x1, double x2)
{
	if(ndata <= 0 || MP == null)
		return 0;
// The start and end indices are rounded to the nearest sample. A negative start is clamped to 0,
// and the end never goes past ndata.
int	i = Math.max(0, (int)((x1 - xstart) / xdelta + 0.5));
int	ntodraw = Math.min(ndata, (int)((x2 - xstart) / xdelta + 0.5)) - i;
	MP.drawLine(fbuf, i, 1, ntodraw, line, xstart, xdelta);
	return ntodraw;
}

//-------------------------------------------------------------------
//	 Accessor and mutator functions
//-------------------------------------------------------------------

/** Sets stride, choosing a color map at the same time. */
@Override
public void setSize(int lps)
{
	super.setSize(lps);
	// A color map is only needed when there is more than one line to tell apart.
	if(size > 1)
		setColorMap(-1, lps);
}

/** Returns the X position in the Layer buffer based on a time value. */
@Override
public double getPosAtTime(double tm)
{	// Assume X axis is in seconds
    if(pf instanceof DataFile)
    {
    DataFile df = (DataFile)pf;
    double re_sec = df.getDelta();		// sec per data unit
    double re_ue = df.getIndexAt(tm);		// unit offset
    return re_ue * re_sec;
    } else
        return super.getPosAtTime(tm);
}

/** Gets the X (time) value in the data buffer from the screen pixel values. */
@Override
public double getTime(int x, int y)
{
	// A pixel outside the plot area gives 0.0.
	if((MP.xvy && (y < MP.iy1 || y > MP.iy2)) || x < MP.ix1 || x > MP.ix2)
		return 0.0;

int	ipix = x;
boolean	yInverted;
	if(MP.view == 8 || MP.view == 6 || MP.view == 4 || MP.view == 3)
		yInverted = true;
	else
		yInverted = false;
double	re_sec = pf.getDelta();
// The shown range is clipped to the original data limits before it is mapped to pixels.
double	wx1 = MP.rx1 < MP.orx1 ? MP.orx1 : MP.rx1,
	wx2 = MP.rx2 > MP.orx2 ? MP.orx2 : MP.rx2;
double	wy1 = MP.ry1 < MP.ory1 ? MP.ory1 : MP.ry1,
	wy2 = MP.ry2 > MP.ory2 ? MP.ory2 : MP.ry2;

int	ix1, ix2;

	// Pixel positions are measured along whichever screen axis carries X. They are mirrored for
	// the inverted views so that ix1..ix2 increases with X.
	if(MP.xvy)
		ipix = yInverted ? y : MP.pos.h - y;
	else
		ipix = yInverted ? MP.pos.w - x : x;
double	pxy[] = new double[2];
MPoint	pix = new MPoint();
	pxy[0] = wx1;
	pxy[1] = wy1;
	MP.viewer.rwc2pix(pxy, pix);
	if(MP.xvy)
		ix1 = yInverted ? pix.y : MP.pos.h - pix.y;
	else
		ix1 = yInverted ? MP.pos.w - pix.x : pix.x;
	pxy[0] = wx2;
	pxy[1] = wy2;
	MP.viewer.rwc2pix(pxy, pix);
	if(MP.xvy)
		ix2 = yInverted ? pix.y : MP.pos.h - pix.y;
	else
		ix2 = yInverted ? MP.pos.w - pix.x : pix.x;

	if(ipix < ix1 || ipix > ix2)
		return 0.0;

double	nt = (wx2 - wx1) / re_sec + 1;
// Realtime layers take their time origin from the file's current seek position instead of from the
// view start.
double	t0 = realtime ? pf.seek() : (wx1 - MP.orx1) / re_sec;

	return pf.getTimeAt(t0 + (ipix - (double)ix1) / (ix2 - ix1) * nt);
}

/** Returns the current data value at a given sample index.
 * @param	x	index in units of samples
 * @return		data Y value at index of X
 */
@Override
public double getNearestYValue(int x)
{
	if(fbuf == null)
		return 0.0;
	// x is not checked against the buffer length, so the caller must pass a valid index.
	return fbuf[x];
}

/** Clear data buffers, does not reset the Layer. */
@Override
public boolean clear()
{
	// Only the count is reset. fbuf stays allocated for reuse by process().
	ndata = 0;
	return true;
}

/**
 * Returns true if the X axis data is in time units.
 * @return true if the source file declared its X axis as time
 */
public boolean getXIsTime()
{
	return xIsTime;
}

/** Gets the Feature object attached to the Layer, creates one if needed.
 */
@Override
public Feature getFeature()
{
    if(feature != null)
        return super.getFeature();
    
    // Only a newly created Feature is set to type 2, so a type set later by a caller is kept.
    feature = super.getFeature();
    feature.setType(2);
    return feature;
}

}
