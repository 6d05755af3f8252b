/*
 * Reads KML map markup through a SAX handler into a tree of inner model objects, and draws that
 * tree as a plot layer of points, lines, polygons and ground-overlay images. setFile opens a
 * KmlFile and feeds its stream to KmlParser, which builds kmlObjects on a stack and hands the
 * finished root to setKmlObjects when the document ends. Each draw walks the tree through the
 * handleKml methods: they first copy a style's values into the layer's own style fields, then draw
 * geometry with those fields, so a style must be applied before the geometry it governs. getData
 * polls network-linked files on per-link timers and reloads them. Hover messages search the points
 * gathered by the last draw to open a Popup, and parsed coordinates and bounds widen the layer's
 * data range as they are read.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Cache;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.KmlFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The inherited fields line, MP, name, pf, needRefresh and x1 to z2 are used throughout. The style
 * fields declared below act as one mutable current style that each handler overwrites just before
 * drawing, so the call order inside the handleKml methods decides which style a geometry gets.
 */
public class LayerKML extends Layer {
	// coloring modes
	public static final int COLORS_MONOCHROME = 1;
	public static final int COLORS_MOD_5 = 2;
	public static final int COLORS_MOD_N = 3;
	public static final int COLORS_MIN_ADJ = 4;
	public static final int COLORS_ON_SELECT = 5;
	public static final int COLORS_DEFAULT = COLORS_MIN_ADJ;
	/**
	 * The names are listed in the same order as the constants 1 to 5, so a name's one-based
	 * position in this list equals its constant, e.g. MinAdj is fourth and COLORS_MIN_ADJ is 4.
	 */
	public static final String coloringModes = "Mono,Mod5,ModN,MinAdj,OnSelect";
	/**
	 * Full alpha; handleKmlGroundOverlay skips the transparency adjustment when an overlay color's
	 * alpha equals this value.
	 */
	public static final int OPAQ = 255;

	// border colors
	public static final Color DEFAULT_BORDER_COLOR = Color.lightGray;
	/**
	 * Shared default for points, lines, polygon fills and labels, and the value setStyleDefaults
	 * restores for line and polygon color.
	 */
	public static final Color DEFAULT_POINT_COLOR = Color.WHITE;

	private Color colorBorder = DEFAULT_BORDER_COLOR;

	/**
	 * Lowercase tag names the parser acts on; startElement and endElement lowercase each local
	 * name and map url to link before checking this list, so any other element is skipped along
	 * with its text unless it is a child of a kept element that pushes a text buffer.
	 */
	public static final String supportedElements = "kml," + "coordinates," + "point," + "polygon," + "placemark," + "linearring,"
			+ "linestring," + "name," + "description," + "document," + "style," + "key," + "linestyle," + "stylemap," + "pair," + "polystyle,"
			+ "color," + "width," + "bgcolor," + "extrude," + "url," + "altitudemode," + "heading," + "iconstyle," + "icon," + "scale,"
			+ "outerboundaryis," + "fill," + "outline," + "multigeometry," + "visibility," + "networklinkcontrol," + "folder," + "styleurl,"
			+ "networklink," + "link," + "refreshinterval," + "groundoverlay," + "overlay," + "lookat," + "minrefreshperiod,"
			+ "refreshmode," + "longitude," + "latitude," + "rotation," + "range," + "heading," + "tilt," + "range," + "altitude,"
			+ "href," + "north," + "south," + "east," + "west," + "labelstyle," + "balloonstyle," + "text," + "bgcolor,"
			+ "textcolor," + "displaymode," + "viewformat," + "schema";
	/**
	 * Splitting on commas with optional surrounding spaces gives one entry per tag, and the
	 * HashSet folds repeats such as heading, range and bgcolor. The set is static, so schema names
	 * that a parser adds at runtime become recognised by every parser in the process.
	 */
	private static final Set<String> supportedElems = new HashSet<String>(Arrays.asList(supportedElements.split("\\s*,\\s*")));

	/**
	 * Coordinate text is split on any run of whitespace, so each token must be one lon,lat[,alt]
	 * tuple with no spaces inside it, e.g. "1,2,0 3,4,0" yields two tuples.
	 */
	private static final Pattern EOL = Pattern.compile("\\s+");

	// point types
	private final int SYMBOL = 1;
	private final int IMAGE = 2;
	// other defaults
	private final int MAX_ICON_SIZE = 32;
	private final int DEFAULT_LINE_WIDTH = 2;
	private final int DEFAULT_TEXT_SIZE = 12;
	private final int DEFAULT_POINT_SIZE = 8;
	private final float DEFAULT_ICON_SCALE = 1.0f;
	private final int DEFAULT_ICON_HEADING = 0;
	private final String DEFAULT_POINT_SYMBOL = "Cross";
	/**
	 * Default for iconSize, the largest side an image point may keep when the visible longitude
	 * span exceeds 15 units.
	 */
	private final int DEFAULT_NON_ZOOM_ICON_SIZE = 20;
	private final int DEFAULT_ICON_ZOOM_SIZE = 64;
	/**
	 * Passed to MColor.colorImage when tinting image points; setColorBlendRatio keeps it between 0
	 * and 1.
	 */
	private final float DEFAULT_COLOR_BLEND_RATIO = 0.8f;
	/**
	 * Accepted values for setLabelPos and the cases adjustLabelPosition handles; any other value
	 * would leave the label at the point itself.
	 */
	private final String[] LABEL_POSITIONS = { "TOPR", "TOP", "BOTTOMR", "BOTTOM", "RIGHT" };
	private final String DEFAULT_LABEL_POS = "TOPR";

	// Default properties
	private int iconSize = DEFAULT_NON_ZOOM_ICON_SIZE;
	private int iconZoomSize = DEFAULT_ICON_ZOOM_SIZE;
	private float colorBlendRatio = DEFAULT_COLOR_BLEND_RATIO;
	private String labelPos = DEFAULT_LABEL_POS;
	private int coloringMode = COLORS_DEFAULT;
	/**
	 * contrast and brightness are held between 0 and 100 by their setters.
	 */
	private int contrast = 50;
	private int brightness = 50;
	/**
	 * -1 marks alpha as not set; setAlpha clamps every other value into 0 to 255.
	 */
	private int alpha = -1;

	/** Handles parsing of Kml file */
	private KmlParser kmlParser;
	/** Classes, variables, methods */
	protected kmlObjects objects;
	/**
	 * Style and style-map lookup tables keyed by id, filled by handleKmlDocument and kept across
	 * draws, so a later document with the same id replaces the earlier entry. Keys are the raw id
	 * attribute, and the parser strips a leading '#' from style references, so "#red" finds id
	 * red.
	 */
	private HashMap<String, kmlStyle> styles;
	private HashMap<String, kmlStyleMap> styleMaps;

	/**
	 * Points drawn in the current pass, rebuilt by draw and searched by testForPopup; drawPoint
	 * attaches the line, image and balloon style each point was drawn with.
	 */
	private ArrayList<kmlPoint> points;
	/**
	 * Scratch buffer and its offset, dimension and point count, shared by every drawing method and
	 * reset before each MP.drawLineLonLat call; dim 3 means lon, lat, altitude triples.
	 */
	private double[] buf;
	private int off = 0;
	private int dim = 3;
	private int npts;
	private boolean polygonFill = true;
	private boolean polygonOutline = true;
	private Color polygonColor = DEFAULT_POINT_COLOR;
	private Color lineColor = DEFAULT_POINT_COLOR;
	private int lineWidth = DEFAULT_LINE_WIDTH;
	private int textSize = DEFAULT_TEXT_SIZE;
	private float labelScale = 1f;
	private Color labelColor = DEFAULT_POINT_COLOR;
	private int pointType = SYMBOL;
	private String pointSymbol = DEFAULT_POINT_SYMBOL;
	private BufferedImage pointImage;
	private int pointSize = DEFAULT_POINT_SIZE;
	private float iconHeading = DEFAULT_ICON_HEADING;
	private float iconScale = DEFAULT_ICON_SCALE;
	private Color iconColor = DEFAULT_POINT_COLOR;
	private boolean symbolFill = true;
	private boolean showLabel = true;
	/**
	 * Poll interval and last poll time per network link, indexed like linkedFile and isFirstPass;
	 * compared with Time.current() in getData.
	 */
	private double[] pollRate;
	private double[] lastPoll;
	/**
	 * Floor for every poll interval, taken from a NetworkLinkControl; setPollRate ignores smaller
	 * values and handleKmlNetworkLink raises smaller link intervals to it.
	 */
	private double minRefreshPeriod = 0.0d;
	/**
	 * Directory prefix getURL uses to resolve icon and image hrefs relative to the KML file.
	 */
	private String currPath;
	private kmlBalloonStyle balloonStyle;
	private boolean allowPopups = true;

	private FileName fn;
	/**
	 * One KmlFile per registered network link. The first entry is reloaded into this layer; the
	 * others are opened as separate plot layers by pollData.
	 */
	private KmlFile[] linkedFile = null;
	private boolean[] isFirstPass;
	/**
	 * When true, pollData reloads every due link without checking its modification time.
	 */
	private boolean forceRefresh = false;
	/** Objects whose network links are already registered. */
	private kmlObjects linkedObjects = null;
	/**
	 * Static map shared by the image caches of every LayerKML instance, as getDefImgCache passes
	 * it to each Cache it builds.
	 */
	protected static final WeakHashMap<String, Cache.TimeStampedValue> SHARED_VCACHE = new WeakHashMap<String, Cache.TimeStampedValue>();
	/**
	 * Per-layer image cache keyed by href or full request URL, holding either a BufferedImage or a
	 * failure marker.
	 */
	protected final Cache imgCache = getDefImgCache();
	/**
	 * -1 while the cache is at its default size; otherwise the size the cache reported after
	 * setCacheSize.
	 */
	private int imgCacheSize = -1;

	/**
	 * Field initialisers run before this body, so imgCache already exists when setCacheSize(-1)
	 * sets it to its default size of 4.
	 */
	public LayerKML() {
		super();
		line.setRadius(3);
		line.setSymbol(getPointSymbol());
		line.getSymbol().setSize(getPointSize());
		line.setType(SYMBOL);
		line.setColor(coloringMode);
		kmlParser = new KmlParser();
		objects = new kmlObjects();
		styles = new HashMap<String, kmlStyle>();
		styleMaps = new HashMap<String, kmlStyleMap>();
		setCacheSize(-1);
		points = new ArrayList<kmlPoint>();
		isFirstPass = new boolean[1];
		isFirstPass[0] = true;
		// The bounds start inverted (x1 above x2, y1 above y2), so the first coordinate read
		// replaces both ends, e.g. a first lon of 10 makes x1 and x2 both 10; the altitude range
		// stays fixed at 0 to 10000.
		x1 = 180.0d;
		x2 = -180.0d;
		y1 = 90.0d;
		y2 = -90.0d;
		z1 = 0.0d;
		z2 = 10000.0d;
	}

	/**
	 * Same setup as the no-argument constructor, plus the given coloring mode and the layer name
	 * KML.
	 */
	public LayerKML(int coloringMode) {
		this();
		setColorMap(coloringMode);
		name = "KML";
	}

	/**
	 * Parse the KML file. NOTE: files are not displayed until they are
	 * written to the graphics page via a call to draw().
	 */
	public boolean setFile(PlotFile file, Table tl, Args startArgs) {
		// Mode value handed to PlotFile.open.
		int readMode = 1;
		fn = FileName.toFileName(file.getName());
		currPath = fn.getPath();
		// When the file name carries no directory, currPath is cut from its URL up to the first
		// occurrence of the base name, e.g. a URL ending in /maps/area.kml yields everything
		// through /maps/. If the URL cannot be built, currPath stays as it was.
		if (currPath == null || currPath.isEmpty()) {
			try {
				String path = fn.toURL().toString();
				currPath = path.substring(0, path.indexOf(fn.getBasename()));
			} catch (MalformedURLException e) {
			}
		}

		// Only KmlFile instances are read; any other PlotFile gets a warning and false, and
		// nothing is parsed.
		boolean goodFile = checkFileType(file);
		if (goodFile) {
			// set generic 'layer' properties from file
			super.setFile(file);
			// Table options are optional. Icon sizes apply only when positive, the blend ratio
			// only when not negative (its setter also rejects values over 1), the label position
			// only when present, and the two flags default to their current values.
			if (tl != null) {
				int size = tl.getL("ICONSIZE", 0);
				if (size > 0)
					setIconSize(size);
				size = tl.getL("ICONZOOMSIZE", 0);
				if (size > 0)
					setIconZoomSize(size);
				float ratio = tl.getF("COLORBLENDRATIO", -1.0f);
				if (ratio >= 0)
					setColorBlendRatio(ratio);
				String pos = tl.getS("LABELPOS", null);
				if (pos != null)
					setLabelPos(pos);
				setForceRefresh(tl.getState("FORCEREFRESH", forceRefresh));
				setAllowPopups(tl.getState("ALLOWPOPUPS", allowPopups));
			}
			file.open(readMode);
			// Parse failures are handled inside the parser, so this method still returns true for
			// a KmlFile whose contents were rejected.
			parseFile(((KmlFile) file).getResource().getInputStream());
		} else
			Shell.warning("File " + file.getName() + " is not recognized as a KML file");
		return goodFile;
	}

	private boolean checkFileType(PlotFile f) {

		if (f instanceof KmlFile)
			return true;
		else
			return false;
	}

