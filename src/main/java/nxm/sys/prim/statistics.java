package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/** Calculate statistical information on a real or complex file. */
public class statistics extends Primitive {
    /** The input file. */
    protected DataFile hin;

    /** The base. */
    protected int base;

    /** The input data file frame size. */
    protected int frameSize;

    /** The output data table. */
    protected Table table = new Table();

    /** The total. */
    protected double drsum;
    /**
     * Imaginary-part total; remains zero for real input.
     */
    protected double disum;

    /** The standard deviation. */
    protected double dstdDev;

    /** The maximum. */
    protected double dmax;

    /** The minimum. */
    protected double dmin;

    /** The offset of the maximum. */
    protected double dmaxOff;

    /** The offset of the minimum. */
    protected double dminOff;

    /** The number of elements. */
    protected double dnelem;

    /** Whether the input file is complex. */
    protected boolean complex;

    /** Piecewise flag. */
    protected boolean paged;

    /** The number of scalars per atom. */
    protected int spa;

    /** The input data buffer. */
    protected Data data;

    /** Tell the parse to call the open method. */
    @Override
    public int open() {
        // Only type 1000 or 2000 files with scalar or complex formats are accepted.
        hin = MA.getDataFile("IN", "1000,2000", "S#,C#", 0);

        hin.open();
        frameSize = hin.getFrameSize();

        /* Prevent the DataFile from expanding frames */
        if (hin.typeClass == 2)
            hin.setFS(0);

        // The default transfer length fills the buffer size in elements and is at least 1.
        xfer = MA.getL("/TL", Math.max(1, (int) (bufSize / hin.dbpe)));

        // Mode 67 is compared as read from the file and chosen to mark complex data.
        complex = (hin.getFormatMode() == 67);
        spa = hin.getSPA();
        data = hin.getDataBuffer(xfer);

        /* get the base word */
        base = (MA.getState("/ONEBASE") ? 1 : 0);

        /* get the verbose word */
        verbose = MA.getState("/VERBOSE", false);
        paged = MA.getState("/PIECEWISE");
        resetAccumulators();
        return 0;
    }

    /* process data, accumulate statistics and key data count */
    @Override
    public int process() {
        int read;
        double[] ds;

        read = hin.read(data);
        if (read == 0)
            return -1;
        if (read < 0)
            return 9;

        // Data is viewed as doubles; uncast afterwards without copying back, since nothing was
        // modified.
        ds = data.castD(true);
        computeStatistics(ds, read, spa, complex);
        data.uncast(ds, false);

        // In piecewise mode each buffer gets its own results and the totals restart.
        if (paged) {
            outputResults();
            resetAccumulators();
        }
        return 0;
    }

    /* put results to the results table and/or terminal and close file */
    @Override
    public int close() {
        // In non-piecewise mode the results are reported once at close; skipped when the input
        // never opened.
        if (hin.isOpen && !paged)
            outputResults();
        /* close the input file */
        hin.close();
        return 0;
    }

    protected void computeStatistics(final double[] ds, final int read,
            final int spa, final boolean complex) {
        int iidx = 0;

        if (complex) {
            // ds holds read*spa scalars; complex elements are consumed as real/imaginary pairs and
            // counted as one element each.
            while (iidx < read * spa) {
                double dr = ds[iidx++];
                double di = ds[iidx++];

                drsum += dr;
                disum += di;
                // Complex min and max are tracked on squared magnitude, so no square root is taken
                // per element.
                double dres = dr * dr + di * di;
                // Accumulates the sum of squares; this is turned into a variance at output.
                dstdDev += dres;
                // Strict comparisons keep the first occurrence of a tied extreme.
                if (dres > dmax) {
                    dmax = dres;
                    dmaxOff = dnelem;
                }
                if (dres < dmin) {
                    dmin = dres;
                    dminOff = dnelem;
                }
                dnelem++;
            }
        } else {
            while (iidx < read * spa) {
                double value = ds[iidx++];
                drsum += value;
                dstdDev += value * value;
                if (value > dmax) {
                    dmax = value;
                    dmaxOff = dnelem;
                }
                if (value < dmin) {
                    dmin = value;
                    dminOff = dnelem;
                }
                dnelem++;
            }
        }
    }

