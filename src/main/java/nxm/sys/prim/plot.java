/*
 * Runs a plotting command: open() reads the command arguments to set up an MPlot panel and opens
 * each named file as a Layer. Each later process() pass pulls new data from the open layers,
 * rescales when asked and redraws. processMessage routes keys, pointer, zoom, pan, menu, dialog
 * and file messages to MPlot, menus and dialogs. Zoom, unzoom and pan messages also go to an
 * optional mimic plot and update RMIF channel properties. The fields rescale, exiting and the
 * pointer counters carry state between process passes and message handling, and most layer loops
 * start at index 1 so that entry 0 is left alone.
 */
package nxm.sys.prim;

import java.awt.Graphics;
import java.util.HashSet;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.DragBox;
import nxm.sys.libg.ExportImage;
import nxm.sys.libg.Feature;
import nxm.sys.libg.GAlert;
import nxm.sys.libg.GDialog;
import nxm.sys.libg.GFiles;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerDrawable;
import nxm.sys.libg.MJPopup;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.Theme;
import nxm.sys.net.Rmif;

public class plot extends GPrimitive
{
  /**
   * Plot type index whose constants follow the order of typeList, or 0 after setPlotType("NONE");
   * it is passed to Layer.getLayer when each layer is built.
   */
  protected int       type;
  /**
   * Bit mask of ONCLICK, ONMOTION and ONDRAG that sendMouseMessage checks before forwarding
   * pointer messages; the default forwards clicks only.
   */
  protected int       controls = ONCLICK;
  /**
   * nice defaults to 0 when pipeMode is 0 and to 1 otherwise, and process flips the values 2 and
   * -2 when the window status changes; ocm holds the complex mode from CM, where 0 lets the first
   * layer choose; oview holds the VIEW choice, where 0 lets the first layer choose.
   */
  private   int       nice, ocm, oview;
  /**
   * /RT value; isRealTimeMode reports true only when it is positive.
   */
  private   int       realtime = 0;
  /**
   * Bit mask of EXIT_* conditions that may end the command; it defaults to 0 when pipeMode is 1
   * and to EXIT_ALL otherwise, and /EXIT can override it.
   */
  private   int       exit = -1;
  /**
   * 0 means idle, 1 means a full range search is pending for the next getData, and 2 means one was
   * just applied; refresh sets 2 back to 0 after drawing.
   */
  private   int       rescale = 0;
  /**
   * Mask passed to MP.autoScale during automatic rescaling: -1 when pipeMode is 0, otherwise 2,
   * unless AUTOM gives another value.
   */
  private   int       automask = 2;
  /**
   * Default layer table from /LAYER or LAYER; openLayerFile applies it first and also sets it as
   * the fallback of any per-file table.
   */
  private   Table     laytab;
  /**
   * State of the ANIMATE time dialog: current time, a range of 0 to 86400 and a step of 1; a TIME
   * message updates atime.
   */
  private   double    atime=0, atime1=0, atime2=86400, atinc=1;
  /**
   * focus stays true until MP.getFocus succeeds in process; once exiting is true, process returns
   * 9 and refresh does nothing; unitsInit makes the first layer set the axis units only once.
   */
  private   boolean   focus, exiting, unitsInit;
  /**
   * Peer plot that gets copies of this plot's zoom and pan messages; messages that come from it
   * are applied to X only.
   */
  private   plot      mimic;
  private   rmif      rmif;
  /**
   * Zoom table from ZOOMTO, held until the first process pass so that it applies after data is
   * loaded, then cleared.
   */
  private   Table     zoomTo = null;

  /**
   * While false, pointer messages are buffered and handled by updatePointer from process rather
   * than inline in processMessage.
   */
  private final boolean ENABLE_JEFF_TITLE_CHANGES = false;
  /**
   * Number of pointer messages since the last updatePointer; pointerTime is when the first of them
   * arrived and pointerMsg is the latest one.
   */
  private       int pointerCount;
  private       double pointerTime;
  private       Message pointerMsg;

  public MPlot  MP;
  /**
   * Bits combined into exit by name, in exitList order; EXIT_ALL covers the first four but not
   * EXIT_AUTO, and getData honors AUTO only when exit equals EXIT_AUTO exactly.
   */
  public static final int EXIT_RETURN  = 0x01;
  public static final int EXIT_MENU    = 0x02;
  public static final int EXIT_MESSAGE = 0x04;
  public static final int EXIT_WINDOW  = 0x08;
  public static final int EXIT_ALL     = 0x0f;
  public static final int EXIT_AUTO    = 0x10;
  public static final String exitList = "RETURN,MENU,MESSAGE,WINDOW,AUTO";

  /**
   * Bits for controls, named in pointerMessageList order.
   */
  public static final int ONCLICK   = 0x01;
  public static final int ONMOTION  = 0x02;
  public static final int ONDRAG    = 0x04;
  public static final String pointerMessageList = "Click,Motion,Drag";

  // Receives the next mouse click once, in place of the usual MARK message.
  public interface StealsMouseClick {
    public void mouseClicked(Message m);
  }
  /**
   * One-shot click handler; it is cleared before it is called, so the handler may register again.
   */
  private StealsMouseClick stealNextClick=null;

  public static final String typeList = "LINE,RASTER,CONTOUR,MESH,POINT,DOT";
  public static final int T_LINE   = 1;
  public static final int T_RASTER = 2;
  public static final int T_CONT   = 3;
  public static final int T_MESH   = 4;
  public static final int T_POINT  = 5;
  public static final int T_DOT    = 6;

	/*	Compression in RMIF mode	*/
	public static String compressionList = "Off,Data,Plot"; 
	/**
	 * Index into compressionList starting at 0 (Off); setRmif turns 0 into 3, and
	 * modifyRmifProperty sends compression - 1 as COMP.
	 */
	private int compression = 0;

	private Table mtag=null;	// Add user defined variables to PLOT
	/**
	 * Makes the next getData run its rescale step and reapply the view even when no layer returned
	 * data; getData then clears it.
	 */
	private boolean imageFlag=false;

