/*
 * Builds a menu from an MPlot's layers, listing each layer followed by any sub-entries it reports,
 * and draws a sample line or colormap stripes beside each item. open stores the plot, fills the
 * entries array through updateEntries, then opens the menu and hands it the items; update repeats
 * the rebuild and refreshes after layers change. The menu passes 1-based item numbers, so every
 * callback subtracts one before indexing entries. select toggles an entry's layer and selectAlt
 * configures it, and both close the menu when mods is 3.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.StringUtil;

public final class GLegend extends GMenu {
  
  /**
   * Legend item for a whole layer; every value is read live from the layer, so it tracks later
   * layer changes without being rebuilt.
   */
  public static class Entry {
    private Layer layer;
    public Entry(Layer layer) {
      this.layer = layer;
    }
    public final Layer getLayer() {
      return layer;
    }
    public String getName() {
      return layer.getName();
    }
    public int getIndent() {
      return 0;
    }
    public Line getLine() {
      return layer.getLine();
    }
    public Color getColor() {
      return layer.getLine().getColor();
    }
    public Color[] getCMap() {
      return layer.colors;
    }
    public boolean isEnabled() {
      // Only bit 0 of the layer's enable word counts as enabled.
      return (layer.enable & 1) != 0;
    }
    @Override public String toString() {
      return getName();
    }
    public void toggle() {
      layer.toggle();
    }
    public void configure() {
      layer.configure();
    }
  }
  
  /**
   * Item nested under a layer with its own name, indent and optional line, color and colormap; a
   * null line or color falls back to the parent layer's.
   */
  public static class SubEntry extends Entry {
    private String name;
    private int indent;
    private Line line;
    private Color color;
    private Color[] cmap;
    private boolean enabled;
    public SubEntry(Layer layer, String name, int indent, Line line, Color color, Color[] cmap, boolean enabled) {
      super(layer);
      this.name = name;
      this.indent = indent;
      this.line = line;
      this.color = color;
      this.cmap = cmap;
      this.enabled = enabled;
    }
    @Override public String getName() {
      return name;
    }
    @Override public int getIndent() {
      return indent;
    }
    @Override public Line getLine() {
      return line != null ? line : super.getLine();
    }
    @Override public Color getColor() {
      return color != null ? color : super.getColor();
    }
    @Override public Color[] getCMap() {
      // Unlike line and color, a null colormap is returned as null, so refreshItemAlt draws a
      // single line.
      return cmap;
    }
    @Override public boolean isEnabled() {
      // Shown as on only when both its own flag and its parent layer are enabled.
      return enabled && super.isEnabled();
    }
  }
  
  private MPlot mplot;
  private Entry[] entries;
  private int nentries;
  private int altwidth = 20;
  private int altheight = 12;

  public final static String flagsList = GMenu.flagsList+",Symbol,ReOrder";
  public final static int SYMBOL = 1<<28;
  public final static int REORDER = 1<<29;

  GLegend(Object parent, String frame, MPlot mplot, int flags, MessageHandler msgHndl) {
    super("GLegend",parent,frame,2|0x400|flags,msgHndl);
    open(frame,mplot);
    addTo(parent);
  }

  @Override
  public void setCorner(String alignment) {
    // Null or empty alignment is ignored, and nothing is placed before a plot is attached.
    if (StringUtil.isNull(alignment)) return;
    if (mplot != null) setCorner(mplot,alignment);
  }

  public void open(String frame, MPlot mplot) {
    this.mplot = mplot;
    updateEntries();
    setAltSize(altwidth,altheight);
    open(frame);
    setItems(entries,nentries);
    resize(1);
  }

  /**
   * Flattens layers into entries in order; for example three layers where the second has two
   * sub-entries give L0, L1, S1a, S1b, L2 and nentries 5.
   */
  private void updateEntries() {
    int n = mplot.layers.getSize();
    if (entries == null || entries.length < n) {
      entries = new Entry[n];
    }
    nentries = 0;
    for (int i = 0; i < n; i++) {
      Layer layer = mplot.layers.get(i);
      Entry entry = layer.getLegendEntry();
      Entry[] subEntries = layer.getLegendSubEntries();
      int m = subEntries == null ? 1 : subEntries.length + 1;
      // Grows with 8 spare slots so later layers with sub-entries rarely force another copy.
      if (nentries + m > entries.length) {
        Entry[] entries1 = new Entry[nentries + m + 8];
        System.arraycopy(entries,0,entries1,0,nentries);
        entries = entries1;
      }
      entries[nentries++] = entry;
      if (subEntries != null) {
        System.arraycopy(subEntries,0,entries,nentries,subEntries.length);
        nentries += subEntries.length;
      }
    }
    // Clears slots past nentries so entries from an earlier, longer build are not left behind.
    for (int i = nentries; i < entries.length; i++) {
      entries[i] = null;
    }
  }

  @Override
  public void select(int ib, int mods) {
    if (mods == 3) close();
    else entries[ib-1].toggle();
  }

  @Override
  public void selectAlt(int ib, int mods) {
    if (mods == 3) close();
    else entries[ib-1].configure();
  }

  @Override
  boolean isToggled(int i) {
    return entries[i-1].isEnabled();
  }

  @Override
  int getIndent(int i) {
    return entries[i-1].getIndent();
  }

  @Override
  protected void refreshItemAlt(int i, MBox box) {
    Entry entry = entries[i-1];
    Color[] cmap = entry.getCMap();
    Line line = entry.getLine().copy();
    int x0 = box.x;
    int x1 = x0 + box.w;
    int x = (x0 + x1)/2;
    int y0 = box.y;
    int y = y0 + box.h/2;
    // Colormap index 0 is skipped, so a map needs at least three colors (two drawable) to be drawn
    // as stripes.
    if (cmap == null || cmap.length-1 <= 1) {
      drawLegendLine(x,y,x0,x1,line,entry.getColor(),g);
    }
    else {
      int n = cmap.length-1;
      double dy = 2;
      // Small maps use 2-pixel spacing centred in the box: box.h 12 and n 4 give h1 6, py 3,
      // stripes at y0+3, 5, 7, 9. Larger maps spread across the full height.
      if (n < box.h/2) {
        int h1 = box.h - 2*(n-1);
        int py = h1 / 2;
        y0 += py;
      }
      else {
        dy = (double)box.h / (n-1);
      }
      for (int j = 0; j < n; j++) {
        drawLegendLine(x,y0+(int)(j*dy),x0,x1,line,cmap[j+1],g);
      }
    }
    g.setColor(theme.cwfg);
  }

  protected void drawLegendLine(int cx, int y, int x0, int x1, Line line, Color color, Graphics g) {
    g.setColor(color);
    Symbol sym = line.getSymbol();
    int type = line.getTypeInt();
    // Type bit 0 draws a horizontal line across the box; bit 0x20 draws the line's symbol at the
    // centre when one exists.
    if ((type&1) != 0) {
      g.drawLine(x0,y,x1,y);
    }
    if ((type&0x20) != 0 && sym != null) {
      sym.draw(cx,y,g,3);
    }
  }

  @Override
  public String getLegend() {
    return "(LM=Toggle,MM=Configure,RM=Exit)";
  }

  void update() {
    updateEntries();
    setItems(entries,nentries);
    refresh();
  }

}
