package nxm.sys.lib;

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * I/O resource for names with a four-character "pipe" prefix, holding one endpoint (writer or
 * reader) of a shared Pipe.
 */
public class PipeResource extends IOResource {

    public Pipe pipe;
    public int outlet; // outlet number
    public String name; // full name string
    public DataFile df;
    public int pipeSize; // desired size if opened for writing
    public double pause = .0125;
    public static boolean POLLING = true;
    private double initialConnectSeekPos = 0;

    // Return true for stream-connected resources
    public boolean isStream() {
        return true;
    }

    // Return true if the stream can block
    public boolean isStreaming() {
        // Reports false only when this outlet's file is closed and either a next file is chained
        // or the input is closed.
        if (pipe == null) return true;
        DataFile df = pipe.getDataFile(outlet);
        if (df == null) return true;
        if (df.isOpen) return true;
        if (df.getNextDataFile() != null) return false;
        if (pipe.inlet == 0) return false;
        return true;
    }

    public boolean exists(){
        name = urlstr.substring(4).toUpperCase(); // ignore pipe: prefix
        return M.pipes.containsKey(name);
    }

    synchronized public boolean open() {
        pipe = (Pipe) M.pipes.get(name);
        if (dir <= 0) { // Open for reading
            // With dir <= 0, attach takes the reader path and pipe must already exist, or this
            // throws.
            outlet = pipe.attach(dir, df);
            initTimecode();
        }
        else { // Open for writing
            if(pipe == null) {
                int maxOutlets = Pipe.DEFAULT_MAX_OUTLETS;
                if(qualTable != null){
                    maxOutlets = qualTable.getL("MAXOUTLETS", maxOutlets);
                }
                pipe = new Pipe(M, name, maxOutlets); // make the pipe
                // Only the creating writer sets the buffer size; writers joining an existing pipe
                // keep its size.
                pipe.setSize(pipeSize); // of specified size
                outlet = pipe.attach(dir, df);
                M.pipes.put(name, pipe);
            } else { // attach to the existing pipe
                outlet = pipe.attach(dir, df);
                M.pipes.put(name, pipe);
            }
        }
        pause = M.pause;
        if(M.macro != null){
            pause = M.macro.lines[1].getD("/POLL", pause);
        }
        // Reader attach returns 0 when all outlets are taken, which does not count as open.
        isOpen = (dir <= 0) ? (outlet > 0) : (outlet >= 0);
        return isOpen;
    }

    synchronized public boolean close() {
        if (pipe == null) {
            return true;
        }
        pipe.detach(outlet, df);
        // The pipe is unregistered only when the writer closes and no input stays open.
        if (outlet == 0 && pipe.inlet == 0) {
            M.pipes.remove(name);
        }
        return true;
    }

    public boolean delete() {
        M.pipes.remove(name);
        return true;
    }

    public long getLength() {
        return (long)pipe.inPtr;
    }

    public boolean seek(long pos) {
        if (outlet > 0) pipe.outPtr[outlet] = pos;
        offset = pos;
        return true;
    }
    public long seek() {
        if (outlet > 0) return (long)pipe.outPtr[outlet];
        return (long)pipe.inPtr;
    }

    public long avail() {
        return (long)pipe.avail(outlet);
    }

    public boolean isReady(int length) {
        return pipe.isReady(outlet, length);
    }

    public int read(byte[] b, int pos, int len) {
        return read(b, 0L, pos, len);
    }

    public int write(byte[] b, int pos, int len) {
        return write(b,0L,pos,len);
    }

    public int read(long address, int pos, int len) {
        return read(null, address, pos, len);
    }

    public int write(long address, int pos, int len) {
        return write(null, address, pos, len);
    }