    protected void outputResults() {
        /* calculate the mean */
        double drsm = drsum / dnelem;
        double disu = disum / dnelem;
        // Variance is E[x²]-|mean|²; clamping at zero stops rounding from giving a negative value
        // under sqrt.
        dstdDev = dstdDev / dnelem - drsm * drsm - disu * disu;
        dstdDev = Math.sqrt(Math.max(0.0, dstdDev));

        /* complete a complex min/max calculation */
        if (complex)
            dmin = Math.sqrt(dmin);

        /* complete a complex min/max calculation */
        if (complex)
            dmax = Math.sqrt(dmax);

        /* get results of interest to key values */
        double xstart = hin.getXStart();
        double amin = xstart;
        double amax = xstart;
        // For framed data the abscissa uses the position within the frame, e.g. offset 13 with
        // frame 5 uses column 3.
        if (frameSize > 1) {
            /* is a multi-dimensional space */
            double miput = dminOff - Math.floor(dminOff / frameSize) * frameSize;
            double maput = dmaxOff - Math.floor(dmaxOff / frameSize) * frameSize;
            amin += miput * hin.getXDelta();
            amax += maput * hin.getXDelta();
        } else {

            amin += dminOff * hin.getXDelta();
            amax += dmaxOff * hin.getXDelta();
        }

        /* correct offsets for base */
        dminOff += base;
        dmaxOff += base;

        /* Tart up the results as Data objects */
        Data dataSum = new Data((complex ? "CD" : "SD"), 1);
        dataSum.setD(0, drsum);
        if (complex) {
            dataSum.setD(1, disum);
        }

        Data dataMean = new Data((complex ? "CD" : "SD"), 1);
        dataMean.setD(0, drsm);
        if (complex) {
            dataMean.setD(1, disu);
        }

        /* Put item in the table */
        table.put("MEAN", dataMean);
        table.put("SDEV", dstdDev);
        table.put("ELEM", dnelem);
        table.put("MIN", dmin);
        table.put("MAX", dmax);
        table.put("AMIN", amin);
        table.put("AMAX", amax);
        table.put("OMIN", dminOff);
        table.put("OMAX", dmaxOff);
        table.put("SUM", dataSum);

        /* put results table or to terminal */
        boolean outputToResTable = outputToResTable();

        if (verbose || (!outputToResTable)) {
            String text = "";
            text += "Number of elements   : " + dnelem + "\n";
            text += "Mean Value           : " + dataMean + "\n";
            // The sum is printed only for 1024 elements or fewer.
            if (dnelem <= 1024)
                text += "Sum Value            : " + dataSum + "\n";
            text += "Standard deviation   : " + dstdDev + "\n";
            text += "Max/Absc/Offset      : " + dmax + " / " + amax + " / "
                    + dmaxOff + "\n";
            text += "Min/Absc/Offset      : " + dmin + " / " + amin + " / "
                    + dminOff;
            M.terminal.writeln(text);
        }
    }

    protected boolean outputToResTable() {
        final int from2 = 2;
        boolean found = false;
        // Arguments from position 2 onward are result keys; a non-empty target stores that value,
        // or the whole table under TABLE.
        for (int i = from2; i <= MA.numberOf(); i++) {
            String key = fixKey(MA.getKey(i));
            String target = MA.getU(i);
            if (key.equals("IMEAN") || key.equals("ISUM")) {
                if (target != null && target.length() > 0) {
                    M.deprecate("Key " + key + " deprecated, use "
                            + key.substring(1) + ".i instead.");
                }
            }
            // Text goes to the terminal when verbose or when no key has a target.
            if (target.length() > 0) {
                found = true;
                if (key.equals("TABLE")) {
                    MR.put(target, table);
                } else if (!table.containsKey(key)) {
                    M.warning("Key=" + key + " not supported");
                } else if (target.equals("TERMINAL")) {
                    M.terminal.writeln("Key=" + key + " Value=" + table.get(key));
                } else {
                    MR.put(target, table.get(key));
                }
            }
        }
        return found;
    }

    protected void resetAccumulators() {
        drsum = 0.0;
        disum = 0.0;
        dstdDev = 0.0;
        // Sentinels that the first element always replaces; an element count of zero leaves
        // offsets at -1.
        dmax = -1e+37;
        dmin = 1e+37;
        dmaxOff = -1;
        dminOff = -1;
        dnelem = 0.0;
    }

    /** Returns a table with the statistics for this primitive. */
    public Table getTable() {
        return table;
    }

    public void howToExtend() {
    }

    //
    // Internals
    //

    /** Maps legacy result keys to their current names. */
    private String fixKey(String key) {
        String newKey;
        if (key.equals("MEAN")) {
            return key;
        } else if (key.equals("STDV")) {
            newKey = "SDEV";
        } else if (key.equals("MAXV")) {
            newKey = "MAX";
        } else if (key.equals("MINV")) {
            newKey = "MIN";
        } else if (key.equals("MAXI")) {
            newKey = "OMAX";
        } else if (key.equals("MINI")) {
            newKey = "OMIN";
        } else if (key.equals("MAXA")) {
            newKey = "AMAX";
        } else if (key.equals("MINA")) {
            newKey = "AMIN";
        } else if (key.equals("ELEM")) {
            return key;
        } else if (key.equals("IMEAN")) {
            return key;
        } else if (key.equals("SUM")) {
            return key;
        } else if (key.equals("ISUM")) {
            return key;
        } else {
            return key;
        }
        // Only renamed keys reach here; keys that are current or unknown return unchanged above.
        M.deprecate("Use of " + key
                + "= is for legacy X-Midas compatibility only, "
                + "please use " + newKey + "=");
        if (key.equals("MAXI") || key.equals("MINI")) {
            // Offsets stay zero-based unless /ONEBASE is set, whatever the key name.
            M.warning("The results for " + key + "= will be zero-based rather"
                    + " than one-based.");
        }
        return newKey;
    }
}
