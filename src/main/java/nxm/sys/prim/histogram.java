/*
 * Builds a histogram of a scalar or complex 1000-type input into an SL output whose x axis starts
 * at start and steps by delta. open() settles the range, bin count and bin width from START, END,
 * DELTA and BINS, falling back to the full range of the input's format, and picks the working
 * buffer type. Each process() call reads one block, reduces complex values to one real value per
 * CXMODE, and adds to counts, either by bin or, in bit mode, as zero and one bits. The counts are
 * written on each call for piped input and once more on close().
 */
package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

public class histogram extends Primitive {
    private DataFile hi, ho;
    private Data data;
    private double start, end, delta;
    private int bins;
    /**
     * counts holds one tally per bin; tooSmall and tooLarge keep out-of-range values apart unless
     * specialInf folds them into the end bins.
     */
    private int counts[];
    private float offset, scale;
    private boolean specialInf, specialBit;
    private long totalCounted, tooSmall, tooLarge;
    private boolean complex;
    private int cxmode;

    /**
     * These constants number the entries of modeList from 1, in its order.
     */
    public static final int M_MAG   = 1;
    public static final int M_PHASE = 2;
    public static final int M_REAL  = 3;
    public static final int M_IMAG  = 4;

    public static final String modeList = "Mag,Phase,Real,Imag";

    public int open() {
        hi = MA.getDataFile("IN", "1000", "S#,C#", 1);
        hi.open();

        start    = MA.getD("START");
        end      = MA.getD("END");
        delta    = MA.getD("DELTA");
        specialInf = false;
    
        specialBit   = MA.getState("/BITS");

        bins     = MA.getL("BINS", -1);
        complex = (hi.getFormatMode()==67);
        if (complex)
            cxmode = Parser.find(modeList, MA.getS("CXMODE","MAG"), 0, 0, 1);

        // An empty or inverted range is replaced by the full value range of the input's format
        // type code; codes not listed keep the given range.
        if (end <= start) {
            switch(hi.getFormatType()) {
                case 66:
                    start = Byte.MIN_VALUE;
                    end   = Byte.MAX_VALUE;
                    break;

                case 78:
                    start = -8;
                    end   =  7;
                    break;

                case 80:
                    start = Byte.MIN_VALUE;
                    end   = Byte.MAX_VALUE;
                    // This format is always counted in bit mode, whatever /BITS says.
                    specialBit = true;
                    break;

                case 76:
                    start = Integer.MIN_VALUE;
                    end   = Integer.MAX_VALUE;
                    break;

                case 88:
                    start = Long.MIN_VALUE;
                    end   = Long.MAX_VALUE;
                    break;

                case 73:
                    start = Short.MIN_VALUE;
                    end   = Short.MAX_VALUE;
                    break;

                case 70:
                    start = (double) -Float.MAX_VALUE;
                    end   = (double) Float.MAX_VALUE;
                    // Float and double defaults span only the finite range, so infinities fall
                    // outside it and are later folded into the end bins.
                    specialInf = true;
                    break;

                case 68:
                    start = -Double.MAX_VALUE;
                    end   = Double.MAX_VALUE;
                    specialInf = true;
                    break;
                    
            }
        }

        // With neither DELTA nor BINS given, 512 bins are used; when BINS is positive it wins and
        // delta is derived from it.
        if ((delta <= 0) && (bins <= 0))
            bins = 512;

        // Halving end and start before subtracting keeps the span finite for the plus and minus
        // Double.MAX_VALUE defaults. For example, start 0, end 10 and bins 11 give delta
        // (5-0)/10*2 = 1. With DELTA 2.5 and no BINS, the count is (int)(10/2.5)+1 = 5. Bit mode
        // fixes two bins of width 1.
        if (specialBit) {
            delta = 1;
            bins = 2;
        }
        else if (bins > 0)
            delta = (end/2 - start/2)/(bins-1)*2;
        else
            bins = ((int) ((end-start)/delta))+1;

        // Bins are centred on start + k*delta because offset sits half a bin below start. With
        // start 0 and delta 1, 0.4 maps to floor(0.9)=0, 0.6 maps to floor(1.1)=1, and -0.6 maps
        // to -1, which counts as too small.
        scale  = (float) (1./delta);
        offset = (float) (start - 0.5/scale);

        ho = MA.getDataFile("OUT", "1000", "SL", 2);
        ho.setXUnits(32);
        ho.setXStart(start);
        ho.setXDelta(delta);
        ho.setSize(bins);
        ho.open();

        // The default transfer count fills about bufSize bytes of input, never under one element;
        // /TL overrides it.
        xfer = Math.max(1, (int) (bufSize/hi.dbpe));
        xfer = MA.getL("/TL", xfer);
    
        counts = new int[bins];
        totalCounted = 0;
        tooSmall = 0;
        tooLarge = 0;

        // Double and 64-bit integer input is read as doubles to keep precision; everything else is
        // read as floats. In bit mode the input is read as it is, since its bits are counted.
        if (specialBit)
            data = hi.getDataBuffer(xfer);
        else if ((hi.getFormatType() == 68) || (hi.getFormatType() == 88))
            data = hi.getDataBuffer(xfer, (byte) 68);
        else
            data = hi.getDataBuffer(xfer, (byte) 70);

        return 0;
    }

