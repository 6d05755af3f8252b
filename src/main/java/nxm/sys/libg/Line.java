/*
 * Holds how a plot trace is drawn. This covers a bitmask of styles, a thickness turned into a
 * round-capped stroke, the color and optional fill color, the font, and the symbol's size, fill
 * and heading. Each setter that really changes a value sets needRefresh, which callers read with
 * getNeedRefresh and reset with clearNeedRefresh. configure and processMessage form a menu loop:
 * the LINE.CFG message opens a prompt, value or menu for one setting, and the named messages apply
 * a value. Symbol settings live in the Symbol when one exists and in local fields otherwise.
 * drawPixels renders pixel arrays in every style whose bit is set.
 */
package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Time;

public class Line implements MessageHandler
{

    // If updating these lists,
    // need to update corresponding entries in processMessage
    public static final String typeList =
        "Solid,Point,Dot,Fill,Bar,Symbol";


    public static final String fontStyleList =
        "Bold,Italic";

    public static final int SOLID  = 1;
    public static final int POINT  = 2;
    public static final int DOT    = 4;
    public static final int FILL   = 8;
    public static final int BAR   = 16;
    public static final int SYMBOL = 32;
    
    /**
     * Default one-pixel stroke with round caps and joins, kept until the thickness changes.
     */
    private static final BasicStroke DEF_STROKE = new BasicStroke (1f,
								   BasicStroke.CAP_ROUND,
								   BasicStroke.JOIN_ROUND,
								   1,//miterLimit
								   null,      //dash
								   0 //dash_phase
								   );
    private static final Font DEF_FONT = Font.decode("Default");



    /**
     * Used to open menus and for the bottom pixel row in BAR drawing. It is null for Lines built
     * with Line() or Line(Drawable).
     */
    private MPlot          MP = null;

    private int            thickness   = 1;

    private Font           font        = DEF_FONT;
    
    private int            type        = SOLID;

    private  int           radius      = 2;
    
    private Color          color       = MColor.DEFAULT_COLOR;
    private Symbol         symbol      = null;

    private int            symbolSize = 6;
    private boolean        symbolFill = false;
    private float          symbolHeading = 0.0f; // degrees

    private Color          fillColor = null; // fill coloring if set

    private BasicStroke    stroke  = DEF_STROKE;            
    private Drawable       parent      = null;

    /**
     * Set by any setter that changes a value and cleared only by clearNeedRefresh.
     */
    private boolean         needRefresh = false;

    public Line()
    {
        this(null,null);
    }

    /**
     * Takes the plot from the layer and uses the layer as parent.
     */
    public Line( Layer layer)
    {
        this(layer.MP,layer);
    }

    public Line(Drawable parent)
    {
        this(null,parent);
    }

    private Line(MPlot MP, Drawable parent)
    {
        this.MP     = MP;
        this.parent = parent;
    }


    /**
     * Field-by-field copy. The Symbol, Font and stroke objects are shared, not duplicated, so a
     * later symbol size, fill or heading change through either Line shows in both.
     */
    private Line( Line line)
    {
        MP            = line.MP;
        thickness     = line.thickness;
        font          = line.font;
        stroke        = line.stroke;            
        parent        = line.parent;
        type          = line.type;
        radius        = line.radius;
        color         = line.color;
        symbol        = line.symbol;
        symbolSize    = line.symbolSize;
        symbolFill    = line.symbolFill;
        fillColor     = line.fillColor;
        symbolHeading = line.symbolHeading;
        needRefresh   = line.needRefresh;
    }

    public Line copy()
    {
        return new Line(this);
    }

    public boolean getNeedRefresh()
    {
        return this.needRefresh;
    }
    
    public void clearNeedRefresh()
    {
        this.needRefresh = false;
    }

    public void refresh()
    {
        this.needRefresh = true;
    }