  /**
   * MP must be created and opened before any of its setters run, and FILE is opened only after the
   * mode, view, scale, layer table and SETUP keys are set so that the first layer sees them.
   * Always returns 0.
   */
  public int open() {
    type     = MA.getSelectionIndex("TYPE", typeList, type);
    // "DEF" marks that CNT was not given, in which case /XCNT is used.
    String cnt = MA.getS("CNT","DEF");
    if (cnt.equals("DEF")) cnt = MA.getS("/XCNT", "DEF");
    setXCnt(cnt);

    if (MA.find("/MTAG")) setMTag(MA.getTable( "/MTAG", null));

    realtime = MA.getL("/RT", 0);
    // nice becomes 0 for pipeMode 0 and 1 otherwise; an explicit /NICE replaces that value.
    nice     = M.pipeMode == 0 ? 0 : 1;
    nice     = MA.getL("/NICE", nice);
    if (M.pipeMode == 1) exit = 0;
    else exit = EXIT_ALL;
    exit     = MA.getOptionMask("/EXIT", exitList, exit);
    focus    = MA.getState("/FOCUS", M.macro == null);

    MP  = new MPlot("Plot", this);
    MW  = MP;
    // Only warns; both theme options stay set.
    if (Theme.getOption(64) && Theme.getOption(8)) {
      M.warning("Use of SWING-based widgets and menus in conjunction with"+
                 " REALTIME drawing mode for PLOTs can cause widgets/menus to"+
                 " disappear");
    }
    MP.open();

    // /INDEX is the default for /AXISINDEX, so /AXISINDEX wins when both are given.
    MP.setAxisIndex(MA.getState("/INDEX", false));
    MP.setAxisIndex(MA.getState("/AXISINDEX", MP.isAxisIndex()));
    if (MA.find("/AXISBUFFER")) MP.setAxisBuffer(MA.getD("/AXISBUFFER"));
    String view = MA.getS("VIEW");
    if (view.length() > 0) MP.setView(view);
    oview = MP.view;
    String dbMode = "";
    // /DB2 is checked after /DB and so wins; an explicit CM overrides both.
    if (MA.getState("/DB")) dbMode = "10LOG";
    if (MA.getState("/DB2")) dbMode = "20LOG";
    MP.setMode(MA.getS("CM",dbMode));
    // The chosen mode is remembered; 0 lets openLayerFile derive the mode from the first layer.
    ocm   = MP.mode;
    String axis = MA.getS("AXIS");
    if (axis.length() > 0) MP.setAxis(axis);
	    // The ONAXIS readout is only the default when no macro is running; READOUT and then
	    // /READOUT are applied after it.
	    if (ENABLE_JEFF_TITLE_CHANGES && M.macro == null) {
	    	MP.setReadout("+ONAXIS|-ONTITLE");
	    }
	    else if (M.macro == null) MP.setReadout("+ONAXIS");
	    String readout = MA.getS("READOUT","");
	    MP.setReadout(MA.getS("/READOUT", readout));
    if (MA.find("/DATEFORMAT")) {
	    	MP.setDateFormat(MA.getS("/DATEFORMAT"));
    }
    if (MA.find("DRANGEUNITS")) {
	    	MP.setDRangeUnits(MA.getS("DRANGEUNITS"));
    }
    if (MA.find("/PRECISION")) MP.setPrecision(MA.getL("/PRECISION", -1));
    String options = MA.getS("OPTIONS");
    MP.setOptions(options);
    // indexOf also matches "-DRAGZOOM", so the user can turn drag zoom off through OPTIONS;
    // without any mention it is turned on.
    if (options == null || options.indexOf("DRAGZOOM") < 0) MP.setOptions("+DRAGZOOM");
    if (MA.getState("/ALL")) MP.setOptions("+ALL|BS");
    // An explicit lower bound clears bit 0 of MP.scale and an explicit upper bound clears bit 1;
    // getData auto-scales only while either bit is set, so giving both Y1 and Y2 stops automatic
    // rescaling.
    if (MA.find("Y1") || MA.find("YMIN") || MA.find("Z1") || MA.find("ZMIN"))
      MP.scale = MP.scale & ~1;
    if (MA.find("Y2") || MA.find("YMAX") || MA.find("Z2") || MA.find("ZMAX"))
      MP.scale = MP.scale & ~2;
    MP.setScale(MA.getS("SCALE"));
    if(MA.find("RANGE")) MP.setRange(MA.getD("RANGE"));
    if (MA.find("MINRANGE")) MP.setMinRange(MA.getD("MINRANGE"));
    if (MA.find("MAXRANGE")) MP.setMaxRange(MA.getD("MAXRANGE"));
    if (MA.find("AUTOL")) MP.setScaleAvg(MA.getL("AUTOL"));
    laytab   = MA.getTable("/LAYER",MA.getTable("LAYER"));
    // -1 in pipeMode 0, otherwise 2; AUTOM overrides it.
    automask = M.pipeMode == 0 ? -1 : 2;
    automask = MA.getL("AUTOM", automask);
    MP.addTo(this);
    resize(1);
    Table table = MA.getTable("SETUP");
    // SETUP keys are set as properties of this command before any file is opened.
    if (table != null) KeyObject.setKeys(this, table, args, 1);
    openFile(MA.getRaw("FILE"));

	//	X and Y multipliers
    MP.setMult(MA.getO("/XMULT",new Data(0),false),'X');
    MP.setMult(MA.getO("/YMULT",new Data(0),false), 'Y');

    //	zoom options
    MP.setZoomAdjust(MA.getF("/ZOOMADJ", MP.zoomAdjust));
	MP.setZoomMult(MA.getF("/ZOOMMULT", MP.zoomMult));

    //	double-click zoom option
    MP.setDblClickZoom(MA.getState("/DBLCLICKZOOM", MP.dblClickZoom));
    //	mouse wheel zoom option
    MP.setMouseWheelZoom(MA.getState("/MOUSEWHEELZOOM", MP.mouseWheelZoom));

    //	keyboard shortcuts
    Table keymap = null; 
    // Key bindings come from the PLOT table under ENV.KEYMAP; MP gets null when either one is
    // missing.
    Table newTable = MR.getTable("ENV.KEYMAP"); 
    if(newTable != null) { 
    	keymap = newTable.getTable("PLOT"); 
    } 
    MP.setKeyMapTable(keymap); 
    if (MA.find("/LEGEND")) parseLegend();
    Table feat;
    if (null != (feat=MA.getTable("FEATURES")))
      MP.loadFeatures(feat);    
    if (MA.find("ZOOMTO")) {
    	Table zm = MA.getTable("ZOOMTO");
    	// An empty ZOOMTO table is ignored.
    	if (zm!=null && zm.size()>0) zoomTo = zm;
    }

    if (MA.find("/DRAGDROP")) MP.setDragAndDrop(MA.getState("/DRAGDROP"), MQ);    
    return 0;
  }

  /**
   * Both spellings of each limit are checked and the second one (XMIN after X1, and so on) is
   * applied last, so it wins. For example, X1=0 XMIN=5 leaves the user limit and MP.orx1 at 5.
   */
  private void setBoundsFromArgs() {
    if (MA.find("X1")) {MP.setUserLimits("X1", MA.getD("X1"), true); MP.orx1=MA.getD("X1");}
    if (MA.find("XMIN")) {MP.setUserLimits("X1", MA.getD("XMIN"), true); MP.orx1=MA.getD("XMIN");}
    if (MA.find("X2")) {MP.setUserLimits("X2", MA.getD("X2"), true); MP.orx2=MA.getD("X2");}
    if (MA.find("XMAX")) {MP.setUserLimits("X2", MA.getD("XMAX"), true); MP.orx2=MA.getD("XMAX");}
    if (MA.find("Y1")) {MP.setUserLimits("Y1", MA.getD("Y1"), true); MP.ory1=MA.getD("Y1");}
    if (MA.find("YMIN")) {MP.setUserLimits("Y1", MA.getD("YMIN"), true); MP.ory1=MA.getD("YMIN");}
    if (MA.find("Y2")) {MP.setUserLimits("Y2", MA.getD("Y2"), true); MP.ory2=MA.getD("Y2");}
    if (MA.find("YMAX")) {MP.setUserLimits("Y2", MA.getD("YMAX"), true); MP.ory2=MA.getD("YMAX");}
    if (MA.find("Z1")) {MP.setUserLimits("Z1", MA.getD("Z1"), true); MP.orz1=MA.getD("Z1");}
    if (MA.find("ZMIN")) {MP.setUserLimits("Z1", MA.getD("ZMIN"), true); MP.orz1=MA.getD("ZMIN");}
    if (MA.find("Z2")) {MP.setUserLimits("Z2", MA.getD("Z2"), true); MP.orz2=MA.getD("Z2");}
    if (MA.find("ZMAX")) {MP.setUserLimits("Z2", MA.getD("ZMAX"), true); MP.orz2=MA.getD("ZMAX");}  	
  }
  
  /**
   * A table value for /LEGEND sets legend properties directly; any other value is taken as the
   * corner name, with "TL" when it is empty.
   */
  private void parseLegend() {
    Table tab;
    GWidget legend;
    tab = MA.getTable("/LEGEND",null,32);
    legend = MP.createLegend();
    if (tab != null) { KeyObject.setKeys(legend, tab); }
    else {
      String corner = MA.getS("/LEGEND","TL");
      if (corner == null || corner.length() == 0) corner = "TL";
      MP.getLegend().setCorner(corner);
    }
  }

  /**
   * Returns -1 when the window status is -2 or no new data arrived, 9 once exiting is set, and 0
   * after a pass that read data.
   */
  public int process() {
    Layer layer;
    int dmode, got=0, file;
    PlotFile pf;

    if (MP.status == -2) return -1;
    if (exiting) return 9;
    // Focus is requested on each pass until MP.getFocus returns true.
    if (focus) focus = !MP.getFocus();
    // When nice is 2 and the status becomes -1, nice becomes -2 and each open layer file is
    // reconnected with -2; when the status returns to 1 it goes back to 2. For example, nice=2 and
    // status=-1 give pf.connect(-2) on every file layer.
    if (nice == 2 && MP.status == -1 || nice == -2 && MP.status == 1) {
      nice = -nice;
      for (file=1;file<MP.layers.size();file++) {
        layer = MP.layers.get(file);
        pf = layer.pf;
        if (pf != null) pf.connect(nice);
      }
    }
    // A nonzero data mode reads data and a mode of 0 or more refreshes, so a negative mode reads
    // without drawing.
    dmode = MP.dataMode();
    if (dmode != 0) got = getData();
    if (dmode >= 0) {
      if (got > 0) refresh(got);
      else if (got == 0 && MP.needRefresh()) {
        Time.sleep(0.1);
        refresh(MP.needLayerRefresh() ? 0 : 1);
      }
    }

    //	ZOOMTO support
    if (zoomTo != null) {
    	// Routed through processMessage so it follows the same zoom and forwarding path as a user
    	// zoom.
    	processMessage(new Message("ZOOM",0,zoomTo) );
    	zoomTo = null;
    }

    if (!ENABLE_JEFF_TITLE_CHANGES && pointerCount > 0) {
      // Buffered pointer messages are handled no more often than every 0.1 s, measured from the
      // first message of a burst.
      if ((Time.current() - pointerTime) > 0.1) updatePointer();
    }
    if (MP.needCrossHairRefresh()) MP.updateCursor();
    if (got <= 0) return -1;
    return 0;
  }