    private int read(byte[] b, long address, int pos, int len){
        int bytes = 0;
        int ptr = pos;
        if (outlet > 0) pipe.want[outlet] = len;
        while (len > 0) {
            if((bytes = pipe.read(b,address, ptr ,len, outlet)) > 0) {
                len -= bytes;
                ptr += bytes;
            }
            else if (bytes < 0) {
                break;
            }
            else { // nothing to do yet...
                // Stops waiting once the owning command changes state, so a command blocked on an
                // empty pipe can still shut down.
                if (df.cmd != null && df.cmd.isStateChanged()) break;
                if (stepOthers()) continue;
                if (POLLING) {
                    Time.sleep(pause);
                }
                else {
                    try {
                        // Called without owning the pipe monitor, so this throws and the exception
                        // is swallowed; the loop then retries at once.
                        pipe.wait();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        this.offset = (long)pipe.outPtr[outlet];
        if (!POLLING) {
            pipe.awaken(); // wake up writers waiting on a full pipe
        }
        // An end or switch signal is returned only when no data was read in this call; partial
        // data wins.
        if (bytes < 0 && ptr == pos ) {
            return(bytes);
        }

        propagateTimecode();
        return(ptr-pos);
    }


    private int write(byte[] b, long address, int pos, int len){
        int bytes = 0;
        int ptr = pos;
        if (outlet == 0) pipe.want[0] = len;
        while (len > 0){
            if((bytes = pipe.write(b,address,ptr,len, outlet)) > 0){

                len -= bytes;
                ptr += bytes;
            }
            else if (bytes < 0) {
                // termination error
                break;
            }
            else {
                if (stepOthers()) continue;
                if (POLLING) {
                    Time.sleep(pause);
                }
                else {
                    try { pipe.wait(); }
                    catch (Exception e) {
                    }
                }
            }
        }
        this.offset = (long)pipe.inPtr;
        if (!POLLING) {
            pipe.awaken(); // wake up readers waiting on empty pipe
        }
        // A failure is returned only if nothing was written.
        if (bytes < 0 && ptr == pos){
            return(bytes);
        }
        return(ptr-pos);
    }

    /** The commands of this thread waiting on a pipe inside a step (not to be stepped again). */
    private static final ThreadLocal<List<Command>> WAITING = new ThreadLocal<List<Command>>() {
        @Override protected List<Command> initialValue() { return new ArrayList<Command>(); }
    };

    /**
     * While the command of this end waits for its pipe, lets the other commands of the pipe take a
     * step when they run on this same thread: the commands of a macro's pipe run one after the
     * other on the macro's thread, so a reader waiting for data (or a writer for room) would
     * otherwise wait for ever. A command that is itself waiting further up this thread is skipped,
     * and so is a primitive that could not process without waiting (see Primitive.processReady),
     * as it might wait for one further up; one that ends in its step is exited and checked out as
     * the macro does.
     * @return true if another command did something
     */
    private boolean stepOthers() {
        Command c = (df != null) ? df.cmd : null;
        Macro engine = (c != null && c.M != null) ? c.M.macro : null;
        if (engine == null || c.thread != Thread.currentThread() || !engine.thisIsMe()
                || c.M.pipeMode == 0) return false;
        List<Command> waiting = WAITING.get();
        KeyVector<?> cmds = engine.getPrimitives();
        boolean ran = false;
        waiting.add(c);
        try {
            for (int i = 0; i < cmds.size(); i++) {
                Object o = cmds.get(i);
                if (!(o instanceof Command) || waiting.contains(o)) continue;
                Command other = (Command)o;
                if (other.state == Command.DONE || other.state == Command.EXIT) continue;
                if (other.state == Command.PROCESS && other instanceof Primitive
                        && ((Primitive)other).processReady() <= 0) continue;
                if (other.runSingle() == 0) ran = true;
                if (other.state == Command.DONE || other.state == Command.EXIT) {
                    other.runExit();
                    other.checkout();
                }
            }
        } finally {
            waiting.remove(c);
        }
        return ran;
    }

    public String[] getEntryList(java.io.FilenameFilter ff) {
        return filterEntries(ff, M.pipes.getKeys());
    }

    public IOResource getEntry(String path) {
        return null;
    }

    public Time lastModifiedTime() {
        return new Time(pipe.lastModified);
    }

    public long lastModified() {
        return (long) Time.toJ1970(pipe.lastModified);
    }

    public void connect(int connectMode) {
        if(connectMode > 0 && outlet == Pipe.DISCON) {
            outlet = pipe.attach(dir, df);
        }
        if(connectMode < 0 && outlet > 0){
            outlet = pipe.detach(outlet, df);
        }
    }

    public int readHeader(byte[] buffer) {
        return pipe.readHeader(buffer, outlet);
    }

    public int writeHeader(byte[] buffer) {
        return pipe.writeHeader(buffer, outlet);
    }

    private void initTimecode() {
        DataFile lastDataFile = df.getPreviousDataFile();
        // The first file in a stream takes its timeline from the pipe's file at the connect
        // position; later files continue one delta after the previous file's last sample.
        if (lastDataFile == null) { //first file in stream
            df.newTimeLineFromDF(pipe.getDataFile(outlet));
            initialConnectSeekPos = pipe.getDataFile(outlet).seek();
            propagateTimecode();
        }
        else {
            Time t = lastDataFile.getTimeAt(lastDataFile.seek(), null)
                    .addSec(lastDataFile.getDelta());
            df.newTimeLineFromDF(lastDataFile);
            df.setTimeAt(0, t);
        }
    }

    private void propagateTimecode() {
        DataFile outDF = pipe.getDataFile(outlet);
        // Converts the reader's element count into the writer file's elements through the
        // bytes-per-element ratio, e.g. 10 elements of 8 bytes against 4-byte elements gives 20.
        double translatedSeek = Math.floor(
                df.seek() * df.getBPE() / outDF.getBPE());
        Time t = outDF.getTimeAt(initialConnectSeekPos +
                translatedSeek, null);
        df.setTimeAt(t);
    }
}
