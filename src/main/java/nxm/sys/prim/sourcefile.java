package nxm.sys.prim;

import java.util.List;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

//--------------------------------------------- class sourcefile
/**
 * Read from a DataFile and write to the next pipe element,
 * optionally paced to real time.
 * <p>
 * The file is traversed over a list of start/stop offsets;
 * the replay mode decides what happens after each pass.
 */
public class sourcefile extends Primitive {
    public double offout;      // current offset out
    public double off;         // current offset in
    public double[] start;     // current list of start offsets
    public double[] stop;      // current list of stop offsets
    public int replay;         // replay mode
    public double startTime;   // start time of input file
    public DataFile hin, hout; // input and output
    // private variables
    private Data dbi, dbo;      // data buffers
    private double dur;        // playing duration
    private double slip;       // slip value
    private int red;           // reduction
    private int tl;            // transfer length
    private float[] fbuf;
    private boolean selfpace = true; // true to pace at rt
    private boolean reset = false; // when set_start_stops received
    private double time; // for self paceing
    private double tdelay;   // pacing delay per transfer
    private double tlast = 0.0;    // time of last write / sec
    private int idx;          // current node index
    private int pass = 0;     // number of executions thru running file
    // replay modes
    // rABORT must be highest value
    private static int rFILE = -1;
    private static int rSTOPPED = 0;
    private static int rONESHOT = 1;
    private static int rCONTINUOUS = 2;
    private static int rSTOPTOP = 3;
    private static int rSTOPNOW = 4;
    private static int rNFSTOP = 5;
    private static int rNFONESHOT = 6;
    private static int rNFCONTINUOUS = 7;
    private static int rABORT = 8;
    /**
     * The position in the list counts from replayListOffset, so -NShot=-3 and File=-1 up to
     * Abort=8, matching the r* constants.
     */
    public static String replayList = "-NShot,File,Stopped,OneShot,Continuous,StopTop,StopNow,NFStop,NFOneShot,NFConfinuous,Abort";
    // value of the first entry in replayList
    private static int replayListOffset = -3;

    //------------------------------------------------------------ open
    @Override
    public int open() {
        hin = MA.getDataFile("IN");
        hin.open();

        // set default parameters
        tl = MA.getL("/TL", 4096);
        initFile();
        hout = MA.getDataFile("OUT", hin, 0);
        // Output samples are red input samples apart, so the output delta is increased by the
        // reduction.
        hout.setDelta(hin.getDelta() * red);
        hout.open();

        // get data buffer for output
        dbo = hout.getDataBuffer(tl);
        // Uses the replay field's current value, which starts at 0 (STOPPED), as the default.
        replay = MA.getSelectionIndex("/REPLAY", replayList, replay, replayListOffset);

        return 0;
    }
    //-------------------------------------------------------- openFile
    public int openFile(String filename) {

        if(verbose) {
            M.info("Sourcefile: Opening file " + filename);
        }

        hin = new DataFile();
        hin.init(M, filename);
        hin.open();
        initFile();
        return 1;
    }
    //---------------------------------------------------------- initFile
    private void initFile() {
        // set default parameters
        selfpace = MA.getState("/RT", hin.isFile());
        idx = 0;

        start = new double[1];
        stop = new double[1];
        // Offsets are in input samples. STOP defaults to the file size, which plays the whole
        // file.
        start[idx] = off = MA.getD("START");
        stop[idx] = MA.getD("STOP", hin.size);

        dur = MA.getD("DURATION");   // not used
        red = MA.getL("REDUCTION");  // input reduction
        slip = MA.getD("SLIP", 0.0);    // not used
        // Each transfer advances tl*red input samples, so pacing waits for that much input time.
        tdelay = tl * hin.getDelta() * red;  // xmit tl samples, but multiply by reduction
        dbi = hin.getDataBuffer(tl); // input buffer
        startTime = hin.getStart();
    }
    //----------------------------------------------------------- close
    public int closeFile(String filename) {

        // close the input file
        hin.close();
        return 1;
    }
    /**
     * Copies one buffer from hin to hout, pacing if selfpaced.
     * At the stop offset or end of data, moves to the next start
     * offset and updates the replay mode.
     */
    public int process() {
        int n;

        // check for break out
        if(replay == rABORT) {
            return 9;
        }
        if(replay == rSTOPNOW) {
            replay = rSTOPPED;
        }
        if(replay == rSTOPPED) {
            return -1;
        }// dont return 9 or we terminate

        // get some data
        n = hin.read(dbi, off, tl);

        if(n > 0) { // write current buffer
            if(selfpace) { // pace the handler
                time = Time.current();
                while(time - tlast < tdelay - 0.001) {
                    Time.sleep(0.001);
                    time = Time.current();
                }
                tlast = time;
            }

            // write data in buffer
            dbo = dbi;
            hout.write(dbo, n);
            offout = off * hin.getDelta() + startTime;
        }
        // update for next buffer
        off += n * red;

        // check for end of file
        if(n <= 0 || off > stop[idx]) {
            // setup next start to write
            idx = ++idx % start.length; // next idx
            if(reset) {
                idx = 0;
            }
            off = start[idx];
            reset = false;

            // update pass
            pass++;

            // handle replay mode
            if(replay == rFILE) {
                replay = rABORT;
            }
            // Negative N-shot modes count up once per pass and reach File (-1), which aborts after
            // one further pass.
            if(replay < rFILE) {
                replay++;
            }
            // Stops after a single pass, and StopTop also stops at the segment boundary;
            // Continuous simply loops.
            if(replay == rONESHOT) {
                replay = rSTOPPED;
            }
            if(replay == rSTOPTOP) {
                replay = rSTOPPED;
            }
            // fall thru...return 0
        }
        return 0;
    }
    //---------------------------------------------------- processMessage
    public int processMessage(Message msg) {
        if(msg.name.equals("OPENFILE")) {
            return openFile((String) msg.data);
        }
        if(msg.name.equals("CLOSEFILE")) {
            return closeFile((String) msg.data);
        }
        return super.processMessage(msg);
    }
    //----------------------------------------------------- close
    /**
     * Close sourcefile.
     */
    public int close() {
        hin.close();
        hout.update();
        hout.close();

        return 0;
    }
    //----------------------------------------------------- setStart
    /**
     * Offset in file can be set directly.
     * Sets off=start.
     */
    public void setStart(double tstart) {
        start = new double[1];
        idx = 0;
        // The start time is converted to a sample offset, for example (t−startTime)/delta.
        off = (tstart - startTime) / hin.getDelta();
        offout = off * hin.getDelta() + startTime;
        start[idx] = off;
    }
    //----------------------------------------------------- setStop
    /**
     * Stop offset in file can be set directly.
     * A value of -1 means the end of the file.
     */
    public void setStop(double tstop) {
        stop = new double[1];
        idx = 0;
        // -1 selects the end of the file, so any other value is treated as a time.
        if(tstop == -1.0) {
            stop[idx] = hin.size;
        } else {
            stop[idx] = (tstop - startTime) / hin.getDelta();
        }
    }
    //------------------------------------------------- setStartStops
    /**
     * Sets the start/stop offsets from a table whose rows
     * hold INDX, START and STOP.
     */

