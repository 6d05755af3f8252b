package nxm.sys.libg;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**  
 * Layer for rendering polygons in an area of a plot.
 * 
 * Each polygon record consists of (3 + nv) groups of dim values:
 * <ul>
 * <li>group 0: number of vertices in the polygon (nv) and its color number
 * <li>group 1: minimum x,y or x,y,z of the polygon's bounding box
 * <li>group 2: maximum x,y or x,y,z of the polygon's bounding box
 * <li>groups 3 to nv+2: x,y or x,y,z coordinates of the vertices
 * </ul>
 * A polygon with color -998 is not drawn. With color -999 only the record header
 * is skipped and nothing is drawn.
 * Color numbers below 1 are special X-Midas colors, larger color numbers
 * wrap around the colors of the actual color map.
 * 
 * @see nxm.sys.prim.plot
 * @see nxm.sys.libg.Layer
 */

public class LayerPoly extends Layer {

    /** buffer for the polygon data */
    public float[] fbuf;
    
    /** number of dimensions (2 or 3) */
    public int dim  = 2; // can be set by setFile

    // temporary rectangle used for projecting a polygon's bounding box
    private float[] ftmp = new float[6];
    private Table   ctab;
    private boolean showWarning=true;
    
    
    public LayerPoly() {
       super("POLY");
    }

    public LayerPoly(int colormap) {
       this();
       setColorMap(colormap);
       // Only color map 8 keeps a color table, which getColorTable returns. Other maps leave ctab
       // null.
       if (colormap == 8) 
          ctab = MColor.getMapColorTable();
    }
    
    public LayerPoly(nxm.sys.lib.Table colortable) {
        this();
        setColorTable(colortable);
    }


    protected void init(plot p, String name, int lun, Layer parent) {
        super.init(p, name, lun, parent); 
        MP.setOptions("+BS");
    }
    
    public int getDefaultView() {
        if (pf == null) {
            return super.getDefaultView();
        }
        int mode = pf.getType();
        switch (mode) {
            case 1998:
                return 9; 
            case 1999:
                return 11; 
            default:
                return super.getDefaultView();
        }
    }
    
    public boolean setFile(PlotFile datafile, Table columns, Args args){
        super.setFile(datafile, columns, args); 
        // For this layer the file mode gives the coordinate dimension, 2 or 3, and every record
        // offset depends on it.
        dim = datafile.getMode();
        showWarning=true;
        return true;
    }
    
