/*
 * Shows a pipe's name, a diamond selector and a data area that can draw the pipe's fill as a
 * slider bar and its rate as text. open(Pipe) shows one given pipe; open(String, Midas) looks the
 * name up in M.pipes and lets the user cycle through or pick from all pipes. setup lays out the
 * prompt, diamond and data boxes left to right and re-resolves the pipe from the prompt. poll is
 * meant to be called repeatedly: it samples the pipe's byte counters and rate and repaints only
 * the data box.
 */
package nxm.sys.libg;

import nxm.sys.inc.Filter;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Format;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Pipe;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Time;

/**
 * GPipeMonitor widget
 */
public class GPipeMonitor extends GWidget {

  public final static String flagsList = GWidget.flagsList+",Slider,ShowRate";
  public final static int SLIDER = 0x100;
  public final static int SHOWRATE = 0x200;

  private Midas M;

  private double pread;
  private double pwrite;
  private double prate;
  private double ptime;
  private int pw, iw, ip;
  private String prompt;
  private String format;
  private String sval;
  private MBox bp, bt, bc, br;
  private int digits;
  private int promptWidth = 0;
  private int mouseMode = 0;
  private Pipe pipe;
  private Format nf;

  private final static String NOPIPE = "NOPIPE";

  private String[] pipeNames;


  /**
   * Creates a <code>GPipeMonitor</code> for a Midas <code>Pipe</code>
   * widget.
   * 
   * @param  parent  Widget parent
   * @param  prompt  Name of the pipe to monitor
   * @param  M       Midas context holding the pipes
   * @param  flags   GWidget flags
   * @param  msgHndl Message handler
   */
  public GPipeMonitor(Object parent, String prompt, Midas M, int flags, MessageHandler msgHndl) {
    super("GPipeMonitor",parent,prompt,flags,msgHndl);
    open(prompt,M);
    addTo(parent);
  }

  public GPipeMonitor(Object parent, Pipe p, int flags, MessageHandler msgHndl) {
    super("GPipeMonitor",parent,p.getName(),flags,msgHndl);
    open(p);
    addTo(parent);
  }

  /**
   * Display this Pipe. This is simple display of a single pipe.
   */
  public void open(Pipe p) {
    super.open();
    this.prompt = p.getName();
    this.pipe = p;
    promptWidth = stringWidth(prompt);
    nf = new Format();
    setFormat("##0.0#####");
    setup();
  }

  /**
   * Used for Displaying all Pipes.
   */
  public void open(String prompt, Midas M) {
    super.open();
    this.M = M;
    this.prompt = prompt;
    if (this.prompt.equals("") || this.prompt.equals("VALUE")) {
      this.prompt = NOPIPE;
    }
    getPipeNames();
    nf = new Format();
    setFormat("##0.0#####");
    setup();
  }

  /**
   * Sets the Format for this GPipeMonitor.
   * 
   * @param format The new format to be used.
   */
  public void setFormat(String format) {
    if (format == null || format.length()==0) return;
    this.format = format;
    // The data area is one character wide per format character, so the default ten-character
    // format gives a ten-character box.
    this.digits = format.length();
    nf.setFormat(this.format);
    setup();
  }

  private void getPipeNames() {
    promptWidth = stringWidth(NOPIPE);
    // PipeFilter keeps only Pipe values from the Midas pipe table.
    pipeNames = M.pipes.getKeys(PipeFilter.INSTANCE);
    ip = -1;
    for (int i = 0; i < pipeNames.length; i++) {
      promptWidth = Math.max(promptWidth, stringWidth(pipeNames[i]));
      // ip stays -1 when the prompt names no current pipe, as with NOPIPE.
      if (prompt.equals(pipeNames[i])) ip = i;
    }
  }

