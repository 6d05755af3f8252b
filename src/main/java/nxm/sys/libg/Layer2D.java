/*
 * Draws a two-dimensional data file as a color raster, contour lines or a projected 3-D mesh,
 * chosen by the surface-type bits. Each block of records passes through process(n), which converts
 * it to floats in fbuf (or packed ints in imageBuf for direct color). adjustIndex then advances
 * the write offset around a ring of frame*size elements, counting wraps in pass. draw() turns
 * newly arrived values into 1-based color indices in the byte ring buf and narrows the visible
 * column and row range. It then hands off to drawRaster, drawContour and drawPoly; the raster path
 * copies, transposes or max-compresses chunks of up to lpi rows into the buffer behind an MImage.
 * getData draws each processed block before the next read, because fbuf holds only the latest
 * block.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TimeLine;
import nxm.sys.prim.plot;

public class Layer2D extends Layer {

    /**
     * Names in 1-based order that matches the CMP_ constants; setCompression and getCompression
     * convert through Parser, so "Max", at position 2, is CMP_MAX.
     */
    public final String compressionList = "None,Max,Min,Avg,Mean,SWMax";
    public final int CMP_NONE = 1;
    public final int CMP_MAX = 2;
    public final int CMP_MIN = 3;
    public final int CMP_AVG = 4;
    public final int CMP_MEAN = 5;
    public final int CMP_SWMAX = 6;

    /**
     * Used when /LPS is not positive, and as the /LPB default for paged files.
     */
    private static final int DEFAULT_LPS = 128;

    protected MImage mimage;
    /**
     * One color index per data element, frame*size long, filled as a ring of rows;
     * loadRasterBuffer only writes values 1..ncolors, so colors[0] is never reached from it.
     */
    protected byte[] buf;
    /**
     * frame*lpi staging pixels that back the MImage; each raster chunk of up to lpi rows is
     * copied, transposed or compressed into it before newPixels.
     */
    private byte[] bufv;
    /**
     * Per-column maximum carried from one chunk to the next while a y-compression group spans more
     * rows than one chunk (jcmp > lpi).
     */
    private byte[] cmpbuf;
    /**
     * Rows still owed to the current cross-chunk y-compression group; zero means the next group
     * begins fresh.
     */
    private int cmpLeft;
    private Contour contour;
    private double[] dbuf;
    private Pix pa, pb;
    /**
     * lpb is the number of rows asked for per data read; lpi is the row height of one image chunk
     * and so the row stride of bufv when transposed.
     */
    private int lpb, lpi;
    /**
     * index is the ring offset (in elements) where the next block lands, index1 the offset up to
     * which buf has been filled, mindex the ring length frame*size, pass the wrap count, and
     * indexAdjust the element count of the last block, added by adjustIndex.
     */
    private int index, pass, index1, mindex, indexAdjust;
    private int compression;
    private boolean useRaster, useContour, usePoly;
    private boolean xvy, xIsTime;
    /**
     * jx1..jx2 and jy1..jy2 are the visible column and row ranges (end exclusive); ixn/iyn is the
     * pixel line of the current write row for the realtime marker.
     */
    private int jx1, jx2, jy1, jy2, ixn, iyn;
    /**
     * Color index offset and colors per z unit: index = (int)((z - scl0) * scl1) + 1, clipped to
     * 1..ncolors.
     */
    protected float scl0, scl1;
    /**
     * Color map to restore when the plot leaves mode 2, which switches this layer to map 4.
     */
    private int dcmap = 2;
    private boolean reScale = false;
    protected float[] fbuf;
    //* direct color
    protected boolean directColor = false;
    private int[] imageBuf;
    private int[] imageBufv;
    private int[] cmpbufv;
    private int alpha = -1;
    private boolean scaleZ = false;
    /**
     * z range and compression used by the last draw; a difference forces buf to be rebuilt.
     */
    private double lrz1, lrz2;
    private int lcmp;
    private boolean yCompressionWarn = true;
    private int compressByteWarn = 0;
    private int compressIntWarn = 0;

    // save for timeLine boundaries
    public TimeLine timeLineSave = null;
    /**
     * Record position, (index + mindex*pass)/ape, at which the current time line began;
     * getPosAtTime adds it to file indices.
     */
    public double indexSave = 0;

    /**
     * False after process stores a block, true again once draw has rendered it.
     */
    private boolean awaiting_data = true;
    /**
     * When set, getData renders a processed block before fetching the next one.
     */
    private boolean force_proc_order = true;

    /**
     * Starts with an empty ring (no data, no wraps) and a z axis.
     */
    public Layer2D() {
        super("2D");
        setEnableNonLocal(false, false, true);
        indexAdjust = 0;
        pass = 0;
        index1 = 0;
        index = 0;
        ndata = 0;
        defmode = 2;
        zaxis = true;
    }

    @Deprecated
    public Layer2D(int cmap, int ncolors) {
        // Sets the color map directly instead of through setFile options.
        this();
        this.cmap = cmap;
        this.ncolors = ncolors;
        colors = MColor.getColorMap(cmap, ncolors);
    }

    @Override
    protected void init(plot mp, String name, int type, Layer srcLayer) {
        // Plot types 3, 4 and 5 map to surface bits 8, 2 and 4, which setUse reads as contour,
        // line mesh and lego.
        super.init(mp, name, type, srcLayer);

        switch (mp.getPlotTypeID()) {
            case 3: setSurface(8); break;
            case 4: setSurface(2); break;
            case 5: setSurface(4); break;
            default: break;
        }
        if (srcLayer instanceof Layer2D) {
            Layer2D src = (Layer2D)srcLayer;
            // Keeps the source's current row, capped at the last row of this ring, converted to
            // this frame width.
            index = frame * Math.min(size - 1, src.index / src.frame);
            pass = src.pass;
            if (src.mimage != null) {
                if (buf == null) getBuffer();
                if (mimage == null) getImage();
                double ratio = (double)src.frame / frame;
                // Resamples the whole source ring by flat index; because ratio = src.frame/frame,
                // each row maps to the same source row and only columns are scaled, e.g. src.frame
                // 200, frame 100, i = 3*100+10 gives j = 620 = 3*200+20.
                for (int i=0,m=src.mindex-1; i<mindex; i++) {
                    int j = Math.min(m, (int)(0.5 + i*ratio));
                    buf[i] = src.buf[j];
                }
            }
            index1 = index;
        }
    }

    @Override
    public int getDefaultComplexMode() { return 1; }

    @Override
    public int getDefaultView() {
        if (pf == null) return super.getDefaultView();
        return pf.getYUnits() == 1 ? 2 : super.getDefaultView();
    }

    @Override
    public boolean setFile(PlotFile pf_, Table out, Args opts) {
        setFile(pf_);
        if (typeClass != 2) return false;

        if (opts.find("/FORCEORDER")) {
            force_proc_order = opts.getState("/FORCEORDER", force_proc_order);
        }

        int defcmap = 2;
        ncolors = opts.getL("NC", 32);
        cmap = defcmap;
        // x units code 61 changes the default map to index 5, which draw scales symmetrically
        // about zero.
        if (pf_.getXUnits() == 61) cmap = 5;
        cmap = opts.getSelectionIndex("CMAP", "GrayScale,Ramp,XRamp,"
            + "Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist", cmap);
        // The /CMAP switch, if given, overrides the CMAP argument.
        cmap = opts.getSelectionIndex("/CMAP", "GrayScale,Ramp,XRamp,"
            + "Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist", cmap);
        // An explicit /COLORS list takes precedence over the named map.
        if (opts.isPresent("/COLORS")) {
            colors = MColor.getColorMap(opts.getS("/COLORS"), ncolors);
        } else {
            colors = MColor.getColorMap(cmap, ncolors);
        }
        // With /SCALEZ=LAYER, draw may use this layer's own z1/z2 rather than the plot's z range.
        if (opts.getS("/SCALEZ", "PLOT").equals("LAYER")) {
            scaleZ = true;
        } else {
            scaleZ = false;
        }

        setXAxis(pf_.getXStart(), pf_.getXDelta());
        setYAxis(pf_.getYStart(), pf_.getYDelta());
        setFrame(pf_.getXFrame());

        double size_ = pf_.getSize();
        if (pf_ instanceof DataFile) {
            DataFile df = (DataFile)pf_;
            // When flag value 4 is set, the row count comes from the output byte count divided by
            // bytes per element instead of getSize.
            if ((df.flags & 4) != 0) {
                size_ = df.getOutByte(0) / df.dbpe;
            }
        }
        // Caps the row count at ten million so the casts and buffer sizes below stay bounded.
        int nsize = (int)Math.min(size_, 1E07);	// guard against bog

        // Default rows on screen: at least 8, or MP.iy21 if larger. Realtime always uses that. A
        // file under 1M elements is loaded whole: for example, 500 rows of 1024 is 512000
        // elements, so lps = 500 and nothing is paged.
        int mps = Math.max(8, MP.iy21);
        int lpsDefault = Math.min(nsize, mps);
        if (realtime) {
            lpsDefault = mps;
        } else if ((long)nsize * frame < 1024*1024) {
            lpsDefault = nsize;
        }
        int lps = opts.getL("/LPS", lpsDefault);
        if (lps <= 0) lps = DEFAULT_LPS;
        // For example, 100000 rows with MP.iy21 = 400 gives lps 400 < nsize, so the file is paged;
        // lpi = lpb = 16 and lps is then replaced by /LPB, 128 by default.
        isPaged = !realtime && lps < nsize;
        lpi = lpb = opts.getL("/LPB", Math.min(16, lps));
        if (isPaged) lps = opts.getL("/LPB", DEFAULT_LPS);
        // Non-realtime files read a whole screen of lps rows per block; realtime keeps the smaller
        // lpb.
        if (!realtime) lpb = lps;
        setSize(lps);

        setData(pf_.getDataBuffer(lpb));
        compression = CMP_MAX;

        xIsTime = (pf_.getXUnits() == 1);
        // Ring length in elements; adjustIndex wraps index against it.
        mindex = frame * this.size;

        update();
        return true;
    }

    @Deprecated
    public boolean isUseLocalZMin() { return getUseLocalZMin(); }
    @Deprecated
    public boolean isUseLocalZMax() { return getUseLocalZMax(); }
    @Deprecated
    public void useLocalZMin(boolean b) { setUseLocalZMin(b); }
    @Deprecated
    public void useLocalZMax(boolean b) { setUseLocalZMax(b); }
    @Deprecated
    public void useLocalZMin() { setUseLocalZMin(true); }
    @Deprecated
    public void useLocalZMax() { setUseLocalZMax(true); }

    @Override
    public void update() {
        setUse();
        if (MP.xvy != xvy && mimage != null && ndata > 0) {
            getImage();
        }
        if (useRaster && mimage == null && ndata > 0) {
            getImage();
        }
        int mode = MP.mode;
        // Map 1 is never swapped.
        if (mode != 0 && mode != MP.modeLast && cmap != 1) {
            if (mode == 2) {
                // Saves the current map so leaving mode 2 can restore it.
                dcmap = cmap; setColorMap(4); 	// wheel
            } else if (MP.modeLast == 2) {
                setColorMap(dcmap);
            }
        }
        if (ndata > 0 && !realtime) {
            pass = index1 = index = 0;
            process();
        }
    }

    @Override
    public void setSurface(int stype) {
        super.setSurface(stype);
        setUse();
    }

    @Override
    public void setColorMap(Color[] map) {
        super.setColorMap(map);
        if (mimage != null) {
            getImage(); mimage.setColors(map);
        }
        reScale = true;
    }

    @Override
    public boolean clear() {
        clearIndexValues();
        buf = null;
        imageBuf = null;
        mimage = null;
        return true;
    }

    private void clearIndexValues() {
        indexAdjust = 0;
        pass = 0;
        index1 = 0;
        index = 0;
        ndata = 0;
        cmpLeft = 0;
    }

    @Override
    public boolean reset() {
        // Indices are cleared only when this call actually moved the layer from not reset to
        // reset, so repeated resets keep the position.
        boolean wasntReset = !this.isReset;
        boolean reset = super.reset();
        if (reset && wasntReset) {
            clearIndexValues();
        }
        yCompressionWarn = true;
        cmpLeft = 0;
        return reset;
    }

    @Override
    public void process() {
        indexAdjust = 0;
        ndata = 0;
        if (data == null) return;
        process(data.size); // always process full buffer
    }

    @Override
    public void process(int n) {
        indexAdjust = 0;
        ndata = 0;
        if (data == null) return;

        ndata = indexAdjust = n * data.ape;

        if (ndata <= 0) return;

        if (directColor) {
            imageBuf = data2la(data, ndata, imageBuf, 0);
            if (alpha >= 0) MColor.applyAlpha(imageBuf, alpha);
        } else {
            fbuf = data2fa(data, ndata, fbuf, 0, MP.mode);
        }
        // remember the position at which a new time line starts
        if (pf instanceof DataFile) {
            DataFile df = (DataFile)pf;
            if (timeLineSave != df.timeLine) {
                timeLineSave = df.timeLine;
                // Absolute record count where the new time line starts, e.g. index 2048, mindex
                // 8192, pass 1, ape 1024 gives (2048+8192)/1024 = 10.
                indexSave = (double)(index + mindex * pass) / df.ape;
            }
        }
        // Must follow the conversion: it moves index past the block just stored and sizes the next
        // read.
        adjustIndex();

        awaiting_data = false;
    }

    @Override
    public int getData(int mode) {
        if (force_proc_order && !awaiting_data) {
            if (MP.isPanelVisible() && isVisible()) {
                MP.refresh(1);
            } else {
                draw(1);
            }
        }
        return super.getData(mode);
    }

    @Override
    public void findRange() {
        boolean useLMin = !(getUseLocalZMin());
        boolean useLMax = !(getUseLocalZMax());
        x1 = xstart - xdelta/2;
        x2 = x1 + frame * xdelta;
        // Negative deltas produce reversed bounds; the swap keeps x1 <= x2.
        if (x1 > x2) { double t = x1; x1 = x2; x2 = t; }

        y1 = ystart - ydelta/2;
        y2 = y1 + size * ydelta;
        if (y1 > y2) { double t = y1; y1 = y2; y2 = t; }

        if (MP.mode == 2) {
            a1 = -180; a2 = 180;
            if (useLMin) z1 = a1;
            if (useLMax) z2 = a2;
            return;
        }
        if (!directColor && fbuf != null) {
            if (useLMin) {
                z1 = fbuf[0];
                for (int i=1; i<ndata; i++) if (fbuf[i] < z1) z1 = fbuf[i];
            }
            if (useLMax) {
                z2 = fbuf[0];
                for (int i=1; i<ndata; i++) if (fbuf[i] > z2) z2 = fbuf[i];
            }
            autoScale4FindRange(z1, z2);
            return;
        }
        if (useLMin) z1 = 0;
        if (useLMax) z2 = 1;
    }

    @Override
    public void findFullRange() {
        findFullRange(pf);
    }

    @Override
    public void findFullRange(PlotFile pf_) {
        fx1 = x1; fx2 = x2;
        fy1 = y1; fy2 = y2;
        fz1 = z1; fz2 = z2;

        if (pf_ != null && !realtime) {
            fy1 = pf_.getYStart();
            double size_ = pf_.getSize();
            if (pf_ instanceof DataFile) {
                DataFile df = (DataFile)pf_;
                if ((df.flags & 4) != 0) {
                    size_ = df.getOutByte(0) / df.dbpe;
                }
            }
            fy2 = fy1 + (size_ - 1) * pf_.getYDelta();
            if (fy1 > fy2) { double t = fy1; fy1 = fy2; fy2 = t; }
        }
    }

    public void setCompression(String s) {
        // Looks up the name's 1-based position in compressionList and redraws.
        compression = Parser.find(compressionList, s, compression, 0, 1);
        refresh();
    }
    public String getCompression() { return Parser.get(compressionList, compression); }

    private void setUse() {
        // Bit 1 selects raster, bit 8 contour, bits 2 or 4 the projected mesh; any non-2D plot
        // forces the mesh, and the mesh turns raster off.
        useRaster = (stype & 1) != 0;
        useContour = (stype & 8) != 0;
        usePoly = ((stype & 6) != 0) || !MP.is2D;
        if (usePoly) useRaster = false;
    }

    private boolean recomputeBounds() {
        // Narrows jx/jy to the columns and rows inside the plot window, with +0.49 and +1.51
        // rounding; e.g. xstart 0, xdelta 1, rx1 10.2, rx2 20.7 give jx1 10 and jx2 22. Returns
        // true when the data lies wholly outside the window in x or y.
        boolean rc1 = false, rc2 = false;
        if (MP.is2D) {
            if (xdelta > 0) {
                rc1 = (xstart > MP.rx2) || (xstart+frame*xdelta < MP.rx1);
                jx1 = Math.max(jx1, (int)((MP.rx1 - xstart) / xdelta + 0.49));
                jx2 = Math.min(jx2, (int)((MP.rx2 - xstart) / xdelta + 1.51));
            } else {
                rc1 = (xstart < MP.rx1) || (xstart+frame*xdelta > MP.rx2);
                jx1 = Math.max(jx1, (int)((MP.rx2 - xstart) / xdelta + 0.49));
                jx2 = Math.min(jx2, (int)((MP.rx1 - xstart) / xdelta + 1.51));
            }
            if (ydelta > 0) {
                rc2 = (ystart > MP.ry2) || (ystart+size*ydelta < MP.ry1);
                jy1 = Math.max(jy1, (int)((MP.ry1 - ystart) / ydelta + 0.49));
                jy2 = Math.min(jy2, (int)((MP.ry2 - ystart) / ydelta + 1.51));
            } else {
                rc2 = (ystart < MP.ry1) || (ystart+size*ydelta > MP.ry2);
                jy1 = Math.max(jy1, (int)((MP.ry2 - ystart) / ydelta + 0.49));
                jy2 = Math.min(jy2, (int)((MP.ry1 - ystart) / ydelta + 1.51));
            }
            // A gap of fewer than 4 columns at either edge is widened to the full frame.
            if (jx1 < 4) jx1 = 0;
            if (frame - jx2 < 4) jx2 = frame;
        }
        if (MP.is2D) {
            if (MP.xvy) {
                // index/frame is the current write row; its edge is converted to a pixel for the
                // realtime marker line.
                ixn = (int)(MP.myy * (ystart+(index/frame - 0.5) * ydelta) + MP.myb);
                if (MP.myy * ydelta < 0) --ixn;
            } else {
                iyn = (int)(MP.myy * (ystart+(index/frame - 0.5) * ydelta) + MP.myb);
                if (MP.myy * ydelta < 0) --iyn; else ++iyn;
            }
        }
        return rc1 || rc2;
    }

    public void adjustIndex() {
        // The wrap is checked before the new block is added, so index may equal mindex until the
        // next call.
        if (index >= mindex) { index -= mindex; pass++; }
        if (isPaged) { index1 = index = 0; }
        index += indexAdjust;
        indexAdjust = 0;
        // Rows left before the ring end; a shorter next read stops exactly at the end, e.g. mindex
        // 8192, frame 1024, index 6144, lpb 4 gives ishow 2, so two rows are read.
        int ishow = (mindex - index) / frame;
        if (ishow > 0 && ishow < lpb && !isPaged) {
            data.size = ishow;
        } else {
            data.size = lpb;
        }
    }

    @Override
    public void draw(int mode) {
        super.draw(mode);
        if (ndata == 0 && index == 0 && pass == 0) return;
        double z1r = MP.is2D ? MP.rz1 : MP.orz1;
        double z2r = MP.is2D ? MP.rz2 : MP.orz2;
        // With layer scaling, auto-scale bits 1 and 2 of MP.scale or local z settings pick this
        // layer's z1/z2 as the color range.
        boolean useLMin = (scaleZ && (((MP.scale & 1) != 0) || getUseLocalZMin()));
        boolean useLMax = (scaleZ && (((MP.scale & 2) != 0) || getUseLocalZMax()));
        if (MP.is2D && useLMin) z1r = z1;
        if (MP.is2D && useLMax) z2r = z2;

        boolean changed = z1r != lrz1 || z2r != lrz2 || compression != lcmp;
        changed = changed || reScale;
        jx1 = 0; jx2 = frame; jy1 = 0; jy2 = size;
        if (index != index1 || size == 1 || changed) {
            // index1 can equal mindex after a full ring and is wrapped to 0 before use.
            if (index1 >= mindex) index1 -= mindex;
            jy1 = index1/frame;
            jy2 = jy1 + (index - index1) / frame;

            // Map 5 is symmetric: z1r -3, z2r 5 give scl0 -5 and, with 32 colors, scl1 3.2, so z 0
            // maps to (0+5)*3.2 + 1 = 17.
            if (cmap == 5) {
                scl0 = (float)Math.min(z1r, -z2r);
                scl1 = ncolors / (-2 * scl0);
            } else {
                // Otherwise the range spans all colors, e.g. 0..64 with 32 colors gives scl1 0.5,
                // so z 10 maps to index 6.
                scl0 = (float)z1r;
                scl1 = (float)(ncolors / (z2r - z1r));
            }
            if (index == 0) {
                loadRasterBuffer(index1, mindex);
            } else {
                loadRasterBuffer(index1, index);
            }
            index1 = index;
        }
        // Mode 0 redraws every row, not only the new ones.
        if (mode == 0) { jy1 = 0; jy2 = size; }

        boolean outOfBounds = recomputeBounds();

        if (directColor && usePoly) {
            Shell.warning("Layer2D: 3D not supported with USECOLOR=true");
            outOfBounds = true;
        }
        if (!outOfBounds && !MP.cancel) {
            if (useRaster) drawRaster();
            if (useContour) drawContour();
            if (usePoly) drawPoly();
            // Marks the block as rendered so getData will not draw it again.
            awaiting_data = true;
        }
        lrz1 = z1r; lrz2 = z2r; lcmp = compression;
        reScale = false;
    }

    protected void loadRasterBuffer(int index1, int index) {
        // fbuf[0] is taken as the value for buf[index1], so the block must start where the last
        // load ended. Truncation toward zero, then clipping, maps z below scl0 to index 1 and z
        // past the range to ncolors; e.g. scl0 0, scl1 0.5: z -4 gives 1 and z 100 gives 32.
        int ncolors = this.ncolors;
        if (buf == null) getBuffer();
        if (directColor) return;
        if (index > buf.length) index = buf.length;
        if (fbuf == null) return;
        int n = 0;
        while (index1 < index && index1 < buf.length && n < fbuf.length) {
            int j = (int)((fbuf[n++] - scl0) * scl1);
            if (j < 0) j = 0;
            j += 1;
            if (j > ncolors) j = ncolors;
            buf[index1++] = (byte)j;
        }
    }

    private void drawPoly() {
        // Projects each row as x,y,z triples through the viewer and keeps the previous row in one
        // Pix and the current row in the other. Bit 1 fills each cell quad with the color of its
        // buf index, and bit 2 draws the row polyline plus the links between rows.
        if (MP.gc == null) return;
        Graphics gc = MP.gc;
        Color color = new Color(0x505050);
        int[] x = new int[4];
        int[] y = new int[4];
        boolean doPoly = (stype & 1) != 0;
        boolean doLine = (stype & 2) != 0;
        boolean doLego = (stype & 4) != 0;
        int icorner = 1;

        if (pa == null) pa = new Pix(frame, 1);
        if (pb == null) pb = new Pix(frame, 1);
        if (dbuf == null) dbuf = new double[frame * 3];

        // hidden line detection: start drawing from the nearest corner
        if (MP.view == 9) {
            int n = 0;
            dbuf[n++] = xstart; dbuf[n++] = ystart; dbuf[n++] = 0;
            dbuf[n++] = xstart+(frame-1)*xdelta; dbuf[n++] = ystart;
                dbuf[n++] = 0;
            dbuf[n++] = xstart+(frame-1)*xdelta;
                dbuf[n++] = ystart+(size-1)*ydelta; dbuf[n++] = 0;
            dbuf[n++] = xstart; dbuf[n++] = ystart+(size-1)*ydelta;
                dbuf[n++] = 0;
            MP.viewer.rwc2pix(dbuf, 0, 3, 4, pa);
            float[] z = pa.z;
            if (z[0] <= z[1] && z[0] <= z[2] && z[0] <= z[3]) icorner = 1;
            if (z[1] <= z[0] && z[1] <= z[2] && z[1] <= z[3]) icorner = 2;
            if (z[2] <= z[0] && z[2] <= z[1] && z[2] <= z[3]) icorner = 3;
            if (z[3] <= z[0] && z[3] <= z[1] && z[3] <= z[2]) icorner = 4;
        }
        int nx = jx2 - jx1;
        int ny = jy2 - jy1;
        final int incr;
        final int jincr;
        int i1, i2, j1, j2, m;
        if (icorner == 1 || icorner == 4) {
            i1 = jx1; i2 = jx2; incr = 1;
        } else {
            // Walking backward starts at the last visible column and stops before jx1.
            i1 = jx2 - 1; i2 = jx1 - 1; incr = -1;
        }
        if (icorner == 1 || icorner == 2) {
            j1 = jy1; j2 = jy2; jincr = 1;
        } else {
            j1 = jy2 - 1; j2 = jy1 - 1; jincr = -1;
        }
        double y2 = ystart + j1 * ydelta;
        // Fills the first row's x, y, z triples; later rows reuse these x values.
        for (int i = i1, k = j1 * frame + i1, l = 0; i != i2; i += incr, k += incr) {
            dbuf[l++] = xstart+i*xdelta; dbuf[l++] = y2; dbuf[l++] = fbuf[k];
        }
        MP.viewer.rwc2pix(dbuf, 0, 3, frame, pa);
        gc.setColor(color);
        if (doLine) gc.drawPolyline(pa.x, pa.y, nx);
        Pix pa_, pb_;
        for (int j = j1 + jincr, m00 = 0; j != j2 && !MP.cancel; j += jincr, m00++) {
            y2 = ystart + j * ydelta;
            for (int i = i1, k = j * frame + i1, l = 0; i != i2; i += incr, k += incr) {
                l++;    // x values are kept from the first row
                dbuf[l++] = y2; dbuf[l++] = fbuf[k];
            }
            // The buffers alternate: the one filled last time is the previous row pa_, and the
            // other is overwritten with the new row pb_.
            if (m00 % 2 == 0) { pa_ = pa; pb_ = pb; } else { pa_ = pb; pb_ = pa; }
            MP.viewer.rwc2pix(dbuf, 0, 3, nx, pb_);
            if (doPoly) {
                // buf index of the current row's first walked column; & 0xFF reads the stored
                // index as unsigned.
                int k = j*frame + i1;
                for (m = 0; m < nx-1; m++, k+=incr) {
                    x[0] = pa_.x[m];
                    x[1] = pa_.x[m+1];
                    x[2] = pb_.x[m+1];
                    x[3] = pb_.x[m];

                    y[0] = pa_.y[m];
                    y[1] = pa_.y[m+1];
                    y[2] = pb_.y[m+1];
                    y[3] = pb_.y[m];

                    // In view 13, a quad with any projected x equal to 0 is skipped.
                    if (MP.view != 13 || (x[0] != 0 && x[1] != 0 && x[2] != 0 && x[3] != 0)) {
                        gc.setColor(colors[buf[k] & 0xFF]);
                        gc.fillPolygon(x, y, 4);
                    }
                }
            }
            if (doLine) {
                gc.setColor(color);
                gc.drawPolyline(pb_.x, pb_.y, nx);
                for (m = 0; m < nx; m++) {
                    gc.drawLine(pa_.x[m], pa_.y[m], pb_.x[m], pb_.y[m]);
                }
            }

        }
    }

    private void drawContour() {
        // Draws one contour pass per color band at level scl0 + i/scl1, the lower edge of the z
        // band that loadRasterBuffer maps to index i+1, in that band's color; e.g. scl0 0, scl1
        // 0.5 give levels 0, 2, 4...
        if (ndata <= 0) return;
        float[] testm = new float[4];
        Line line2 = line.copy();
        if (contour == null) {
            contour = new Contour();
            contour.setXAxis(xstart, xdelta, frame);
            contour.setYAxis(ystart, ydelta, size);
        }
        contour.setBounds(jx1, jy1, jx2, jy2);
        for (int i=0; i<ncolors; i++) {
            if (MP.cancel) break;
            line2.setColor(colors[i+1]);
            double level = scl0 + i / scl1;
            contour.setZAxis(level, level, 1);
            contour.process(fbuf);
            float[] out = contour.out;
            for (int k=0,next; k<contour.nout && !MP.cancel; k=next) {
                // Each segment record is a count, a flag, a bounding box xmin, ymin, xmax, ymax
                // and num x,y points, so the next record starts (2+num)*2 floats after the box.
                int num = (int)out[k++];
                int flag = (int)out[k++];
                next = k + (2 + num) * 2;
                boolean dodraw;
                if (MP.is2D) {
                    // Segments whose box lies wholly outside the window are skipped;
                    // short-circuiting can leave k short of the points only when dodraw is false,
                    // and then k is unused because the loop moves to next.
                    dodraw = !( (out[k++] >= MP.rx2) || (out[k++] >= MP.ry2)
                             || (out[k++] <= MP.rx1) || (out[k++] <= MP.ry1));
                } else {
                    // In 3D the box diagonal is projected; if that fails, the other diagonal
                    // (xmin,ymax)-(xmax,ymin) is tried, and the segment is drawn when either
                    // succeeds.
                    int rc = MP.viewer.rwc2pix(out, k, 2, 2, MP.tpix);
                    if (rc == 0) {
                        testm[0] = out[k];     testm[1] = out[k+3];
                        testm[2] = out[k+2]; testm[3] = out[k+1];
                        rc = MP.viewer.rwc2pix(testm, 0, 2, 2, MP.tpix);
                    }
                    k += 4;
                    dodraw = rc != 0;
                }
                if (dodraw) MP.drawLine(out, k, 2, num, line2);
            }
        }
    }

    private void getImage() {
        // The image wraps bufv or imageBufv, so writes into those arrays followed by newPixels
        // change what is drawn; dimensions are swapped when x and y are exchanged.
        int xdim, ydim;
        if (MP.xvy) { xdim = lpi; ydim = frame; } else { xdim = frame; ydim = lpi; }
        if (directColor) {
            mimage = new MImage(MP, xdim, ydim, imageBufv);
        } else {
            mimage = new MImage(MP, xdim, ydim, bufv, colors);
        }
        xvy = MP.xvy;
    }

    protected void getBuffer() {
        // buf covers the whole ring; the staging and carry buffers hold one chunk or one row, in
        // either byte or int form.
        buf = new byte[frame*size];
        if (directColor) {
            imageBufv = new int[frame*lpi];
            cmpbufv = new int[frame];
        } else {
            bufv = new byte[frame*lpi];
            cmpbuf = new byte[frame];
        }
    }

    private void checkYCompression(int iys) {
        // Warns once per reset when more data rows map to one pixel than a chunk holds.
        if (yCompressionWarn && iys > lpi && !realtime) {
            yCompressionWarn = false;
            Shell.warning("Y-compression [" + iys + "] > /LPB ["
                + lpi + "] which may cause data not to appear.");
        }
    }

    private void drawRaster() {
        // Draws visible rows in chunks of up to lpi. Each chunk is compressed when several data
        // elements fall on one pixel; otherwise it is copied or, with x and y exchanged,
        // transposed. The chunk is then scaled onto its pixel rectangle.
        if (MP.gc == null) return;
        boolean compress = (compression != CMP_NONE);
        if (buf == null) getBuffer();
        if (mimage == null) getImage();

        MP.setColor(MP.theme.cfg);

        // Elements per pixel, rounded up with 0.95 slack: 0.4 pixels per column gives (int)3.45 =
        // 3, and 2 pixels per column gives 1.
        int ixs = (int)(Math.abs(1.0 / (MP.mxx * xdelta)) + 0.95);
        int iys = (int)(Math.abs(1.0 / (MP.myy * ydelta)) + 0.95);
        checkYCompression(iys);		// tests if (iys > lpi) issue warning

        if (MP.is2D) {
            int x1, y1, x2, y2, h;
            if (MP.xvy) {
                x1 = (int)(MP.mxx * (xstart + (jx1-0.5) * xdelta) + MP.mxb);
                x2 = (int)(MP.mxx * (xstart + (jx2-0.5) * xdelta) + MP.mxb);

                boolean hasCompression = compress && (ixs > 1 || iys > 1);
                for (int j = jy1; j < jy2; j += h) {
                    h = jy2 - j;
                    if (h > lpi) h = lpi;
                    y1 = (int)(MP.myy * (ystart + (j - 0.5) * ydelta) + MP.myb);
                    y2 = (int)(MP.myy * (ystart + (j + h - 0.5) * ydelta) + MP.myb);

                    if (hasCompression) {		// Compression
                        if (directColor) {
                            compressInt(imageBuf, j * frame, imageBufv, 0, frame, h, ixs, iys, MP.xvy);
                        } else {
                            compressByte(buf, j * frame, bufv, 0, frame, h, ixs, iys, MP.xvy);
                        }
                    } else {				// or Transposition
                        transpose(h, j);
                    }
                    // Transposed chunks are h pixels wide and frame high, and are drawn with
                    // source and destination axes swapped.
                    mimage.source.newPixels(0, 0, h, frame);
                    drawImage(mimage.image, y1, x1, y2, x2, 0, jx1, h, jx2, ixs, iys, mimage);
                }
                // Realtime marker at the current write column, clipped to the plot area.
                if (realtime && index != 0) {
                    if (ixn > MP.ix1 && ixn < (MP.ix2-1)) {
                        y1 = Math.max(MP.iy1, Math.min(x1, x2));
                        y2 = Math.min(MP.iy2, Math.max(x1, x2));
                        MP.gc.drawLine(ixn, y1+1, ixn, y2-2);
                    }
                }
            } else {
                x1 = (int)(MP.mxx * (xstart + (jx1-0.5) * xdelta) + MP.mxb);
                x2 = (int)(MP.mxx * (xstart + (jx2-0.5) * xdelta) + MP.mxb);

                // Realtime rows are never compressed in y.
                if (realtime) { iys = 1; }
                boolean hasCompression = compress && (ixs > 1 || iys > 1);
                for (int j = jy1; j < jy2; j += h) {
                    h = jy2 - j;
                    if (h > lpi) h = lpi;
                    y1 = (int)(MP.myy * (ystart + (j - 0.5) * ydelta) + MP.myb);
                    y2 = (int)(MP.myy * (ystart + (j + h - 0.5) * ydelta) + MP.myb);

                    if (directColor) {
                        if (hasCompression) {	// Compression
                            compressInt(imageBuf, j * frame, imageBufv, 0, frame, h, ixs, iys, MP.xvy);
                        } else {				// or System.arraycopy
                            System.arraycopy(imageBuf, j * frame, imageBufv, 0, h*frame);
                        }
                    } else {
                        if (hasCompression) {	// Compression
                            compressByte(buf, j * frame, bufv, 0, frame, h, ixs, iys, MP.xvy);
                        } else {				// or System.arraycopy
                            System.arraycopy(buf, j * frame, bufv, 0, h*frame);
                        }
                    }
                    // Marks the refreshed h rows so the image picks up the new bufv contents.
                    mimage.source.newPixels(0, 0, frame, h);
                    if (jx1 <= jx2) {
                        drawImage(mimage.image, x1, y1, x2, y2, jx1, 0, jx2, h, ixs, iys, mimage);
                    }
                }

                if (realtime && index != 0) {
                    if (iyn > MP.iy1 && iyn < (MP.iy2-1)) {
                        int xa = Math.max(MP.ix1, Math.min(x1, x2));
                        int xb = Math.min(MP.ix2, Math.max(x1, x2));
                        MP.gc.drawLine(xa+1, iyn, xb-2, iyn);
                    }
                }
            }
        }
    }

    protected boolean drawImage (Image image,
                               int dx1, int dy1, int dx2, int dy2,
                               int sx1, int sy1, int sx2, int sy2,
                               int ixs, int iys,
                               ImageObserver observer)
    {
        return MP.gc.drawImage(image, dx1, dy1, dx2, dy2,
                sx1, sy1, sx2, sy2, observer);
    }

    private void transpose(int h, int j) {
        // Chunk element (row y, column x) goes to x*lpi + y, so each data column becomes one image
        // row; e.g. lpi 16, row 2, column 3 lands at 50.
        for (int x=0, k0=j*frame; x<frame; x++) {
            for (int y=0, k=k0+x, m=x*lpi; y<h; y++,k+=frame,m++) {
                if (directColor) {
                    imageBufv[m] = imageBuf[k];
                } else {
                    bufv[m] = buf[k];
                }
            }
        }
    }

    // 4-byte version 'compressInt' below (same algorithm)
    private void compressByte(byte[] buf, int i0, byte[] bufv, int j0,
                             int nx, int ny, int icmp, int jcmp, boolean doxy) {
        byte max, last, next;
        // CMP_MAX takes the maximum of each icmp-wide column block, then of each jcmp-row group,
        // then copies each block's maximum across its columns. When jcmp exceeds lpi, the column
        // maxima carry across chunks in cmpbuf while cmpLeft counts the rows still owed. CMP_SWMAX
        // is a centered sliding-window maximum. No other mode writes anything.
        int width2 = icmp>>1;
        if (icmp < 1) icmp = 1;
        if (icmp > nx) {
            if (compressByteWarn++ % 100 == 0) {
                Shell.warning("compressByte() icmp(" + icmp + ") > nx (" + nx
                    + "), resetting to nx. count=" + compressByteWarn);
            }
            icmp = nx;
        }
        switch (compression) {
        case CMP_MAX: {
            // For nx 10 and icmp 4 the blocks start at 0, 4 and 8, and the last holds 2 columns;
            // each maximum goes to its first column, or to the transposed slot.
            for (int j=0,i,k,m,k0,k1; j<ny; j++) { /* max over each icmp block in x */
                k0 = j*nx+i0;
                k1 = Math.min(k0+nx, buf.length);
                for (i=k0; i<k1; i+=icmp) {
                    max = buf[i]; k = i+icmp > k1 ? k1-i : icmp;
                    for (int l=i+1; l<i+k; l++) if (buf[l] > max) max = buf[l];
                    m = doxy ? (i-k0)*lpi+j : i-i0;
                    bufv[m] = max;
                }
            }
            if (jcmp > 1) {	/* compress in y */
                boolean begin = false;
                int nyj = Math.min(ny,jcmp);
                int nyn, nxm;
                if (jcmp > lpi) {	// accumulate jcmps over blocks
                    if (cmpLeft > 0) { cmpLeft -= nyj; }
                    else { begin = true; cmpLeft = jcmp - nyj; }
                }
                if (doxy) { nyn=1; nxm=nyj; } else { nyn=nx; nxm=nx*nyj; }
                for (int l=0,i1,i2; l<nx; l+=icmp) {
                    if (doxy) { i1=l*lpi; i2=i1+lpi; } else { i1=l; i2=nx*ny; }
                    if (begin) cmpbuf[l] = bufv[i1];
                    for (int i=i1,j,k,m; i<i2; i+=nxm) {
                        max = bufv[i]; k = 1;
                        if (cmpLeft > 0 && cmpbuf[l] > max) max = cmpbuf[l];
                        for (m=i+nyn; m<i+nxm && m<i2; m+=nyn) {
                            if (bufv[m] > max) max = bufv[m];
                            ++k;
                        }
                        // Every row in the group takes the group maximum.
                        for (j=i,m=0; m<k; j+=nyn, m++) bufv[j] = max;
                        // A group cut short by the chunk end also raises the rows just before it
                        // when its maximum is larger.
                        if (k < nyj) {
                            k = nyj-k+1;
                            if (max > bufv[i-nyn]) {
                                for (j=i-nyn*k; j<i; j+=nyn) bufv[j] = max;
                            }
                        }
                        if (cmpLeft > 0 && cmpbuf[l] < max) cmpbuf[l] = max;
                    }
                }
            }
            int nyn=doxy ? lpi : 1;
            for (int j=0,i2,l0; j<ny; j++) {	// component-wise flattening of interior
                l0 = j*nx;
                for (int l=l0,k; l<l0+nx; l+=icmp) {
                    k = doxy ? (l-l0)*lpi+j : l; max = bufv[k];
                    i2 = l+icmp > l0+nx ? l0+nx-l : icmp;
                    for (int i=k+nyn; i<k+i2*nyn; i+=nyn) bufv[i] = max;
                    // A short last block, e.g. 2 of 4 columns, becomes 3 and raises the three
                    // columns before it when its maximum exceeds the neighbor.
                    if (i2 < icmp) {
                        i2 = icmp-i2+1;
                        if (max > bufv[k-nyn]) {
                            for (int i=k-i2*nyn; i<k; i+=nyn) bufv[i] = max;
                        }
                    }
                }
            }
            break;
        }
        case CMP_SWMAX: { /* sliding window max */
            // The window spans width2 columns on each side; edge columns are copied unchanged. An
            // incoming value at least the maximum replaces it, and the window is rescanned only
            // when the value leaving was the maximum.
            for (int j=0,k0,i,k; j<ny; j++) {
                k0 = j*nx;
                max = buf[k0+i0];
                for (i=k0; i<k0+width2; i++) {
                    bufv[i] = buf[i+i0];
                }
                for (i=k0+width2+1; i<k0+nx-width2; i++) {  /* slide */
                    last = buf[i0+i-width2-1];
                    next = buf[i0+i+width2];
                    if (next >= max) max = next;
                    else if (last >= max) {
                        for (max=buf[i0+i-width2],k=i0+i-width2+1;
                             k<=i0+i+width2; k++) {
                            if (buf[k] > max) max = buf[k];
                        }
                    }
                    bufv[i] = max;
                }
                for (i=k0+nx-width2; i<k0+nx; i++) {
                    bufv[i] = buf[i+i0];
                }
            }
            break;
        }
        default:
            break;
        }
    }

    // 4-byte version of 'compressByte' above (same algorithm)
    private void compressInt(int[] buf, int i0, int[] bufv, int j0,
                             int nx, int ny, int icmp, int jcmp, boolean doxy) {
        // Same steps as compressByte on packed int pixels, with cmpbufv as the carry buffer and
        // its own warning counter.
        int max, last, next;
        int width2 = icmp>>1;
        if (icmp < 1) icmp = 1;
        if (icmp > nx) {
            if (compressIntWarn++ % 100 == 0) {
                Shell.warning("compressInt() icmp(" + icmp + ") > nx (" + nx
                    + "), resetting to nx. count=" + compressIntWarn);
            }
            icmp = nx;
        }
        switch (compression) {
        case CMP_MAX: {
            for (int j=0,i,k,m,k0,k1; j<ny; j++) { /* max over each icmp block in x */
                k0 = j*nx+i0;
                k1 = Math.min(k0+nx, buf.length);
                for (i=k0; i<k1; i+=icmp) {
                    max = buf[i]; k = i+icmp > k1 ? k1-i : icmp;
                    for (int l=i+1; l<i+k; l++) if (buf[l] > max) max = buf[l];
                    m = doxy ? (i-k0)*lpi+j : i-i0;
                    bufv[m] = max;
                }
            }
            if (jcmp > 1) {	/* compress in y */
                boolean begin = false;
                int nyj = Math.min(ny,jcmp);
                int nyn, nxm;
                if (jcmp > lpi) {	// accumulate jcmps over blocks
                    if (cmpLeft > 0) { cmpLeft -= nyj; }
                    else { begin = true; cmpLeft = jcmp - nyj; }
                }
                if (doxy) { nyn=1; nxm=nyj; } else { nyn=nx; nxm=nx*nyj; }
                for (int l=0,i1,i2; l<nx; l+=icmp) {
                    if (doxy) { i1=l*lpi; i2=i1+lpi; } else { i1=l; i2=nx*ny; }
                    if (begin) cmpbufv[l] = bufv[i1];
                    for (int i=i1,j,k,m; i<i2; i+=nxm) {
                        max = bufv[i]; k = 1;
                        if (cmpLeft > 0 && cmpbufv[l] > max) max = cmpbufv[l];
                        for (m=i+nyn; m<i+nxm && m<i2; m+=nyn) {
                            if (bufv[m] > max) max = bufv[m];
                            ++k;
                        }
                        for (j=i,m=0; m<k; j+=nyn, m++) bufv[j] = max;
                        if (k < nyj) {
                            k = nyj-k+1;
                            if (max > bufv[i-nyn]) {
                                for (j=i-nyn*k; j<i; j+=nyn) bufv[j] = max;
                            }
                        }
                        if (cmpLeft > 0 && cmpbufv[l] < max) cmpbufv[l] = max;
                    }
                }
            }
            int nyn=doxy ? lpi : 1;
            for (int j=0,i2,l0; j<ny; j++) {	// component-wise flattening of interior
                l0 = j*nx;
                for (int l=l0,k; l<l0+nx; l+=icmp) {
                    k = doxy ? (l-l0)*lpi+j : l; max = bufv[k];
                    i2 = l+icmp > l0+nx ? l0+nx-l : icmp;
                    for (int i=k+nyn; i<k+i2*nyn; i+=nyn) bufv[i] = max;
                    if (i2 < icmp) {
                        i2 = icmp-i2+1;
                        if (max > bufv[k-nyn]) {
                            for (int i=k-i2*nyn; i<k; i+=nyn) bufv[i] = max;
                        }
                    }
                }
            }
            break;
        }
        case CMP_SWMAX: { /* sliding window max */
            for (int j=0,k0,i,k; j<ny; j++) {
                k0 = j*nx;
                max = buf[k0+i0];
                for (i=k0; i<k0+width2; i++) {
                    bufv[i] = buf[i+i0];
                }
                for (i=k0+width2+1; i<k0+nx-width2; i++) {  /* slide */
                    last = buf[i0+i-width2-1];
                    next = buf[i0+i+width2];
                    if (next >= max) max = next;
                    else if (last >= max) {
                        for (max=buf[i0+i-width2],k=i0+i-width2+1;
                             k<=i0+i+width2; k++) {
                            if (buf[k] > max) max = buf[k];
                        }
                    }
                    bufv[i] = max;
                }
                for (i=k0+nx-width2; i<k0+nx; i++) {
                    bufv[i] = buf[i+i0];
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public String getReadOut(Position pos) {
        if (realtime) return null;
        int ix = (int) Math.round((pos.x - xstart)/ xdelta);
        if (ix < 0 || ix >= frame) return null;
        int iy = (int) Math.round((pos.y - ystart)/ ydelta);
        if (iy < 0 || iy >= size) return null;

        StringBuilder sb = new StringBuilder(name);
        sb.append(" (z=");
        double d = (1/scl1);
        if (useRaster && (buf != null || directColor && imageBuf != null)) {
            int k = iy * frame + ix;
            if (directColor && k < imageBuf.length) {
                sb.append("0x").append(Integer.toHexString(imageBuf[k]));
            } else if (k < buf.length) {
                // Bytes are read back as unsigned indices 0..255.
                int l = buf[k] < 0 ? buf[k] + 256 : buf[k];
                double z = (l / scl1) + scl0;
                sb.append(MP.formNumber(z, 0, 0));
            }
        }
        sb.append(' ').append('\u00b1').append(' '); // plus minus
        sb.append(MP.formNumber(d, 0, 0)).append(")");
        return sb.toString();
    }

    @Override
    protected Position getPosition(int x, int y, Position pos) {
        super.getPosition(x, y, pos);
        pos.z = getZAtPos(pos);
        return pos;
    }

    public double getZAtPos(Position pos) {
        // NaN in realtime or off the data grid; 0 when no raster buffer exists, else the same band
        // value as getReadOut.
        if (realtime) return Double.NaN;
        int ix = (int) Math.round((pos.x - xstart)/ xdelta);
        if (ix < 0 || ix >= frame) return Double.NaN;
        int iy = (int) Math.round((pos.y - ystart)/ ydelta);
        if (iy < 0 || iy >= size) return Double.NaN;

        double z = 0;
        if (useRaster && (buf != null || directColor && imageBuf != null)) {
            int k = iy * frame + ix;
            if (directColor && k < imageBuf.length) {
                z = imageBuf[k];
            } else if (k < buf.length) {
                int l = buf[k] < 0 ?  buf[k] + 256 : buf[k];
                z = (l / scl1) + scl0;
            }
        }
        return z;
    }

    private int getPixHeight() {
        return MP.xvy ? MP.ix2-MP.ix1 : MP.iy2-MP.iy1;
    }

    /**
     * Pixels per record: plot height over its y span times the file delta, e.g. 400 pixels over
     * 100 units with delta 0.5 gives 2.
     */
    private double getPixPerFrame() {
        double yr1, yr2;
        if (MP.xvy) {
            yr1 = MP.getry(MP.ix1, 0);
            yr2 = MP.getry(MP.ix2, 0);
        } else {
            yr1 = MP.getry(0, MP.iy1);
            yr2 = MP.getry(0, MP.iy2);
        }
        return getPixHeight() / (yr2-yr1) * pf.getDelta();
    }

    @Override
    public double getTime(int x, int y) {
        if (!MP.is2D) return Double.NaN;
        recomputeBounds(); // update jx,jy
        if ((MP.xvy && (x > MP.ix2 || x < MP.ix1)) ||
            y > MP.iy2 || y < MP.iy1) return 0;
        double t;
        if (realtime) {
            double r = (MP.xvy ? ixn-x : iyn-y) / getPixPerFrame();
            if (r < 0) r += size;
            t = pf.getTimeAt(-r);
        } else {
            double n = MP.xvy ? x : y;
            double r = Math.round((n - MP.myb - ystart * MP.myy) / getPixPerFrame());
            if (r < 0) r = 0;
            t = pf.getTimeAt(r);
        }
        if (xIsTime) t += MP.getrx(x, y);
        return t;
    }

    @Override @Deprecated
    public double getYPosAtTime(double time) { return getPosAtTime(time); }

    @Override
    public double getPosAtTime(double time) {
        DataFile df = (DataFile)pf;
        int pass = this.pass;
        int index = this.index;
        // An index of 0 after a wrap is treated as the end of the previous pass.
        if (this.index == 0 && pass > 0) {
            --pass; index = mindex;
        }
        double yr = df.getIndexAt(time) + indexSave;
        if (realtime) {
            yr -= mindex*pass/df.ape;
            // A negative position older than the current write row wraps to the ring's far end.
            if (yr < 0 && (yr + size) > (index / df.ape)) yr += size;
        }
        return yr * df.getYDelta();
    }

    @Deprecated
    public void underlay(Layer2D src) {
        index = frame * Math.min(size - 1, src.index / src.frame);
        pass = src.pass;
        if (src.mimage != null) {
            if (buf == null) getBuffer();
            if (mimage == null) getImage();
            double ratio = (double)src.frame / frame;
            for (int i=0,m=src.mindex-1; i<mindex; i++) {
                int j = Math.min(m, (int)(0.5 + i*ratio));
                buf[i] = src.buf[j];
            }
        }
        index1 = index;
    }

    protected static boolean isDirectColorSupported(String format) {
        // Only formats SL and QB can be drawn as direct color.
        return format.equals("SL") || format.equals("QB");
    }

    public boolean isDirectColor() { return directColor; }
    public void setDirectColor(boolean c) {
        // An unsupported format only warns and keeps the mode; otherwise the buffers are dropped
        // and the data reread in the new form.
        if (directColor != c) {
            if (c && !isDirectColorSupported(data.getFormat())) {
                Shell.warning("Layer2D: format " + data.getFormat()
                       + " NOT supported for DirectColor mode");
            } else {
                directColor = c;
                clear();
                reread();
            }
        }
    }

    public int getAlpha() { return alpha; }
    /**
     * Direct color applies alpha to the pixels. Otherwise every entry from index 1 gets the alpha
     * byte, entry 0 is left alone, and the image is given the new colors. alpha -1 gives 0xFF,
     * opaque, and 128 gives 0x80 in the top byte.
     */
    public void setAlpha(int value) {
        if (alpha != value) {
            alpha = value;
            if (directColor && alpha >= 0 && imageBuf != null) {
                MColor.applyAlpha(imageBuf, alpha);
                refresh();
            } else if (colors != null) {
                int ac = ((alpha & 0xFF) << 24);
                for (int i=1; i<colors.length; i++) {
                    int color = colors[i].getRGB();
                    color = ac | (color & 0xFFFFFF);
                    colors[i] = new Color(color, true);
                }
                if (mimage != null) mimage.setColors(colors);
                refresh();
            }
        }
    }

    public void drawLegend(MBox fb, Graphics g) {
        // Stretches the whole color table across the box, one vertical line per pixel column; e.g.
        // 33 colors over 66 pixels give s 0.5, so column 10 uses color 5.
        double s = colors.length / (double)fb.w;
        int y1 = fb.y, y2 = fb.y + fb.h - 1;
        for (int i=0; i<fb.w; i++) {
            int x = fb.x + i;
            g.setColor(colors[(int)(s * i)]);
            g.drawLine(x, y1, x, y2);
        }
    }
}
