/*
 * Receives datagrams through a DatagramData socket wrapper and writes their payloads to a Midas
 * output. The output can be raw type 1000 or 2000 data, type 3000 records parsed from XML, or only
 * XML messages forwarded to a handler. open reads switches once, configures the wrapper, builds
 * the output pipes and can open the socket. process then calls read for each packet while the
 * socket is open, and close pads a partial frame and closes everything. With fill on, read tracks
 * the frame position across packets, writes fill bytes for reported gaps and resyncs on header
 * packets, while dgramTime stamps packet times and can restart the primitive. Scratch counters
 * such as i are fields shared by open, processMessage, read and fillbuf.
 */
package nxm.sys.prim;

import java.util.Arrays;
import java.util.StringTokenizer;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.XmlFile;
import nxm.sys.net.DatagramData;

/** sourcedg Reads ethernet datagrams and writes as Midas file.
 */

public class sourcedg extends Primitive implements DatagramData.IceTimeCallBack {

	private TextFile logfile;		/** Log file */
	private DataFile pout;			/** Output pipe */
	private DataFile convout;		/** Conversion output pipe **/
	private Data outdata;			/** Data buffer */
	private DatagramData dgd = null;	/* Datagram object */
	private boolean abort = false;
	private boolean dgdclosed = true;		/* Datagram closed */
	private boolean linear = true;
	private boolean linearin = true;
	private boolean init = false;
	/**
	 * Scratch for 16-bit decoded samples, reassigned from the conversion buffer for each decoded
	 * record.
	 */
	private short[] outbuf;
	/**
	 * Holds 256 entries indexed by a signed input byte plus 128.
	 */
	private short[] decodeTable;
	/**
	 * Sub-record layout from /STRUCT, mapping key to type code, used to build the type 3000 record
	 * list and to filter parsed XML.
	 */
	private Table t3kstruct = null;
	private byte[] buf;				/* Input data buffer */
	/**
	 * Pattern written for every fill: 1024 bytes of fillValue after open unless setFillBuf
	 * replaces it. fillbuf repeats it for larger spans.
	 */
	private byte fbuf[] = new byte[1024];			/* Fill data buffer */

	/**
	 * Size of the input buffer and the decode buffer, and the upper bound setOffset accepts.
	 */
	private static final int MAXPKTBUF = 32768;
	private static final String defaulthost = "127.0.0.1";
	private static final String defaultxmlmsgname = "XMLMSGS"; 

	/***********************************************************/
	/**********/
	/**   Parameters
	/**********/
	private static final int defaultport = 18800;
	private static final int defaulttimeout = 50;
	private static final int defaultintl = 1000;
	private static final int defaulttll = 128;
	private static final double defaultxstart = 0.0;
	private static final double defaultxdelta = 1.0;

	/** Ethernet host to read */
	private String host = defaulthost;
	/** Output Midas DataType */
	private String midasdatatype = "SB";
	/** Port to read from */
	private int port = defaultport;
	/** Packet timeout in ms */
	private int timeOut = defaulttimeout;
	/** Input Data Length to read from socket */
	private int intl = defaultintl;
	/** Output Data Length to write to pipe */
	private int outtl = intl * 2;
	/** File type */
	private int midasfiletype = 1000;
	/** Time length of standard file */
	private int tll = defaulttll;
	/** Offset into data to write */
	private int offsetdata = 0;
	/** Name of XML messages */
	private String msgnameforxml = defaultxmlmsgname;
	/** XML messge MessageHandler ref or name */
	private Object msgid = null;
	/** RTP filter type */
	private int rtpfiltertype = -1;
	/** Message handler for XML messages */
	private String msgidname = null;
	/** Bytes read in current read or last fill**/
	private int curlen = 0;
	/** Packet bytes since last fill**/
	private int pktfrcount = 0;
	/**
	 * Scratch results of fillbuf: the number of whole pattern writes and the leftover byte count.
	 */
	private int fullwrites, remain;
	/** Current sequence in fill testing */
	private int chdr = -1;
	/**
	 * Per-packet scratch shared by several methods; i also holds the colon index while host:port
	 * is parsed in open and processMessage.
	 */
	private int len, offset, fillnum, pktsinframe, seq, pcount, psize, i, j;
	/*******************************************************************/
	/** Fill value **/
	private byte fillValue = 0;
	/*******************************************************************/
	/** Size of file frame **/
	private int framesz = 0;
	/**
	 * Initial output time; a negative value means none is applied to the pipe. open takes it from
	 * /INITIALTIME with default -1, and a restart sets it to the packet time.
	 */
	private double ystartjtime = 0.0;
	/**
	 * Number of intl-sized records a packet is split into for the conversion pipe.
	 */
	long numrecs;
	/*******************************************************************/
	/** Flags **/
	/** Print status messages */
	private boolean verbose = false;
	/** Print packet status messages */
	private boolean packetDebug = false;
	/** Real Time Protocol */
	private boolean rtp = true;
	/** Use Session Announcement Protocol */
	private boolean sap = false;
	/** Accept packets from all addresses */
	private boolean alladdr = false;
	/** Decode XML for Type 3000 files */
	private boolean xml3000out = true;
	/** Store icehdr strings as messages */
	private boolean icehdrinpipe = false;
	/** Set icehdr frame as FRAMESIZE */
	private boolean icehdrframe = false;
	/** Fill buffer and reset on seq skips */
	private boolean fill = false;
	/** Do messaging only an no file output **/
	private boolean msgonly = false;
	/** turn on timecode input **/
	private boolean doTimeCode = false;
	/** automatically reset xsxd on input changes */
	private boolean doXSXD = true;
	/** XStart for y buffer */
	private double xStart = defaultxstart;
	/** xDelta for y buffer */
	private double xDelta = defaultxdelta;
	/** XD and XS derived from ethernet packets */
	private double dgdxs = 0.0;
	private double dgdxd = 0.0;
	/**
	 * Last packet time and header size, bytes and format, stored by dgramTime and returned by the
	 * getters.
	 */
	private double dgjtime = 0.0;
	private int dgdsize = 0;
	private int dgdbytes = 0;
	private String dgdformat = null;
	private Time dgTime = new Time();