  /**
   * Features are cleared and every layer file is closed before the panel is closed.
   */
  public int close() {
  	MP.features.clear();
    closeFile("*");
    MP.close();
    return 0;
  }

  public int   processReady() {return 1;};

  public void setFile(String file) { openFile(file); }

  public void openFile(String fquals) {
    openFile(fquals, null);
  }
  
  /**
   * fquals is a '|'-separated list. Each field may be a file name, a result name holding a table
   * or a table string or .tbl path, or an inline table; tables without FILENAME become layers of
   * their own, and in the others FILENAME names the file while the remaining keys become its layer
   * qualifiers.
   */
  public void openFile(String fquals, Table quals) {
    BaseFile bf;
    PlotFile pf;
    Layer layer;
    Object qo;
    Table fq = null;
    Args.SplitArg sa;
    String list, tag2;
    int f;
    // Detects duplicate tags only among the files opened in this call.
    HashSet<String> fileTags = new HashSet<String>();

    MP.setAxisIndex(MA.getState("/INDEX", false));
    MP.setAxisIndex(MA.getState("/AXISINDEX", MP.isAxisIndex()));
    MP.viewLimits = new Table();	//	reset on any file/layer change
    if (fquals == null) fquals = "";

	//	user-supplied table may contain various args keys that we recognize
    if (quals != null) {
    	// Caller qualifiers are merged into args before the file list is split.
    	updateArgs(quals);
    }

    sa = MA.getSplitArg(fquals,'|');
    for (f=0; f < sa.getFields(); f++) {
      list = sa.getField(f);
      if (list.length() == 0) continue;
      // Result names are looked up in upper case; a String result is used only when it looks like
      // a table or a .tbl path.
      if ( MR.containsKey(list.toUpperCase()) ) {
      	qo = MR.get(list.toUpperCase());
      	if (qo instanceof Table) list = ((Table)qo).toString();
      	else if (qo instanceof String  && ( ((String)qo).startsWith("{") || ((String)qo).endsWith(".tbl") ) ) list = (String)qo;
      }
      fq = null;

      //	a table entry without FILENAME describes a layer of its own
      if (list.startsWith("{") || list.endsWith(".tbl") ) {
        fq = Convert.o2t(list, M);
        tag2 = fq.getS("FILENAME");
        if (tag2 == null) {
          layer = Layer.getLayer(fq);
          KeyObject.setKeys(layer, fq, args, 0);
          // Duplicate layer names only produce a warning; the layer is still added.
          if (MP.getLayers() != null && MP.getLayers().findKey(layer.getName())>=0) {
        	  M.warning("PLOT: Multiple layers found with TAG=" + layer.getName() + ". Use new TAG=<tag> qualifier in order to show both layers.");
          }
          MP.addLayer(layer);
          continue;
        }
        list = tag2;
        fq.remove("FILENAME");
      }

      bf = BaseFile.getInstanceFor(this, list);
      // Names that start with "_" skip the existence check.
      if (list.startsWith("_") || bf.find(-1)) {
        if (bf instanceof PlotFile) {
        	bf.setFlags(16384);
          layer = new Layer();
          layer.setFile((PlotFile)bf);          
          if (fileTags.contains(layer.pf.getTag())) {
        	  M.warning("PLOT: Multiple layers found with TAG=" + layer.pf.getTag() + ". Use new TAG=<tag> qualifier in order to show both layers.");
          }
          fileTags.add(layer.pf.getTag());
          Table qualifier = (Table)bf.getQualifier("LAYER");
          // The placeholder layer is registered here only when the LAYER qualifier has no GROUP
          // key; openLayerFile adds the layer built from the file in either case.
          if ( qualifier == null || qualifier.get("GROUP") == null) {
        	  MP.addLayer(layer.pf.getTag(), layer);
          }
          openLayerFile(layer, layer.pf, fq);
        }
        else M.warning("File "+bf.getName()+" is not a PlotFile");
      }
      else {
        // Theme option 64 selects a popup dialog; otherwise a GAlert reports the missing file.
        if (Theme.getOption(64)) MJPopup.createOk(MP.getPanel(), getID()+": NoFile", 0, "File "+bf.getName()+" not found").display(0);
        else new GAlert(MP, "NoFile", "File "+bf.getName()+" not found", "OK", 1, 0, this);
      }
    }
  }
  
  /**
   * Every key is copied into args in upper case with a string value; /ALL and /NICE are also
   * applied at once because open() has already read them.
   */
  private void updateArgs(Table quals) {
	  	if (quals == null) return;
	    String [] dataKeys = quals.getKeys();
	    String keyU;
	    for (String key : dataKeys) {
	    	keyU = key.toUpperCase();
	    	args.put(keyU, quals.get(keyU).toString() );
	    	//	process any special cases here
	    	if ( keyU.equals("/ALL") ) { 
	    		MP.setOptions("+ALL|BS");
	    	}
	    	else if ( keyU.equals("/NICE") ) {
	    		nice     = quals.getL("/NICE", nice);
	    	}
	    }
	    return;
  }

  
  /**
   * The layer table is the first found among the given qualifiers, the file's LAYER qualifier, the
   * DataFile PLOTLAYERTABLE keyword and laytab. laytab keys are applied first and the file's own
   * table second, so the file's keys win.
   */
  private void openLayerFile(Layer layer, PlotFile file, Table fileq) {
    String name;
    Table table, laytable;
    Layer newlay;
    int index;

    MP.viewLimits = new Table();	//	reset on any file/layer change
    name = layer.name;
    // Position of the placeholder name in MP.layers; 1 marks the first data layer, which sets the
    // plot-wide defaults below.
    index = MP.layers.find(name);
    // With nice on, a file that does not exist yet is left for getData to open on a later pass.
    if (nice > 0 && !file.find(-1)) return;
    if(!file.open(64)) return;

	if(fileq == null) table = Convert.o2t(file.getQualifier("LAYER"), M);	//	LAYER qualifier of the file
    else  table = fileq;
    if (table == null && file instanceof DataFile) {	//	look for PLOTLAYERTABLE from the file header
        laytable = Convert.o2t(((DataFile)file).keywords.get("PLOTLAYERTABLE"), M);
    	if (laytable != null) table = laytable;
    }
    if (table == null) table = laytab;	//	default layer table from the LAYER argument
    else if (laytab != null) table.setPrevious(laytab);

    newlay = Layer.getLayer(table, file, type );
    // Unsupported files are closed so that no handle is left open.
    if (newlay == null) {
      M.warning("File type not supported by plotter: "+file);
      file.close();
      return;
    }
    newlay.init(this, name, index, file, table, layer);
    if (laytab != null) KeyObject.setKeys(newlay, laytab, args, 0);
    if (table != laytab) KeyObject.setKeys(newlay, table, args, 0);
    MP.addLayer(newlay);
    // Only the first layer chooses the complex mode and view when none was given, rescales when
    // the plot is not zoomed, and sets the axis units once.
    if (index == 1) {
      if (ocm == 0) MP.setMode(determineComplexMode(newlay), false);
      if (MP.getZoomLevel() == 0) MP.rescale(true);
      if (oview == 0) MP.setView(newlay.getDefaultView());
      if (!unitsInit) {
        MP.setXUnits(newlay.getXUnits());
        MP.setYUnits(newlay.getYUnits());
        MP.setZUnits(newlay.getZUnits());
        unitsInit = true;
      }
    }
    // Asks getData for a full range search on the next pass whenever the plot is not zoomed.
    if (MP.getZoomLevel() == 0) rescale = 1;
  }

