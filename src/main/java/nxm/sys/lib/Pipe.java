package nxm.sys.lib;

import nxm.sys.inc.Chainable;

/**
 * Ring buffer shared by one writer (outlet 0) and up to maxOut readers (outlets 1..maxOut);
 * pointers are absolute byte counts, taken modulo size to index the buffer.
 */
public class Pipe implements Chainable {

    // Constants
    public static final boolean DEBUG = false;
    /**
     * Outlet value meaning "not connected"; detach returns it for readers and accessors treat it
     * as no outlet.
     */
    public static final int DISCON = -2;
    static final int DEFAULT_MAX_OUTLETS = 8;

    // I/O pointers
    @Deprecated public int inlet = 0;
    @Deprecated public int outlets = 0;
    @Deprecated public int outMask = 0;
    @Deprecated public int maxOut = DEFAULT_MAX_OUTLETS;
    @Deprecated public int size = 131072; // 128K buffer
    @Deprecated public double inPtr = 0d;
    @Deprecated public double[] outPtr;
    @Deprecated public byte[] buffer; // byte-array data buffer

    protected Midas M; // current MIDAS context
    protected String name; // pipe name
    protected Command[] refs; // associated Command reference array
    protected boolean[] restart; // restart-attachment switches
    protected DataFile[] dfc; // current dataFile references
    protected DataFile[] dfx; // all-time dataFile references
    protected double timeLast = 0d; // for measuring input rates
    protected double inPtrLast = 0d; // for measuring input rates
    protected double lastModified;
    protected int[] want; // bytes each end asked for in its last read or write (0 before the first)

    public Pipe(Midas m, String n){
        this(m, n, DEFAULT_MAX_OUTLETS);
    }


    /**
     * maxOutlets is capped at 31 because reader n uses bit n-1 of the int outMask; arrays get one
     * extra slot because index 0 is the writer.
     */
    public Pipe(Midas m, String n, int maxOutlets){
        if (maxOutlets > 31)
            throw new IllegalArgumentException("Cannot set max outlets"
                    +" (pipe readers) > 31, given "+maxOutlets);
        // allocate the per-outlet state
        M = m;
        name = n;
        maxOut = maxOutlets;
        // Index 0 holds the writer's state, indices 1..maxOut the readers'.
        outPtr = new double[maxOutlets+1];
        refs = new Command[maxOutlets+1];
        restart = new boolean[maxOutlets+1];
        dfc = new DataFile[maxOutlets+1];
        dfx = new DataFile[maxOutlets+1];
        want = new int[maxOutlets+1];
        lastModified = Time.current();
    }

    public String toString(){
        return "Raw Pipe Name=" + name;
    }

    /**
     * Reader attach when outlet < 0, or outlet is 0 and df is absent or belongs to a command other
     * than the current writer; otherwise df becomes the input. Returns the outlet used, or 0 when
     * no reader slot is free.
     */
    synchronized public int attach(int outlet, DataFile df) {
        boolean found = false;
        int bit;

        // attach a pipe reader
        if (outlet <= 0 && (outlet != 0 || df == null || df.cmd != refs[0])) {
            // look for an unused outlet
            for (int o=1; o<=maxOut && !found; o++) {
                // Reader o owns bit o-1, so outlet 1 is bit 0 and outlet 8 is bit 7.
                bit = 1<<(o-1);
                // reuse an old outlet only if it is of the same context
                if (restart[o] && (outMask&bit) != 0 &&
                        df != null && df.cmd == refs[o]) {
                    // A restarted slot still held in outMask is reused only by the same command,
                    // which continues where it left off.
                    outlet = o;
                    found = true;
                    // link these DataFiles together
                    dfx[outlet] = linkDataFiles(dfx[outlet], df);
                }
                else if (!restart[o] && (outMask&bit)==0){
                    outlet = o;
                    found = true;
                    outMask |= bit;
                    outlets = Math.max(outlets, outlet);
                    // assume the reader is caught up to the writer
                    outPtr[outlet] = inPtr;
                    // set the current DataFile ref
                    // to the same as the current writer
                    dfc[outlet] = dfc[0];
                }
            }
            if (found) {
                // set the appropriate attached Command,
                // io reference and reset restart boolean
                refs[outlet] = (df != null) ? df.cmd : null;
                restart[outlet] = false;
                dfx[outlet] = df;
            }
        }
        else { // input attach
            // Only one writer; a new input attach replaces the previous one and chains its
            // DataFile after the old one so readers can move on.
            inlet = 1; // one-per-pipe
            // Marks where this file's data begins in the stream so readers can switch to it at
            // that pointer.
            df.setDataStart(inPtr);
            if (dfc[0] != null){
                dfc[0] = linkDataFiles(dfc[0], df);
                dfc[0].close();  // close previous data file
            }
            if (dfx[0] != null)
                dfx[0] = linkDataFiles(dfx[0], df);
            // allow for a concatenation of continuous-memory streams
            dfc[0] = df;
            dfx[0] = df;
            refs[0] = df.cmd;
            restart[0] = false;
        }
        return found ? outlet : 0;
    }

