package nxm.sys.libg;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Format;
import nxm.sys.lib.Message;

/**
   GValue is a numeric slider text widget in graphical displays.
   It provides a visual representation of a number rolling in 
   value.  Values may be selected via slider bars, gauges or
   <b>VU-meter</b> type meters, via a text edit field, or via
   cursor keys or cursor incrementers and decrementers.
   
   @see #close
   @see #getValue
   @see #poll
   @see #setDelta
   @see #setFormat
   @see #setMax
   @see #setMin
   @see #setValue
   @see #setWidgetTheme
   @see Format
   @see Theme
   @see WidgetFactory

   @classname GValue
 */

public class GValue extends GWidget implements ActionListener {

    // Class flags list 
    public static final String flagsList= GWidget.flagsList + ",NoNumb"
           + ",Slider,Gauge,VuMeter,Minimum,Maximum,Percent,Hex,Discrete,MsgOnDrag";
    
    ///  NoNumb - hide the numeric value display.
    public static final int NOTEXT=0x100;
    
    /// Slider - show a slider selection graphic.
    public static final int SLIDER=0x200;
    
    /// Gauge - show a value gauge graphic.
    public static final int GAUGE=0x400;
    
    /// VUM - show a VU meter graphic.
    public static final int VUM=0x800;
    
    /// Minimum -  show the minimum value with value display.
    public static final int MINIMUM=0x1000;
    
    /// Maximum - show the maximum value with value display.
    public static final int MAXIMUM=0x2000;
    
    /// Percent - show the percentage value with value display.
    public static final int PERCENT=0x4000;
    
    /// Hex - display the value as a hex number.
    public static final int HEX=0x8000;
    
    /// Discrete - snap the selected value to exact delta value intervals.
    public static final int DISCRETE=0x10000;
    
    /// MsgOnDrag - send messages on drag-rolling of values.
    public static final int MSGONDRAG=0x20000;
    
    private MJTextField jtexti;
    private String sval;
    private double val, minVal, maxVal, deltaVal; 
    private boolean edit, dragValue;
    private char datatype='D';
    private MBox bp, bt, bc;
    private int digits, pw;
    private Format nf;
    private int mouseMode= 0; 
    private boolean waiting= false;

     /**
	Constructor - create a GValue object and immediately add it
	to a container.
        @param owner The GWidget parent container.
	@param name  The object name.
        @param val The initial value.
        @param min  The minimum value.
        @param max   The maximum value.
        @param delta  The delta value.
        @param data The value type.
	@param flags  Or'ed selection of class flag constants.
	@param handler The MessageHandler instance or null.
    */
    public GValue(Object owner, String name, double val, double min, double max, double delta, char data, int flags, MessageHandler handler) {
      super("GValue", owner, name, flags, handler);
      // open must run before addTo so sizes and format are set when the widget is placed.
      open(name, val, min, max, delta, data);
      addTo(owner);
    }

     /**
	Constructor - create a GValue object and immediately add it
	to a container.
        @param owner The GWidget parent container.
	@param name  The object name.
        @param val The initial value.
        @param min  The minimum value.
        @param max   The maximum value.
        @param delta  The delta value.
	@param flags  Or'ed selection of class flag constants.
	@param handler The MessageHandler instance or null.
    */
    public GValue(Object owner, String name, double val, double min, double max, double delta, int flags, MessageHandler handler) {
      this(owner, name, val, min, max, delta, 'D', flags, handler);
    }

     /**
	Constructor - create a GValue object and immediately add it
	to a container.
        @param owner The GWidget parent container.
	@param name  The object name.
        @param val The initial value.
        @param min  The minimum value.
        @param max   The maximum value.
        @param delta  The delta value.
	@param flags  Or'ed selection of class flag constants.
	@param handler The MessageHandler instance or null.
    */
    public GValue(Object owner, String name, float val, float min, float max, float delta, int flags, MessageHandler handler) {
      this(owner, name, val, min, max, delta, 'F', flags, handler);
    }

