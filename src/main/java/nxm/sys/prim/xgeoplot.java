package nxm.sys.prim;

import java.awt.Color;

import nxm.sys.inc.Installation;
import nxm.sys.inc.XGeoPlotIF;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Table;
import nxm.sys.lib.XmUtil;
import nxm.sys.libg.Feature;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerGeo;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.Line;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MPlot;

/**
 * Plot module that adds GEO layers built from pairs of state vectors, and maps incoming X-Man
 * style messages onto layer, marker and view changes of the plot.
 */
public class xgeoplot extends plot implements XGeoPlotIF {
    
    private boolean debug = false;
    private String  resName_XCLICK = null;
    private String  resName_YCLICK = null;
    private LayerGeo [] geoLayers = null;
    private StateVector [] stateVectors = null;
    private String  markerName = null;

    private double referenceTime = 0.;
    
    // View ids of the SETVIEW message
    private static final int XGEO_SETVIEW_LATLON = 1;
    private static final int XGEO_SETVIEW_PERSPECTIVE = 2;
    private static final int XGEO_SETVIEW_SVA = 3;
    private static final int XGEO_SETVIEW_SVB = 4; 
    
    
    /**
     * Open a plotting module
     */
    @Override
    public int open()
    {
        // Let the parent set up the normal plot.
	int sts = super.open();

	// Then let us set up the specifics to xgeoplot
	//
	// Start by picking up our main arguments
	//
	debug = MA.getState("/DEBUG", debug);
	String MWn = MA.getCS("/XN", "XGEOPLOT");
	String mtag = MA.getS("/MTAG", null);
	
 	parseMTAG(mtag);
	
	MW.setTitle(MWn);
	info("mtag " + mtag + " res names X -> " + resName_XCLICK + ", Y -> " + resName_YCLICK);   	

	// Setup locals
	//
	String siteF = MA.getS("SITE", "SITE");
	Position site = new Position(M, siteF);
	info("SITE FILE = " + siteF + ", pos " + site);
	
	// Get the state vectors to be used
	//
	String SV = MA.getRaw("SV");
	// A missing SV argument becomes an empty string before splitting.
	if (SV == null) SV = "";
	Args.SplitArg svArgs = MA.getSplitArg(SV, '|');
	int n = svArgs.getFields();
	info("State Vectors " + SV + " # = " + n);
	if ( n > 0) {
           stateVectors = new StateVector[n];
	   for (int i=0; i < svArgs.getFields(); i++) {
                   stateVectors[i] = new StateVector(M, svArgs.getField(i));
                   debug("SV[" + i + "] = " + stateVectors[i]);
	   }
	}
	
	// State vectors must be read before initGeoLayers, which builds layers only when they exist.
	referenceTime = MA.getD("REFTIME", referenceTime);
	
	// Now boot the geo layer(s)
	//
	initGeoLayers(site);
	return sts;
    }


    /**
     * Process a system message
     */
    @Override
    public int processMessage(Message msg)
    {
        boolean fromMe = msg.from == this;
        boolean fromMPlot = msg.from instanceof MPlot;
    
	int sts = 0;
	if (   !msg.getName().equals("POINTER")
	    && !msg.getName().equals("FOCUS")
	    && !msg.getName().equals("DRAG")
	    && !msg.getName().equals("REFRESH")
	    && !msg.getName().equals("RESIZE")) {
	    debug("got message " + msg.getName() + " from " + msg.from.getClass() + 
	          " fid " + msg.getFromID() + " info " + msg.info + " data " + msg.data);
	    debug("fromme? " + fromMe + " from MPlot " + fromMPlot);
	}
	
	// Messages this module broadcast itself go to the parent only if they are not handled here.
	// Messages from the plot always go to the parent.
	if (fromMe) {
	    boolean rstat = false;
	    rstat = processMessageFromMe(msg);  // Do broadcast messages which originated here
	    if (!rstat) sts = super.processMessage(msg);
	}
	else if (fromMPlot) { // Do messages from the plot module
	    sts = super.processMessage(msg);
	}
	else {
	    // Handle external message
	    boolean handledExternal = processExternalMessage(msg);
	    if (!handledExternal) sts = super.processMessage(msg);
	}
	
	return sts;
    }