  /**
   * "*" closes every layer; any other name closes the layer with that key (ignoring case) and
   * removes a drawable of that name from every other LayerDrawable. The loop runs backwards down
   * to index 1 so that removals do not shift entries not yet visited.
   */
  public void closeFile(String file) {
    Layer layer;
    String key;
    int f;

    MP.viewLimits = new Table();	//	reset on any file/layer change
    for (f=MP.layers.size()-1; f>0; f--) {
      key = MP.layers.getKey(f);
      layer = MP.layers.get(f);
      if (file.equals("*") || key.equalsIgnoreCase(file)) {
        MP.removeLayer(key);
        if (layer.pf != null) layer.pf.close();
      }
      else if (layer instanceof LayerDrawable) {
      	((LayerDrawable)layer).removeDrawable(file);
      }
    }
    // States 3 and 10 skip the reset and redraw; when only entry 0 remains, the zoom is cleared as
    // well.
    if (state != 3 && state != 10) {
      MP.reset(-1);
      if(MP.layers.size() == 1) MP.unzoom(0);
      refresh();
    }
  }

  /**
   * "*" removes every feature; otherwise names match ignoring case. The same key is then removed
   * as a drawable from each LayerDrawable.
   */
  public void removeFeature(String key) {
    KeyVector features = MP.getFeatures();
    int f;
    boolean all = key.equals("*");
    
    for (f = features.size()-1; f>= 0; f--) {
      String fkey = features.getKey(f);
      if (all || fkey.equalsIgnoreCase(key)) MP.removeFeature(fkey);
    }
    
    Layer layer;
    for (f=MP.layers.size()-1; f>0; f--) {
    	layer = MP.layers.get(f);
    	if (layer instanceof LayerDrawable) {
    		((LayerDrawable)layer).removeDrawable(key);
    	}
    }
  }

  /**
   * Returns the last positive layer result of this pass, or 0 when no layer returned data.
   */
  private int getData() {
    int f, result=0, autoScale;
    Layer layer;
    PlotFile pf;

    // Auto-scaling runs only when no full rescale is pending, a scale bit is set and the averaging
    // length is positive; for example scale=3, AUTOL=4 and rescale=0 give autoScale=1.
    autoScale = (rescale == 0 && (MP.scale & 0x03) != 0 &&
                 MP.getScaleAvg() > 0) ? 1 : 0;
    for (f=1;f<MP.layers.size();f++) {
      layer = MP.layers.get(f);
      pf = layer.pf;
      // A LayerDrawable has no file but is still asked for data.
      if (pf != null && pf.isOpen() || layer instanceof LayerDrawable) {	//	LayerDrawable has no pf
        int ret = layer.getData(0);
        if (ret > 0) {
          result = ret;
          if (autoScale != 0 && !layer.isPaged) layer.findRange();
        }
        else if (ret == -1) pf.close();
        // Ends the command at the first layer with no data when exit is exactly EXIT_AUTO.
        if (exit == EXIT_AUTO && ret <= 0) exiting = true;
      }
      else if (pf != null && nice > 0) openLayerFile(layer, pf, null);
      else if (autoScale != 0 && layer.getNeedsRescale()) { rescale = 1; result = 1;}
    }
    
    // A full rescale finds the data range, applies the command-line bounds and units, uses the
    // range and then applies the view bounds; this order lets the user bounds override the data
    // range.
    if (result > 0 || imageFlag) {
    	if (rescale > 0) {
    		MP.findRange();
    		setBoundsFromArgs();	//	override user X.., Y.., Z.. bounds from command line if present
    		MP.applyUserBounds("OUTER");
    		if (MA.find("XU")) MP.setXUnits(MA.getS("XU"));		//	command line overrides XU, YU, ZU
    		if (MA.find("YU")) MP.setYUnits(MA.getS("YU"));
    		if (MA.find("ZU")) MP.setZUnits(MA.getS("ZU"));
    		MP.useRange();
    		MP.applyUserBounds("VIEW");
    		rescale = 2;
    	} 
    	else if(autoScale != 0 && result != 3  && MP.getZoomLevel() == 0) {
    		if ( MP.autoScale(automask, false) ) rescale = 2;
    	}
    }
    if (imageFlag) {
      // Reapplies the current view once after an image load.
      MP.setView(MP.view,false,true);	// reapply the current view
      imageFlag = false;
    }
    return result;
  }

  private void refresh() { refresh(0); }

  /**
   * Nothing is drawn in states 6, 3 or 10 or while exiting. Mode 2 leaves queued REFRESH messages
   * in place, and a pending rescale forces a full redraw (mode 0). Drawing needs status 1, but
   * rescale 2 is cleared whether or not drawing happened.
   */
  private void refresh(int refresh) {
    if (state == 6 || state == 3 ||
        state == 10 || exiting) return;
    if (refresh != 2) MQ.remove("REFRESH");
    if (rescale > 0) refresh = 0;
    if (MP.status == 1) MP.refresh(refresh);
    if (rescale == 2) rescale = 0;
  }

  private void resize(int mode) {
    MP.resize();
  }

  public boolean isRealTimeMode() { return (realtime>0); }
  public boolean isReverseColorsMode() { return MA.getState("/REVERSECOLORS", false); }

  @InternalUseOnly
  public void setImageFlag(boolean setVal) {
    imageFlag=setVal;    
  }
  
  public void setDragAndDrop(boolean isDraggable){
    MP.setDragAndDrop(isDraggable, MQ);
  }

  public void setXCnt(int ctrls) {
    if (ctrls == controls) return;
    controls = ctrls;
  }
  public void setXCnt(String value) {
    // The current mask is passed as the default, so a value that names no bit keeps the mask.
    setXCnt(Parser.mask(pointerMessageList, value, controls));
  }
  public void setMTag(Table tbl) {
    mtag=tbl;
  }
  public Table getMTag() {return mtag;}

  public int processMessage(Message m) { return processMessage(m, false); }