    /**
     * The current type bitmask is passed as the menu's mask.
     */
    public void configure()
    {
        //  Changes here need changes on processMessage as well
        new GMenu(MP,
		  "Line.cfg",
		  "Solid,Point,Dot,Fill,Bar,Symbol,"+
		  "Thickness>,Radius>,SymbolMenu>,SymbolName>,"+
		  "SymbolSize>,SymbolAngle>,"+
		  "Color>,FillColor>,SymbolFill>,"+
		  "FontSize>,FontStyle>,Query",
		  type,//Mask
		  1024,
		  this);
    }

    /**
     * Returns 0 when the message name is handled and -1 otherwise. For LINE.CFG, data names the
     * chosen item: items ending in > open a widget seeded with the current value, QUERY opens a
     * query on the parent, and anything else passes msg.info to setType.
     */
    public int processMessage(Message msg)
    {
	if (msg.name.equals("LINE.CFG"))  {
	    String symName ="NULL";
	    int symSize = 16;
	    int symAngle = 0;
	    int fill = 0;

	    // Without a symbol, the widgets are seeded with NULL, size 16, angle 0 and fill 0.
	    // Otherwise fill is 1 for filled and 2 for not, in the order of the On,Off menu.
	    if (this.symbol != null ) {
		symName = this.symbol.getName();
		symSize = this.symbol.getSize();
		symAngle = (int)Math.toDegrees(this.symbol.getAngle());
		fill = this.symbol.isFilled()?1:2;
	    }
	    int symMenuIndex= Parser.find("Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,"+
					  "Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,"+
					  "Ascii-XYZ,None", symName, 0);
	    String origColor   = MColor.toString(this.color);
	    String origFillColor = MColor.toString(this.fillColor);
	    String data = (String)msg.data;
            if( data.equals("COLOR>") )
                new GPrompt(MP,"Color",origColor,0,this);
            else if( data.equals("FILLCOLOR>") )
                new GPrompt(MP,"FillColor", origFillColor, 0,this);
 	    else if (data.equals("THICKNESS>"))
                new GValue(MP,"Thickness", this.thickness,0,16,1,0,this);
	    else if( data.equals("RADIUS>") )
                new GValue(MP,"Radius",this.radius,0,16,1,0,this);
	    else if( data.equals("SYMBOLNAME>") )
                new GPrompt(MP,"Symbol",symName,0,this);
	    else if( data.equals("SYMBOLSIZE>") )
                new GValue(MP,"SymbolSize",symSize,0,48,1,0,this);
	    else if( data.equals("SYMBOLANGLE>") )
                new GValue(MP,"SymbolAngle",symAngle,0,360,15,0,this);
            else if (data.equals("SYMBOLMENU>"))
                new GMenu(MP, "Symbol",
                          "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,"+
                          "Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None" ,
                          symMenuIndex,0, this);
            else if (data.equals("SYMBOLFILL>"))
                new GMenu(MP, "SymbolFill",
			  "On,Off",
			  fill, 0, this);
            else if( data.equals("FONTSIZE>") )
	      new GValue(MP,"FontSize", getFontSize(),8.f,48.f,1.f,0,this);
            else if( data.equals("FONTSTYLE>") )
	      new GMenu(MP,"FontStyle",fontStyleList, getFontStyleInt(),
			1024, this);
	    else if( data.equals("QUERY") )
	      new GQuery(parent, "Line on " + parent.getName(), this,
			 0, this);
	    else setType( msg.info);
            }            
        else if (msg.name.equals("FONTSIZE"))
	    setFontSize(Convert.o2f(msg.data));
        else if (msg.name.equals("FONTSTYLE"))
	    setFontStyle(Convert.o2s(msg.data));
	else if (msg.name.equals("RADIUS"))
	    setRadius(Convert.o2l(msg.data));
	else if (msg.name.equals("THICKNESS"))
	    setThickness(Convert.o2l(msg.data));
	else if (msg.name.equals("SYMBOLSIZE"))
	    setSymbolSize(Convert.o2l(msg.data));
	else if (msg.name.equals("SYMBOLANGLE"))
	    setSymbolAngleDeg(Convert.o2l(msg.data));
	else if (msg.name.equals("SYMBOLFILL"))
	    setSymbolFill(((String)msg.data).equalsIgnoreCase("On")?true:false);
	else if (msg.name.equals("SYMBOL")) {
	    // The symbol is replaced without a refresh, then SYMBOL is set directly when the name
	    // resolved, so one delayed refresh covers both changes.
	    this.setSymbol((String)msg.data, false);
	    if (this.symbol != null) {
		type |= SYMBOL;
		
	    }
	    // Sleeps 0.125 s on the calling thread before flagging the refresh.
	    this.pauseThenRefresh(0.125);
	}
	else if (msg.name.equals("COLOR")) 
	    setColor((String)msg.data);
	else if (msg.name.equals("FILLCOLOR")) 
	    setFillColor(msg.data);
	
	else return -1;
  
        return 0;
        
    }

