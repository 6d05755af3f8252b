package nxm.sys.prim;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 * Transmit data buffers as RTPv2 packets of 16-bit samples.
 * <p>
 * Input is either 16-bit integers (LIN8) or mu-law bytes (MULAW),
 * which are decoded before sending.
 */
public class sinkrtp extends Primitive {
    // parameters
    /**
     * destination host
     */
    private String rthost;
    /**
     * port to send to
     */
    private int rtport;
    /**
     * udp socket port range
     */
    private int prange;
    /**
     * udp socket (local) port
     */
    private int port;
    /**
     * packet buffer length
     */
    private int tl;
    /**
     * twice the packet buffer length
     */
    private int twotl;
    /**
     * volume scale factor
     */
    private double scale = 1.0;
    /**
     * number of tries to reopen rtp socket
     */
    private int reopen = -1;
    // objects
    private byte[] rtbuf;     // rtp transmit buffer...byte[]
    /**
     * Holds the volume-adjusted samples of one transfer; it is only filled when an output file is
     * open.
     */
    private short[] outbuf;   // samples for the optional output file
    private DataFile hin;
    private DataFile hout;
    private Data outdata;      // for DataFile
    private DatagramPacket rtpack;
    /**
     * Stays null until a local port opens, which also marks the first open for the type and mode
     * choice.
     */
    private DatagramSocket dsock;
    // private variables
    private int seq = 0xabcd;    // sequence number
    /**
     * Advances by tl on each sent packet, so with tl=2048 successive packets carry timestamps 2048
     * apart.
     */
    private int ts = 1193046;  // timestamp
    private int src;            // RTP source id
    private int mode;           // mode for RTP
    /**
     * Written into the header at offset CHAN; setMode keeps this equal to the mode, except NONE,
     * which maps to 0.
     */
    private int chan = 3;       // 0=none, 1=left, 2=right, 3=both
    private int reopen_tries = 0;
    private double time, tdelay;
    private double tlast = 0.0;     // for self pacing
    // modes
    private static String modeList = "LEFT,RIGHT,BOTH,NONE,RESYNC";
    // flags
    private boolean sockisok = false; // socket is usable for sending
    private boolean selfpace = false; // pace output to real time
    // types
    private int type;
    private short[] decodeTable;  // for mulaw only
    private byte[] inbuf;     // for mulaw in
    private Data inint;         // for lin8 in
    private short[] inshort;    // for lin8 in
    private static final String typeList = "LIN8,MULAW";
    private static final int T_LIN8 = 1;
    private static final int T_MULAW = 2;
    // RTP types
    private static final int RTP_PT_LIN8 = 11;
    private static final int RTP_PT_LIN16 = 13;
    private static final int RTP_PT_PCMU = 0;
    // packet related constants
    private static final int RTP_VERSION = 2;
    private static final int RTP_BYE = 203;
    private static final int RTP_CC = 1;    // number of chunks
    /**
     * Byte offsets into the header; the payload of 16-bit samples begins at DATA, which is 16.
     */
    private static final int VER = 0;       // byte offset
    private static final int SEQ = 2;
    private static final int TS = 4;
    private static final int SSRC = 8;
    private static final int CHAN = 12;
    private static final int DATA = 16;
    // buffer sizes
    private static final int PLEN = 2048;