  /**
   * When thisIsMe() is false, only PAINT, POINTER, DRAG, PAN and clone=true messages are handled
   * directly; the rest are queued on MQ and -1 is returned.
   */
  public int processMessage(Message m, boolean clone) {
    String data;
    Position pos;
    int flags=0;
    DragBox dragBox;
    
    // The M key becomes a MENU message handled below, A toggles the INDEX readout, and Enter exits
    // when EXIT_RETURN is set.
    if (m.name.equals("KEYPRESS")) {
      data = (String)m.data;
      if (data.equalsIgnoreCase("M")) m.name = "MENU";
      else if (data.equalsIgnoreCase("A")) {
        MP.setReadout( "~INDEX");
        return -1;
      } else if (data.equalsIgnoreCase("Enter")) {   	  
      	if ((exit&EXIT_RETURN) != 0) {
          MP.cancel=true;
          exiting = true;
        }
      	return -1;
      }
    }
    else if (m.name.equals("KEYRELEASE")) return -1;
    // In pipeMode 3, drags draw the rubber box and are forwarded first, then dispatch continues as
    // usual.
    if (M != null && M.pipeMode == 3 && m.name.equals("DRAG")) {
      MP.rubberbox(0);
      sendMouseMessage(m, ONDRAG);
    }
    if (!thisIsMe()) {
      if (clone || "PAINT".equals(m.name) || "POINTER".equals(m.name) ||
          "DRAG".equals(m.name) || "PAN".equals(m.name)) ;
      else { MQ.put(m); return -1; }
    }
    // PAINT and RESIZE are handled before MPlot; a result of 1 from MP.processMessage, or any
    // result other than -1 from the superclass, ends dispatch before the name checks below.
    if (m.name.equals("PAINT")) MP.paint((Graphics)m.data);
    else if (m.name.equals("KEYPRESS")) ;
    else if (m.name.equals("RESIZE")) {
      setCursor(null);
      resize(0);
      if (M.pipeMode == 3) MP.cancel = false;
    }
    else if (MP != null && MP.processMessage(m, getMessageHandler(), this) == 1) ;
    else if (super.processMessage(m) != -1) ;
    else if (m.name.equals("POINTER") || m.name.equals("DRAG")) {
    	// A pointer message with info 9 is ignored.
    	if(m.info == 9) return 0;
    	if (ENABLE_JEFF_TITLE_CHANGES) {
      		m.data = MP.getPosition();
      		MP.formatReadout(m.info);
      		MP.updateCursor();

      		if (m.name.equals("DRAG")) {
      			setCursor("Crosshair");
      			MP.rubberbox(0);
      			sendMouseMessage(m, ONDRAG);
      		}
      		else {
      			setCursor(null);
      			m.name = "MARK";
      			if (MP.px > MP.ix1 && MP.px < MP.ix2 &&
      					MP.py > MP.iy1 && MP.py < MP.iy2) 
      				sendMouseMessage(m, ONMOTION);
      		}
    	}
    	else {
    		// The time of the first message in a burst starts the throttle interval, and only the
    		// newest message is kept.
    		if (++pointerCount == 1) pointerTime = Time.current();
    		pointerMsg = m; 
    	}
    }
    else if (m.name.equals("FOCUS") || m.name.equals("MOVED")) ;
    else if (m.name.equals("HOVER")) {
      m.data = MP.getPosition(MP.px,MP.py);
      sendMouseMessage(m, ONCLICK);
    }
    else if (m.name.equals("BUTTON")) {
      // Only the last two digits of info are tested, so 1 and 101 both count as a button-1 click
      // and become MARK.
      if (m.info % 100 == 1) {
        m.name = "MARK";
        m.data = MP.getPosition(MP.px,MP.py);
        // The handler is cleared before it is called, so a single click goes to it and later
        // clicks go back to MARK.
        if (stealNextClick!=null) {
          StealsMouseClick s=stealNextClick;
          stealNextClick=null;
          s.mouseClicked(m);
        } else {
          sendMouseMessage(m, ONCLICK);
        }
      }
    }
    else if (m.name.equals("REFRESH")) {
      // The refresh(0) that follows also drops any other queued REFRESH messages.
      MP.resetForRefresh();
      refresh();
    } else if (m.name.equals("HOLDREFRESH")) {
      MP.setHoldRefresh((String)m.data);
    }
    else if (m.name.equals("RESIZE")) {
      setCursor(null);
      resize(0);
    }
    else if (m.name.startsWith("DRAGBOX")) {
      setCursor(null);
      MP.rubberbox(-1);
      sendMessage(m);
    }
    else if (m.name.equals("DBLCLICK")) {
    	MP.setDblClickZoom(Convert.o2z(m.data));
    }   
    else if (m.name.equals("DBLCLICKZOOM")) {
    	sendMessage(m);
    }
    else if (m.name.equals("DBLCLICKUNZOOM")) {
    	sendMessage(m);
    }
    else if (m.name.startsWith("ZOOMIN")) {
    	// ZOOMIN and ZOOMOUT are tested before the plain ZOOM prefix, which would also match them.
    	handlePercentZoomMessage(m);
    }
    else if (m.name.startsWith("ZOOMOUT")) {
    	handlePercentZoomMessage(m);
    }
    else if (m.name.startsWith("ZOOM")) {
      setCursor(null);
      flags = 0;
      MP.rubberbox(-1);
      // An X or Y after the first letter selects the axes: ZOOMX gives 1, ZOOMY gives 2 and ZOOMXY
      // gives 3; a message from the mimic always uses X only.
      if (m.name.indexOf('X') > 0) flags |= 1;
      if (m.name.indexOf('Y') > 0) flags |= 2;
      if (m.from == mimic && mimic != null)
        flags = 1;
      if (MP.zoom(m.data, flags)) {
        refresh();
        sendMessage(m);
      }
    }
    else if (m.name.equals("UNZOOM")) {
      if (MP.unzoom()) {
        refresh();
        // info carries the new zoom level, or -1 when there was nothing to unzoom; the message and
        // the zoom bounds are sent either way.
        m.info = MP.getZoomLevel();
      }
      else m.info = -1;
      dragBox = MP.getZoomBounds();
      addTimeValuesFromPlot(dragBox);
      m.data = dragBox;
      sendMessage(m);
    }
    else if (m.name.equals("PANXY")) {
      // info -9 selects the resize cursor; mode 3 is used for the redraw.
      setCursor(m.info == -9 ? "NERESIZE" : "MOVE");
      flags = 3;
      if (mimic != null && m.from == mimic) flags = 1;
      if (MP.panxy(m.data, flags)) {
        refresh(3);
        sendMessage(m);
      }
    }
    else if (m.name.equals("PANX")) {
      setCursor("MOVE");
      if (MP.panxy(m.data, 1)) {
        refresh();
        sendMessage(m);
      }
    }
    else if (m.name.equals("PANY")) {
      setCursor("MOVE");
      flags = 2;
      if (mimic != null && m.from == mimic) flags = 1;
      if (MP.panxy(m.data, flags)) {
        refresh();
        sendMessage(m);
      }
    }
    else if (m.name.equals("PANTW")) {
      setCursor("MOVE");
      if (MP.pantw(m.data, m.info)) {
        refresh();
        sendMessage(m);
      }
    }
    else if (m.name.equals("PANOBS") || m.name.equals("PANGEO")) {
      setCursor("HAND");
      if (MP.panobs(m.data)) {
        refresh(3);
        sendMessage(m);
      }
    }
    else if (m.name.equals("MENU")) new GMenu(MP, "Plot", "Files,Layers,Features,View,Mode,Scale,Axis,Readout,Legend,Options,Query,Export,More,Exit", 0, 0, this);
    else if (m.name.equals("PLOT")) {
      data = (String)m.data;
      if (data.equals("FILES")) {
    	int nlayers=MP.layers.size();
	    // The menu lists the layer keys from index 1 onward.
	    new GMenu(MP, "File", "AddNew,Reread,"+ MP.layers.getKeyList(1,nlayers), 0, 0, this);
      }
      else if (data.equals("QUERY")) {
    	  new GQuery (MP, "Query Plot",this, 0, this);
      }
	 else if (data.equals("FEATURES")) {
		 String featureList;
		 if (MP.features.size() > 0) featureList = "Load,Save,AddNew,DeleteAll,"+MP.features.getKeyList();
		 else featureList = "Load,Save,AddNew";
		 new GMenu(MP, "Feature", featureList, 0, 0, this);
	 }
      else if (data.equals("MORE")) 
    	  new GMenu(MP, "More", "Window,Controls,Animate,Theme,Precision,Type,~Dots,Locate,GoToLocation", 0, 0, this);
      else if (data.equals("TYPE")) 
    	  new GMenu(MP, "Type", typeList, 0, 0, this);
      else if (data.equals("EXIT")) {
        if ((exit&EXIT_MENU) != 0) {
          MP.cancel=true;
          exiting = true;
        }
      }
      else if (data.equals("EXPORT")) {
        final String [] types = ExportImage.getFileTypes(true);
        final String type = ExportImage.getSuggestedType();
        
        String  wild = "*."+StringUtil.join(types, "|");
        // Without an image writer only a dialog is shown; otherwise the file chooser suggests
        // myplot with the suggested extension.
        if (types.length == 0) new GDialog(MP, "Can not export plot: Java can not find an appropriate export library.", 0, 0, 0, null);
        else {
            flags = Parser.mask(GFiles.flagsList, "QUAL|SINGLEAUX|HIDEOPTS", 0);
            new GFiles(MP, "ExportImage", "myplot." + type, wild, null, M, 0, 0, flags, this);    	  
        }        
      }
      else MP.configure(data);
    }
    else if (m.name.equals("EXPORTIMAGE")) {
      FileName fname = FileName.toFileName(m.data);
      String ext = fname.getExt();
      // A name with no extension gets the suggested image type.
      if (ext==null || ext.length()==0) {
        ext = ExportImage.getSuggestedType();
        fname.setExt(ext);
      }
      M.info("Exporting image " + fname);
      try {
        MP.exportImage().writeToFile(fname.toLocalFileName(), ext);
      }
      catch (Exception e) {
        M.printStackTrace("Unable to export image TYPE="+fname.getExt()+" FILENAME="+fname+".", e);
      }      
    }
    else if (m.name.equals("NOFILE")) ;
    else if (m.name.equals("MORE")) {
      data = (String)m.data;
      if (data.equals("WINDOW")) new GMenu(MP, "Window", "Toggle,Push,Pop,Panel", 0, 0, this);
      else if (data.equals("CONTROLS")) new GMenu(MP, "Controls", pointerMessageList, controls, 1024, this);
      else if (data.equals("ANIMATE")) new GValue(MP, "Time", atime, atime1, atime2, atinc, 'T', 0, this);
      else if (data.equals("THEME")) new GMenu(MP, "Theme", "DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Nak", 0, 0, this);
      else if (data.equals("PRECISION")) new GValue(MP, "Precision", (MP.getPrecision()), -1, 20, 1, 'L', 0, this);
      else if (data.equals("TYPE")) new GMenu(MP, "Type", typeList, type, 0, this);
      else if (data.equals("~DOTS")) {
        // Every data layer's line type is set to ~DOT.
        for (int f=1;f<MP.layers.size();f++) 
          MP.layers.get(f).getLine().setType("~DOT");
      }
      else if (data.equals("LOCATE")) {
    	  // Marks the current position with a red text-and-symbol feature named YOUAREHERE and
    	  // opens its dialog.
    	  pos = MP.getPosition();
    	  Feature feature;
    	  feature = new Feature();
    	  feature.getLine().setColor("RED");
    	  feature.setType("TEXT|OSYMBOL");
    	  feature.setText("YouAreHere");
    	  feature.setX(pos.x);
    	  feature.setY(pos.y);
    	  MP.addFeature("YOUAREHERE", feature);
    	  feature.dialog();
      }
      else if (data.equals("GOTOLOCATION")) {
    	  goToLocationDialog();
      }
    }
    else if (m.name.equals("GOTOLOCATION")) {
    	goToLocationHandler((Table)m.data);
    }
    else if (m.name.equals("FILE") || m.name.equals("LAYER") ) {
      data = (String)m.data;
      // ADDNEW opens a file chooser, REREAD rereads every layer from index 1, and any other value
      // is taken as a layer key to configure.
      if (data.equals("ADDNEW")) {
        flags=Parser.mask(GFiles.flagsList, "PATH|EXT", 0);
        new GFiles(MP, "OpenFile", null,
                   "*.tmp|prm|shp|jpg|png", null,
                   M, 0, 0, flags, this);
      }
      else if (data.equals("REREAD")) {
              //take a list of open layers and reread them
    	  Layer l;
    	  for(int i=1;i<MP.layers.size();i++) {
    		  l = MP.layers.get(i);
    		  l.reread();
    	  }
      }
      else {
    	  Layer l;
    	  l = MP.layers.get((String)m.data);
    	  l.configure();
      }
    }
    else if (m.name.equals("LOADFEATURESFROMFILE")) {
    	MP.loadFeatures((String)m.data);
    }
    else if (m.name.equals("SAVEFEATURESTOFILE")) {
    	MP.saveFeatures((String)m.data);
    }
    else if (m.name.equals("FEATURE")) {
    	data = (String)m.data;
    	if (data.equals("LOAD")) {
            new GFiles(MP, "LoadFeaturesFromFile", null,
            		"*.tbl",
                    null, M, 0, 0, 
                    Parser.mask(GFiles.flagsList, "EXT", 0), this);
    	}
    	else if (data.equals("SAVE")) {
            new GFiles(MP, "SaveFeaturesToFile", null, "*.tbl", 
            			null, M, 0, 0, 0, this);
     	} else if (data.equals("ADDNEW")) {
     		pos = MP.getPosition(MP.px, MP.py);
     		Feature feature;
     		feature = new Feature();
     		feature.setX(pos.x);
     		feature.setY(pos.y);
     		// Names count up from the current size, so with 2 features the new one is F3.
     		MP.addFeature("F"+(MP.features.size()+1), feature);
     		feature.configure();
    	} else if (data.equals("DELETEALL")) {
        	new GMenu(MP, "Delete All Features?", "Yes,No", 0, 0, this);
    	}
      	else {
    		MP.features.get(data).configure();
    	}
    }
    else if (m.name.equals("DELETE ALL FEATURES?")) {
    	// Only the answer "YES" removes the features.
    	if ("YES".equals(m.data)) MP.removeAllFeatures();
    }
    else if (m.name.equals("CONTROLS")) controls = m.info;
    else if (m.name.equals("SHOW")) MP.display(m.info);
    else if (m.name.equals("SHOWN")) { if(MP.status != -2) MP.status = m.info; }
    else if (m.name.equals("WINDOW")) {
      data = (String)m.data;
      if (data.equals("CLOSING")) {
        if ((exit&EXIT_WINDOW) != 0)  {
          MP.cancel=true;
          exiting = true;
        }
      }
      else if (data.equals("TOGGLE")) MP.pop(-1);
      else if (data.equals("PUSH")) MP.pop(0);
      else if (data.equals("POP")) MP.pop(1);
    }
    else if (m.name.equals("OPENFILE")) {
      // info -1 replaces all layers instead of adding to them. OUTERLIMITS and VIEWLIMITS from the
      // qualifiers are applied after the files open.
      if (m.info == -1) closeFile("*");
      imageFlag = false;
      Table table = Convert.o2t(m.quals);
      openFile(Convert.o2s(m.data), table);
      if (table != null) {
    	  Table table1 = table.getTable("OUTERLIMITS");
    	  if(table1 !=null) {
    		  for(String key: table1.getKeys()) {
    			  MP.setOuterLimits(key, table1.getD(key));  	    			  
    		  }
    	  }
    	  table1 = table.getTable("VIEWLIMITS");
    	  if(table1 !=null) {
    		  for(String key: table1.getKeys()) {
    			  MP.setViewLimits(key, table1.getD(key));  	    			  
    		  }
    	  }    	  
      }
    }
    else if (m.name.equals("CLOSEFILE")) closeFile((String)m.data);
    else if (m.name.equals("TIME")) { atime = Convert.o2d(m.data); MP.setTime(atime); }
    else if (m.name.equals("TYPE")) { setType((String)m.data); refresh(); }
    else if (m.name.equals("PRECISION")) { MP.setPrecision(Convert.o2l(m.data)); refresh(); }
    else if (m.name.equals("THEME")) { MP.setTheme((String)m.data); refresh(); }
    else if (m.name.equals("REPARENT")) { MP.reParent(m.data); refresh(); }
    else if (m.name.equals("EXIT")) {
      // Returns 9 only when EXIT_MESSAGE is allowed; otherwise EXIT is ignored.
      if ((exit&EXIT_MESSAGE) != 0) return 9;
    }
    else if (m.name.equals("XCUT")) {
    	if (!thisIsMe()) {MQ.put(m); return -1;}
    	// Without data the cut uses the current pointer pixel; WIN may name a target plot.
    	if (m.data == null) m.data = new Table("IX="+MP.px+",IY="+MP.py); //same as current mouse position
    	doXYCut("X", ( (Table)m.data ).getL("IX", MP.px), ( (Table)m.data ).getL("IY", MP.py)
    			, (plot)( (Table)m.data ).getO("WIN"));
    }
    else if (m.name.equals("YCUT")) {
    	if (!thisIsMe()) {MQ.put(m); return -1;}
    	if (m.data == null) m.data = new Table("IX="+MP.px+",IY="+MP.py); //same as current mouse position
    	doXYCut("Y", ( (Table)m.data ).getL("IX", MP.px), ( (Table)m.data ).getL("IY", MP.py)
    			, (plot) ((Table)m.data ).getO("WIN"));
    }
    else if(m.name.equals("DROPDATA")){
    	sendMessage(m);
    }    
    else M.warning("Unhandled message name="+m.name+" in PLOT from "+m.from);
    return 0;
  }