    /**
     * Chains dfb after dfa and returns dfa; null dfa leaves nothing linked. When both are the same
     * object a copy is linked instead, since a file cannot be its own next.
     */
    private DataFile linkDataFiles(DataFile dfa, DataFile dfb) {
        if (dfa != null) {
            if (dfa == dfb)  // avoid linking a dataFile to itself
                dfa = dfb.copy();
            dfa.setNextDataFile(dfb);
            dfb.setPreviousDataFile(dfa);
        }
        return dfa;
    }

    synchronized public int detach(int outlet, DataFile df) {
        // Flag bit 0x100 on the DataFile forces the outlet to stay reserved for a restart.
        return detach(outlet, df, (df.flags & 0x100) != 0);
    }

    private synchronized int detach(int outlet, DataFile df, boolean forceRestart) {
        int bit;
        if (outlet == DISCON) return outlet;
        // Assumes dfc[outlet] is set; detaching an outlet never attached throws.
        DataFile dfNext = dfc[outlet].getNextDataFile();
        boolean found = forceRestart || dfNext != null;
        restart[outlet] = found;
        if (outlet == 0) {
            if (!found) {
                inlet = 0;
            }
            // The writer slot is always marked restart, even when the stream ends.
            restart[outlet] = true; // writer always preserves stream context
        }
        else { // outlet > 0
            bit = 1<<(outlet-1);
            // continue with the next linked dataFile
            if (dfNext != null) {
                dfc[outlet] = dfNext;
                outPtr[outlet] = dfNext.getDataStart();
                restart[outlet] = true;
            }
            else if (!restart[outlet]) {
                // Only a reader neither restarting nor chained gives up its mask bit.
                outMask &= ~bit;
            }
            // renormalize outlets
            int next;
            // Lowers outlets to one past the highest bit still set, e.g. mask 0b0101 gives outlets
            // 3.
            for (next=outlets-1; next >= 0 && (outMask&(1<<next))==0; next--);
            outlets = next+1; // adjust total outlets
            outlet = DISCON;
        }
        return outlet;
    }

    /**
     * Returns the lowest read pointer of all attached outlets, detaching
     * restarted outlets that did not reconnect.
     */
    public double lastOut() {
        double low = inPtr;
        for (int o=0; o < outlets; o++) {
            if ( (outMask&(1<<o)) != 0 && outPtr[o+1] < low) {
                if (restart[o+1]) { // inactive outlet?
                    // Lock covers the check and detach so a reconnecting reader cannot attach
                    // between them.
                    synchronized (this) { // synchronized to prevent
                        // trap checks DF flag, then detach() or inlet
                        // moves on and isn't closed yet, and prevents
                        // another outlet from attaching to the DF.
                        if (refs[o+1].state != 7
                                && (dfx[o + 1].getFlags() & 0x4000) == 0) {
                            M.info("PIPE: " + Convert.ref2String(refs[o + 1])
                                    + " restarted, but did not reconnect to " + name);
                            detach(o + 1, dfx[o + 1], false);
                        }
                    }
                }
                // A reader dropped here still limits the writer for this call, since its pointer
                // was already lower.
                low = outPtr[o+1];
            }
        }
        outPtr[0] = low;
        return low;
    }

    public int readHeader(byte[] buffer, int outlet) {
        if (outlet == DISCON) return 0;
        int bytes = Math.min(buffer.length, dfc[outlet].hb.length);
        System.arraycopy(dfc[outlet].hb, 0, buffer, 0, bytes);
        return bytes;
    }

    public int writeHeader(byte[] buffer, int outlet) {
        int bytes = Math.min(buffer.length, dfc[outlet].hb.length);
        System.arraycopy(buffer, 0, dfc[outlet].hb, 0, bytes);
        lastModified = Time.current();
        return bytes;
    }