    public int process() {
        int read = hi.read(data);
        // A negative read ends with 9, while an empty read returns -1 without touching the counts.
        if (read<0) 
            return 9;
        else if (read==0)
            return -1;
        
        // Each complex element is reduced in place to one real value, so the loops below treat
        // read as a count of real values; any cxmode outside the four constants falls back to
        // magnitude.
        if (complex) 
            switch (cxmode) {
                case M_MAG:
                    DataOp.mag(data, data, read, DataOp.CS);
                    break;
                case M_PHASE:
                    DataOp.phase(data, data, read, DataOp.CS);
                    break;
                case M_REAL:
                    DataOp.real(data, data, read, DataOp.CS);
                    break;
                case M_IMAG:
                    DataOp.imag(data, data, read, DataOp.CS);
                    break;
                default:
                    DataOp.mag(data, data, read, DataOp.CS);
                    break;
            }

        if (specialBit) {
            int bps = Data.getBPS(data.type);
            // Bit mode walks raw bytes, so the loop covers read times the bytes per element (a
            // byte holds 8 packed bits).
            int nbytes = (bps > 0) ? read*bps : (read*(-bps)+7)/8;
            for (int i=0; i<nbytes; ++i) {
                byte b = data.getB(i);
                // Masking each shifted bit with 1 isolates it even though b is a signed byte, so a
                // byte of -1 yields 8 ones.
                int ones = (((b>>0)&1) + ((b>>1)&1) + ((b>>2)&1) + ((b>>3)&1) +
                            ((b>>4)&1) + ((b>>5)&1) + ((b>>6)&1) + ((b>>7)&1));
                counts[0] += (8-ones);
                counts[1] += ones;
            }
            // totalCounted grows by bytes here, not by bits.
            totalCounted += nbytes;
        }
        else if (data.type == 68) {
            double a[] = data.castD(true);
            for (int i=0; i<read; ++i) {
                // The index is floored, so values below the first bin's lower edge count as too
                // small.
                int I = (int) Math.floor((a[i]/2 - start/2)/(delta/2) + 0.5);
                if (I<0)
                    ++tooSmall;
                else if (I>=bins)
                    ++tooLarge;
                else
                    ++counts[I];
            }
            data.uncast(a, false);
            totalCounted += read;
        }
        else {
            float a[] = data.castF(true);
            for (int i=0; i<read; ++i) {
                // Java's int cast saturates, so values far outside the range, infinities included,
                // still land as too small or too large, and a NaN casts to index 0, the first bin.
                int I = (int) Math.floor((a[i]-offset)*scale);
                if (I<0)
                    ++tooSmall;
                else if (I>=bins)
                    ++tooLarge;
                else
                    ++counts[I];
            }
            data.uncast(a, false);
            totalCounted += read;
        }

        // Both tallies are reset after each fold, so each out-of-range value is added to an end
        // bin just once.
        if (specialInf) { // we'll jam these into the first and last bins of the histogram
            counts[0] += tooSmall;
            counts[bins-1] += tooLarge;
            tooSmall = 0;
            tooLarge = 0;
        }

        // For piped input the whole running tally is written after every block, so each write
        // holds the counts so far, not just this block's.
        if (hi.isPipe()) 
            this.ho.write(new Data(this.counts));

        return 0;
    }

    public int close() {
        hi.close();
        // The final counts are written once more here, after any per-block writes.
        ho.write(new Data(counts));
        ho.close();
        
        if (verbose) {
            long skipped = tooSmall + tooLarge;
            long total   = totalCounted + skipped;
            M.terminal.writeln("Input file            : "+hi.getName());
            M.terminal.writeln("Output file           : "+ho.getName());
            M.terminal.writeln("Start                 : "+start);
            M.terminal.writeln("End                   : "+end);
            M.terminal.writeln("Delta                 : "+delta);
            M.terminal.writeln("Bins                  : "+bins);
            M.terminal.writeln("Total points          : "+total);
            M.terminal.writeln("  Counted             : "+totalCounted);
            M.terminal.writeln("  Skipped (total)     : "+skipped);
            M.terminal.writeln("  Skipped (N < start) : "+tooSmall);
            M.terminal.writeln("  Skipped (N > end)   : "+tooLarge);
        }

        return 0;

    }
}