  /**
   * Resets the counter so the next pointer message starts a new interval, and replaces the
   * buffered position with the current one. MARK is sent only when the pointer is strictly inside
   * the plot area.
   */
  private void updatePointer() {
    if (pointerMsg==null) return;
    pointerCount = 0;
    Message m = pointerMsg;
    m.data = MP.getPosition();
    MP.formatReadout(m.info);
    MP.updateCursor();

    if (m.name.equals("DRAG")) {
      setCursor("Crosshair");
      MP.rubberbox(0);
      sendMouseMessage(m, ONDRAG);
    }
    else {
      setCursor(null);
      m.name = "MARK";
      if (MP.px > MP.ix1 && MP.px < MP.ix2 &&
    	  MP.py > MP.iy1 && MP.py < MP.iy2) 
    		  sendMouseMessage(m, ONMOTION);
    }
  }

  /**
   * PERCENT comes from the qualifiers, or else from the message data; in the second case it is
   * written back into the qualifiers so that the forwarded message carries it.
   */
  private void handlePercentZoomMessage(Message m) {
		float percent = 0.50f;
		boolean found = false;
		Table quals = null;

		if (m.quals != null) {
			quals = (Table) m.quals;
			if (quals.containsKey("PERCENT")) {
				// Found the value, use that.
				percent = quals.getF("PERCENT", percent);
				found = true;
			}
		}
    	if( found == false ){
			// Percent wasn't in qualifiers, check if it was in data (alternate
			// usage from gui dialog)
    		percent = Convert.o2f(m.data,this);
    		if (quals==null) quals = new Table();
    		quals.put("PERCENT", percent);
    		m.quals = quals;
    	}
	    
    	// A positive value or -1 is passed to MPlot; for example, data 0 uses the default zoom
    	// step. Any name other than exactly ZOOMIN zooms out.
    	if (percent > 0.f || percent == -1.f) {
    		if (m.name.equals("ZOOMIN")) MP.zoomIn(percent);
    		else MP.zoomOut(percent);
    	} else {
	     	if (m.name.equals("ZOOMIN")) MP.zoomIn();
	    	 else MP.zoomOut();
    	}
    	DragBox dragBox = MP.getZoomBounds();
    	addTimeValuesFromPlot(dragBox);
    	m.data = dragBox;    	
	    sendMessage(m);
    }
  
