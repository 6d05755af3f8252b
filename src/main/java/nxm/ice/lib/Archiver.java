/*
 * Writes buffers from a source picture into archive output and records each output channel in a
 * detached table-of-contents file. open() reads qualifiers, opens the toc and picks a path from
 * func: NetIO packet sending, round-robin splitting into per-channel raw files, one channel backed
 * by this file, or several channels each with its own file. write() routes every buffer down that
 * same path, and flush() and close() walk the same channel set. Each Channel keeps one 64-byte toc
 * record and rewrites it at its own toc offset on every flush. open() must run first, since it
 * creates htoc, the channels and the NetIO buffers.
 */
package nxm.ice.lib;

import nxm.ice.prim.sourcepic;
import nxm.sys.inc.MidasReference;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Time;

public class Archiver extends DataFile {
    public static final String	propertyList = "Func,Multi,MaxLines,MaxLineSize,Channel,Channels";
    /**
     * The order of these names matches the constants 0 to 6, because setFunc and getFunc convert
     * between name and constant by list index.
     */
    public static final String	functionList = "Normal,ICEUnpack,SDDSUnpack,RawMulti,ICEMulti,SDDSMulti,VRTMulti";

    public static final int NORMAL = 0;
    public static final int ICEUNPACK = 1;
    public static final int SDDSUNPACK = 2;
    public static final int RAWMULTI = 3;
    public static final int ICEMULTI = 4;
    public static final int SDDSMULTI = 5;
    public static final int VRTMULTI = 6;
    /**
     * NIO has the same value as ICEMULTI, and open() sends every func at or above it (ICEMULTI,
     * SDDSMULTI, VRTMULTI) down the NetIO path.
     */
    public static final int NIO = 4;

    /**
     * Size of each channel's byte buffer in SDDSUNPACK mode; 1088-byte packets fill it after
     * exactly 1024 packets (1088*1024 = 1114112).
     */
    public static final int SDDSBUFSZ = 1*1024*1024 + 64*1024;
    public static final int ICEBUFSZ = 64*1024;
    /**
     * Size of the native scratch buffer that NetIO modes copy each packet's header and payload
     * into before sending.
     */
    public static final int MAXNIOBUF = 8*1024 + 64;
    public static final int RAWMULTISZ = 128*1024;

    private sourcepic	sp;
    private DevIce	pic;
    private NetIO	nio;
    private DataFile	htoc;
    private KeyVector	channels;
    private Channel	ch;

    private int		multi = 0;	// virtual channel multiplicity
    private int		nchan = 0;	// raw multi channels
    private int		func = NORMAL;	// archiver function
    private int		sock = 0;	// NetIO socket
    private double	tocOffset = 0;
    /**
     * Default of 1 GiB; in multi-channel mode a channel is closed once its byte count reaches
     * this, and the next write reopens it under a new toc slot.
     */
    private double	maxLineSize = 1024.*1024*1024;
    /**
     * When positive, toc slots wrap back to 0 after this many, so old records are overwritten.
     */
    private int		maxLines = 0;

    /**
     * Points at this Archiver, so a Channel can tell a file it owns from the parent it must not
     * close.
     */
    private DataFile	df0;		// channel not detached

    private String	aaux;		// channel specific AAUXes
    private String	aaux1;		// AAUX1 for non-auto channel
    private String	aaux2;		// AAUX2 for non-auto channel
    private Parser	auxes;		// list of AAUXes
    private int		naux = 0;

// NetIO support

    private int		headerLength = 0;
    private boolean	netio;
    private long	niobufp;	// NetIO data buffer
    private long	niobuft;	// NetIO data buffer ICE tail tag
    private SDDSPacket	spkh;		// SDDS packet header
    private VRTPacket	vpkh;		// VRT packet header
    private ICEPacket	ipkh;		// ICE packet header
    private Time	stime;		// SDDS buffer start time
    /**
     * Index of the channel that gets the next frame in RAWMULTI round-robin.
     */
    private int		seqNext = 0;
    /**
     * Per-channel packet counts, saved after each write so the next buffer continues the sequence.
     */
    private int[]	seqNextChn;
    private double	niodelayfactor = 0.;// intra-packet transmit delay factor
    private long	maxlen = 0;
    private int		pktlen = 0;	// data packet length (bytes)
    private int		pktelem;	// ... (elements)

// Overrides