    private void pauseThenRefresh(double delaySec)
    {
	  Time.sleep(delaySec); 
	  this.refresh();
    }

    public int getThickness()
    {
        return Math.max(1,this.thickness);
    }

    /**
     * Values below 1 become 1. A real change rebuilds the stroke before the refresh, so the next
     * draw uses the new width.
     */
    public void setThickness( int thick)
    {
	thick = Math.max(1,thick);
	
	if (thick == this.thickness) return;
	this.thickness = thick;
	this.updateStroke();
	this.refresh();
    }

    //
    // Set Line attributes
    //

    public int getTypeInt() {
	return type;
    }
    
    public boolean isTypeSet(int aTypeMask)
    {
	return ((this.type & aTypeMask) != 0);
    }
  
    public String getType()
    {
        return Parser.mask2s(typeList,getTypeInt());
    }

    /**
     * An unchanged mask returns at once. Turning SYMBOL on with no symbol installs a Cross.
     */
    public void setType( int type)
    {
        if( type == this.type )
            return;
	if (this.symbol == null && ((type & Line.SYMBOL)!=0))
	    this.symbol = new Symbol.Cross();
        this.type = type;
	this.refresh();
    }

    /**
     * The current mask is given to Parser.mask as its fallback.
     */
    public void setType( String s)
    {
        setType(Parser.mask(typeList,s,type));
    }

    public int getRadius()
    {
        return radius;
    }

    /**
     * Negative radii become 0.
     */
    public void setRadius( int r)
    {
	r = Math.max(0,r);
	if (r == this.radius) return;
        radius = r;
	this.refresh();
    }

    public boolean isSymbolOn()
    {
	return (type & SYMBOL) !=0;
    }

    public Symbol getSymbol()
    {
        return symbol;
    }

    public void setSymbol(  Object symbol)
    {
	this.setSymbol(symbol, true);
    }

    /**
     * Size, fill and angle are read before the swap because the getters read from the current
     * symbol. They are then written onto the new symbol so its look carries over. An identical
     * symbol returns at once.
     */
    public void setSymbol(  Object symbol, boolean doRefresh)
    {
        Symbol newSymbol = Symbol.getSymbol(symbol);
        if( newSymbol == this.symbol )
            return;
	int thisSize = this.getSymbolSize();
	boolean thisSymbolFill = this.getSymbolFill();
	float symAngle =this.getSymbolAngle();
        this.symbol = newSymbol;
	this.setSymbolSize(thisSize);
	this.setSymbolFill(thisSymbolFill);
	this.setSymbolAngle(symAngle);
	if (doRefresh)
	    this.refresh();
    }

    public final void setSymbol( String name)
    {
	setSymbol(Symbol.get(name,6), true); // default size of 6
    }
    
    public final void setSymbol( String name, boolean doRefresh)
    {
	setSymbol(Symbol.get(name,6), doRefresh); // default size of 6
    }
    
    public Color getColor()
    {
        return color;
    }

    public void setColor( String color)
    {
        setColor((Object)color);
    }

    public final void setColor( int i)
    {
	setColor(MColor.getColorByIndex(i));
    }
    