  /** Copies the time range of the {@link MPlot} into the {@link DragBox}. */
  private void addTimeValuesFromPlot(DragBox dragBox) {
    // Ordering the bounds keeps TMin no greater than TMax even when the plot's time range is
    // reversed; T1 and T2 are copied unchanged.
    double tmin = Math.min(MP.getTMin(), MP.getTMax());
	double tmax = Math.max(MP.getTMin(), MP.getTMax());
		    
	dragBox.setTMin(tmin);
	dragBox.setT1(MP.getT1());
	  
    dragBox.setTMax(tmax);
	dragBox.setT2(MP.getT2());	
}

	//	Stores the pointer position in the result variables named by MTAG
	private void updateMtagResults() {
		if (mtag != null) {
			String tab[] = mtag.getKeys(); //Table of Tag=Value
    		Position p = MP.getPosition(MP.px,MP.py);
			for (String name : tab) {
				String nameval = mtag.getS(name); //result variable name
				// MTAG maps X, Y, Z and X+Y to result names. A map view stores lon, lat and alt,
				// but X+Y always stores p.x + p.y; for example, {X=PX} puts the pointer's x into
				// result PX.
				if (name.equalsIgnoreCase("X")) {
    				MR.put(nameval, MP.isMapView() ? p.lon : p.x );
				}
				if (name.equalsIgnoreCase("Y")) {
    				MR.put(nameval, MP.isMapView() ? p.lat : p.y );
				}
				if (name.equalsIgnoreCase("Z")) {
    				MR.put(nameval, MP.isMapView() ? p.alt : p.z );
				}
				if (name.equalsIgnoreCase("X+Y")) {
    				MR.put(nameval, p.x+p.y );
				}
			}
		}
	}

  protected void sendMessage(Message m) {
    if (m.name.startsWith("ZOOM") ||
        m.name.startsWith("UNZOOM") ||
        m.name.startsWith("PAN")) {
      // The copy names this plot as sender, and messages that came from the mimic are not sent
      // back, so two mimicking plots do not echo each other.
      if (mimic != null && m.from != mimic) {
        Message nm=new Message(m.name, m.info, m.data, null, this);
        mimic.processMessage(nm);
      }
      if (rmif != null) modifyRmifProperty();
    }
    super.sendMessage(m);
  }

  /**
   * Cuts the base layer's DataFile at the given pixel and shows the cut in plotTo, in an existing
   * PLOT registered under the cut tag, or in a new background PLOT. Pixels outside the plot area
   * and piped files are refused, and a non-DataFile ends in the catch.
   */
  public void doXYCut(String cutType, int ix, int iy, plot plotTo) {
    if(ix < MP.ix1 || ix > MP.ix2 || iy < MP.iy1 || iy > MP.iy2) {
      M.warning("Mouse position out of bounds. Unable to create "+cutType+"Cut.");
      return;
    }

    char type = cutType.toUpperCase().charAt(0);
    double rx=MP.getrx(ix,iy), ry=MP.getry(ix,iy);
    boolean isXCut = type == 'X';
    boolean isYCut = type == 'Y';
  	double cutMin = 0;
  	double cutMax = 0;
  	Layer layer;
  	layer = getLayer();
  	String filequals="";
	DataFile fl;
    boolean zoomed = false;

    cutMin = isXCut ? MP.getXMin() : MP.getYMin();
    cutMax = isXCut ? MP.getXMax() : MP.getYMax();
    //** Make sure file is a DataFile
    try {
      fl = (DataFile)layer.getFile();
      Table x = fl.getQualifiers();
      if(x != null) filequals = x.toString();
      if (fl.isPipe()) {
        M.warning(type+"Cut not supported for piped files. File:["+fl.getTag()+"]");
        return;
      }
    } catch (Exception e) { M.warning("Missing or invalid file type for "+type+"Cut. File must be a DataFile (Midas Blue File)"); return; }

    Table v = MP.viewLimits;
    // The cut keeps the current zoom only when view limits exist for the axis along the cut.
    zoomed = (isXCut ? (v.containsKey("X1") || v.containsKey("X2")) : (v.containsKey("Y1") || v.containsKey("Y2")));
	String tag = type+"CUT_"+fl.tag;
	String var;
	String task, pname ="";
	double from;

	if(isXCut) {
        // An X cut reads one frame, from..from+1, of the original file with its qualifiers.
        from  = fl.getIndex(ry, 1, 2);
        var = fl.filename+"("+from+":"+(from+1)+")"+filequals;
        task = "PLOT/NICE=0/ID="+tag+"/BG/READOUT=\"+OnAxis\" "+var;
	}
	else if(isYCut) {
      // A Y cut first thins one column into a RAM file whose X axis uses the layer's Y start,
      // delta and units.
      from  = fl.getIndex(rx, 5, 2);
      pname = "ram:ycut_{type=1000,XStart="+layer.getYStart()+",XDelta="+layer.getYDelta()+",XUnits="+MP.getYUnits()+",YUnits=NONE}";
      var = "thin "+fl.filename+filequals+" "+pname+" fstart="+from+" fend="+(from+1);
      Shell.runCommand(M, var);
      var = pname;
	  task = "PLOT/NICE=0/ID="+tag+"/BG/READOUT=\"+OnAxis\" "+pname;
	}
	else { 
	  M.warning("Invalid CUT type of ["+cutType+"]Cut. Cut must be 'X' or 'Y'");
	  return;
	}

    Command toPlot = M.registry.getCommand(tag,1);
    // A running plot registered as XCUT_ or YCUT_ plus the file tag is reused: its files are
    // replaced and the zoom is set through zoomTo.
    if (plotTo==null && toPlot!=null && toPlot instanceof plot) plotTo=(plot)toPlot;
    if (plotTo!=null) {
      plotTo.closeFile("*");
      plotTo.openFile(var);
      if (zoomed) plotTo.zoomTo = new Table("{X1="+cutMin+",X2="+cutMax+"}");
    } else {
      // Add the y1, y2 vals from the org plot to the task to accomodate the whole image
      task+=" Y1="+MP.orz1+" Y2="+MP.orz2;
      if (zoomed) task+=" ZOOMTO={X1="+cutMin+",X2="+cutMax+"}";
      Shell.runCommand(M, task);
    }
  }

  //// Pops up the GoToLocation dialog

