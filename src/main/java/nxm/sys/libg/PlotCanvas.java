/*
 * Keeps an off-screen ARGB image the size of the MPlot panel and draws lines, points, circles and
 * ellipses onto it. Each shape is also recorded in a Table keyed by an upper-cased id, so the
 * image can be rebuilt. Public add methods convert time-based Y values through plot layer 1 and
 * draw through private overloads that map coordinates to pixels with MP.viewer.rwc2pix. They then
 * store the unconverted coordinates with updateObject and widen the pixel bounds that paint uses
 * as its clip. Moves and removals only edit the table and set needUpdate, so the next paint calls
 * update, which discards the image and replays every stored object.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

public class PlotCanvas {
  /**
   * The names here pair in order with the bit flags below (1, 2, 4, 8) that draw tests in its
   * line_mode argument.
   */
  public final static String optionsList = "Vertical,Horizontal,YAsTime,Connect";
  /** @deprecated Please use {@link #optionsList} */
  @Deprecated public final static String OPTIONS = optionsList;
    
  // Line mode options for draw
  public static final int VERTICAL = 0x1;
  public static final int HORIZONTAL = 0x2;
  public static final int YASTIME = 0x4;
  public static final int CONNECT = 0x8;
  
  /**
   * Overlay image. It is null until setup finds a panel, or after clear/undraw; every add method
   * recreates it on demand at the panel's current size.
   */
  private BufferedImage canvas;
  private MPlot MP;
  private Color color;
  /**
   * Stored shapes: id -> {TYPE, ID, DATA, COLOR}. DATA always holds X1,Y1,X2,Y2; points, circles
   * and ellipses repeat X1,Y1 as X2,Y2, so coordinate lookups work the same for all types.
   */
  private Table objs;
  /**
   * Counter shared by draw's generated ids and updateObject's default ids.
   */
  private int objID;
  /**
   * Pixel extent drawn so far as {xmin, xmax, ymin, ymax}; it starts at zeros and is zeroed again
   * by undraw.
   */
  private int[] bounds;
  private int pointSize;
  private Symbol pointSymbol;
  /**
   * Set when the table changed without redrawing; paint checks it and replays the table first.
   */
  private boolean needUpdate;

  public PlotCanvas(MPlot MP){
    super();
    this.MP = MP;
    setup();
    init();
  }

  private void init(){
    objs = new Table();
    color = Color.white;
    objID = 0;
    bounds = new int[]{0, 0, 0, 0};
    pointSize = 5;
    pointSymbol = Symbol.getSymbol("CROSS", pointSize);
  }
  
  /**
   * Does nothing while MP or its panel is missing, leaving canvas null so later add calls try
   * again.
   */
  private void setup(){
    if(MP != null && MP.panel != null){
      canvas = new BufferedImage(MP.panel.getWidth(), MP.panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
      needUpdate = false;
    }
  }

  public void setColor(java.awt.Color color){
    if(color != null) this.color = color;
  }

  /**
   * Changes only the stored color; the image keeps the old color until update replays the object.
   */
  public void setObjColor(String id, java.awt.Color color){
    if(id == null || color == null) return;
    Table obj = objs.getTable(id);
    obj.remove("COLOR");
    obj.put("COLOR", color);
  }

  
  public void setColor(String color){
    setColor(MColor.getColor(color));
  }
  
  public void setObjColor(String id, String color){
    setObjColor(id, MColor.getColor(color));
  }
  
  public java.awt.Color getColor(){
    return color;
  }
  
  public java.awt.Color getObjColor(String id){
    return (java.awt.Color)objs.getTable(id).get("COLOR");
  }
  
  // Returns the id of the object with exactly the given coordinates, or null if none.
  public String getObjectId(double x1, double y1, double x2, double y2){
    String ids[] = objs.getKeys();
    String id = null;
    Table obj = null;
    for (String ids1 : ids) {
        obj = objs.getTable(ids1);
        if (obj != null) {
            Table data = obj.getTable("DATA");
            if(data != null && data.getD("X1") == x1 && data.getD("X2") == x2 &&
                data.getD("Y1") == y1 && data.getD("Y2") == y2 ){
                id = obj.getS("ID");
                break;
            }
        }
    }
    return id;
  }
  
  /**
   * Type defaults to LINE, and the color falls back to the canvas color when the table has none;
   * addObject then draws and records the shape.
   */
  public void addToCanvas(Table obj){
    if(obj == null) return;
    if(canvas == null) setup();
    String type = obj.getS("TYPE", "LINE");
    type = type.toUpperCase();
    String id = obj.getS("ID");
    Table data = obj.getTable("DATA");
    addObject(id, type, MColor.getColor(obj.get("COLOR", color)), data);
  }
  
  private void addObject(String id, String type, Color color, Table info){
    if(type == null || info == null) return;
    if(color == null) color = this.color;
    // POINT and LINE must match exactly, while any type starting with CIRC or ELL is accepted;
    // other types are skipped without a warning.
    if(type.equals("LINE"))
      addLine(id, info.getD("X1"), info.getD("Y1"), info.getD("X2"), info.getD("Y2"), info.getState("ISTIME"), color);
    else if(type.equals("POINT"))
      addPoint(id, info.getD("X1"), info.getD("Y1"), info.getState("ISTIME"), color);
    else if(type.startsWith("CIRC"))
      addCircle(id, info.getD("X1"), info.getD("Y1"), info.getD("RADIUS"), info.getL("NPTS"), info.getState("ISTIME"), color);
    else if(type.startsWith("ELL"))
      addEllipse(id, info.getD("X1"), info.getD("Y1"), info.getD("ALT"), info.getD("SEMIMAJOR"), info.getD("SEMIMINOR"), info.getD("TILT"), info.getL("DIV"), info.getState("ISTIME"), color);
  }
  
  public void addLine(String id, double x1, double y1, double x2, double y2, boolean istime, Object color){
    if(canvas == null) {setup();}
    java.awt.Color c = MColor.getColor(color);
    if (c == null) c = this.color;
    double y1p = y1;
    double y2p = y2;
    // With istime set, Y values are times and layer 1 turns them into plot positions. Only the
    // drawn copy is converted; the table keeps the times plus ISTIME so a replay converts them
    // again.
    if(istime){
      Layer L2 = MP.getLayers().get(1);
      y1p = L2.getPosAtTime(y1);
      y2p = L2.getPosAtTime(y2);
    }
    addLine(id, x1, y1p, x2, y2p, c);
    // An existing entry with the same id is replaced, so replaying a stored object does not
    // duplicate it.
    updateObject("LINE", id, new Table("{X1="+x1+",Y1="+y1+",X2="+x2+",Y2="+y2+",ISTIME="+istime+"}"), c);
  }
    
  private void addLine(String id, double x1, double y1, double x2, double y2, java.awt.Color color){
    if(canvas == null) {setup();}
    Graphics canvasG = canvas.createGraphics();
    
    // Get the line coordinates in pixels (2 = lat/lon in map view, 1 = real world otherwise)
    double coords[] = new double[]{x1, y1, x2, y2};
    int coord_type = 1;
    if (MP.isMapView()) coord_type = 2;
    // Map view converts as lat/lon (type 2), other views as real-world units (type 1); the two
    // converted endpoints are read back from pcoords.x/y at index 0 and 1.
    Pix pcoords = new Pix(4, coord_type);
    MP.viewer.rwc2pix(coords, 0, 2, 2, pcoords);
    
    // Determine min and max of x1 and x2
    int xa = Math.min(pcoords.x[0], pcoords.x[1]);
    int xb = Math.max(pcoords.x[1], pcoords.x[0]);
    
    // Determine min and max of y1 and y2
    int ya = Math.min(pcoords.y[0], pcoords.y[1]);
    int yb = Math.max(pcoords.y[1], pcoords.y[0]);
    
    // Update the object bounds
    updateBounds(xa, ya, xb, yb);
    // Drawing uses a copy of layer 1's line style, so changes made while drawing stay out of the
    // layer.
    Line line = MP.getLayers().get(1).line;
    line = line.copy();
    canvasG.setColor(color);
    if (MP.isMapView()){
      // Draw the line on the canvas in lat/lon coordinates.
      MP.drawLine(coords, 0, 2, 2, line, 2, canvasG);
    }else{
      canvasG.drawLine(pcoords.x[0], pcoords.y[0], pcoords.x[1], pcoords.y[1]);
    }
    // The Graphics comes from this call's createGraphics, so this reset affects only that context.
    canvasG.setColor(this.color);
  }
  
  public void addCircle(String id, double x1, double y1, double radius, int div, boolean istime, Object color){
    if(canvas == null) {setup();}
    java.awt.Color c = MColor.getColor(color);;
    if (c == null) c = this.color;
    // Make sure we have a valid number of points for the circle.
    if (div == -1) div = 90;
    double y = y1;
    if(istime){
      Layer L2 = MP.getLayers().get(1);
      y = L2.getPosAtTime(y1);
    }
    addCircle(x1, y, radius, div, c);
    updateObject("CIRC", id, new Table("{X1="+x1+",Y1="+y1+",X2="+x1+",Y2="+y1+",ISTIME="+istime+",RADIUS="+radius+",NPTS="+div+"}"), c);
  }
  
  private void addCircle(double x1, double y1, double radius, int div, java.awt.Color color){
    if(canvas == null) {setup();}
    Graphics canvasG = canvas.createGraphics();
    if(color == null) color = this.color;
    canvasG.setColor(color);
    Line line = MP.getLayers().get(1).line;
    line = line.copy();
    if(MP.isMapView()){
      // Draw the circle on the canvas in lat/lon coordinates.
      MP.drawCircleLonLat(x1, y1, radius, div, line, canvasG);
      
      // Update the object bounds
      double coords[] = {x1-radius, y1+radius, x1+radius, y1-radius};
      Pix pcoords = new Pix(4, 2);
      MP.viewer.rwc2pix(coords, 0, 2, 2, pcoords);
      updateBounds(pcoords.x[0], pcoords.y[0], pcoords.x[1], pcoords.y[1]);
    }else{
      double p1coords[] = {x1, y1, x1, y1+radius};
      Pix pcoords = new Pix(4, 1);
      MP.viewer.rwc2pix(p1coords, 0, 2, 2, pcoords);
      // The pixel radius comes from the vertical distance between the center and the point radius
      // units above it. Example: center maps to y=80 and the top point to y=60, so dp=20 and the
      // oval is drawn at (x-20, 60) with size 40x40.
      int dp = Math.abs(pcoords.y[1]-pcoords.y[0]); //NOTE: for some reason this is not the same for x (offsets the circle)
      canvasG.drawOval(pcoords.x[0]-dp, pcoords.y[0]-dp, 2*dp, 2*dp);
      
      // Update the object bounds
      updateBounds(pcoords.x[0]+dp, pcoords.y[0]+dp, pcoords.x[1]-dp, pcoords.y[1]-dp);
    }
    canvasG.setColor(this.color);
  }
  
  public void addEllipse(String id, double x1, double y1, double Alt, double majaxis, double minaxis, double tilt, int div, boolean istime, Object color){
    if(canvas == null) {setup();}
    java.awt.Color c = MColor.getColor(color);;
    if (c == null) c = this.color;
    double y = y1;
    if(istime){
      Layer L2 = MP.getLayers().get(1);
      y = L2.getPosAtTime(y1);
    }
    // DIV is passed and stored unchanged; unlike the circle, -1 is not resolved here.
    addEllipse(x1, y, Alt, majaxis, minaxis, tilt, div, c);
    updateObject("ELLIPSE", id, new Table("{X1="+x1+ ",Y1="+y1+",X2="+x1+",Y2="+y1+",ALT="+Alt+",TILT="+tilt+",ISTIME="+istime+
    ",DIV="+div+",SEMIMAJOR="+majaxis+",SEMIMINOR="+minaxis+"}"), c);  
  }

  private void addEllipse(double x1, double y1, double Alt, double majaxis, double minaxis, double tilt, int div, java.awt.Color color){
    if(canvas == null) {setup();}
    Graphics2D canvasG = canvas.createGraphics();
    if(color == null) color = this.color;
    canvasG.setColor(color);
    Line line = MP.getLayers().get(1).line;
    line = line.copy();
    // Applies the copied line style (such as stroke) to this context before any drawing.
    line.updateGraphics(canvasG);
    
    if(MP.isMapView()){
      // Draw the ellipse on the map view canvas
      MP.drawEllipseOnMap(x1, y1, Alt, majaxis, minaxis, tilt, div, line, canvasG);

      // Update the object bounds
      double radius = Math.max(majaxis, minaxis)/111000;  // convert radius to degrees
      // A square of the larger semi-axis around the center covers the ellipse at any tilt.
      double coords[] = {x1-radius, y1-radius, x1+radius, y1+radius};
      Pix pcoords = new Pix(4, 2);
      MP.viewer.rwc2pix(coords, 0, 2, 2, pcoords);
      updateBounds(pcoords.x[0], pcoords.y[0], pcoords.x[1], pcoords.y[1]);
    }else{
      // Draw the ellipse on the canvas in real world coordinates
      double tilt2 = 360 - (90-tilt); //rotate tilt clockwise
      double p1coords[] = {x1-majaxis, y1-minaxis, x1+majaxis, y1+minaxis, x1, y1};
      Pix pcoords = new Pix(4, 1);
      // Three pairs are converted: the two box corners and the center, read back at indices 0, 1
      // and 2.
      MP.viewer.rwc2pix(p1coords, 0, 2, 3, pcoords);
      
      // Get the upper left corner of the ellipse and center of rotation
      int px=Math.min(pcoords.x[0], pcoords.x[1]);
      int py=Math.min(pcoords.y[0], pcoords.y[1]);
      int pw=Math.abs(pcoords.x[1]-pcoords.x[0]);
      int ph=Math.abs(pcoords.y[1]-pcoords.y[0]);
      int ca=pcoords.x[2];  //central axis of rotation
      int cb=pcoords.y[2];
      Ellipse2D.Double e1 = new Ellipse2D.Double(px,py,pw,ph);
      
      // Rotate the graphics canvas by the tilt angle, not forgetting
      // to translate tilt from lat/lon to graphics coordinates.
      canvasG.rotate(Math.toRadians(tilt2), ca, cb);
      canvasG.draw(e1);

      // Update the object bounds
      int p = Math.max(pw, ph)/2;
      updateBounds(ca-p, cb-p, ca+p, cb+p);
    }
    canvasG.setColor(this.color);
  }

  public void addPoint(String id, double x1, double y1, boolean istime, Object color){
    if(canvas == null) {setup();}
    java.awt.Color c = MColor.getColor(color);;
    if (c == null) c = this.color;;
    // Layer 1 is looked up even when istime is false, so the plot must have at least two layers
    // for any point to be added.
    Layer L2 = MP.getLayers().get(1);
    double y = y1;
    if(istime) y = L2.getPosAtTime(y1);
    addPoint(id, x1, y, c);
    updateObject("POINT", id, new Table("{X1="+x1+",Y1="+y1+",X2="+x1+",Y2="+y1+",ISTIME="+istime+"}"), c);
  }

  private void addPoint(String id, double x, double y, java.awt.Color color){
    if(canvas == null) {setup();}
    Graphics canvasG = canvas.createGraphics();
    
    // Get the point coordinates in pixels (2 = lat/lon in map view, 1 = real world otherwise)
    double coords[] = new double[]{x, y};
    int coord_type = 1;
    if (MP.isMapView()) coord_type = 2;
    Pix pcoords = new Pix(2, coord_type);
    MP.viewer.rwc2pix(coords, 0, 2, 1, pcoords);
    
    // Use the pixel coordinates instead of the random real world coordinates.
    int xp = pcoords.x[0];
    int yp = pcoords.y[0];
    // A point is a zero-size box in the bounds; the symbol's own size is not added.
    updateBounds(xp, yp, xp, yp);
    canvasG.setColor(color);
    // Uses the symbol current at draw time; setPointSymbol affects later draws and replays.
    Symbol symbol = getPointSymbol();
    symbol.draw(xp, yp, canvasG);
    canvasG.setColor(this.color);
  }
  
  /**
   * Example: (10,40,5,20) becomes xa=5, xb=10, ya=20, yb=40 before being compared against bounds.
   */
  private void updateBounds(int xa1, int ya1, int xb1, int yb1){
    // Swap around to ensure xa < xb and ya < yb.
    int xa = xa1;
    int ya = ya1;
    int xb = xb1;
    int yb = yb1;
    if(xa > xb){
      xa = xb1;
      xb = xa1;
    }
    if(ya > yb){
      ya = yb1;
      yb = ya1;
    }
    
    // Update the overall bounds array
    if(xa < bounds[0])
      bounds[0] = xa;
    else if(xb > bounds[1])
      bounds[1] = xb;
    if(ya < bounds[2])
      bounds[2] = ya;
    else if(yb > bounds[3])
      bounds[3] = yb;
  }
  
  /**
   * Synchronized so a replay triggered by needUpdate cannot run alongside another paint on this
   * canvas.
   */
  public synchronized void paint(){
    if(MP.panel == null || canvas == null) return;
    // Bit 4 of MP.holdRefresh suspends overlay painting.
    if( (MP.holdRefresh & 4) != 0) return;
    
    // Update the canvas if needed
    if(needUpdate) update();
    
    //  Get the canvas graphics context.
    Graphics canvasG;
    canvasG = MP.panel.getGraphics();

    // Set the clip area for the canvas to the part that has been drawn on (object bounds)
    int x = Math.max(bounds[0], MP.ix1);
    int y = Math.max(bounds[2], MP.iy1);  // Is this still necessary?  Seems like the bounds should never exceed these values.
    int width = Math.min(bounds[1] - bounds[0], MP.ix21);
    int height = Math.min(bounds[3] - bounds[2], MP.iy21);
    canvasG.setClip(x, y, width, height);

    //  Draw the canvas image on top of the plot.
    canvasG.drawImage(canvas, 0, 0, MP);
  }
  
  public void needUpdate(){
    needUpdate = true;
  }
  
  /**
   * undraw drops the image, and each replayed add recreates it through setup. The key array is
   * fetched before replay, and re-recording an object reuses its own id.
   */
  public void update(){
    undraw();
    
    String[] ids = objs.getKeys();
    Table obj = null;
    Table data = null;
    for (String id1 : ids) {
        obj = objs.getTable(id1);
        // Entries whose table prints as "{}" are skipped as empty.
        if (obj != null && !(obj.toString()).equals("{}")) {
            String id = id1;
            String type = obj.getS("TYPE", "LINE");
            type = type.toUpperCase();
            data = obj.getTable("DATA");
            addObject(id, type, MColor.getColor(obj.get("COLOR", color)), data);
        }
    }
    needUpdate = false;
  }
  
  /**
   * Only the image is dropped; stored objects and bounds are kept, and the next add builds a new
   * image at the panel's current size.
   */
  public void clear(){
    canvas = null;
  }
  
  public void undraw(){
    if(canvas == null) return;
    clear();
    // Bounds are zeroed only after this clip rectangle is taken from them; the panel repaint then
    // clears the old overlay.
    MP.panel.getGraphics().setClip(bounds[0], bounds[2], bounds[1]-bounds[0], bounds[3]-bounds[2]);
    MP.panel.repaint();
    // Reset drawing bounds.
    for(int i=0; i<4; i++){
      bounds[i] = 0;
    }
  }
  
  public void draw(double[] xy, int plot_type, int offset, int npts, String id, int line_mode, Object color){
    Color c = MColor.getColor(color);
    if (c == null) c = this.color;
    boolean istime = (line_mode & YASTIME) != 0;
    // Values per item: 2 for points (x,y), 4 for segments (x1,y1,x2,y2), and 1 for vertical or
    // horizontal lines. With npts == -1 the count comes from the array: a 10-value array at offset
    // 2 with plot_type 4 gives (10-2)/4 = 2 segments.
    int per = (plot_type == 1) ? 2 : (plot_type == 4) ? 4 : 1;
    if(npts == -1) npts = (xy.length - offset)/per;
    // plot_type: 1 = points, 2 = vertical/horizontal lines, 4 = line segments
    if(plot_type == 1){
      for(int j=offset; j<offset+npts*2; j+=2){
        // Generated ids are the given id plus "_" plus the shared counter, so repeated calls keep
        // producing new ids.
        addPoint(id+"_"+(objID++), xy[j], xy[j+1], istime, c);
      }
    }else if(plot_type == 2 || plot_type == 4){
      if(plot_type == 2){
        if((line_mode & VERTICAL) != 0){
          for(int j=offset; j<offset+npts; j++){
            // Each value becomes a full-height line from MP.ry1 to MP.ry2; the branch below makes
            // full-width lines from MP.rx1 to MP.rx2 instead.
            addLine(id+"_"+(objID++), xy[j], MP.ry1, xy[j], MP.ry2, istime, c);
          }
        }else{
          for(int j=offset; j<offset+npts; j++){
            addLine(id+"_"+(objID++), MP.rx1, xy[j], MP.rx2, xy[j], istime, c);
          }
        }
      }else{
        // With CONNECT, an extra line joins each segment's end (x2,y2) to the next segment's
        // start; the j+4 test stops this after the last segment.
        for(int j=offset; j<offset+npts*4; j+=4){
          addLine(id+"_"+(objID++), xy[j], xy[j+1], xy[j+2], xy[j+3], istime, c);
          // Connect the lines. Lines are added in the order of vertical, horizontal, vertical, horizontal, ...
          if((CONNECT & line_mode) != 0 && j+4 < offset+npts*4) addLine(id+"_"+(objID++), xy[j+2], xy[j+3], xy[j+4], xy[j+5], istime, c);
        }
      }
    }
  }
  
  /** Move an existing object.
  * If repaint is true, the canvas is painted immediately.
  * If repaint is false, the move takes effect on the next paint.
  */
  public boolean moveObject(String id, double newX1, double newY1, double newX2, double newY2, boolean repaint){
    boolean success = false;
    // Ids are stored upper-cased, so the id given here must already be in that form to be found.
    if(objs == null || id == null) return success;
    Table obj = objs.getTable(id);
    if(obj == null) return success;
    Table data = obj.getTable("DATA");
    if(data == null) return success;
    // Only X1..Y2 are replaced; for circles and ellipses X1,Y1 is the center used on replay, and
    // other DATA fields stay as they were.
    data.remove("X1");
    data.remove("X2");
    data.remove("Y1");
    data.remove("Y2");
    data.put("X1", newX1);
    data.put("X2", newX2);
    data.put("Y1", newY1);
    data.put("Y2", newY2);
    success = true;
    needUpdate = true;
    // Without repaint the change waits for the next paint, which replays the table because
    // needUpdate is now set.
    if(repaint) this.paint();
    return success;
  }
  
  /**
   * Finds the object by exact match on all four stored coordinates, then moves the first match by
   * its ID.
   */
  public boolean moveObject(double x1, double y1, double x2, double y2, double newX1, double newY1, double newX2, double newY2, boolean repaint){
    String ids[] = objs.getKeys();
    Table obj = null;
    
    //Get the canvas object from the objects table with the given coords. Return if none found.
    for (String ids1 : ids) {
        obj = objs.getTable(ids1);
        if (obj != null) {
            Table data = obj.getTable("DATA");
            if (data != null && data.getD("X1") == x1 && data.getD("X2") == x2 && data.getD("Y1") == y1 && data.getD("Y2") == y2) {
                return moveObject(obj.getS("ID"), newX1, newY1, newX2, newY2, repaint);
            }
        }
    }
    return false;
  }
  
  /**
   * Lookup uses the id as given, while stored ids are upper-cased. needUpdate is set even when the
   * id is missing and only the warning is issued.
   */
  public void removeObject(String id1){
    if(objs == null) return;
    String id = id1;
    if(objs.containsKey(id))
      objs.remove(id);
    else
      Shell.warning("Could not remove Canvas object. Id ["+id+"] does not exist.");
    needUpdate = true;
  }
  
  public boolean removePoint(double x,double y){
    return removeObj("POINT", x,y,x,y);
  }
  
  public boolean removeLine(double x1,double y1,double x2,double y2){
    return removeObj("LINE", x1,y1,x2,y2);
  }
  
  public boolean removeCircle(double x, double y){
    return removeObj("CIRC", x,y,x,y);
  }
  
  public boolean removeEllipse(double x, double y){
    return removeObj("ELLIPSE", x,y,x,y);
  }
  
  /**
   * Every entry with a matching type and exact coordinates is removed, not just the first. The
   * type names match what the add methods store (POINT, LINE, CIRC, ELLIPSE).
   */
  private boolean removeObj(String type, double x1,double y1,double x2,double y2){
    boolean success = false;
    if(objs != null){
      String[] ids = objs.getKeys();
          Table obj = null;
      for (String id : ids) {
              obj = objs.getTable(id);
              if(obj != null && obj.getS("TYPE").equals(type)){
            Table data = obj.getTable("DATA");
            if(data != null && x1 == data.getD("X1") && x2 == data.getD("X2") && 
                  y1 == data.getD("Y1") && y2 == data.getD("Y2")){
              removeObject(id);
              success = true;
            }
          }
      }
    }
    if(!success) Shell.warning("Could not remove Canvas object. Object with coords "+x1+","+y1+" "+x2+","+y2+" does not exist.");
    else needUpdate = true;
    return success;
  }
  
  private void updateObject(String type1, String id1, Table info, Color color){
    if(objs == null) objs = new Table();
    String type = type1;
    if (type == null || type.equals("")) type = "LINE";
    type = type.toUpperCase();
    String id = id1;
    // A missing or empty id becomes type plus a pre-incremented counter, such as LINE_3; all ids
    // are then upper-cased.
    if (id == null || id.equals("")) id = type+"_"+(++objID);
    id = id.toUpperCase();
    Table obj = new Table();
    obj.put("TYPE", type);
    obj.put("ID", id);
    obj.put("DATA", info);
    obj.put("COLOR", color);
    objs.remove(id);
    objs.put(id, obj);
  }
  
  public Table getObjects(){
    return objs;
  }
  
  public void setPointSize(int s){
    // Only later setPointSymbol(String) calls use the new size; the current symbol keeps the size
    // it was built with.
    if(s > -1)pointSize = s;
  }
  
  public int getPointSize(){
    return pointSize;
  }
  
  public void setPointSymbol(String type){
    // The name is accepted when it appears anywhere in the lower-cased list, so a fragment such as
    // "tri" also passes to Symbol.get.
    if("Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None".toLowerCase().indexOf(type.toLowerCase()) >= 0){
      setPointSymbol(Symbol.get(type, getPointSize()));
    }else{
      Shell.warning("Unknown symbol type: ["+type+"]. Symbol must be in Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None");
    }
  }
  
  public void setPointSymbol(Symbol s){
    this.pointSymbol = s;
  }
  
  public Symbol getPointSymbol(){
    return pointSymbol;
  }

}