    /**
     * An empty string is ignored. Otherwise MColor resolves the value, and a refresh follows only
     * when the color differs.
     */
    public void setColor( Object color)
    {
	if (color instanceof String)
	    if (((String)color).length()==0)
		return;
        Color newColor = MColor.getColor(color);
        if( newColor.equals(this.color) )
            return;
        this.color = newColor;
	this.refresh();
    }

    /**
     * Falls back to the line color when no fill color is set.
     */
    public Color getFillColor()
    {
        return fillColor!=null?fillColor:color;
    }

    /**
     * A null or empty value clears the fill color, after which getFillColor returns the line
     * color. A refresh follows only on a real change.
     */
    public void setFillColor(Object color)
    {
	if (StringUtil.isNullOrEmpty(color)) {
	    if (this.fillColor == null)
		return;
	    else
		this.fillColor=null;
	}
	else {
	    Color newColor = MColor.getColor(color);
	    if( newColor.equals(this.fillColor) )
                return;
	    this.fillColor = newColor;
	}
	this.refresh();
	
    }


    public Font getFont()
    {
        return font;
    }

    /**
     * Null means DEF_FONT. The comparison is by identity, so an equal but distinct Font still
     * counts as a change.
     */
    public void setFont(  Font font)
    {
        if( font == null )
            font = DEF_FONT;
        if( font == this.font )
            return;
        this.font = font;
	this.refresh();
    }


    public float getFontSize()
    {
	return this.getFont().getSize2D();
    }
    
    /**
     * Sizes under 1 become 1. deriveFont(float) keeps the family and style, and setFont then
     * refreshes.
     */
    public void setFontSize(float fontSize)
    {
	fontSize = Math.max(1.f,fontSize);
	if (this.getFontSize() == fontSize)
	    return;
	Font oldFont = this.getFont();
	Font newFont = oldFont.deriveFont(fontSize);
	this.setFont(newFont);
    }

    

    protected int getFontStyleInt()
    {
	return this.getFont().getStyle();
    }

    /**
     * deriveFont(int) changes only the style, such as Font.BOLD, and keeps the size.
     */
    protected void setFontStyleInt(int i)
    {
	if (i == this.getFontStyleInt())
	    return;
	Font oldFont = this.getFont();
	Font newFont = oldFont.deriveFont(i);
	this.setFont(newFont);
    }
    
    public final String getFontStyle()
    {
        return Parser.mask2s(fontStyleList,getFontStyleInt());
    }

    /**
     * A null string keeps the current style. Otherwise the style names become a mask, with the
     * current style as the default.
     */
    public final void setFontStyle( String s)
    {
	int i = this.getFontStyleInt();
	if (s != null)
	    i = Parser.mask(fontStyleList, s, i);
	this.setFontStyleInt(i);
    }


    /**
     * Kept in the field as well as in any symbol, so the size remains when no symbol is set.
     */
    public void setSymbolSize(int size)
    {
	if (this.getSymbolSize()==size)
	    return;
	if (this.symbol != null)
	    this.symbol.setSize(size);
	this.symbolSize = size;
	this.refresh();
    }
    
    public int getSymbolSize()
    {
	return this.symbol==null?this.symbolSize:this.symbol.getSize();
    }

    public void setSymbolFill(boolean symFill)
    {
	if (this.getSymbolFill()==symFill) return;
	if (this.symbol != null)
	    this.symbol.setFilled(symFill);
	this.symbolFill = symFill;
	this.refresh();
    }
    
    public boolean getSymbolFill()
    {
	return this.symbol==null?this.symbolFill:this.symbol.isFilled();
    }

    // The symbol heading is stored as 360 minus the angle in degrees
    public final void setSymbolAngleDeg(float symbolAngle)
    {
	// Example: 90 degrees stores heading 270, and getSymbolAngleDeg gives back 360 - 270 = 90. 0
	// degrees stores 360, which setSymbolHeading wraps to 0.
	this.setSymbolHeading(360-symbolAngle);
    }

    public float getSymbolAngleDeg()
    {
	return 360-this.getSymbolHeading();
    }

