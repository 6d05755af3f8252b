package nxm.sys.libg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Util;

/**
 * For drawing symbols at various locations and angles. Some special symbols
 * like scroll ends, or check boxes are also available.
 * <p>
 * Symbols are drawn by calling {@linkplain #draw(int, int, Graphics)} to draw at a given location.
 * Symbol angles should be indicated using {@code setAngle} and {@code getAngle} methods, rather
 * than using {@link Graphics2D#rotate(double) Graphics2D.rotate(...)}.  Any size parameter that
 * is passed to a symbol for drawing, does not compensate for line widths that can be set using
 * {@link Graphics2D#setStroke(java.awt.Stroke)} (using line widths greater than 1 pixel can make
 * the symbols appear irregular in appearance). Symbols will also draw using the current color of the
 * {@link Graphics} object that they are passed.
 */
public class Symbol implements Icon {
   /** The default symbol size (=6) */
   public static final int DEFAULT_SIZE = 6;
   /** All the symbols available: "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None" */
   public final static String symbolList = "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None";

   protected int r = 3;
   protected boolean isFilled = false;
   protected float heading = 0;

   /** Draws the symbol at the given x,y coordinates using the given {@link Graphics} object */
   public final void draw(int x, int y, Graphics g) {
      // A heading of exactly 0 draws straight on the caller's Graphics and skips the copy. Circle
      // and Dot override getHeading to return 0, so they always take this path.
      float h = getHeading();
      if (h == 0)
         this.draw(x, y, g, this.r);
      else {
         double angle = h * 0.01745329251994329509; // degrees to radians
         // Rotation is applied to a copy, so the caller's transform is left unchanged. Only the
         // copy is disposed.
         Graphics2D g2 = (Graphics2D) g.create();
         // The rotation pivots on (x,y), so the symbol turns in place. On screen, where y points
         // down, a positive angle turns clockwise, which matches the clockwise heading.
         g2.rotate(angle, x, y);
         this.draw(x, y, g2, this.r);
         g2.dispose();
      }
   }

   protected void draw(int x, int y, Graphics g, int radius) {
      g.drawLine(x - radius, y - radius, x + radius, y + radius);
      g.drawLine(x - radius, y + radius, x + radius, y - radius);
   }

   /**
    * Draw as an icon on a graphics object. This is very similar to
    * {@link #draw(int, int, Graphics)}, except that the size is taken from the
    * font height of the graphics object. An Ascii symbol of more than one
    * character draws as an italic 'S' for icon appearance.
    */
   @Deprecated
   public final void drawIcon(int x, int y, Graphics g) {
      this.draw(x, y, g, g.getFontMetrics().getHeight());
   }

   @Deprecated
   public void drawIcon(int x, int y, Graphics g, int size) {
      this.draw(x, y, g, size);
   }

   @Deprecated
   public final void draw(int[] x, int[] y, int num, Graphics g) {
      for (int i = 0; i < num; i++) {
         // num must not exceed the length of either array.
         this.draw(x[i], y[i], g);
      }
   }