	/**
	 * Exceptions that escape the parser, such as a failure to create the XML reader, are printed,
	 * and the layer keeps the objects it already had.
	 */
	private void parseFile(InputStream input) {
		try {
			// Parse the input
			getKmlParser().parseKmlFile(input);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only HOVER messages are acted on. A hover that opens a popup is consumed; other hovers go on
	 * to Layer, and messages with other names are dropped.
	 */
	public void processMouseMessage(Message m, int subtype) {
		Position pos = (Position) m.getData();
		if (m.name.equals("HOVER"))
			if (!testForPopup(pos))
				super.processMouseMessage(m, subtype);
	}

	public void setAllowPopups(boolean allow) {
		allowPopups = allow;
	}

	public boolean isAllowPopups() {
		return allowPopups;
	}

	/**
	 * Searches for a drawn point near the cursor with a growing square window, so the first match
	 * at the smallest window wins. With a visible longitude span of 10 degrees, delta is 0.05 and
	 * the window grows from 0 to 1.0 degree over 21 passes; latitude uses the same tolerance.
	 */
	private boolean testForPopup(Position pos) {
		if (!allowPopups || points.size() == 0)
			return false;
		// delta is one two-hundredth of the visible longitude span, so the search scales with
		// zoom.
		double div = 200.0d;
		double delta = Math.abs(MP.rx2 - MP.rx1) / div;
		/*
		 * If hovering on top of a point, allow a 'popup' when the cursor is
		 * within 20 steps of the center
		 */
		div /= 10;
		// Largest tolerance, delta times 20, which is one tenth of the visible span.
		double max = delta * div;
		double tolerance = 0.0d;
		while (tolerance <= max) {
			for (kmlPoint point : points) {
				// The test is per axis, a square box rather than a circular distance, and the
				// points list is scanned in drawing order at each tolerance.
				if (Math.abs(pos.x - point.getCoords().lon) <= tolerance && Math.abs(pos.y - point.getCoords().lat) <= tolerance) {
					kmlBalloonStyle balloon = point.getBalloonStyle();
					if (balloon != null) {
						String displayMode = balloon.getDisplayMode();
						// A matched point whose balloon is set to hide stops the search and
						// returns false, so the hover falls through to Layer even if another point
						// is also near.
						if (displayMode != null && displayMode.equalsIgnoreCase("hide"))
							return false;
					}
					// The popup is centered on the cursor's screen position: the point's pixel
					// position within the panel plus the panel's on-screen origin.
					MPoint ppos = MP.getPoint(pos);
					Point ppanel = MP.panel.getLocationOnScreen();
					new Popup(point, ppos.x + ppanel.x, ppos.y + ppanel.y);
					return true;
				}
			}
			tolerance += delta;
		}
		return false;
	}

	/**
	 * The first poll of a link is treated as modified so its content loads once. After that the
	 * link counts as modified when its last-modified time lies within one poll interval of now(),
	 * e.g. interval 60 with a change 30 earlier gives true.
	 */
	private boolean linkedFileModified(KmlFile file, double interval, int index) {
		// Return true the first time through
		if (isFirstPass[index])
			return true;
		long lastMod = -1;
		URL url = null;
		try {
			url = new URL(file.getURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// If the URL cannot be built, lastMod stays -1, which places the file far in the past, so
		// the link is not reloaded unless forceRefresh is set.
		if (url != null)
			lastMod = FileUtil.lastModified(url);
		if ((now() - lastMod) < interval)
			return true;
		return false;
	}

	private double now() {
		// current time shifted back by 20 years (in seconds)
		return (Time.current() - 6.31152E08);
	}

	/**
	 * Reloads a link when it changed within its interval or when forceRefresh is set. Link 0 is
	 * parsed into this layer through setFile with no option table; other links are opened as their
	 * own layers.
	 */
	private void pollData(KmlFile file, double interval, int index) {
		if (file != null && (linkedFileModified(file, interval, index) || forceRefresh)) {
			// Fill with new data
			if (index > 0) {
				boolean open = true;
				Layer layer;
				PlotFile openedFile = null;
				// check to see if file is already open
				for (int i = 0; i < MP.layers.size(); i++) {
					// Scans the plot's layers for one already showing an equal file, so a linked
					// file is opened at most once; any match clears open.
					layer = MP.layers.get(i);
					if (layer != null)
						openedFile = layer.getFile();
					if (openedFile != null && file.equals(openedFile))
						open = false;
				}
				// The file is tagged with FG=KML and opened through an OPENFILE message, which
				// makes the plot build a separate layer for it.
				if (open) {
					file.setQualifier("FG", "KML");
					MP.mh.processMessage(new Message("OPENFILE", 0, file.getName().toString() + file.getQualifiers()));
				}
			} else
				setFile(file, null, null);
			// Later polls use the modification test, and needRefresh asks the plot to redraw with
			// the new content.
			isFirstPass[index] = false;
			needRefresh = true;

		}
	}

	/** Retrieves data and redraws data if needed */
	public int getData(int pass) {
		if (linkedFile != null) {
			for (int k = 0; k < linkedFile.length; k++) {
				// lastPoll is stamped after the poll, so a slow load pushes the next poll back by
				// its own duration.
				if (Time.current() >= (pollRate[k] + lastPoll[k])) {
					pollData(linkedFile[k], pollRate[k], k);
					lastPoll[k] = Time.current();
				}
			}
		}
		return 0;
	}

	/**
	 * Layer.draw runs first, then the KML tree is walked; each geometry is drawn as it is reached,
	 * so later objects paint over earlier ones.
	 */
	public void draw(int pass) {
		super.draw(pass);
		// Cleared before the walk so hover popups only see points drawn in this pass.
		points = new ArrayList<kmlPoint>();
		handleKmlObjects(objects);
	}

	/**
	 * Works on a copy so the layer's base line keeps its settings between geometries. The copy
	 * takes the current line color, and when fill is on and a polygon color is set, it also takes
	 * the fill color and gets Fill appended to its type; the thickness is set to lineWidth.
	 */
	private Line getPolyLine() {
		Line myLine = line.copy();
		Color lineColor = getLineColor();
		Color color = myLine.getColor();
		// Polygon Line
		if (lineColor != null)
			if (!color.equals(lineColor))
				myLine.setColor(lineColor);
		color = myLine.getFillColor();
		Color fillColor = getPolygonColor();
		// Polygon fill
		if (fillColor != null)
			if (isPolygonFill()) {
				if (!color.equals(fillColor))
					myLine.setFillColor(fillColor);
				// Appending Fill to whatever type the copy has is how a filled shape is requested
				// from the line drawing.
				myLine.setType(myLine.getType() + "Fill");
			}
		if (myLine.getThickness() != getLineWidth())
			myLine.setThickness(getLineWidth());
		return myLine;
	}

	/**
	 * Draws one point with the current style and, the first time in a pass, records it for hover
	 * popups. The return value is 0 in every case.
	 */
	private int drawPoint(kmlPoint point) {
		int retValue = 0;
		npts = 1;
		// A single lon, lat, altitude triple, drawn as one point.
		buf = new double[3];

		// Set coordinates
		buf[0] = point.getCoords().getLon();
		buf[1] = point.getCoords().getLat();
		buf[2] = point.getCoords().getAltitude();

		// Set defaults
		Line myLine = line.copy();
		// Points are drawn as symbols; for an image the symbol is the image itself.
		myLine.setType("Symbol");
		// Default graphics
		Graphics2D graphics = null;

		// IMAGE without a loaded image falls back to a Cross symbol; this changes the layer's
		// point type for later points until a style sets it again.
		if (pointType == IMAGE)
			// no image
			if (pointImage == null) {
				setPointType(SYMBOL);
				setPointSymbol("Cross");
			}

		// Set image
		if (pointType == IMAGE) {
			// Works on a fresh ARGB copy of pointImage, so tinting and scaling here never alter
			// the image held in the cache.
			BufferedImage img = getDrawableImage();
			if (iconColor != null)
				applyPointImageColor(img);
			// Scale
			if (iconScale != 1.0f)
				img = scalePointImage(img, iconScale);
			// adjust size
			if (Math.abs(MP.rx2 - MP.rx1) > 15)
				img = adjustPointImageSize(img, iconSize);
			myLine.setSymbol(img);
			// The layer's pointSize follows the last image drawn, and symbol points drawn after it
			// use that size until setStyleDefaults resets it.
			setPointSize(img.getHeight(null));
		} else {
			myLine.setSymbol(getPointSymbol());
			myLine.setSymbolFill(isSymbolFill());
			myLine.setColor(getIconColor());
			myLine.setThickness(getLineWidth());
			// Symbol size is the point size times the icon scale, truncated, e.g. 8 times 1.5 is
			// 12; the result is then capped at MAX_ICON_SIZE.
			int size = (int) (getPointSize() * getIconScale());
			if (size > MAX_ICON_SIZE)
				size = MAX_ICON_SIZE;
			myLine.getSymbol().setSize(size);
		}
		// The heading applies to both symbols and images.
		myLine.setSymbolHeading(getIconHeading());

		// draw the point
		MP.drawLineLonLat(buf, off, dim, npts, myLine);

		// Retrieve the point name
		String label = point.getParentFeature().getName();

		// label the point
		if (isShowLabel() && label != null && MP.getZoomLevel() > 0) {
			// The label is placed in pixels: the point's screen position, moved by
			// adjustLabelPosition according to labelPos and the symbol size.
			MPoint point2 = new MPoint();
			MP.getPoint(buf[0], buf[1], buf[2], point2);
			graphics = (Graphics2D) MP.gc;
			graphics.setColor(getLabelColor());
			// Font size is the text size times the label scale, truncated, e.g. 12 times 1.5 gives
			// 18.
			Font f = new Font(MP.font.getName(), MP.font.getStyle(), (int) (this.textSize * this.labelScale));
			graphics.setFont(f);
			MPoint labelPoint = adjustLabelPosition(graphics, f, label, labelPos, point2, myLine.getSymbolSize());
			graphics.drawString(label, labelPoint.x, labelPoint.y);
		}

		// populate the kmlPoint object
		if (points.contains(point))
			return retValue;
		// The balloon style stored is the layer's current one, set by the last style applied
		// before this point.
		point.setBalloonStyle(balloonStyle);
		point.setLine(myLine);
		point.setImage(pointType == IMAGE ? pointImage : null);
		points.add(point);

		return retValue;
	}

	/**
	 * Sets the shared buffer fields for a flat lon, lat, altitude array, e.g. 15 values give 5
	 * points, and draws it with the polygon line from getPolyLine.
	 */
	private void drawPolygon(double[] coords) {
		buf = coords;
		npts = buf.length / 3;
		off = 0;
		dim = 3;
		Line myPolyLine = getPolyLine();
		MP.drawLineLonLat(buf, off, dim, npts, myPolyLine);
	}

	/**
	 * Without fill, each ring is drawn as its own outline. With fill, all rings are merged into
	 * one coordinate run so the filled shape can leave the inner rings empty: more than one inner
	 * ring goes to combinePolygons, exactly one to combineSinglePolygons, and none draws the outer
	 * ring alone.
	 */
	private void drawPolygon(kmlPolygon polygon) {
		int innerBoundariesSize = polygon.innerBoundary.size();
		if (!isPolygonFill())
			drawPolygonOutlines(polygon, innerBoundariesSize);
		else {
			if (innerBoundariesSize > 1)
				buf = combinePolygons(polygon, innerBoundariesSize);
			else if (innerBoundariesSize > 0)
				buf = combineSinglePolygons(polygon);
			// No inner boundaries
			else
				buf = polygon.getOuterBoundary().getCoordsAsDouble();
			if (polygon.isExtrude())
				drawExtrudedPolygon(buf);
			else
				drawPolygon(buf);
		}
	}

	/**
	 * The outer ring is drawn first, then each inner ring in order, each extruded when the polygon
	 * is.
	 */
	private void drawPolygonOutlines(kmlPolygon polygon, int innerBoundariesSize) {
		buf = polygon.getOuterBoundary().getCoordsAsDouble();
		if (polygon.isExtrude())
			drawExtrudedPolygon(buf);
		else
			drawPolygon(buf);
		if (innerBoundariesSize > 0)
			for (int i = 0; i < innerBoundariesSize; i++) {
				buf = polygon.innerBoundary.get(i).getCoordsAsDouble();
				if (polygon.isExtrude())
					drawExtrudedPolygon(buf);
				else
					drawPolygon(buf);
			}
	}

	/** Combine multiple boundaries into one polygon */
	private double[] combinePolygons(kmlPolygon polygon, int innerBoundariesSize) {
		// Result layout: the outer ring, then every inner ring in order, then the closing vertex
		// of each inner ring except the last, in reverse ring order, so the path walks back
		// through the rings it left.
		double[] buf;
		double[] outerbuf = polygon.getOuterBoundary().getCoordsAsDouble();
		int outer = outerbuf.length;
		// No inner boundaries
		if (innerBoundariesSize == 0)
			return outerbuf;
		int inner = 0;
		for (int i = 0; i < innerBoundariesSize; i++)
			inner += polygon.innerBoundary.get(i).getCoordsAsDouble().length;
		// E.g. an outer ring and two inner rings of 4 vertices each hold 12, 12 and 12 values; the
		// total is 12 + 24 + 3 = 39.
		int bufLength = outer + inner + 3 * (innerBoundariesSize - 1);
		double[] tempbuf = new double[bufLength];
		int k = 0;
		// One return vertex per inner ring except the last.
		double[] tempInnerbuf = new double[3 * (innerBoundariesSize - 1)];

		// copy outer polygon
		for (int i = 0; i < outer; i++)
			tempbuf[k++] = outerbuf[i];
		// Copy inner polygons and associated links
		for (int i = 0; i < innerBoundariesSize; i++) {
			buf = polygon.innerBoundary.get(i).getCoordsAsDouble();

			for (int j = 0; j < buf.length; j++)
				tempbuf[k++] = buf[j];
			if (i < (innerBoundariesSize - 1)) {
				// Ring i's last vertex goes to slot length - 3i - 3, so the first ring's vertex
				// lands last. With three inner rings the slots are 3 for ring 0 and 0 for ring 1.
				int pos = tempInnerbuf.length - 3 * i - 3;
				tempInnerbuf[pos] = tempbuf[k - 3];
				tempInnerbuf[pos + 1] = tempbuf[k - 2];
				tempInnerbuf[pos + 2] = tempbuf[k - 1];
			}
		}
		// Copy inner links
		for (int i = 0; i < tempInnerbuf.length; i++)
			tempbuf[k++] = tempInnerbuf[i];

		return tempbuf;
	}

	/** Combines the outer boundary with a single inner boundary */
	private double[] combineSinglePolygons(kmlPolygon polygon) {
		// Delegates to combinePolygons when more than one inner ring exists; otherwise it simply
		// concatenates the outer ring and the single inner ring.
		double[] buf;
		int innerBoundariesSize = polygon.innerBoundary.size();
		if (innerBoundariesSize > 1)
			buf = combinePolygons(polygon, innerBoundariesSize);
		else {
			double[] outer = polygon.getOuterBoundary().getCoordsAsDouble();
			double[] inner = polygon.innerBoundary.get(0).getCoordsAsDouble();
			// E.g. an outer ring of 5 vertices and an inner ring of 4 give 15 + 12 = 27 values.
			int bufLength = outer.length + inner.length;
			buf = new double[bufLength];
			int k = 0;

			for (int i = 0; i < outer.length; i++)
				buf[k++] = outer[i];
			for (int i = 0; i < inner.length; i++)
				buf[k++] = inner[i];
		}
		return buf;
	}

	/**
	 * Combines multiple polygon boundaries into one line segment without extra
	 * overlapping lines. This method requires less computation but is not able
	 * to cut out inner polygons from the total allowable polygon space. Use
	 * combinePolygons if this functionality in needed/additional computation is
	 * acceptable.
	 */
	@SuppressWarnings("unused")
	private double[] combinePolygonsFast(kmlPolygon polygon, int innerBoundariesSize) {
		// No inner boundaries
		if (innerBoundariesSize == 0)
			return polygon.getOuterBoundary().getCoordsAsDouble();

		// Retrieve and set all coordinate values
		double[] outerbuf = polygon.getOuterBoundary().getCoordsAsDouble();
		// The inner ring lengths are summed first so the flattened inner array is sized once, and
		// rings keep their order.
		int inner = 0;
		int k = 0;
		for (int i = 0; i < innerBoundariesSize; i++)
			inner += polygon.innerBoundary.get(i).getCoordsAsDouble().length;
		double[] tempInnerbuf = new double[inner];
		for (int i = 0; i < innerBoundariesSize; i++) {
			double[] inbuf = polygon.innerBoundary.get(i).getCoordsAsDouble();
			for (int j = 0; j < inbuf.length; j++)
				tempInnerbuf[k++] = inbuf[j];
		}

		// Combine inner boundary coordinates into a single polygon
		double[] finalInnerBuf = tempInnerbuf;

		// Combine inner and outer coordinates into a single polygon
		double[] fullBuf = new double[outerbuf.length + finalInnerBuf.length];
		k = 0;
		for (int i = 0; i < outerbuf.length; i++)
			fullBuf[k++] = outerbuf[i];
		for (int i = 0; i < finalInnerBuf.length; i++)
			fullBuf[k++] = finalInnerBuf[i];
		return fullBuf;
	}

	/**
	 * Draws an open path through the string's vertices with a copy of the base line set to the
	 * current line color and width. The return value is 1 in every case.
	 */
	private int drawLineString(kmlLineString lineString) {
		int retValue = 1;
		buf = lineString.getCoordsAsDouble();
		npts = buf.length / 3;
		dim = 3;
		off = 0;
		Line myLine = line.copy();
		Color color = myLine.getColor();
		Color lineColor = getLineColor();
		// Polygon Line
		if (!color.equals(lineColor))
			myLine.setColor(lineColor);
		if (myLine.getThickness() != getLineWidth())
			myLine.setThickness(getLineWidth());

		// npts is the array length divided by 3, e.g. 9 values draw a 3-vertex path.
		MP.drawLineLonLat(buf, off, dim, npts, myLine);
		return retValue;
	}

	private int drawLinearRing(kmlLinearRing linearRing) {
		int retValue = 1;

		return retValue;
	}

	/** Set refresh period. */
	public void setPollRate(final double interval) {
		// Index 0 is the first registered network link.
		setPollRate(0, interval);
	}

	/** Set refresh period. */
	public void setPollRate(final int urlIndex, final double interval) {
		// Values below minRefreshPeriod are ignored without a warning. pollRate must already be
		// allocated, by network-link registration or a NetworkLinkControl, and urlIndex must be
		// inside it.
		if (interval >= minRefreshPeriod)
			pollRate[urlIndex] = interval;
	}

	public double getPollRate() {
		return getPollRate(0);
	}

	/**
	 * Returns the layer's own array, so writes through it change the polling schedule directly.
	 */
	public double[] getPollRates() {
		return pollRate;
	}

	public double getPollRate(final int urlIndex) {
		return pollRate[urlIndex];
	}

	/** Sets whether to draw the polygon's line */
	public void setPolygonOutline(boolean polygonOutline) {
		this.polygonOutline = polygonOutline;
	}

	/** Returns whether the polygon's line is drawn */
	public boolean getPolygonOutline() {
		return polygonOutline;
	}

	/** Returns whether the polygon's line is drawn */
	public boolean isPolygonOutline() {
		return getPolygonOutline();
	}

	/** Sets whether to fill the polygon */
	public void setPolygonFill(boolean polygonFill) {
		this.polygonFill = polygonFill;
	}

	/** Returns whether the polygon is filled */
	public boolean getPolygonFill() {
		return polygonFill;
	}

	/** Returns whether the polygon is filled */
	public boolean isPolygonFill() {
		return getPolygonFill();
	}

	public void setPolygonColor(Color polygonColor) {
		this.polygonColor = polygonColor;
	}

	public Color getPolygonColor() {
		return polygonColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLabelScale(float labelScale) {
		this.labelScale = labelScale;
	}

	public float getLabelScale() {
		return labelScale;
	}

	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}

	public Color getLabelColor() {
		return labelColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public void setPointType(int pointType) {
		this.pointType = pointType;
	}

	public int getPointType() {
		return pointType;
	}

	/**
	 * Returns IMAGE when the style with this id has an icon href starting with http or file, or
	 * ending in a listed image suffix; an unknown id gives SYMBOL.
	 */
	private int getPointType(String pointRef) {
		String ref;
		if (styles.containsKey(pointRef)) {
			ref = styles.get(pointRef).iconStyle.icon.getHref().toLowerCase();
			if (ref.startsWith("http") || (ref.startsWith("file")) || isImage(ref))
				return IMAGE;
		}

		return SYMBOL;
	}

	private boolean isImage(String href) {
		// Suffix test on the lowercased text, e.g. pin.GIF counts as an image while pin.png does
		// not.
		String ref = href.toLowerCase();
		// TODO check more formats
		// @see ImageIO.getReaderMIMETypes
		if (ref.endsWith("gif") || ref.endsWith("tif") || ref.endsWith("tiff") || ref.endsWith("jpg") || ref.endsWith("jpeg")
				|| ref.endsWith("bmp") || ref.endsWith("wbmp") || ref.endsWith("pdf"))
			return true;
		return false;
	}

	public String getPointSymbol() {
		return pointSymbol;
	}

	public void setPointSymbol(String pointSymbol) {
		String symbols = "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None";
		// The name is accepted when it occurs anywhere in the comma-joined list; acceptance also
		// switches the layer to symbol drawing. A rejected name only warns, and the previous
		// symbol stays.
		if (symbols.indexOf(pointSymbol) >= 0) {
			this.pointSymbol = pointSymbol;
			setPointType(SYMBOL);
		} else
			Shell.warning("Invalid symbol: " + pointSymbol + ". Symbol must be in " + symbols);
	}

	public Image getPointImage() {
		return pointImage;
	}

	/**
	 * Point type becomes IMAGE even if loading fails and returns null; drawPoint then falls back
	 * to a Cross symbol.
	 */
	public void setPointImage(URL imageURL) {
		pointImage = addToImgCache(imageURL.toString());
		setPointType(IMAGE);
	}

	/**
	 * Same as the URL form; the string is resolved against currPath by getURL when it needs
	 * loading.
	 */
	public void setPointImage(String imageURLStr) {
		pointImage = addToImgCache(imageURLStr);
		setPointType(IMAGE);
	}

	/**
	 * Returns the cached image for this location, or loads, caches and returns it. A location
	 * marked bad returns null without another fetch.
	 */
	private BufferedImage addToImgCache(String location) {
		URL url;
		BufferedImage img = null;
		// A cached non-image value is the marker left by an earlier failed read, so that location
		// is not fetched again while the entry stays cached.
		Object ref = imgCache.get(location);
		// check the image cache first
		if (ref == null)
			img = null;
		// bad URL
		else if (!(ref instanceof BufferedImage))
			return null;
		// cached image
		else
			img = (BufferedImage) ref;
		// attempt retrieval
		if (img == null) {
			// Relative hrefs are resolved against the KML file's directory.
			url = getURL(location);
			try {
				// ImageIO.read returns null when no reader accepts the data; nothing is cached in
				// that case, so the next call tries again.
				img = ImageIO.read(url);
				if (img != null)
					// add to cache
					imgCache.put(location, img);
			} catch (IIOException e) {
				Shell.warning("Unable to retrieve image from url: [" + location + "]");
				// Stores a string rather than an image so later lookups can tell a failed location
				// from a missing entry.
				imgCache.put(location, "badurl");
			} catch (Exception e) {
				Shell.printStackTrace(e);
			}
		}
		return img;
	}

	public void setIconSize(int size) {
		this.iconSize = size;
	}

	public int getIconSize() {
		return iconSize;
	}

	/**
	 * Set the maximum size of the icon before it begins to zoom into the map
	 */
	public void setIconZoomSize(int size) {
		this.iconZoomSize = size;
	}

	public int getIconZoomSize() {
		return iconZoomSize;
	}

	public void setForceRefresh(boolean force) {
		forceRefresh = force;
	}

	public boolean getForceRefresh() {
		return forceRefresh;
	}

	/**
	 * Adjusts the size of the image to keep the icon size proportional with the
	 * map
	 */
	private BufferedImage adjustPointImageSize(BufferedImage img, int maxSize) {
		// Shrinks only, and only when a side exceeds maxSize. E.g. a 40 by 20 image with maxSize
		// 20 becomes 20 by 10, and a 10 by 40 image becomes 5 by 20; when both sides exceed, the
		// width ratio is used.
		if (img != null) {
			float imgHeight = img.getHeight();
			float imgWidth = img.getWidth();
			boolean isHeightGrtMaxSize = imgHeight > maxSize ? true : false;
			boolean isWidthGrtMaxSize = imgWidth > maxSize ? true : false;
			if (isHeightGrtMaxSize && !isWidthGrtMaxSize)
				img = scalePointImage(img, maxSize / imgHeight);
			else if (isWidthGrtMaxSize)
				img = scalePointImage(img, maxSize / imgWidth);
		}
		return img;
	}

	/**
	 * Applies the point image color according to the plot settings
	 */
	private void applyPointImageColor(BufferedImage pointImage) {
		// Tints with the layer's current icon color, which comes from the last icon style applied.
		applyPointImageColor(pointImage, iconColor);
	}

	/**
	 * Applies the user-specified image color according to a given set of plot
	 * settings
	 */
	private void applyPointImageColor(BufferedImage pointImage, Color iconColor) {
		// Nothing is done when either the color or the image is null.
		if (iconColor != null && pointImage != null)
			MColor.colorImage(pointImage, iconColor, colorBlendRatio);
	}

	/**
	 * Adjusts the label position based on the given label position
	 * 
	 * @param g
	 *            Graphics instance of Plot
	 * @param f
	 *            font to draw the label with
	 * @param label
	 *            the current label to draw
	 * @param labelPosition
	 *            the position of the label (e.g. TOP, RIGHT, TOPR)
	 * @param point
	 *            the current point
	 * @param symSize
	 *            the symbol size
	 */
	public MPoint adjustLabelPosition(Graphics g, Font f, String label, String labelPosition, MPoint point, int symSize) {
		// The returned y is a text baseline for drawString. An unknown position returns the point
		// itself.
		int labelX = point.x;
		int labelY = point.y;
		FontMetrics fm = g.getFontMetrics(f);
		int labelWidth = fm.stringWidth(label);
		int labelHeight = fm.getHeight();
		// E.g. a point at (100,50), symbol size 10, label 40 wide and 12 high gives TOP (80,44),
		// TOPR (105,44), BOTTOM (80,67), BOTTOMR (105,67) and RIGHT (105,56).
		if (labelPosition.equals("TOP")) {
			labelX = (point.x - labelWidth / 2);
			labelY = (point.y - symSize / 2 - 1);
		} else if (labelPosition.equals("TOPR")) {
			labelX = (point.x + symSize / 2);
			labelY = (point.y - symSize / 2 - 1);
		} else if (labelPosition.equals("BOTTOM")) {
			labelX = (point.x - labelWidth / 2);
			labelY = (point.y + symSize / 2 + labelHeight);
		} else if (labelPosition.equals("BOTTOMR")) {
			labelX = (point.x + symSize / 2);
			labelY = (point.y + symSize / 2 + labelHeight);
		} else if (labelPosition.equals("RIGHT")) {
			labelX = (point.x + symSize / 2);
			labelY = (point.y + labelHeight / 2);
		}

		return new MPoint(labelX, labelY);
	}

	public String getLabelPos() {
		return labelPos;
	}

	/**
	 * Case-insensitive: right is stored as RIGHT. A null value is ignored without a warning.
	 */
	public void setLabelPos(String pos) {
		if (pos == null)
			return;
		String dstr = null;
		pos = pos.toUpperCase();
		for (int i = 0; i < LABEL_POSITIONS.length; i++) {
			dstr = LABEL_POSITIONS[i];
			if (dstr.equals(pos)) {
				labelPos = pos;
				return;
			}
		}
		// Builds the quoted list by appending "', '" after each name and then cutting the last
		// three characters, giving 'TOPR', 'TOP', 'BOTTOMR', 'BOTTOM', 'RIGHT'.
		String labelPositions = "'";
		int length = 0;
		for (int i = 0; i < LABEL_POSITIONS.length; i++)
			labelPositions += LABEL_POSITIONS[i] + "', '";
		length = labelPositions.length();
		labelPositions = labelPositions.substring(0, length - 3);
		Shell.warning("Invalid Label Position: " + pos + ". Position must be in " + labelPositions + ".");
	}

	/**
	 * Converts an image to a drawable object
	 */
	private BufferedImage getDrawableImage() {
		// The copy has the same size as pointImage and an ARGB pixel type, so later tinting and
		// scaling never reach the cached image.
		if (pointImage == null)
			return null;
		int width = pointImage.getWidth();
		int height = pointImage.getHeight();

		// Draw the image on to the buffered image
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bGr = bufferedImage.createGraphics();
		bGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		bGr.drawImage(pointImage, 0, 0, width, height, 0, 0, width, height, null);
		bGr.dispose();

		return bufferedImage;
	}

	/**
	 * Returns the scaled point image according to a scale factor
	 */
	private BufferedImage scalePointImage(BufferedImage pointImage, float scaleFactor) {

		// E.g. a 32 by 16 image with factor 1.5 becomes 48 by 24; sizes are truncated to whole
		// pixels. A factor of exactly 1 or a null image only warns and returns the input.
		if (scaleFactor != 1.0f && pointImage != null) {
			int width = pointImage.getWidth();
			int height = pointImage.getHeight();
			int scaledHeight = (int) (height * scaleFactor);
			int scaledWidth = (int) (width * scaleFactor);
			BufferedImage scaledImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D bGr = scaledImage.createGraphics();
			bGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			bGr.drawImage(pointImage, 0, 0, scaledWidth, scaledHeight, 0, 0, width, height, null);
			bGr.dispose();
			return scaledImage;
		} else {
			Shell.warning("Unable to scale image due to NULL image or scale factor of 100%");
		}

		return pointImage;
	}

	/**
	 * Replaces pointImage with a scaled copy, so repeated calls compound, e.g. scale 2 twice gives
	 * four times the size.
	 */
	public void scalePointImage() {

		if (iconScale != 1.0f && pointImage != null) {
			pointImage = scalePointImage(pointImage, iconScale);
		}
	}

	/** Returns the default point size */
	public int getPointSize() {
		return pointSize;
	}

	/**
	 * Sets the ratio that the image's actual color will be blended with the
	 * user-defined color. E.g. White will be blended with User-Defined color
	 * using blend ratio where 0 - 100% User-Defined color 100% - White
	 */
	public void setColorBlendRatio(float colorBlendRatio) {
		// Values outside 0 to 1 are rejected with a warning and the old ratio stays.
		if (colorBlendRatio <= 1.0f && colorBlendRatio >= 0.0f)
			this.colorBlendRatio = colorBlendRatio;
		else
			Shell.warning("Invalid Image Color ratio of " + colorBlendRatio + ". Ratio must be between 0 and 1");
	}

	public float getColorBlendRatio() {
		return colorBlendRatio;
	}

	/** Sets the default point size */
	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	/** Returns the default icon heading */
	public float getIconHeading() {
		return iconHeading;
	}

	public void setIconHeading(float iconHeading) {
		this.iconHeading = iconHeading;
	}

	public float getIconScale() {
		return iconScale;
	}

	public void setIconScale(float iconScale) {
		this.iconScale = iconScale;
	}

	public void setIconColor(Color color) {
		this.iconColor = color;
	}

	public Color getIconColor() {
		return iconColor;
	}

	private Cache getDefImgCache() {
		// Every instance's cache is built over the same static SHARED_VCACHE map.
		return new Cache(2, 4, 3600.0, SHARED_VCACHE);
	}

	public void setCacheSize(int maxSize) {
		// Minimum 0 and default 4; -1 selects the default.
		setCacheSize(maxSize, 0, 4);
	}

	protected final void setCacheSize(int maxSize, int minAllowed, int def) {
		// -1 applies the default, raised to minAllowed if needed, and records -1 so getCacheSize
		// reports that the default is in use.
		if (maxSize == -1) {
			imgCache.setMaxSize(Math.max(def, minAllowed));
			imgCacheSize = -1;
		} else {
			// Sizes below minAllowed are raised to it; the recorded size is what the cache reports
			// back, which may differ from the request.
			if (maxSize < minAllowed) {
				maxSize = minAllowed;
			}
			imgCache.setMaxSize(maxSize);
			imgCacheSize = imgCache.getMaxSize();
		}
	}

	/**
	 * -1 means the default size is in use; getCurrentCacheSize gives the actual limit.
	 */
	public final int getCacheSize() {
		return imgCacheSize;
	}

	public final int getCurrentCacheSize() {
		return imgCache.getMaxSize();
	}

	public boolean isSymbolFill() {
		return symbolFill;
	}

	public boolean getSymbolFill() {
		return isSymbolFill();
	}

	public void setSymbolFill(boolean symbolFill) {
		this.symbolFill = symbolFill;
	}

	/** Returns the parser */
	public KmlParser getKmlParser() {
		return kmlParser;
	}

	/** Sets the parser */
	public void setKmlParser(KmlParser kmlParser) {
		this.kmlParser = kmlParser;
	}

	/** Returns objects parsed from a KML file */
	public kmlObjects getKmlObjects() {
		return objects;
	}

	/** Sets the objects parsed from a KML file */
	public void setKmlObjects(kmlObjects kmlObjs) {
		objects = kmlObjs;
	}

	/**
	 * Draw order is fixed by type rather than by file order: network links, then the first link
	 * control, documents, placemarks, folders and ground overlays. Later types paint over earlier
	 * ones.
	 */
	private void handleKmlObjects(kmlObjects kmlObjects) {
		// Links are registered only the first time this tree is drawn; linkedObjects is set at the
		// end of the walk, so redraws of the same tree skip this step and a newly parsed tree
		// registers its links after the existing ones.
		if (!kmlObjects.networkLinks.isEmpty() && linkedObjects != kmlObjects) {
			int size = kmlObjects.networkLinks.size();
			int offset = createOrUpdateLinkedFiles(size);
			for (int i = 0; i < size; i++)
				handleKmlNetworkLink(kmlObjects.networkLinks.get(i), i + offset);
		}
		// Only the first NetworkLinkControl at the top level is applied.
		if (!kmlObjects.networkLinkControls.isEmpty())
			handleKmlNetworkLinkControl(kmlObjects.networkLinkControls.get(0));
		// Document
		Iterator<kmlDocument> documents = kmlObjects.documents.iterator();
		while (documents.hasNext()) {
			kmlDocument document = documents.next();
			handleKmlDocument(document);
		}

		// Placemarks
		Iterator<kmlPlacemark> placemarks = kmlObjects.placemarks.iterator();
		while (placemarks.hasNext()) {
			kmlPlacemark placemark = placemarks.next();
			handleKmlPlacemark(placemark);
		}

		// Folders
		Iterator<kmlFolder> folders = kmlObjects.folders.iterator();
		while (folders.hasNext()) {
			kmlFolder folder = folders.next();
			handleKmlFolder(folder);
		}

		// Ground Overlays
		Iterator<kmlGroundOverlay> groundOverlays = kmlObjects.groundOverlays.iterator();
		while (groundOverlays.hasNext()) {
			kmlGroundOverlay overlay = groundOverlays.next();
			handleKmlGroundOverlay(overlay);
		}
		// Marks this tree as registered; nested folders check the same field through the objects
		// reference during this walk.
		linkedObjects = kmlObjects;
	}

	/**
	 * Returns the index where new links start. The first call sizes all four arrays exactly; later
	 * calls grow them, keep old entries and return the old length, e.g. 2 links then 3 more give
	 * length 5 with the new ones at 2 to 4.
	 */
	private int createOrUpdateLinkedFiles(int size) {
		int offset = 0;
		// A fresh allocation replaces the one-element isFirstPass made by the constructor and any
		// pollRate made by a NetworkLinkControl.
		if (linkedFile == null) {
			linkedFile = new KmlFile[size];
			pollRate = new double[size];
			lastPoll = new double[size];
			isFirstPass = new boolean[size];
		} else {
			// New slots start as false and 0 until handleKmlNetworkLink fills them.
			offset = linkedFile.length;
			KmlFile[] temp = new KmlFile[offset + size];
			for (int i = 0; i < offset; i++)
				temp[i] = linkedFile[i];
			linkedFile = temp;
			double[] tmpPollRate = new double[linkedFile.length];
			for (int i = 0; i < offset; i++)
				tmpPollRate[i] = pollRate[i];
			pollRate = tmpPollRate;
			double[] tmpLastPoll = new double[linkedFile.length];
			for (int i = 0; i < offset; i++)
				tmpLastPoll[i] = lastPoll[i];
			lastPoll = tmpLastPoll;
			boolean[] tmpIsFirstPass = new boolean[linkedFile.length];
			for (int i = 0; i < offset; i++)
				tmpIsFirstPass[i] = isFirstPass[i];
			isFirstPass = tmpIsFirstPass;
		}
		return offset;
	}

	/**
	 * Inside a jar, currPath is prefixed to the href's own path; elsewhere currPath is used only
	 * when the href has no path, so hrefs with a directory part are used as given. A malformed
	 * result is printed and null is returned.
	 */
	private URL getURL(String linkName) {
		URL url = null;
		FileName filename = new FileName(linkName);
		String path = filename.getPath();
		// local link
		if (currPath != null && currPath.startsWith("jar:"))
			filename.setPath(currPath + path);
		else if (path.equals(""))
			filename.setPath(currPath);
		try {
			// The -1 argument is passed through to FileName.toURL unchanged.
			url = filename.toURL(-1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Fetches the overlay image, adding a view query for http sources, then applies transparency
	 * and rotation and draws it inside the overlay's north, south, east and west bounds.
	 */
	private void handleKmlGroundOverlay(kmlGroundOverlay overlay) {
		kmlIcon icon = overlay.getIcon();
		Color color = overlay.getColor();
		String location = icon.getHref();
		double north = overlay.getNorth();
		double south = overlay.getSouth();
		double east = overlay.getEast();
		double west = overlay.getWest();
		// Add bounding box info
		if ((location.startsWith("http") || location.startsWith("HTTP")) && icon.getViewFormat() != null)
			// Append the query string to our HTTP GET
			location = location + "&" + icon.parseViewFormat(north, south, east, west, MP.panel.getWidth(), MP.panel.getHeight());
		// The cache key includes any appended query, so each bounds and panel size pair is fetched
		// and cached separately.
		BufferedImage img = addToImgCache(location);
		if (img == null)
			return;
		// The default overlay color is white with full alpha, so only overlays with a partly
		// transparent color go through adjustImage.
		int alpha = color.getAlpha();
		int height = img.getHeight();
		int width = img.getWidth();
		// Check for color/transparency
		if (alpha != OPAQ && alpha != -1)
			img = MColor.adjustImage(img, 0, 0, width, height, 50, 50, alpha, false);
		// Rotation is read in degrees and converted to radians before the image is turned.
		double rotation = overlay.getRotation();
		if (rotation != 0)
			img = GraphicsUtil.rotateImage(img, Math.toRadians(rotation));
		// A null image returns earlier, so nothing is drawn for a source that failed to load.
		MP.drawImage(img, north, south, east, west);
	}

	/** draws a feature with all the styleUrls and sub-folders */
	private void handleKmlDocument(kmlDocument doc) {
		// Styles and style maps are registered before any feature is drawn so the features can
		// refer to them by id. The document's own style is applied after its features and stays in
		// force for whatever is drawn next.
		String styleUrl = doc.getStyleUrl();
		// Collect used style maps
		for (final kmlStyleMap styleMap : doc.getStyleMaps())
			styleMaps.put(styleMap.getId(), styleMap);
		for (final kmlStyle style : doc.getStyles())
			styles.put(style.getId(), style);
		// Scan the document for individual features
		for (final kmlFeature feature : doc.features)
			handleKmlFeature(feature);
		// Set style defaults if a style is not present in the feature
		if (styleUrl != null)
			handleKmlStyle(styleUrl);
		else
			setStyleDefaults();
	}

	/**
	 * Resets fill, outline, line width and color, polygon color, icon heading, scale, symbol and
	 * point size. Icon color, label color and scale, the balloon style and the show-label flag are
	 * left as set by the last style.
	 */
	private void setStyleDefaults() {
		// Defaults to outline only, unlike the field's initial value of true.
		setPolygonFill(false);
		setPolygonOutline(true);
		setLineWidth(DEFAULT_LINE_WIDTH);
		setLineColor(DEFAULT_POINT_COLOR);
		setPolygonColor(DEFAULT_POINT_COLOR);
		setIconHeading(DEFAULT_ICON_HEADING);
		setIconScale(DEFAULT_ICON_SCALE);
		setPointSymbol(DEFAULT_POINT_SYMBOL);
		setPointSize(DEFAULT_POINT_SIZE);
	}

	/** Handles a given style ID by a styleUrl tag */
	private void handleKmlStyle(String styleUrl) {
		// Follows one level of style-map indirection to the map's normal style, e.g. placemark
		// styleUrl pin goes through map pin to its normal style. An id found in neither table
		// leaves the current style unchanged.
		if (styleMaps.containsKey(styleUrl))
			styleUrl = styleMaps.get(styleUrl).getNormalStyleUrl();
		if (styles.containsKey(styleUrl))
			handleKmlStyle(styles.get(styleUrl));
	}

	private void handleKmlStyle(kmlStyle style) {
		// Starts from defaults, so only sub-styles flagged as present through their setters
		// override them.
		setStyleDefaults();
		if (style.hasLineStyle)
			handleKmlLineStyle(style.getLineStyle());
		if (style.hasPolyStyle)
			handleKmlPolyStyle(style.getPolyStyle());
		if (style.hasIconStyle)
			handleKmlIconStyle(style.getIconStyle());
		if (style.hasLabelStyle)
			handleKmlLabelStyle(style.getLabelStyle());
		// Applied for every style; a style's balloon is never null unless set to null, and a null
		// balloon is replaced by an empty one.
		handleKmlBalloonStyle(style.getBalloonStyle());
	}

	/**
	 * Stores the balloon that drawPoint attaches to points drawn after this style.
	 */
	private void handleKmlBalloonStyle(kmlBalloonStyle balloonStyle) {
		if (balloonStyle == null)
			this.balloonStyle = new kmlBalloonStyle();
		else
			this.balloonStyle = balloonStyle;
	}

	private void handleKmlLineStyle(kmlLineStyle lineStyle) {
		// Width is truncated, e.g. 2.7 becomes 2.
		setLineWidth((int) lineStyle.getWidth());
		setLineColor(lineStyle.getColor());
	}

	private void handleKmlPolyStyle(kmlPolyStyle polyStyle) {
		setPolygonFill(polyStyle.isFill());
		setPolygonOutline(polyStyle.isOutline());
		setPolygonColor(polyStyle.getColor());
	}

	/**
	 * Heading, scale and color come from the icon style, then the icon href chooses between a
	 * symbol and an image.
	 */
	private void handleKmlIconStyle(kmlIconStyle iconStyle) {
		setIconHeading(iconStyle.getHeading());
		setIconScale(iconStyle.getScale());
		setIconColor(iconStyle.getColor());
		handleKmlIcon(iconStyle.getIcon());
	}

	private void handleKmlIcon(kmlIcon icon) {
		// The default href None matches the symbol None, so an icon style without an href draws no
		// visible symbol.
		String image = icon.getHref();
		// Names are checked first, by substring, so an href found inside this list is taken as a
		// symbol; anything else is loaded as an image, with relative paths resolved later by
		// getURL.
		String symbols = "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None";
		// point is a symbol
		if (symbols.indexOf(image) >= 0)
			setPointSymbol(image);
		else if (image.toLowerCase().startsWith("http") || image.toLowerCase().startsWith("file"))
			// point is an image located on the internet or locally
			setPointImage(image);
		else
			// point is an image that is either local, relative or absolute
			setPointImage(image);
	}

	/**
	 * Scale multiplies textSize when a point's label font is built.
	 */
	private void handleKmlLabelStyle(kmlLabelStyle labelStyle) {
		setLabelColor(labelStyle.getColor());
		setLabelScale(labelStyle.getScale());
	}

	/**
	 * Subfolders are handled first, recursively, then this folder's links, its style and its
	 * features. So subfolders draw before the folder's own features, and the folder's style
	 * applies to those features.
	 */
	private void handleKmlFolder(kmlFolder folder) {
		// A folder's nested folders sit in getFolders, not in features, because the parser adds
		// them with addFolder.
		int size = folder.networkLinks.size();
		// sub-folders
		Iterator<kmlFolder> iterate = folder.getFolders().iterator();
		while (iterate.hasNext())
			handleKmlFolder(iterate.next());
		// links
		if (size > 0 && linkedObjects != objects) {
			// Registered only while the current tree's links have not yet been registered, which
			// holds during the first draw of that tree.
			int offset = createOrUpdateLinkedFiles(size);
			for (int i = 0; i < size; i++)
				handleKmlNetworkLink(folder.networkLinks.get(i), i + offset);
		}
		// A folder without a style resets to defaults, so no style carries over from an enclosing
		// document.
		if (folder.getStyleUrl() != null)
			handleKmlStyle(folder.getStyleUrl());
		else
			setStyleDefaults();
		// Scan folder for individual features
		Iterator<kmlFeature> iterator = folder.features.iterator();
		while (iterator.hasNext())
			handleKmlFeature(iterator.next());
	}

	/** draw a kmlPlacemark object */
	private void handleKmlPlacemark(kmlPlacemark placemark) {
		// A style reference takes precedence. Otherwise each inline style is applied in turn, and
		// since each application starts from defaults, the last inline style alone decides the
		// result.
		String styleUrl = placemark.getStyleUrl();
		// Use the placemark's own styles when it has no style reference
		if (styleUrl != null)
			handleKmlStyle(styleUrl);
		else {
			// No style at all resets to defaults, so a placemark never inherits the previous
			// placemark's style.
			if (placemark.getStyles().size() > 0)
				for (kmlStyle style : placemark.getStyles())
					handleKmlStyle(style);
			else
				setStyleDefaults();
		}
		kmlGeometry genericGeometry = placemark.getGeometry();
		handleKmlGeometry(genericGeometry);
	}

	/** draw an instance of kmlGeometry */
	private void handleKmlGeometry(kmlGeometry geometry) {
		// A placemark whose geometry was never set holds a plain kmlGeometry, which matches no
		// branch and draws nothing.
		if (geometry instanceof kmlLineString)
			handleKmlLineString((kmlLineString) geometry);
		else if (geometry instanceof kmlLinearRing)
			handleKmlLinearRing((kmlLinearRing) geometry);
		else if (geometry instanceof kmlPoint)
			handleKmlPoint((kmlPoint) geometry);
		else if (geometry instanceof kmlPolygon)
			handleKmlPolygon((kmlPolygon) geometry);
		else if (geometry instanceof kmlMultiGeometry)
			handleKmlMultiGeometry((kmlMultiGeometry) geometry);
	}

	/** draw a kmlLineString object */
	private void handleKmlLineString(kmlLineString lineString) {
		// Extruded strings are drawn as wall polygons from each segment down to altitude 0.
		if (lineString.isExtrude())
			drawExtrudedPolygon(lineString.getCoordsAsDouble());
		else
			drawLineString(lineString);
	}

	/** draw a kmlNetworkLink object */
	private void handleKmlNetworkLink(kmlNetworkLink networkLink, int arrayIndex) {
		// Ignoring view-based refresh for now
		if (networkLink.link.getRefreshMode().toLowerCase().equals("oninterval")) {
			// onInterval links use their own interval, raised to minRefreshPeriod if lower, e.g.
			// 30 with a floor of 60 gives 60; other modes are polled every 3600 seconds.
			pollRate[arrayIndex] = networkLink.link.getRefreshInterval();
			if (pollRate[arrayIndex] < minRefreshPeriod)
				pollRate[arrayIndex] = minRefreshPeriod;
		} else
			pollRate[arrayIndex] = 3600;
		// The href becomes the file polled by getData.
		linkedFile[arrayIndex] = new KmlFile(networkLink.link.getHref());
		// Makes the first poll load the link regardless of its modification time.
		isFirstPass[arrayIndex] = true;
	}

	/** draw a kmlNetworkLinkControl object */
	private void handleKmlNetworkLinkControl(kmlNetworkLinkControl networkLinkControl) {
		// Becomes the floor for intervals set later through setPollRate and handleKmlNetworkLink.
		minRefreshPeriod = (double) networkLinkControl.getMinRefreshPeriod();
		// Without registered links, a single hourly slot is created; otherwise existing intervals
		// below the new floor are raised to it.
		if (pollRate == null) {
			pollRate = new double[1];
			pollRate[0] = 3600;
		} else
			for (int i = 0; i < pollRate.length; i++)
				if (pollRate[i] < minRefreshPeriod)
					pollRate[i] = minRefreshPeriod;
	}

	/**
	 * Calculate Extruded Coordinates.
	 * 
	 * @param boundaryCoords
	 *            double[] containing coordinates
	 * @return a double[] containing extruded coordinates
	 */
	private double[] getExtrudeCoords(double[] boundaryCoords) {
		// Holds the top ring, the same vertices in reverse at altitude 0, and the first vertex
		// again: 2n + 3 values for n values in, e.g. 6 gives 15.
		double[] extrudeShape = new double[(boundaryCoords.length * 2) + 3];
		int vertIndex = 0;
		// Create top shape
		for (int i = 0; i < boundaryCoords.length; i++)
			extrudeShape[vertIndex++] = boundaryCoords[i];
		// Create side shape
		for (int i = boundaryCoords.length - 1; i >= 0; i = i - 3) {
			// Walking back from the last altitude value, i - 2 and i - 1 are that vertex's
			// longitude and latitude.
			extrudeShape[vertIndex++] = boundaryCoords[i - 2];
			extrudeShape[vertIndex++] = boundaryCoords[i - 1];
			extrudeShape[vertIndex++] = 0;
		}
		// Close side shape
		extrudeShape[vertIndex++] = boundaryCoords[0];
		extrudeShape[vertIndex++] = boundaryCoords[1];
		extrudeShape[vertIndex++] = boundaryCoords[2];
		return extrudeShape;
	}

	/** Extrude the given shape coordinates */
	private void drawExtrudedPolygon(double[] buf) {
		// Draws the top ring, then one closed wall per edge: vertex i, vertex i + 1, both at
		// altitude 0, and back to vertex i. E.g. 3 vertices give 2 walls, so the closing edge
		// needs the ring's first vertex repeated at its end, as KML rings do.
		int bufLen = buf.length;
		// Create top shape
		drawPolygon(buf);
		// create side shapes
		for (int i = 0; i < (bufLen - 3); i = i + 3)
			drawPolygon(new double[] { buf[i], buf[i + 1], buf[i + 2], buf[i + 3], buf[i + 4], buf[i + 5], buf[i + 3], buf[i + 4], 0,
					buf[i], buf[i + 1], 0, buf[i], buf[i + 1], buf[i + 2] });
	}

	/** draw a kmlLinearRing object */
	private void handleKmlLinearRing(kmlLinearRing linearRing) {
		// Draw the ring extruded if its extrude property is true
		if (linearRing.isExtrude())
			drawExtrudedPolygon(linearRing.getCoordsAsDouble());
		else
			drawLinearRing(linearRing);
	}

	/** draw a kmlPoint object */
	private void handleKmlPoint(kmlPoint point) {
		// Adds the point to the popup list during the draw.
		drawPoint(point);
	}

	/** draw a kmlPolygon object */
	private void handleKmlPolygon(kmlPolygon polygon) {
		drawPolygon(polygon);
	}

	/** draw a kmlMultiGeometry object */
	private void handleKmlMultiGeometry(kmlMultiGeometry multiGeometry) {
		// Each member is dispatched again, so nested multi-geometries are drawn too.
		int geometrySize = multiGeometry.geometrys.size();
		for (int i = 0; i < geometrySize; i++) {
			kmlGeometry geometry = multiGeometry.geometrys.get(i);
			handleKmlGeometry(geometry);
		}
	}

	/** draw a kmlFeature object */
	private void handleKmlFeature(kmlFeature feature) {
		// Dispatch is by class name text, so a subclass whose name contains one of these words
		// takes that branch; network links among the features draw nothing here.
		String className = feature.getClass().getName();
		// Placemark
		if (className.indexOf("kmlPlacemark") >= 0)
			handleKmlPlacemark((kmlPlacemark) feature);
		// Folder
		else if (className.indexOf("kmlFolder") >= 0)
			handleKmlFolder((kmlFolder) feature);
		// Document
		else if (className.indexOf("kmlDocument") >= 0)
			handleKmlDocument((kmlDocument) feature);
		// GroundOverlay
		else if (className.indexOf("kmlGroundOverlay") >= 0)
			handleKmlGroundOverlay((kmlGroundOverlay) feature);
	}

	private void handleKmlRegion(kmlRegion region) {
	}

	private void handleKmlOverlay(kmlOverlay overlay) {
	}

	/** Update the maximum and minimums using the new X value */
	protected void updateXRange(double x) {
		// Called as coordinates and bounds are parsed, so the range grows while the file is read,
		// before anything is drawn.
		if (x < x1)
			x1 = x;
		if (x > x2)
			x2 = x;
	}

	/** Update the maximum and minimums using the new Y value */
	protected void updateYRange(double y) {
		if (y < y1)
			y1 = y;
		if (y > y2)
			y2 = y;
	}

	public void findRange() {
		// no-ops here; ranges found when data is retrieved/drawn
	}

	public void findFullRange() {
		// pf is the inherited plot file.
		findFullRange(pf);
	}

	private void adjustColors() {
	}

	/**
	 * Clamped into 0 to 100, e.g. 150 becomes 100; an unchanged value skips the clamp.
	 */
	public void setContrast(int contrast) {
		if (contrast != this.contrast)
			this.contrast = Math.max(0, Math.min(100, contrast));
	}

	public float getContrast() {
		return contrast;
	}

	public void setBrightness(int brightness) {
		if (brightness != this.brightness)
			this.brightness = Math.max(0, Math.min(100, brightness));
	}

	public float getBrightness() {
		return brightness;
	}

	/**
	 * Percent is converted to an alpha value by MColor before clamping.
	 */
	public void setOpaqueness(int pct) {
		setAlpha(MColor.pct2alpha(pct));
	}

	public int getOpaqueness() {
		return MColor.alpha2pct(alpha);
	}

	/**
	 * Clamped into 0 to 255, e.g. 300 becomes 255.
	 */
	public void setAlpha(int alpha) {
		if (alpha != this.alpha)
			this.alpha = Math.max(0, Math.min(255, alpha));
	}

	public int getAlpha() {
		return alpha;
	}

	/** Top-level objects parsed from a KML file */
	public class kmlObjects {
		/**
		 * One list per top-level type; order inside each list follows the file, but
		 * handleKmlObjects draws the lists in a fixed type order.
		 */
		private Vector<kmlPlacemark> placemarks = new Vector<kmlPlacemark>();
		private Vector<kmlFolder> folders = new Vector<kmlFolder>();
		private Vector<kmlDocument> documents = new Vector<kmlDocument>();
		private Vector<kmlNetworkLinkControl> networkLinkControls = new Vector<kmlNetworkLinkControl>();
		private Vector<kmlGroundOverlay> groundOverlays = new Vector<kmlGroundOverlay>();
		private Vector<kmlNetworkLink> networkLinks = new Vector<kmlNetworkLink>();

		/**
		 * Unknown types, such as a geometry placed directly under kml, are warned about and
		 * dropped.
		 */
		public void addKmlObject(Object currObject) {
			if (currObject instanceof kmlPlacemark)
				addPlacemark((kmlPlacemark) currObject);
			else if (currObject instanceof kmlDocument)
				addDocument((kmlDocument) currObject);
			else if (currObject instanceof kmlFolder)
				addFolder((kmlFolder) currObject);
			else if (currObject instanceof kmlNetworkLinkControl)
				addNetworkLinkControl((kmlNetworkLinkControl) currObject);
			else if (currObject instanceof kmlGroundOverlay)
				addGroundOverlay((kmlGroundOverlay) currObject);
			else if (currObject instanceof kmlNetworkLink)
				addNetworkLink((kmlNetworkLink) currObject);
			else
				Shell.warning("Unknown object " + currObject.getClass().getSimpleName() + ". Not adding to List");
		}

		public void addPlacemark(kmlPlacemark placemark) {
			placemarks.add(placemark);
		}

		public void addFolder(kmlFolder folder) {
			folders.add(folder);
		}

		public void addDocument(kmlDocument document) {
			documents.add(document);
		}

		public void addGroundOverlay(kmlGroundOverlay overlay) {
			groundOverlays.add(overlay);
		}

		public void addNetworkLinkControl(kmlNetworkLinkControl networkLinkControl) {
			networkLinkControls.add(networkLinkControl);
		}

		public void addNetworkLink(kmlNetworkLink networkLink) {
			networkLinks.add(networkLink);
		}
	}

	/** A KmlObject. All KML objects have the following properties */
	public class kmlObject {
		/**
		 * id holds the raw id attribute; styles are looked up by it.
		 */
		String id;
		String targetId;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTargetId() {
			return targetId;
		}

		public void setTargetId(String id) {
			this.targetId = id;
		}
	}

	/** AbstractView - Virtual Camera */
	public class kmlAbstractView extends kmlObject {
		public kmlAbstractView() {
			super();
		}
	}

	/** A balloon style tag */
	public class kmlBalloonStyle extends kmlObject {
		/**
		 * Defaults used when a point has no balloon of its own: white background, black text,
		 * empty text and default display.
		 */
		private Color bgColor = Color.white;
		private Color textColor = Color.black;
		private String text;
		private String displayMode = "default";

		public kmlBalloonStyle() {
			super();
			text = new String();
		}

		public Color getBgColor() {
			return bgColor;
		}

		public void setBgColor(Color bgColor) {
			this.bgColor = bgColor;
		}

		public Color getTextColor() {
			return textColor;
		}

		public void setTextColor(Color text_color) {
			this.textColor = text_color;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getDisplayMode() {
			return displayMode;
		}

		public void setDisplayMode(String displayMode) {
			// Only default and hide are accepted, ignoring case; anything else warns and leaves
			// the previous mode.
			if (displayMode.equalsIgnoreCase("default"))
				this.displayMode = "default";
			else if (displayMode.equalsIgnoreCase("hide"))
				this.displayMode = "hide";
			else
				Shell.warning("Invalid display mode: " + displayMode + ". Mode must be 'hide' or 'default'");
		}
	}

	/** Represents the camera view in KML */
	public class kmlCamera extends kmlAbstractView {
		double lon = 0.0;
		double lat = 0.0;
		double altitude = 0.0;
		double heading = 0.0;
		double tilt = 0.0;
		double roll = 0.0;
		String altitudeMode = "clampToGround";

		public kmlCamera() {
			super();
		}
	}

	/** Color Style tag */
	public class kmlColorStyle extends kmlObject {

		/**
		 * White with full alpha unless the file gives a color.
		 */
		Color color = Color.white;
		String colorMode = "normal";

		public kmlColorStyle() {
			super();
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public String getColorMode() {
			return colorMode;
		}

		public void setColorMode(String colorMode) {
			// Only normal and random are accepted, ignoring case.
			if (colorMode.equalsIgnoreCase("normal"))
				this.colorMode = "normal";
			else if (colorMode.equalsIgnoreCase("random"))
				this.colorMode = "random";
			else
				Shell.warning("Invalid color mode: " + colorMode + ". Mode must be 'normal' or 'random'.");
		}
	}

	/** Coordinates. kmlObjects may have more than one set of coordinates */
	public class kmlCoordinates extends kmlObject {

		/**
		 * Longitude and latitude in degrees, altitude defaulting to 0.
		 */
		double lat;
		double lon;
		double alt = 0;

		public kmlCoordinates() {
			super();
		}

		/**
		 * Sets the latitude and longitude of the kmlCoordinates object using
		 * the given string
		 * 
		 * @param s
		 *            coordinates in the format of longitude, latitude, altitude
		 *            with no spaces
		 * @return true if the coordinates are valid
		 */
		public boolean setCoordinates(String s) {
			// Break out coordinates from string
			String temp;
			// The first two commas decide the format. E.g. "10.5,20.25,100" gives lon 10.5, lat
			// 20.25, alt 100, while "10.5,20.25" gives alt 0. Text with no comma is rejected; a
			// non-numeric part throws NumberFormatException out to the parser.
			int comma1 = s.indexOf(',');
			int comma2 = s.indexOf(',', comma1 + 1);
			// Only a second comma after the first selects the three-value form; any further commas
			// end up in the altitude text.
			if (comma2 > 0) {
				temp = s.substring(0, comma1);
				lon = Double.parseDouble(temp);
				temp = s.substring(comma1 + 1, comma2);
				lat = Double.parseDouble(temp);
				temp = s.substring(comma2 + 1);
				alt = Double.parseDouble(temp);
			} else if (comma1 > 0) {
				// Two-value form: altitude resets to 0.
				temp = s.substring(0, comma1);
				lon = Double.parseDouble(temp);
				temp = s.substring(comma1 + 1);
				lat = Double.parseDouble(temp);
				alt = 0.0d;
			} else {
				// A tuple without a comma is reported and not added to any ring or string.
				Shell.warning("Invalid coordinate set: " + s);
				return false;
			}
			// Valid coordinate check
			if ((lat > 90.0d) || (lat < -90.0d) || (lon > 180.0d) || (lon < -180.0d)) {
				// An out-of-range pair is replaced by lon 180, lat 90 and reported as invalid.
				// Rings and strings drop it, but a point keeps those values since kmlPoint ignores
				// the result.
				lat = 90d;
				lon = 180d;
				Shell.warning("Invalid coordinates set [" + s + "]. Setting coordinates to lon=" + lon + ", lat=" + lat);
				return false;
			} // Defines map range based on coordinates
			// Only valid coordinates widen the layer range.
			updateXRange(lon);
			updateYRange(lat);
			return true;
		}

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLon() {
			return lon;
		}

		public void setLon(double lon) {
			this.lon = lon;
		}

		public double getAltitude() {
			return alt;
		}

		public void setAltitude(double altitude) {
			this.alt = altitude;
		}
	}

	/** An abstract container that holds Features and sub-containers */
	public class kmlContainer extends kmlFeature {

		/**
		 * Placemarks, ground overlays and, for documents, folders and nested documents; each is
		 * dispatched by handleKmlFeature.
		 */
		Vector<kmlFeature> features = new Vector<kmlFeature>();
		/**
		 * Links found inside this container; handleKmlFolder registers them for polling.
		 */
		Vector<kmlNetworkLink> networkLinks = new Vector<kmlNetworkLink>();
		/**
		 * Subfolders added by the parser for a folder; handleKmlFolder walks them before the
		 * features.
		 */
		Vector<kmlFolder> folders = new Vector<kmlFolder>();
		ArrayList<kmlContainer> subContainers = new ArrayList<kmlContainer>();

		public kmlContainer() {
			super();
		}

		public void addFeature(kmlFeature currentFeature) {
			features.add(currentFeature);
		}

		@Deprecated
		public kmlNetworkLink getNetworkLink() {
			// Returns only the first link and throws when there is none.
			return networkLinks.get(0);
		}

		@Deprecated
		public void setNetworkLink(kmlNetworkLink networkLink) {
			addNetworkLink(networkLink);
		}

		public Vector<kmlNetworkLink> getNetworkLinks() {
			return networkLinks;
		}

		public void addNetworkLink(kmlNetworkLink networkLink) {
			networkLinks.add(networkLink);
		}

		public void addFolder(kmlFolder currentFolder) {
			folders.add(currentFolder);
		}

		public Vector<kmlFolder> getFolders() {
			return folders;
		}

		public void addSubContainer(kmlContainer currentSubContainer) {
			subContainers.add(currentSubContainer);
		}

		public ArrayList<kmlContainer> getSubContainers() {
			return subContainers;
		}
	}

	/** A KmlObject and Feature that is used to store Document objects */
	public class kmlDocument extends kmlContainer {
		/**
		 * Filled through addSchema.
		 */
		Vector<kmlSchema> schemas = new Vector<kmlSchema>();

		public kmlDocument() {
			super();
		}

		public void addSchema(kmlSchema currentSchema) {
			schemas.add(currentSchema);
		}

		public Vector<kmlSchema> getSchemas() {
			return schemas;
		}
	}

	/**
	 * A KmlObject that is used to contain generic XML data that extends KML
	 */
	public class kmlExtendedData extends kmlObject {
		/**
		 * Plain value holders with no parsing or validation.
		 */
		String dataName;
		String dataDisplayName;
		String dataValue;
		String schemaDataUrl;
		String simpleDataName;
		// Scheme Data attributes won't be used for now

		public kmlExtendedData() {
			super();
		}

		public String getDataName() {
			return dataName;
		}

		public void setDataName(String dataName) {
			this.dataName = dataName;
		}

		public String getDataDisplayName() {
			return dataDisplayName;
		}

		public void setDataDisplayName(String dataDisplayName) {
			this.dataDisplayName = dataDisplayName;
		}

		public String getDataValue() {
			return dataValue;
		}

		public void setDataValue(String dataValue) {
			this.dataValue = dataValue;
		}

		public String getSchemaDataUrl() {
			return schemaDataUrl;
		}

		public void setSchemaDataUrl(String schemaDataUrl) {
			this.schemaDataUrl = schemaDataUrl;
		}

		public String getSimpleDataName() {
			return simpleDataName;
		}

		public void setSimpleDataName(String simpleDataName) {
			this.simpleDataName = simpleDataName;
		}
	}

	/** A KmlObject and Feature that is used to store Folder objects */
	public class kmlFolder extends kmlContainer {
		public kmlFolder() {
			super();
		}
	}

	/** A KmlObject that is used to view an overlay image */
	public class kmlGroundOverlay extends kmlOverlay {
		/**
		 * The overlay's bounds setters also widen the layer range, so an overlay counts toward the
		 * data extent once it is read.
		 */
		double altitude = 0.0;
		String altitudeMode = "clampToGround";
		double north;
		double south;
		double east;
		double west;
		double rotation = 0.0;

		public kmlGroundOverlay() {
			super();
		}

		public double getAltitude() {
			return altitude;
		}

		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public double getNorth() {
			return north;
		}

		public void setNorth(double north) {
			this.north = north;
			// Bounds feed the layer range as they are set, e.g. north 50 raises y2 to 50 if it was
			// lower.
			updateYRange(north);
		}

		public double getSouth() {
			return south;
		}

		public void setSouth(double south) {
			this.south = south;
			updateYRange(south);
		}

		public double getEast() {
			return east;
		}

		public void setEast(double east) {
			this.east = east;
			updateXRange(east);
		}

		public double getWest() {
			return west;
		}

		public void setWest(double west) {
			this.west = west;
			updateXRange(west);
		}

		public double getRotation() {
			return rotation;
		}

		public void setRotation(double rotation) {
			this.rotation = rotation;
		}
	}

	/** Icon Tag for IconStyle and Overlay */
	public class kmlIcon extends kmlObject {
		/**
		 * Default None is also a symbol name, so an icon style without an href draws the symbol
		 * None.
		 */
		private String href = "None";
		String refreshMode = "onChange";
		float refreshInterval = 4.0f;
		String viewRefreshMode = "never";
		float viewRefreshTime = 4.0f;
		float viewBoundScale = 1.0f;
		String viewFormat;
		String httpQuery;

		public kmlIcon() {
			super();
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}

		public String getRefreshMode() {
			return refreshMode;
		}

		public void setRefreshMode(String refreshMode) {
			// Modes are normalized to KML's spelling, ignoring case; anything else warns and keeps
			// the previous mode.
			if (refreshMode.equalsIgnoreCase("onchange"))
				this.refreshMode = "onChange";
			else if (refreshMode.equalsIgnoreCase("oninterval"))
				this.refreshMode = "onInterval";
			else if (refreshMode.equalsIgnoreCase("onexpire"))
				this.refreshMode = "onExpire";
			else
				Shell.warning("Invalid Refresh Mode: " + refreshMode + ". Mode must be 'onChange', 'onInterval', or 'onExpire'.");
		}

		public float getRefreshInterval() {
			return refreshInterval;
		}

		public void setRefreshInterval(float refreshInterval) {
			this.refreshInterval = refreshInterval;
		}

		public String getViewRefreshMode() {
			return viewRefreshMode;
		}

		public void setViewRefreshMode(String viewRefreshMode) {
			if (viewRefreshMode.equalsIgnoreCase("never"))
				this.viewRefreshMode = "never";
			else if (viewRefreshMode.equalsIgnoreCase("onstop"))
				this.viewRefreshMode = "onStop";
			else if (viewRefreshMode.equalsIgnoreCase("onrequest"))
				this.viewRefreshMode = "onRequest";
			else if (viewRefreshMode.equalsIgnoreCase("onregion"))
				this.viewRefreshMode = "onRegion";
			else
				Shell.warning("Invalid View Refresh Mode: " + viewRefreshMode
						+ ". Mode must be 'never', 'onStop', 'onRequest', or 'onRegion'.");
		}

		public float getViewRefreshTime() {
			return viewRefreshTime;
		}

		public void setViewRefreshTime(float viewRefreshTime) {
			this.viewRefreshTime = viewRefreshTime;
		}

		public float getViewBoundScale() {
			return viewBoundScale;
		}

		public void setViewBoundScale(float viewBoundScale) {
			this.viewBoundScale = viewBoundScale;
		}

		public String getViewFormat() {
			return viewFormat;
		}

		public void setViewFormat(String viewFormat) {
			this.viewFormat = viewFormat;
		}

		public String getHttpQuery() {
			return httpQuery;
		}

		public void setHttpQuery(String httpQuery) {
			this.httpQuery = httpQuery;
		}

		/*
		 * Parse format like such: BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNor
		 * th]&width=[horizPixels]&height=[vertPixels]
		 */
		public String parseViewFormat(double north, double south, double east, double west, int width, int height) {
			// Rebuilds the query from the view format, filling bounding-box and pixel-size
			// placeholders. E.g.
			// "BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&width=[horizPixels]&height=[vertPixels]"
			// with west -10, south 0, east 10, north 20 and an 800 by 600 panel gives
			// "BBOX=-10.0%2C0.0%2C10.0%2C20.0&width=800&height=600". A null format returns null.
			String format = getViewFormat();
			if (format == null)
				return null;
			StringBuffer sb = new StringBuffer();
			String delim = "&";
			// Only BBOX, width and height parts are kept; other name=value parts are dropped from
			// the result.
			for (String str : StringUtil.split(format, delim)) {
				int i = str.indexOf('=');
				if (i > 0) {
					String name = str.substring(0, i).trim();
					String value = str.substring(i + 1).trim();
					if (name.equalsIgnoreCase("BBOX")) {
						String[] bbox = StringUtil.split(value, ",");
						for (int j = 0; j < bbox.length; j++) {
							String val = bbox[j];
							if (val.startsWith("[")) {
								// Characters 5 to 8 of the placeholder are compared, e.g.
								// [bboxSouth] yields Sout; a value not starting with [ is kept as
								// written.
								String bound = val.substring(5, 9);
								if (bound.equalsIgnoreCase("west"))
									bbox[j] = "" + west;
								else if (bound.equalsIgnoreCase("sout"))
									bbox[j] = "" + south;
								else if (bound.equalsIgnoreCase("east"))
									bbox[j] = "" + east;
								else if (bound.equalsIgnoreCase("nort"))
									bbox[j] = "" + north;
							}
						}
						// Commas are written as %2C, the URL-encoded comma.
						sb.append("BBOX=" + StringUtil.join(bbox, "%2C"));
					} else if (name.equalsIgnoreCase("width")) {
						if (value.equalsIgnoreCase("[horizPixels]"))
							value = "" + width;
						// Width and height are prefixed with &, so a format without BBOX gives a
						// query that starts with &.
						sb.append("&width=" + value);
					} else if (name.equalsIgnoreCase("height")) {
						if (value.equalsIgnoreCase("[vertPixels]"))
							value = "" + height;
						sb.append("&height=" + value);
					}
				}
			}
			return sb.toString();
		}
	}

	/** Icon Style tag */
	public class kmlIconStyle extends kmlColorStyle {
		/**
		 * Scale and heading feed iconScale and iconHeading; the hot-spot fields are stored and
		 * returned.
		 */
		float scale = 1.0f;
		float heading = 0f;
		kmlIcon icon;
		/**
		 * Hot spot defaults to the image center in fractional units.
		 */
		double hotSpotX = 0.5;
		double hotSpotY = 0.5;
		String hotSpotXUnits = "fraction";
		String hotSpotYUnits = "fraction";

		public kmlIconStyle() {
			super();
			icon = new kmlIcon();
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public float getHeading() {
			return heading;
		}

		public void setHeading(float heading) {
			this.heading = heading;
		}

		public kmlIcon getIcon() {
			return icon;
		}

		public void setIcon(kmlIcon icon) {
			this.icon = icon;
		}

		public double getHotSpotX() {
			return hotSpotX;
		}

		public void setHotSpotX(double hotSpotX) {
			this.hotSpotX = hotSpotX;
		}

		public double getHotSpotY() {
			return hotSpotY;
		}

		public void setHotSpotY(double hotSpotY) {
			this.hotSpotY = hotSpotY;
		}

		public String getHotSpotXUnits() {
			return hotSpotXUnits;
		}

		public void setHotSpotXUnits(String hotSpotXUnits) {
			this.hotSpotXUnits = validateUnits(hotSpotXUnits);
		}

		public String getHotSpotYUnits() {
			return hotSpotYUnits;
		}

		public void setHotSpotYUnits(String hotSpotYUnits) {
			this.hotSpotYUnits = validateUnits(hotSpotYUnits);
		}

		private String validateUnits(String units) {
			// Any other unit warns and falls back to fraction, so the stored unit is always one of
			// the three spellings.
			String str = new String();
			// Verify units are valid. If not set to default, "fraction".
			if (units.equalsIgnoreCase("fraction"))
				str = "fraction";
			else if (units.equalsIgnoreCase("pixels"))
				str = "pixels";
			else if (units.equalsIgnoreCase("insetpixels"))
				str = "insetPixels";
			else {
				Shell.warning("Invalid units: " + units + ". Setting Units to default (fraction).");
				str = "fraction";
			}
			return str;
		}
	}

	/** Label Style tag */
	public class kmlLabelStyle extends kmlColorStyle {
		/**
		 * Multiplies the label font size when applied.
		 */
		float scale = 1.0f;

		public kmlLabelStyle() {
			super();
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}
	}

	public class kmlLinearRing extends kmlGeometry {
		/**
		 * extrude makes the ring draw as a top ring with walls down to altitude 0.
		 */
		boolean extrude = false;
		boolean tessellate = false;
		String altitudeMode = "clampToGround";
		/**
		 * Filled by setCoordsVector; coordsString is kept separately and not parsed.
		 */
		Vector<kmlCoordinates> coordsVector = new Vector<kmlCoordinates>();
		String coordsString = new String();

		public kmlLinearRing() {
			super();
		}

		public kmlLinearRing(kmlFeature parentFeature) {
			this();
			this.setParentFeature(parentFeature);
		}

		public boolean isExtrude() {
			return extrude;
		}

		public void setExtrude(boolean extrude) {
			this.extrude = extrude;
		}

		public boolean isTessellate() {
			return tessellate;
		}

		public void setTessellate(boolean tessellate) {
			this.tessellate = tessellate;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public void setCoordsString(String coordsString) {
			this.coordsString = coordsString;
		}

		public String getCoordsString() {
			return coordsString;
		}

		public double[] getCoordsAsDouble() {
			double[] buf = null;
			// An empty ring warns and returns null.
			if (coordsVector.isEmpty()) {
				Shell.warning("Coordinates not set");
				return buf;
			}
			// Initialize array
			buf = new double[coordsVector.size() * 3];
			int k = 0;
			for (int i = 0; i < coordsVector.size(); i++) {
				buf[k] = coordsVector.get(i).getLon();
				k++;
				buf[k] = coordsVector.get(i).getLat();
				k++;
				buf[k] = coordsVector.get(i).getAltitude();
				k++;
			}
			return buf;
		}

		/**
		 * Fill the Vector with kmlCoordinates objects containing coordinate
		 * sets
		 */
		public void setCoordsVector(String C) {
			// Appends rather than replaces, so several coordinates elements in one ring
			// accumulate; invalid tuples are skipped.
			String[] coords = EOL.split(C);
			for (int i = 0; i < coords.length; i++)
				if (!coords[i].isEmpty()) {
					kmlCoordinates currCoords = new kmlCoordinates();
					if (currCoords.setCoordinates(coords[i]))
						coordsVector.add(currCoords);
				}
		}
	}

	/** LineString tag */
	public class kmlLineString extends kmlGeometry {

		boolean extrude = false;
		boolean tessellate = false;
		String altitudeMode = "clampToGround";
		String coordsString = new String();
		Vector<kmlCoordinates> coordsVector = new Vector<kmlCoordinates>();

		public kmlLineString() {
			super();
		}

		public kmlLineString(kmlFeature parentFeature) {
			this();
			this.setParentFeature(parentFeature);
		}

		public boolean isExtrude() {
			return extrude;
		}

		public boolean getExtrude() {
			return isExtrude();
		}

		public void setExtrude(boolean extrude) {
			this.extrude = extrude;
		}

		public boolean isTessellate() {
			return tessellate;
		}

		public boolean getTessellate() {
			return isTessellate();
		}

		public void setTessellate(boolean tessellate) {
			this.tessellate = tessellate;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public void setCoordsString(String coordsString) {
			this.coordsString = coordsString;
		}

		public String getCoordsStrikmlColorStyleng() {
			return coordsString;
		}

		/**
		 * Synchronized with setCoordsVector, so a reader sees the vector either before or after a
		 * whole string of tuples is added.
		 */
		public synchronized double[] getCoordsAsDouble() {
			double[] buf = null;
			if (coordsVector.isEmpty()) {
				Shell.warning("Coordinates not set");
				return buf;
			}
			// Initialize array
			buf = new double[coordsVector.size() * 3];
			int k = 0;
			for (int i = 0; i < coordsVector.size(); i++) {
				buf[k++] = coordsVector.get(i).getLon();
				buf[k++] = coordsVector.get(i).getLat();
				buf[k++] = coordsVector.get(i).getAltitude();
			}
			return buf;
		}

		/**
		 * Fill the Vector with kmlCoordinates objects containing coordinate
		 * sets
		 */
		public synchronized void setCoordsVector(String C) {
			// Same parsing as the ring: whitespace-separated tuples, invalid ones skipped, new
			// ones appended.
			String[] coords = EOL.split(C);
			for (int i = 0; i < coords.length; i++)
				if (!coords[i].isEmpty()) {
					kmlCoordinates currCoords = new kmlCoordinates();
					if (currCoords.setCoordinates(coords[i]))
						coordsVector.add(currCoords);
				}
		}
	}

	/** Line Style tag */
	public class kmlLineStyle extends kmlColorStyle {
		/**
		 * Truncated to whole pixels when applied to the layer.
		 */
		float width = 1.0f;

		public kmlLineStyle() {
			super();
		}

		public void setWidth(float width) {
			this.width = width;
		}

		public float getWidth() {
			return width;
		}
	}

	/** A KmlObject Href that refers to a component of the KML data */
	public class kmlLink extends kmlObject {
		/**
		 * href names the linked file; refreshMode and refreshInterval decide its poll rate in
		 * handleKmlNetworkLink.
		 */
		String href;
		String refreshMode = "onChange";
		float refreshInterval = 4.0f;
		String viewRefreshMode = "never";
		float viewRefreshTime = 4.0f;
		float viewBoundScale = 1.0f;
		String viewFormat;
		String httpQuery;

		public kmlLink() {
			super();
			// Strings start empty rather than null.
			href = new String();
			viewFormat = new String();
			httpQuery = new String();
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}

		public String getRefreshMode() {
			return refreshMode;
		}

		public void setRefreshMode(String refreshMode) {
			if (refreshMode.equalsIgnoreCase("onchange"))
				this.refreshMode = "onChange";
			else if (refreshMode.equalsIgnoreCase("oninterval"))
				this.refreshMode = "onInterval";
			else if (refreshMode.equalsIgnoreCase("onexpire"))
				this.refreshMode = "onExpire";
			else
				Shell.warning("Invalid Refresh Mode: " + refreshMode + ". Mode must be 'onChange', 'onInterval', or 'onExpire'.");
		}

		public float getRefreshInterval() {
			return refreshInterval;
		}

		public void setRefreshInterval(float refreshInterval) {
			this.refreshInterval = refreshInterval;
		}

		public String getViewRefreshMode() {
			return viewRefreshMode;
		}

		public void setViewRefreshMode(String viewRefreshMode) {
			if (viewRefreshMode.equalsIgnoreCase("never"))
				this.viewRefreshMode = "never";
			else if (viewRefreshMode.equalsIgnoreCase("onstop"))
				this.viewRefreshMode = "onStop";
			else if (viewRefreshMode.equalsIgnoreCase("onrequest"))
				this.viewRefreshMode = "onRequest";
			else if (viewRefreshMode.equalsIgnoreCase("onregion"))
				this.viewRefreshMode = "onRegion";
			else
				Shell.warning("Invalid View Refresh Mode: " + viewRefreshMode
						+ ". Mode must be 'never', 'onStop', 'onRequest', or 'onRegion'.");
		}

		public float getViewRefreshTime() {
			return viewRefreshTime;
		}

		public void setViewRefreshTime(float viewRefreshTime) {
			this.viewRefreshTime = viewRefreshTime;
		}

		public float getViewBoundScale() {
			return viewBoundScale;
		}

		public void setViewBoundScale(float viewBoundScale) {
			this.viewBoundScale = viewBoundScale;
		}

		public String getViewFormat() {
			return viewFormat;
		}

		public void setViewFormat(String viewFormat) {
			this.viewFormat = viewFormat;
		}

		public String getHttpQuery() {
			return httpQuery;
		}

		public void setHttpQuery(String httpQuery) {
			this.httpQuery = httpQuery;
		}
	}

	/**
	 * A List Style tag used when the Feature is in a Container (KmlFolder)
	 */
	public class kmlListStyle extends kmlObject {
		/**
		 * Stored and returned.
		 */
		Color bgColor = Color.white;
		String listItemType = "check";
		Vector<kmlIcon> icons = new Vector<kmlIcon>();

		public kmlListStyle() {
			super();
		}

		public void addIcon(kmlIcon currentIcon) {
			icons.add(currentIcon);
		}

		public Color getBgColor() {
			return bgColor;
		}

		public void setBgColor(Color bgColor) {
			this.bgColor = bgColor;
		}

		public String getListItemType() {
			return listItemType;
		}

		public void setListItemType(String listItemType) {
			// Matching ignores case, so the camel-case literals match the same as lowercase input;
			// anything else warns.
			if (listItemType.equalsIgnoreCase("check"))
				this.listItemType = "check";
			else if (listItemType.equalsIgnoreCase("checkoffonly"))
				this.listItemType = "checkOffOnly";
			else if (listItemType.equalsIgnoreCase("checkHideChildren"))
				this.listItemType = "checkHideChildren";
			else if (listItemType.equalsIgnoreCase("radioFolder"))
				this.listItemType = "radioFolder";
			else
				Shell.warning("Invalid List Item Type: " + listItemType
						+ ". Type must be 'check' (default), 'checkOffOnly', 'checkHideChildren', or 'radioFolder'");
		}

		public Vector<kmlIcon> getIcons() {
			return icons;
		}
	}

	/** LookAt view tag */
	public class kmlLookAt extends kmlAbstractView {
		double lon = 0.0;
		double lat = 0.0;
		double alt = 0.0;
		double heading = 0.0;
		double tilt = 0.0;
		double range;
		String altitudeMode = "clampToGround";

		public kmlLookAt() {
			super();
		}

		public double getLon() {
			return lon;
		}

		public void setLon(double lon) {
			this.lon = lon;
		}

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getAlt() {
			return alt;
		}

		public void setAlt(double alt) {
			this.alt = alt;
		}

		public double getHeading() {
			return heading;
		}

		public void setHeading(double heading) {
			this.heading = heading;
		}

		public double getTilt() {
			return tilt;
		}

		public void setTilt(double tilt) {
			this.tilt = tilt;
		}

		public double getRange() {
			return range;
		}

		public void setRange(double range) {
			this.range = range;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			this.altitudeMode = altitudeMode;
		}
	}

	/** A 3D model Geometry */
	public class kmlModel extends kmlGeometry {
		String altitudeMode = "clampToGround";
		kmlCoordinates coords;
		double heading = 0.0;
		double tilt = 0.0;
		double roll = 0.0;
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		float scaleZ = 1.0f;
		kmlLink link;
		String targetHref;
		String sourceHref;

		public kmlModel() {
			super();
			link = new kmlLink();
		}

		public kmlModel(kmlFeature parentFeature) {
			this();
			this.setParentFeature(parentFeature);
		}
	}

	/** A Geometry made up of several Geometries */
	public class kmlMultiGeometry extends kmlGeometry {
		/**
		 * Members in file order, each drawn in turn by handleKmlMultiGeometry.
		 */
		Vector<kmlGeometry> geometrys = new Vector<kmlGeometry>();

		public kmlMultiGeometry() {
			super();
		}

		public kmlMultiGeometry(kmlFeature parentFeature) {
			this();
			this.setParentFeature(parentFeature);
		}

		public void addGeometry(kmlGeometry geometry) {
			geometrys.add(geometry);
		}
	}

	/** A Feature that refers to a linked KML file */
	public class kmlNetworkLink extends kmlFeature {
		/**
		 * These two flags are stored only.
		 */
		boolean refreshVisibility = false;
		boolean flyToView = false;
		/**
		 * Starts as an empty link in onChange mode, so a network link without a link element is
		 * polled hourly.
		 */
		kmlLink link;

		public kmlNetworkLink() {
			super();
			link = new kmlLink();
		}

		public void setLink(kmlLink link) {
			this.link = link;
		}
	}

	/** Controls the behavior of files fetched by a kmlNetworkLink */
	public class kmlNetworkLinkControl {
		/**
		 * 0 means no floor unless the file sets one.
		 */
		float minRefreshPeriod = 0.0f;
		float maxSessionLength = -1.0f;
		String cookie;
		String message;
		String linkName;
		String linkDescription;
		String linkSnippet;
		int linkSnippetMaxLines = 2;
		Date expires;
		/**
		 * Starts empty; setUpdate accepts only Change, Create or Delete.
		 */
		String update = new String();
		kmlAbstractView abstractView;

		public kmlNetworkLinkControl() {
			cookie = new String();
			message = new String();
			linkName = new String();
			linkDescription = new String();
			linkSnippet = new String();
			abstractView = new kmlAbstractView();
		}

		public float getMinRefreshPeriod() {
			return minRefreshPeriod;
		}

		public void setMinRefreshPeriod(float minRefreshPeriod) {
			this.minRefreshPeriod = minRefreshPeriod;
		}

		public float getMaxSessionLength() {
			return maxSessionLength;
		}

		public void setMaxSessionLength(float maxSessionLength) {
			this.maxSessionLength = maxSessionLength;
		}

		public String getCookie() {
			return cookie;
		}

		public void setCookie(String cookie) {
			this.cookie = cookie;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getLinkName() {
			return linkName;
		}

		public void setLinkName(String linkName) {
			this.linkName = linkName;
		}

		public String getLinkDescription() {
			return linkDescription;
		}

		public void setLinkDescription(String linkDescription) {
			this.linkDescription = linkDescription;
		}

		public String getLinkSnippet() {
			return linkSnippet;
		}

		public void setLinkSnippet(String linkSnippet) {
			this.linkSnippet = linkSnippet;
		}

		public int getLinkSnippetMaxLines() {
			return linkSnippetMaxLines;
		}

		public void setLinkSnippetMaxLines(int linkSnippetMaxLines) {
			this.linkSnippetMaxLines = linkSnippetMaxLines;
		}

		public Date getExpires() {
			return expires;
		}

		public void setExpires(Date expires) {
			this.expires = expires;
		}

		public String getUpdate() {
			return update;
		}

		public void setUpdate(String update) {
			// Normalizes case, e.g. create becomes Create; other values warn.
			if (update.equalsIgnoreCase("change"))
				this.update = "Change";
			else if (update.equalsIgnoreCase("create"))
				this.update = "Create";
			else if (update.equalsIgnoreCase("delete"))
				this.update = "Delete";
			else
				Shell.warning("Invalid Update entry: " + update + ". Update must be 'Change', 'Create', or 'Delete'");
		}

		public kmlAbstractView getAbstractView() {
			return abstractView;
		}

		public void setAbstractView(kmlAbstractView abstractView) {
			this.abstractView = abstractView;
		}
	}

	/**
	 * Represents a single object or overlay descriptor in KML. An overlay is a
	 * container for information about the object or overlay and usually
	 * contains descriptive information such as a name, description, and address.
	 */
	public class kmlFeature extends kmlObject {
		/**
		 * Strings start empty, so a feature without a name labels its points with an empty string
		 * rather than skipping the label.
		 */
		String name;
		boolean visibility = true;
		boolean open = false;
		String address;
		String phoneNumber;
		String snippet;
		int snippetMaxLines = 2;
		String description;
		kmlTimePrimitive timePrimitive;
		String styleUrl;
		kmlStyleSelector styleSelector;
		kmlRegion region;
		kmlExtendedData extendedData;
		Vector<kmlStyle> styles;
		Vector<kmlStyleMap> styleMaps;
		kmlAbstractView abstractView;

		public kmlFeature() {
			super();
			name = new String();
			address = new String();
			phoneNumber = new String();
			snippet = new String();
			description = new String();
			timePrimitive = new kmlTimePrimitive();
			// null means no style reference, which the handlers treat as a reason to use inline
			// styles or defaults.
			styleUrl = null;
			styleSelector = new kmlStyleSelector();
			region = new kmlRegion();
			extendedData = new kmlExtendedData();
			styles = new Vector<kmlStyle>();
			abstractView = new kmlAbstractView();
			styleMaps = new Vector<kmlStyleMap>();
		}

		public void addStyle(kmlStyle currentStyle) {
			styles.add(currentStyle);
		}

		public Vector<kmlStyle> getStyles() {
			return styles;
		}

		public void addStyleMap(kmlStyleMap currentStyleMap) {
			styleMaps.add(currentStyleMap);
		}

		public Vector<kmlStyleMap> getStyleMaps() {
			return styleMaps;
		}

		public String getStyleUrl() {
			return styleUrl;
		}

		public void setStyleUrl(String styleUrl) {
			this.styleUrl = styleUrl;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean getVisibility() {
			return visibility;
		}

		public void setVisibility(boolean visibility) {
			this.visibility = visibility;
		}

		public boolean getOpen() {
			return open;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		public int getSnippetMaxLines() {
			return snippetMaxLines;
		}

		public void setSnippetMaxLines(int snippetMaxLines) {
			this.snippetMaxLines = snippetMaxLines;
		}

		public String getSnippet() {
			return snippet;
		}

		public void setSnippet(String snippet) {
			this.snippet = snippet;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public kmlTimePrimitive getTimePrimitive() {
			return timePrimitive;
		}

		public void setTimePrimitive(kmlTimePrimitive timePrimitive) {
			this.timePrimitive = timePrimitive;
		}

		public kmlStyleSelector getStyleSelector() {
			return styleSelector;
		}

		public void setStyleSelector(kmlStyleSelector styleSelector) {
			this.styleSelector = styleSelector;
		}

		public kmlExtendedData getExtendedData() {
			return extendedData;
		}

		public void setExtendedData(kmlExtendedData extendedData) {
			this.extendedData = extendedData;
		}

		public kmlRegion getRegion() {
			return region;
		}

		public void setRegion(kmlRegion region) {
			this.region = region;
		}

		public kmlAbstractView getAbstractView() {
			return abstractView;
		}

		public void setAbstractView(kmlAbstractView abstractView) {
			this.abstractView = abstractView;
		}
	}

	/** A Geometry KmlObject */
	public class kmlGeometry extends kmlObject {
		/**
		 * Defaults to an empty feature so getParentFeature never returns null unless set to null.
		 */
		private kmlFeature parentFeature = new kmlFeature();
		/**
		 * The balloon, line and image fields are filled by drawPoint and read by the popup.
		 */
		private kmlBalloonStyle balloonStyle;
		private Line line;
		private BufferedImage img;

		public kmlGeometry() {
			super();
		}

		public void setParentFeature(kmlFeature parentFeature) {
			this.parentFeature = parentFeature;
		}

		public kmlFeature getParentFeature() {
			return parentFeature;
		}

		public kmlBalloonStyle getBalloonStyle() {
			return balloonStyle;
		}

		public void setBalloonStyle(kmlBalloonStyle balloonStyle) {
			this.balloonStyle = balloonStyle;
		}

		public Line getLine() {
			return line;
		}

		public void setLine(Line line) {
			this.line = line;
		}

		public BufferedImage getImage() {
			return img;
		}

		public void setImage(BufferedImage image) {
			this.img = image;
		}
	}

	/**
	 * An abstract container that contains the drawing style and information
	 * about the overlay
	 */
	public class kmlOverlay extends kmlFeature {
		/**
		 * White with full alpha, so an overlay without a color is drawn without transparency.
		 */
		private Color color = Color.white;
		private int drawOrder = 0;
		private kmlIcon icon;

		public kmlOverlay() {
			super();
			icon = new kmlIcon();
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public int getDrawOrder() {
			return drawOrder;
		}

		public void setDrawOrder(int drawOrder) {
			this.drawOrder = drawOrder;
		}

		public kmlIcon getIcon() {
			return icon;
		}

		public void setIcon(kmlIcon icon) {
			this.icon = icon;
		}
	}

	/**
	 * A KmlObject used to display a photo overlay image on top of the map
	 */
	public class kmlPhotoOverlay extends kmlOverlay {
		String shape = "rectangle";
		double leftFov = 0.0;
		double rightFov = 0.0;
		double bottomFov = 0.0;
		double topFov = 0.0;
		double near = 0.0;
		float roll;
		int tileSize = 256;
		int maxWidth;
		int maxHeight;
		String gridOrigin = "lowerleft";
		kmlPoint point;

		public kmlPhotoOverlay() {
			super();
			point = new kmlPoint();
		}
	}

	/** A Feature that contains a Geometry component */
	public class kmlPlacemark extends kmlFeature {
		/**
		 * Replaced by the last geometry element the parser attaches.
		 */
		kmlGeometry geometry;

		public kmlPlacemark() {
			super();
			// A plain kmlGeometry matches no drawing branch, so a placemark without geometry draws
			// nothing.
			geometry = new kmlGeometry();
		}

		public kmlGeometry getGeometry() {
			return geometry;
		}

		public void setGeometry(kmlGeometry geometry) {
			this.geometry = geometry;
		}
	}

	/**
	 * Class KmlPoint. Represents a single point in kml. Holds a single set of
	 * coordinates
	 */
	public class kmlPoint extends kmlGeometry {
		/**
		 * Stored but not used when drawing a point.
		 */
		boolean extrude = false;
		String altitudeMode = "clampToGround";
		kmlCoordinates coords;

		public kmlPoint() {
			super();
			coords = new kmlCoordinates();
		}

		/**
		 * The parent is set only when the argument is a feature; otherwise the default empty
		 * feature stays.
		 */
		public kmlPoint(Object parentObject) {
			this();
			if (parentObject instanceof kmlFeature)
				this.setParentFeature((kmlFeature) parentObject);
		}

		public boolean getExtrude() {
			return isExtrude();
		}


		public boolean isExtrude() {
			return extrude;
		}

		public void setExtrude(boolean extrude) {
			this.extrude = extrude;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public kmlCoordinates getCoords() {
			return coords;
		}

		public void setCoordinates(String coordinates) {
			// The boolean result is ignored, so an invalid tuple leaves the point at whatever
			// values the parse left.
			coords.setCoordinates(coordinates);
		}
	}

	/** A KmlObject that describes a polygon object */
	public class kmlPolygon extends kmlGeometry {
		/**
		 * extrude switches drawing to a top ring plus walls.
		 */
		boolean extrude = false;
		boolean tessellate = false;
		String altitudeMode = "clampToGround";
		kmlLinearRing outerBoundary;
		/**
		 * Set when an outerBoundaryIs element starts and cleared once the next ring is taken as
		 * the outer boundary, so rings outside that element become inner rings.
		 */
		boolean outer;
		Vector<kmlLinearRing> innerBoundary;

		public kmlPolygon() {
			super();
			outerBoundary = new kmlLinearRing();
			innerBoundary = new Vector<kmlLinearRing>();
		}

		public kmlPolygon(kmlFeature parentFeature) {
			this();
			this.setParentFeature(parentFeature);
		}

		public void addInnerBoundary(kmlLinearRing innerBoundary) {
			this.innerBoundary.add(innerBoundary);
		}

		public void setOuterBoundary(kmlLinearRing outerBoundary) {
			this.outerBoundary = outerBoundary;
		}

		public kmlLinearRing getOuterBoundary() {
			return outerBoundary;
		}

		public boolean isOuter() {
			return outer;
		}

		public boolean getOuter() {
			return outer;
		}

		public void setOuter(boolean outer) {
			this.outer = outer;
		}

		public boolean isExtrude() {
			return extrude;
		}

		public boolean getExtrude() {
			return isExtrude();
		}

		public void setExtrude(boolean extrude) {
			this.extrude = extrude;
		}

		public boolean isTessellate() {
			return tessellate;
		}

		public void setTessellate(boolean tessellate) {
			this.tessellate = tessellate;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public void addCoordinates(String coords) {
			// Coordinates placed directly inside a polygon become an extra inner ring.
			kmlLinearRing lineRing = new kmlLinearRing();
			lineRing.setCoordsVector(coords);
			innerBoundary.add(lineRing);
		}
	}

	/** Polygon style tag */
	public class kmlPolyStyle extends kmlColorStyle {
		/**
		 * Both default to true, while setStyleDefaults turns fill off until a poly style sets it.
		 */
		boolean fill = true;
		boolean outline = true;

		public kmlPolyStyle() {
			super();
		}

		public boolean isFill() {
			return fill;
		}

		public void setFill(boolean fill) {
			this.fill = fill;
		}

		public boolean isOutline() {
			return outline;
		}

		public void setOutline(boolean outline) {
			this.outline = outline;
		}
	}

	/**
	 * A KmlObject that is used to controlling the position and size of an
	 * image that is displayed on the screen overlay
	 */
	public class kmlScreenOverlay extends kmlOverlay {
		float overlayX;
		float overlayY;
		String overlayXUnits = "fraction";
		String overlayYUnits = "fraction";
		float screenX;
		float screenY;
		String screenXUnits = "fraction";
		String screenYUnits = "fraction";
		float rotationX;
		float rotationY;
		String rotationXUnits = "fraction";
		String rotationYUnits = "fraction";
		float sizeX;
		float sizeY;
		String sizeXUnits = "fraction";
		String sizeYUnits = "fraction";
		float rotation = 0.0f;

		public kmlScreenOverlay() {
			super();
		}
	}

	/**
	 * A KmlObject that is used to uniquely identify and locate a particular
	 * schema structure for a data block
	 */
	public class kmlSchema {
		/**
		 * Schema fields start empty; name is stored lowercased by the parser.
		 */
		String name = new String();
		String schemaID = new String();
		String simpleFieldType = new String();
		String simpleFieldName = new String();
		String displayName = new String();
		// Parent name for struct lookup (i.e. placemark, folder, document)
		String parent = "placemark";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getTargetID() {
			return schemaID;
		}

		public void setTargetID(String schemaID) {
			this.schemaID = schemaID;
		}

		public String getSimpleFieldType() {
			return simpleFieldType;
		}

		public void setSimpleFieldType(String simpleFieldType) {
			this.simpleFieldType = simpleFieldType;
		}

		public String getSimpleFieldName() {
			return simpleFieldName;
		}

		public void setSimpleFieldName(String simpleFieldName) {
			this.simpleFieldName = simpleFieldName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setParent(String parent) {
			this.parent = parent;
		}

		public String getParent() {
			return parent;
		}
	}

	/** A Style holding the sub-styles of a feature */
	public class kmlStyle extends kmlStyleSelector {
		/**
		 * Every sub-style starts as a default object, so getters never return null, but only the
		 * ones set through setters are applied.
		 */
		private kmlBalloonStyle balloonStyle;
		/**
		 * Set only by the matching setter; handleKmlStyle reads these flags to decide which
		 * sub-styles override the defaults.
		 */
		private boolean hasBalloonStyle = false;
		private kmlIconStyle iconStyle;
		private boolean hasIconStyle = false;
		private kmlLabelStyle labelStyle;
		private boolean hasLabelStyle = false;
		private kmlLineStyle lineStyle;
		private boolean hasLineStyle = false;
		private kmlListStyle listStyle;
		private boolean hasListStyle = false;
		private kmlPolyStyle polyStyle;
		private boolean hasPolyStyle = false;

		public kmlStyle() {
			super();
			balloonStyle = new kmlBalloonStyle();
			iconStyle = new kmlIconStyle();
			labelStyle = new kmlLabelStyle();
			lineStyle = new kmlLineStyle();
			listStyle = new kmlListStyle();
			polyStyle = new kmlPolyStyle();
		}

		public kmlBalloonStyle getBalloonStyle() {
			return balloonStyle;
		}

		public void setBalloonStyle(kmlBalloonStyle balloonStyle) {
			this.balloonStyle = balloonStyle;
			hasBalloonStyle = true;
		}

		public kmlIconStyle getIconStyle() {
			return iconStyle;
		}

		public void setIconStyle(kmlIconStyle iconStyle) {
			this.iconStyle = iconStyle;
			hasIconStyle = true;
		}

		public kmlLabelStyle getLabelStyle() {
			return labelStyle;
		}

		public void setLabelStyle(kmlLabelStyle labelStyle) {
			this.labelStyle = labelStyle;
			hasLabelStyle = true;
		}

		public kmlLineStyle getLineStyle() {
			return lineStyle;
		}

		public void setLineStyle(kmlLineStyle lineStyle) {
			this.lineStyle = lineStyle;
			hasLineStyle = true;
		}

		public kmlListStyle getListStyle() {
			return listStyle;
		}

		public void setListStyle(kmlListStyle listStyle) {
			this.listStyle = listStyle;
			hasListStyle = true;
		}

		public kmlPolyStyle getPolyStyle() {
			return polyStyle;
		}

		public void setPolyStyle(kmlPolyStyle polyStyle) {
			this.polyStyle = polyStyle;
			hasPolyStyle = true;
		}
	}

	/**
	 * A KmlObject that contains state and balloon options for a style selector
	 */
	public class kmlStyleSelector extends kmlObject {
		public kmlStyleSelector() {
			super();
		}
	}

	/**
	 * A kmlStyleMap maps two styles. The most common use of this element is
	 * to define a normal style for normal cursor viewing operation with a
	 * second style for highlighted cursor behavior
	 */
	public class kmlStyleMap extends kmlStyleSelector {
		/**
		 * Pair keys equal to normal go to the normal URL; any other key goes to the highlight URL.
		 */
		String normalKey = "normal";
		String highlightKey = "highlight";
		String normalStyleUrl;
		String highlightStyleUrl;

		public kmlStyleMap() {
			super();
		}

		public void setNormalStyleUrl(String normalStyleUrl) {
			this.normalStyleUrl = normalStyleUrl;
		}

		public String getNormalStyleUrl() {
			return normalStyleUrl;
		}

		public void setHighlightStyleUrl(String highlightStyleUrl) {
			this.highlightStyleUrl = highlightStyleUrl;
		}

		public String getHighlightStyleUrl() {
			return highlightStyleUrl;
		}

		public void setStyleMapPair(kmlStyleMapPair styleMapPair) {
			// A pair with no valid key reports normal through getKey, so it fills the normal URL.
			if (styleMapPair.getKey().equals(normalKey))
				setNormalStyleUrl(styleMapPair.getStyleUrl());
			else
				setHighlightStyleUrl(styleMapPair.getStyleUrl());
		}
	}

	/** Represents a single StyleMap Pair from a KML StyleMap */
	public class kmlStyleMapPair {
		/**
		 * Stays null after an invalid key.
		 */
		private String key;
		private String styleUrl;

		public void setKey(String key) {
			// Case-sensitive; Normal is rejected with a warning and the key stays as before.
			if (key.equals("normal") || key.equals("highlight"))
				this.key = key;
			else
				Shell.warning("Illegal Style Map Pair Key: " + key + ". Setting to 'normal'.");
		}

		public String getKey() {
			// An unset key reads as normal.
			return key == null ? "normal" : key;
		}

		public void setStyleUrl(String styleUrl) {
			this.styleUrl = styleUrl;
		}

		public String getStyleUrl() {
			return styleUrl;
		}
	}

	/**
	 * Represent the four-dimensional extent of an object related to a
	 * placemark
	 */
	public class kmlRegion extends kmlObject {
		/**
		 * Bounds feed the layer range through their setters just like overlay bounds.
		 */
		double north;
		double south;
		double east;
		double west;
		double minAltitude = 0.0;
		double maxAltitude = 0.0;
		String altitudeMode = "clampToGround";
		float minLodPixels = 0;
		float maxLodPixels = -1;
		float minFadeExtant = 0;
		float maxFadeExtant = 0;

		public kmlRegion() {
			super();
		}

		public double getNorth() {
			return north;
		}

		public void setNorth(double north) {
			this.north = north;
			// Widens the y range as soon as the value is set.
			updateYRange(north);
		}

		public double getSouth() {
			return south;
		}

		public void setSouth(double south) {
			this.south = south;
			updateYRange(south);
		}

		public double getEast() {
			return east;
		}

		public void setEast(double east) {
			this.east = east;
			updateXRange(east);
		}

		public double getWest() {
			return west;
		}

		public void setWest(double west) {
			this.west = west;
			updateXRange(west);
		}

		public double getMinAltitude() {
			return minAltitude;
		}

		public void setMinAltitude(double minAltitude) {
			this.minAltitude = minAltitude;
		}

		public double getMaxAltitude() {
			return maxAltitude;
		}

		public void setMaxAltitude(double maxAltitude) {
			this.maxAltitude = maxAltitude;
		}

		public String getAltitudeMode() {
			return altitudeMode;
		}

		public void setAltitudeMode(String altitudeMode) {
			if (altitudeMode.equalsIgnoreCase("clamptoground"))
				this.altitudeMode = "clampToGround";
			else if (altitudeMode.equalsIgnoreCase("relativetoground"))
				this.altitudeMode = "relativeToGround";
			else if (altitudeMode.equalsIgnoreCase("absolute"))
				this.altitudeMode = "absolute";
			else
				Shell.warning("Invalid altitude mode: " + altitudeMode
						+ ". Mode must be 'clampToGround', 'relativeToGround', or 'absolute'");
		}

		public float getMinLodPixels() {
			return minLodPixels;
		}

		public void setMinLodPixels(float minLodPixels) {
			this.minLodPixels = minLodPixels;
		}

		public float getMaxLodPixels() {
			return maxLodPixels;
		}

		public void setMaxLodPixels(float maxLodPixels) {
			this.maxLodPixels = maxLodPixels;
		}

		public float getMinFadeExtant() {
			return minFadeExtant;
		}

		public void setMinFadeExtant(float minFadeExtant) {
			this.minFadeExtant = minFadeExtant;
		}

		public float getMaxFadeExtant() {
			return maxFadeExtant;
		}

		public void setMaxFadeExtant(float maxFadeExtant) {
			this.maxFadeExtant = maxFadeExtant;
		}
	}

	/**
	 * The abstract parent class for objects that represent a period of time
	 * or instant in time
	 */
	public class kmlTimePrimitive extends kmlObject {
		public kmlTimePrimitive() {
			super();
		}
	}

	/** kmlTimeSpan represents an elapsed period of time */
	public class kmlTimeSpan extends kmlTimePrimitive {
		/**
		 * Stored only.
		 */
		Time begin;
		Time end;

		public kmlTimeSpan() {
			super();
		}

		public Time getBegin() {
			return begin;
		}

		public void setBegin(Time begin) {
			this.begin = begin;
		}

		public Time getEnd() {
			return end;
		}

		public void setEnd(Time end) {
			this.end = end;
		}
	}

	/**
	 * kmlTimeStamp represents an single instance in time and is the
	 * instantaneous counterpart to kmlTimeSpan
	 */
	public class kmlTimeStamp extends kmlTimePrimitive {
		Time when;

		public kmlTimeStamp() {
			super();
		}

		public Time getWhen() {
			return when;
		}

		public void setWhen(Time when) {
			this.when = when;
		}
	}

	/**
	 * KML Parser class default handler for KML XML data. This class handles
	 * the parsing of XML data and creating the objects that populate the Plot
	 * Class.
	 */
	public class KmlParser extends DefaultHandler {

		/**
		 * Above 1 prints text-buffer activity; above 3 prints document and element events.
		 */
		int DEBUG = 0;
		/** Used to hold values between handler calls */
		private Stack<Object> stack;
		/** Used to tell characters() if values must be stored */
		boolean processData;
		/** Full base name of file */
		String kmlFile;
		/** Used to access sub-classes */
		LayerKML layer = LayerKML.this;
		/** XML Tag name variable */
		String tag = new String();
		/** List of kml elements supported by KmlParser */
		Set<String> supElemList = supportedElems;

		/** Parser Variables */
		private Locator locator;
		/**
		 * The root being built; replaced by the object popped at the kml end tag or at a missing
		 * end tag.
		 */
		private kmlObjects kmlObjs;
		/**
		 * Set on the first supported tag and on each kml tag; a kml end tag sets hasKmlEndTag so
		 * endDocument does not look for a missing root.
		 */
		boolean hasKmlStartTag = false;
		boolean hasKmlEndTag = false;
		/**
		 * Set by addToKml once a root is stored.
		 */
		boolean objects = false;
		String parent;
		/**
		 * Schema definitions by lowercased name; elements with those names later stand in for
		 * placemarks.
		 */
		private HashMap<String, kmlSchema> schemas;

		/**
		 * The stack holds model objects for open elements and a StringBuffer for each open text
		 * element; processData tells characters when the top is such a buffer.
		 */
		public KmlParser() {
			super();
			stack = new Stack<Object>();
			processData = false;
			parent = new String();
			schemas = new HashMap<String, kmlSchema>();
		}

		/**
		 * Sets up a SAX reader, parses the stream with a fresh handler, and on any parse error
		 * asks the user whether to continue.
		 */
		public void parseKmlFile(InputStream input) throws Exception {
			// XMLReaderFactory picks the platform's default SAX reader.
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities or DTDs referenced by the KML
			try {
				// A reader that does not recognise one of these feature names throws a
				// SAXException subclass; the empty catch lets parsing go on with its own settings.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
			}
			// A new handler rather than this one, so each parse starts with an empty stack and
			// schema map; as an inner class of the same layer, its endDocument still hands the
			// result to this layer.
			KmlParser handler = new KmlParser();
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			try {
				// Reads with the platform's default charset.
				InputStreamReader stream = new InputStreamReader(input);
				if (stream != null)
					xr.parse(new InputSource(stream));
			} catch (Exception e) {
				// On a parse error endDocument is not reached, so the layer keeps the objects it
				// had before; OK continues the plot without this file.
				String msg = "Bad KML: " + e.getMessage() + " Click OK to continue Plot (excluding this KML) or Cancel to abort";
				Object result = MJPopup.showOkCancel(MP.getPanel(), "Bad KML found.", JOptionPane.OK_CANCEL_OPTION, msg);
				// cancel
				if (result == null) {
					// A null result from the dialog is taken as Cancel: the plot status is set and
					// the window refreshed.
					MP.status = -3;
					MP.MW.refresh();
				}
				e.printStackTrace();
			}
		}

		/**
		 * Receive notification of the beginning of the document. Defined in
		 * parent class DefaultHandler
		 * 
		 * @see org.xml.sax.ContentHandler#startDocument
		 */
		public void startDocument() {
			if (DEBUG > 3)
				System.out.println("Start document");
		}

		/**
		 * Receive notification of the end of the document. Defined in parent
		 * class DefaultHandler
		 * 
		 * @see org.xml.sax.ContentHandler#endDocument
		 */
		public void endDocument() {
			// Without a kml end tag, the root is still at the bottom of the stack; it is adopted
			// only if it is the top when the document ends.
			if (!hasKmlEndTag) {
				Object currObject = null;
				// Pop objects from stack to add objects to parent
				if (!stack.isEmpty())
					currObject = stack.pop();
				if (currObject instanceof kmlObjects) {
					Shell.warning("Missing KML tags in file " + kmlFile);
					addToKml((kmlObjects) currObject);
				}
			}
			// Passes the root to the owning layer, where the next draw walks it.
			layer.setKmlObjects(getKmlObjects());
		}

		public kmlObjects getKmlObjects() {
			return kmlObjs;
		}

		/**
		 * Receive an object for locating the origin of SAX document events.
		 * Defined in parent class DefaultHandle
		 * 
		 * @param locator
		 *            An object that can return the location of any SAX
		 *            document event.
		 * @see org.xml.sax.Locator
		 */
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		/**
		 * Receive notification of the start of an element. Defined in parent
		 * class DefaultHandler.
		 * 
		 * 
		 * @param namespaceURI
		 *            The Namepace URI
		 * @param localName
		 *            The local name
		 * @param qName
		 *            The qualified (prefixed) name
		 * @param atts
		 *            The XML attributes
		 * 
		 * @see org.xml.sax.ContentHandler#startElement
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			if (DEBUG > 3)
				System.out.println("startElement: uri=" + namespaceURI + ", localName=" + localName);
			// Lowercased so matching is case-insensitive, and url is treated as link.
			tag = localName.toLowerCase();
			if (tag.equals("url"))
				tag = "link";
			// Filter for supported tags
			if (supElemList.contains(tag)) {
				// Push parent tag into stack
				if (!hasKmlStartTag || tag.equalsIgnoreCase("kml")) {
					// A fresh root is created for the first supported tag even without a kml
					// element, and again at each kml tag.
					kmlObjs = new kmlObjects();
					stack.push(kmlObjs);
					hasKmlStartTag = true;
				}
				// Push object into stack
				if (!tag.equalsIgnoreCase("kml"))
					if (tag.equalsIgnoreCase("networklinkcontrol"))
						stack.push(new kmlNetworkLinkControl());
					else if (tag.equalsIgnoreCase("networklink"))
						stack.push(new kmlNetworkLink());
					else if (tag.equalsIgnoreCase("link"))
						stack.push(new kmlLink());
					else if (tag.equals("document"))
						stack.push(new kmlDocument());
					// Schema tag
					else if (tag.equals("schema")) {
						kmlSchema schema = new kmlSchema();
						stack.push(schema);
						// Extended data to be added to placemarks
						for (int i = 0; i < atts.getLength(); i++)
							if (atts.getLocalName(i).toLowerCase().equals("name")) {
								// Schema names are lowercased and added to the shared supported
								// set, so elements with that name are kept from here on.
								String name = atts.getValue(i).toLowerCase();
								schema.setName(name);
								schemas.put(name, schema);
								supElemList.add(name);
							} else if (atts.getLocalName(i).toLowerCase().equals("parent"))
								schema.setParent(atts.getValue(i).toLowerCase());
					} else if (tag.equalsIgnoreCase("folder"))
						stack.push(new kmlFolder());
					else if (tag.equals("placemark"))
						stack.push(new kmlPlacemark());
					else if (tag.equals("multigeometry"))
						stack.push(new kmlMultiGeometry());
					else if (tag.equals("point")) {
						// If the top of the stack is not a feature, such as a multigeometry, the
						// point looks one level lower for its parent: pop, peek, push back. E.g.
						// Placemark, MultiGeometry, Point gives the placemark, whose name labels
						// the point.
						Object currParent = stack.peek();
						if (!(currParent instanceof kmlFeature)) {
							Object currentChild = stack.pop();
							currParent = stack.peek();
							stack.push(currentChild);
						}
						// The parent is kept only if it is a feature; deeper nesting leaves the
						// default empty parent.
						stack.push(new kmlPoint(currParent));
					} else if (tag.equals("polygon"))
						stack.push(new kmlPolygon());
					else if (tag.equals("linearring"))
						stack.push(new kmlLinearRing());
					else if (tag.equals("linestring"))
						stack.push(new kmlLineString());
					else if (tag.equals("outerboundaryis"))
						((kmlPolygon) stack.peek()).setOuter(true);
					else if (tag.equalsIgnoreCase("groundoverlay"))
						stack.push(new kmlGroundOverlay());
					else if (tag.equals("lookat"))
						stack.push(new kmlLookAt());
					else if (tag.equals("polystyle"))
						stack.push(new kmlPolyStyle());
					else if (tag.equals("style")) {
						stack.push(new kmlStyle());
						// Style id tag
						for (int i = 0; i < atts.getLength(); i++)
							if (atts.getLocalName(i).equalsIgnoreCase("id"))
								((kmlStyle) stack.peek()).setId(atts.getValue(i));
					} else if (tag.equals("stylemap")) {
						stack.push(new kmlStyleMap());
						// Parse style map id
						for (int i = 0; i < atts.getLength(); i++)
							if (atts.getLocalName(i).equalsIgnoreCase("id"))
								((kmlStyleMap) stack.peek()).setId(atts.getValue(i));
					} else if (tag.equals("pair"))
						stack.push(new kmlStyleMapPair());
					else if (tag.equals("labelstyle"))
						stack.push(new kmlLabelStyle());
					else if (tag.equals("linestyle"))
						stack.push(new kmlLineStyle());
					else if (tag.equals("iconstyle"))
						stack.push(new kmlIconStyle());
					else if (tag.equals("balloonstyle"))
						stack.push(new kmlBalloonStyle());
					else if (tag.equals("icon"))
						stack.push(new kmlIcon());
					// Extended Data Parser
					else if (tag.equals("latlonbox")) // don't parse this tag,
						// for now
						;
					else if (schemas.keySet().contains(tag)) {
						// A schema element whose parent is placemark starts a new placemark; other
						// parents push nothing, and endElement skips them to match.
						if (schemas.get(tag).parent.equals("placemark"))
							stack.push(new kmlPlacemark());
					} else {
						// Any other kept tag is a text element: its characters collect in this
						// buffer until its end tag pops it.
						stack.push(new StringBuffer());
						processData = true;
					}
			}
		}
	
		public void endElement(String namespaceURI, String localName, String qName) {
			// Cleared at every end tag, so text between elements is never appended to an outer
			// buffer.
			processData = false;
			tag = localName.toLowerCase();
			if (tag.equals("url"))
				tag = "link";
			// Filter for supported tags
			if (supElemList.contains(tag) && !tag.equals("outerboundaryis")
					&& !(schemas.containsKey(tag) && !schemas.get(tag).parent.equals("placemark"))) {
				// Pops the object or text for the element that just ended; everything below is
				// routed to the object now on top.
				Object currObject = StringUtil.trimIfString(stack.pop());
				if (!tag.equals("kml")) {
					// The parent kind comes from the top object's class name: four characters past
					// the '$' drop the $kml prefix, e.g. LayerKML$kmlFolder gives folder and
					// LayerKML$kmlObjects gives objects.
					parent = stack.peek().getClass().getName();
					int index = parent.indexOf("$");
					parent = parent.substring(index + 4).toLowerCase();
				}
				// kml stores the root; networklink, style and stylemap are routed by tag before
				// any parent test, and everything else by parent kind.
				if (tag.equals("kml")) {
					hasKmlEndTag = true;
					addToKml((kmlObjects) currObject);
				} else if (tag.equals("networklink"))
					addToContainer(tag, currObject);
				else if (tag.equals("style"))
					addToFeature(tag, currObject);
				else if (tag.equals("stylemap"))
					addToFeature(tag, currObject);
				else if (parent.equals("stylemap"))
					addToStyleMap(tag, currObject);
				else if (parent.equals("stylemappair"))
					addToPair(tag, currObject);
				else if (parent.equals("objects"))
					addToKmlObjects(currObject);
				else if (parent.equals("networklinkcontrol"))
					addToNetworkLinkControl(tag, currObject);
				else if (parent.equals("networklink"))
					addToNetworkLink(tag, currObject);
				else if (parent.equals("link"))
					addToLink(tag, currObject);
				else if (parent.equals("document"))
					addToDocument(tag, currObject);
				else if (parent.equals("folder"))
					addToFolder(tag, currObject);
				else if (parent.equals("placemark"))
					addToPlacemark(tag, currObject);
				else if (parent.equals("multigeometry"))
					addToMultiGeometry(tag, currObject);
				else if (parent.equals("point"))
					addToPoint(tag, currObject);
				else if (parent.equals("polygon"))
					addToPolygon(tag, currObject);
				else if (parent.equals("linearring"))
					addToLinearRing(tag, currObject);
				else if (parent.equals("linestring"))
					addToLineString(tag, currObject);
				else if (parent.equals("groundoverlay"))
					addToGroundOverlay(tag, currObject);
				else if (parent.equals("lookat"))
					addToLookAt(tag, currObject);
				else if (parent.equals("polystyle"))
					addToPolyStyle(tag, currObject);
				else if (parent.equals("style"))
					addToStyle(tag, currObject);
				else if (parent.equals("labelstyle"))
					addToLabelStyle(tag, currObject);
				else if (parent.equals("linestyle"))
					addToLineStyle(tag, currObject);
				else if (parent.equals("iconstyle"))
					addToIconStyle(tag, currObject);
				else if (parent.equals("balloonstyle"))
					addToBalloonStyle(tag, currObject);
				else if (parent.equals("icon"))
					addToIcon(tag, currObject);
				else if (parent.equals("schema"))
					addToSchema(tag, currObject);
			}
		}

		/**
		 * Stores the finished root that endDocument will pass to the layer.
		 */
		private void addToKml(kmlObjects object) {
			kmlObjs = object;
			objects = true;
		}

		/**
		 * Adds an object closed directly under the root to the matching top-level list.
		 */
		private void addToKmlObjects(Object currObject) {
			((kmlObjects) stack.peek()).addKmlObject(currObject);
		}

		/**
		 * Only the minimum refresh period and a LookAt view are taken; the period text must parse
		 * as a float.
		 */
		private void addToNetworkLinkControl(String tag, Object currObject) {
			if (tag.equals("minrefreshperiod"))
				((kmlNetworkLinkControl) stack.peek()).setMinRefreshPeriod(Float.parseFloat(currObject.toString()));
			else if (tag.equals("lookat"))
				((kmlNetworkLinkControl) stack.peek()).setAbstractView((kmlLookAt) currObject);
		}

		/**
		 * Takes the link, style reference and name; other child elements are dropped.
		 */
		private void addToNetworkLink(String tag, Object currObject) {
			if (tag.equals("link"))
				((kmlNetworkLink) stack.peek()).setLink((kmlLink) currObject);
			else if (tag.equals("styleurl"))
				((kmlNetworkLink) stack.peek()).setStyleUrl(currObject.toString());
			else if (tag.equals("name"))
				((kmlNetworkLink) stack.peek()).setName(currObject.toString());
		}

		/**
		 * Interval text must parse as a float; the mode is normalized by setRefreshMode.
		 */
		private void addToLink(String tag, Object currObject) {
			if (tag.equals("refreshinterval"))
				((kmlLink) stack.peek()).setRefreshInterval(Float.parseFloat(currObject.toString()));
			else if (tag.equals("refreshmode"))
				((kmlLink) stack.peek()).setRefreshMode(currObject.toString());
			else if (tag.equals("href"))
				((kmlLink) stack.peek()).setHref(currObject.toString());
		}

		/**
		 * Placemarks, folders and overlays become document features in file order; nested
		 * documents closed directly inside a document are not added.
		 */
		private void addToDocument(String tag, Object currObject) {
			if (tag.equals("folder"))
				((kmlDocument) stack.peek()).addFeature((kmlFolder) currObject);
			else if (tag.equals("placemark"))
				((kmlDocument) stack.peek()).addFeature((kmlPlacemark) currObject);
			else if (tag.equals("groundoverlay"))
				((kmlDocument) stack.peek()).addFeature((kmlGroundOverlay) currObject);
			else if (tag.equals("visibility")) {
				// 0 hides and any other integer shows; non-integer text throws
				// NumberFormatException out of the handler.
				boolean b = Integer.parseInt(currObject.toString()) == 0 ? false : true;
				((kmlDocument) stack.peek()).setVisibility(b);
			} else if (tag.equals("styleurl")) {
				// A leading '#' is stripped so the id matches the style and style-map keys, e.g.
				// #red becomes red.
				String id = currObject.toString();
				if (id.startsWith("#"))
					id = id.substring(1);
				((kmlDocument) stack.peek()).setStyleUrl(id);
			} else if (tag.equals("name"))
				((kmlDocument) stack.peek()).setName(currObject.toString());
			else if (tag.equals("description"))
				((kmlDocument) stack.peek()).setDescription(currObject.toString());
			else if (schemas.keySet().contains(tag))
				addToDocument(schemas.get(tag).parent, currObject);
		}

		/**
		 * Subfolders go to the folder list while documents, placemarks and overlays become
		 * features, which fixes the order handleKmlFolder draws them in.
		 */
		private void addToFolder(String tag, Object currObject) {
			if (tag.equals("folder"))
				((kmlFolder) stack.peek()).addFolder((kmlFolder) currObject);
			else if (tag.equals("document"))
				((kmlFolder) stack.peek()).addFeature((kmlDocument) currObject);
			else if (tag.equals("placemark"))
				((kmlFolder) stack.peek()).addFeature((kmlPlacemark) currObject);
			else if (tag.equals("groundoverlay"))
				((kmlFolder) stack.peek()).addFeature((kmlGroundOverlay) currObject);
			else if (tag.equals("visibility")) {
				boolean b = Integer.parseInt(currObject.toString()) == 0 ? false : true;
				((kmlFolder) stack.peek()).setVisibility(b);
			} else if (tag.equals("styleurl")) {
				String id = currObject.toString();
				if (id.startsWith("#"))
					id = id.substring(1);
				((kmlFolder) stack.peek()).setStyleUrl(id);
			} else if (tag.equals("name"))
				((kmlFolder) stack.peek()).setName(currObject.toString());
		}

		private void addToSchema(String tag, Object currObject) {
		}

		/**
		 * Each geometry element replaces the previous one, so only the last geometry is drawn.
		 */
		private void addToPlacemark(String tag, Object currObject) {
			if (tag.equals("multigeometry"))
				((kmlPlacemark) stack.peek()).setGeometry((kmlMultiGeometry) currObject);
			else if (tag.equals("polygon"))
				((kmlPlacemark) stack.peek()).setGeometry((kmlPolygon) currObject);
			else if (tag.equals("point"))
				((kmlPlacemark) stack.peek()).setGeometry((kmlPoint) currObject);
			else if (tag.equals("linearring"))
				((kmlPlacemark) stack.peek()).setGeometry((kmlLinearRing) currObject);
			else if (tag.equals("linestring"))
				((kmlPlacemark) stack.peek()).setGeometry((kmlLineString) currObject);
			else if (tag.equals("styleurl")) {
				String id = currObject.toString();
				if (id.startsWith("#"))
					id = id.substring(1);
				((kmlPlacemark) stack.peek()).setStyleUrl(id);
			} else if (tag.equals("name"))
				((kmlPlacemark) stack.peek()).setName(currObject.toString());
			else if (tag.equals("description"))
				((kmlPlacemark) stack.peek()).setDescription(currObject.toString());
		}

		/**
		 * Members are kept in order; any other tag is dropped.
		 */
		private void addToMultiGeometry(String tag, Object currObject) {
			if (tag.equals("polygon"))
				((kmlMultiGeometry) stack.peek()).addGeometry((kmlPolygon) currObject);
			else if (tag.equals("point"))
				((kmlMultiGeometry) stack.peek()).addGeometry((kmlPoint) currObject);
			else if (tag.equals("linearring"))
				((kmlMultiGeometry) stack.peek()).addGeometry((kmlLinearRing) currObject);
			else if (tag.equals("linestring"))
				((kmlMultiGeometry) stack.peek()).addGeometry((kmlGeometry) currObject);
		}

		/**
		 * Only the text 1 turns extrude on; 0 or any other integer leaves it off.
		 */
		private void addToPoint(String tag, Object currObject) {
			if (tag.equals("extrude")) {
				// Non-integer text throws NumberFormatException out of the handler.
				boolean extrude = Integer.parseInt(currObject.toString()) == 1;
				((kmlPoint) stack.peek()).setExtrude(extrude);
			} else if (tag.equals("coordinates"))
				((kmlPoint) stack.peek()).setCoordinates(currObject.toString());
		}

		/**
		 * The first ring after an outerBoundaryIs start becomes the outer boundary; every other
		 * ring is added as an inner boundary.
		 */
		private void addToPolygon(String tag, Object currObject) {
			if (tag.equals("linearring")) {
				// Clearing the flag after use makes the next ring an inner one.
				if (((kmlPolygon) stack.peek()).isOuter()) {
					((kmlPolygon) stack.peek()).setOuterBoundary((kmlLinearRing) currObject);
					((kmlPolygon) stack.peek()).setOuter(false);
				} else
					((kmlPolygon) stack.peek()).addInnerBoundary((kmlLinearRing) currObject);
			} else if (tag.equals("extrude")) {
				boolean extrude = Integer.parseInt(currObject.toString()) == 1;
				((kmlPolygon) stack.peek()).setExtrude(extrude);
			} else if (tag.equals("altitudemode"))
				((kmlPolygon) stack.peek()).setAltitudeMode(currObject.toString());
			else if (tag.equals("tessellate")) {
				boolean tesselate = Integer.parseInt(currObject.toString()) == 1;
				((kmlPolygon) stack.peek()).setTessellate(tesselate);
			} else if (tag.equals("coordinates"))
				((kmlPolygon) stack.peek()).addCoordinates(currObject.toString());
		}

		/**
		 * Coordinates append to the ring; extrude is on only for the text 1.
		 */
		private void addToLinearRing(String tag, Object currObject) {
			if (tag.equals("extrude")) {
				boolean extrude = Integer.parseInt(currObject.toString()) == 1;
				((kmlLinearRing) stack.peek()).setExtrude(extrude);
			} else if (tag.equals("coordinates"))
				((kmlLinearRing) stack.peek()).setCoordsVector(currObject.toString());
		}

		/**
		 * Same rules as rings: coordinates append and only 1 enables extrude.
		 */
		private void addToLineString(String tag, Object currObject) {
			if (tag.equals("extrude")) {
				boolean extrude = Integer.parseInt(currObject.toString()) == 1;
				((kmlLineString) stack.peek()).setExtrude(extrude);
			} else if (tag.equals("coordinates"))
				((kmlLineString) stack.peek()).setCoordsVector(currObject.toString());
		}

		/**
		 * Bounds and rotation must parse as doubles; each bound also widens the layer range
		 * through its setter.
		 */
		private void addToGroundOverlay(String tag, Object currObject) {
			if (tag.equals("north"))
				((kmlGroundOverlay) stack.peek()).setNorth(Double.parseDouble(currObject.toString()));
			else if (tag.equals("south"))
				((kmlGroundOverlay) stack.peek()).setSouth(Double.parseDouble(currObject.toString()));
			else if (tag.equals("east"))
				((kmlGroundOverlay) stack.peek()).setEast(Double.parseDouble(currObject.toString()));
			else if (tag.equals("west"))
				((kmlGroundOverlay) stack.peek()).setWest(Double.parseDouble(currObject.toString()));
			else if (tag.equals("rotation"))
				((kmlGroundOverlay) stack.peek()).setRotation(Double.parseDouble(currObject.toString()));
			else if (tag.equals("icon"))
				((kmlOverlay) stack.peek()).setIcon((kmlIcon) currObject);
			else if (tag.equals("color")) {
				Color color = toColor(currObject);
				((kmlGroundOverlay) stack.peek()).setColor(color);
			}
		}

		private void addToLookAt(String tag, Object currObject) {
			if (tag.equals("longitude"))
				((kmlLookAt) stack.peek()).setLon(Double.parseDouble(currObject.toString()));
			else if (tag.equals("latitude"))
				((kmlLookAt) stack.peek()).setLat(Double.parseDouble(currObject.toString()));
			else if (tag.equals("altitude"))
				((kmlLookAt) stack.peek()).setAlt(Double.parseDouble(currObject.toString()));
			else if (tag.equals("heading"))
				((kmlLookAt) stack.peek()).setHeading(Double.parseDouble(currObject.toString()));
			else if (tag.equals("range"))
				((kmlLookAt) stack.peek()).setRange(Double.parseDouble(currObject.toString()));
			else if (tag.equals("tilt"))
				((kmlLookAt) stack.peek()).setTilt(Double.parseDouble(currObject.toString()));
		}

		/**
		 * KML color text is hex in alpha, blue, green, red order. Text with # or 0X is parsed
		 * directly, other text is tried as hex with a 0X prefix, e.g. ff0000ff becomes 0XFF0000FF,
		 * and the result is reordered by BGRtoRGB.
		 */
		private Color toColor(Object color) {
			// Uppercased so the prefix checks ignore case.
			String c = color.toString().toUpperCase();
			if (c.startsWith("#") || c.startsWith("0X"))
				return MColor.BGRtoRGB(MColor.getColor(c));
			// Convert from (A)BGR to (A)RGB
			try {
				return MColor.BGRtoRGB(MColor.getColor("0X" + c));
			} catch (Exception e) {
				// If the hex attempt throws, the raw uppercased text is passed to MColor.getColor
				// with no channel reordering.
				return MColor.getColor(color.toString().toUpperCase());
			}
		}

		/**
		 * 0 turns fill or outline off and any other integer turns it on.
		 */
		private void addToPolyStyle(String tag, Object currObject) {
			if (tag.equals("fill")) {
				boolean fill = Integer.parseInt(currObject.toString()) == 0 ? false : true;
				((kmlPolyStyle) stack.peek()).setFill(fill);
			} else if (tag.equals("outline")) {
				boolean outline = Integer.parseInt(currObject.toString()) == 0 ? false : true;
				((kmlPolyStyle) stack.peek()).setOutline(outline);
			} else if (tag.equals("color")) {
				Color c = toColor(currObject);
				((kmlPolyStyle) stack.peek()).setColor(c);
			}
		}

		/**
		 * Only pair children are kept.
		 */
		private void addToStyleMap(String tag, Object currObject) {
			if (tag.equals("pair"))
				((kmlStyleMap) stack.peek()).setStyleMapPair((kmlStyleMapPair) currObject);
		}

		/**
		 * Keys go through setKey's validation; a leading '#' is stripped from the style reference.
		 */
		private void addToPair(String tag, Object currObject) {
			if (tag.equals("key"))
				((kmlStyleMapPair) stack.peek()).setKey(currObject.toString());
			else if (tag.equals("styleurl")) {
				String styleUrl = currObject.toString();
				if (styleUrl.startsWith("#"))
					styleUrl = styleUrl.substring(1);
				((kmlStyleMapPair) stack.peek()).setStyleUrl(styleUrl);
			}
		}

		/**
		 * Each setter also flags its sub-style as present, which is what handleKmlStyle checks.
		 */
		private void addToStyle(String tag, Object currObject) {
			if (tag.equals("linestyle"))
				((kmlStyle) stack.peek()).setLineStyle((kmlLineStyle) currObject);
			else if (tag.equals("labelstyle"))
				((kmlStyle) stack.peek()).setLabelStyle((kmlLabelStyle) currObject);
			else if (tag.equals("polystyle"))
				((kmlStyle) stack.peek()).setPolyStyle((kmlPolyStyle) currObject);
			else if (tag.equals("iconstyle"))
				((kmlStyle) stack.peek()).setIconStyle((kmlIconStyle) currObject);
			else if (tag.equals("balloonstyle"))
				((kmlStyle) stack.peek()).setBalloonStyle((kmlBalloonStyle) currObject);
		}

		/**
		 * Color is reordered through toColor; scale must parse as a float.
		 */
		private void addToLabelStyle(String tag, Object currObject) {
			if (tag.equals("color")) {
				Color c = toColor(currObject);
				((kmlLabelStyle) stack.peek()).setColor(c);
			} else if (tag.equals("scale"))
				((kmlLabelStyle) stack.peek()).setScale(Float.parseFloat(currObject.toString()));
		}

		/**
		 * Width must parse as a float and is truncated only when applied.
		 */
		private void addToLineStyle(String tag, Object currObject) {
			if (tag.equals("color")) {
				Color c = toColor(currObject);
				((kmlLineStyle) stack.peek()).setColor(c);
			} else if (tag.equals("width"))
				((kmlLineStyle) stack.peek()).setWidth(Float.parseFloat(currObject.toString()));
		}

		/**
		 * Heading and scale must parse as floats.
		 */
		private void addToIconStyle(String tag, Object currObject) {
			if (tag.equals("icon"))
				((kmlIconStyle) stack.peek()).setIcon((kmlIcon) currObject);
			else if (tag.equals("color")) {
				Color c = toColor(currObject);
				((kmlIconStyle) stack.peek()).setColor(c);
			} else if (tag.equals("heading"))
				((kmlIconStyle) stack.peek()).setHeading(Float.parseFloat(currObject.toString()));
			else if (tag.equals("scale"))
				((kmlIconStyle) stack.peek()).setScale(Float.parseFloat(currObject.toString()));
		}

		/**
		 * Both balloon colors use the KML channel order through toColor.
		 */
		private void addToBalloonStyle(String tag, Object currObject) {
			if (tag.equals("bgcolor")) {
				Color c = toColor(currObject);
				((kmlBalloonStyle) stack.peek()).setBgColor(c);
			} else if (tag.equals("textcolor")) {
				Color c = toColor(currObject);
				((kmlBalloonStyle) stack.peek()).setTextColor(c);
			} else if (tag.equals("text"))
				((kmlBalloonStyle) stack.peek()).setText(currObject.toString());
			else if (tag.equals("displaymode"))
				((kmlBalloonStyle) stack.peek()).setDisplayMode(currObject.toString());
		}

		/**
		 * Only href and viewFormat are kept from an icon.
		 */
		private void addToIcon(String tag, Object currObject) {
			if (tag.equals("href"))
				((kmlIcon) stack.peek()).setHref(currObject.toString());
			else if (tag.equals("viewformat"))
				((kmlIcon) stack.peek()).setViewFormat(currObject.toString());
		}

		/** add element to kmlContainer */
		private void addToContainer(String tag, Object currObject) {
			// Links inside a document or folder go to that container; links directly under the
			// root go to its top-level list.
			if (tag.equals("networklink"))
				if (stack.peek() instanceof kmlContainer)
					((kmlContainer) stack.peek()).addNetworkLink((kmlNetworkLink) currObject);
				else if (stack.peek() instanceof kmlObjects)
					((kmlObjects) stack.peek()).addNetworkLink((kmlNetworkLink) currObject);
		}

		/**
		 * add a style, style map or view element to the enclosing kmlFeature
		 */
		private void addToFeature(String tag, Object currObject) {
			// A style inside a schema is passed to addToSchema, which stores nothing; otherwise
			// the enclosing object must be a feature.
			Object peek = stack.peek();
			if (peek instanceof kmlSchema)
				addToSchema(tag, currObject);
			else if (tag.equals("style"))
				((kmlFeature) peek).addStyle((kmlStyle) currObject);
			else if (tag.equals("lookat"))
				((kmlFeature) peek).setAbstractView((kmlLookAt) currObject);
			else if (tag.equals("stylemap"))
				((kmlFeature) peek).addStyleMap((kmlStyleMap) currObject);
		}

		/**
		 * convert from (Alpha)BGR to (Alpha)RGB
		 */
		@Deprecated
		public int convertColor(int colorARGB) {
			// Reorders channels from alpha, blue, green, red to alpha, red, green, blue through
			// MColor.
			return MColor.BGRtoRGB(colorARGB);
		}

		@Deprecated
		public Color convertColor(Color colorARGB) {
			return MColor.BGRtoRGB(colorARGB);
		}

		/** Rudimentary Parsing of tag values into the given StringBuffer */
		public void characters(char buf[], int offset, int len) {
			// SAX may deliver one element's text in several chunks; each chunk is appended to the
			// buffer on top of the stack.
			if (processData) {
				if (DEBUG > 1)
					System.out.println("Adding char data to StringBuffer");
				((StringBuffer) stack.peek()).append(buf, offset, len);
			}
		}
	} // END PARSER CLASS

	/**
	 * Popup window shown when the cursor hovers over a KML point
	 */
	public class Popup {

		/**
		 * Default screen position; DEFAULT_XPOS is also the minimum frame width.
		 */
		private static final int DEFAULT_XPOS = 200;
		private static final int DEFAULT_YPOS = 200;
		JFrame frame;
		String label;

		public Popup(kmlPoint point) {
			this(point, DEFAULT_XPOS, DEFAULT_YPOS);
		}

		/**
		 * Opens a frame titled with the point's feature name, centered on the given screen
		 * position.
		 */
		public Popup(kmlPoint point, int x, int y) {
			label = point.getParentFeature().getName();

			frame = new JFrame(label);
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

			PopupPanel contentPane = new PopupPanel(point);
			// Preferred width is held between 200 and 600 and height between 250 and 600, e.g. a
			// preferred 150 by 700 gives 200 by 600.
			int width = Math.min(600, Math.max(DEFAULT_XPOS, contentPane.getPreferredSize().width));
			int height = Math.min(600, Math.max(250, contentPane.getPreferredSize().height));
			frame.setSize(width, height);
			// Subtracting half the size centers the frame on the cursor.
			frame.setLocation(x - width / 2, y - height / 2);
			frame.setContentPane(contentPane);
			frame.setVisible(true);
		} // end kmlPopup()

		public class PopupPanel extends JPanel {

			private static final int DEFAULT_SIZE = 100;
			private static final int MAX_SIZE = 130;
			private static final int MIN_SIZE = 10;
			private Symbol symbol;
			private BufferedImage img;
			private Line line;
			private ImageIcon icon = null;
			private JScrollPane scrollPane;
			private String text;

			public PopupPanel(kmlPoint point) {
				this(point, DEFAULT_SIZE);
			}

			/**
			 * Needs a point already drawn in this pass, since drawPoint stores the line and symbol
			 * read here.
			 */
			public PopupPanel(kmlPoint point, int iconSize) {
				setLayout(new GridLayout(1, 1));
				String name = point.getParentFeature().getName();
				double lon = point.getCoords().lon;
				double lat = point.getCoords().lat;
				String description = point.getParentFeature().description;
				// The symbol's heading is shown in the text and used to rotate an image icon.
				line = point.getLine();
				symbol = line.getSymbol();
				float heading = symbol.getHeading();
				kmlBalloonStyle balloon = point.getBalloonStyle();
				// A point without a balloon gets an empty default, which shows the description.
				if (balloon == null)
					balloon = new kmlBalloonStyle();
				setupStyle(balloon, name, description);
				setupImage(point.getImage(), heading, iconSize);
				String labelText = setupText(name, lon, lat, heading, text);
				// A point without a balloon style uses an empty default; drawPoint stores the layer's current one.
				if (!balloon.getDisplayMode().equalsIgnoreCase("hide"))
					display(labelText);
			}

			/**
			 * The balloon text is used as a template: $[name] is replaced by the escaped name and
			 * $[description] by the raw description. E.g. "<b>$[name]</b>" with name A&B gives
			 * "<b>A&amp;B</b>". Empty balloon text falls back to the description, then to None.
			 */
			private void setupStyle(kmlBalloonStyle balloon, String name, String description) {
				text = balloon.getText();
				if (text == null || text.isEmpty())
					text = description;
				else {
					// quoteReplacement keeps $ and backslash in the values literal instead of
					// being read as group references.
					text = text.replaceAll("\\$\\[name\\]", Matcher.quoteReplacement(escapeHtml(name)));
					text = text.replaceAll("\\$\\[description\\]", Matcher.quoteReplacement(description));
				}
				if (text == null || text.isEmpty())
					text = "None";
			}

			/**
			 * An image point shows its image rotated by the heading; a symbol point shows the
			 * symbol rendered at its own icon size.
			 */
			private void setupImage(Object point, float heading, int iconSize) {
				if (point != null && point instanceof BufferedImage) {
					img = (BufferedImage) point;
					if (heading != 0) {
						double angle = Math.toRadians(heading);
						img = GraphicsUtil.rotateImage(img, angle);
					}
				} else {
					int height = symbol.getIconHeight();
					int width = symbol.getIconWidth();
					img = symbol.getImage(width, height);
				}
				resize(iconSize);
			}

			/**
			 * The target size is held between 10 and 130, then the image is scaled so its larger
			 * side equals it. E.g. 100 with a 40 by 20 image gives ratio 2.5 and a 100 by 50 icon.
			 */
			private void resize(float iconSize) {
				if (iconSize > MAX_SIZE)
					iconSize = MAX_SIZE;
				else if (iconSize < MIN_SIZE)
					iconSize = MIN_SIZE;
				float height = img.getHeight();
				float width = img.getWidth();
				float ratio = height > width ? iconSize / height : iconSize / width;
				Image scaledImg = img.getScaledInstance((int) (width * ratio), (int) (height * ratio), Image.SCALE_SMOOTH);
				icon = new ImageIcon(scaledImg);
			}

			/**
			 * Builds HTML with name, latitude, longitude and heading in red bold, then the
			 * description. Text already starting with an html tag has that opening tag cut at its
			 * first '>' and the rest is appended as is; other text is wrapped in red bold.
			 */
			private String setupText(String name, double lon, double lat, double heading, String text) {
				String newline = "<html>";
				String temp = "Name: " + "<font color=red><b>" + escapeHtml(name) + "</b></font>" + "<p>Lat: " + "<font color=red><b>" + lat
						+ "</b></font>" + "<p>Lon: " + "<font color=red><b>" + lon + "</b></font>" + "<p>Heading: "
						+ "<font color=red><b>" + heading + "</b></font>" + "<p>Description: ";
				if (text.startsWith("<html") || text.startsWith("<HTML"))
					newline += temp + text.substring(text.indexOf(">") + 1);
				else
					newline += temp + "<font color=red><b>" + text + "</b></font>" + "</b></font></html>";
				return newline;
			}

			/**
			 * Replaces the five HTML-special characters with entities, e.g. <a> becomes &lt;a&gt;;
			 * null passes through as null.
			 */
			private String escapeHtml(String s) {
				if (s == null)
					return null;
				StringBuilder sb = new StringBuilder(s.length());
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					switch (c) {
					case '<':
						sb.append("&lt;");
						break;
					case '>':
						sb.append("&gt;");
						break;
					case '&':
						sb.append("&amp;");
						break;
					case '"':
						sb.append("&quot;");
						break;
					case '\'':
						sb.append("&#39;");
						break;
					default:
						sb.append(c);
					}
				}
				return sb.toString();
			}

			/**
			 * The icon sits centered with the text below it, inside a scroll pane so long
			 * descriptions can scroll.
			 */
			private void display(String labelText) {
				JLabel label = new JLabel(labelText, icon, JLabel.CENTER);
				label.setHorizontalTextPosition(JLabel.CENTER);
				label.setVerticalTextPosition(JLabel.BOTTOM);
				scrollPane = new JScrollPane(label);
				this.add(scrollPane);
				setVisible(true);
			}
		} // End kmlPopupPanel Class
	} // End kmlPopup Class
} // END LAYERKML CLASS