    // test for data availability
    public double avail(int outlet) {
       double avail;
       if (outlet == 0) {
           // Writer's free space: size minus the unread span behind the slowest reader.
           avail = size - (inPtr-lastOut());
       }
       else if (outlet >= 0 && outlet <= maxOut) {
           double dfMark = inPtr;
           DataFile df = dfc[outlet];
           // When a next file is chained, reading stops at this file's end instead of the write
           // pointer.
           if (df.getNextDataFile() != null) {
               dfMark = df.getDataStop();
           }

           avail = dfMark - outPtr[outlet]; // max bytes readable
           if (avail > 0.0) {
               // data is ready to read
           }
           else if (avail < 0) {
               avail = 0.0;
           }
           else if (df.getNextDataFile() != null) {
               avail = -2;
           }
           else if (inlet == 0) {
               // Returns -1 when the input is closed and drained, -2 when the next chained file
               // should be opened, -3 for a bad outlet or overflow.
               avail = -1.0; // end session if pipe input isn't open
           }
       }
       else { // invalid outlet
           avail = -3.0;
       }
        if (avail > size){
            // something is horribly wrong !
            M.warning("Pipe overflow detected for " + name
                    +" closing pipe reader."+" avail="+avail+" > size="
                    +size+"! outlet="+outlet);
            avail = -3.0; // shutdown the reader.
        }
       return(avail);
    }

    /**
     * Tells how many transfers a command can make on this pipe without waiting: as a reader, how
     * many times the pipe holds what its last read asked for (a reader whose input has ended, or
     * moves on to the next file, does not wait); as the writer, how many times there is room for
     * what its last write gave. Before its first transfer an end needs one byte.
     * @return the number of transfers, Integer.MAX_VALUE when the command has no end here
     */
    public int transfersReady(Command cmd) {
        int n = Integer.MAX_VALUE;
        for (int o = 0; o <= maxOut; o++) {
            if (refs[o] != cmd || (o == 0 ? inlet == 0 : !isAttached(o))) continue;
            double a = avail(o);
            if (a < 0) continue;
            n = (int)Math.min(n, Math.floor(a / Math.max(1, want[o])));
        }
        return n;
    }

    // test for data availability
    public boolean isReady(int outlet, int length) {
        // Throws rather than waiting forever, since a transfer larger than the buffer can never
        // fit.
        if (length > size) throw new MidasException("Transfer length of "
                + length + " bytes exceeds pipe size of " + size + " bytes");
        if (outlet <= 0 || outlet > maxOut) {
            throw new MidasException("Invalid outlet number " + outlet);
        }
       double dfMark = inPtr;
       DataFile df = dfc[outlet];
       if (df.getNextDataFile() != null) {
           dfMark = df.getDataStop();
       }

       double avail = dfMark - outPtr[outlet]; // max bytes readable
       // True also on closed input or a chained next file, so the caller wakes to see the end or
       // switch files.
       return(avail >= length  || inlet == 0 // terminate pipe outlet
               || df.getNextDataFile() != null); // move to next file part
    }

    private void debug(String msg, DataFile df, int outlet) {
        String owner = df == null ? null : Convert.ref2String(df.cmd);
        debug(msg + " owner=" + owner + " outlet=" + outlet);

    }

    private void debug(String s) {
        String dbgMsg = "Pipe " + name + ": " + s;
        if (M != null) M.info(dbgMsg);
        else Shell.info(dbgMsg);
    }


    /**
     * Here bytes is the source offset and size the requested count. Returns bytes copied, 0 when
     * full or when pipeMode is 3, -1 when pipeMode is 5 or 0.
     */
    public int write(byte[] va, long address, int bytes, int size, int outlet) {
        if (M.pipeMode == 3) return 0;
        if (M.pipeMode == 5 || M.pipeMode == 0)
            return -1; // pipe not available, so this chomp fails
        double low = lastOut();

        int ptr = (int)(inPtr % this.size); // address pointer in pipe

        // Limits one copy to the end of the buffer; for example, ptr 131000 in a 131072 buffer
        // lets 72 bytes through and wraps on the next call.
        int xfer = this.size - ptr; // max linear transfer this cycle
        if (xfer < size) size = xfer; // data to next buffer fold
        // Never overwrites data the slowest reader has not consumed.
        xfer = this.size - (int)(inPtr-low); // free bytes to end of frame
        if (xfer < size) size = xfer;

        if (size > 0) {
            if (address != 0) {
                Native.p2ja(address, bytes, buffer, ptr, size);
            } else {
                System.arraycopy(va, bytes, buffer, ptr, size);
            }
            inPtr += size;
            lastModified = Time.current();
        }
        else size = 0;
        return (size);
    }


