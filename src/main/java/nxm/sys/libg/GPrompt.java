package nxm.sys.libg;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * The GPrompt class creates a text input widget or, when a filter and aux list are given,
 * a file chooser. Menu 'configure' pulldown option is supported.
 */
public class GPrompt extends GWidget implements ActionListener {
  private String  seed;
  private JTextField jtexti;
  private int     pw;
  private int     maxheight;
  private int     maxwidth;
  private int     digits = 10;
  private int     mouseMode = 0;
  private boolean edit = true;
  private boolean isSetup = false;
  
  private MBox bp, bt, bc;
  private int aw, ah;
  private String filt, raux;

  private GFiles gf = null;
  
  /**
   * Changes text display to password.
   */
  public static final int PASSWORD = 256;
  
  /**
   * Limits the number of inputted characters to the number specified in a field's digits value
   */
  public static final int LIMITCHARS = 512;
  
  /**
   * Suppresses the warning shown when the character limit has been reached
   */
  public static final int NOWARN = 1024;
  
  /**
   * Flags that can be parsed by a script.
   */
  public static final String flagsList = GWidget.flagsList + ",Password,LimitChars,NoWarn";
  
  /**
   * Constructor
   * @param parent : Parent of this GPrompt
   * @param title : Prompt text displayed on the panel
   * @param value : Initial value to be set for the prompt
   * @param digits : Length of the text field measured in characters
   * @param flags : Status flags
   * @param handler : Message handler 
   */
  public GPrompt (Object parent, String title, String value, int digits, int flags, MessageHandler handler) {
    super("GPrompt", parent, title, flags, handler);
    open(title,value,digits);
    addTo(parent);
  }
  
  /**
   * Constructor
   * @param parent : Parent of this GPrompt
   * @param title : Prompt text displayed on the panel
   * @param value : Initial value to be set for the prompt
   * @param flags : Status flags
   * @param handler : Message handler 
   */
  public GPrompt (Object parent, String title, String value, int flags, MessageHandler handler) {
    super("GPrompt", parent, title, flags, handler);
    open(title,value,digits);
    addTo(parent);
  }

  /**
   * Constructor
   * @param parent : Parent of this GPrompt
   * @param title : Prompt text displayed on the panel
   * @param value : Initial value to be set for the prompt
   * @param filt : File extension to be used for filtering directory contents
   *        e.g. .html
   * @param raux : Aux mapping for processing files in a specific way
   * @param midas : Midas instance
   * @param aw : Width in characters of the files preview information box
   * @param ah : Height in lines of the files preview information box
   * @param flags : Status flags
   * @param handler : Message handler 
   */
  public GPrompt (Object parent, String title, String value, String filt, String raux, Midas midas, int aw, int ah, int flags, MessageHandler handler) {
    super("GFile", parent, title, flags, handler);
    this.filt = filt;
    this.raux = raux;
    this.M = midas;    
    this.aw = aw;
    this.ah = ah;
    open(title, value, digits);
    addTo(parent);
  }

  @Override
  public void setWidgetTheme (Object newTheme) {
    super.setWidgetTheme(newTheme);
    if (jtexti!=null) {
      jtexti.setForeground(theme.cwfg);
      jtexti.setBackground(theme.cwbg);
    }
  }

  /**
   * Performs widget initialization.
   * @param title : Prompt text
   * @param value : Initial value to set for the prompt
   * @param digits : Length of the text field measured in characters
   */
  public void open(String title, String value, int digits) {
    super.open();
    this.digits = digits;
    // With LIMITCHARS set, an initial value longer than digits is cut down and reported before it
    // is shown.
    seed = is(LIMITCHARS) ? truncateText(value,digits,true) : value; 
    pw = stringWidth(this.title);
    setupTextField();
    resize(1);
  }

  /**
   * Initialise or reset the MJTextField and MPlainDocument used to define the entry text field.
   */
  public void setupTextField() {
    // Flag 1 starts the prompt out of edit mode, showing the value as painted text instead of an
    // input field.
    edit = !is(1);
    setup();
    // In headless mode no Swing field is created, so jtexti stays null and the value lives only in
    // seed.
    if (headless) return;
    // A file chooser never masks its text, even with PASSWORD set.
    if (is(PASSWORD) && !isFileChooser()) {
      jtexti = new MJPasswordField(seed, digits);
    }
    else {
      jtexti = new MJTextField(seed, digits);
    }
    jtexti.setFont(font);
    jtexti.setForeground(theme.cwfg);
    jtexti.setBackground(theme.cwbg);
    jtexti.addActionListener(this);
    if (edit) {
      panel.add(jtexti,0);
      jtexti.requestFocus();
    }
    // The limiting document replaces the one holding the seed text, so it is installed after the
    // field is built.
    if (is(LIMITCHARS)) {
      jtexti.setDocument(new MPlainDocument(digits));
      jtexti.setText(seed);
    }
  }