    public Archiver(sourcepic pic) {
	this.sp = pic;
	this.pic = pic.getDevIce();
	df0 = this;
    }

// Property Access

    public int getMulti() { return multi; }
    public String getFunc() { return Parser.get(functionList, func, -1); }
    public int getMaxLines() { return maxLines; }
    public double getMaxLineSize() { return maxLineSize; }

    public void setMulti(int multi) { this.multi = multi; }
    public void setNChan(int nchan) { this.nchan = nchan; }
    public void setFunc(String func) {
	this.func = Parser.find(functionList, func, this.func, -1);
    }
    public void setMaxLines(int maxlines) { this.maxLines = maxlines; }
    public void setMaxLineSize(double maxlinesize) {
	this.maxLineSize = maxlinesize;
    }
    public void setThrottle(double throttle) {
// It is unclear what "raw buffers per second" should be based on for
// a multi-channel archiver since channels may be only slightly synchronized
// in frequency. Use the picture rate as an estimate.
	double bpes = 1./getDelta()*getBPE();
	if (multi > 0)
	    bpes *= multi;
	if (nchan > 0)
	    bpes *= nchan;
	double delay_uS = bpes * 1e-6;
	// A positive throttle sets delay_uS directly; a negative one scales the rate-derived value, so
	// -2 with 8e6 B/s gives 16 and a factor of 0.0625.
	if (throttle > 0) {
	    delay_uS = throttle;
	} else {
	    delay_uS *= -throttle;
	}
	// A zero throttle or zero delay disables the delay; write() multiplies this factor by the
	// buffer size, so 65536 bytes at 0.0625 give 4096.
	niodelayfactor = ( (throttle!=0) && (delay_uS!=0) ?
			 1.0 / delay_uS : 0 );
    }

// Access (DataFile intf)