    @Override
    public int open() {
        try {
            // Reads the arguments, opens the socket, input and optional output, and builds the
            // packet header. Exceptions are logged rather than rethrown, so open returns 0 even
            // when part of the setup failed.
            rthost = MA.getS("HOST").toLowerCase();
            rtport = MA.getL("PORT");
            tl = MA.getL("/TL", PLEN);     // transfer length
            // Each sample takes two bytes in the packet, so the payload of a tl-sample transfer is
            // twotl bytes.
            twotl = tl * 2;                   // two times buffer and packet length
            port = MA.getL("/PORT", 7101); // local udp port
            prange = MA.getL("/PRANGE", 8); // socket port range
            if (MA.isPresent("/REOPEN")) {
                // A bare /REOPEN switch means five tries; a numeric value replaces the default of
                // -1, which disables reopening.
                if (MA.getS("/REOPEN").equals("")) {
                    reopen = 5;             // if given with no value
                } else {
                    reopen = MA.getL("/REOPEN", reopen);
                }
            } // times to try to reopen socket if error

            // generate a random ssrc and initial sequence number
            src = Math.abs(new Random().nextInt());
            // The starting sequence number is the low 16 bits of the same random value used as the
            // source id.
            seq = src & 0xffff;

            // set type and mode on first open
            if (dsock == null) {
                type = MA.getChoice("/TYPE", typeList, T_LIN8); // type of received ints (lin8 or mulaw)
                mode = MA.getChoice("/MODE", modeList, 3); // start mode is BOTH
            }

            // open the socket
            InetAddress destaddr = null;
            // Tries successive local ports, starting at /PORT, until one binds. Since prange is
            // decremented before the test, at most prange ports are tried, and the last failure
            // returns 9.
            while (dsock == null) {
                try {
                    dsock = new DatagramSocket(port);
                    M.info("Connected to RTP Socket port");
                    // Resolved only after a bind succeeds, so a lookup failure also moves on to
                    // the next port.
                    destaddr = InetAddress.getByName(rthost);
                } catch (Exception e) {
                    M.warning("Opening socket: " + e.getMessage());
                    if (--prange == 0) {
                        return 9;
                    }
                    port++;
                }
            }

            // input file and buffer
            hin = MA.getDataFile("IN", "1000", "S*", 0);
            if (hin == null) {
                M.info("Invalid Input File");
                return 0;
            }
            hin.open();
            // setup selfpace
            tdelay = tl * hin.getXDelta();
            selfpace = hin.isFile();

            // allocate buffers
            inbuf = new byte[tl];   // mulaw
            inint = hin.getDataBuffer(tl, (byte) 'I');
            outbuf = new short[tl]; // after mu law
            decodeTable = build_mu_decode_table(); // build decode table
            // One packet holds the 16-byte header plus tl samples at two bytes each.
            rtbuf = new byte[DATA + twotl];  // byte buffer, one short in each 2 bytes

            // initialize rtp packet buffer, output stuff
            rtpack = new DatagramPacket(rtbuf, rtbuf.length, destaddr, rtport); // make datagram packet
            // This must follow the creation of rtpack, because makeRTPHeader sets the packet
            // length on it.
            makeRTPHeader();

            // open output file
            if (MA.find("OUT")) {
                hout = MA.getDataFile("OUT", hin, 0);
                hout.setFormat("SI");
                hout.setType(1000);
                hout.open();
                // Sized to tl so that a whole transfer's outbuf can be copied in at once.
                outdata = new Data(hout.getFormat(), tl); // data buffer for java converted short data
            }
        } catch (Exception e) {
            M.printStackTrace("Open error:", e);
        }
        return 0;
    }

    @Override
    public int process() {
        int i, j, n;

        try {
            if (hin == null) {
                M.info("Null Input");
                return -1;
            }
            if (type == T_MULAW) {
                n = hin.read(inbuf, 0, tl); // read n bytes
            } else {
                if (inint == null) {
                    M.warning("Null in ints");
                }
                n = hin.read(inint); // read n ints
            }
            if (n == 0) {
                return -1;       // return -1 if no samples read
            }
            if (n < 0) {
                return 9;     // return 9 if hit end of file
            }
            if (type == T_MULAW) {
                for (i = 0, j = 0; i < n; i++, j += 2) {
                    // Java bytes range from -128 to 127, so adding 128 gives a table index from 0
                    // to 255.
                    short s = adjustVolume(decodeTable[inbuf[i] + 128], scale);

                    // we assume network byte order (Big Endian)
                    pack(rtbuf, DATA + j, s, 2);
                    if (hout != null) {
                        outbuf[i] = s;
                    }
                }
            } else {
                // Gives a view of the int buffer as shorts; uncast below hands it back after the
                // loop.
                inshort = inint.castI(true);
                for (i = 0, j = 0; i < n; i++, j += 2) {
                    // host byte order...adjust volume here, must be converted
                    short s = adjustVolume(inshort[i], scale);
                    // we assume network byte order (Big Endian)
                    pack(rtbuf, DATA + j, s, 2);

                    if (hout != null) {
                        outbuf[i] = s;
                    }
                }
                inint.uncast(inshort, true);
            }

            // self paceing
            if (selfpace) {
                time = Time.current();
                // Sleeps in 1 ms steps until a transfer period has passed since the last send,
                // keeping a 1 ms margin.
                while (time - tlast < tdelay - 0.001) {
                    Time.sleep(0.001);
                    time = Time.current();
                }
                tlast = time;
            }

            // sendto socket
            if (mode != 4) { // if mode is NONE, no output on socket
                if (sockisok) {
                    try {
                        // update sequence number
                        pack(rtbuf, SEQ, seq, 2);
                        // update timestamp
                        pack(rtbuf, TS, ts, 4);
                        // send only the samples read in this transfer
                        rtpack.setLength(DATA + 2 * n);
                        dsock.send(rtpack);
                        // update timestamp and sequence number
                        ts += tl;
                        // This is reached only after a successful send, so a failed packet uses no
                        // sequence number or timestamp.
                        seq++;
                    } catch (InterruptedIOException ioe) {
                        // A timeout is not treated as a failure; the socket stays usable and the
                        // packet is dropped.
                        sockisok = true;
                    } catch (Exception e) {
                        M.warning("SinkRtp: problem in socket write: " + e.getMessage());
                        sockisok = false;
                        // Reopens on the same local port. reopen_tries resets only on success, so
                        // once reopen consecutive failures occur, no further attempt is made.
                        if ((reopen > 0) && (reopen_tries < reopen)) {
                            // close current socket
                            dsock.close();
                            // new socket
                            try {
                                dsock = new DatagramSocket(port);
                                sockisok = true;
                                reopen_tries = 0;
                            } catch (Exception ee) {
                                reopen_tries++;
                            }
                        }
                    }
                }
            }

            // optionally write int values to output
            if (hout != null) {
                // Only the samples read in this transfer are written.
                outdata.fromArray(outbuf);
                hout.write(outdata, n);
            }
        } catch (Exception e) {
            M.printStackTrace("Process error:", e);
        }
        return 0;
    }