  @Override
  public void setup() {
    bw = is(32)?0:4;
    int hp = th+ta-compression;
    int wt = tw*digits;
    pw = promptWidth;
    bp = new MBox(bw+tw,bw,pw,hp);
    bc = new MBox(bp.x+bp.w,bw,th+tw,hp);
    bt = new MBox(bc.x+bc.w,bw+hp/2-th/2,wt,th);
    pos.w = bt.x+bt.w+tw+bw;
    pos.h = hp+bw+bw;
    if (fixWidth > pos.w) {
      pos.w = fixWidth;
      bt.w = pos.w-bt.x-bw-tw;
    }
    // A missing name sets pipe to null, while a non-Pipe value under that name leaves the current
    // pipe in place; with no Midas context, as after open(Pipe), the given pipe is kept.
    if (M != null && M.pipes != null) {
      Object value = M.pipes.get(prompt);
      if (value == null || value instanceof Pipe) {
        pipe = (Pipe)value;
      }
    }
    layout();
  }

  @Override
  public void resize(int operation) {
    super.resize(operation);
    bt.w = pos.w-bt.x-bw-tw;
  }

  @Override
  public void paint() {
    int i1 = 0;
    if (is(32)) i1 = -2;

    // A repaint clipped exactly to the data box, as poll requests, redraws only the data.
    if (bt.equals(clip)) {
      drawData();
      return;
    }

    g.setColor(theme.cwbg);
    shadowbox(0,0,pos.w,pos.h,i1);
    g.setColor(theme.cwfg);
    int x = bp.x;
    int y = pos.h/2+ta/2;
    g.drawString(prompt,x,y);
    drawArrows();
    drawData();
  }

  private void drawArrows() {
    int x = bc.x + bc.w/2;
    int y = bc.y + bc.h/2 + 1;
    int w = tw*2/3;
    drawDiamond(x,y,w,mouseMode);
  }

  /**
   * Custom draw function for PipeMonitor.  The minimal 
   * requirement for this GWidget is to: initialize a Pipe
   * and a Rate.  These will be updated via the poll()
   * method.
   */
  public synchronized void drawData() {

    int x1 = 0;
    int x2 = 1;
    double scale = 1.0D;

    if (is(SLIDER)) {
      shadowbox(bt.x,bt.y,bt.w,bt.h,0);
      if (pipe != null) {
        // Positions are taken modulo the pipe size and scaled into the bar: size 1000 and bt.w 104
        // give scale 0.1, so read 1900 maps to 90 and write 2300 to 30.
        scale = (double)(bt.w-4)/pipe.getSize();
        x2 = (int)((pwrite%pipe.getSize())*scale);
        x1 = (int)((pread%pipe.getSize())*scale);
      }
      else {
        x1 = 0;
        x2 = 1;
      }
      g.setColor(theme.cwfh);
      if (x2 > x1) {
        iw = x2-x1+1;
        g.fillRect(bt.x+2+x1,bt.y+2,iw,bt.h-4);
      }
      else if (x2<x1) {
        iw = bt.w-4-x1;
        g.fillRect(bt.x+2+x1,bt.y+2,iw,bt.h-4);
        iw = x2;
        g.fillRect(bt.x+2,bt.y+2,iw,bt.h-4);
      }
      else {
        // Equal positions mean either a full pipe, when write leads read by exactly the size,
        // which fills the whole bar, or an empty one, shown as a 1-pixel mark.
        if ((pwrite-pread) == pipe.getSize()) {
          iw = bt.w-4;
          g.fillRect(bt.x+2,bt.y+2,iw,bt.h-4);
        }
        else {
          iw = x2-x1+1;
          g.fillRect(bt.x+2+x1,bt.y+2,iw,bt.h-4);
        }
      }
    }
    else {
      g.setColor(theme.cwbg);
      g.fillRect(bt.x,bt.y,bt.w,bt.h);
    }
    g.setColor(theme.cwfg);
    if (is(SHOWRATE) && ! NOPIPE.equals(prompt)) {
      // prate already holds the pipe rate scaled by 1e-6 in poll.
      sval = nf.form(prate);
      g.drawString(sval,bt.x+2,bt.y+ta);
    }
  }

  private void sendMessage() {

  }

  public String getLegend(){
    if (mouseMode == 4)
      return "(LM=SelectPipe,MM=Configure)";
    
    return "(LM=ShowDetails,MM=ToggleSlider,RM=ToggleRate)";
  }