  @Override
  public void setup() {
    // When not editing, the row height shrinks by the compression amount.
    int fh = th+ta-(edit ? 0 : compression);
    bw = is(32) ? 0 : 4;
    bp = new MBox(bw+tw,bw,pw,fh);
    bc = new MBox(bp.x+bp.w,bw,th+tw,fh);
    bt = new MBox(bc.x+bc.w,bw,tw*digits,fh);
    bbox = new MBox(bt.x-3,bt.y+ta/2+2,bt.w+5,bt.h-ta/2-6);
    pos.w = bt.x + bt.w + tw + bw;
    // A fixed width wider than the computed one widens the text box to fill the space.
    if (fixWidth>pos.w) { pos.w = fixWidth; bt.w = pos.w-bt.x-bt.w-bw; }
    pos.h = bw + fh + bw;
    layout();
    isSetup = true;
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
    pw = titlew = stringWidth(title);
    if (isSetup) { setup(); refresh(); }
  }

  @Override
  public void resize(int type) {
    super.resize(type);
    // The text box takes all width left after the title and arrow boxes, less one character of
    // margin.
    bt.w = pos.w-bt.x-bw-tw;
    placeTextInput(bc,jtexti);
  }

  @Override
  public void paint() {
    int dx = 0;
    if (is(32)) dx =-2;
    shadowbox(0,0,pos.w,pos.h,dx);
    int y = pos.h/2+ta/2;
    setColor(theme.cwti);
    setTextClip(g,panel,title,bt.x);
    g.drawString(title,bp.x,y);
    setColor(theme.cwfg);
    if (!edit) {
      // A password value is painted as echo characters of the same length, never as the real text.
      String seed2 = (jtexti instanceof MJPasswordField) ? getFillChars() : seed;
      setTextClip(g,panel,seed2,bt.x);
      g.drawString(seed2,bt.x,y);
    }
    setValueBox(bt.x-3,bt.y+ta/2,bt.w+5,bt.h-ta/2-4);
    drawValueBox(1);
    drawArrows();
  }
  
  private String getFillChars() {
    if (!(jtexti instanceof MJPasswordField)) return seed;
    return StringUtil.padRight("", seed.length(), ((MJPasswordField)jtexti).getEchoChar()); 
  }

  private void drawArrows() {
    drawDiamond(bc.x+bc.w/2,bc.y+bc.h/2,2*tw/3,mouseMode);
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    String content = jtexti.getText();
    // Enter ends editing: the field is removed and the entered text becomes the value before the
    // message is sent.
    panel.remove(jtexti);
    panel.requestFocus();
    this.seed = content;
    edit = false; setup();
    sendMessage();
    // Flag 1 keeps the prompt open after entry; otherwise one entry closes it.
    if (!is(1)) close();
  }

  /**
   * Sets the widget event action type, sets the value and generates an event message.
   * @param value : Data value associated with the event message
   */
  @Override
  public void setAction(String value) {
    setActionType();
    setValue(value);
    sendMessage();
  }

  @Override
  public void setValue(String seed) {
    if (is(LIMITCHARS)) seed = truncateText(seed,digits,true);
    this.seed = seed;
    refresh();
  }

  /**
   * Return current value of the prompt's text.
   * @return String seed
   */
  @Override
  public Object getValue() {
    return seed;
  }
  
  private String truncateText(String s, int digits, boolean isMessaging) {
    // File chooser paths are never truncated.
    if (isFileChooser()) return s;
    if (s.length()<=digits) return s;
    String sNew = s.substring(0,digits);
    if (isMessaging) {
      Shell.info("GPrompt: Input text '"+sNew+"' truncated due to limit of "+digits+" characters");
    }
    return sNew;
  }
  
  private void sendMessage() {
    // With this flag the value is also stored in the results table under monitorName, which poll
    // reads back.
    if (is(536870912)) {
      M.results.put(monitorName,seed);
    }
    sendWidgetMessage(label,actionType,seed);
  }
  
  @Override
  public boolean poll() {
    if (monitorName==null || !is(536870912)) return false;
    String seed_ = M.results.getS(monitorName);
    // Only a changed result value triggers an update, so a value this prompt stored itself does
    // not echo back.
    if (seed_!=null && !seed_.equals(this.seed)) {
      setValue(seed_);
      sendWidgetMessage(label,-1,seed_);
      return true;
    }
    return false;      
  }

