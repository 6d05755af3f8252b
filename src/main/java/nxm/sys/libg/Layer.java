/*
 * Holds the state of one plot layer: a PlotFile source with its Data buffer, axis start, delta and
 * units, x/y/z bounds with separate full-range (fx1..fz2) and autoscale (a1, a2) values, enable
 * and scale masks, and a color map with invert and reverse effects, while a Line carries the
 * layer's color and symbol. init binds MP, the name, realtime mode and the file in that order and
 * then calls the protected init hook. From then on getData reads the available elements into the
 * buffer and hands them to process, and reset and reread move the file position. Changes that
 * alter appearance set needRefresh, and refresh asks MP to reset when the layer is visible with
 * enable bit 4 set. getData can also throttle streamed input, skipping elements when the smoothed
 * input rate runs ahead of refreshRate.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.PlotFileNH;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.prim.plot;

public class Layer implements MessageHandler, Chainable, Drawable {

    /**
     * Menu entries offered by configure(); processMessage matches the chosen entry under the
     * message name LAYER.CFG in upper case, e.g. "RENAME" or "COLORMAP".
     */
    public static final String configureList = "Rename,Delete,Enable,Scale,Line,Symbol,Surface,Feature,Color,Colors,ColorMap,Query,Effects";

    /**
     * Twelve map names offered by the ColorMap menu with cmap preselected; setColorMap(int)
     * accepts only indices 1 to 11, and a COLORMAP message whose data is "CUSTOM" opens a
     * free-form Colors prompt instead of loading a built-in map.
     */
    private static final String colorMapList = "GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist,Custom";
    /**
     * Parsed against the effects mask by Parser.mask and Parser.mask2s; the names are listed in
     * the same order as the bit values below.
     */
    public static final String effectsList = "InvertColors,ReverseColors";
    public static final int
            E_INVERT_COLORS = 1,
            E_REVERSE_COLORS = 2;

    /**
     * Zero means neither inversion nor reversal is applied when setColorMap(Color[]) stores a map.
     */
    public static final int DEF_EFFECTS = 0;

    //	useLocal flags
    private static final int
            LOCAL_XMIN = 1 << 0,
            LOCAL_XMAX = 1 << 1;
    /**
     * Per-axis disable bits, each the matching LOCAL_ bit shifted left by 4; while one is set,
     * getUseLocalFlag reports false and the getter falls back to MP's value.
     */
    private static final int
            MPLOT_XMIN = 1 << 4,
            MPLOT_XMAX = 1 << 5;
    /**
     * Example: LOCAL_XMIN (bit 0) << 6 is bit 6 and LOCAL_XMAX << 6 is bit 7, which together give
     * 0xc0; the Y and Z masks follow the same shift from bits 8/9 and 16/17.
     */
    private static final int
            MPLOT_X = 0xc0;         // mplot enable bits (local flag << 6)

    private static final int
            LOCAL_YMIN = 1 << 8,
            LOCAL_YMAX = 1 << 9;
    private static final int
            MPLOT_YMIN = 1 << 12,
            MPLOT_YMAX = 1 << 13;
    private static final int
            MPLOT_Y = 0xc000;       // mplot enable bits (local flag << 6)

    private static final int
            LOCAL_ZMIN = 1 << 16,
            LOCAL_ZMAX = 1 << 17;
    private static final int
            MPLOT_ZMIN = 1 << 20,
            MPLOT_ZMAX = 1 << 21;
    private static final int
            MPLOT_Z = 0xc00000;     // mplot enable bits (local flag << 6)

    /**
     * Special refreshRate values. setRefreshRate replaces RR_AUTO with DEF_RR_AUTO_REFRESH_RATE,
     * so refreshRate itself is 0, -2 or positive and never -1.
     */
    public static final int
            RR_DISABLED = 0,
            RR_AUTO = -1,
            RR_DISABLED_BUT_CALC_STATS = -2;

    // default refresh rate used in auto mode
    private static final int DEF_RR_AUTO_REFRESH_RATE = 30;
    // smoothing factor for input rate calc; must be within (0-1]
    private static final float DEF_RR_SMOOTHING_FACTOR = 0.1f;
    /**
     * Skipped elements per read are capped at this multiple of the elements available, so one
     * recalculation cannot jump arbitrarily far ahead.
     */
    private static final int DEF_RR_MAX_SKIP_MULTIPLIER = 10; // max multiplier of avail elements to skip

    /**
     * Count of data points the layer holds; update() fills it from data.size for a paged layer
     * that has none, getData sets it to 0 when paging is done, and getNearestYValue clamps its
     * index into [0, ndata-1].
     */
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+")
    public int ndata;
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+ (instead use getFrame()")
    public int frame;
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+ (instead use getSize()")
    public int size;
    /**
     * Mask parsed against the Scale names in setScale(String); 15 sets its low four bits.
     */
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+ (instead use getScale()")
    public int scaleable = 15;
    /**
     * Bit 1 gates visibility in isVisible, isEnabled and refresh; bit 4 picks the plot direction
     * in isEnabled, is the bit that init's backing-store warning and reread test, and is cleared
     * by setRealTime(true). 0xff starts with all eight bits on.
     */
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+ (instead use getEnable()")
    public int enable = 0xff;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getXStart(), setXStart()")
    public double xstart;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getXDelta(), setXDelta()")
    public double xdelta;
    private int xunits;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getYStart(), setYStart()")
    public double ystart;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getYDelta(), setYDelta()")
    public double ydelta;
    private int yunits;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getZStart(), setZStart()")
    public double zstart;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getZDelta(), setZDelta()")
    public double zdelta;
    private int zunits;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double time;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fseek;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getX1(), setX1()")
    public double x1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getX2(), setX2()")
    public double x2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getY1(), setY1()")
    public double y1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getY2(), setY2()")
    public double y2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getZ1(), setZ1()")
    public double z1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getZ2(), setZ2()")
    public double z2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getZDelta(), setZDelta()")
    public double zd = 0.1;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double a1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double a2 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fx1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fx2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fy1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fy2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fz1 = 0.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public double fz2 = 1.0;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public boolean realtime;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use isPaged()")
    public boolean isPaged;
    @InternalUseOnly("since 3.3.3, will become protected in 3.7+ (instead use getNeedRefresh()")
    public boolean needRefresh;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public boolean isReset;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public boolean isDone;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public boolean zaxis;
    protected boolean isBlank;
    private boolean needsRescale;
    /**
     * Bit set combining three groups per axis bound: local bits (0-1, 8-9, 16-17), MP disable bits
     * (local << 4) and enable bits (local << 6); see getUseLocalFlag.
     */
    private int useLocal;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public int ncolors;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public Color[] colors;
    /**
     * Index of the built-in color map last loaded through setColorMap(int, int); 0 until one is
     * loaded, and reloaded with the current effects by setEffects, reverseColorMap and
     * invertColorMap.
     */
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use setColorMap()")
    public int cmap;
    /**
     * File type divided by 1000 in setFile, e.g. a type of 2000 gives 2; typeClass 2 makes paging
     * follow the Y axis, and typeClass 1 makes a screen span frame * size elements.
     */
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public int typeClass;
    /**
     * Value getData returns after a normal read that is neither a reset nor a paged read.
     */
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public int defmode = 1;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use setSurface()")
    public int stype = 1;        // Fill,Mesh,Dot,Contour
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+")
    public MPlot MP;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getFeature()")
    public Feature feature;
    @InternalUseOnly("since 3.5.1")
    public PlotFile pf;
    protected PlotFileNH pfnh;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use setData()")
    public Data data;
    @Deprecated
    public String comment;

    protected Object ref;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getLine()")
    public Line line;
    @InternalUseOnly("since 3.5.1, will become protected in 3.9+ (instead use getName(), setName()")
    public String name;
    private String groupName;
    private boolean baseLayer = false;
    /**
     * When non-null, getData points data.buf at Native.uncastF(ffbuf) before reading and takes
     * ffbuf back from Native.castF(data.buf) afterwards, and data2fa returns this array as the
     * source instead of converting data.buf.
     */
    float[] ffbuf;
    protected GLegend.Entry legendEntry;
    @Deprecated
    public int effects = DEF_EFFECTS;                // E_INVERT_COLORS, E_REVERSE_COLORS

    private boolean timeAlign = false;
    /**
     * Countdown for the NoAverage autoscale mode; -1 makes the next autoScale4FindRange call take
     * the new range outright, and setFile restores -1.
     */
    private int nthAutoScaleFrame = -1;

    //	rate refresh management variables
    protected int debugMask;
    private int refreshRate = RR_DISABLED;                            // default dont throttle input file reading
    private float rrSmoothingFactor = DEF_RR_SMOOTHING_FACTOR;                        // smoothing factor
    private int rrMaxSkipMultiplier = DEF_RR_MAX_SKIP_MULTIPLIER;                  // max multiplier of avail elements to skip
    private transient float rrInDataRate = 0;                    // smoothed (incoming) input data rate
    private transient float rrLastNumScreenAvail;                   // number of full screens of data avail
    private transient float rrLastNumFramesAvail;                   // total screens avail at last update
    private transient int rrElemsReadSinceLastUpdate;                // num elems (frames) read between updates
    private transient double rrLastUpdateTime;                            // time stamp of last frame read/updated


    /**
     * line is built with a back reference to this layer, and isBlank stays true until process()
     * runs for the first time.
     */
    public Layer() {
        this.line = new Line(this);
        this.isBlank = true;
        this.legendEntry = new GLegend.Entry(this);
    }

    protected Layer(String name) {
        this();
        this.name = name;
    }

    /**
     * Looks up the class named by LAYERTYPE, or by LT when LAYERTYPE is absent, and returns null
     * when neither is present; the class needs a public no-argument constructor, and any load or
     * cast failure is rethrown as a MidasException.
     */
    public static Layer getLayer(Table t) {
        if (t == null)
            return null;
        String type = t.getS("LAYERTYPE");
        if (type == null) type = t.getS("LT");
        if (type == null)
            return null;
        // A name without a dot is taken as a suffix, e.g. "1D" becomes "nxm.sys.libg.Layer1D".
        if (type.indexOf('.') < 0)
            type = "nxm.sys.libg.Layer" + type;
        try {
            return (Layer) Class.forName(type).newInstance();
        } catch (Exception ex) {
            throw new MidasException("Err loading Layer class: " + type, ex);
        }
    }

    @InternalUseOnly
    public static Layer getLayer(Table t, PlotFile pf, int frame) {
        Layer l = getLayer(t);
        if (l != null)
            return l;
        if (pf instanceof DataFile)
            return ((DataFile) pf).getLayer(frame);
        return pf.getLayer();
    }

    @InternalUseOnly
    public final void init(plot p, String lname, int index, PlotFile file, Table table, Layer prev) {
        boolean isRealtime = p.isRealTimeMode() || (file.isStream());
        setMPlot(p.MP);
        setName(lname);
        setRealTime(isRealtime);

        // Binds the file, its size and a data buffer sized to it; p.MA is passed as the argument
        // list.
        setFile(file, table, p.MA);
        if (isRealtime && MP.getOption(1) && isEnabled(-1))
            p.getMidas().warning("Backing Store not recommended for real-time plots due to Graphics performance. layer = "
                    + this);
        if (p.isReverseColorsMode())
            reverseColorMap();
        // Hook for subclasses; the base version does nothing.
        init(p, lname, index, prev);   // extension
    }

    // extensions
    protected void init(plot p, String lname, int index, Layer prev) {
    }

    /**
     * The buffer is requested at the file's size, cast to int, and the method always reports
     * success; subclasses can override it to use the table and arguments.
     */
    public boolean setFile(PlotFile pf, Table t, Args args) {
        setFile(pf);
        setSize((int) pf.getSize());
        setData(pf.getDataBuffer(size));
        return true;
    }

    public PlotFile getFile() {
        return pf;
    }

    public void setGroup(String group) {
        groupName = group;    // ascii string
    }

    public String getGroup() {
        return groupName;
    }

    public void makeBaseLayer() {
        setBaseLayer(true);
    }

    /**
     * Acts only on a real change; becoming the base layer registers it with MP, while clearing the
     * flag only marks a refresh and does not notify MP.
     */
    public void setBaseLayer(boolean val) {
        if (val != baseLayer) {
            baseLayer = val;
            needRefresh = true;
            if (baseLayer && MP != null)
                MP.setBaseLayer(this);
        }
    }

    public boolean isBaseLayer() { return baseLayer;
    }


    public int getDefaultComplexMode() {
        return 5;
    }

    public int getDefaultView() {
        return 1;
    }

    public void close() {
        if (pf != null && pf.isOpen()) pf.close();
    }


    /**
     * Return codes: 0 when closed, done or nothing read; -1 when a realtime stream has stopped
     * streaming; 1 while a reset is still undrawn; 2 after a paged read; otherwise defmode.
     */
    public int getData(int frame) {
        if (pf == null || !pf.isOpen() || data == null || isDone)
            return 0;

        int nread = 0;
        int numAvail = (int) pf.avail();
        // The skip count is worked out from the full avail count before any clamping below, and it
        // feeds the smoothed input-rate statistics.
        final int elementsToSkipAfterRead = getElementsToSkipAfterRead(numAvail);
        if (numAvail > 0) {
            // A read never takes more elements than the data buffer holds.
            numAvail = Math.min(numAvail, data.size);
            fseek = pf.seek();
            if (isPaged) {
                double start = pf.getStart();
                double delta = pf.getDelta();
                if (typeClass == 2) {
                    // Limits the read so it ends one sample past the visible edge. Example: start
                    // 0, delta 1, MP.ry2 100 and fseek 50 give 100 - 50 + 2 = 52 elements,
                    // covering positions 50 through 101; a negative delta uses the opposite edge.
                    if (delta > 0) numAvail = Math.min(numAvail, (int) ((MP.ry2 - start) / delta - fseek + 2));
                    if (delta < 0) numAvail = Math.min(numAvail, (int) ((MP.ry1 - start) / delta - fseek + 2));
                    // The buffer now starts at file position fseek, so its axis start is start +
                    // fseek * delta.
                    setYStart(start + fseek * delta);
                } else {
                    if (delta > 0) numAvail = Math.min(numAvail, (int) ((MP.rx2 - start) / delta - fseek + 2));
                    if (delta < 0) numAvail = Math.min(numAvail, (int) ((MP.rx1 - start) / delta - fseek + 2));
                    setXStart(start + fseek * delta);
                }
            }
        }
        if (numAvail > 0) {
            // The reused float buffer is swapped into data.buf around the read and recovered
            // afterwards, so ffbuf keeps pointing at what was just read.
            if (ffbuf != null) {        // use existing buffer
                data.buf = Native.uncastF(ffbuf);
                nread = pf.read(data, numAvail);
                ffbuf = Native.castF(data.buf);
            } else {
                nread = pf.read(data, numAvail);
            }
            // A failed or empty read returns before counting or skipping anything, so the rate
            // statistics only ever count elements that were actually read.
            if (nread <= 0) {
                return 0;
            }
            // Only elements actually read are counted; elements skipped below are not added.
            rrElemsReadSinceLastUpdate += nread;      // only add elements actually read
            // skip the elements dropped to keep up with the refresh rate, after a successful read
            if (elementsToSkipAfterRead > 0) {
                // A DataFile skips through its own skip method; any other PlotFile is advanced by
                // seeking past the dropped elements.
                if (pf instanceof DataFile) {
                    ((DataFile) pf).skip(elementsToSkipAfterRead);
                } else {
                    pf.seek(pf.seek() + elementsToSkipAfterRead);
                }
            }
            process(nread);
            if (isReset)
                return 1;
            if (isPaged)
                return 2;
            return defmode;
        } else if (isPaged) {
            pf.seek(pf.getSize());
            if (typeClass == 2) setYStart(pf.getStart());
            else setXStart(pf.getStart());
            isDone = true;
            ndata = 0;
            return 0;
        } else if (realtime) {
            if (pf.isStream() && !pf.isStreaming())
                return -1;
        }
        return 0;
    }

    /**
     * Mode 1 asks about paging along X, mode 2 about paging along Y (typeClass 2); any other mode
     * just reports isPaged.
     */
    public boolean isPaged(int mode) {
        if (mode == 1) return isPaged && typeClass != 2;
        if (mode == 2) return isPaged && typeClass == 2;
        return isPaged;
    }

    /**
     * Not available for realtime or closed files. It rewinds to position 0 and clears isDone so
     * getData starts over.
     */
    public boolean reread() {
        if (pf == null || !pf.isOpen() || realtime)
            return false;
        if (pf instanceof DataFile)
            this.pf = ((DataFile) pf).reOpen();
        // MP is reset only when bit 1 of MP.options and enable bit 4 are both set.
        if ((MP.options & 1) != 0 && ((enable & 4) != 0))
            MP.reset(-1);
        pf.seek(0.0);
        isDone = false;
        return true;
    }

    /**
     * For a paged layer, finds the element at the leading visible edge and seeks there. Example:
     * start 0, delta 0.5, MP.rx1 10.2 give floor(20.4) = 20. It returns isReset, which stays true
     * from an earlier reset until draw().
     */
    public boolean reset() {
        if (isPaged && pf != null && pf.isOpen()) {
            double start = pf.getStart(), delta = pf.getDelta(),
                    pos = 0;
            if (typeClass == 2) {
                if (delta > 0) pos = Math.floor((MP.ry1 - start) / delta);
                if (delta < 0) pos = Math.floor((MP.ry2 - start) / delta);
            } else {
                if (delta > 0) pos = Math.floor((MP.rx1 - start) / delta);
                if (delta < 0) pos = Math.floor((MP.rx2 - start) / delta);
            }
            // Keeps the position within [0, file size], so a view outside the data seeks to one of
            // the file's ends.
            pos = Math.max(0, Math.min(pf.getSize(), pos));
            // Repositions on the first call after setFile (fseek -1), after paging finished, or
            // when the view has moved; otherwise the file position is left alone and isReset is
            // not changed.
            if (fseek < 0 || isDone || pos != pf.seek()) {
                pf.seek(pos);
                isReset = true;
                isDone = false;
            }
        }
        return isReset;
    }

    public boolean clear() {
        return false;
    }

    public final void setLayerType(String str) {
    }

    public final String getLayerType() {
        return this.getClass().getName();
    }

    /**
     * pf must be non-null, since its type is read at once. Z units start at 0 and autoscaling
     * restarts on the new file.
     */
    public void setFile(PlotFile file) {
        pf = file;
        pfnh = FileUtil.asPlotFileNH(file);
        typeClass = pf.getType() / 1000;
        fseek = -1;
        setXUnits(pf.getXUnits());
        setYUnits(pf.getYUnits());
        setZUnits(0);
        nthAutoScaleFrame = -1;    // restart autoscale();
    }

    /**
     * Propagates MP to the line and, when it exists, to the feature, so all three refer to the
     * same plot.
     */
    public void setMPlot(MPlot MP) {
        this.MP = MP;
        if (line != null) line.setPlot(MP);
        if (feature != null) feature.MP = MP;
    }

    /**
     * Null or empty names are ignored; others are stored in upper case, e.g. "spec" becomes
     * "SPEC".
     */
    public void setName(String val) {
        if (val == null || val.length() == 0)
            return;
        val = val.toUpperCase();
        // MP's layer list is renamed under the old key before the field changes, so lookups by
        // name keep working; on the first naming (name null) nothing is renamed.
        if (MP != null && name != null)
            MP.layers.rename(name, val);
        name = val;
    }

    public void setData(Data data) {
        this.data = data;
    }
    /*
     *  Layer update/draw/display functions
     */

    public void update() {
        // A paged layer that has read nothing yet uses the whole buffer, so process() still has
        // data to work on.
        if (ndata == 0 && isPaged && data != null) {
            ndata = data.size;
        }
        if (ndata > 0) process();
    }

    /*
     *  Layer methods
     */

    public void setEnable(int mask) {
        if (enable != mask) {
            enable = mask;
            needRefresh = true;
            refresh();
        }
    }

    /**
     * Flips only bit 1, which controls visibility.
     */
    public void toggle() {
        setEnable(enable ^ 1);
    }

    /**
     * Parser.mask is given the current enable value as its starting point, so the string is
     * applied relative to the present bits.
     */
    public void setEnable(String s) {
        setEnable(Parser.mask("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", s, enable));
    }

    public int getEnable() {
        return enable;
    }

    public String getEnableString() {
        return Parser.mask2s("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable);
    }

    public String getName() {
        return name;
    }

    /**
     * Chainable links: the layer leads to its line and back to MP.
     */
    public Object getNextLink() {
        return line;
    }

    public Object getPrevLink() {
        return MP;
    }

    public Line getLine() {
        return line;
    }

    public void setScale(int mask) {
        scaleable = mask;
    }

    public final void setScale(String s) {
        setScale(Parser.mask("AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly", s, scaleable));
    }


    public int getScale() {
        return scaleable;
    }

    public void setXStart(double d) {
        xstart = d;
    }

    public double getXStart() {
        return xstart;
    }

    public void setXDelta(double d) {
        xdelta = d;
    }

    public double getXDelta() {
        return xdelta;
    }

    /**
     * Unlike setXStart and setXDelta, this goes through setAxis's precision check.
     */
    public void setXAxis(double x1, double delta) {
        setAxis(x1, delta, 'X');
    }

    public void setYStart(double d) {
        ystart = d;
    }

    public double getYStart() {
        return ystart;
    }

    public void setYDelta(double d) {
        ydelta = d;
    }

    public double getYDelta() {
        return ydelta;
    }

    public void setYAxis(double y1, double delta) {
        setAxis(y1, delta, 'Y');
    }

    public void setZStart(double d) {
        zstart = d;
    }

    public double getZStart() {
        return zstart;
    }

    public void setZDelta(double d) {
        zdelta = d;
    }

    public double getZDelta() {
        return zdelta;
    }

    public void setZAxis(double z1, double zd) {
        setAxis(z1, zd, 'Z');
    }

    /**
     * Falls back to start 0, delta 1 when MP is already in axis-index mode, or when delta is too
     * small to change start. Example: start 1e17, delta 1 gives start + delta == start in double
     * arithmetic, so index mode is switched on for MP and a popup and warning are shown.
     */
    private void setAxis(double start, double delta, char xyz) {
        boolean ok = true;
        if (MP.isAxisIndex()) {
            ok = false;
        } else if (delta != 0 && start != Double.MAX_VALUE) {
            // A delta of 0 and a start of Double.MAX_VALUE are exempt from this test.
            if ((start + delta) == start)
                ok = false;    // start + delta == start;
        }
        if (!ok) {
            if (!MP.isAxisIndex()) {
                // if axis index is on, then skip silently
                String msg = "WARNING: " + xyz + " Axis START / DELTA values combination is    \n" +
                        "beyond precision: \n" + "     START = " + start + " \n" + "     DELTA = " + delta + " \n" +
                        "Setting to INDEX mode: \n" + "     START = 0 \n" + "     DELTA = 1";
                MJPopup.createOk(MP.getPanel(), "Beyond Precision", 2, msg).display(0);
                Shell.warning(msg);
            }
            // Once index mode is set on MP, every later setAxis call on any layer sharing MP takes
            // this branch silently.
            start = 0;
            delta = 1;
            MP.setAxisIndex(true);
        }
        switch (xyz) {
            case 'X':
                xstart = start;
                xdelta = delta;
                break;
            case 'Y':
                ystart = start;
                ydelta = delta;
                break;
            case 'Z':
                zstart = start;
                zdelta = delta;
                break;
            default:
                Shell.warning("Invalid axis type: " + xyz);
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setTime(double d) {
        time = d;
    }

    public double getTime() {
        return time;
    }

    public void setRef(Object o) {
        ref = o;
    }

    public Object getRef() {
        return ref;
    }

    /**
     * Realtime clears enable bit 4; turning realtime off does not set that bit again.
     */
    public void setRealTime(boolean flag) {
        realtime = flag;
        if (flag) enable = enable & ~4;
    }

    public String getReadOut(Position pos) {
        return null;
    }

    /**
     * The base version fills only the time field of pos; subclasses can override it to fill more.
     */
    protected Position getPosition(int i, int j, Position pos) {
        pos.t = getTime(i, j);
        return pos;
    }

    @InternalUseOnly
    Position getPositionMPlot(int i, int j, Position pos) {  // used by mplot to avoid name clash
        return getPosition(i, j, pos);
    }

    /*
     *  refresh/drawing methods
     */

    public boolean getNeedRefresh() {
        return needRefresh || line.getNeedRefresh();
    }

    public void clearNeedRefresh() {
        needRefresh = false;
        line.clearNeedRefresh();
    }

    /**
     * needRefresh is raised only for a visible layer, and MP is reset only when isEnabled(-1)
     * holds, i.e. bit 1 and bit 4 are both set.
     */
    public void refresh() {
        if ((enable & 1) != 0) needRefresh = true;
        if (isEnabled(-1) && MP != null) MP.reset(-1);
    }

    public void refresh(int mode) {
        MP.refresh(mode);
    }


    public void process() {
        isBlank = false;
    }

    /**
     * Temporarily shrinks data.size to the count read, so process() sees only fresh elements, then
     * restores it. Example: a 1024-element buffer with n = 300 is processed as 300 and set back to
     * 1024.
     */
    public void process(int n) {
        int obsize = data.size;
        if (n < data.size) data.setSize(n);
        process();
        if (n != obsize) data.setSize(obsize);
    }

    public void findRange() {
        x1 = 0;
        x2 = 1;
        y1 = 0;
        y2 = 1;
        z1 = 0;
        z2 = 1;
        a1 = 0;
        a2 = 1;
    }


    public void findFullRange() {
        fx1 = x1;
        fx2 = x2;
        fy1 = y1;
        fy2 = y2;
        fz1 = z1;
        fz2 = z2;
    }


    /**
     * For a non-realtime file, the X extent comes from the file rather than the bounds. Example:
     * start 10, delta -2, size 6 give fx2 = 10 + 5 * -2 = 0, which is swapped so fx1 = 0 and fx2 =
     * 10.
     */
    public void findFullRange(PlotFile pf) {
        fx1 = x1;
        fx2 = x2;
        fy1 = y1;
        fy2 = y2;
        fz1 = z1;
        fz2 = z2;
        if (pf != null && !realtime) {
            fx1 = pf.getXStart();
            fx2 = fx1 + (pf.getSize() - 1) * pf.getXDelta();
            if (fx1 > fx2) {
                double f = fx1;
                fx1 = fx2;
                fx2 = f;
            }
        }
    }

    public boolean isTimeAlign() {
        return timeAlign;
    }

    public void setTimeAlign(boolean timeAlign) {
        this.timeAlign = timeAlign;
    }

    /**
     * Clearing isReset here is what ends getData's return of 1 after a reset.
     */
    public void draw(int mode) {
        clearNeedRefresh();
        isReset = false;
    }

    @InternalUseOnly
    public int drawDataSegment(Line line, double pagemin, double pagemax) {
        return -1;
    }

    public void configure() {
        new GMenu(MP, "Layer.cfg", configureList, 0, 0, this);
    }

    /**
     * Works in two steps: a LAYER.CFG selection opens a menu or prompt that sends its answer back
     * as another named message (e.g. SCALE, COLOR), which the later branches apply. It returns 1
     * when the message was handled and 0 for unknown names.
     */
    public int processMessage(Message msg) {
        String s = Convert.o2s(msg.data);
        if (msg.name.equals("LAYER.CFG")) {
            if (s.equals("RENAME")) {
                new GPrompt(MP, "Name", name, 0, this);
            } else if (s.equals("QUERY")) {
                new GQuery(MP, "Layer " + name, this, 0, this);
            } else if (s.equals("SYMBOL")) {
                new GMenu(MP, "Symbol",
                        "Aero,Arrow,Circle,Cross,Diamond,Dot,Plus,Square,Star,Triangle,UTri,DTri,RTri,LTri,A,B,C,D,Ascii-XYZ,None",
                        0, 0, this.line);
            } else if (s.equals("ENABLE")) {
                // The menu starts from the current enable mask; its reply arrives as an ENABLE
                // message handled below.
                new GMenu(MP, "Enable", "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable, 1024, this);
            } else if (s.equals("SCALE")) {
                new GMenu(MP, "Scale", "AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly",
                        scaleable, 1024, this);
            } else if (s.equals("SURFACE")) {
                new GMenu(MP, "Surface", "Fill,Mesh,Dot,Contour", stype, 1024, this);
            } else if (s.equals("COLORMAP")) {
                new GMenu(MP, "ColorMap", colorMapList, cmap, 0, this);
            } else if (s.equals("EFFECTS")) {
                new GMenu(MP, "Effects", effectsList, effects, 1024, this);
            } else if (s.equals("DELETE")) {
                MP.removeLayer(name);
            } else if (s.equals("LINE")) {
                line.configure();
            } else if (s.equals("FEATURE")) {
                getFeature().configure();
            } else if (s.equals("COLOR")) {
                // The prompt is at least 20 characters wide; the Colors prompt below also caps its
                // width at 500.
                s = MColor.toString(getColor());
                int len;
                if (s != null) {
                    len = Math.max(s.length(), 20);
                } else {
                    len = 20;
                }
                new GPrompt(MP, "Color", s, len, 0, this);
            } else if (s.equals("COLORS")) {
                s = getColorMap();
                int len;
                if (s != null) {
                    len = Math.min(s.length(), 500);
                    len = Math.max(len, 20);
                } else {
                    len = 20;
                }
                new GPrompt(MP, "Colors", s, len, 0, this);
            }
        } else if (msg.name.equals("COLORMAP")) {
            // CUSTOM opens a prompt holding the current map; any other choice passes msg.info to
            // setColorMap.
            if (msg.data.toString().equalsIgnoreCase("CUSTOM")) {
                new GPrompt(MP, "Colors", getColorMap(), 0, this);
            } else {
                setColorMap(msg.info);
            }
        } else if (msg.name.equals("EFFECTS")) {
            if (msg.data.toString().equals("REVERSECOLORS")) {
                reverseColorMap();
            } else if (msg.data.toString().equals("INVERTCOLORS")) {
                invertColorMap();
            }
        } else if (msg.name.equals("COLOR")) {
            setColor(s);
        } else if (msg.name.equals("COLORS")) {
            setColors(s);
        } else if (msg.name.equals("ENABLE")) {
            setEnable(msg.info);
        } else if (msg.name.equals("SCALE")) {
            setScale(msg.info);
        } else if (msg.name.equals("SURFACE")) {
            setSurface(msg.info);
        } else if (msg.name.equals("NAME")) {
            setName(s);
        } else if (msg.name.equals("RENAME")) {
            setName(s);
        } else if (msg.name.equals("NEWNAME")) {
            setName(s);
        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Bit 1 must be set. plotDir 0 accepts either direction, a positive plotDir needs bit 4 clear,
     * and a negative one needs bit 4 set. Example: enable 5 with plotDir -1 gives true.
     */
    public boolean isEnabled(int plotDir) {
        if ((enable & 1) == 0) return false;
        return (plotDir == 0) || ((plotDir > 0) ^ ((enable & 4) != 0));
    }

    public boolean isBlank() { return isBlank;
    }

    public boolean isVisible() {
        return ((enable & 1) != 0);
    }

	/*
     *  Set/get limits methods
	 */

    public final void setX1(double x1) { setXMin(x1);
    }

    public final void setX2(double x2) { setXMax(x2);
    }

    public final void setX(double x1, double x2) { setXBounds(x1, x2);
    }

    public final void setY1(double y1) { setYMin(y1);
    }

    public final void setY2(double y2) { setYMax(y2);
    }

    public final void setY(double y1, double y2) { setYBounds(y1, y2);
    }

    public final void setZ1(double z1) { setZMin(z1);
    }

    public final void setZ2(double z2) { setZMax(z2);
    }

    public final void setZ(double z1, double z2) { setZBounds(z1, z2);
    }

    public final double getX1() { return getXMin();
    }

    public final double getX2() { return getXMax();
    }

    public final double getY1() { return getYMin();
    }

    public final double getY2() { return getYMax();
    }

    public final double getZ1() { return getZMin();
    }

    public final double getZ2() { return getZMax();
    }

    /**
     * Moves the lower bound and keeps the width. Example: x1 2, x2 5 and setXMin(10) give bounds
     * 10..13.
     */
    public void setXMin(double x1) {
        setXBounds(x1, x1 + x2 - this.x1);
    }

    /**
     * A new maximum below x1 is not rejected; setXBounds swaps the two.
     */
    public void setXMax(double x2) {
        setXBounds(this.x1, x2);
    }

    public void setXBounds(double x1, double x2) {
        this.x1 = Math.min(x1, x2);
        this.x2 = Math.max(x1, x2);
        needRefresh = true;
    }

    public void setYMin(double y1) {
        setYBounds(y1, y1 + y2 - this.y1);
    }

    public void setYMax(double y2) {
        setYBounds(y1, y2);
    }

    public void setYBounds(double y1, double y2) {
        this.y1 = Math.min(y1, y2);
        this.y2 = Math.max(y1, y2);
        needRefresh = true;
    }

    /**
     * Marks the local Z minimum as chosen, which also clears its MP disable bit, before storing it
     * while keeping the width.
     */
    public void setZMin(double z1) {
        setUseLocalZMin(true);
        setZBounds(z1, z1 + z2 - this.z1);

    }

    public void setZMax(double z2) {
        setUseLocalZMax(true);
        setZBounds(z1, z2);
    }

    public void setZBounds(double z1, double z2) {
        this.z1 = Math.min(z1, z2);
        this.z2 = Math.max(z1, z2);
        needRefresh = true;
    }


    public double getXMin() {
        return x1;
    }

    public double getXMax() {
        return x2;
    }

    public double getYMin() {
        return y1;
    }

    public double getYMax() {
        return y2;
    }

    /**
     * Falls back to MP's value unless the local flag, its enable bit and a clear disable bit all
     * allow z1.
     */
    public double getZMin() {
        return getUseLocalZMin() ? z1 : MP.getZMin();
    }

    public double getZMax() {
        return getUseLocalZMax() ? z2 : MP.getZMax();
    }

    final boolean getUseLocalZMin() { return getUseLocalFlag(LOCAL_ZMIN);
    }

    final boolean getUseLocalZMax() { return getUseLocalFlag(LOCAL_ZMAX);
    }

    final void setUseLocalZMin(boolean by) { setUseLocalFlag(LOCAL_ZMIN, by);
    }

    final void setUseLocalZMax(boolean by) { setUseLocalFlag(LOCAL_ZMAX, by);
    }

    final void setUseMPlotZMin(boolean by) { setUseMPlotFlag(MPLOT_ZMIN, by);
    }

    final void setUseMPlotZMax(boolean by) { setUseMPlotFlag(MPLOT_ZMAX, by);
    }

    /**
     * Without MP the local value is the only source. Otherwise it needs the local bit, the enable
     * bit (by << 6) set by setEnableNonLocal, and the disable bit (by << 4) clear. Example for
     * LOCAL_ZMIN: bits 16 and 22 set and bit 20 clear.
     */
    private boolean getUseLocalFlag(int by) {
        if (MP == null) return true;
        int enbMPlotFlag = by << 6;            // convert from local (by) to mplot bitflag
        int disMPlotFlag = by << 4;
        return ((useLocal & enbMPlotFlag) != 0 && (useLocal & disMPlotFlag) == 0) && ((useLocal & by) != 0);
    }

    /**
     * Leaves the enable bit untouched, so a local value only takes effect once setEnableNonLocal
     * has turned that axis on.
     */
    private void setUseLocalFlag(int by, boolean yes) {
        useLocal &= ~(by | (by << 4));    // clear local and mplot disable
        if (yes) {
            useLocal |= by;        // enable local flag
        }
    }

    /**
     * what is the MP disable bit itself; e.g. setUseMPlotZMin(true) sets bit 20 and getZMin
     * returns MP's value until the next setZMin clears it.
     */
    private void setUseMPlotFlag(int what, boolean yes) {
        useLocal &= ~(what);    // clear mplot flag
        if (yes) {
            useLocal |= what;    // set mplot flag
        }
    }

    /**
     * Replaces all six enable bits at once; an axis passed false loses its enable bits, so its
     * getters use MP's values.
     */
    protected final void setEnableNonLocal(boolean X, boolean Y, boolean Z) {
        useLocal &= ~(MPLOT_X | MPLOT_Y | MPLOT_Z);
        if (X) useLocal |= MPLOT_X;
        if (Y) useLocal |= MPLOT_Y;
        if (Z) useLocal |= MPLOT_Z;
    }

    public double getTime(int i, int j) {
        return time;
    }

    public double getPosAtTime(double time) {
        return -1;
    }

    @Deprecated
    public double getYPosAtTime(double time) {
        return -1;
    }

    public double getNearestYValue(double x) throws ArithmeticException {
        if (xdelta == 0)
            throw new ArithmeticException();
        // Rounds to the nearest sample. Example: xstart 0, xdelta 0.5 and x 1.3 give (int)(2.6 +
        // 0.5) = 3; the index is then clamped to [0, ndata-1].
        int i = (int) ((x - xstart) / xdelta + 0.5);
        if (i < 0) i = 0;
        if (i >= ndata) i = ndata - 1;
        return getNearestYValue(i);
    }

    public double getNearestYValue(int i) {
        // To Do in inheriting subclasses.
        return 0;
    }

    /**
     * Built lazily on first use: type 0, disabled, named after the layer, e.g. "_LAYER_SPEC_".
     */
    public Feature getFeature() {
        if (feature != null) return feature;
        feature = new Feature(this);
        feature.setType(0);
        feature.setName("_LAYER_" + getName() + "_");
        feature.setEnable(0);
        return feature;
    }

    public void setSurface(int mask) {
        stype = mask;
        refresh();
    }

    public void setSurface(String s) {
        setSurface(Parser.mask("Fill,Mesh,Dot,Contour", s, stype));
    }

    public void setColor(String s) { line.setColor(s);
    }

    public void setColor(int i) { line.setColor(i);
    }

    public void setColor(Color c) { line.setColor(c);
    }

    public Color getColor() { return line.getColor();
    }

    public void setColors(String s) { setColorMap(s);
    }

    public void setColorMap(int i) { setColorMap(i, -1);
    }

    public void setColorMap(int i, int n) {
        if (i == -1)
            i = cmap;
        // Only built-in map indices 1 to 11 are accepted. -1 means the current map, which is
        // reloaded only if the index or the color count changed.
        if (i < 1 || i > 11)
            return;
        // setEffects, reverseColorMap and invertColorMap pass n = -1, which differs from ncolors
        // whenever a map with at least one entry is loaded, so the map is rebuilt with the new
        // effects.
        if (i == cmap && n == ncolors)
            return;
        cmap = i;
        setColorMap(MColor.getColorMap(i, n));
    }

    /**
     * Effects are applied to the incoming map before it is stored, so colors always holds the map
     * with effects applied.
     */
    public void setColorMap(Color colmap[]) {
        if (effects != 0)
            colmap = applyEffects(colmap, effects);
        colors = colmap;
        // Entry 0 is not counted; getColorMap likewise lists entries from index 1.
        ncolors = colors.length - 1;
        refresh();
    }

    public void setColorMap(String s) {
        if (s.length() == 0)
            return;
        setColorMap(MColor.getColorMap(s, -1));
    }

    /**
     * Returns "" when no map is loaded, otherwise the entries from index 1 joined by commas.
     */
    public String getColorMap() {
        if (colors == null) return "";
        StringBuilder buf = new StringBuilder();
        for (int i = 1; i < colors.length; i++) {    // use colors rather than ncolors
            if (i != 1) buf.append(',');
            String s = MColor.toString(colors[i]);
            buf.append(s);
        }
        return buf.toString();
    }

    public String getEffects() { return Parser.mask2s(effectsList, effects);
    }

    /**
     * Returns false and does nothing when the mask is unchanged; otherwise it rebuilds the current
     * built-in map so the new effects take hold.
     */
    public boolean setEffects(int when) {
        if (when == effects)
            return false;
        effects = when;
        setColorMap(cmap);    // the current map
        return true;
    }

    public boolean setEffects(String whenStr) {
        int when = Parser.mask(effectsList, whenStr, effects);
        return setEffects(when);
    }

    public boolean getEffect(int e) { return (effects & e) != 0;
    }

    /**
     * Inversion is applied before reversal when both bits are set.
     */
    private Color[] applyEffects(Color colMap[], int when) {
        if ((when & E_INVERT_COLORS) != 0)    // becomes negative
            colMap = MColor.invertColorsMap(colMap);
        if ((when & E_REVERSE_COLORS) != 0) // apply reverse colors
            colMap = MColor.reverseColorMap(colMap);
        return colMap;
    }

    /**
     * Toggles the reverse bit, so two calls restore the original order; it needs a map already
     * loaded.
     */
    public void reverseColorMap() {
        if (colors == null) {
            Shell.warning("No color map in use, therefore cannot reverse it for " + this);
            return;
        }
        effects = effects ^ E_REVERSE_COLORS;
        setColorMap(cmap);
    }

    /**
     * Passing false does not undo an earlier reversal.
     */
    public void setReverseColorMap(boolean on) { if (on) reverseColorMap();
    }

    public void invertColorMap() {
        if (colors == null) {
            Shell.warning("No color map in use, therefore cannot invert it for " + this);
            return;
        }

        effects = effects ^ E_INVERT_COLORS;
        setColorMap(cmap);
    }

    public void setInvertColorMap(boolean on) { if (on) invertColorMap();
    }

    /**
     * Maps modes 1, 2 and 3 to feature types 2, 8 and 10; any other value is passed to the feature
     * unchanged.
     */
    public void setHiMode(int m) {
        if (m == 1) m = 2;
        else if (m == 2) m = 8;
        else if (m == 3) m = 10;
        getFeature().setType(m);
    }

    public void setHiX(double x) {
        getFeature().setX(x);
    }

    public void setHiXD(double d) {
        getFeature().setDX(d);
    }

    public void setHiColor(String s) {
        getFeature().getLine().setColor(s);
    }

    public double getHiX() {
        return getFeature().getX();
    }

    public double getHiXD() {
        return getFeature().getDX();
    }

    /**
     * One-based element index at MP.rx1. Example: MP.rx1 10, xstart 0, xdelta 2 give (int)5 + 1 =
     * 6, clamped to [1, frame].
     */
    public int getx1i() {
        int i = (int) ((MP.rx1 - xstart) / xdelta);
        return Math.max(1, Math.min(frame, i + 1));    // [1,nframe]
    }


    public int getx2i() {
        int i = (int) ((MP.rx2 - xstart) / xdelta);
        return Math.max(1, Math.min(frame, i + 1));    // [1,nframe]
    }

    @Deprecated
    protected void prepDATAX(double x1, double x2, boolean erase, boolean sep) {
        if (MP.gc == null)
            return;
        int off = 0;
        int x1i = MP.getix(x1);
        int x2i = MP.getix(x2) + 1;
        if (erase) MP.gc.clearRect(x1i + 1, MP.iy1, x2i - x1i + off, MP.iy21);
        if (sep && (x2i > MP.ix1) && (x2i < (MP.ix2 - 1))) MP.gc.drawLine(x2i + 1, MP.iy1 + 3, x2i + 1, MP.iy2 - 4);
    }


    protected static float setScale(Data D, int expression) {
        return (float) getScaleFactor(D.spa, expression);
    }


    /**
     * Expressions 7 and 8 scale natural logs into 10*log10 and 20*log10. Example: spa 2 with
     * expression 8 gives 10/ln 10, which applied to ln(re^2 + im^2) equals 20*log10|z|.
     */
    static double getScaleFactor(int data_spa, int expression) {
        double scale = 1.0;

        if (expression == 7)
            scale = 10 / Math.log(10);
        if (expression == 8)
            scale = 20 / Math.log(10);
        // Halved for multi-element samples because data2fa takes the log of the squared magnitude,
        // and ln(|z|^2) = 2 ln|z|.
        if (data_spa != 1)
            scale /= 2;
        // The phase expression ignores the halving and converts radians to degrees.
        if (expression == 2)
            scale = (180 / Math.PI);
        return scale;
    }


    /**
     * Writes nin reduced values into buffer[offset .. offset+nin), growing the buffer to
     * (offset+nin) * spa floats when needed. Samples are converted in place at offset * spa, and
     * each output index is at or below its input index, so reduction never overwrites an unread
     * value. Expression 1 gives the magnitude, 2 the phase, 3 and 9 the first component, 4 and 10
     * the second, 11 the third (spa 3), and 7 and 8 the scaled log.
     */
    protected float[] data2fa(Data D, int nin, float buffer[], int offset, int expression) {
        int index = offset;
        int n = index + nin;
        int spa = D.spa;
        float scale = setScale(D, expression);
        // ffbuf already holds float data, so no conversion is done and the caller's buffer is
        // ignored.
        if (ffbuf != null) {
            buffer = ffbuf;
        } else {
            if (buffer == null || buffer.length < (n * spa)) {
                try {
                    buffer = new float[n * spa];
                } catch (OutOfMemoryError outOfMemoryError) {
                    throw new MidasException("Not enough memory to allocate a (float) buffer of size " + (n * spa * 4) +
                            " bytes. " + "Current free memory is " + Runtime.getRuntime().freeMemory() + " bytes.",
                            outOfMemoryError);
                }
            }
            // Samples are laid out interleaved, e.g. re at 2i and im at 2i+1 for spa 2.
            Convert.bb2ja(D.buf, 0, D.type, buffer, index * spa, (byte) 'F', nin * spa);
        }

        if (D.spa == 1) {
            switch (expression) {
                case 7:
                case 8:
                    while (index < n) {
                        buffer[index] = scale *
                                (float) Math.log(Math.max(1e-20, Math.abs((double) buffer[index])));
                        index++;
                    }
            }
        } else if (D.spa == 2) {
            // i2 walks the interleaved input two floats per sample while index walks the compacted
            // output.
            int i2 = index * 2;
            switch (expression) {
                case 1:
                    while (index < n) {
                        buffer[index] = (float) Math.sqrt(buffer[i2] * buffer[i2] + buffer[i2 + 1] * buffer[i2 + 1]);
                        index++;
                        i2 += 2;
                    }
                    break;
                case 2:
                    while (index < n) {
                        buffer[index] = scale * (float) Math.atan2(buffer[i2 + 1], buffer[i2]);
                        index++;
                        i2 += 2;
                    }
                    break;
                case 3:
                case 9:
                    while (index < n) {
                        buffer[index] = buffer[i2];
                        index++;
                        i2 += 2;
                    }
                    break;
                case 4:
                case 10:
                    // Advances to the second component before the loop.
                    i2++;
                    while (index < n) {
                        buffer[index] = buffer[i2];
                        index++;
                        i2 += 2;
                    }
                    break;
                case 7:
                case 8:
                    while (index < n) {
                        buffer[index] = scale * (float) Math.log(Math.max(1e-20, buffer[i2] * buffer[i2] + buffer[i2 + 1] *
                                buffer[i2 + 1]));
                        index++;
                        i2 += 2;
                    }
                    break;
            }
        } else if (D.spa == 3) {
            int i3 = index * 3;
            switch (expression) {
                case 1:
                    while (index < n) {
                        buffer[index] = (float) Math.sqrt(buffer[i3] * buffer[i3] + buffer[i3 + 1] * buffer[i3 + 1] +
                                buffer[i3 + 2] * buffer[i3 + 2]);
                        index++;
                        i3 += 3;
                    }
                    break;
                case 3:
                case 9:
                    while (index < n) {
                        buffer[index] = buffer[i3];
                        index++;
                        i3 += 3;
                    }
                    break;
                // Falls through to the next case, so i3 is advanced twice and picks the third
                // component.
                case 11:
                    i3++;
                case 4:
                case 10:
                    i3++;
                    while (index < n) {
                        buffer[index] = buffer[i3];
                        index++;
                        i3 += 3;
                    }
                    break;
            }
        }
        return buffer;
    }

    /**
     * Supports only SL and QB; a buffer that is null or too short is replaced by one of length
     * offset + nin.
     */
    protected int[] data2la(Data D, int nin, int buffer[], int offset) {
        int index = offset;
        int n = index + nin;

        if (D.getFormat().equals("SL")) {
            if (buffer == null || buffer.length < n) buffer = new int[n];
            Convert.bb2ja(D.buf, 0, D.type, buffer, index, (byte) 'L', nin);
        } else if (D.getFormat().equals("QB")) {
            if (buffer == null || buffer.length < n) buffer = new int[n];
            // Swaps D.buf in place when its byte order differs from the shell's, so the source
            // buffer is changed by this call.
            if (!Convert.sameEndian(D.rep, Shell.rep)) Convert.swap4(D.buf, 0, nin);
            Convert.bb2ja(D.buf, 0, (byte) 'L', buffer, index, (byte) 'L', nin);
        } else {
            // Other formats only produce a warning, and the buffer is returned unchanged, which
            // may be null.
            Shell.getSharedMidasContext().warning(
                    "Layer.data2la: data format " + D.getFormat() + " NOT supported for this conversion.");
        }
        return buffer;
    }

    public int getXUnits() {
        return xunits;
    }

    public int getYUnits() {
        return yunits;
    }

    public int getZUnits() {
        return zunits;
    }

    public String getXUnitsName() {
        return DataFile.getUnitsVarName(getXUnits());
    }

    public String getYUnitsName() {
        return DataFile.getUnitsVarName(getYUnits());
    }

    public String getZUnitsName() {
        return DataFile.getUnitsVarName(getZUnits());
    }

    public void setXUnits(String U) { setXUnits(DataFile.getUnitsID(U));
    }

    public void setYUnits(String U) { setYUnits(DataFile.getUnitsID(U));
    }

    public void setZUnits(String U) { setZUnits(DataFile.getUnitsID(U));
    }

    public void setXUnits(int U) {
        xunits = U;
    }

    public void setYUnits(int U) {
        yunits = U;
    }

    public void setZUnits(int U) {
        zunits = U;
    }

    /**
     * Returns null when the line is not drawing symbols.
     */
    public Symbol getSymbol() {
        if (getLine().isSymbolOn())
            return getLine().getSymbol();
        return null;
    }


    /**
     * Drops the package prefix for classes in this package, e.g. "Layer1D: SPEC".
     */
    public String toString() {
        String className = this.getClass().getName();
        String prefix = "nxm.sys.libg.";
        if (className.startsWith(prefix)) {
            className = className.substring(prefix.length());
        }
        return className + ": " + this.getName();
    }

    public void processMouseMessage(Message m, int b) { }

    public boolean isViewSupported(int view) { return true;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String string) {
        comment = string;
    }

    /**
     * Clears the flag before findRange, so a subclass's findRange may set it again.
     */
    void rescale() {
        setNeedsRescale(false);
        findRange();
    }

    public boolean getNeedsRescale() {
        return needsRescale;
    }

    protected void setNeedsRescale(boolean rescale) {
        needsRescale = rescale;
    }

    public GLegend.Entry getLegendEntry() {
        return legendEntry;
    }

    public GLegend.Entry[] getLegendSubEntries() {
        return null;
    }

    /**
     * MP.scale picks the mode. ExpandOnly only widens a1..a2. NoAverage resets to the new range
     * every MP.scaleAvg records and widens in between. Otherwise the range is blended: scaleAvg 4,
     * old 0..10 and new 2..14 give a1 = 0.75*0 + 0.25*2 = 0.5 and a2 = 0.75*10 + 0.25*14 = 11.
     */
    protected void autoScale4FindRange(double a1, double a2) {
        if ((MP.scale & 0x80) != 0) {            // ExpandOnly
            if (a2 > this.a2) this.a2 = a2;
            if (a1 < this.a1) this.a1 = a1;
        } else if ((MP.scale & 0x40) != 0 && MP.scaleAvg > 0) {     // NoAverage
            //  the min and max of the last n (MPlot.scaleAvg) records are used for a1 and a2
            if (--nthAutoScaleFrame <= 0) {
                // The first call sees the counter at -1, decrements it to -2 and takes the new
                // range. Example with scaleAvg 3: records 1 and 4 reset the range, and records 2
                // and 3 widen it.
                this.a1 = a1;
                this.a2 = a2;
                nthAutoScaleFrame = MP.scaleAvg;
            } else {
                if (a2 > this.a2) this.a2 = a2;
                if (a1 < this.a1) this.a1 = a1;
            }
        } else if (MP.scaleAvg > 0) {
            // default method of data averaging
            // NOTE:   value of 0 means dont auto scale so here if == 0 then nothing happens to a1 (and a2).
            double avg = (1.0 / MP.scaleAvg);
            // Equal bounds mean no range has been taken yet, e.g. both 0 after findRange's
            // defaults would be blended away too slowly.
            if (this.a1 == this.a2) {
                avg = 1;        // use the new range directly the first time
            }
            this.a1 = this.a1 * (1 - avg) + a1 * avg;
            this.a2 = this.a2 * (1 - avg) + a2 * avg;
        }
    }

    /*
     *  Refresh rate management methods
     */

    @InternalUseOnly
    public int getDebugMask() {
        return debugMask;
    }

    @InternalUseOnly
    public void setDebugMask(int debugMask) {
        this.debugMask = debugMask;
    }

    /**
     * Get the desired refresh rate for this Layer; the rate is in frames (of data) per second and not on absolute
     * screen refresh rate.
     *
     * @return the refresh rate
     */
    public int getRefreshRate() { return refreshRate;
    }

    /**
     * Set the desired refresh rate for this Layer; the rate is in frames (of data) per second and not on absolute
     * screen refresh rate.
     *
     * <p>The following values have special meaning:<ul>
     * <li> 0 = the default, allows unthrottled frame rate; also resets the smoothed input data rate.</li>
     * <li> -1 = auto mode; the refresh rate is set to a default of 30.</li>
     * <li> -2 = the skip statistics are still calculated, but no elements are skipped.</li>
     * </ul>
     * A positive value is used to throttle an incoming stream based on the smoothed input rate such that the plot
     * does not lag behind the incoming data.
     *
     * @param rate the refresh rate in frames/sec.
     * @throws IllegalArgumentException if the desired refresh rate is &lt; -2.
     */
    public void setRefreshRate(int rate) {
        if (rate < RR_DISABLED_BUT_CALC_STATS) {
            throw new IllegalArgumentException("Invalid refresh rate! " + rate);
        }
        if (rate == -1) {
            rate = DEF_RR_AUTO_REFRESH_RATE;
        } else if (rate == 0) {
            // Disabling also clears the smoothed input rate, so a later positive rate starts its
            // average from zero; mode -2 keeps the accumulated rate.
            rrInDataRate = 0;
        }
        this.refreshRate = rate;
        if (debugMask != 0)
            System.out.println("setRefreshRate() refreshRate=" + this.refreshRate + " " + this);
    }

    /**
     * Get the smoothing factor for the averaged incoming input read rate. See @setRefreshSmoothingFactor().
     *
     * @return the smoothing factor
     */
    @InternalUseOnly
    public float getRefreshSmoothingFactor() {
        return rrSmoothingFactor;
    }

    /**
     * The smoothing factor for the averaged incoming input read rate.  See @setRefreshRate().
     * <p>The value must be in the range of (0 < x <= 1).
     * The smoothed incoming data rate is computed as:
     *  <pre>      smoothedInRate = (1 - rrSmoothingFactor) * smoothedInRate + rrSmoothingFactor * tmpRate
     * </pre>
     * tmpRate is the screens avail during the elapsed period, divided by that elapsed time.  A low value
     * results in a slowly changing smoothed value.  A value of {@code 1.0}
     * sets the smoothed rate to the current value immediately.
     *
     * @param smoothingF the desired smoothing factor {@code (0 < x <= 1)}
     * @throws  IllegalArgumentException if smoothingF is outside the range of (0 < smoothingF <= 1).
     */
    @InternalUseOnly
    public void setRefreshSmoothingFactor(float smoothingF) {
        if (smoothingF > 1 || smoothingF <= 0) {
            throw new IllegalArgumentException("Invalid refresh rate smoothing factor; must be in range of (0 - 1]! "
                    + smoothingF);
        }
        this.rrSmoothingFactor = smoothingF;
        if (debugMask != 0)
            System.out.println("setRefreshSmoothingFactor() smoothingFactor=" + this.rrSmoothingFactor + " " + this);
    }

    /**
     * Get the max multiplier for the number of elements to skip while frame dropping.
     *
     * @return the max skip multiplier
     */
    @InternalUseOnly
    public int getMaxSkipMultiplier() {
        return rrMaxSkipMultiplier;
    }

    /**
     * The max multiplier for elements to skip after a read.  This is multiplied by the number of elements
     * available to determine the max number of elements that can be skipped during a call.  Defaults to 10.
     *
     * @param maxSkipMultiplier minimum value is 1
     */
    @InternalUseOnly
    public void setMaxSkipMultiplier(int maxSkipMultiplier) {
        if (maxSkipMultiplier < 1) {
            throw new IllegalArgumentException("Invalid (refresh rate) max (avail elements) skip multiplier; must be >= 1! "
                    + maxSkipMultiplier);
        }
        this.rrMaxSkipMultiplier = maxSkipMultiplier;
    }

    /**
     * Get the smoothed incoming data rate for this Layer.
     *
     * @return the smoothed incoming data rate
     */
    @InternalUseOnly
    public float getInputDataRate() {
        return rrInDataRate;
    }

    /**
     * Get the number of elements that represent a full screen of data. This is used when skipping or
     * dropping incoming elements.
     *
     * @return the number of elements per full screen
     */
    @InternalUseOnly
    public int getElementsPerScreen() {
        // A size below 1 is raised to 1, so the divisions in getElementsToSkipAfterRead never
        // divide by zero.
        int size = getSize();
        if (size < 1)
            size = 1;
        // For typeClass 1 a screen spans frame * size elements. Example: frame 4 and size 256 give
        // 1024.
        if (typeClass == 1) {
            int frame = getFrame();
            if (frame > 0)
                return frame * size;
        }
        return size;
    }

    /**
     * Find the number of elements, if any, that should be skipped after reading from the avail records given the
     * current desired refresh rate and the smoothed incoming input rate.
     * <p> This method gets called before each file read. </p>
     *
     * @param rnNumAvail the num avail to be read before the read occurs
     * @return the maximum number of items to skip for this layer given the desired refresh rate
     */
    @InternalUseOnly
    protected int getElementsToSkipAfterRead(int rnNumAvail) {
        int maxNumToSkip = 0;

        // Statistics run only for a positive rate or for mode -2, and only when the avail count is
        // non-negative; otherwise nothing is skipped.
        if (rnNumAvail >= 0 && (refreshRate > 0 || refreshRate == RR_DISABLED_BUT_CALC_STATS)) {

            final double time = Time.current();
            final double elapsedTime = (time - rrLastUpdateTime);
            // Recalculates at most once every 0.01 seconds; calls in between return 0. On the
            // first call rrLastUpdateTime is 0, so the elapsed time is the whole clock value.
            if (elapsedTime > 0.01) {    // minimum time between recalculations

                // All counts below are measured in screens of data rather than elements.
                int elementsPerScreen = getElementsPerScreen();
                float numFramesAvail = (float) rnNumAvail / elementsPerScreen;
                float numFramesRead = ((float) rrElemsReadSinceLastUpdate / elementsPerScreen);

                // calc number of new frames; number avail minus what remains of the last frames avail
                float newFrames = numFramesAvail - (rrLastNumFramesAvail - numFramesRead);
                // New screens are those now available minus what remained of the previous count
                // after reading. Example: 3 screens last time, 1 read since, 5 now give 5 - 2 = 3
                // new. Only new data moves the baseline time, so while none arrives the elapsed
                // time grows and the rate computed from the last count falls.
                if (newFrames > 0) {
                    if ((debugMask & 1) != 0) {
                        System.out.println("new data avail, elapsedTime=" + elapsedTime + " newFrames=" + newFrames +
                                " framesAvail=" + numFramesAvail + " lastNumFramesAvail=" + rrLastNumScreenAvail);
                    }
                    rrLastUpdateTime = time;
                    rrElemsReadSinceLastUpdate = 0;
                    rrLastNumScreenAvail = newFrames;
                    rrLastNumFramesAvail = numFramesAvail;
                } else {
                    if  ((debugMask & 2) != 0)
                        System.out.println("   no new data, elapsedTime=" + elapsedTime + " newFrames=" + newFrames +
                                " framesAvail=" + numFramesAvail + " lastNumFramesAvail=" + rrLastNumScreenAvail +
                                " elementsReadSinceUpdate=" + rrElemsReadSinceLastUpdate);
                }

                // calc smoothed incoming data rate
                final float tmpRate = rrLastNumScreenAvail / (float) elapsedTime;
                // Exponential smoothing. Example: factor 0.1, previous rate 40 and current 60 give
                // 0.9 * 40 + 0.1 * 60 = 42 screens per second.
                rrInDataRate = rrInDataRate * (1 - rrSmoothingFactor) + tmpRate * rrSmoothingFactor;
                if ((debugMask & 4) != 0)
                    System.out.println("inDataRate=" + (int) rrInDataRate + " tmpDateRate=" + tmpRate +
                                       " elapsedTime=" + elapsedTime + " lastNumFramesAvail=" + rrLastNumScreenAvail +
                                       " framesAvail=" + numFramesAvail +  " newFrames="+newFrames +
                                       " elementsAvail=" +rnNumAvail );

                if (numFramesAvail > 0 && refreshRate > 0) {
                    // number of screens the input rate is ahead of the refresh rate
                    final int screensToDrop = (int)(rrInDataRate - refreshRate) ;

                    // Whole screens beyond the desired rate are dropped. Example: rate 42 and
                    // refreshRate 30 give 12 screens; with 1024 elements per screen, 2048
                    // available and a multiplier of 10, the skip is min(12288, 20480) = 12288
                    // elements.
                    if (screensToDrop > 0) {
                        int  maxDrop = screensToDrop * elementsPerScreen;
                        int calcMaxNumToSkip = maxNumToSkip = maxDrop;

                        // limit the skip to a multiple of the elements avail
                        maxNumToSkip = Math.min(maxNumToSkip, rnNumAvail * rrMaxSkipMultiplier);

                        if ((debugMask & 8) != 0 ||
                                ((debugMask & 16) != 0 && maxNumToSkip < calcMaxNumToSkip )) {
                            System.out.println("skipping " + maxNumToSkip+ " vs " + calcMaxNumToSkip  +
                                               " elements. inDataRate=" + (int) rrInDataRate +
                                               " screensToDrop=" + screensToDrop + " elemsAvail=" + rnNumAvail);
                        }
                    }
                }
            }
        }
        return maxNumToSkip;
    }

}
