/*
 * Keeps a scatter spec of exactly two column names in the form "|X|Y|", resolves those names to
 * record columns whenever record data is refreshed, and uses the resolved X and Y indices both to
 * compute the plot range and to draw the points. Because findRange and draw index recData with X
 * and Y, updateRecData must have run first.
 */
package nxm.sys.libg;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

/**  
 * Layer for rendering 2D scatter plots in an area of a plot.
 * 
 * @see nxm.sys.prim.plot
 * @see nxm.sys.libg.Layer
 * @see nxm.sys.libg.LayerMulti
 */
public class LayerScatter extends LayerMulti {

    /**
     * Indices into recData of the X and Y columns; -1 until updateRecData resolves them.
     */
    protected int X=-1;
    protected int Y=-1;
   
    public LayerScatter() {
        super("Scatter");
        setTraces("|X|Y|");
        line.setColor(MColor.getColorByIndex(1));
    }
    
    
    /**
     * Rebuilds the whole spec from the current Y name so that setTraces validates it; the axis
     * label is set only once a plot is attached.
     */
    public void setX(String X) {
        setTraces("|"+X+"|"+getY()+"|");
        if (MP != null) {
            MP.setXAxisLabel(X);
        }
    }

    public void setY(String Y) {
        setTraces("|"+getX()+"|"+Y+"|");
        if (MP != null) {
            MP.setYAxisLabel(Y);
        }
    }

    /**
     * Returns the text between the first two pipes, e.g. "|LAT|LON|" gives indexOf('|',1)=4 and
     * substring(1,4)="LAT".
     */
    public String getX() {
        String line = getTraces();
        int i = line.indexOf('|',1);
        return line.substring(1,i);
    }

    public String getY() {
        String line = getTraces();
        int i = line.indexOf('|',1);
        return line.substring(i+1,line.length()-1);
    }
   
    /**
     * Null or "*" resets to "|X|Y|"; otherwise exactly one inner pipe is required. For example,
     * "A|B" becomes "|A|B|" with i1=i2=2 and is accepted, while "|A|B|C|" gives i1=2 and i2=4 and
     * throws.
     */
    public void setTraces(String traces) {
        if (traces == null || traces.equals("*")) {
            super.setTraces("|X|Y|");
            return;
        }
        if (!traces.startsWith("|")) traces = "|"+traces;
        if (!traces.endsWith("|"))  traces = traces+"|";
        int i1 = traces.indexOf('|',1);
        int i2 = traces.lastIndexOf('|', traces.length()-2);
        if (i1 < 0 || i1 != i2) {
            throw new MidasException("Illegal column/trace specification for scatter plot '"+traces+"'. Expected form of '|X|Y|'");
        }
        super.setTraces(traces);
    }
  
    /**
     * Hidden columns are nulled and shown ones sized to nrows. The first column whose name matches
     * wins; a missing name falls back to the other index, or to column 0 with a fresh zeroed array
     * when both are missing.
     */
    protected void updateRecData(double[][] a, int nrows) {
        String x = getX();
        String y = getY();
        X = -1;
        Y = -1;
        for (int i=0; i < a.length; i++) {
            if (!show(i)) {
                a[i] = null;
            } else if (a[i] == null) {
                a[i] = new double[nrows];
            } else if (a[i].length != nrows) {
                a[i] = new double[nrows];
            }
            if (X < 0 && x.equals(recNames[i])) X = i;
            if (Y < 0 && y.equals(recNames[i])) Y = i;
        }
        if (X<0 && Y<0) {
            Shell.warning("Could not find column X='"+x+"' or Y='"+y+"'");
            X = Y = 0;
            a[0]=new double[nrows];
        } else if (X<0) {
            Shell.warning("Could not find column X='"+x+"'");
            X = Y;
        } else if (Y<0) {
            Shell.warning("Could not find column Y='"+y+"'");
            Y = X;
        }
    }
    
    public void findRange(){
        super.findRange();  
        // In realtime mode with more than size points, only the first size rows count.
        int stop = (ndata > size && realtime)? size : ndata;
        // No rows gives a unit box; one row gives a box one wide centred on the point, e.g. x=3
        // spans 2.5 to 3.5.
        if (stop < 1) {
            x1 = 0.0; x2 = 1.0;
            y1 = 0.0; y2 = 1.0;
        } else if (stop == 1) {
            x1 = recData[X][0]-0.5; x2 = recData[X][0]+0.5;
            y1 = recData[Y][0]-0.5; y2 = recData[Y][0]+0.5;
        } else {
            x1 = recData[X][0]; x2 = recData[X][0];
            y1 = recData[Y][0]; y2 = recData[Y][0];
            for (int i=1; i < stop; i++){
                x1 = Math.min(x1, recData[X][i]);
                x2 = Math.max(x2, recData[X][i]);
                y1 = Math.min(y1, recData[Y][i]);
                y2 = Math.max(y2, recData[Y][i]);
            }
        }
        z1 = 0.0; z2 = 1.0;
        a1 = y1; a2 = y2;
    }


    public void draw(int frame){
       if (!lock()) return;
       try {
          clearNeedRefresh();  
          isReset = false;
          Line line = this.line.copy();
          int stop = (ndata > size && realtime)? size : ndata;

          int start = 0;
          int len = stop;
          // A positive size makes frame decide whether anything is drawn at all.
          if (size > 0) {
              len = frame;
          }
          len -= start;
          if (len <= 0) return; // nothing drawn
          // Interleaves x,y pairs so that drawLine reads them with a stride of 2.
          double[] xy = new double[stop*2];
          for (int i=start, p=0; i < stop; i++, p+=2) {
              xy[p  ] = recData[X][i];
              xy[p+1] = recData[Y][i];
          }
      
          MP.drawLine(xy, 0, 2, stop, line);
          frameDrawn = true;
       } finally {
           unlock();
       }
    }
}