    /**
     * Process a broadcast message which originated here. MUST return 'true' if
     * this message is handled and should NOT be passed to the super class.
     * 
     * @param msg message sent by this module
     * @return true if the message was handled here
     */
    private boolean processMessageFromMe(Message msg) {
	
	// MARK is the only message from this module that is handled here. It stores the clicked lon
	// and lat under the result names parsed from /MTAG.
	boolean handled = true;

	if (msg.getName().equals("MARK")) { 
	    Position pos = (Position) msg.data;
	    MR.put("XM." + resName_XCLICK, pos.getLon());
	    MR.put("XM." + resName_YCLICK, pos.getLat());
	}
	else {handled = false;}
	
	return handled;
    }

    
    /**
     * Process a message not from the xgeoplot module, e.g., from xgui etc
     * 
     * @param msg message to process
     * @return true if the message was handled here
     */
    private boolean processExternalMessage(Message msg) {
 	
	boolean handled = true;
	// An exception is only reported, and handled stays true, so a message that fails here is not
	// passed to the parent.
	try {
	    if (msg.getName().equals("T5REC") || msg.getName().equals("T5TEXT")) {
		processT5TEXTorT5REC(msg);
	    } else if (msg.getName().equals("T5LAYER")) {
		processT5LAYER(msg);
	    } else if (msg.getName().equals("TRACE")) {
		processTRACE(msg);
	    } else if (msg.getName().equals("MARKER")) { 
		processMARKER(msg);
	    } else if (msg.getName().equals("SETD")) { // Toggle base/zoom for layer #
		processSETD(msg);
	    } else if (msg.getName().equals("NEWFILE")) {
		processNEWFILE(msg);
	    } else if (msg.getName().equals("REREAD")) {
		processREREAD(msg);
	    } else if (msg.getName().equals("SETVIEW")) {
                processSETVIEW(msg);
            } else if (msg.getName().equals("ZOOM")) {
                processZOOM(msg);
            } else {
                handled = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            warn("Could not process " + msg.getName() + " exception " + ex);
        }
        return handled;
    }

    private int processREREAD(Message msg) {
	int sts = 0;
	
	// info 0 rereads every layer except layer 0. Any other value rereads only that layer, with
	// negative numbers counted from the end.
	if (msg.info == 0) {
	    Message inmsg = new Message("OPENFILE", 0, null);
	    // Skip the first layer
	    for (int i = 1; i < MP.layers.getSize(); i++) {
		// Get the layer file data
		Layer l = MP.layers.get(i); inmsg.setData(l.getFile().getURL());
		print("REREAD - > Layer = " + l + ", file " + inmsg.data);
	        // Qualifiers for the reopened file: the layer color plus any
		// qualifiers given in the message data.
		Table fileQual = getLayerTable(l, msg.data + "");
		l.close(); 
		// The qualifier table is appended to the file URL, so the reopened layer keeps its current
		// color.
		setFile(l.getFile().getURL()+ fileQual.toString() );
	    }
	}
	else {
	    Layer l = getLayer(msg.info);
	    if (l != null) {
		print("REREAD - > Layer = " + l + ", file='" + l.getFile().getURL() + "'");
		Table fileQual = getLayerTable(l, msg.data + "");
		l.close(); 
		setFile(l.getFile().getURL() + fileQual.toString());
	    }
	    else {
		warn("REREAD Could not find layer number" + msg.info);
	    }
	}
	return sts;
    }

    /**
     * Build the qualifier table for reopening a layer: the current layer color
     * under LAYER, merged with the qualifiers of the given file name.
     * @param l layer to reopen
     * @param fileName file name whose qualifiers are merged in
     * @return qualifier table
     */
    private Table getLayerTable(Layer l, String fileName) {
	Table fileQual = new FileName(fileName).getQualifierTable();
	Color color = l.getLine().getColor();
	Table layerTab = new Table();
	layerTab.put("COLOR", MColor.toString(color));
	Table qual = new Table();
	qual.put("LAYER", layerTab);
	// The file name's qualifiers are merged in after the layer color is set.
	if (fileQual != null) qual.merge(fileQual);
	return qual;
    }


    /**
     * Some layer attributes are updated using SETD.
     * 
     * For OBJECT=LAYER msg.info is the layer number, for OBJECT=EVENT it is
     * the GEO event number (counted from 1). VALUE 0 clears the GLOBAL enable,
     * 1 sets it, larger values are a bit mask of enables.
     * 
     * @param msg message whose data is a Table with OBJECT and VALUE
     * @return status
     */
    private int processSETD(Message msg) {

	Table tab = (Table) msg.data;
	String type = tab.getS("OBJECT");
	double dval = tab.getD("VALUE");

	debug("Processing " + msg.getName() + " info " + msg.info + " key " + type + " dval " + dval); 
	
	// VALUE is truncated to an int before it is decoded as an enable mask.
	int valr = (int) dval;
	
	// FIXME: Decode dval by object type

	int sts = 0;
	// Layer 0 passes this test, but getLayer rejects it and only a warning results.
	if (type.equals("LAYER") && msg.info >= 0) {
	    sts = processSETD_LAYER(msg.info, valr);
	}
	else if (type.equals("EVENT") && msg.info > 0) {
	    sts = processSETD_EVENT(msg.info, valr);
	}
	else {
	    warn("Unrecognized key: " + type + " for SETD message");
	}

	// FIXME: set EV_DELETE flag
	return sts;
    }

    
    /**
     * Process the SETD for Layer: as described above
     * @param lnum layer number
     * @param value enable value
     * @return status
     */
    private int processSETD_LAYER(int lnum, int value) {

	int result = 0;
	Layer l = getLayer(lnum);
	if (l != null) {
	    debug("SETD_LAYER for layer '" + l.getClass() + "'");
	    // bit-mask values: MUST be set
	    if (value == 0) {  // local
		l.setEnable("-GLOBAL");
	    } 
	    if (value == 1) {  // global
		l.setEnable("+GLOBAL");
	    } 
	    // Values above 1 replace the whole enable set. Each set bit from 1 to 7 adds one named
	    // enable, so with bits counted from 0 the value 6 gives "|GLOBAL|LABELS|".
	    if (value > 1) {
		StringBuffer ena = new StringBuffer("|"); // For NXM we must set all enables: we use bit masks
		if (btest(value,1))	ena.append("GLOBAL|"); // FIXME: In xgeoplot global refers to enable state 
		if (btest(value,2))	ena.append("LABELS|");
		if (btest(value,3))	ena.append("BSTORE|");
		if (btest(value,4))     ena.append("BASE|");
		if (btest(value,5))	ena.append("ZOOM|");
		if (btest(value,6))	ena.append("FASTBASE|");
		if (btest(value,7))	ena.append("FASTZOOM|");
		debug("Enables string '" + ena + "'");
		l.setEnable(ena.toString());
	    } 
	} else {
	    warn("Could not find layer number " + lnum + ", # layers = " + MP.getLayers().size());
	}

	return result;
    }
  
    /**
     * Process the SETD for a GEO event layer: as described above
     * @param info event number, counted from 1
     * @param value enable value
     * @return status
     */
    private int processSETD_EVENT(int info, int value) {
	
	int sts = 0;	
	int lnum = info-1; 
	// Only the upper bound is checked; the caller ensures info is at least 1.
	if (lnum <= geoLayers.length-1) {
	    LayerGeo lg = geoLayers[lnum];
	    if (value == 0) lg.setEnable("-GLOBAL");
	    if (value == 1) lg.setEnable("+GLOBAL");
	    if (value > 1) {
		StringBuffer ena = new StringBuffer("|"); // For NXM we must set all enables: we use bit masks
		if (btest(value,1))	ena.append("GLOBAL|"); // FIXME: In xgeoplot global refers to enable state 
		if (btest(value,2))	ena.append("LABELS|");
		if (btest(value,3))	ena.append("BSTORE|");
		if (btest(value,4))     ena.append("BASE|");
		if (btest(value,5))	ena.append("ZOOM|");
		if (btest(value,6))	ena.append("FASTBASE|");
		if (btest(value,7))	ena.append("FASTZOOM|");
		debug("Enables string '" + ena + "'");
		lg.setEnable(ena.toString());
	    }
	    // FIXME - update & redraw
	}
	else {
	    warn("SETD_EVENT - Invalid event number " + info + " num events = " + geoLayers.length);
	}
	
	return sts;
    }
  

    /**
     * The NEWFILE message is notification that some data file which we 
     * will want to load is about to appear. msg.info selects the kind of
     * file: 2 = state vectors, 4 = GEO events; 0 is taken as 3, which like
     * any other value is ignored. File names are separated by the | sign.
     * @param msg message whose data is a Table with FILENAME
     * @return status
     */
    private int processNEWFILE(Message msg) {

    	int result = 0;
    	Table tab = (Table) msg.data;
    	int ninfo = msg.info;
    	String fileNameKey = "FILENAME";
    	String newFiles = tab.getS(fileNameKey);

    	// info 0 is treated as 3, and like any value other than 2 or 4 it loads nothing.
    	if (ninfo == 0) ninfo = 3;
    	switch (ninfo) {
    	case 2:
    		processNEWFILE_STATEVECTOR(newFiles);
    		break;
    	case 4:
    		processNEWFILE_EVENT(newFiles);
    		break;
    	default:
    		break;
    	}
    	return 0;
    }


	/**
	 * @param newEventFiles event file names separated by |
	 */
	private int processNEWFILE_EVENT(String newEventFiles) {
		
		debug("Processing NEWFILE event " + newEventFiles);
		Args.SplitArg eventFiles = MA.getSplitArg(newEventFiles, '|');
		int n = eventFiles.getFields();
		// FIXME: In general we would need to create the array
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String eventF = eventFiles.getField(i);
				debug("Event[" + i + "] = " + eventF);
				loadEventFile(eventF);
			}
		}
		return 0;
	}

	/**
	 * @param newStateVectorF state vector file names separated by |
	 */
	private int processNEWFILE_STATEVECTOR(String newStateVectorF) {
		
		    debug("Processing NEWFILE state vector " + newStateVectorF);
		    warn("------------> TBD -- how to process new state vectors...");
    		
            Args.SplitArg svArgs = MA.getSplitArg(newStateVectorF, '|');
    	    int n = svArgs.getFields();
    	    if (n > 0) {
    	    	// The state vector array is replaced by an array of the new size, read from the
    	    	// given file names.
    	    	stateVectors = new StateVector[n];
    	    	for (int i=0; i < svArgs.getFields(); i++) {
    	    		String svF = svArgs.getField(i);
    	    		stateVectors[i] = new StateVector(M, svF);
    	    		debug("SV[" + i + "] = " + svF);
    	    	}
    	    }
    	    else {
    	    	warn("No files found in string " + newStateVectorF);
    	    }
    	return 0;
	}


    /**
     * Process a MARKER message: move, rename and recolor the marker feature,
     * creating it on first use. VAL1/VAL2/VAL3 are lat/lon/alt, VAL4 a new
     * marker name and VAL5 the marker text; msg.info is the color number.
     * @param msg message whose data is a Table of VAL1-VAL5
     * @return status
     */
    private int processMARKER(Message msg) {
	int color = msg.info;
	Table tab = (Table) msg.data;
	Feature marker;
	// The marker feature is created and added to the plot only once, under the name MARKER. Later
	// messages look it up by the current markerName.
	if (markerName == null) {
	    debug("MARKER - creating feature for PLOT ...");
	    markerName = new String("MARKER");
	    marker = new Feature();
	    marker.setType("OSYMBOL");
	    MP.addFeature(markerName, marker);
	}
	else {
	    debug("MARKER - getting '" + markerName + "' feature from PLOT ...");
	    marker = MP.getFeatures().get(markerName.toUpperCase());
	}
	debug("MARKER - marker name '" + markerName + "' marker " + marker);
	if (tab != null) {
	    debug("MARKER - setting X = " + tab.getD("VAL2") + " Y = " + tab.getD("VAL1") + " Z = "
		  + tab.getD("VAL3"));
	    // -999 marks a missing lat or lon
	    double lat = tab.getD("VAL1", -999.0);
	    // A missing VAL1 or VAL2 reads as -999, which leaves that coordinate unchanged.
	    double lon = tab.getD("VAL2", -999.0);
	    double alt = tab.getD("VAL3");
	    String newName = tab.getS("VAL4", "");
	    String text = tab.getS("VAL5");
	    if (lon != -999.0) marker.setX(lon);
	    if (lat != -999.0) marker.setY(lat);
	    // Altitude is applied only when VAL3 is present, because the getD above has no default.
	    if (tab.containsKey("VAL3")) marker.setZ(alt);
	    if (!newName.equals("")) {
		debug("MARKER --------==============> newMarkerName '" + newName + "'");
		markerName = newName;
		marker.setName(markerName);
	    }
	    if (tab.containsKey("VAL5")) marker.setText(text);
	    debug("Lat " + tab.getD("VAL1") + " lon " + tab.getD("VAL2") + " alt " + tab.getD("VAL3")
		  + " markerName " + markerName + " colornum " + color + " text '" + tab.getS("VAL5") + "'");
	}
	// Color numbers of 0 or less fall back to RED.
	if (color > 0) {
	    marker.getLine().setColor(color);
	}
	else {
	    marker.getLine().setColor("RED");
	}
	return 0;
    }


    /**
     * Process a T5REC or T5TEXT message: update one point of a T5 layer.
     * msg.info is a bit mask of the fields that changed.
     * @param msg message whose data is a Table with LAYER, INDEX and the fields
     * @return status
     */
    private int processT5TEXTorT5REC(Message msg) {
	Table tab = (Table) msg.data;
	int lnum = tab.getL("LAYER");
	int mask = msg.info;
	int index = tab.getL("INDEX");
	// INDEX counts from 1, while LayerT5 points count from 0.
	int point = index - 1;
	debug(msg.getName() + " - Layer number " + lnum + " index " + index + " mod mask " + mask + " DATA: " + tab);
	Table row = new Table();
	Table pos = new Table();
	// Each mask bit adds one changed field. Bits 1-4 are shared by T5REC and T5TEXT; the meaning
	// of the higher bits depends on the message.
	if (btest(mask,1))	pos.put("ALT", tab.getD("ALT"));
	if (btest(mask,2))	pos.put("LAT", tab.getD("LAT"));
	if (btest(mask,3))	pos.put("LON", tab.getD("LON"));
	if (btest(mask,4))	row.put("NAME", tab.getS("NAME"));
	if (msg.getName().equals("T5REC")) {
	    Table posp = new Table();
	    if (btest(mask,5))	posp.put("AZIM", tab.getD("AZIM"));
	    if (btest(mask,6))	posp.put("ELEV", tab.getD("ELEV"));
	    if (btest(mask,7))	posp.put("ROLL", tab.getD("ROLL"));
	    Table range = new Table();
	    if (btest(mask,8))	range.put("RANGE", tab.getD("R"));
	    if (btest(mask,9))	range.put("ANGLEA", tab.getD("A"));
	    if (btest(mask,10))	range.put("ANGLEB", tab.getD("B"));
	    Table flag = new Table();
	    if (btest(mask,11))	flag.put("COLOR", tab.getB("COLOR"));
	    if (btest(mask,12))	flag.put("SYMBOLID", tab.getB("SYMBOL"));
	    if (btest(mask,13))	flag.put("SYMBOLSIZE", tab.getB("SIZE"));
	    if (btest(mask,14))	flag.put("CONE", tab.getB("CONE"));
	    if (btest(mask,15))	flag.put("INVERT", tab.getB("INVERT"));
	    if (pos.getSize() > 0) row.put("POS", pos);
	    // A RANGE of -1 selects the azimuth/elevation/roll values for POSP. Otherwise the range
	    // and angles are used, if any are present.
	    if (range.getD("RANGE") == -1.0) {
		warn("T5REC: POSP conversion to Az El Roll is not implemented yet");
		if (posp.getSize() > 0) row.put("POSP", posp);
	    }
	    else if (range.getSize() > 0) {
		row.put("POSP", range);
	    }
	    if (flag.getSize() > 0) row.put("FLAG", flag);
	}
	else {
	    debug(msg.getName() + " SYMBOL" + " id " + tab.getB("SYMBOL")
		  + " name " + XmUtil.getXmSymbolName(tab.getB("SYMBOL")));
	    Table flag = new Table();
	    debug(msg.getName() + " data table " + tab);
	    if (btest(mask,5))	row.put("NOTE", tab.getS("TEXT"));
	    if (btest(mask,6))	flag.put("COLOR", tab.getB("COLOR"));
	    if (btest(mask,7))	flag.put("SYMBOLID", tab.getB("SYMBOL"));
	    if (btest(mask,8))	flag.put("SYMBOLSIZE", tab.getB("SIZE"));
	    if (btest(mask,10))	flag.put("INVERT", tab.getB("INVERT"));
	    if (pos.getSize() > 0) row.put("POS", pos);
	    if (flag.getSize() > 0) row.put("FLAG", flag);
	}
	debug(msg.getName() + " ROW " + row + " layer at " + lnum + " " + getLayer(lnum));
	Layer l = getLayer(lnum);
	if (l instanceof LayerT5) {
	    ((LayerT5) l).setPoint(point, row);
	}
	else {
	    M.warning("The layer I got, " + l.getName() + ", is not the right type, LayerT5");
	}
	return 0;
    }


    /**
     * Process a T5LAYER message. None of the actions are supported yet.
     * @param msg message whose data is a Table with ACTION
     * @return status
     */
    private int processT5LAYER(Message msg) {
	String action = ((Table) msg.data).getS("ACTION");
	if (action.equals("CREATE")) {
	    warn("T5LAYER " + action + " is TBD");
	}
	else if (action.equals("DELETE")) {
	    warn("T5LAYER " + action + " is TBD");
	}
	else if (action.equals("COPY")) {
	    warn("T5LAYER " + action + " is TBD");
	}
	else {
	    warn("Unsupported T5LAYER message action: " + action);
	}
	return 0;
    }


    /**
     * Process a TRACE message: update the color, radius, symbol and thickness
     * of the line of layer msg.info.
     * 
     * Note: That for multiple symbols you need to make multiple trace plots. 
     * 
     * @param msg message whose data is a Table with COLOR, LINETYPE, THICK,
     *        SYMBOL and RADIUS
     * @return status
     */
    private int processTRACE(Message msg) {

	Table tab = (Table) msg.data;
	int lnum = msg.info;


	Layer L = getLayer(lnum);
	debug("TRACE: layer number " + lnum + " layer " + L);

	if (L != null) {
	    int color = tab.getL("COLOR");
	    // COLOR 999 leaves the line unchanged.
	    if (color == 999) {
		M.warning("Special processing for TRACE with COLOR=999 is TBD");
	    }
	    else {
		Line ol = L.getLine();
		debug("Current line " + ol);
		debug("Current symbol " + ol.getSymbol());
		// The new line values are applied only when the layer line already has a symbol, because
		// that symbol's name is the default for the conversion.
		if (ol.getSymbol() != null) {
		    debug("Current symbol name " + ol.getSymbol().getName());
		    int linetype = tab.getL("LINETYPE");
		    int lthick = tab.getL("THICK");
		    String symbol = tab.getS("SYMBOL");
		    symbol = convertXMSymbolToNXM(symbol, ol.getSymbol().getName());
		    int size = tab.getL("RADIUS");
		    ol.setColor(color); 
		    ol.setRadius(size); 
		    ol.setSymbol(symbol);
		    // A thickness of 0 or less keeps the current thickness.
		    if (lthick > 0) ol.setThickness(lthick);
		    debug("New line " + ol);
		}
		else {
		    warn("TRACE - SYMBOL is NULL, WHY????????????");
		}
	    }
	}
	// FIXME - should set new line
	return 0;
    }

    /**
     * Attempt to convert between an XMan symbol name and the one for NXM. If we
     * cannot find one then just return the original value
     * 
     * FIXME: OSymbol, DSymbol, Contours etc
     * 
     * @param xmSym XMan symbol name to convert
     * @param defaultSym returned when no conversion is found
     * @return NXM symbol name
     */
    public String convertXMSymbolToNXM(String xmSym, String defaultSym) {
	String xgSym = defaultSym; // Return whatever was passed in as default
	// The empty check must come first. M_SEARCH would find an empty string inside every keyword
	// and map it to NONE.
	if (xmSym.length() == 0) {
	    // Return default ...
	}
	else if (M_SEARCH("NONE", xmSym)) {
	    xgSym = "NONE";
	}
	else if (!xmSym.equals("X") && M_SEARCH("PIXELS",xmSym)) {
	    // FIXME: METHOD == 0, 1, 2, SPREAD etc
	    M.warning("PIXEL symbol is TBD");
	}
	else if (M_SEARCH("CIRCLES", xmSym)) {
	    xgSym  = "CIRCLE";
	}
	else if (M_SEARCH("SQUARES", xmSym)) {
	    xgSym = "SQUARE";
	}
	else if (xmSym.equals("+")) {
	    xgSym  = "PLUS";
	}
	else if (xmSym.equals("X")) {
	    xgSym = "CROSS";
	}
	else if (M_SEARCH("TRIANGLES", xmSym)) {
	    xgSym = "TRIANGLE";
	}
	else if (M_SEARCH("ITRIANGLES", xmSym)) {
	    xgSym = "UTRIANGLE";
	} else if (xmSym.startsWith("ASCII:")) {
	    // Drops the 6-character "ASCII:" prefix, so "ASCII:A" becomes "ASCII-A".
	    xgSym = "ASCII-" + xmSym.substring(6);
	}
	else {
	    M.warning("TRACE unknown symbol " + xmSym + " ignored.");
	}
	return xgSym;
    }
    
    /**
     * Simple search for str1 is in str0. Equivalent to strstr() in C
     * @param str0 Base string
     * @param str1 Sub string
     * @return true if str1 occurs in str0
     */
    private boolean M_SEARCH(String str0, String str1) {
	// True when str1 is a substring of str0. An empty str1 always gives true.
	return str0.indexOf(str1) >= 0 ;
    }


    /**
     * Process a SETVIEW message: the Table of Doubles "VAL1"-"VAL4" gives
     * the X and Y ranges to zoom to; msg.info 1 selects the LatLon view and
     * 2 the Geodetic view.
     * @param msg message whose data is a Table of VAL1-VAL4
     * @return status
     */
    private int processSETVIEW(Message msg) {
	int sts = 0;
	Table tab = (Table) msg.data;
	debug(" SETVIEW -> data " + msg.data);
	
	// FIXME ... not sure this setup 100%
	Table v = new Table();
        // VAL1-VAL4 become XMIN, XMAX, YMIN, YMAX.
        v.put("XMIN", tab.getD("VAL1")); v.put("XMAX", tab.getD("VAL2"));
        v.put("YMIN", tab.getD("VAL3")); v.put("YMAX", tab.getD("VAL4"));
        debug(" SETVIEW -> zoom table " + v);
        // Any info other than 1 or 2 keeps the current view and only zooms.
        if (msg.info == XGEO_SETVIEW_LATLON) {
            if (!MP.getView().equals("LatLon")) MP.setView("LatLon");
        }
        else if (msg.info == XGEO_SETVIEW_PERSPECTIVE) {
            if (!MP.getView().equals("Geodetic")) MP.setView("Geodetic");
        }
        // Refresh only when the zoom reports a change.
        if (MP.zoom(v, 0)) MP.refresh();
	return sts;
    }

    /**
     * X-Man TABLE zoom message
     * @param msg message whose data is the zoom Table
     * @return status
     */
    private int processZOOM(Message msg) {
	Table tab = (Table) msg.data;
        
        if (MP.zoom(tab, 0)) MP.refresh();
        
	return 0;
    }

    
    private String getLayerName(int i) {
	return getLayer(i).getName();
    }
    
    /**
     * Get the Layer with number i
     * @param i index +ve numbers refer to absolute layer numbers; 
     *          -ve numbers are measured from the end, i.e., 
     *          -1 is last, -2 is second last.
     * @return the layer, or null for layer number 0
     */
    private Layer getLayer(int i) {

    	Layer L = null;
	int j = i;
	// This loop only writes debug output and does not change the result.
	for (int k = 1; k < MP.layers.size(); k++) {
		Layer lay = MP.layers.get(k);
		debug("Layer num " + k + " = " + lay);
	}
	// A negative number is counted back from the layer count. Layer 0 is never returned: it gives
	// a warning and null.
	if (j < 0) j = MP.layers.size() + j;
	if (j > 0) {
	    L = MP.layers.get(j);
	}
	else {
	    M.warning("Invalid layer number " + i);
	}
	return L;
    }

    /**
     * Set the output result names for X and Y 
     * @param mtag tag string of the form (X:name,Y:name)
     */
    private void parseMTAG(String mtag) {
        if (mtag == null) return;
        try {
	    // The tag must be wrapped in parentheses; otherwise only a warning is given and the result
	    // names stay null.
	    if (mtag.startsWith("(") && mtag.endsWith(")")) {
		String args = mtag.substring(1, mtag.length()-1);
		Parser p = new Parser(args, ','); 
		while (p.more()) {
		    String val = p.next();
		    // "XY:" and "X+Y:" do not start with "X:", so they reach their own branches.
		    if (val.startsWith("X:")) {
			// X name
			this.resName_XCLICK = val.substring(2);
		    }
		    else if (val.startsWith("Y:")) {
			// Y name
			this.resName_YCLICK = val.substring(2);
		    }
		    else if (val.startsWith("Z:")) { // FIXME: Not handled
			warn("Do not handle MTAG string " + val + " yet");
		    }
		    else if (val.startsWith("XY:")) { // FIXME: Not handled
			warn("Do not handle MTAG string " + val + " yet");
		    }
		    else if (val.startsWith("X+Y:")) { // FIXME: Not handled 
			warn("Do not handle MTAG string " + val + " yet");
		    }
		    else {
			warn("Unrecognized MTAG string " + val);
		    }
		}
	    } else {
		M.warning("Unable to parse MTAG='" + mtag + "' . It should start and end with parenthesis");
	    }
        }
        catch (Exception ex) {
            warn("Unable to set result names from string " + mtag);
        }
    }
    
    /////////////////////////////////// GEO ROUTINES ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Create the GEO layers for the state vectors and add them to the plot.
     * 
     * @param site site position
     */
    public void initGeoLayers(Position site) {
    	   
	// Subclass this for your particular geo needs
	//
	if (stateVectors != null && stateVectors.length > 0) {
	    
	    // One GEO layer for each unordered pair of state vectors: 2 give 1, 3 give 3, 4 give 6.
	    geoLayers = new LayerGeo[getNumLayerGeos(stateVectors.length)];
	    // Loop to make geo layers e.g. a-b, a-c, a-d etc, layer k for the k-th pair
	    int k = 0;
	    for (int i=0; i < stateVectors.length; i++) {
		for (int j=i+1; j < stateVectors.length; j++, k++) {
		    debug("Initializing GEO layers " + i + " and " + j);
		    geoLayers[k] = initGeoLayer("GEO"+(k+1), site, stateVectors[i], stateVectors[j]);
		    // GEO layers start with their global enable cleared; SETD with OBJECT=EVENT turns them
		    // on.
		    geoLayers[k].setEnable("-GLOBAL");
		    MP.addLayer(geoLayers[k]);
		}
	    }
	}
	else {
	    geoLayers = null;
	}
    }
    
    /**
     * Number of GEO layers (state vector pairs) for a number of state vectors
     * @param svCount number of state vectors
     * @return number of GEO layers
     */
    public int getNumLayerGeos(int svCount) {
    	// Fewer than two state vectors give no pairs and 0 layers. More than four raise an error
    	// and also return 0.
    	int numLayerGeos = 0;
        if (svCount  > 1) {
            if (svCount  == 2) {
                numLayerGeos  =  1;    /*  A-->B  */
            } else if (svCount  == 3) {
                numLayerGeos  =  3;    /*  A-->B,  A-->C,  B-->C  */
            } else if (svCount  == 4) {
                numLayerGeos  =  6;    /*  A-->B,  A-->C,  A-->D, B-->C, B-->D, C-->D  */
            } else {
                M.error("Too many state vectors " + svCount);
            }
        }
	return numLayerGeos;
    }
    

    public LayerGeo initGeoLayer(String geoLayerName, Position site, StateVector stateVectorA, StateVector stateVectorB) {
    	LayerGeo geoLayer = new LayerGeo();
	    geoLayer.setName(geoLayerName);
	    geoLayer.setSite(site);          
	    geoLayer.setSiteMode("Current"); // FIXME: Completely arbitrary values
	    geoLayer.setSVecMode("Current");
	    geoLayer.setTdoaMode("Contour");
	    geoLayer.setFdoaMode("Contour");
	    geoLayer.setFLinkT(1.e8);
	    geoLayer.setFLinkA(-1.e8);
	    geoLayer.setFLinkB(-1.e8);
	    geoLayer.setSVA(stateVectorA);
	    geoLayer.setSVB(stateVectorB);
    
    	return geoLayer;
    }


    /**
     * Put the current state vectors into the GEO layers, creating the layers
     * if there are none yet.
     */
    public void changeStateVectors() {
	// With no GEO layers yet, the layers are built from the current state vectors at a default
	// site.
	if (geoLayers == null) {
	    initGeoLayers(new Position());
	}
	else if (stateVectors != null && stateVectors.length > 0) {
	    int k = 0;
	    for (int i=0; i < stateVectors.length; i++) {
		debug("Changing state vectors GEO layer " + i);
		for (int j=i+1; j < stateVectors.length; j++, k++) {
		    debug("Initializing GEO layers " + i + " and " + j);
		    geoLayers[k].setSVA(stateVectors[i]);
		    geoLayers[k].setSVB(stateVectors[j]);
		}
	    }
	}
	else {
	    geoLayers = null;
	}
    }

    
    /**
     * Load one geo event file.
     * 
     * @param fileURL event file to load
     */
    public void loadEventFile(String fileURL) {

    	debug("Load Event file " + fileURL);

    	try {
    		// Event records are read as type 5011 data.
    		DataFile ef = new DataFile(M, fileURL, "5011", "NH", 0);
    		ef.open(1);
    		String refFr = ef.getReferenceFrame();
    		int nRec = (int) ef.getSize();
    		debug("Event file reference frame '" + refFr + "', num events " + nRec);

    		if (nRec > 0) {
    			LayerGeo layer = null;
    			for (int i = 0; i < nRec; i++) {
    				// Records beyond the existing GEO layers get a new layer named by record
    				// number, counting from 1.
    				if (geoLayers == null || i >= geoLayers.length) {
    					debug("Creating a new GEO layer for offset " + i);
    					layer = new LayerGeo();
    					layer.setName("GEO" + (i+1));	
    				}
    				else {
    					layer = geoLayers[i]; // FIXME: Indexing in GEO layers ..
    				}
    				debug("------------------------------------------------------------------");
    				debug("Changing attributes for layer " + layer.getName());
    				Table v = ef.getDataTable(i);
    				debug("Event table '" + v + "'");
    				
    				// ----------------- MODE ----------------- 
    				Data mode = v.getData("MODE");
    				// MODE holds six bytes: site, TDOA, FDOA and state vector modes, then two
    				// balance values.
    				byte gsmode = mode.getB(0);
    				byte tdmode = mode.getB(1);
    				byte fdmode = mode.getB(2);
    				byte svmode = mode.getB(3);
    				byte ibalA = mode.getB(4);
    				byte ibalB = mode.getB(5);
    				debug("MODE -> gsmode=" + gsmode + " tdmode=" + tdmode + " fdmode=" + fdmode + " svmode=" + svmode + " iballa=" + ibalA + " iballb=" + ibalB);

    				// ----------------- FLAG ----------------- 
    				Data flag = v.getData("FLAG");
    				int enable = flag.getL(0);
    				int flags = flag.getL(1);
    				debug("FLAG: first long, enable=" + enable + " 2nd long flags=" + flags);

    				// ----------------- TIME  ----------------- 
    				Data time = v.getData("TIME");
    				double xtime = time.getD(0);
    				double xdelt = time.getD(1);
    				debug("TIME/DTIME old " + layer.getTime() + " dtime??? new -> " + xtime +  " / " + xdelt);
    				
    				// ----------------- TDOA  ----------------- 
    				Data tdoa = v.getData("TDOA");
    				double xtdoa = tdoa.getD(0);
    				double dTDOA = tdoa.getD(1);
    				debug("TDOA/DTDOA old -> " + layer.getTdoa() + " " + layer.getDTdoa() +  " new -> " + xtdoa +  " / " + dTDOA);
    				
    				// ----------------- FDOA  ----------------- 
    				Data fdoa = v.getData("FDOA");
    				double xfdoa = fdoa.getD(0);
    				double dFDOA = fdoa.getD(1);
    				debug("FDOA/DFDOA old -> " + layer.getFdoa() + " " + layer.getDFdoa() +  " new -> " + xfdoa +  " / " + dFDOA);
    				
    				// ----------------- FREQ  ----------------- 
    				double freqT = v.getD("FRQT");
    				double freqA = v.getD("FRQA");
    				double freqB = v.getD("FRQB");
    				debug("FLINK (old) -> t=" + layer.getFLinkT() + 
    						" a=" + layer.getFLinkA() +
    						" b=" + layer.getFLinkB()
    				);
    				debug("FLINK (new) -> t=" + freqT + 
    						" a=" + freqA +
    						" b=" + freqB
    				);
    				
    				// ----------------- SITE POS  ----------------- 
    				Data ppS = v.getData("POSS");
    				double xS = ppS.getD(0);
    				double yS = ppS.getD(1);
    				double zS = ppS.getD(2);
    				
    				Position site = new Position();
    				// The site is given in Cartesian coordinates.
    				site.setCar(xS, yS, zS);
    				debug("SITE POS old=" + layer.getSite().toString(1));
    				debug("SITE POS new=" + site.toString(1));

    				// ----------------- POS A ----------------- 
    				Data ppA = v.getData("POSA");
    				Data pvA = v.getData("VELA");
    				double xA = ppA.getD(0), yA=ppA.getD(1), zA=ppA.getD(2);
    				double xdA = pvA.getD(0), ydA=pvA.getD(1), zdA=pvA.getD(2);
    				StateVector svA = new StateVector();
    				svA.setCar(xA, yA, zA);
    				// The velocity of A is stored as string keys, while B uses setVel.
    				svA.setKey("VX", xdA + "");
    				svA.setKey("VY", ydA + "");
    				svA.setKey("VZ", zdA + "");
    				debug("SVA old=" + layer.getSVA() );
    				debug("SVA new=" + svA );

    				// ----------------- POS B  ----------------- 
    				Data ppB = v.getData("POSB");
    				Data pvB = v.getData("VELB");
    				double xpb = ppB.getD(0);
    				double ypb=ppB.getD(1);
    				double zpb=ppB.getD(2);
    				
    				double xpbv = pvB.getD(0);
    				double ypbv=pvB.getD(1);
    				double zpbv=pvB.getD(2);
    				
    				StateVector svB = new StateVector();
    				svB.setCar(xpb, ypb, zpb);
    				svB.setVel(xpbv, ypbv, zpbv);
    				
    				debug("SVB old=" + layer.getSVB());
    				debug("SVB new=" + svB);
    				
    				//-----------------------------------------
    				//  Now set attributes ...
    				//-----------------------------------------
    				
     				String modesOld = "Site=" + layer.getSiteMode() + ", TDOA=" + layer.getTdoaMode() + ", FDOA=" + layer.getFdoaMode() + ", SVEC=" + layer.getSVecMode();
     				layer.setSiteMode(gsmode);
     				layer.setTdoaMode(tdmode);
     				layer.setFdoaMode(fdmode);
     				layer.setSVecMode(svmode);
     				String modesNew = "Site=" + layer.getSiteMode() + ", TDOA=" + layer.getTdoaMode() + ", FDOA=" + layer.getFdoaMode() + ", SVEC=" + layer.getSVecMode();
     				debug("MODES: old=" + modesOld);
     				debug("MODES: new=Site  " + modesNew);
     				
     				// ------------ FLAGS --------------------
     				layer.setFlags("-AUTOTFDOA");

     				// -----------------------------------------
     				// update field values 
     				// -----------------------------------------
    				layer.setTime(xtime);
    				layer.setTdoa(xtdoa);
    				layer.setDTdoa(dTDOA);
    				layer.setFdoa(xfdoa);
    				layer.setDFdoa(dFDOA);
    				layer.setFLinkT(freqT);
    				layer.setFLinkA(freqA);
    				layer.setFLinkB(freqB);
    				layer.setSVA(svA);
    				layer.setSVB(svB);
    				layer.setSite(site);
    			}
    			if (ef != null) ef.close();
    		}
    		else {
    			warn("Event file " + fileURL + " size is <= 0, no events");
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		warn("Unable to load event file " + fileURL);
    	}
    }
    
    /**
     * Test of a bit is on (1) or off (0)
     * @param i0 int being tested
     * @param i1 bit to be tested
     * @return true if the bit is ON, false if the bit is OFF
     */
    public static boolean btest(int i0, int i1) {
	// Bits are counted from 0 here, so btest(5,1) tests mask 2 and gives false. With the original
	// numbering, bits count from 1, so btest(5,1) tests mask 1 and gives true. Every mask decoded
	// in this class depends on which numbering is in force.
	int b = 1 << (i1);
	
	// Original xgeoplot numbering counts bits from 1
        if (Installation.ApplyBugFix.USE_ORIGINAL_XGEOPLOT_BTEST)  {
            // Shifts by i1-1, so i1 must be at least 1 for this numbering.
            int b2 = 1 << (i1 - 1);
            b = b2;
        }
        
	return (i0 & b) != 0 ? true : false;
    }
    
    
    ////////////////////////////////////////////////////////////////////

    /**
     * Print to standard output
     * @param s text to print
     */
    public void print(String s) {System.out.println("XGEO: " + s);}
    public void info(String s)  {M.info("XGEO: " + s);}
    public void warn(String s)  {M.warning("XGEO: " + s);}
    /**
     * Written to standard output only when /DEBUG is set.
     */
    public void debug(String s) {if (debug) System.out.println("XGEO: " + s);}
    
    
}
