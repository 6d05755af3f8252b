package nxm.sys.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.SDDSPacket;
import nxm.sys.lib.Time;
import nxm.sys.lib.UdpResource;

/**
 * Writes the input to the output as SDDS packets of 1 KB, optionally paced to real time and
 * optionally rewinding at end of file.
 */
public class sinksdds extends Primitive {
    private DataFile hi, ho;         // input and output
    private Data data;
    private SDDSPacket pkho;     // from input
    private SDDSPacket pkh;      // overridden if input already sdds
    private boolean rt, wrap, swap, inputIsSDDS;
    private double tdelta, tstart;
    private Time time;

    @Override
    public int open() {
        hi = MA.getDataFile("IN", "1000", "SN,SB,SI", 0);
        hi.open();

        // get a packet handler for this file
        pkh = new SDDSPacket();
        pkh.setFormat(hi.getFormat());

        pkho = (SDDSPacket) hi.getPacketHandler();
        inputIsSDDS = (pkho == null) ? false : true;

        // open output file
        ho = MA.getDataFile("OUT", hi, 0);

        if (inputIsSDDS) {
            // If the input already has SDDS headers they are passed through as they are, and the
            // generic handler is dropped.
            pkh = pkho;     // from original file
        } else {
            ho.setPacketHandler(pkh);      // use our "generic" sdds packet handler
        }

        ho.open();       // open data file
        // adjust packet handler for udp output
        if (ho.io instanceof UdpResource) {
            pkh.setUDP(false);
        }

        wrap = MA.getState("/WRAP");
        //
        rt = MA.getState("/RT");
        //
        xfer = (int) (1024 / hi.dbpe);          // xfer a kbyte
        data = hi.getDataBuffer(xfer);  // get data buffer
        // Samples are swapped to big-endian, since a non-SDDS packet handler expects network
        // order.
        swap = (data.bps == 2 && !Convert.isBigEndian(data.rep));
        //
        tdelta = hi.getDelta();                // seconds per index
        tstart = 0.0;              // start time
        time = hi.getTime();
        // A zero start time in the file is replaced by the current time, so generated time codes
        // are never at zero.
        if (time.getWSec() == 0.0) {
            time.fromCurrent();     // always mark now
        }
        if (rt && tdelta >= 0.1) {
            M.warning("Realtime with dt>0.1 ?");
        }
        return 0;
    }

    @Override
    public int process() {
        int n;

        if (rt) {
            // have first sample
            if (tstart == 0.0 && hi.avail() < xfer) {
                return -1;
            }

            // set rt stamp on first trip
            if (tstart == 0.0) {
                tstart = Time.current();       // set real time
            }

            // Each packet is held until its due time from the start, calculated as its output
            // position multiplied by the seconds per sample.
            if (Time.current() < tstart + ho.seek() * tdelta) {
                return -1;
            }
        }

        n = hi.read(data);      // input a packet
        if (n > 0) {
            if (swap) {
                Convert.swap2(data.buf, 0, n);
            }
            // A short final read is dropped, because every output packet must hold exactly xfer
            // elements.
            if (n < xfer) {
                M.warning("Partial packet of " + n + " elements not output");
            } // otherwise output a packet
            else {
                if (inputIsSDDS) {
                    ho.write(data);   // just output
                } else {
                    // The time code is stamped before the write, then advanced by one packet's
                    // duration.
                    pkh.setTC(0, tdelta, time.getWSec(), time.getFSec());
                    ho.write(data);
                    pkh.upCount();
                    time.addSec(xfer * tdelta);
                }
            }
        } else if (n == 0) {
            return -1;
        } else if (wrap && hi.isFile()) {
            hi.seek(0.0);
        } else {
            return 9;
        }
        return 0;
    }

    @Override
    public int close() {
        hi.close();
        ho.close();
        return 0;
    }
}