   /**
    * For drawing a symbol into an {@link Image} instance.
    */
   public BufferedImage getImage(int width, int height) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.createGraphics();
      Graphics2D g = (Graphics2D)image.getGraphics();
      this.draw(width/2, height/2, g);
      return image;
   }

   /** Gets the range that this symbol ranges around a fixed point */
   public int getSize() {
      return this.r * 2;
   }

   public void setSize(int width) {
      // Integer halving means odd widths round down: setSize(7) gives r=3, and getSize then
      // returns 6.
      this.r = width / 2;
   }

   public boolean isFilled() {
      return this.isFilled;
   }

   public void setFilled(boolean isFilled) {
      this.isFilled = isFilled;
   }

   /**
    * Gets the angle, which is counter clockwise and in radians. The heading
    * is clockwise and in degrees.
    */
   public final float getAngle() {
      // Converts through degrees, so a heading of 90 gives 270 degrees, or about 4.712 radians.
      return this.getAngleDeg() * 0.017453292f;// = Math.PI / 180, = 0.017453292519943295
   }

   /**
    * Sets the angle, which is counter clockwise and in radians. The heading
    * is clockwise and in degrees.
    */
   public final void setAngle(float angle) {
      // Radians are converted to degrees first, so the heading keeps its 0 to 360 range through
      // setHeading.
      this.setAngleDeg(angle * 57.29577951308232f); // = 180 / Math.PI
   }

   public final void setAngleDeg(float angle) {
      // Angles run counter clockwise and headings run clockwise, so each is 360 minus the other.
      // An angle of 90 degrees is stored as a heading of 270.
      this.setHeading(360f - angle);
   }

   public final float getAngleDeg() {
      // A heading of 0 reports 360 here, not 0, because no wrap is applied on the way out.
      return 360f - this.getHeading();
   }

   public void setHeading(float angle) {
      // Headings of 360 or more wrap, so 725 becomes 5. Together with the next line, the stored
      // heading is kept at 0 or above.
      if (angle >= 360f) angle = angle % 360f;
      // Negative headings wrap into range by subtracting the remainder from 360, so -90 becomes
      // 270 and -450 becomes 270.
      if (angle < 0) angle = 360f - (-angle) % 360f;
      this.heading = angle;
   }

   public float getHeading() {
      return this.heading;
   }

   /**
    * Gets the name of this symbol. For {@link Ascii} symbols names can consist
    * of several letters. For a list of common symbol names see {@link #symbolList}.
    */
   public String getName() {
      return Util.getClassName(this);
   }

   public int getIconWidth() {
      // The icon is twice the symbol size on each side. paintIcon centers the symbol at (x+size,
      // y+size), so with size 6 the 12x12 icon has a radius-3 symbol in its middle.
      return this.getSize() * 2;
   }

   public int getIconHeight() {
      return this.getSize() * 2;
   }

   public void paintIcon(Component c, Graphics g, int x, int y) {
      // Without a component, the colors fall back to gray and black.
      Color bg = (c == null) ? Color.GRAY : c.getBackground();
      Color fg = (c == null) ? Color.BLACK : c.getForeground();
      int size = this.getSize();
      g.setColor(fg);
      this.draw(x + size, y + size, g);
      g.setColor(bg);
   }


   // ==== some Static stuff ==================================================

   /**
    * Gets a Symbol. The given parameter should either be a Symbol, an Icon,
    * an Image, a FileName, or be convertable to a String using toString (thus
    * supporting enums). Icons and Images are wrapped as symbols whose shape is
    * given by the icon.
    */
   public static Symbol getSymbol(Object obj) {
      if (obj == null) return null;
      if (obj instanceof Symbol) return (Symbol) obj;
      if (obj instanceof Icon) return new IconSymbol((Icon) obj);
      if (obj instanceof Image) return new IconSymbol(new ImageIcon((Image) obj));
      if (obj instanceof FileName) return loadSymbol((FileName)obj);
      // Any other object goes through toString, which lets enum constants name a symbol.
      return getSymbol(obj.toString(), Symbol.DEFAULT_SIZE);
   }

   /** @see #getSymbol(String, int) */
   public static Symbol get(String name, int size) {
      return Symbol.getSymbol(name, size);
   }

   /**
    * <p>
    * Gets a Symbol instance by name. String must be one of:
    * "Aero","Arrow","Circle","Cross","Diamond","Dot", "Plus","Square","Star",
    * "Triangle","UTri","DTri","RTri","LTri", "Ascii-X", or any single letter
    * string like "X" (see {@link #symbolList}).
    * <p>
    * 
    * This method is useful since it allows the names of the shapes to be
    * specified (with some alternatives) by user command language. For instance
    * "Tri" stands for a triangle.
    * <UL>
    * <LI>Aero
    * <LI>Arrow
    * <LI>Circle
    * <LI>Cross
    * <LI>Diamond
    * <LI>Dot
    * <LI>Plus
    * <LI>Square
    * <LI>Star
    * <LI>Triangle (aka "Tri")
    * <LI>UTriangle (aka "UTri", up)
    * <LI>DTriangle (aka "DTri", down)
    * <LI>RTriangle (aka "RTri", right)
    * <LI>LTriangle (aka "LTri", left)
    * <LI><i>Ascii-s: any Ascii letter, like A, 1, etc or "Ascii-@"</i>
    * <LI>A
    * <LI>B
    * <LI>C
    * <LI>D
    * <LI>None
    * <LI>... an image read from a file name (containing '.', ':' or '{')
    * </UL>
    */
   public static Symbol getSymbol(String name, int size) {
      // A null name is mapped to "NULL". That case warns and returns null rather than throwing.
      if (name == null || name == "") name = "NULL";
      String key = name.trim().toUpperCase();
      Symbol
      symbol = null;

      // The text after the prefix is taken from the original name, not the upper-cased key, so
      // "ascii-xyz" keeps "xyz" in lower case. Since the key is trimmed, a one-character key can
      // still come from an untrimmed name, and that untrimmed name is what Ascii receives.
      if (key.startsWith("ASCII-")) symbol = new Ascii(name.substring(6));
      else if (key.length() == 1) symbol = new Ascii(name);
      else if (key.equals("AERO")) symbol = new Aero();
      else if (key.equals("ARROW")) symbol = new Arrow();
      else if (key.equals("CIRCLE")) symbol = new Circle();
      else if (key.equals("CROSS")) symbol = new Cross();
      else if (key.equals("DIAMOND")) symbol = new Diamond();
      else if (key.equals("DOT")) symbol = new Dot();
      else if (key.equals("PLUS")) symbol = new Plus();
      else if (key.equals("SQUARE")) symbol = new Square();
      else if (key.equals("STAR")) symbol = new Star();
      else if (key.equals("NONE")) symbol = new None();
      else if (key.equals("TRIANGLE") || key.equals("TRI")) symbol = new Triangle();
      else if (key.equals("UTRIANGLE") || key.equals("UTRI")) symbol = new UTriangle();
      else if (key.equals("DTRIANGLE") || key.equals("DTRI")) symbol = new DTriangle();
      else if (key.equals("RTRIANGLE") || key.equals("RTRI")) symbol = new RTriangle();
      else if (key.equals("LTRIANGLE") || key.equals("LTRI")) symbol = new LTriangle();
      else if (key.equals("NULL")) {
         // handle null shape
         symbol = null; // leave as uninitialized symbol
         Shell.warning("Cannot set to 'NULL' Symbol, leaving as default. Use 'NONE' or other symbol from: "+ symbolList);
      }
      else if (name.indexOf('.') > 0 || name.indexOf(':') > 0 || name.indexOf('{') > 0) { // try a "filename" last.    
         symbol = loadSymbol(FileName.toFileName(name));
      }
      else Shell.warning("Unrecognized symbol name '" + name + "', valid symbols: " + symbolList);

      // The size is applied only when a symbol was found. Null is returned after a warning for
      // "NULL" and for unknown names.
      if (symbol != null) symbol.setSize(size);
      return symbol;
   }

   /** Loads a Symbol instance using a filename. */
   private static Symbol loadSymbol(FileName name) {
      // Any failure while opening or decoding the file is rethrown as a MidasException that names
      // the file.
      BaseFile file = BaseFile.getInstanceFor(Shell.getSharedMidasContext(), name);
      try {
         file.open();
         InputStream in = file.getResource().getInputStream();
         BufferedImage image = ImageIO.read(in);
         in.close();
         file.close();
         ImageIcon icon = new ImageIcon(image);
         return new IconSymbol(icon, name.toString());
      } catch (Exception e) {
         throw new MidasException("Symbol: Unable to read '" + name + "'", e);
      }
   }

   /**
    * Wraps an Icon as a symbol. The Icon is drawn at its own size, centered
    * on the given point.
    */
   static class IconSymbol extends Symbol {
      final Icon icon;
      final String name;
      public IconSymbol(Icon icon) { this(icon, null); }
      public IconSymbol(Icon icon, String name) {
         // A null icon is rejected here so that the drawing and size methods never need to check
         // for one.
         if (icon == null) throw new NullPointerException("IconSymbol: icon can not be null");
         this.name = name != null ? name : icon.toString();
         this.icon = icon;
      }
      public void draw(int x, int y, Graphics g, int size) {
         // The icon is centered on (x,y) at its own pixel size. The size argument, and with it
         // setSize, has no effect on how it is drawn.
         this.paintIcon(null, g, x - icon.getIconWidth() / 2, y - icon.getIconHeight() / 2);
      }
      public void paintIcon(Component c, Graphics g, int x, int y) {
         icon.paintIcon(c, g, x, y);
      }
      public int getIconWidth() { return icon.getIconWidth(); }
      public int getIconHeight() { return icon.getIconHeight(); }
      /**
       * The reported size is the average of the icon's width and height, so a 16x8 icon reports
       * 12.
       */
      public int getSize() { return (this.getIconWidth() + this.getIconHeight()) / 2; }
      public boolean isFilled() { return false; }
      public String getName() { return this.name; }
   }


   // == Symbols =================

   public static final class Ascii extends Symbol {
      private String ch; // this is String to give for "ASCII-FORTH" etc type
      // symbols....
      public Ascii(String ch) { this.ch = ch; }

      public void draw(int x, int y, Graphics g, int size) {
         // The string's baseline sits size pixels below the point, and it starts size pixels to
         // the left.
         g.drawString(ch, x - size, y + size);
      }

      public void drawIcon(int x, int y, Graphics g, int size) {
         // Extra downward shift for icon use, 5/16 of the font height. A 16-pixel font shifts by
         // 5.
         int fontSize = g.getFontMetrics().getHeight() * 5 / 16; // some lift
         // off vertical
         // adjust
         if (ch.length() == 1) g.drawString(ch, x - size, y + size + fontSize);
         else {
            Font f = g.getFont();
            g.setFont(f.deriveFont(Font.ITALIC));
            g.drawString("S", x - size, y + size + fontSize);
            g.setFont(f);
         }
      }

      /**
       * Multi-character names get the "ASCII-" prefix back, so getSymbol can rebuild the same
       * symbol from the name.
       */
      public String getName() { return (ch.length() == 1) ? ch : "ASCII-" + ch; }
   }

   public static final class Cross extends Symbol {
      public Cross() {}
      public boolean isFilled() { return false; }

      public void draw(int x, int y, Graphics g, int size) {
         g.drawLine(x - size, y - size, x + size, y + size);
         g.drawLine(x - size, y + size, x + size, y - size);
      }
   }

   public static final class Plus extends Symbol {
      public Plus() {}
      public boolean isFilled() { return false; }

      public void draw(int x, int y, Graphics g, int size) {
         g.drawLine(x - size, y, x + size, y);
         g.drawLine(x, y - size, x, y + size);
      }
   }

   public static final class Star extends Symbol {
      public Star() {}
      public boolean isFilled() { return false; }

      public void draw(int x, int y, Graphics g, int size) {
         g.drawLine(x - size, y, x + size, y);
         g.drawLine(x, y - size, x, y + size);
         g.drawLine(x - size, y - size, x + size, y + size);
         g.drawLine(x - size, y + size, x + size, y - size);
      }
   }

   public static final class Circle extends Symbol {
      public Circle() {}
      public float getHeading() { return 0; } // no point to rotating circles = no change

      public void draw(int x, int y, Graphics g, int size) {
         // The outline is drawn before the optional fill, so filled circles keep the same edge.
         g.drawOval(x - size, y - size, size + size, size + size);
         if (this.isFilled()) g.fillOval(x - size, y - size, size + size, size + size);
      }
   }

   public static final class Dot extends Symbol {
      public Dot() {}
      public boolean isFilled() { return true; }
      public float getHeading() { return 0; } // no point to rotating dots = no
      // change

      public void draw(int x, int y, Graphics g, int size) {
         // A dot uses a quarter of the radius, so size 6 gives radius 1. Any size below 4 gives
         // radius 0.
         size = size / 4;
         g.drawOval(x - size, y - size, size + size, size + size);
         g.fillOval(x - size, y - size, size + size, size + size);
      }
   }

   public static abstract class Polygon extends Symbol {
      public Polygon() {}

      public void draw(int x, int y, Graphics g, int size) {
         int[][] xy = getPoints(x, y, size);
         // The point count is taken from the x array. Every getPoints must return x and y arrays
         // of equal length.
         g.drawPolygon(xy[0], xy[1], xy[0].length);
         if (this.isFilled()) g.fillPolygon(xy[0], xy[1], xy[0].length);
      }

      protected abstract int[][] getPoints(int x, int y, int size);
   }

   public static class Arrow extends Polygon {
      public Arrow() {}

      protected int[][] getPoints(int x, int y, int size) {
         int s4 = size / 4;
         // The tip is at (x, y-size), the barbs reach out size pixels to each side at y, and the
         // shaft is size/2 wide down to y+size. Size 8 gives a shaft from x-2 to x+2.
         int[] xx = {(x - s4), (x - s4), (x - size), x, (x + size), (x + s4), (x + s4)};
         int[] yy = {(y + size), y, y, (y - size), y, y, (y + size)};
         return new int[][] { xx, yy };
      }
   }

   public final static class Aero extends Polygon {
      public Aero() {}

      protected int[][] getPoints(int x, int y, int size) {
         int s4 = size / 4;
         int s23 = size / 2;
         int s34 = 3 * size / 4;
         int s1 = size;
         // Eighteen points, mirrored about the vertical line through x. Both arrays must stay in
         // step, one entry per vertex.
         int[] xx = {x, (x - s23), (x - s23), (x - s4), (x - s4), (x - s1), (x - s1), (x - s4), (x - s4), x,
               (x + s4), (x + s4), (x + s1), (x + s1), (x + s4), (x + s4), (x + s23), (x + s23)};
         int[] yy = {(y + s34), (y + s1), (y + s34), (y + s23), (y + 0), (y + s4), (y + 0), (y - s23), (y - s34),
               (y - s1), (y - s34), (y - s23), (y + 0), (y + s4), (y + 0), (y + s23), (y + s34), (y + s1)};
         return new int[][] { xx, yy };
      }
   }

   /**
    * For Triangle pointed up.
    */
   public static class Triangle extends Polygon {
      public Triangle() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {x,          (x + size),  (x - size)};
         int[] yy = {(y - size),  (y + size),  (y + size)};
         return new int[][] { xx, yy };
      }
   }

   /**
    * Same as {@link Triangle}, pointed up.
    */
   public static final class UTriangle extends Triangle {
      public UTriangle() {}
   }

   /**
    * For Triangle pointed down.
    */
   public static class DTriangle extends Triangle {
      public DTriangle() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {x,          (x + size),  (x - size)};
         // The apex is at y+size and the base runs along y-size.
         int[] yy = {(y + size),  (y - size),  (y - size)};
         return new int[][] { xx, yy };
      }
   }

   /**
    * For Triangle pointed right.
    */
   public static final class RTriangle extends Triangle {
      public RTriangle() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {x + size,  (x - size),  (x - size)};
         int[] yy = {y,          (y - size),  (y + size)};
         return new int[][] { xx, yy };
      }
   }

   /**
    * For Triangle pointed left.
    */
   public static final class LTriangle extends Triangle {
      public LTriangle() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {x - size,  (x + size),  (x + size)};
         int[] yy = {y,          (y - size),  (y + size)};
         return new int[][] { xx, yy };
      }
   }

   public static final class Diamond extends Polygon {
      public Diamond() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {x - size,  x, x + size,  x};
         int[] yy = {y,   y + size,  y,        y - size};
         return new int[][] { xx, yy };
      }
   }

   public static class Square extends Polygon {
      public Square() {}
      protected int[][] getPoints(int x, int y, int size) {
         int[] xx = {(x - size), (x + size), (x + size), (x - size)};
         int[] yy = {(y - size), (y - size), (y + size), (y + size)};
         return new int[][] { xx, yy };
      }
   }

   public static final class CheckBox extends Square {
      private boolean selected;
      public CheckBox(boolean selected) { this.selected = selected; }
      public void draw(int x, int y, Graphics g, int size) {
         // The box is drawn at 1.5 times the size, but the check mark uses the unscaled size, so
         // the X stays inside it. Size 4 gives a box radius of 6 and an X reaching 4.
         super.draw(x, y, g, (int)(size*1.5f));
         if (selected) {
            g.drawLine(x - size, y - size, x + size, y + size);
            g.drawLine(x + size, y - size, x - size, y + size);
         }
      }
   }

   // Filled down-pointing triangle with a line along its base, for scroll bar ends
   static final class ScrollEnd extends DTriangle {
      public ScrollEnd() { this.setFilled(true); }
      public void draw(int x, int y, Graphics g, int size) {
         super.draw(x, y, g, size);
         // This line runs along y+size, through the inherited apex, not along the triangle's base
         // at y-size.
         g.drawLine(x + size, y + size, x - size, y + size);
      }
   }

   // Can be used as a null symbol
   static final class None extends Symbol {
      public boolean isFilled() { return false; }
      /**
       * Draws nothing but still fills its icon area, so it can act as a blank placeholder.
       */
      public void draw(int x, int y, Graphics g, int size) { }
   }
}