    public void setStartStops(Table table) {
        int idx, size;
        Table row;

        // an empty table leaves the current start stops
        size = table.size();
        if(size > 0) {
            start = new double[size];
            stop = new double[size];

            // loop over table data and turn into start stops 
            Table.Iterator iter = table.iterator();
            while(iter.getNext()) {
                row = table.getTable(iter.key);
                idx = (int) row.getI("INDX");
                // Rows whose INDX is out of range are skipped with a warning; their slots stay at
                // 0.
                if(idx < size) {
                    start[idx] = (row.getD("START") - startTime) / hin.getDelta();
                    stop[idx] = (row.getD("STOP") - startTime) / hin.getDelta();
                } else {
                    M.warning("Error in Sourcefile - index out of bounds");
                }
            }
            reset = true;       // make sure we start at beginning
        }
    }

    public void setStarts(List<?> starts) {
        if(verbose) {
            M.info("Sourcefile: TBD - STARTS: " + starts.toString());
        }
    }

    public void setStops(List<?> stops) {
        if(verbose) {
            M.info("Sourcefile: TBD - STOPS: " + stops.toString());
        }
    }

    public int restart() {
        super.restart();
        return 0;
    }

    //----------------------------------------------------- setReplay
    public int getReplay() {
        return replay;
    }

    public void setReplay(int r) {
        replay = r;
    }

    public void setReplay(String r) {
        // treat STOP/START same as STOPNOW/CONTINUOUS
        if(r.equalsIgnoreCase("STOP")) {
            r = "STOPNOW";
        }
        if(r.equalsIgnoreCase("START")) {
            r = "CONTINUOUS";
        }

        // assign matches to choice list
        int mode = Parser.find(replayList, r, replay, replayListOffset);
        // Values at or below the offset mean no match was found, so replay stays unchanged.
        if(mode > replayListOffset) {
            setReplay(mode);
        } else {
            M.warning("Illegal replay mode: " + r);
        }
    }

    public int getCycle() {
        return pass;
    }

    public Time getTime() {
        return new Time(offout);
    }
}