  @Override
  public int processEventMessage(String name, int value, Object data) {

    if (name.equals("POINTER")) {
      // Mode 0 when value is negative, 4 over the prompt, 1 or 2 over the upper or lower half of
      // the diamond, and 8 over the data area; the diamond is redrawn only when the mode changes.
      int mode = (value < 0) ? 0 :
        (px < bc.x) ? 4 :
        (px < bc.x+bc.w) ? (py < pos.h/2 ? 1 : 2) : 8;
      if (mode != mouseMode) {
        mouseMode = mode;
        refresh(bc);
        if (value == 0) value = 1;
      }
      // Update the legend readout.
      formatReadOut(value);
    }

    if (name.equals("BUTTON")) {
      int mods = value;
      if (mods > 0 && px < bc.x) {
        // The menu lists NOPIPE first and then the pipes; ip+2 makes ip of -1 point at NOPIPE. The
        // choice comes back as a SELECT PIPE message.
        if (mods == 1 && M != null) {
          getPipeNames();
          String items = NOPIPE + StringUtil.toStringBuilder(pipeNames, ",", null, false);
          new GMenu(parent, "Select Pipe", items, ip + 2, 0, this);
        }
        if (mods == 2) configure();
        if (mods == 3 && !is(1)) close();
      }
      else if (mods > 0 && px < bc.x+bc.w) {
        // Without a pipe list, as when a single pipe was opened, the diamond does nothing.
        if (pipeNames == null) return 1;
        if (pipeNames.length == 0) getPipeNames();
        if (pipeNames.length == 0) return 1;
        if (mods == 1 && py >= bc.h / 2) ip++;
        if (mods == 1 && py < bc.h / 2) ip--;
        if (mods == 3) ip--;
        // Cycling wraps both ways: with 3 pipes, ip 2 plus one becomes 0 through the modulo, and
        // ip 0 minus one becomes 2.
        if (ip < 0) ip = pipeNames.length - 1;
        ip %= pipeNames.length;
        prompt = pipeNames[ip];
        setup();
        refresh();
      }
      else if (mods > 0 && px > bt.x-4 && px < pos.w) {
        if (mods == 1 && pipe != null) new GQuery(MW,prompt,pipe,0,this);
        if (mods == 2) flags = flags ^ SLIDER;
        if (mods == 3) flags = flags ^ SHOWRATE;
        refresh();
      }
    }
    else return -1;
    return 1;
  }

  @Override
  public int processMessage(Message msg) {
    // GPIPEMONITOR.CFG replaces the flags from its info field; SELECT PIPE carries the chosen name
    // from the pipe menu.
    if (msg.name.equals("GPIPEMONITOR.CFG")) {
      setFlags(msg.info);
    } else if (msg.name.equals("SELECT PIPE")) {
      setValue( (String) msg.data);
    }
    return 1;
  }

  @Override
  public void setValue(String name) {
    if (prompt.equals(name)) return;
    // A name not in pipeNames leaves prompt and ip unchanged, but setup still runs; NOPIPE clears
    // the pipe.
    if (! name.equals(NOPIPE)) {
      for (int i=0;i<pipeNames.length;i++) {
        if (name.equals(pipeNames[i])) {
          prompt = name;
          ip = i;
          break;
        }
      }
    }
    else {
      prompt = name;
      pipe = null;
    }
    setup();
  }

  public Object getValue() {
    return prompt;
  }

  public boolean poll() {
    if (pipe == null) return false;
    double write = pipe.getInByte();
    double read = pipe.getOutByte();
    double time = Time.current();
    // Rate is refreshed, and the pipe re-fetched in case a new one was stored under the same name,
    // only when more than 1.0 has passed since the last refresh by Time.current. Between
    // refreshes, unchanged counters return false with no repaint.
    if ( (time - ptime) > 1.0) {
      prate = pipe.getRate()*1.0e-6;
      ptime = time;
      Object value = (M != null) ? M.pipes.get(prompt) : null;
      if (value != null && value != pipe && value instanceof Pipe) {
        pipe = (Pipe)value;
      }
    }
    else {
      if (write == pwrite && read == pread)
        return false;
    }
    pwrite = write;
    pread = read;
    refresh(bt);
    return true;
  }

  /**
   * Singleton filter passed to the pipe table's getKeys so the list only holds names whose values
   * are Pipe objects.
   */
  enum PipeFilter implements Filter {
    INSTANCE {
      @Override
      public boolean accept(Object object) {
        return object instanceof Pipe;
      }
    };
  }

}