    @Override
    public int close() {
        if (rtpack != null) try {
            // Send BYE packet to shutdown (none if the packet was never set up)
            rtbuf[0] = (byte) (0x80 | RTP_CC);
            rtbuf[1] = (byte) RTP_BYE;
            pack(rtbuf, SEQ, 2, 2); // RTCP length field
            pack(rtbuf, TS, src, 4);
            rtpack.setPort(rtport + 1);
            rtpack.setLength(8);
            dsock.send(rtpack);
        } catch (Exception e) {
            M.printStackTrace("Close error", e);
        }

        if (dsock != null) {
            dsock.close();
        }
        if (hin != null) {
            hin.close();
        }
        if (hout != null) {
            hout.close();
        }
        return 0;
    }
    //--------------------------------------------- pack
    /*
     * Insert lower bytes into 8-bit buffer, 'n' bytes long
     * Output appears in the order expected by the rtp packet
     * Uses network order (big endian).
     */

    private void pack(byte dest[], int pos, int val, int n) {
        for (int m = n - 1; m >= 0; m--) {
            dest[pos + m] = (byte) (0xff & val);
            val = val >> 8;
        }
    }
    //--------------------------------------------- makePacket

    private void makeRTPHeader() {
        // Make packet (setup rtp header)
        rtbuf[0] = (byte) (0x80 | RTP_CC); // ver 2
        // The payload type is always LIN16, whatever the input type, because both input types are
        // sent as 16-bit samples.
        rtbuf[1] = (byte) RTP_PT_LIN16; // LIN16 payload type

        // remember packet is of length DATA plus twice TL
        rtpack.setLength(DATA + twotl);

        // init ssrc and chan
        pack(rtbuf, SSRC, src, 4);
        pack(rtbuf, CHAN, chan, 4);
        setMode(mode);// set stereo mode
    }
    //-------------------------------------------------------------------- setType

    public void setType(String t) {
        setType(Parser.find(typeList, t, type, 0, 1));
    }

    private void setType(int t) {
        type = t;
        sockisok = true; // can try to send again
    }
    //-------------------------------------------------------------------- setMode

    /**
     * Set RTP mode from string
     */
    public void setMode(String m) {
        setMode(Parser.find(modeList, m, mode, 0, 1));
    }

    /**
     * Set RTP mode from int
     */
    private void setMode(int m) {
        // RESYNC only flips the top bit of the sequence number, and leaves the mode and channel
        // unchanged.
        if (m == 5) { // resync sequence number
            seq ^= 0x8000;
            return;
        }
        if (m == 4) {
            chan = 0;   // NONE mode
        } else {
            chan = m;
        }
        mode = m;

        // Update channel bytes
        pack(rtbuf, CHAN, chan, 4);
        sockisok = true;
    }

    public String getMode() {
        return Parser.get(modeList, mode);
    }
    //--------------------------------------------- setVolume

    /**
     * Set scale factor in dB relative to full scale
     */
    public void setVolume(double newVol) {
        // This treats the argument as a power ratio, so +3 dB gives about ×2.0 on the amplitude
        // and -10 dB gives ×0.1.
        scale = Math.pow(10.0, newVol / 10.0);
    }
    //---------------------------------------------- adjustVolume

    /**
     * Adjust volume of short by applying scaling with clamping
     */
    private short adjustVolume(short x, double scale) {
        if (scale == 1.0) {
            return x;
        }
        double y = (double) x * scale;
        // Clamps to the short range so that loud samples saturate instead of wrapping around.
        if (y < -32768.0) {
            return (short) -32768;
        }
        if (y > 32767.0) {
            return (short) 32767;
        }
        return (short) y;
    }
    //------------------------------------------------- build_mu_decode_table

    /**
     * Build a 256 entry 16-bit table decoding mu-law bytes,
     * indexed by the byte value offset by 128.
     */
    private short[] build_mu_decode_table() {
        int i;
        short seg, quant, sign;
        short[] table = new short[256];

        // Each entry holds the standard mu-law expansion (2q+33)·2^seg − 33, with a peak of 8031,
        // rescaled to 32767.
        for (i = 0; i < 256; i++) {
            quant = (short) (i - 128); // undo the index offset
            quant ^= 0x7f; // invert the lower bits
            sign = (short) (1 - 2 * ((quant & 0x80) / 0x80)); // -1 if sign bit set
            seg = (short) (quant & 0x70); // segment bits
            seg /= 0x10;
            quant = (short) (quant & 0x0f); // lower nibble of quant

            // multiply nibble by 2 and add 33, then scale by the seg shift,
            // then scale to the full 16-bit range
            table[i] = (short) Math.round(sign * (Math.pow(2.0, seg) * (2 * quant + 33) - 33.0) * 32767.0 / 8031.0);
        }
        return table;
    }
}