  @Override
  public String getLegend() {
    return mouseMode==0 ? "":
           (mouseMode==4 ? "(MM=Configure)" : 
             "(LM=Edit,RM=Edit)") ;
  }

  @Override
  public int processEventMessage (String type, int mx, Object arg) {
    if (type.equals("POINTER")) {
      int nmouseMode;
      // Flag 8 blocks pointer modes; right of the arrow box is the edit area, otherwise the
      // configure area.
      if (mx>=0 && !is(8)) {
        if (px>bc.x+bc.w) nmouseMode=8;
        else nmouseMode=4; 
      }
      else nmouseMode=0;
      if (nmouseMode!=mouseMode) {
        mouseMode=nmouseMode;
        refresh(bc);
        // A mode change with mx 0 is turned into 1, which formatReadOut then receives.
        if (mx==0) mx=1;
      }
      if (is(128)) {
        int k = Math.abs(mx);
        if (k==9) refreshValue();
      }
      formatReadOut(mx);
    }
    if (!type.equals("BUTTON")) return -1;
    // Button 3 sends the current value and closes unless flag 1 is set.
    if (mx==3 && !is(1)) { sendMessage(); close(); }
    else if (mx==1 && px>bc.x && isFileChooser()) {
      // The file chooser opens with flag 1 cleared, so it closes after a selection.
      gf = new GFiles(null,"GFILE",seed,filt,raux,M,aw,ah,flags&(~1),this);
      gf.addTo(parent);
    }
    else if (mx==2 && px<bc.x) configure();
    else if (mx>0 && px>bt.x && !is(8) && !edit) {
      edit = true; setup();
      jtexti.setText(seed);
      panel.add(jtexti,0);
      placeTextInput(bc,jtexti);
      jtexti.requestFocus();
    }
    return 1;
  }
  
  public boolean isFileChooser() {
    return filt!=null && raux!=null;
  }
  
  @Override
  public int processMessage (Message message) {
    // Status -3 marks a closed widget, which then ignores messages.
    if (status==-3) return -1;
    if (message.name.equals("GPROMPT.CFG")) {
      flags = message.info;
      setup();
      refresh();
    }
    else if (message.name.equals("GFILE")) {
      // The chooser's filter and aux list are kept so the next open starts from them.
      filt = gf.getFilter();
      raux = gf.getAuxList();
      setAction((String)message.data);
      if (!is(1)) close();
    }
    else return super.processMessage(message);
    return -1;
  }
  
  public void setAux(String raux) {
    this.raux = raux;
  }
  
  public String getAux() {
    return raux;
  }
  
  public void setFilter(String filt) {
    this.filt = filt;
  }
  
  public String getFilter() {
    return filt;
  }
  
  /**
   * Return current value of the prompt's text.
   * @return String seed
   */
  public String getSeed() {
    return seed;
  }
  
  /**
   * Return number of digits (max characters) of the prompt's text field
   * @return number of digits
   */
  public int getDigits() {
    return digits;
  }

  @Override
  public String toString() {
    return toList((String)getValue(), "");
  }
  
  public void setSelectedTextColor(Color selectedTextColor) {
    jtexti.setSelectedTextColor(selectedTextColor);
  }
  
  public Color getSelectedTextColor() {
    return jtexti.getSelectedTextColor();
  }
  
  public void setSelectionColor(Color color) {
    jtexti.setSelectionColor(color);
  }
  
  public Color getSelectionColor() {
    return jtexti.getSelectionColor();
  }
  
  public void setSelectedTextColor(String selectedTextColor) {
    setSelectedTextColor(MColor.getColor(selectedTextColor));
  }

  public String getSelectedTextColorString() {
    return MColor.toString(getSelectedTextColor());
  }
  
  public void setSelectionColor(String color) {
    setSelectionColor(MColor.getColor(color));
  }
  
  public String getSelectionColorString() {
    return MColor.toString(getSelectionColor());
  }
  
  public class MPlainDocument extends PlainDocument {    
    private int limit;
    private static final long serialVersionUID = 2012021000311L;
    
    public MPlainDocument(int limit) {
      this.limit = limit;
    }
    
    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

      if (str == null) {
          return;
      }
      String okStr = str;
      // Text that would push the length past the limit is rejected whole, not cut to fit.
      if ((getLength() + str.length()) <= limit) {
          super.insertString(offs, okStr, a);
      } else if ((flags & NOWARN)==0) {
        M.warning("GPrompt: Text not accepted. Character limit of "+digits+" has been reached.");
      }
    }

  }

}