	@Override
	public boolean getVerbose() {
		return verbose;
	}

	@Override
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Same effect as setVerbose; it changes only this primitive's messages, not the socket
	 * wrapper's.
	 */
	public void setDebug(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Returns false when no socket wrapper exists yet or when its query throws.
	 */
	public boolean getSocketDebug() {
		if (dgd == null)
			return false;
		try {
			return dgd.getVerbose();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setSocketDebug(boolean verbose) {
		if (dgd == null)
			return;
		try {
			dgd.setVerbose(verbose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getPacketDebug() {
		return packetDebug;
	}

	/**
	 * Records the flag locally and forwards it only once the socket wrapper exists; forwarding
	 * errors are printed, not rethrown.
	 */
	public void setPacketDebug(boolean packetDebug) {
		this.packetDebug = packetDebug;
		if (dgd == null)
			return;
		try {
			dgd.setPacketDebug(packetDebug);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getRTP() {
		return rtp;
	}

	public void setRTP(boolean rtp) {
		this.rtp = rtp;
		if (dgd == null)
			return;
		try {
			dgd.setRTP(rtp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getSAP() {
		return sap;
	}

	public void setSAP(boolean sap) {
		this.sap = sap;
		if (dgd == null)
			return;
		try {
			dgd.setSAP(sap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getRTPFilter() {
		return rtpfiltertype;
	}

	/**
	 * A negative filter type is stored but not forwarded, so the wrapper keeps its earlier filter.
	 */
	public void setRTPFilter(int rtpfiltertype) {
		this.rtpfiltertype = rtpfiltertype;
		if (dgd == null || this.rtpfiltertype < 0)
			return;
		try {
			dgd.setRTPFilter(rtpfiltertype);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		if (dgd == null)
			return;
		try {
			dgd.setHost(host);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
		if (dgd == null)
			return;
		try {
			dgd.setPort(port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
		if (dgd == null)
			return;
		try {
			dgd.setTimeOut(timeOut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean getAllHosts() {
		return alladdr;
	}

	public void setAllHosts(boolean alladdr) {
		this.alladdr = alladdr;
		if (dgd == null)
			return;
		try {
			dgd.setAllHosts(alladdr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getOffset() {
		return offsetdata;
	}

	/**
	 * Values outside 0..MAXPKTBUF reset to 0 rather than clamping, e.g. 40000 becomes 0. The
	 * offset is passed with buf to every dgd.read.
	 */
	public void setOffset(int offsetdata) {
		if (offsetdata < 0 || offsetdata > MAXPKTBUF)
			this.offsetdata = 0;
		else
			this.offsetdata = offsetdata;
	}

	public boolean getXML3000() {
		return xml3000out;
	}

	public void setXML3000(boolean xml3000out) {
		this.xml3000out = xml3000out;
	}

	public int getTimeLineLength() {
		return tll;
	}

	/**
	 * Negative lengths fall back to 128; zero is kept.
	 */
	public void setTimeLineLength(int tll) {
		if (tll < 0)
			this.tll = defaulttll;
		else
			this.tll = tll;
	}

	public boolean getIceHdrFrame() {
		return icehdrframe;
	}

	public void setIceHdrFrame(boolean icehdrframe) {
		this.icehdrframe = icehdrframe;
	}

	public boolean getIceHdrInPipe() {
		return icehdrinpipe;
	}

	public void setIceHdrInPipe(boolean icehdrinpipe) {
		this.icehdrinpipe = icehdrinpipe;
		if (dgd == null)
			return;
		try {
			dgd.setIceHdrInPipe(icehdrinpipe);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte getFillValue() {
		return fillValue;
	}

	public void setFillValue(byte fillValue) {
		this.fillValue = fillValue;
	}

	public boolean getFill() {
		return fill;
	}

	/**
	 * Enabling fill forces what the fill logic in read relies on: header strings stay out of the
	 * pipe, RTP and ICE data are on, and the frame size comes from header packets. Disabling only
	 * clears the flag and tells the wrapper.
	 */
	public void setFill(boolean fill) {
		this.fill = fill;
		if (this.fill) {
			setIceHdrInPipe(false);
			setRTP(true);
			if (dgd != null)
				dgd.setIceData(true);
			setIceHdrFrame(true);
			if (verbose)
				M.info("Fill requires TC processing and NO XS-XD restarts");
		}
		if (dgd != null) {
			try {
				dgd.setFill(fill);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the current pattern in place and keeps its length.
	 */
	public void setFillBufValue(byte value) {
		Arrays.fill(fbuf, value);
	}

	/**
	 * A non-empty array is copied in as the new pattern, an empty one keeps the old pattern, and a
	 * null one is reported as an error. Returns the pattern length in use afterwards.
	 */
	public int setFillBuf(byte[] bytes) {
		try {
			if (bytes.length > 0) {
				fbuf = new byte[bytes.length];
				System.arraycopy(bytes, 0, fbuf, 0, fbuf.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			M.error("sourcedg: setFillBuff failed:" + e);
		}
		if (fbuf == null)
			return 0;
		return fbuf.length;
	}

	public String getMSGID() {
		return msgidname;
	}

	/**
	 * Resolves the name through the command registry; a null or empty name clears the handler.
	 * msgonly needs a MessageHandler, so it is switched off here when none is found, which is why
	 * open sets msgonly before calling this.
	 */
	public void setMSGID(String msgidname) {
		this.msgidname = msgidname;
		this.msgid = null;
		if (this.msgidname != null && this.msgidname.length() > 0)
			this.msgid = M.registry.getCommand(this.msgidname, 5);
		if (this.msgonly && (this.msgid == null || !(this.msgid instanceof MessageHandler))) {
			M.warning("MSGONLY requires valid /MSGID - msgonly turned off");
			this.setMsgOnly(false);
		}
	}

	public boolean getMsgOnly() {
		return msgonly;
	}

	public void setMsgOnly(boolean msgonly) {
		this.msgonly = msgonly;
	}
	
	public boolean getTimeCode() {
		return doTimeCode;
	}

	public void setTimeCode(boolean doTimeCode) {
		this.doTimeCode = doTimeCode;
	}
	
	public boolean getXSXD() {
		return doXSXD;
	}

	public void setXSXD(boolean doXSXD) {
		this.doXSXD = doXSXD;		
	}
	
	public String getMidaDataType() {
		return midasdatatype;
	}

	/**
	 * Null values and types shorter than two characters become SB.
	 */
	public void setMidasDataType(String midasdatatype) {
		if (midasdatatype == null || midasdatatype.length() < 2)
			this.midasdatatype = "SB";
		else
			this.midasdatatype = midasdatatype;
	}

	public double getXStart() {
		return xStart;
	}

	public void setXStart(double xStart) {
		this.xStart = xStart;
	}

	public double getXDelta() {
		return xDelta;
	}

	public void setXDelta(double xDelta) {
		this.xDelta = xDelta;
	}

	public double getYStartTime() {
		return ystartjtime;
	}

	public void setYStartTime(double ystartjtime) {
		this.ystartjtime = ystartjtime;
	}
	
	public double getPacketXStart() {
		return dgdxs;
	}
	
	public double getPacketXDelta() {
		return dgdxd;
	}
	
	public double getPacketJtime() {
		return dgjtime;
	}
	
	public int getSize() {
		return dgdsize;
	}
	
	public int getBytes() {
		return dgdbytes;
	}
	
	public String getFormat() {
		return dgdformat;
	}

	public String getXMLMSGName() {
		return msgnameforxml;
	}

	/**
	 * Null or empty names fall back to XMLMSGS.
	 */
	public void setXMLMSGName(String msgnameforxml) {
		if (msgnameforxml == null || msgnameforxml.length() < 1)
			this.msgnameforxml = defaultxmlmsgname;
		else
			this.msgnameforxml = msgnameforxml;
	}

	@Override
	public String toString() {
		return "DG: Host=" + host + " Port=" + port + " RTP=" + rtp;
	}
	
	@Override
	public int open() {
		try {
			// One-time setup. Later calls of open skip to the part that rebuilds the pipes, so
			// switches are read only once.
			if (!init) {
				init = true;
				// Datagram data access structure
				dgd = new DatagramData();
				if (dgd == null) {
					M.error("sourcedg: Could not open socket");
					return 9;
				}
				// Define commands which appear as switch/ -cmd entries
				if (MA.find("/VERBOSE"))
					setVerbose(true);
				if (MA.find("/TIMECODE"))
					setTimeCode(true);
				if (MA.find("/PACKETS"))
					setPacketDebug(true);
				if (MA.find("/NOXSXD"))
					setXSXD(false);
				if (MA.find("/NORTP"))
					setRTP(false);
				if (MA.find("/ULAW")) { // Prestore swtiches and preset pipes
					linear = false;
					linearin = false;
				}
				if (MA.find("/SAP"))
					setSAP(true);
				if (MA.find("/ALLHOSTS"))
					setAllHosts(true);
				if (MA.find("/MIDASSI"))
					setMidasDataType("SI");
				if (MA.find("/ICEHDRINPIPE"))
					setIceHdrInPipe(true);
				if (MA.find("/ICEHDRFRAME"))
					setIceHdrFrame(true);
				if (MA.find("/NORMAL3000"))
					setXML3000(false);
				if (MA.find("/MSGONLY"))
					setMsgOnly(true);
				// Passed with update false because pout does not exist yet. With /ICEHDRFRAME the
				// fill logic later replaces it with the header byte count.
				setFrameSize(MA.getL("/FRAMESIZE", 1024), false);
				if (MA.find("/FILL")) {
					setFill(true);
					setFillValue(MA.getB("/FILLVALUE", (byte) 0));
				}
				setAutoSeqResetMAX(MA.getL("/AUTOFILLRESET", 0));
				/*******************************************************************/
				// End Prestore
				setMSGID(MA.getU("/MSGID"));
				setTimeOut(MA.getL("/TIMEOUT", defaulttimeout));
				setRTPFilter(MA.getL("/RTPFILTER", -1));
				setOffset(MA.getL("/OFFSET", 0));
				midasfiletype = MA.getL("/FTYPE", 1000);
				intl = MA.getL("/INTL", defaultintl);
				// Values of 1 or less fall back to 1000, which keeps the numrecs division in read
				// positive.
				if (intl <= 1)
					intl = defaultintl;
				setXStart(MA.getD("/XSTART", defaultxstart));
				setXDelta(MA.getD("/XDELTA", defaultxdelta));
				setYStartTime(MA.getD("/INITIALTIME", -1.0));
				setTimeLineLength(MA.getL("/TLL", defaulttll));
				setXMLMSGName(MA.getS("/MSGNAME", defaultxmlmsgname));
				// Open the log file and write log header
				if (MA.find("/LOG")) {
					logfile = MA.getTextFile("/LOG");
					if (logfile.open(34)) {
						logfile.writeln("sourcedg log started at " + Time.tag());
					} else {
						M.warning("sourcedg: Unable to open log file "
								+ logfile.getName());
						logfile = null;
					}
				}
				String s = MA.getS("HOSTPORT", "");
				if (verbose)
					M.info("HOSTPORT=" + s);
				i = s.indexOf(':');
				if (i < 0) {
					if (sap) {
						host = "224.2.127.254";
						port = 9875;
					} else {
						host = defaulthost;
						port = defaultport;
					}
				} else {
					host = s.substring(0, i).toLowerCase();
					port = Integer.parseInt(s.substring(i + 1));
				}
				setHost(host);
				setPort(port);
				setFillBufValue(fillValue);

				outbuf = new short[MAXPKTBUF];
				// Input buffer of MAXPKTBUF bytes handed to every dgd.read.
				buf = new byte[MAXPKTBUF];
				decodeTable = build_mu_decode_table();
			}
			// Every open drops fill sync, so frame counting restarts at the next header packet.
			chdr = -1;
			// Decoded output is 16 bit, so mu-law input doubles the output length, e.g. intl 1000
			// gives outtl 2000.
			if (!linear)
				outtl = intl * 2;
			else
				outtl = intl;
			if (verbose) {
				M.info("sourcedg: TimeOut=" + timeOut + ". Verbose=" + verbose
						+ ". PacketDebug=" + packetDebug);
				M.info("sourcedg: RTP=" + rtp + ". XStart=" + xStart
						+ ". XDelta=" + xDelta);
				M.info("sourcedg: Out Type=" + midasdatatype + " .SAP=" + sap
						+ " .ALL Hosts=" + alladdr);
				M.info("sourcedg: Host=" + host + ". Port=" + port);
			}
			// Message-only mode creates no pipes. The socket is opened only if it is not already
			// open and /ON is given.
			if (msgonly) {
				if (verbose)
					M.info("sourcedg: Messaging only");
				if (!getDgState()) {
					if (MA.find("/ON")) {
						boolean state = MA.getState("/ON");
						setDgState(state);
					}
				}
				return 0;
			}
			// Create the data pipe
			pout = MA.getDataFile("OUT", "" + midasfiletype, midasdatatype, 2, 0.0, null);
			if (verbose) M.info("Pout=" + pout);
			// Type 2000 output takes the frame size known so far, and the initial time as its
			// YStart when one is set.
			if (midasfiletype == 2000) {
				pout.setType(midasfiletype);
				pout.setFrameSize(framesz);
				if (ystartjtime >= 0)
					pout.setYStart(ystartjtime);
			} else if (midasfiletype == 3000) {
				pout.setType(midasfiletype);
				try {
					// The struct table becomes a list such as (KEY1|SD,KEY2|SL) with the trailing
					// comma cut off. An empty table leaves no comma to cut, so it throws like a
					// missing one and is reported as an undefined structure.
					t3kstruct = MA.getTable("/STRUCT");
					String s1 = "(";
					Table.Iterator ti = t3kstruct.iterator();
					while (ti.getNext())
						s1 += ti.key + "|" + ti.value + ",";
					s1 = s1.substring(0, s1.lastIndexOf(","));
					s1 += ")";
					if (verbose)
						M.info("sourcedg: Setting 3000 file output");
					pout.setSubRecords(s1);
				} catch (Exception e) {
					throw new MidasException(
							"sourcedg: Type 3000 file structure not defined. Use /STRUCT switch", e);
				}

			}
			pout.setTimeLineLength(tll);
			pout.setXStart(xStart);
			pout.setXDelta(xDelta);
			if (ystartjtime >= 0)
				pout.setTimeAt(ystartjtime);
			// In timecode mode this object is registered with the wrapper as the time callback for
			// dgramTime. The units are set before pout.open.
			if (doTimeCode) {
				if (doXSXD)
					pout.setXUnits(3);
				pout.setYUnits(1);
				dgd.registerTimeCB(this);
			}
			pout.open();
			// The optional conversion pipe is always type 1000 SI. outdata holds outtl elements
			// and is reused for each decoded record.
			if (MA.find("CONVOUT")) {
				if (verbose) M.info("sourcedg: Convout created");
				convout = MA.getDataFile("CONVOUT", "1000", "SI", 2, 1.0,null);
				convout.setXStart(xStart);
				convout.setXDelta(xDelta);
				if (doTimeCode && doXSXD)
					convout.setXUnits(1);
				convout.open();
				outdata = convout.getDataBuffer(outtl, (byte)'I');
			}
			// A socket that is already open, as after a restart, is closed and reopened; otherwise
			// /ON decides.
			if (getDgState())
				setDgState("ON");
			else if (MA.find("/ON")) {
				boolean state = MA.getState("/ON");
				setDgState(state);
			}
			return 0;
		} catch (Exception e) {
			throw new MidasException("sourcedg: open failed",e);
		}
	}
	
	@Override
	public int process() {
		// Returns -1 while the socket is closed and after a failed read, and 0 otherwise.
		if (dgdclosed) return -1;
		if (abort) return 0;
		return read()?0:-1;
	}

	@Override
	public int close() { // Flush old data and close network
		try {
			if (verbose)
				System.out.println("Closing");
			// Order matters: the socket is closed, the partial frame padded, then the pipes
			// updated and closed, so the padding reaches pout before it closes.
			if (dgd != null)
				dgd.close();
	
			FillPipeAtEnd();
			if (pout != null)
				pout.update();
			// terminate the pipe for output
			if (pout != null)
				pout.close();
			if (convout != null) {
				convout.update();
				convout.close();
			}
			if (logfile != null) {
				logfile.writeln("sourcedg log stopped at " + Time.tag());
				logfile.close();
			}
			return 0;
		} catch (Exception e) {
			throw new MidasException("sourcedg: close failed",e);
		}
	}

	/**
	 * Pads only a partly written frame: fill must be on, a frame size set, the last read
	 * non-empty, and the frame count strictly between 0 and framesz. For framesz 4096 and
	 * pktfrcount 3072, 1024 fill bytes are written and the count becomes 4096.
	 */
	public void FillPipeAtEnd() { 
		try {
		if (fill && framesz > 0) {
			if (verbose)
				M.info("sourcedg: FillPipeAtEnd and checking for leftover data.");
			if (curlen > 0 && pktfrcount < framesz && pktfrcount > 0) {
				// If there is leftover data pad the rest of the frame with fill data
				fillbuf(fbuf, framesz - pktfrcount);				
				if (verbose)
					M.info("sourcedg: FillPipeAtEnd and filling buffer with " + (framesz - pktfrcount));
				pktfrcount = framesz;
			}
		}
		} catch (Exception e) {
			throw new MidasException("sourcedg: FillPipeAtEnd failed", e);
		}
	}

	/**
	 * Traps messages for starting and stopping the network connection
	 */
	@Override
	synchronized public int processMessage(Message message) {
		if (verbose)
			M.info("sourcedg: Processing a message: " + message.name);
		// OPENNET carries "host:port" as its data, parsed like HOSTPORT but with no SAP default.
		// The socket is closed first and then reopened on the new address. EXITNET also closes the
		// primitive and returns 9.
		if (message.name.equals("OPENNET")) {
			setDgState("OFF");
			String data = (String) message.data;
			i = data.indexOf(':');
			if (i < 0) {
				host = defaulthost;
				port = defaultport;
			} else {
				host = data.substring(0, i).toLowerCase();
				port = Integer.parseInt(data.substring(i + 1));
			}
			if (verbose)
				M.info("sourcedg: Host=" + host + ". Port=" + port);
			setHost(host);
			setPort(port);
			setDgState("ON");
		} else if (message.name.equals("CLOSENET")) {
			setDgState("OFF");
		} else if (message.name.equals("EXITNET")) {
			setDgState("OFF");
			close();
			return 9;
		}
		return 0;
	}

	public void setDgState(String s) {
		setDgState(StringUtil.isTrue(s));
	}
	
	/**
	 * Fill sync is always dropped. An open socket is left and its partial frame padded before any
	 * reopen, and dgdclosed stays true when the reopen fails or no wrapper exists. Errors are
	 * reported, not thrown.
	 */
	public void setDgState(boolean state) {
		if (verbose)
			M.info("sourcedg: Set DgState:" + state);
		try {
			chdr = -1;
			if (!dgdclosed) {
				dgdclosed = true;
				if (dgd != null)
					dgd.leave();
				FillPipeAtEnd();
			}
			if (state) {
				if (dgd != null) {
					dgdclosed = !dgd.open(); // Open
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			M.error("sourcedg: setDgState failed:" + e);
		}
		if (verbose)
			M.info("sourcedg: Done:" + state + " and closed set=" + dgdclosed);
	}

	public boolean getDgState() {
		return (!dgdclosed);
	}

	/**
	 * Changes only the input flag. Decoding needs both linear and linearin false, and linear is
	 * cleared only by /ULAW in open.
	 */
	public void setLinear() {
		linearin = true;
	}

	public void setULAW() {
		linearin = false;
	}

	public void setAutoSeqResetMAX(int max) {
		if (dgd == null)
			return;
		try {
			dgd.setAutoSeqResetMAX(max);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the frame size from pout, so the pipe must already exist.
	 */
	public int getFrameSize() {
		return pout.getFrameSize();
	}

	public void setFrameSize(int framesz, boolean update) {
		this.framesz = framesz;
		if (update && pout != null) {
			pout.setFrameSize(framesz);
			pout.update();
		}
	}

	/**
	 * Updates pout at once and, with fill on, drops sync so that the next header starts a fresh
	 * frame.
	 */
	public void setFrameSize(int size) {
		setFrameSize(size, true);
		if (fill)
			chdr = -1;
	}

	public double getYDelta() {
		return pout.getYDelta();
	}

	public void setYDelta(double d) {
		pout.setYDelta(d);
		pout.update();
	}

	public boolean read() { // Read datagrams
		try {
 			if (dgd == null) return false;
			// A length of 0 or less is not an error: true keeps process polling.
			len = dgd.read(buf, offsetdata);
			if (len <= 0) return true;
			curlen = len;
			offset = 0;
			if (fill) {
				// fillnum comes from the wrapper. When positive, the code below writes fillnum*len
				// fill bytes or completes the frame.
				fillnum = dgd.getFillNum();
				// Without framing, fillnum packets of this packet's length are written as fill,
				// e.g. fillnum 3 and len 1024 write 3072 bytes.
				if (!icehdrframe && framesz <= 0) {
					// No frames: only fill in the missed packets
					if (verbose)
						System.out.println("FILL:: 1000 file fill=" + fillnum);
					if (fillnum > 0)
						fillbuf(fbuf, len, fillnum);
					return true;
				} else {
					if (verbose)
						System.out.println("FILL:: Packet:" + dgd.getCurHdrSeq() +":" + dgd.getSeq() + ":" + len + ",fn=" + fillnum);
					// Do we have a sync from header
					if (chdr < 0) {
						if (!dgd.isIceHdrPacket()) {
							if (verbose) System.out.println("FILL:: Skipping startup packets until header");
							return true;
						}
						chdr = dgd.getCurHdrSeq();
						if (verbose) System.out.println("FILL:: Startup packet:" + chdr);
						if (icehdrframe) {
							if (dgd.getBytes() > 0) {
								setFrameSize(dgd.getBytes(), true);
							}
							if (verbose) System.out.println("FILL:: Set Frame Size=" + framesz);
						}
						pktfrcount = 0;
						fillnum = 0;
						dgramTime(dgd.getICETime(),dgd.getDU2(),dgd.getDU1());
					}
					if (fillnum > 0) {
						// A gap after a full frame drops a non-header packet, while a header
						// starts the next frame.
						if (pktfrcount >= framesz) {
							if (!dgd.isIceHdrPacket()) {
								// We just started up mid trace. filled to end
								// pkts
								if (verbose)
									System.out
											.println("FILL:: Skip packet, not header and previous frame filled fn="
													+ fillnum
													+ " pktfrcount="
													+ pktfrcount
													+ " framesz="
													+ framesz + " len=" + len);
								return true;
							} else {
								// Header case and previous frame filled
								// already packet the buffer
								pktfrcount = 0;
								dgramTime(dgd.getICETime(),dgd.getDU2(),dgd.getDU1());
							}
						} else {
							// Frame was not filled and we have missed packet
							// Check for intra or cross frame Events
							if (dgd.isIceHdrPacket()) {
								// This is an ICE HEADER PACKET and indicates a
								// missed trailing packet pkt.
								// Fill out to end of frame
								fillbuf(fbuf, framesz - pktfrcount);
								if (verbose)
									System.out
											.println("FILL:: Header case framesz="
													+ framesz
													+ " pktfrcount="
													+ pktfrcount
													+ ",fn=" + fillnum);
								pktfrcount = 0;
								dgramTime(dgd.getICETime(),dgd.getDU2(),dgd.getDU1());
							} else {
								// pcount is the number of packets since the last header, with
								// sequences wrapping at 65536. A difference between -100 and 0
								// counts as an out-of-order packet and is dropped. Larger
								// negatives wrap, e.g. chdr 65530 and seq 4 give -65526 + 65536 =
								// 10.
								pktsinframe = framesz / len;
								chdr = dgd.getCurHdrSeq();
								seq = dgd.getSeq();
								pcount = seq - chdr;
								if (pcount < 0) {
									if (verbose)
										System.out
												.println("FILL:: rollover or prev case seq="
														+ seq + ",hdr=" + chdr);
									if (pcount > -100) {
										if (verbose)
											System.out
													.println("FILL:: Out of order case seq="
															+ seq
															+ ",hdr="
															+ chdr);
										return true;
									}
									pcount += 65536;
								}
								// For framesz 4096 and len 1024, pktsinframe is 4, so a pcount of
								// 10 crosses frames. The frame is then padded, marked full, and
								// later packets are dropped until a header.
								if (pcount > pktsinframe) {
									// packet skipping across frames or other machine
									fillbuf(fbuf, framesz - pktfrcount);
									if (verbose)
										System.out
												.println("FILL:: Skip Cross frame case pktsinframe="
														+ pktsinframe
														+ " fn="
														+ fillnum
														+ " pcount="
														+ pcount
														+ " seq="
														+ seq
														+ " chdr="
														+ chdr
														+ ",fill="
														+ (framesz - pktfrcount));
									pktfrcount = framesz;
									return true;
								}
								// Packet skipping within frame
								pktfrcount += fillbuf(fbuf, fillnum * len);
								if (verbose)
									System.out
											.println("FILL:: Within frame case pktsinframe="
													+ pktsinframe
													+ " fn="
													+ fillnum);
							}
						}
					} else {
						// With no gap, a header resets the frame count and restamps the time, and
						// a non-header after a full frame is dropped until a header comes.
						if (dgd.isIceHdrPacket()) {
							if (verbose)
								if (pktfrcount < framesz && pktfrcount != 0)
									System.out
											.println("FILL:: ERROR - frame not filled in framesz="
													+ framesz
													+ ","
													+ pktfrcount);
							pktfrcount = 0;
							dgramTime(dgd.getICETime(),dgd.getDU2(),dgd.getDU1());
						} else if (pktfrcount >= framesz) {
							if (verbose)
								System.out
										.println("FILL:: Skip packet, looking for header and previous frame filled");
							return true;
						}
					}
				}
			}
			if (len <= 0)	return true;
			// Message-only packets are parsed as XML text and sent to the handler under the XML
			// message name; nothing reaches a pipe.
			if (msgonly) {
				String s = new String(buf, 0, len);
				if (verbose)
					System.out.println("XML In=" + s);
				Table table = XmlFile.fastXmlToTable(s, null, null, -1, true);
				sendMessage((MessageHandler)msgid, new Message(msgnameforxml, 1, table));
				return true;
			} 
			if (pout == null) {
				M.info("sourcedg: No output pipe.");
				return true;
			}
			// A pipe without I/O is reported as an error, but read still returns true.
			if (pout.io != null) {
				if (midasfiletype == 2000 || midasfiletype == 1000) {
					if (verbose) System.out.println("  Writing len=" + len);
					// Types 1000 and 2000 get the packet unchanged. With fill, pktfrcount counts
					// the bytes of the current frame and is capped at framesz.
					pout.write(buf, 0, len);
					if (fill)
						pktfrcount += len;
					if (pktfrcount > framesz) {
						if (verbose)
							System.out.println("ERROR IN CALCULATION="+framesz+">pkt=" + pktfrcount);
						pktfrcount = framesz;
					}
					// Write to convout
					if (convout != null && convout.io != null && intl > 0) {
						// numrecs rounds up, e.g. len 2500 and intl 1000 give 3 records of 1000,
						// 1000 and 500 samples.
						numrecs = (len + intl - 1) / intl;
						psize = len;
						if (numrecs < 1)
							numrecs = 1;
						if (len > intl)
							psize = intl;
						offset = 0;
						// Decoded output takes two bytes per input byte. If the conversion pipe
						// lacks room, this packet is skipped for convout only, because pout
						// already holds it. A file always has room.
						if (convout.isPipe() && convout.avail() < (len+len)) {
							M.info("sourcedg: Convpipe full: len="+len+", avail="+convout.avail());
							return true;
						}
						// Decodes only when both linear flags are false; otherwise the packet
						// bytes are copied as they are.
						if (!linear && !linearin) {
							// Decode mu-law samples to 16 bit
							for (j = 0; j < numrecs; j++) {
								if (offset + psize > len)
									psize = len - offset;
								outbuf = outdata.castI(false);
								for (i = 0; i < psize; i++) {
									// Adding 128 maps the signed byte range -128..127 onto table
									// indices 0..255.
									outbuf[i] = decodeTable[buf[offset+i] + 128];
								}
								outdata.uncast(outbuf, true);
								convout.write(outdata, psize);
								offset += psize;
							}
						} else {
							// Write the raw data
							convout.write(buf, 0, len);
						}
					}
				} else if (midasfiletype == 3000) {
					// The XML starts 8 bytes into the packet, and Math.max keeps shorter packets
					// from giving a negative length. Only struct keys found in the XML reach the
					// record, converted by their type.
					if (xml3000out == true) {
						String s = new String(buf, 8, Math.max(len - 8, 0));
						if (verbose)
							System.out.println("SDG: XML '" + s + "'");
						Table table = XmlFile.fastXmlToTable(s, null, null, -1, true);
						Table outTable = this.matchTableInfo(t3kstruct, table);
						if (verbose){
							System.out.println("SDG: XML as a Table " + table);
							System.out.println("SDG: OUTPUT Table " + outTable);
						}
						pout.setData(1.0, outTable);
					} else {
						pout.write(buf, 0, len);
					}
				}
			} else {
				M.error("sourcedg: Pipe open failed");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			M.warning("sourcedg: Read failed. " + e);
			return false;
		}
	}
	
	/**
	 * Writes times copies of size bytes; a non-positive count or size writes nothing and returns
	 * 0.
	 */
	public int fillbuf(byte[] bitbucket, int size, int times) {
		if (times <= 0 || size < 1) return 0;
		return fillbuf(bitbucket,size*times);
	}

	/**
	 * Repeats the pattern to write totbytes, e.g. 2500 bytes with a 1024-byte pattern are two full
	 * writes and a 452-byte remainder. Returns the bytes written, 0 for a non-positive count, and
	 * -1 without pout.
	 */
	public int fillbuf(byte[] bitbucket, int totbytes) {
		// Calculate packets to fill
		if (verbose) System.out.println("  Filling totbytes=" + totbytes);
		if (pout == null)
			return -1;
		if (totbytes < 1)
			return 0;
		if (totbytes <= bitbucket.length) {
			pout.write(bitbucket, 0, totbytes);
			return totbytes;
		}
		fullwrites = totbytes / bitbucket.length;
		for (i=0; i < fullwrites;i++) {
			pout.write(bitbucket, 0, bitbucket.length);
		}
		remain = totbytes - fullwrites * bitbucket.length;
		if (remain > 0) {
			pout.write(bitbucket, 0, remain);
		}
		return totbytes;
	}

	/**
	 * Skips delivery when the handler is the message's sender. Otherwise it sets to and from and
	 * calls the handler directly on the current thread.
	 */
	public void sendMessage(MessageHandler mh, Message message) {
		if (mh == message.from)
			return;
		message.to = mh;
		message.from = this;
		mh.processMessage(message);
	}

	/**
	 * Walks the struct keys in list order, each cut to four characters, and copies every key
	 * present in values. SD becomes a double, SL a long, and any other type the text; keys missing
	 * from values are left out.
	 */
	private Table matchTableInfo(Table struct, Table values) {
		String keys = struct.getKeyList();
		StringTokenizer tkzr = new StringTokenizer(keys, ",", false);
		Table outTab = new Table();
		while (tkzr.hasMoreTokens()) {
			String key = tkzr.nextToken();
			if (key.length() > 4)
				key = key.substring(0, 4);
			String type = struct.getS(key);
			String value = values.getS(key);
			if (value != null) {
				if (type.equals("SD"))
					outTab.put(key, Convert.s2d(value));
				else if (type.equals("SL"))
					outTab.put(key, Convert.s2l(value));
				else
					outTab.put(key, value);
			}
		}
		return outTab;

	}

	// Build an 8 bit mu-law decode table to 16 bit data
	private short[] build_mu_decode_table() {
		int i;
		int ulaw;
		int sign;
		int exponent;
		int mantissa;
		short decode[] = new short[256];
		for (i = 0; i < 256; i++) {
			ulaw = (i - 128) ^ 0x7f;
			sign = 1 - 2 * ((ulaw & 0x80) / 128);
			exponent = (ulaw & 0x70) / 16;
			mantissa = 2 * (ulaw & 0xf) + 33;
			decode[i] = (short) (int) Math.round(sign
					* (Math.pow(2.0, exponent) * mantissa - 33.0) * 32767.0 / 8031.0);
		}
		return decode;
	}
	
	/**
	 * Called through the registered callback and directly by the fill logic on each header. It
	 * stamps both pipes with the packet time and stores the header fields. A change of XS or XD is
	 * adopted when header framing or auto XS/XD is on, sent as an XSXDUPD table with header
	 * framing, and triggers a restart with auto XS/XD. Errors become warnings.
	 */
	@Override
	public void dgramTime(double jtime, double xstart, double xdelta) {
		try {
			if (verbose) {
				dgTime.fromJ1950(jtime);
				System.out.println("sourcedg: dgramTime = " + dgTime + " XS=" + xstart + " XD=" + xdelta);
			}
			pout.setTimeAt(jtime);
			if (convout != null)
				convout.setTimeAt(jtime);
			dgjtime = jtime;
			dgdxs = xstart;
			dgdxd = xdelta;
			dgdsize = dgd.getSize();
			dgdbytes = dgd.getBytes();
			dgdformat = dgd.getFormat();
			// The comparison is exact, so any difference counts as a change.
			if ((icehdrframe || doXSXD) && (xstart != getXStart() || xdelta != getXDelta())) {
				if (verbose) M.info("Update message XS="+xstart+"("+getXStart()+") XD="+ xdelta + "(" + getXDelta() + ")");
				setXStart(xstart);
				setXDelta(xdelta);
				if (icehdrframe) {
					if (msgid instanceof MessageHandler) {
						Table table = new Table();
						table.put("TYPE", "XSXDUPD");
						table.put("XD", xdelta);
						table.put("XS", xstart);
						table.put("SIZE", dgdsize);
						table.put("BYTES", dgdbytes);
						table.put("FORMAT", dgdformat);
						sendMessage((MessageHandler) msgid, new Message(msgnameforxml, 1, table));
					}
				}
				if (doXSXD) {
					if (verbose) M.info("sourcedg: Restarting with xStart="+xstart+" xDelta="+xdelta);
					restartSourcedg(jtime);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			M.warning("sourcedg: checkIceParms failed. " + e);
		}
	}
	
	public void restartSourcedg() {
		// Set command to state 7 to reset the object;
		super.setState(7);
	}
	
	/**
	 * Stores the packet time as the initial time, which open applies as YStart and time when it
	 * rebuilds the pipe, then requests the reset.
	 */
	private void restartSourcedg(double ystartout) {
		setYStartTime(ystartout);
		restartSourcedg();
	}
	
}