    public boolean open() {
	String fullName = this.fn.getFullName();
	// udp: and stp: names mean NetIO output, which has no disk file, so the toc gets a fixed
	// network name.
	netio = fullName.startsWith("udp:") || fullName.startsWith("stp:");

	int	i;
	String	toc, sfx;

	toc = (netio ? "network_toc" : this.fn.getRoot() + "_toc");
	if (netio)
	    flags &= ~0x80;

	Object qual;

	// Qualifiers override the properties; MULTI is applied before THROTTLE because setThrottle
	// scales by multi.
	qual = getQualifier("FUNC");
	if (qual != null)
	    setFunc((String)qual);
	qual = getQualifier("MULTI");
	if (qual != null)
	    setMulti(Convert.o2l(qual));
	qual = getQualifier("THROTTLE");
	if (qual != null)
	    setThrottle(Convert.o2d(qual));
	qual = getQualifier("MAXLEN");
	if (qual != null)
	    maxlen = Convert.o2x(qual);
	qual = getQualifier("PKTLEN");
	if (qual != null)
	    pktlen = Convert.o2l(qual);

	MidasReference	refm = cmd;

	if (refm == null)
	    refm = M;
// Detached toc
	htoc = new DataFile();
	// The subrecord layout totals 64 bytes and matches the byte offsets used by the Channel
	// accessors: SUFF 0, STAT 8, KEY 16, PORT 18, ADDR 20, FORM 24, RATE 32, FREQ 40, TIME 48, LEN
	// 56.
	htoc.init((Object) refm, (Object) toc, "3000", "NH",
		  flags & ~4 );
	htoc.setSubRecords("SUFF|1A,STAT|1A,KEY|SI,PORT|SI,"
			 + "ADDR|4B,FORM|1A,RATE|SD,FREQ|SD,TIME|SD,LEN|SD");
	htoc.open();
	// New records append after the existing toc end unless a saved CUROFFSET keyword points
	// elsewhere.
	tocOffset = htoc.seek();
// Look for last suffix in case the user renamed tmp-suffixes
	double tsfx = htoc.keywords.getD("CUROFFSET", -1);
	if (tsfx >= 0 && tsfx != tocOffset)
	    htoc.seek(tocOffset = tsfx);

// Creation of sub-archive files is done later at write time to avoid creating
// empty go files on disk for archivers that are not active

	if (func >= NIO) {
	    if (pkh == null)
		M.error("Must use /APACKET=ICE for NetIO options");
	    nio = new NetIO(true);
	    sock = nio.nioOpen(this.fn.getFullName(), multi, 0);
	    niobufp = nio.nioAlloc(MAXNIOBUF);
	    ipkh = (ICEPacket) pkh;
	    // Without /PKTLEN the packet length defaults to the header's element count times bytes per
	    // atom.
	    if (pktlen == 0)
		pktlen = ipkh.getSize() * ipkh.getBPA();
	    pktelem = pktlen / ipkh.getBPA();
	    // Only ICEMULTI gets a fresh header; the other modes keep ipkh as the incoming header,
	    // which SDDSMULTI reads for timecode and delta.
	    if (func==ICEMULTI)	// allocate packet headers
		ipkh = new ICEPacket(getFormat(), pktelem, 0);
	    if (func==SDDSMULTI)
		spkh = new SDDSPacket(getFormat(), 2);
	    if (func==VRTMULTI)
		vpkh = new VRTPacket(getFormat(), pktelem, 0);
	    if (func==SDDSMULTI)
		spkh.setDelta(getDelta());
	    stime = new Time();
	    isOpen = sock > 0;
	    // VRT headers take 32 bytes and the others 64; write() places payload right after this
	    // many bytes.
	    headerLength = (func==VRTMULTI ? 4*8 : 16*4);
	    seqNext = 0;
	} else if (func == RAWMULTI) {
	    super.open();
	    offset = 0.;
	    // Raw channel files are named from this root with _ch_NNNN added and start as .tmp files.
	    sfx = getURL().replace(".tmp","");
	    channels = new KeyVector(nchan);
	    Channel	c;
	    for (i = 0; i < nchan; i++) {
		c = new Channel(this, sfx, i);
		c.open();
		channels.put(i, "CHAN_" + i, c);
	    }
	    isOpen = true;
	} else {
	    if (func==ICEUNPACK) {
		if (pktlen <= 0)
		    M.error("Must use /PKTLEN= for ICEUnpack");
		nio = new NetIO(true);
		sock = nio.nioOpen(this.fn.getFullName(), 1, 0);
		isOpen = sock > 0;
	    } else if (multi == 0) {
		// With no multiplicity, channel 0 has this Archiver as its file, so only its toc record is
		// separate.
		ch = new Channel(this, 0);
		ch.setFreq(sp.getFreq());
		ch.setTime(sp.getTime().getSec());
		ch.open();
		super.open();
	    } else {
		// Channels are created here but opened lazily by write(), so inactive channels leave no
		// empty files.
		channels = new KeyVector(multi);
		for (i = 0; i < multi; i++)
		    channels.put(i, "CHAN_" + i,
				 new Channel(this, i));
		super.open();
	    }
	}
// create channel sequence array
	int maxchan = Math.max(multi, nchan);
	if (maxchan <= 0)
	    maxchan = 1;
	seqNextChn = new int[maxchan];
	return isOpen;
    }

    public void flush() {
	// NetIO keeps nothing buffered locally, so only the toc is flushed there; RAWMULTI channel
	// buffers are written at close.
	if (nio == null) {
	    int	i;
	    if (func != RAWMULTI) {
		if (multi == 0) {
		    ch.flush();
		} else {
		    for (i = 0; i < multi; i++)
			getChannel(i).flush();
		}
	    }
	    super.flush();
	}
	htoc.flush();
    }

    public void close() {
	if (nio != null) {
	    nio.nioClose(sock);
	    nio.nioFree(niobufp);
	} else {
	    if (func == RAWMULTI) {
		for (int i = 0; i < nchan; i++)
		    getChannel(i).close();
	    } else {
		if (multi == 0) {
		    ch.close();
		} else {
		    for (int i = 0; i < multi; i++)
			getChannel(i).close();
		}
	    }
	    super.close();
	}
	htoc.close();
    }

//

    public void setPktHeader(ICEPacket pkt) {
	ipkh.copyFrom(pkt);
    }

//

    public int write(long pdata, int offset, int len, int channel) {
	// Native-memory form with no Java array.
	return write(pdata, null, offset, len, channel);
    }