    /**
	Constructor - create a GValue object and immediately add it
	to a container.
        @param owner The GWidget parent container.
	@param name  The object name.
        @param val The initial value.
        @param min  The minimum value.
        @param max   The maximum value.
        @param delta  The delta value.
	@param flags  Or'ed selection of class flag constants.
	@param handler The MessageHandler instance or null.
    */
    public GValue(Object owner, String name, int val, int min, int max, int delta, int flags, MessageHandler handler) {
      this(owner, name, val, min, max, delta, 'L', flags, handler);
    }
  /**
	Configure a widget on GWidget reconstruction.
	@param name  The object name.
	@param val  The initial value.
      @param min  The minimum value.
      @param max   The maximum value.
      @param delta  The delta value.
	@param datatype The GValue data type.
   */
  public void open(String name, double val, double min, double max, double delta, char datatype) {
    super.open();
    minVal = min;
    maxVal = max;
    deltaVal = delta;
    this.val = val;
    this.datatype = datatype;
    pw= stringWidth(title);
    setupTextField();
    // Width stays 0 until setFormat calls setup, which needs digits.
    pos.w = 0;                  // do not set width yet
    // setup a number formatter
    nf = new Format();
    // The data type picks the default format: time, whole number, or engineering-style decimal.
    if ( this.datatype == 'T' )
      setFormat("HH:MM:SS");
    else if ( this.datatype == 'L' )
      setFormat("#0");
    else
      setFormat("##0.###E0");
  }
  /**
	Configure the GValue JTextField.
  */
  public void setupTextField() {
    // The text field is only created when the Integer.MIN_VALUE flag bit is clear; other members
    // that use jtexti assume it exists.
    if ( !is(Integer.MIN_VALUE) ) {
      jtexti = new MJTextField("", 20 );
      jtexti.setFont(font);
      jtexti.setForeground(theme.cwfg);
      jtexti.setBackground(theme.cwbg);
      jtexti.addActionListener(this);
    }
  }
  /**
	Set the current widget Theme.
	@param newTheme The Theme instance.
   */
  public void setWidgetTheme(Object newTheme) {
    super.setWidgetTheme(newTheme);
    if ( !is(Integer.MIN_VALUE) ) {
      jtexti.setForeground(theme.cwfg);
      jtexti.setBackground(theme.cwbg);
    }
  }
  /**
	Set the display format of the number.
	@param format <i>Decimal</i> format string like "#.#" or "##0", or 
	a <i>date/time</i> format string like "HH:MM".
      <br>If this parameter is <b>null</b> or empty, the format
      is left unchanged.
   */
  public void setFormat(String format) { setFormat(format, null); }
  /**
	Set the display format of the number by inferring a formatting string 
	relative to the given example.
  <br>See {@link #setFormat(String)} for details on the format string.
	@param example  A GValue object or <b>Number</b> object as an example 
	for the formatting.
   */
  public void setFormat(String format, Object example) {
    if ( format == null || format.length() == 0 ) return;
    // Width budget is the format length plus 2, e.g. "##0.###E0" gives 11 character cells.
    digits = format.length();
    digits += 2;        // for the decimal point and ending number
    nf.setFormat(format);
    // The exponent is taken from the example if one is given, otherwise from the min and max
    // limits.
    if ( example != null )
      nf.setExp(example);
    else
      nf.setExp(minVal,maxVal);
    setup();
    // Clearing sval makes setValue reformat even though val is unchanged.
    sval = null;
    setValue(val, 0);
  }
  /**
    Get the format string.
   @return The format string.
   */
  public String getFormat() { return nf.getFormat(); }
  /**
	Setup the slider value size as an internal function.
   */
  public void setup() {
    int h, value_w=0;
    if ( is(32) )
      bw= 0; 
    else
      bw= 4;
    // The text field needs the full height; compression only shrinks the box when not editing.
    h= th + ta - (edit ? 0 : compression);
    value_w= tw * digits;
    if ( units != null )
      value_w+= tw * (1 + units.length());
    // Left to right the layout is title (bp), arrow box (bc), then value box (bt); each starts
    // where the previous one ends.
    bp= new MBox(bw+tw, bw, pw, h);
    bc= new MBox(bp.x+bp.w, bw, th+tw, h);
    bt= new MBox(bc.x+bc.w, bw+h/2-th/2, value_w, th);
    pos.w = bt.x + bt.w + tw + bw;
    pos.h = h + bw+bw;
    // A fixed width larger than the natural width widens the value box by the difference.
    if ( fixWidth > pos.w ) {
      pos.w = fixWidth;
      bt.w = pos.w - bt.x - bw - tw;
    }
    layout();
  }
  /**
	Resize this object.
	@param n The new size count passed on to the parent widget.
   */
  public void resize( int n ) {
    super.resize(n);
    bt.w = pos.w - bt.x - bw - tw;
    placeTextInput(bc, jtexti);
  }
  /**
	paint this GValue object - called by MGui.
   */
  public void paint() {
    if ( g == null ) return;
    int y, ay, h, s, d1, k;
    double d2;
    char c;
    String sv;
    boolean t3;
    ay = 0;
    if ( is(32) ) ay= -2;
    // A repaint clipped to exactly the arrow box redraws only the arrows, for example after a
    // pointer mode change.
    if ( clip != null && clip.equals(bc) ) {
      drawArrows();
      return;
    }
    shadowbox(0, 0, pos.w, pos.h, ay);
    y = pos.h/2+ta/2;
    setColor(theme.cwti);
    setTextClip(g, panel, title, bp.x);
    g.drawString(title, bp.x, y);
    g.setColor(theme.cwfg);
    // While the text field is open only the frame and title are drawn.
    if ( edit ) return;
    t3 = is(SLIDER) && !is(NOTEXT);
    setValueBox(bt.x-3, bt.y, bt.w+5, bt.h + (t3 ? 3 : 0));
    if ( !is(SLIDER+GAUGE) )
      drawValueBox(1);
    if ( is(GAUGE) && maxVal > minVal ) {
      shadowbox(bt.x-2, bt.y+1, bt.w+4, bt.h, 0);
      // Gauge fill width is in proportion to the value's place in the range; a range with maxVal
      // <= minVal skips the gauge to avoid dividing by zero.
      s = (int)(bt.w * (val - minVal) / (maxVal - minVal));
      setColor(theme.cwfh);
      g.fillRect(bt.x, bt.y+3, s, bt.h-4);
    }
    if ( is(SLIDER) ) {
      if ( maxVal > minVal )
        d2 = (val - minVal) / (maxVal - minVal);
      else
        d2 = 0.5;               // if the range is empty
      sliderbox(bt.x, bt.y + (t3 ? bt.h : bt.h/2), bt.w, 0, d2, 0);
    }
    if ( is(VUM) && maxVal > minVal ) {
      shadowbox(bt.x-2, bt.y+1, bt.w+4, bt.h, 0);
      d2 = (val - minVal) / (maxVal - minVal);
      // VU colouring: below 8% of the width the bar is yellow and outlined, and above 80% the part
      // past the 80% mark is red.
      d1 = (int)(bt.w * 0.08);
      s = (int)(bt.w * d2);
      k = (int)(bt.w * 0.8);
      h = 5;
      setColor(MColor.getColor(s < d1 ? 0xA0A000 : 0x008000));
      g.fillRect(bt.x, bt.y+3, s, bt.h-4);
      if ( s > k ) {
        setColor(MColor.getColor(0x801000));
        g.fillRect(bt.x+k, bt.y+3, s-k, bt.h-4);
      }
      if ( s < d1 ) g.drawRect(bt.x+1, bt.y+3, bt.w-2, bt.h-4);
      setColor(theme.cwbs);
      // Tick lines every 5 pixels across the meter.
      for ( d1=bt.x+h-1; d1 < bt.x+bt.w; d1+=h )
        g.drawLine(d1, bt.y+4, d1, bt.y+bt.h-2);
    }
    if ( is(NOTEXT) ) {
      nf.setDigitPos(-1);
    } else {
      sv = sval;
      if ( is(MINIMUM) ) sv = ""+nf.form(minVal)+" / "+sval;
      if ( is(MAXIMUM) ) sv = sv+" / "+ nf.form(maxVal);
      if ( units != null && units.length() > 0 ) 
        sv= sv+" "+ units;
      // The VU meter shows no number, but the percent suffix below is still appended.
      if ( is(VUM) ) sv= "";
      if ( is(PERCENT) ) 
        sv= sv+" | "+Convert.l2s((int)(100*(val - minVal) / (maxVal - minVal)))+ "%";
      if ( t3 ) y-= 2;
      setColor(theme.cwfg);
      setTextClip(g, panel, sv, bt.x);
      g.drawString(sv, bt.x, y);
      d1 = nf.getDigitPos();
      // Highlight the selected digit only when it falls within sval and is a numeral, not a sign,
      // point or exponent letter.
      if ( d1 >= 0 && d1 < sval.length() ) {
        setColor(theme.cwfh);
        c = sval.charAt(d1);
        if ( c >= '0' && c <= '9' ) {
          g.drawRect(bt.x+d1*tw, y+2, tw-1, 1);
          sv = sval.substring(d1,d1+1);
          setTextClip(g, panel, sv, bt.x);
          g.drawString(sv, bt.x+d1*tw, y);
        }
        setColor(theme.cwfg);
      }
    }
    drawArrows();
  }
  private void drawArrows() {
    drawDiamond(bc.x + bc.w / 2, bc.y + bc.h / 2, tw * 2 / 3, mouseMode);
  }
  /**
    Set the text Input field's selected text color.
   @param assignedColor The selected text color.
   */
  public void setSelectedTextColor(Color assignedColor) {
    jtexti.setSelectedTextColor(assignedColor);
  }
  /**
	Get the text Input field's selected text color.
   @return The selected text color.
   */
  public Color getSelectedTextColor() {
    return jtexti.getSelectedTextColor();
  }
  /**
	Set the text Input field's selection color.
   @param c The selection color.
   */
  public void setSelectionColor(Color c) {
    jtexti.setSelectionColor(c);
  }
  /**
	Get the text Input field's selection color.
   @return The selection color.
   */
   public Color getSelectionColor() {
    return jtexti.getSelectionColor();
  }
  /**
    Set the text Input field's selected text color.
   @param cts The selected text color string.
   */
  public void setSelectedTextColor(String cts) {
    setSelectedTextColor(MColor.getColor(cts));
  }
  /**
    Get the text Input field's selected text color.
   @return The selected text color.
   */
  public String getSelectedTextColorString() {
    return MColor.toString(getSelectedTextColor());
  }
  /**
    Set the text Input field's selection color.
   @param cts The selection color string.
   */
  public void setSelectionColor(String cts) {
    setSelectionColor(MColor.getColor(cts));
  }
  /**
    Get the text Input field's selection color.
   @return The selection color string.
   */
  public String getSelectionColorString() {
    return MColor.toString(getSelectionColor());
  }