  private void goToLocationDialog() {
	  
	double x=0, x1=-1E37, x2=1E37, y=0, y1=-1E37, y2=1E37;
	double r=1, r1=0, r2=1E37;
	String xlab="X", ylab="Y";
	boolean latlon=false;
	GDialog dialog;
	GValue xgv, ygv;
    // In geographic views the fields become LAT and LON, limited to ±90 and ±180, with a default
    // radius of 15, and latitude is listed first.
    if (MP.getView().equals("LatLon") || MP.getView().equals("Mercator") || MP.getView().equals("Geodetic")) {
    	latlon=true;
	    r=15;
	    x1=-180; x2=180; xlab = "LON";
	    y1=-90; y2=90; ylab = "LAT";
    }
	dialog = new GDialog(null, "GoToLocation", 200, 75, "Submit,Cancel,Apply", "Apply", 0, this);   
    dialog.addTo(MP);
	xgv = new GValue(null, "XVAL", x, x1, x2, 1, 16, this);
	ygv = new GValue(null, "YVAL", y, y1, y2, 1, 16, this);
	xgv.setTitle(xlab);
	ygv.setTitle(ylab);
	if (latlon) {
		dialog.addWidget(ygv);
		dialog.addWidget(xgv);
	}
	else {
		dialog.addWidget(xgv);
		dialog.addWidget(ygv);
	}
	dialog.addWidget(new GValue(null, "Radius", r, r1, r2, 0.1, 16, this));
	dialog.addWidget(new GMenu(null, "Flags", "MarkLocation,Zoom", 1, 328720, this));
	dialog.resize(1);
  }

  private void goToLocationHandler(Table tab) {
	  
	  double x, y, r;
	  String flags;
	  boolean markloc, doZoom;
	  Feature feature;
	  
    x = getDVal(tab, "XVAL");  
    y = getDVal(tab, "YVAL");
    r = getDVal(tab, "RADIUS");
    // Wrapping in "|" matches whole flag names; "MarkLocation|Zoom" becomes "|MarkLocation|Zoom|".
    flags = "|"+Convert.o2s(tab.get("FLAGS"))+"|";	//	wrap in "|"s for next 2 flags checks below
    markloc = flags.indexOf("|MarkLocation|") >= 0 ? true : false;
    doZoom = flags.indexOf("|Zoom|") >= 0 ? true : false;
    
	feature = MP.getFeatures().get("GOTO_LOCATION");
    // The marker is created once, then re-enabled and moved on later requests; without
    // MarkLocation an existing marker is removed.
    if(markloc) {
    	if(feature == null) {
    		feature = new Feature();
    		feature.getLine().setColor("RED");
    		feature.setType("HLINE|VLINE");
    		MP.addFeature("GOTO_LOCATION", feature);
    	}
    	feature.setEnable(feature.getEnable() | 1 );
    	feature.setX(x); feature.setY(y);
    }
    else {
    	if(feature != null) MP.removeFeature("GOTO_LOCATION"); 
    }
    if(doZoom) {
    	if(r > 0) {
    		if (MP.view == 13) MP.setView(11);
            // The zoom box is x±r by y±r; x=10, y=20 and r=5 give {5,15,15,25}.
            if ( MP.zoom(new double[] {x-r, x+r, y-r, y+r}, 0) ) {
            	MP.refresh();
            }
    	}
    	else { M.warning("PLOT: Got GOTOLOCATION message with invalid radius, RADIUS="+r); }
    }
  }
  
  public void setMimic(String windowTitle) {
    // Looks up the peer by window title in the registry.
    mimic = (plot)M.registry.get(windowTitle);
  }

  public void setRmif(String rmifID) {
    rmif = (rmif)M.registry.get(rmifID);
    if (compression == 0) compression = 3;
  }

  public void modifyRmifProperty() {
    if (rmif==null) return;
    // Each layer whose name matches an RMIF channel gets a MODIFY message with the compression,
    // plot width and trimmed X index range.
    for (int f=1;f<MP.layers.size();f++) {
      Layer lay = MP.layers.get(f);
      Rmif.Channel chan = (Rmif.Channel)rmif.getChans().get(lay.name);
      if (chan != null) {
        // Format of the Property Block
        String prop =
          "{PROPERTY="+ chan.rname +
          ",COMP="+ (compression - 1) +
	  ",PLOTWIDTH="+ MP.ix21 +
	  ",TRIM1="+ lay.getx1i() +
          ",TRIM2="+ lay.getx2i() +"}";
        MQ.put("MODIFY", 0, prop, chan.r);
      }
    }
  }

  public void setRMIFCompression(String choice) {
    // A value that matches the current choice changes nothing; otherwise the channels are updated
    // at once.
    int value=Parser.find(compressionList, choice, compression, 0, 2);
    if (value == compression) return;
    compression = value;
    modifyRmifProperty();
  }
  public String getRMIFCompression() {
    return Parser.get(compressionList, compression);
  }

  @Deprecated
  public void setCompression(String choice) {
    M.deprecate("This method will be removed in a future release. Use reg.plot.rmifCompression");
    setRMIFCompression(choice);
  }
  /**
   * Changes plot type
   */
  public void setPlotType(String plotType) {
	  int val;

	  // NONE maps to 0. A change reopens every file-backed layer with the new type: two files a
	  // and b are rejoined as "a|b", all layers are closed, the view is reset to 0 and the list is
	  // opened again; layers without a file are not reopened.
	  if (plotType.equalsIgnoreCase("NONE")) val = 0;
	  else val = Parser.find(typeList, plotType, type, 0, 2);

	  if (val == type) return;
	  type = val;
	  StringBuilder b = new StringBuilder();
	  for (int f=1;f<MP.layers.size();f++) {
		  Layer layer = MP.layers.get(f);
		  if (layer != null && layer.pf != null) {
			  if (b.length()>0) b.append("|");
			  b.append(layer.pf.getName());
		  }
	  }
	  closeFile("*");
	  MP.setView(0);
	  openFile(b.toString());
  }
  @InternalUseOnly
  public int getPlotTypeID() {return type;}

  public String getPlotType() {
	  return Parser.get(typeList, type);
  }
  public void setType(String plotType) { setPlotType(plotType); }
  public String getType() { return getPlotType(); }

  public Layer getLayer() { return MP.getBaseLayer(); }

  public void   setXMult(int value) { MP.setMult(value,'X');}
  public void   setYMult(int value) { MP.setMult(value,'Y');}
  public void   setXMult(String expr) { MP.setMult(expr,'X'); }
  public void   setYMult(String expr) { MP.setMult(expr,'Y'); }

  public void showLegend(String corner) {
    MP.createLegend();
    MP.getLegend().setCorner(corner);
  }
  public void hideLegend() {
    MP.getLegend().close();
  }

  /**
   * Routes the next mouse click to the given handler instead of sending
   * the usual MARK message.
   */
  public void stealNextMouseClick(StealsMouseClick s) {
    stealNextClick=s;
  }

  protected void sendMouseMessage(Message m, int mask) {
    // Only the bits in controls let a message out and refresh the MTAG results, but every layer,
    // index 0 included, still receives the mouse message.
    if ((controls & mask) != 0) {
      updateMtagResults();
      sendMessage(m);
    }
    KeyVector layers=MP.getLayers();
    for (int f=0; f < layers.size(); f++)
      ((Layer)layers.get(f)).processMouseMessage(m, mask);
  }

  private void setCursor(String name) {
    // null means the user cursor, or Default when there is none; a name matching the current
    // cursor ignoring case changes nothing.
    if (name==null) name=MP.getUserCursor();
    if (name==null) name="Default";

    if (MP.getCursor().equalsIgnoreCase(name)) return;
    MP.setCursor(name, false);
  }

  private double getDVal(Table table, String name) { //Responsible for coercion
  	Object o = table.get(name);
  	// Dialog tables may hold widgets, so a widget's value is read before conversion.
  	if (o instanceof GWidget) 
  		o = ((GWidget)o).getValue();
  	return Convert.o2d(o);
  }

  public String getComplexMode() {
    // Reports the mode saved in ocm, not MP.mode.
    return Parser.get("Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z", ocm);
  }
  public void setComplexMode(String value) {
    // An empty value derives the mode from the base layer and sets ocm to 0, so later first layers
    // choose again; the local ocm hides the field until the assignment below.
    if ("".equals(value)) {
      int ocm = 0;
      Layer l = MP.getBaseLayer();
      if (l != null) ocm = determineComplexMode(l);
    	MP.setMode(ocm);
    	this.ocm = 0;
    } else {
    	MP.setMode(value);
    	this.ocm=MP.mode;
    }
  }

  private int determineComplexMode(Layer layer) {
    int mult;
    PlotFile pf = layer.getFile();
    // File mode 1 gives 3 and X units 3 give 1; otherwise the layer supplies its default.
    if (pf.getMode() == 1) mult = 3;
    else if (pf.getXUnits() == 3) mult = 1;
    else mult = layer.getDefaultComplexMode();
    return mult;
  }
}