    /**
     * Returns bytes read, 0 if nothing yet, -1 at end with input closed, -2 to switch to the next
     * chained file.
     */
    public int read(byte[] va, long address, int bytes, int size, int outlet) {
        if (M.pipeMode == 3) return 0;
        if (M.pipeMode == 5 || M.pipeMode == 0)
            return -1; // pipe not available, so this chomp fails
        DataFile df = dfc[outlet];
        double ptr = outPtr[outlet];
        int bufPtr = (int)(ptr % this.size); // bufPtr pointer in pipe
        int xfer = this.size - bufPtr; // max linear transfer this cycle
        if (xfer < size) size = xfer; // data to next buffer fold
        double dfMark = inPtr;
        if (df.getNextDataFile() != null) {
            dfMark = df.getDataStop();
        }

        // Readable span ends at the write pointer or at this file's stop when another file is
        // chained.
        xfer = (int)(dfMark - ptr);
        if (xfer < size) size = xfer; // to all of currently available data
        if (size > 0) {
            if (size > this.size) {
                size = this.size;
            }
            if (address != 0) {
                Native.ja2p(this.buffer, bufPtr, address, bytes, size);
            } else {
                System.arraycopy(this.buffer, bufPtr, va, bytes, size);
            }
            outPtr[outlet] = ptr + size;
        }
        else {  // nothing available
            if (df.getNextDataFile() != null) {
                size = -2; // signal to next dataFile
            }
            else {  // true EOF
                if (inlet == 0) {
                    size = -1;
                } else {
                    size = 0;
                }
            }
        }
        return (size);
    }

    // return transport-layer inlet and outlet IDs
    public short getInlet() { return (short)inlet; }
    public short getOutlets() {return (short)outlets; }

    // return the outlet mask
    @Deprecated public int getOutMask() { return outMask; }

    public boolean isAttached(int outlet) {
        if(outlet==0)
            return dfc[0] != null;
        else
            return ((outMask&(1<<(outlet-1))) != 0);
    }



    // return the max outlet parameter for subscription processing
    @Deprecated public int getMaxOut() { return maxOut; }
    public int getMaxOutlets() { return maxOut; }

    // return the allocated size in bytes of the buffer
    public int getSize() { return size; }
    // return the current input and output byte pointers
    public double getInByte() { return inPtr; }
        public double getOutByte() { return outPtr[0]; }
    public double getOutByte(int outlet) { return outPtr[outlet]; }
    // return the number of bytes available to read
    public double getAvail() { return inPtr - outPtr[0]; }
    // return the rate at which data is being written to/through the pipe
        public double getRate() {
        double now = Time.current();
        // Bytes per second since the last call; each call resets the baseline, and the first call
        // measures from time zero.
        double rate = (inPtr - inPtrLast) / (now - timeLast);
        timeLast = now;
        inPtrLast = inPtr;
        return (rate);
    }
    // return current data file
    public DataFile getDataFile() {
        return dfc[0];
    }
    public DataFile getDataFile(int outlet) {
        return(outlet == DISCON ? null : dfc[outlet]);
    }

    public Object getOwner(int outlet) {
        return outlet != DISCON ? refs[outlet] : null;
    }

    // set the IO buffer size
    public void setSize(int bytes){
        // A repeat call with the same size keeps the existing buffer and its data.
        if(buffer != null && bytes == size) return;
        int oldmode = M.pipeMode;
        // In mode 2 pipes are switched to mode 3, where reads and writes return 0, and given 0.2 s
        // to settle before the buffer is replaced.
        if(M.pipeMode == 2){
            M.pipeMode = 3;
            Time.sleep(0.2);
        }
        buffer = new byte[bytes];
        size = bytes;
        if(M.pipeMode != oldmode)
            M.pipeMode = oldmode;
    }

    // set the byte pointers - for pre-positioning a buffer
    public void setInByte(double in) {
        inPtr = in;
    }
        public void setOutByte(double out) {
        outPtr[0] = out;
    }
    public void setOutByte(int outlet, double out) {
        outPtr[outlet] = out;
    }

    public Object getNextLink() {
        return dfc[0];
    }

    public Object getPrevLink() {
        return null;
    }


    synchronized public void awaken(){
        notifyAll();
    }

    public String getName() {
        return name;
    }


    public double getLastModified() {
        return lastModified;
    }

}