    public int write(long pdata, byte[] adata, int offset, int bufsize,
		    int channel) {
	int	i, nb = 0;

	if (nio != null) {
	    // The throttle delay is applied only to the first packet of each buffer.
	    int	delay = (int)(niodelayfactor * bufsize);
	    // A negative channel uses sequence slot 0.
	    int seqch = Math.max(0, channel);
	    if (func==ICEMULTI) {
		ipkh.setCount(seqNextChn[seqch]);
		ipkh.setChannel(channel + 1);
		ipkh.setTC((ICEPacket)pkh);
		// The buffer is cut into pktlen-byte packets, each sent with headerLength header bytes in
		// front.
		for (i = 0; i < bufsize; i += pktlen) {
		    if(adata!=null){
			Native.ja2p(ipkh.buf, 0, niobufp, 0, headerLength);
			Native.ja2p(adata, offset + i, niobufp, headerLength, pktlen);
			nio.nioSend(sock, seqch, niobufp,
				    headerLength + pktlen, (i==0 ? delay : 0) );
		    } else {
			// When at least headerLength bytes precede the data, the header is written into the
			// caller's memory just before each packet, and the packet is sent in place; e.g. with
			// a 64-byte header the packet at pdata+offset+i gets its header at pdata+offset+i-64.
			if(offset>=headerLength){
			    Native.ja2p(ipkh.buf, 0, pdata + offset + i, (-headerLength), headerLength);
			    nio.nioSend(sock, seqch, pdata + offset + i - headerLength,
					headerLength + pktlen, (i==0 ? delay : 0) );
			} else {
			    Native.ja2p(ipkh.buf, 0, niobufp, 0, headerLength);
			    Native.p2p(pdata, offset + i, niobufp, headerLength, pktlen);
			    nio.nioSend(sock, seqch, niobufp,
					headerLength + pktlen, (i==0 ? delay : 0) );
			}
		    }
		    ipkh.upCount();
// for incomplete buffers, reduce TCO according to absent packets
		    if (bufsize != pktlen)
			ipkh.decTCO(pktelem);
		}
		seqNextChn[seqch] = ipkh.getCount();
	    } else if (func==SDDSMULTI) {
// use ICE TCO and the (possibly by user adjusted) delta to calculate time of the buffer
		double delta = ipkh.getUserDataD(0);
		if (delta > 0)
		    spkh.setDelta(delta);
		else
		    delta = getDelta();
		ipkh.getTC(stime, 0.0, delta);
		spkh.setTC(0, delta, stime.getWSec(), stime.getFSec());
		spkh.setCount(seqNextChn[seqch]);
		// Each SDDS packet carries 1024 payload bytes; sending from niobufp+8 with length 1080
		// covers header bytes 8 to 63 (56 bytes) plus the payload copied at offset 64.
		int	pl = 1024;	// SDDS payload length
		int	ml = 1080;	// SDDS packet length
		delay = (int)(niodelayfactor * pl);
		for (i = 0; i < bufsize; i += pl) {
		    Native.ja2p(spkh.buf, 0, niobufp, 0, headerLength);
		    if( adata != null)
			Native.ja2p(adata, offset + i, niobufp, headerLength, pl);
		    else
			Native.p2p(pdata, offset + i, niobufp, headerLength, pl);
		    nio.nioSend(sock, seqch, niobufp+8, ml, delay );
		    // Only the first packet of a buffer carries the timecode; later packets have it
		    // cleared.
		    if (i==0)
			spkh.setTC(0, 0., 0., 0);
		    spkh.upCount();
		}
		seqNextChn[seqch] = spkh.getCount();
	    } else if (func==VRTMULTI) {
		vpkh.setCount(ipkh.getCount());
	    } else if (func==ICEUNPACK) {
		// ICEUNPACK forwards each pktlen slice straight from the caller's memory, with no added
		// header.
		for (i = 0; i < bufsize; i += pktlen) {
		    nio.nioSend(sock, seqch, pdata + offset + i, pktlen,
				(i==0 ? delay : 0) );
		}
	    }
	} else if (func==SDDSUNPACK && channel < 0) {
	    // Splits the buffer into 1088-byte SDDS packets, picks a channel for each from its port
	    // and address, and writes each one again with that channel.
	    int ml = Math.min(bufsize, 1024+64);
	    int end = offset + bufsize;
	    for (; offset < end; offset += ml) {
		channel = findSDDSChannel(pdata, offset, bufsize);
		if (channel < 0)
		    M.error("Out of archive channels");
		nb += write(pdata, offset, ml, channel);
	    }
	} else if (func==RAWMULTI) {
	    int bs, bbs, ko;	// buffer counters
	    // Truncates at maxlen; e.g. offset 900, bufsize 200 and maxlen 1000 leave 100 bytes.
	    if (maxlen > 0 && this.offset + bufsize > maxlen)
		bufsize = (int)(maxlen - this.offset);
	    if (bufsize > 0) {
		// Frames of frameSize*bpa bytes are dealt in turn to the channels; with 4 channels and
		// 512-byte frames, frames go to channels 0,1,2,3,0 and so on.
		bbs = getFrameSize();
		bs = bbs * bpa;
		for (ko = 0; ko < bufsize; ko += bs) {
		    Channel c = getChannel(seqNext);
		    Native.p2p(pdata, offset + ko, c.lbuf, c.inbuf, bs);
		    c.inbuf += bs;
	    // write out before the 128K local buffer overflows
		    if (c.inbuf + bs > RAWMULTISZ) {
			c.df.write(c.lbuf, 0, c.inbuf);
			c.inbuf = 0;
		    }
		    seqNext = (seqNext + 1) % nchan;
		}
		// The running total drives the maxlen cut-off and isFinished().
		this.offset += bufsize;
		nb = bufsize;
	    }
	} else if (multi == 0) {
	    nb = write(pdata, offset, bufsize);
	    ch.bytes += nb;
	} else {
	    // With one channel, a negative channel index means channel 0.
	    if (channel < 0 && multi == 1)
		channel = 0;
	    Channel c = getChannel(channel);
	    // A channel opens on its first data; in SDDSUNPACK its start time comes from the packet's
	    // timecode.
	    if (! c.isOpen) {
		Time t = sp.getTime();
		if (func==SDDSUNPACK)
		    t = SDDSPacket.getTC(null, offset, pdata);
		c.setFreq(sp.getFreq());
		c.setTime(t);
		c.open();
		if (func==SDDSUNPACK)
		    c.df.keywords.putMain("PACKET", "SDDS/ICE");
	    }
	    // Only SDDSUNPACK channels have buf; data is collected there and written once it is full.
	    if (c.buf!=null) {
		Native.p2ja(pdata, offset, c.buf, c.inbuf, bufsize);
		c.inbuf += bufsize;
		if (c.inbuf >= c.buf.length) {
		    c.df.write(c.buf, 0, c.inbuf);
		    c.inbuf = 0;
		}
		nb = bufsize;
	    } else
		nb = c.df.write(pdata, offset, bufsize);
	    c.bytes += nb;
	    // Closing here makes the next write reopen the channel under a new toc slot and file
	    // suffix.
	    if (maxLineSize > 0 && c.bytes >= maxLineSize)
		c.close();
	    // checkChannels() reads and clears this flag to spot idle channels.
	    c.hasNewData = true;
	}
	return nb;
    }

// Auxiliary qualifiers