  // ActionListener method
  public void actionPerformed( ActionEvent evt ) {
    double newvalue = val;
    String sv = getTextFieldText();
    // An unparsable entry leaves newvalue at the old value, so setValue then sends nothing unless
    // the value was clamped.
    try { newvalue = Convert.s2d(sv); }
    catch(Exception x ) {M.warning("You entered an invalid number = '"+sv+"'"); }
    // Leave edit mode before setup, because setup uses edit to pick the box height.
    panel.remove(jtexti);
    panel.requestFocus();
    edit = false;
    setup();
    setValue(newvalue, 1);
  }
  private void sendMessage() {
    Object obj= getValue();
    if ( is(536870912) )
      M.results.put(monitorName, obj);
    // During a drag the result is still posted to M.results, but the widget message waits for
    // mouse release.
    if ( waiting ) return;
    setActionType();
    sendWidgetMessage(label, actionType, obj);
  }
  /**
	Get the value of this object.
	@return The value - the object type depends on the type attribute.
	Possible types are <b>Double, Float and Integer</b>.
   */
  public Object getValue() {
    Number no= null;
    if ( datatype == 'T' )
        no= new Double(val);
    else if (datatype == 'D' )
        no= new Double(val);
    else if (datatype == 'F' )
        no= new Float((float)val);
    else if (datatype == 'L' )
        no= new Integer((int)val);
    return no;
  }
  /**
	Get the string representation of the value.
	@return The string representation of the value.
   */
  public String getValueString() { return sval; }
  /**
	poll the monitored result for a value change.
	@return <b>true</b> if the value changed.
   */
  public boolean poll() {
    String key;
    key = monitorName;
    // Polling only applies when a monitor name is set and the 536870912 flag bit is on.
    if ( key == null || !is(536870912) ) return false;
    double v = M.results.getD(key);
    // The message is sent directly with action type -1, not through setValue, so a polled change
    // is never held by the drag wait.
    if ( v == val ) return false;
    setActionType(-1);
    setValue(v, 0);
    sendWidgetMessage(label, -1, getValue());
    return true;
  }
  /**
	Get legend information about what actions each mouse button
    or press will take.
	@return The legend text.
    */
  public String getLegend() {
    String out = "", s;
    s = is(1) ? "" : ",RM=Cancel";
    if ( mouseMode == 0 )
      out = "(MM=Configure" + (is(1) ? "" : ",RM=Cancel") + ")";
    else if ( mouseMode == 1 )
      out = "(LM=Inc" + s + ")";
    else if ( mouseMode == 2 )
      out = "(LM=Dec" + s + ")";
    else if ( mouseMode == 3 )
      out = "(MM=Configure" + s + ")";
    else if ( is(SLIDER + GAUGE) )
      out = "(LM=Set,RM=Edit)";
    else 
      out = "(LM=SelectDigit,RM=Edit)";
    return out;
  }
  /**
	Respond to pointer and keyboard events.
	@param eventType  The event name.
	@param code  The event code.
	@param data  Optional data.
	@return A return code: \r\n
			 -1 do nothing \r\n
			  0 message not processed \r\n
			  1 message processed \r\n
    */
  public int processEventMessage(String eventType, int code, Object data) {
    int x, m, bn, dr, kc;
    double d;
    String key;
    if ( eventType.equals("POINTER") ) {
      m=0;
      if ( code >= 0 && !is(8) ) {
        // Pointer zones: right of the arrow box is 8 (value area), at or left of it is 0 (title),
        // lower half of the arrow box is 2 (decrement), upper half is 1 (increment).
        if ( px > bc.x + bc.w )
          m= 8;
        else if ( px <= bc.x )
          m= 0;
        else if ( py > bc.y + bc.h/2 )
          m= 2;
        else m= 1;
      }
      if ( m != mouseMode ) {
        mouseMode= m;
        refresh(bc);
        // A mode change with code 0 is promoted to 1 so the readout is reformatted.
        if ( code == 0 ) code=1;
      }
      if ( is(128) && Math.abs(code) == 9 ) {
        refreshValue();
      }
      formatReadOut(code);
    }
    // A drag that already set the value consumes the single DRAGBOX event that comes after it.
    if ( dragValue && eventType.equals("DRAGBOX") ) { 
      dragValue= false;
      return 1;
    }
    dr = eventType.equals("DRAG") ? code : 0;
    bn = eventType.equals("BUTTON") ? code : 0;
    kc = eventType.equals("KEYPRESS") ? code : 0;
    // Events that are not a button, key or drag are reported as not handled (-1) once the pointer
    // mode is updated.
    if ( bn == 0 && kc == 0 && dr == 0 ) return -1;
    if ( bn == 2 && px < bc.x) {
      configure();
    } else if ( !is(8) ) {
      // Any button above 1 inside the value box opens the text editor. This test comes first, so
      // the button-3 close below only fires outside the box.
      if ( bn >= 2 && px > bt.x && px < bt.x + bt.w ) {
        key = sval;
        // Time values keep their formatted text for editing; other types are edited in plain
        // numeric form.
        if ( datatype == 'T' )
          ;
        else if ( datatype == 'L' )
          key = Convert.l2s((int)val);
        else
          key = Convert.d2s(val);
        jtexti.setText(key);
        edit = true;
        setup();
        // The field is put in front at index 0 and given focus; actionPerformed removes it again.
        panel.add(jtexti, 0);
        jtexti.requestFocus();
        placeTextInput(bc, jtexti);
        nf.setDigitPos(-1);
      } else if ( bn == 3 && !is(1) ) {
        close();
      } else if ( bn > 0 && mouseMode != 0 && mouseMode != 8 ) {
        // An arrow click steps by the selected digit's increment when a digit is selected,
        // otherwise by deltaVal.
        d = nf.isDigitSel() ? nf.getDigitInc() : deltaVal;
        // Left button on the lower arrow decrements. Right button reverses direction, but only
        // left button (outside mode 3) applies the change.
        if ( bn == 1 ) if ( mouseMode == 2 ) d = -d;
        if ( bn == 3 ) if ( mouseMode != 2 ) d = -d;
        if ( bn == 1 && mouseMode != 3 )  
          setValue(val + d, 1);
      } else if ( bn == 1 && mouseMode == 8 ) {
        if ( is(GAUGE) || is(VUM) || is(SLIDER) && ( is(NOTEXT) || py > bt.y + bt.h-4 ) ) {
          userAction= true;
          // Map the pointer x across the value box to a whole number of delta steps, rounded by
          // the +0.5. For example, with min 0, max 10, delta 1, bt.x 100, bt.w 200 and px 150, x
          // is 2.5 + 0.5, truncated to 3, and the value becomes 3.
          x = (int)((maxVal - minVal) * (px - bt.x) / bt.w / deltaVal + 0.5);
          d = minVal + deltaVal * x;	// create a discrete value for value setting
          setValue(d, 1);
        } else if ( !is(NOTEXT) ) {
          nf.setDigitPos((px - bt.x) / tw);
          refresh(bbox);
        }
      } else if ( is(SLIDER + GAUGE) && dr == 1 && mouseMode == 8 ) {
        userAction= true;
        // Same pixel-to-step mapping as a click; dragValue is then set so the DRAGBOX event that
        // follows is swallowed.
        x = (int)((maxVal - minVal) * (px - bt.x) / bt.w / deltaVal + 0.5);
        d = minVal + deltaVal * x;
        setValue(d, 1);
        dragValue = true;
      } else if ( kc == 38 ) {
        d = nf.isDigitSel() ? nf.getDigitInc() : deltaVal;
        setValue(val + d, 1);
      } else if ( kc == 40 ) {
        d = nf.isDigitSel() ? nf.getDigitInc() : deltaVal;
        setValue(val - d, 1);
      } else if ( kc == 37 ) {
        nf.incDigitPos();
        refresh(bbox);
      } else if ( kc == 39 ) {
        nf.decDigitPos();
        refresh(bbox);
      } else if ( kc == 10 && !is(1) ) {
        close();
      }
    }
    formatReadOut(1);
    return 1;
  }
  /**
	Set the number using the displayed format for the limits.
	@param value The number.
    */
  public void setValue(double value) {
    setValue(value,0);
  }
  /**
	Set the number using the displayed format for the limits.
	@param value The number.
	@param type The mode type: \r\n
			0 - just change the displayed value \r\n
			1 - change the value and send a message if the value changed \r\n
			2 - change the value and send a message even if the value 
			did not change \r\n
    */
  public void setValue(double value,int type) {
    // Clamp only when the range is non-empty; with maxVal <= minVal any value passes through
    // unchanged.
    if ( maxVal > minVal )
      value = Math.max(minVal, Math.min(maxVal, value));
    // Skip an unchanged value, but only after the first format (sval null forces one) and never
    // for type 2, which must always send.
    if ( value == val && sval != null && type < 2 ) return;
    if ( is(DISCRETE) )
      value= minVal + Math.round((value - minVal) / deltaVal) * deltaVal;
    // Integer values are rounded here so that getValue's int cast and the displayed text agree.
    if ( datatype == 'L' ) value= Math.round(value);
    val = value;
    if ( is(HEX) )
      sval = Convert.l2x((int)val);
    else
      sval = nf.form(val);
    refresh(bbox);
    // While a drag is active, a changing value only marks the message as pending unless MSGONDRAG
    // is set; mouseReleased sends the last value.
    if ( dragging == 1 && !is(MSGONDRAG) && type >= 1 ) {   // delay sending messages until the drag is done
      waiting= true;
    }
    // sendMessage returns early while waiting is set, so during a drag this posts the monitored
    // result but sends no widget message.
    if ( type >= 1 ) sendMessage();
  }
  public void mouseReleased(MouseEvent evt) {
    super.mouseReleased(evt);
    if ( waiting ) {
      waiting= false;
      sendMessage();
    }
  }
  /**
	Set the value with a string.
	@param value The string value of the number.
   */
  public void setValue(String value) {
    setValue(Convert.s2d(value),0);
  }
  /**
	Perform a named action on the value.
	@param value The action string. \r\n
		   Inc - increment the value.\r\n
		   Dec - decrement the value.\r\n
		   Min - set the value to the minimum value.\r\n
		   Max - set the value to the maximum value.\r\n
                   Mid - set the value to the middle value.\r\n
		   Otherwise the input is treated as a number to set.
   */
  public void setAction(String value) {
    setActionType();
    if ( value.equals("Inc") )
      setValue(val + deltaVal,2);
    else if ( value.equals("Dec") )
      setValue(val - deltaVal,2);
    else if ( value.equals("Min") )
      setValue(minVal,2);
    else if ( value.equals("Max") )
      setValue(maxVal,2);
    else if ( value.equals("Mid") )
      setValue((minVal + maxVal)/2.0,2);
    else
      setValue(Convert.s2d(value),2);
  }
  /**
	Get the type of the value Object.
  @return char The type code: \r\n
           Time -> 'T' \r\n
           Double -> 'D' (default) \r\n
           Float ->  'F' \r\n
           Integer -> 'L' \r\n 
    */
  public char getType() { return datatype; }
  /**
	Get the minimum value.
	@return The minimum value as a double.
    */
  public double getMin() { return minVal; }
  /**
	Get the maximum value.
	@return The maximum value as a double.
    */
  public double getMax() { return maxVal; }
  /**
	Get the delta value.
	@return The delta value as a double.
    */
  public double getDelta() { return deltaVal; }
  /**
	Set the minimum value - you can only set this value
    <i>after</i> instantation.
    @param val The minimum value as a double.
    */
  public void setMin(double val) { 
    // The range limits are not re-applied to the current value here; the next setValue clamps
    // against the new range.
    minVal = val; 
    if ( is(MINIMUM) || is(PERCENT) )
      refreshValue();
 }
  /**
	Set the maximum value - you can only set this value
    <i>after</i> instantation.
    @param val The maximum value as a double.
    */
  public void setMax(double val) {
    maxVal = val;
    if ( is(MAXIMUM) || is(PERCENT) )
      refreshValue();
  }
  /**
	Set the delta value - you can only set this value
    <i>after</i> instantation.
    @param val The delta value as a double.
    */
  public void setDelta(double val) {
    deltaVal = val;
  }
  /**
	Get the current text value.
  @return The string value.
   */
  public String getText() { return sval; }
  private String getTextFieldText() { return jtexti.getText(); }
  public int processMessage(Message msg) {
    int retcode = 0;
    if ( msg.name.equals("GVALUE.CFG") ) {
      // A config message replaces all flags at once, then the layout is recomputed for the new
      // flags.
      flags = msg.info;
      setup();
      refresh();
      retcode = 1;
    } else
      retcode = 1;
    return retcode;
  }
  /**
	Write the GWidget to a string. Many classes override this method.
	@return The String list.
  */
  public String toString() {
    return toList(""+val,
      ""+minVal+","+deltaVal+"<,"+sval+",>"+deltaVal+","+maxVal);
  }
}