    public void process(){
        ndata = 0;
        if (data == null)
           return;
        ndata = data.size * data.ape;
        // The buffer holds ndata groups of dim floats each. This size must match the record layout
        // that findRange and draw walk through.
        fbuf = new float[ndata*dim];
        data.toArray(fbuf);
    }
    
    
    public void findRange(){
        x1 = 180.0; x2 = -180.0;
        y1 = 90.0;  y2 =  -90.0;
        z1 =  0.0;   z2 =  0.0;
        // Records with color -998 are stepped over and do not widen the range. The start values
        // give a world extent of lon -180..180 and lat -90..90, and the range only grows.
        for (int i=0; i < ndata*dim; ) {
            int math   = (int)fbuf[i];
            int color  = (int)fbuf[i+1];
            
            int size  = (3 + math)*dim;
            
            if (color != -998) {
                int j = i + dim;
                float f = fbuf[j++]; 
                if (f < x1) x1 = f;
                f = fbuf[j++]; 
                if (f < y1) y1 = f;
                if (dim == 3) {
                    f = fbuf[j++]; 
                    if (f < z1) z1 = f;
                }
                f = fbuf[j++]; 
                if (f > x2) x2 = f;  
                f = fbuf[j++]; 
                if (f > y2) y2 = f;
                if (dim == 3) {
                    f = fbuf[j++]; 
                    if (f > z2) z2 = f;
                }
            }
            i += size;
        }
       // The amplitude range follows the y range.
       a1 = y1; a2 = y2;
    }
    
    
    public void draw(int frame){
        super.draw(frame);
        if (ndata <= 0) return;
        Line line = this.line.copy();
        boolean inside;
        // Each record is (3 + nv)*dim floats: a header with nv and color, the bounding box min and
        // max, then nv vertices. For example, nv=4 with dim=2 is 14 floats.
        int i = 0;
        while (i < ndata*dim && !MP.cancel) {
           inside = true;
           int math   = (int)fbuf[i];
           int color  = (int)fbuf[i+1];
           // The color is stored as a float, and a fraction is truncated by the int cast. The
           // warning is shown once per file because setFile resets the flag.
           if (showWarning && color != fbuf[i+1]) {
               showWarning = false;
               Shell.warning("LayerPoly: expecting integer color number, but got "+fbuf[i+1]);
           }
            int size  = (3 + math)*dim;
            
            int j = i+dim;
            if (MP.is2D) {
                // This is a 2D clip test on the bounding box. A polygon that lies entirely beyond
                // any canvas edge is skipped, and j moves past the min and max groups to the first
                // vertex.
                if  (fbuf[j] >= MP.rx2 || fbuf[j+1] >= MP.ry2 ||  
                     fbuf[j+dim] <= MP.rx1 || fbuf[j+dim+1] <= MP.ry1) {
                    inside = false;
                }
                j += 2*dim;  
            } else {
                boolean isWorldView = MP.view == 13 || MP.view == 9;
                if (isWorldView) {  
                    // for polygons in world views we need a little trick to avoid that the polygons do not show  
                    // because any vertex of the projected polygon is not inside the plot canvas 
                    // This trick uses a rectangle that is as big as the polygon
                    int num = MP.viewer.rwc2pix(fbuf,j,dim,2,MP.tpix);
                    // If neither bounding box corner projects onto the canvas, two corners are
                    // swapped and projected again. A polygon that straddles the canvas can still
                    // be drawn that way.
                    if (num == 0) {
                        if (dim == 2) {
                            ftmp[0] = fbuf[j]; ftmp[1] = fbuf[j+3];
                            ftmp[2] = fbuf[j+2]; ftmp[3] = fbuf[j+1];
                            num = MP.viewer.rwc2pix(ftmp,0,dim,2,MP.tpix); 
                        } else if (dim == 3) { 
                            ftmp[0] = fbuf[j]; ftmp[1] = fbuf[j+4]; ftmp[2] = fbuf[j+5];
                            ftmp[3] = fbuf[j+3]; ftmp[4] = fbuf[j+1]; ftmp[5] = fbuf[j+2];
                            num = MP.viewer.rwc2pix(ftmp,0,dim,2,MP.tpix); 
                        }
                    }
                    j += 2*dim;
                    if (num == 0) inside = false;
                } else {
                    j += 2*dim;
                }
            } 
            if (inside) {
                if (color == -998) {
                    // blank polygon, nothing drawn
                } else if (color == -999) {
                    // Color -999 advances i only past the header and box to the first vertex
                    // group. The following groups are then read as the next record's header.
                    i = j;
                    continue;
                } else {
                    if (color < 1) {
                        line.setColor(MColor.getSpecialXMidasColor(color));
                    } else {
                        // Color numbers above 0 wrap into 1..colors.length-1, so entry 0 is never
                        // chosen. For example, with 8 colors, color 9 maps to ((9-1)%7)+1 = 2.
                        color = ((color - 1) % (colors.length - 1)) + 1; 
                        line.setColor(colors[color]);
                    }
                    MP.drawLine(fbuf, j, dim, math, line);
                }
            }
            i += size;
        }
    }


    public Table getColorTable() {
        return ctab;
    }


    public void setColorTable(Table ctab) {
        // The color map is built from the table before the table is stored, so both stay
        // consistent.
        setColorMap(MColor.getColorMap(ctab));
        this.ctab = ctab;
     }

}