    public void setAAux(String v) {
	naux = 0;
	if (v == null || v.length() == 0)
	    return;
	int	i, j;
	// A range such as 3<>5 is expanded to 3|4|5; a "<>" at position 0 is not treated as a range.
	i = v.indexOf("<>");
// convert AAUX range to list
	if (i > 0) {
	    j = Convert.s2l(v.substring(0, i));
	    i = Convert.s2l(v.substring(i+2));
	    v = ""+j;
	    for (j += 1; j <= i; j ++)
		v += "|"+j;
	}
	i = v.indexOf('|');
	// Channel.open picks list entry 1 + (toc slot % naux); e.g. 3|4|5 and slot 4 give entry 2,
	// which is 4.
	if (i > 0) {
	    auxes = new Parser(v, '|');
	    naux = auxes.elements();
	} else {
	    naux = 1;
	    aaux = v;
	}
    }

    /**
     * The combined list is built only once both AAUX1 and AAUX2 have been set.
     */
    public void setAAux1(String v) {
	if (v == null || v.length() == 0)
	    return;
	M.deprecate("AAUX1=x,AAUX2=y changed to AAUX=x|y");
	aaux1 = v;
	if (aaux2 != null)
	    setAAux(aaux1 + '|' + aaux2);
    }

    public void setAAux2(String v) {
	if (v == null || v.length() == 0)
	    return;
	M.deprecate("AAUX1=x,AAUX2=y changed to AAUX=x|y");
	aaux2 = v;
	if (aaux1 != null)
	    setAAux(aaux1 + '|' + aaux2);
    }

// Access

