/*
 * Plots one field of each record against another as X,Y point pairs. setFile gets the byte offset
 * and one-letter format of the X and Y fields, either from the header of a type class 3 DataFile
 * or from a ListFile's record definitions, and then loads the data. process unpacks every record
 * into the interleaved dbuf, tracks each axis minimum, and may replace Y with a scaled log.
 * findRange derives the plot limits from dbuf, and draw hands dbuf to the plot as pairs with a
 * stride of 2. The offsets and formats set by setFile must exist before process runs.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class LayerXY extends Layer {

    /**
     * Interleaved pairs: dbuf[2i] is the X value and dbuf[2i+1] is the Y value of record i. The
     * array is reused across process calls and replaced only when it is shorter than 2*ndata.
     */
    public double[] dbuf; // data converted to 2D array
	
    private String tag;
    private int colorIndex;
    /**
     * Smallest X and Y from the last data2daXY pass. They start at Double.MAX_VALUE, so they stay
     * there when there are no records.
     */
    private double xMin,yMin;
    
    private Color colors[];
    /**
     * Format letter and byte offset within a record for each axis. A format of ' ' means the field
     * was not matched in a ListFile.
     */
    private char xFormat,yFormat;
    private int  xOffset, yOffset;

    public LayerXY() {
        super();
        line.setColor(MColor.getColorByIndex(1));
        name = "XY";
    }

    public void setXRecName(String name) { }
    
    public void setX(String name) { setXRecName(name); }

    public void setYRecName(String name) { }
    
    public void setY(String name) { setYRecName(name); }
    
    /**
     * Only a DataFile of type class 3 or a ListFile is loaded; any other file is just recorded.
     * Every path returns false.
     */
    public boolean setFile(PlotFile f, Table args, Args a) {
	setFile(f);
	boolean rc = false;
	// The size is truncated to int and used as the buffer length to read.
	double size = f.getSize();
	if (f instanceof DataFile) {
	    DataFile u = (DataFile)f;
	    if (u.typeClass != 3) {
		Shell.warning("LayerXY plot for type 3000 file only");
	    } else {
		Object lx = args.getKey("X");
		Object ly = args.getKey("Y");
		if (lx == null||ly == null) {
		    Shell.warning("Need an X=TAG and Y=TAG for XY plot");
		} else {
		    String xName = "" + lx;
		    String yName = "" + ly;
		    // findRec gives a negative index when the named record is absent, which the next check
		    // catches.
		    int ix = u.findRec(xName);
		    int iy = u.findRec(yName);
		    if (ix < 0||iy < 0) {
			Shell.warning("Unable to find X record '" +
				  xName + "'" +
				  " and/or Y record '" +
				  yName + "' in header");
		    } else {
			setColumns(ix,iy,u);
			setXAxis(0.0,1.0);
			setYAxis(0.0,1.0);
			Data data = u.getDataBuffer((int)size);
			setSize(data.size);
			setData(data);
		    }
		}
	    }
	} else if (f instanceof ListFile) {
	    ListFile l = (ListFile)f;
	    // Unlike the DataFile branch, missing X or Y keys default to the field names X and Y.
	    String xN = args.getS("X","X");
	    String yN = args.getS("Y","Y");
	    tag = f.getTag();
	    name = tag;
	    xOffset = 0;
	    yOffset = 0;
	    xFormat = ' ';
	    yFormat = ' ';
	    // Until a field is matched, its offset grows by the byte size of each preceding
	    // definition, unless the matching definition supplies its own OFFSET. For example, if the
	    // first two definitions take 8 and 4 bytes by Data.getBPA and Y is the third, yOffset ends
	    // at 12.
	    for (int i=0; i< l.getRecordDefCount(); i++) {
		Table def = l.getRecordDef(i);
		// A definition without FORMAT is treated as XA; the second letter of the format is what
		// convertData switches on.
		String  fmt = def.getS("FORMAT","XA");
		 if (xN.equals(def.getS("NAME"))) {
		     xFormat = fmt.charAt(1);
		     xOffset = def.getL("OFFSET", xOffset);
		 }
		 if (yN.equals(def.getS("NAME"))) {
		     yFormat = fmt.charAt(1);
		     yOffset = def.getL("OFFSET", yOffset);
		 }
		 if (xFormat == ' ') {
		     xOffset += Data.getBPA(fmt);
		 }
		 if (yFormat == ' ') {
		     yOffset += Data.getBPA(fmt);
		 }
		 
	    }
	    // The data still loads; an unmatched axis keeps format ' ', which convertData turns into
	    // 0.0 for every record.
	    if (xFormat == ' ') {
		Shell.warning("LayerXY Can not find subrecord '"+
			      xN + "' in " + this);
	    }
	    if (yFormat == ' ') {
		Shell.warning("LayerXY Can not find subrecord '"+
			      yN + "' in " + this);
	    }
	    setXAxis(0.0,1.0);
	    setYAxis(0.0,1.0);
	    Data data = f.getDataBuffer((int)size);
	    setSize(data.size);
	    setData(data);
	}
	return rc;
    }

    public void process() {
	ndata = 0;
	if (data != null) {
	    ndata = data.size;
	    dbuf = data2daXY(data,ndata,dbuf,MP.mode);
	    setXAxis(xMin,1.0);
	    setYAxis(yMin,1.0);
	}
    }
    
    /**
     * Any letter outside X, I, D, F, L and B, including ' ', yields 0.0.
     */
    private double convertData(Data data, int offset, char format) {
	double x = 0;
	switch (format) {
	case 'X': x = data.unpackX(offset); break;
	case 'I': x = data.unpackI(offset); break;
	case 'D': x = data.unpackD(offset); break;
	case 'F': x = data.unpackF(offset); break;
	case 'L': x = data.unpackL(offset); break;
	case 'B': x = data.unpackB(offset); break;
	}
	return x;
    }

    /**
     * Record i starts at byte i*data.bpe. A field in D format goes through the scratch buf, and
     * any other format goes through convertData; the notDouble flags record which path each axis
     * took.
     */
    private double[] data2daXY(Data data, int ndata,
			       double dbuf[], int mode) {
	double buf[] = new double[ndata];
	double scale = setScale(data,mode);
	// xMin and yMin are lowered as each axis is read, whatever its format.
	yMin = Double.MAX_VALUE;
	xMin = Double.MAX_VALUE;
	
	// Both flags are reset on each pass, so a D field from an earlier file cannot make a non-D
	// axis skip conversion.
	setxnotDouble(true);
	setynotDouble(true);

	if (dbuf == null || dbuf.length < 2*ndata) {
	    dbuf = new double[2*ndata];
	}
	if (xFormat == 'D') {
	    int offset = xOffset;
	    for (int i=0; i<ndata; i++) {

		buf[i] = data.unpackD(i*data.bpe+ offset);
	    }

	    for (int i=0; i<ndata; i++) {
		if (buf[i] < xMin)
		    xMin = buf[i];

	    }
	    for (int i=0; i<ndata; i++) {
		dbuf[i * 2] = buf[i];
	    }
	    setxnotDouble(false);
	}
	if (yFormat == 'D') {
	    int offset = yOffset;
	    for (int i=0; i<ndata; i++) {
		buf[i] = data.unpackD(i*data.bpe+ offset);
	    }

	    for (int i=0; i<ndata; i++) {
		if (buf[i] < yMin)
		    yMin = buf[i];
	    }
	    for (int i=0; i<ndata; i++) {
		dbuf[i * 2 + 1] = buf[i];
	    }
	    setynotDouble(false);
	}
	if (getxnotDouble()) {
	    int offset = xOffset;
	    for (int i=0; i<ndata; i++) {

		dbuf[i*2] = convertData(data,i*data.bpe+offset,xFormat);
		if (dbuf[i*2] < xMin)
		    xMin = dbuf[i*2];
	    }
	}
	if (getynotDouble()) {
	    int offset = yOffset;
	    for (int i=0; i<ndata; i++) {

		dbuf[i*2+1] = convertData(data,i*data.bpe+offset,yFormat);
		if (dbuf[i*2+1] < yMin)
		    yMin = dbuf[i*2+1];
	    }
	}
	// Only modes 7 and 8 change Y, to scale times the natural log of |y| with a floor of 1e-10.
	// For example, y = 0 gives scale*log(1e-10), about -23.03*scale. xMin and yMin were taken
	// before this step, so they stay in linear units.
	switch (mode) {
	default:
	case 5:
	    break;
	case 7:
	case 8:
	    for (int i=0; i<ndata; i++) {
		dbuf[i*2+1]=scale*Math.log(Math.max(1e-10,Math.abs(dbuf[i*2+1])));
		
	    }
	    break;
	}
	return dbuf;
    }

    /**
     * Limits fall back to 0..1 when there is no data. frame defaults to the record count.
     */
    public void findRange() {
	if (frame == 0)frame = ndata;
	x1 = y1 = 0.0;
	x2 = y2 = 1.0;
	if (dbuf == null || ndata <= 0) return;
	x1 = x2 = dbuf[0];
	y1 = y2 = dbuf[1];
	// axis range
	for (int i=1; i<ndata; i++) {
	    if (dbuf[2*i] > x2) x2 = dbuf[2*i];
	    if (dbuf[2*i] < x1) x1 = dbuf[2*i];
	    if (dbuf[2*i+1] > y2) y2 = dbuf[2*i+1];
	    if (dbuf[2*i+1] < y1) y1 = dbuf[2*i+1];
	}
	// In mode 6 the X limits are replaced by the Y limits.
	if (MP.mode == 6) {
	    x1 = y1;
	    x2 = y2;
	}
	autoScale4FindRange(y1, y2);

	setxlMin(xMin);
	setylMin(yMin);
    }
    
    public void draw(int z) {
	super.draw(z);
	if (ndata <= 0)
	    return;
	int   lo = 0;
	int hi = ndata;
	// With a positive size, frame decides whether anything is drawn, but all data.size pairs are
	// passed on.
	if (this.size > 0) hi = frame;
	
	if (hi-lo <= 0) return;

	Line line = this.line.copy();
	MP.drawLine(dbuf,0,2,data.size,line);
    }
    

    /**
     * With more than one element, the layer switches to color map 6 with size entries and colors
     * the line with entry 1.
     */
    public void setSize(int n) {
	super.setSize(n);
	if (this.size > 1) {
	    // Cycle over a selection of colors
	    cmap = 6;
	    colors = MColor.getColorMap(cmap,this.size); 
	    line.setColor(colors[1]);
	}
    }
    public void setColumns(int ix, int iy, DataFile f) {
	tag = f.getTag();
	name = tag;
	xOffset = f.getRecOffset(ix);
	xFormat = f.getRecFormatType(ix);
	yOffset = f.getRecOffset(iy);
	yFormat = f.getRecFormatType(iy);
    }


    public void setColorIndex(int i) { colorIndex = i; }

    public String getTag() { return tag; }

    public double getxMin() {
	return xMin;
    }
    public double getyMin() {
	return yMin;
    }
    
    /**
     * Copies of xMin and yMin, made when findRange runs.
     */
    private double xlMin, ylMin;
    public double getxlMin()
    {
	return xlMin;
    }
    public double getylMin()
    {
	return ylMin;
    }

    public void setxlMin(double xlMin)
    {
	this.xlMin = xlMin;
    }

    public void setylMin(double ylMin)
    {
	this.ylMin = ylMin;
    }

    public boolean getxnotDouble()
    {
	return xnotDouble;
    }

    public boolean getynotDouble()
    {
	return ynotDouble;
    }

    public void setxnotDouble(boolean xnotDouble)
    {
	this.xnotDouble = xnotDouble;
    }

    public void setynotDouble(boolean ynotDouble)
    {
	this.ynotDouble = ynotDouble;
    }

    /**
     * True when that axis was not in D format on the last pass and so went through convertData.
     */
    private boolean xnotDouble = true;

    private boolean ynotDouble = true;
    
}