    /**
     * Example: pi/2 radians becomes 90 degrees and then heading 270.
     */
    public void setSymbolAngle(float symAngleRad)
    {
	// radians to degrees conversion
	this.setSymbolAngleDeg(symAngleRad*(float)(180/Math.PI));
    }

    public float getSymbolAngle()
    {
	return this.getSymbolAngleDeg()*(float)(Math.PI/180.);
    }

    final public void setSymbolHeading(float symbolHeading)
    {
	// Wraps the heading into range: 370 becomes 10 and -30 becomes 330. An unchanged heading
	// returns without a refresh.
	if (symbolHeading >= 360.f) symbolHeading %= 360.f;
	if (symbolHeading < 0.f) symbolHeading = 360.f - (-symbolHeading % 360.f);
	if (this.getSymbolHeading()==symbolHeading)
	    return;
	if (this.symbol != null)
	    this.symbol.setHeading(symbolHeading);
	this.symbolHeading = symbolHeading;
	this.refresh();
    }
    
    final public float getSymbolHeading()
    {
	return this.symbol==null?this.symbolHeading:this.symbol.getHeading();
    }


    //
    // Others
    //

    public void setPlot( MPlot plot)
    {
        this.MP = plot;
    }
    
    public MPlot getPlot()
    {
        return MP;
    }

    public void setParent( Drawable parent)
    {
        this.parent = parent;        
    }
    
    public Drawable getParent()
    {
        return parent;
    }


    /**
     * Sets color, font and, on a Graphics2D, stroke directly on the caller's Graphics, so they
     * stay set after drawing.
     */
    void updateGraphics( Graphics g)
    {
        g.setColor( this.color );
        g.setFont ( this.font  );     
	if (g instanceof Graphics2D) 
	    ((Graphics2D)g).setStroke(stroke);
    }
    /**
     * Same caps and joins as DEF_STROKE, with the width from getThickness.
     */
    private void updateStroke() {
	float u = this.getThickness();
	stroke  = new BasicStroke( u,
					      BasicStroke.CAP_ROUND,
					      BasicStroke.JOIN_ROUND,
					      1,//miterLimit
					      null,      //dash
					      0 //dash_phase
					      );
    }

  
    /**
     * Works on a child of g so its color, stroke and font leave g unchanged. The cast needs a
     * Graphics2D.
     */
    private   final Graphics2D getConfiguredGraphics(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g.create(); // call dispose!
	g2.setColor(color);
	g2.setStroke(stroke);
	g2.setFont(getFont());
        return g2;
    }

    
    // Draws the given pixel points in each style set in the type mask
    private int drawPixels( int[] ix, int[] iy,
			    int np,  Graphics g)
    {
		// Each set style bit draws over the others, so SOLID|DOT gives a polyline with circles at
		// its vertices.
		if ((type & SOLID)       != 0) {
		    g.drawPolyline(ix,iy,np);
		}
		
		// A zero-length line marks a single pixel for each point.
		if ((type & POINT)       != 0) {
		    for (int i = 0; i < np; i++) {
			g.drawLine(ix[i],iy[i],ix[i],iy[i]);
		    }    

		}
		if ((type & DOT)       != 0) {
		    // With radius 2, each circle's 4 by 4 bounding box starts at (x-2, y-2).
		    int r = radius;
		    int d = 2*r;
		    for (int i = 0; i < np; i++) {
			// draw circle center at pixel
			g.drawOval(ix[i]-r,iy[i]-r,d,d);
		    }
		}
		
		if ((type & BAR)       != 0) {
		    for (int i = 0; i < np; i++) {
			// draw line from the point to the bottom pixel row of the plot
			g.drawLine(ix[i],iy[i], ix[i],MP.iy2);
		    }    
		}
		if ((type & Line.SYMBOL)  != 0) {
		    // The SYMBOL bit draws nothing while no symbol is set.
		    if (symbol != null) {
			for (int i = 0; i < np; i++) {
			    symbol.draw(ix[i],iy[i],g);
			}
		    }
		}
		
        // Returns the number of points given, whether or not any style drew them.
        return np;
    }
}