    public Channel		getChannel() {
	return ch;
    }

    public Channel		getChannel(int i) {
	return (Channel) channels.get(i);
    }

    public KeyVector		getChannels() {
	return channels;
    }

    /**
     * One archive channel: its toc record in dtoc, its output file df, and its buffers.
     */
    public class Channel {
	short		port;
	int		addr;

	/**
	 * offset is this channel's toc slot; bytes counts bytes written since the last open.
	 */
	double		offset, bytes;
	DataFile	df;
	Data		dtoc;
	boolean		isOpen;
	boolean		hasNewData;
	Time		time = new Time();
	byte[]		buf;
	int		inbuf = 0;
	long		lbuf;		// local buffer
	FileName	mfn;

    // Overrides

	public Channel(DataFile df, int i) {
	    // Fills the toc record with defaults; ports are numbered from 1.
	    this.df = df;
	    dtoc = htoc.getDataBuffer(1);
	    setSuffix("");
	    setStatus("OPEN");
	    setFormat(sp.getFormat());
	    setPort((short)(i+1));
	    setAddress(0);
	    setFreq(0);
	    setTime(0);
	    if (func==SDDSUNPACK)
		buf = new byte[SDDSBUFSZ];
	}

	/**
	 * RAWMULTI channel with its own file, e.g. root_ch_0003.tmp, and a native buffer in place of
	 * buf.
	 */
	public Channel(DataFile df, String root, int i) {
	    this(df, i);
	    String	file = String.format("%s_ch_%04d", root, i);
	    this.mfn = new FileName(file);
	    this.mfn.setExt("tmp");
	    lbuf = IceResource.malloc(RAWMULTISZ);
	    inbuf = 0;
	    buf = null;
	}

// == detached datafile

	public boolean open() {
	    // Reopening closes first, so the old record is flushed with status CLOSED.
	    if (isOpen)
		close();
	    setStatus("OPEN");
	    if (maxLines > 0 && tocOffset >= maxLines)
		tocOffset = 0;
	    // Each open claims the next toc slot, which also sets the file suffix.
	    offset = tocOffset ++;
	    bytes = 0;
	    boolean	ok = true;
	    if (multi > 0) {
		// The file suffix is slot + 1; e.g. slot 4 writes root_5.
		int		sfx = (int)(offset + 1);
		setSuffix("" + sfx);
		String fn = df0.fn.getRoot() + "_" + sfx;
		MidasReference	refm = cmd;
		if (refm == null)
		    refm = M;
		df = new DataFile();
		df.init((Object) refm, (Object) fn, df0,
			flags & ~8);
		df.fn.setQualifiers(df0.fn.getQualifiers());
		int ichnl = (int)offset;
		if (naux == 1)
		    df.setAux(aaux);
		else if (naux > 1)
		    df.setAux(auxes.get(1 + ichnl % naux));
		if (time != null)
		    df.setTime(time);
		ok = df.open();
	    } else if (func == RAWMULTI) {
		MidasReference	refm = cmd;
		if (refm == null)
		    refm = M;
		df = new DataFile((Object) refm, (Object) mfn, "1000", getFormat(), 0);
		df.setDetached(1);
		df.open(130);
		df.setDataStart(0.);
		df.setXUnits(1);
		// Each channel receives only every nchan-th frame, so its delta is nchan times the
		// parent's.
		df.setXDelta(df0.getXDelta() * nchan);
	    }
	    // Saving the slot counter lets a later open of this toc continue from the same place.
	    htoc.keywords.put("CUROFFSET", Convert.d2o(tocOffset));
	    setRate(1./df.getXDelta());
	    setLength(0);
	    isOpen = ok;
	    return ok;
	}

	public void flush() {
	    if (! isOpen)
		return;
	    if (inbuf > 0) {
		if (func==RAWMULTI)
		    df.write(lbuf, 0, inbuf, false);
		else
		    df.write(buf, 0, inbuf);
		inbuf = 0;
	    }
	    if (multi > 0)
		df.flush();
// count only SDDS payload bytes for Length
	    double dbytes = bytes;
	    // SDDSUNPACK stores 1088-byte packets, so only 1024/1088 of the bytes count as payload.
	    if (func==SDDSUNPACK)
		dbytes = dbytes * 1024.0 / 1088.0;
	    // Length is the element count times delta; e.g. 1024 payload bytes at 2 bytes per element
	    // and delta 1e-6 give 512e-6.
	    setLength((dbytes / df.dbpe) * df.getDelta());
	    htoc.write(dtoc, offset, 1);
	}

	public void close() {
	    setStatus("CLOSED");
	    flush();
	    // Only files the channel opened itself are closed; df0 is closed by Archiver.close().
	    if (multi > 0 && df != df0) {
		df.close();
	    } else if (func==RAWMULTI) {
		df.close();
		IceResource.free_mem(lbuf);
	    }
	    isOpen = false;
	}

// == accessors

	public void setSuffix(String v) { dtoc.packS(0, 8, v); }
	public void setStatus(String v) { dtoc.packS(8, 8, v); }
	public void setKey(short v) { dtoc.packI(16, v); }
	public void setPort(short v) { dtoc.packI(18, v); port = v; }
	public void setAddress(int v) { dtoc.packL(20, v); addr = v; }
	public void setFormat(String v) { dtoc.packS(24, 8, v); }
	public void setRate(double v) { dtoc.packD(32, v); }
	public void setFreq(double v) { dtoc.packD(40, v); }
	public void setTime(double v) { dtoc.packD(48, v); }
	public void setLength(double v) { dtoc.packD(56, v); }

	/**
	 * The Time is kept so that Channel.open can stamp it on each new file.
	 */
	public void setTime(Time t) {
	    time = t;
	    if (t != null)
		setTime(t.getSec());
	}

	public String getSuffix() { return dtoc.unpackS(0, 8); }
	public String getStatus() { return dtoc.unpackS(8, 8); }
	public short getKey() { return dtoc.unpackI(16); }
	public short getPort() { return dtoc.unpackI(18); }
	public int getAddress() { return dtoc.unpackL(20); }
	public String getFormat() { return dtoc.unpackS(24, 8); }
	public double getRate() { return dtoc.unpackD(32); }
	public double getFreq() { return dtoc.unpackD(40); }
	public double getTime() { return dtoc.unpackD(48); }
	public double getLength() { return dtoc.unpackD(56); }
    }

// SDDS helpers

    public int findSDDSChannel(long packet, int offset, int length) {
	// Bytes 4 to 7 of the packet, swapped, give the address, and bytes 2 to 3 give the port.
	byte[] buf = new byte[8];
	Native.p2ja(packet, offset, buf, 0, 8);
	Convert.swap4(buf, 4, 1);
	int addr = Convert.unpackL(buf, 4);
	Convert.swap2(buf, 2, 1);
	short port = Convert.unpackI(buf, 2);
	Channel c;
	int i, reuse = -1;
	// A channel whose port and address match is returned at once; otherwise the first closed
	// channel is taken over, and -1 means none is free.
	for (i = 0; i < multi; i ++) {
	    c = (Channel)channels.get(i);
	    if (c.port == port && c.addr == addr)
		return i;
	    if (! c.isOpen && reuse < 0)
		reuse = i;
	}
	if (reuse >= 0) {
	    c = (Channel)channels.get(reuse);
	    c.setPort(port);
	    c.setAddress(addr);
	}
	return reuse;
    }

    /**
     * Closes every open channel that got no data since the previous call, then clears the flags
     * for the next interval.
     */
    public void checkChannels() {
	Channel	c;
	for (int i = 0; i < multi; i ++) {
	    c = (Channel) channels.get(i);
	    if (c.isOpen && ! c.hasNewData)
		c.close();
	    c.hasNewData = false;
	}
    }

    /**
     * True once the byte total that the RAWMULTI path of write() advances reaches a positive
     * maxlen.
     */
    public boolean isFinished() {
	return isOpen && maxlen>0 && offset>=maxlen;
    }
}
