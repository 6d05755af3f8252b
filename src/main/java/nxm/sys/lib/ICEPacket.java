package nxm.sys.lib;

import nxm.sys.inc.PacketHandler;

/**
 * The ICE Data Packet
 * This class is a generic class for packaging
 * binary data blocks with labels, time, and
 * format information. The <i>rep</i> field holds the
 * representation used to pack and unpack the header fields.
 * 
 * <h3>ICE-Header-Format</h3>
 * Offset Length Parameter ( Type, Label, Default)
 * <pre>
 *   0 4 packet sync ('e' 'f' 'g') followed by user key
 *   4 4 packet count (integer) 	
 *   8 4 elements     (integer) 	
 *  12 2 user defined (halfword)
 *  14 2 channel (halfword)
 *	16 2 label (2B)
 * 	18 1 representation (B)
 * 	19 1 bytes per element (B)
 * 	20 2 format chars (AA) type
 * 	22 1 time code mode (B)
 * 	23 1 time code status (B)
 * 	24 8 time code offset (D)
 * 	32 8 time code base sec sec 
 * 	40 8 time code fraction sec
 *	48 16 user data area (see getUserData)
 *	64 - end of header
 *
 * </pre>
 *
 * <h3>User Defined Header Capabilities</h3>
 * In some acquisition systems, the user wants to include such information
 * as key experimental parameters, or a certain time stamp. By allocating
 * functions (setUserData and getUserData) access to the 16 user-
 * data bytes in the header, a variety of approaches are supported.
 * <p>
 * Abscissa Packets.
 * <p>
 * Each raw packet header defines a packet base and a packet increment,
 * following which (in the data region) are records of the packet increment.
 * In 'absc' mode the user data area of the packet header holds:
 * <p>
 * <pre>
 *     48 8 buffer to hold xdelta  
 * 	 56 8 buffer to hold abscissa base
 * </pre>
 *
 * @see nxm.sys.lib.DataFile
 */
public class ICEPacket implements PacketHandler, Cloneable {
	
	/**
	 * sub-components can specify sub-field 'MODE' to use the absc format
	 * which specifies x-axis data -- XDEL and XSTA
	 */
	private static final String SUBRECORDS_COMMON
		= "KEYS|4B,CNT|SL,ELEM|SL,USER|SI,CHAN|SI,SID|2B,"+
		  "REP|SB,BPA|SB,MODE|SB,TYPE|SB,TCM|SB,TCS|SB,"+
		  "TCO|SD,TCWS|SD,TCFS|SD";
	public static final String SUBRECORDS_NORMAL 
		= SUBRECORDS_COMMON+",RBST|SL"+",RBSZ|SL"+
			",RBDO|SL"+",RBDS|SL";

	public static final String SUBRECORDS_ABSC
		= SUBRECORDS_COMMON+",XDEL|SD,XSTA|SD";
	
	/**
	 * flag indicates that abscissa specified 
	 */
	public static final int ABSC = 0x0001;	  	  
	
	/**
	 * flag indicates that data packets are 
	 * of fixed size (fixedSize parameter)
	 */
	public static final int FIXED = 0x0002;	  	  
	
	/**
	 * simplify buffer storage and description
	 */
	public static final int headerLength=64;
	private int mhdrs=8;			  // space for 2^n headers
	public byte[] buf= new byte[mhdrs*headerLength];  // buffer for multiple headers. 
	private int nhdrs=0;			  // number of headers in buffer
	private int ihdrs=0;			  // number of headers in buffer for writing; 0=> write else continue
	private int ipass=0;
	private int count=0;			  // packet count
	private int fixedSize=0;		  // fixed record size (0=>variable)
	private int bpa=1;				  // default is byte-format	
	private int ipoff=0;		      // position within packet at next read/write
	private int ihoff=0;		      // buf offset of the header of the packet at ipoff
	private int flags;
	private double npktoff;			  // from mapping dataToPack..() the needed packet offset
									  // used by seek() to set start point

			
	// generally we expect data in our own representation style
	private byte rep=Shell.rep;

	// the following codes are used for ICE sync codes.
	private static final int ICE_SYNC_1 = 101;
	private static final int ICE_SYNC_2 = 102;
	private static final int ICE_SYNC_3 = 103;
	
	/**
	 * Creates new ICE_Packet 
	 * with 1024 elements of format SB
	 */
	public ICEPacket() {
		this("SB", 1024, 0);
	}
	
	/**
	 * Creates new ICE_Packet 
	 * from byte buffer suitable for use by raw 
	 * i/o -- just takes first header
	 * @param src data buffer
	 * @param offset of buffer
	 */
	public ICEPacket(byte[] src, int offset) {
		setBytes(src,offset);
	}
	
	/**
	 * Set the content of an ICE_Packet from a buffer.
	 * This method just takes the first record.
	 * @param src buffer source
	 * @param offset position within the buffer
	 */
	public void setBytes(byte[] src, int offset) {
		// Only the first 64 bytes are copied; any other headers held in buf stay as they were.
		System.arraycopy(src,offset,buf,0,headerLength);
		// rep is reloaded first because the count and later fields are unpacked with it.
		rep = getRep();
		bpa  = getBPA();	// initial
		count = getCount();
	}
		
	/**
	 * Creates new ICE_Packet with prescribed format
	 * and with information defaulted as follows:
	 * <ul>
	 * <li>representation defined by nxm.sys.lib.Shell
	 * <li>sync keys 'e','f','g' and user key 0
	 * <li>count 0
	 * <li>user 0
	 * <li>channel 1
	 * <li>id 0,0
	 * <li>size as specified
	 * <li>tc_mode 0
	 * <li>tc_status 0
	 * <li>tc_offset 0
	 * <li>tc_base 0
	 * <li>tc_fract 0
	 * </ul>
	 * @param format id "AI", "SW", "SL", "AF", "RF","AD","RD"
	 * @param size given in Elements
	 * @param mode 0=data; 1=abscissa; 2=fixed size
	 */	
	public ICEPacket(String format,int size,int mode) {
		flags=mode;
		// Only the header byte is set here; the rep field used for packing is already Shell.rep
		// from its initializer.
		setRep(Shell.rep);
		setKeys((byte)0);
		setCount(0);
		
		// the default size matches the argument
		if ((mode&FIXED)!=0) {
			setFixedSize(size);
		}
		else setSize(size);
		setUser((short)0);
		setChannel(1);
		setID((byte)0,(byte)0);	
		// Must run after setSize, since getBytes multiplies the stored size by the bpa set here.
		setFormat(format);			// <- determines BPA
		setTC(0,0,0.0,0.0,0.0);	// just set defaults
		// set ABSC if specified
		if ((mode&ABSC)!=0) {
			// The user data area is filled with xdelta 1.0 at offset 48 and base 0.0 at offset 56.
			setAbscissa(0.0,1.0);
		}
	}	
	
	/**
	 * Set sync keys 'e' 'f' 'g' followed by user defined key.
	 * @param userkey user defined key
	 */
	public void setKeys(byte userkey) {
		buf[0]=(byte)ICE_SYNC_1;
		buf[1]=(byte)ICE_SYNC_2;
		buf[2]=(byte)ICE_SYNC_3;
		setUserKey(userkey);
	}
	
	/**
	 * Set user specified synchronization byte.
	 * @param key user-defined key
	 */
	public void setUserKey(byte key) {
		buf[3]=key;
	}
	
	/**
	 * Fetch user specified synchronization byte.
	 * @return user-defined key
	 */
	public byte getUserKey() {
		return buf[3];
	}
	
	/**
	 * Checks buffer holding a one or more headers for ICE_
	 * packets to check that the buffer starts with the ICE 
	 * sync bytes ( {'e','f','g'} ). 
	 * @return true if has ICE-sync bytes
	 */
	public boolean hasSync() {return hasSync(buf,0);}
	
	/** Returns true if the buffer starts with ICEPacket sync bytes. */
	public static boolean hasSync(byte[] buf,int ioff) {
		// Only the three sync bytes are compared; the user key at offset 3 is ignored.
		return (buf[0+ioff] == ICE_SYNC_1) && (buf[1+ioff] == ICE_SYNC_2) && (buf[2+ioff] == ICE_SYNC_3);
	}
	
	/** 
	 * Set ICEPacket count
	 * @param count packet count
	 */
	public void setCount(int count) {
		this.count=count;
		// The cached count and the packed field are kept in step so upCount can increment without
		// unpacking.
		Convert.packL(buf,4,count,rep);
	}
	
	/** Increment (repeat) Packet count */
	public void upCount() {
        Convert.packL(buf,4,++count,rep);
	}
	
	/** Increment (repeat) Packet count */
	public void upCount(int i) {
        Convert.packL(buf,4,count+=i,rep);
	}
	
	/**
	 * Set ICEPacket size
	 * @param size packet size
	 */
	public void setSize(int size) {
		Convert.packL(buf,8,size,rep);
	}
	
	/**
	 * Set ICEPacket user
	 * @param user user code
	 */
	public void setUser(short user) {
		Convert.packI(buf,12,user,rep);
	}
	
	/**
	 * Fetch ICEPacket user
	 * @return user code
	 */
	public short getUser() {
		return Convert.unpackI(buf,12,rep);
	}
	
	/**
	 * Set ICEPacket channel ID
	 * @param chan channel code
	 */
	public void setChannel(int chan) {
		Convert.packI(buf,14,(short)chan,rep);
	}
	
	/**
	 * Set ICEPacket identifier
	 * @param by1 byte 1 ~ R0
	 * @param by2 byte2 ~ R1
	 */
	public void setID(byte by1,byte by2) {
		buf[16]=by1;
		buf[17]=by2;
	}
	
	/**
	 * Set ICEPacket representation
	 * @param rep representation code
	 */
	public void setRep(byte rep) {
		buf[18]=rep;
	}

	/**
	 * Fetch ICEPacket representation
	 * @return representation code
	 */
	public byte getRep() {return buf[18];}

	public static byte getRep(byte[] buf, int ioff) {
		return buf[18+ioff];
	}
	
	/**
	 * Returns bytes-per-element. True data bytes for data-packet
	 * is bytes-per-element*size.
	 * @return bytes per element (byte length of each data element)
	 */
	public int getBPA() {
		return buf[19];
	}

	/** 
	 * Sets that bytes-per-element. True data bytes for
	 * data-packet is then bpa*size.
	 */
	public void setBPA(int bpa) {
		// The value is truncated to a byte, so it must lie within the byte range.
		this.bpa=buf[19]=(byte)bpa;
	}

	/**
	 * Set ICEPacket format characters
	 * Also sets the bpa field
	 * @param format format characters
	 */
	public void setFormat(String format) {
		setBPA(Data.getBPA(format));
		buf[20]=(byte)format.charAt(0);
		buf[21]=(byte)format.charAt(1);
	}
	
	/**
   	 * Set time_code
	 * @param mode time_code mode
	 * @param status time_code status
	 * @param off   time_code offset
	 * @param base  time_code base
	 * @param fract time_code fraction
	 */
	public void setTC(int mode, int status, double off, double base, double fract) {
		buf[22]=(byte)mode;
		buf[23]=(byte)status;
		Convert.packD(buf, 24, off, rep);
		Convert.packD(buf, 32, base, rep);
		Convert.packD(buf, 40, fract, rep);
	}
	
	/** 
	 * Fetch time_code as Time format variable.
	 * @return Time set for the header
	 */
	public Time getTC() {
		double base = Convert.unpackD(buf, 32, rep);
		double fract = Convert.unpackD(buf, 40, rep);
		return new Time(base,fract); 
	}

	/** 
	 * Fetch timecode base 
	 * @return timecode base in sec
	 */
	public double getTCWSec() {return Convert.unpackD(buf, 32, rep);}

	/** 
	 * Fetch timecode fract 
	 * @return timecode fract in sec
	 */
	public double getTCFSec() {return Convert.unpackD(buf, 40, rep);}

	/** 
	 * Fetch timecode offset 
	 * @return timecode offset
	 */
	public double getTCO() {return Convert.unpackD(buf, 24, rep);}

	/** 
	 * Fetch timecode mode 
	 * @return timecode mode
	 */
	public int getTCMode() {return buf[22];}

	/** 
	 * Fetch timecode status 
	 * @return timecode status
	 */
	public int getTCStatus() {return buf[23];}

	/** 
	 * Decrement timecode offset value
	 * @param dt decrement value
	 */
	public void decTCO(int dt) {
		double tco = Convert.unpackD(buf, 24, rep);
		Convert.packD(buf, 24, tco - dt, rep);
	}
	
	/**
	 * Fetch the time corresponding to a given modulation point.
	 * @param t Time container for result
	 * @param tco the target tco time code offset
	 * @param dsec interpolation factor
	 * @return timecode status
	 */
	public int getTC(Time t, double tco, double dsec) {
		// modulation point
		t.fromJ1950(Convert.unpackD(buf,32,rep),Convert.unpackD(buf,40,rep));
		// The time is advanced by dsec times the distance of tco from the header's stored offset.
		t.addSec(dsec*(tco-Convert.unpackD(buf, 24,rep)));
		return (int)(buf[23]);
	}

	/**
	 * Places double value into user data bytes
	 * @param value the value
	 * @param dloc location (double offset) space for 8 values (48..112)
	 */
	public void setUserData(double value, int dloc) {
		// dloc counts in 8-byte units, so only 0 and 1 stay inside the 16-byte user area ending at
		// 64.
		Convert.packD(buf,48+dloc*8,value,rep);
	}

	/**
	 * Places long value into user data bytes
	 * @param value the value
	 * @param dloc location (long word offset) space for 8 values (48..112)
	 */
	public void setUserData(long value, int dloc) {
		Convert.packX(buf,48+dloc*8,value,rep);
	}

	/**
	 * Places float value into user data bytes
	 * @param value the value
	 * @param dloc location (float offset) space for 4 values (48..112)
	 */
	public void setUserData(float value, int dloc) {
		// dloc counts in 4-byte units here; 0 to 3 fit in the 16-byte user area.
		Convert.packF(buf,48+dloc*4,value,rep);
	}

	/**
	 * Places integer into user data bytes
	 * @param value the value
	 * @param dloc integer-aligned location (long word offset) space for 4 (48..112)
	 */
	public void setUserData(int value, int dloc) {
		// dloc counts in 4-byte units here; 0 to 3 fit in the 16-byte user area.
		Convert.packL(buf,48+dloc*4,value,rep);
	}

	/**
	 * Places 16-bit word into user data bytes
	 * @param value the value
	 * @param dloc half-word-aligned location (offset) space for 8 (48..112)
	 */
	public void setUserData(short value, int dloc) {
		// dloc counts in 2-byte units here; 0 to 7 fit in the 16-byte user area.
		Convert.packI(buf,48+dloc*2,value,rep);
	}

	/**
	 * Places byte sized value into header buffer.
	 * @param value the value to stuff
	 * @param dloc byte offset for user data buffer
	 */
	public void setUserData(byte value, int dloc) {
		buf[48+dloc]=value;
	}

	/** 
	 * Fetches ICE_Packet user data as double precision 
	 * @param dloc double offset (48..112)
	 * @return a value
	 */
	public double getUserDataD(int dloc) {
		return Convert.unpackD(buf,48+dloc*8,rep);
	}
	
	/** 
	 * Fetches ICE_Packet user data as long integer 
	 * @param dloc long offset (48..112)
	 * @return a value
	 */
	public long getUserDataX(int dloc) {
		return Convert.unpackX(buf,48+dloc*8,rep);
	}

	/** 
	 * Fetches ICE_Packet user data as float 
	 * @param dloc float offset (48..112)
	 * @return a value
	 */
	public float getUserDataF(int dloc) {
		return Convert.unpackF(buf,48+dloc*4,rep);
	}

	/** 
	 * Fetches ICE_Packet user data as four-byte long 
	 * @param dloc long offset (48..112)
	 * @return a value
	 */
	public int getUserDataL(int dloc) {
		return Convert.unpackL(buf,48+dloc*4,rep);
	}
	
	/** 
	 * Fetches ICE_Packet user data as two-byte short 
	 * @param dloc half-word offset (48..112)
	 * @return a value
	 */
	public short getUserDataI(int dloc) {
		return Convert.unpackI(buf,48+dloc*2,rep);
	}
	
	/** 
	 * Fetches ICE_Packet user data as byte
	 * @param dloc byte offset (48..112)
	 * @return a value
	 */
	public byte getUserDataB(int dloc) {
		return buf[48+dloc];
	}
	
	/**
	 * Assign abscissa values appropriate for ABSC-Mode
	 * @param base base
	 * @param xdelt increment
	 */
	public void setAbscissa(double base, double xdelt) {
		// xdelta comes first at 48 and the base at 56, the reverse of the argument order.
		Convert.packD(buf,48,xdelt,rep);	// increment
		Convert.packD(buf,56,base,rep);	// base
	}
	
	/**
	 * Set ICEPacket mode 
	 * 'ABSC' sets the abscissa flag, any other mode clears it.
	 * @param mode mode code
	 */
	public void setMode(String mode) {
		if (mode.equals("ABSC")) {
			flags|=ABSC;
		}
		else {
			flags&=~ABSC;
		}
	}

	/**
	 * Sets fixed block size and sets data size accordingly
	 * @param fsize fixed size
	 */
	public void setFixedSize(int fsize) {
		fixedSize=fsize;
		setSize(fixedSize);
	}

	/** 
	 * Fetch ICEPacket channel
	 * @return cahnnel code
	 */
	public int getChannel() {
		return Convert.unpackI(buf,14,rep);
	}

	/** 
	 * Fetch ICEPacket count
	 * @return packet count
	 */
	public int getCount() {
		// Also refreshes the cached count, so upCount continues from the value stored in the
		// header.
		count = Convert.unpackL(buf,4,rep);
		return count;
	}

	/** 
	 * Fetch ICEPacket format characters to string
	 * @return format characters
	 */
	public String getFormat() {
		return Convert.unpackS(buf, 20, 2);
	}

	/** 
	 * Fetch ICEPacket size
	 * @return packet size
	 */
	public int getSize() {
		// A fixed size overrides the element count stored in the header.
		int size = (fixedSize!=0)?fixedSize:Convert.unpackL(buf,8,rep);
		return size;
	}

	/** 
	 * Fetch ICEPacket number of raw bytes
	 * @return bytes raw
	 */
	public int getBytes() {
		// Uses the cached bpa, not buf[19], so it depends on setFormat or setBPA having been
		// called, e.g. by open.
		return bpa*Convert.unpackL(buf,8,rep);
	}

	/**
	 * The size of the packet whose header is at ioff in buf; a header without sync (left empty by
	 * a write that ran over a packet boundary) takes the size of the first.
	 */
	private int getBytes(int ioff) {
		return hasSync(buf,ioff)? bpa*Convert.unpackL(buf,ioff+8,rep) : getBytes();
	}

	/** 
	 * Fetch ICEPacket fixed block size
	 * @return fixed packet size
	 */
	public int getFixedSize() {
		return fixedSize;
	}
	
	/**
	 * Sets internal ICEPacket parameter
	 * @param ioff position in packet
	 * @param ival int at ioff
	 */
	public void setRBData(int ioff,int ival) {
		// Shares the user data area with setUserData(int), and with the abscissa fields in ABSC
		// mode.
		Convert.packL(buf,48+ioff*4,ival,rep);
	}

	/**
	 * Fetch internal ICEPacket parameter
	 * @param ioff position in packet
	 * @return int at position in packet
	 */
	public int getRBData(int ioff) {
		return Convert.unpackL(buf,48+ioff*4,rep);
	}
	
	/**
	 * Return usual configuration string.
	 * DET is added when a detached header file is in use.
	 */
	public String getConfiguration(DataFile df) {
		String config = "ICE";
		if (this.fixedSize!=0)  {
			config+="/FS="+fixedSize;
		}
		if ((this.flags&ABSC)!=0) config+="/MODE=ABSC";		
		if (df.hp!=null) { 
			config+="/DET"; 
			String aux  = df.hp.getAux();
			if (aux!=null && aux.length()>0) config+="="+aux;	
		}	
		return config;
	}
		
	/**
	 * Makes a subheader file holding the packet headers.
	 * @param df DataFile being set up 
	 * @param fn FileName for the subfile
	 */
	public void setFileName(DataFile df, FileName fn) {
		DataFile ndf=new DataFile();
		// The sub-file record layout is chosen below from the ABSC flag, matching what is packed
		// at offsets 48..63.
		ndf.init(df.cmd,fn,"3000","NH", df.getPacketHandlerFlags());
		if ((flags&ABSC)!=0) {
			ndf.setSubRecords(SUBRECORDS_ABSC);
		}
		else {
			ndf.setSubRecords(SUBRECORDS_NORMAL);
		}
		if (fixedSize>0) {
			// With fixed packets the header sub-file has one record per packet: the data size
			// divided by fixedSize.
			ndf.setSize((int)(df.getSize()/fixedSize));
		}
		df.hp=ndf;
	}

	/**
	 * Rounds a data byte offset down to the start of the
	 * packet containing it.
	 * @param df the DataFile-object
	 * @param ep data byte offset
	 * @return data offset of the packet start
	 */
	public double naturalDataOffset(DataFile df, double ep) {
		// Fixed-size packets use fixedSize*bpa bytes; otherwise the size comes from the current
		// header's element count times bpa.
		int psize=fixedSize*bpa;	// fixed bytes or 0
		int isize=(psize==0)?(getBytes()):psize;
		return Math.floor(ep/isize)*isize;
	}
	
	/**
	 * Gets offset to the packet which is capable of handling
	 * data offset dp. Without a detached header file the headers
	 * are counted into the offset; otherwise the needed header
	 * index is kept in npktoff.
	 * @param df enclosing DataFile
	 * @param dp data offset
	 * @return pkt offset
	 */
	public double dataToPacketOffset(DataFile df, double dp) {
		int psize=fixedSize*bpa;	// fixed bytes or 0
		int isize=(psize==0)?(getBytes()):psize;
		// mslice counts whole packets before dp; e.g. with 1024-byte packets and dp=2500,
		// mslice=2, instart=128 and ipoff=452.
		double mslice=Math.floor(dp/(isize));
		double instart=mslice*headerLength;
		// ipoff is kept so the following read or write resumes partway into the packet without
		// reading a new header.
		ipoff = (int)(dp-(mslice*isize)); // retained as offset for packet
		ihoff = 0;	// the packet at ipoff is taken to be of the first header's size, as above
		// Inline headers: the base file offset includes one 64-byte header per whole packet plus
		// one for a partly consumed packet, so 2500 becomes 2500+128+64=2692.
		if (df.hp==null) {
			dp+=instart;
			if (ipoff>0) dp+=headerLength;	// the needed extra packet
		}
		else { 
			// Detached headers: the data offset is unchanged and npktoff holds the header index in
			// the sub-file, counting the partly consumed packet.
			if (ipoff>0) mslice+=1.0;
			npktoff=mslice;
		}
		return dp;
	}
	
	/**
	 * Get data offset for the specified packet offset.
	 * @param df enclosing DataFile
	 * @param dp packet offset
	 * @return data offset
	 */
	public double packetToDataOffset(DataFile df, double dp) {
		if (df.hp != null) {
			return dp;
		} else {
			int psize = fixedSize*bpa;	// fixed bytes or 0
			int isize = (psize==0)?(getBytes()):psize;
			// Each inline packet occupies headerLength+isize bytes, so the slice count uses that
			// stride; e.g. 1088-byte strides for 1024-byte packets.
			double pslice = Math.floor(dp/(headerLength+isize));
			return pslice*isize;
		}
	}

	/**
	 * Called before sequential-io starts.
	 * Sets the format (and so bpa) from the DataFile and
	 * opens the header sub-file, if any.
	 * @param df DataFile of interest
	 */
	public void open(DataFile df){
		setFormat(df.getFormat());
		if (df.hp!=null) {
			df.hp.open();
		}
	}

	/**
	 * Via dataToPacket gets the needed packet offset
	 * in npktoff and seek in hp sub-packet, if needed.	
	 * Then does seek in base DataFile.
	 */
	public void seek(DataFile df, double pos) {
		// srslt is the byte offset in the base file
		double srslt=dataToPacketOffset(df, pos);// retained in npktoff
		// The header sub-file must be positioned before the base seek, using npktoff set by
		// dataToPacketOffset just above.
		if (df.hp!=null) df.hp.seek(npktoff);
		if (df.io!=null) df.io.seek((long)(df.getDataStart()+srslt));
	}

	/**
	 * Handles one packet segment per call and recurses for the rest of len; ipass tracks recursion
	 * depth so nhdrs is reset only on the outermost call.
	 */
	public int read(DataFile df,byte[] b,int off,int len,long p) {
		if (ipass==0) {	nhdrs=0; }	    // newly starting, reset nhdrs	 
		ipass++;
		
		// check that adequate buffer exists for one more header
		if (ipoff==0) {
			// Grow before reading so the header at nhdrs*headerLength always fits; capacity
			// doubles, e.g. 8 to 16 headers (512 to 1024 bytes).
			if (nhdrs==mhdrs) {
				setMaxHeaders(mhdrs*2);
			}
			if (df.hp!=null) { 
				df.hp.read(buf,nhdrs*headerLength,headerLength);
			}
			else {
				df.io.read(buf,nhdrs*headerLength,headerLength);
			}
			ihoff=nhdrs*headerLength;
			nhdrs++;
		}
		
		int pbytes 	= getBytes(ihoff);
		// Never read past the end of the current packet, so the next recursive call starts at a
		// boundary and picks up a fresh header.
		int lenread	= Math.min(len,(pbytes-ipoff));
		int n_done	= (b!=null)?(df.io.read(b,off,lenread)):	// for direct binary
							(df.io.read(p,off,lenread)); // for pipes with file service
		// A negative result is returned as is, after ipass is decremented.
		if (n_done<0) {	// abort -- eof reached, etc
			ipass--;
			return n_done;
		} 
		ipoff+=n_done;
		// Completing a packet's bytes returns ipoff to 0, which makes the next read or write begin
		// with a header.
		if (ipoff==pbytes) ipoff=0;			// reset our data offset 
		// Any shortfall, whether from the packet boundary or a short read, is taken up by
		// recursing with the advanced offset.
		if (len>n_done) {
			int n_more=read(df,b,off+n_done,len-n_done,p);
			if (n_more>0) n_done+=n_more;
		}
		ipass--;
		return n_done;
	}

	/**
	 * Mirrors read: one packet segment per call, a header emitted at each boundary, recursion for
	 * the remainder, with ipass guarding the reset of ihdrs.
	 */
	public int write(DataFile df,byte[] b,int off,int len,long p) {
		if (ipass==0) {	ihdrs=0;	}	    // newly starting, reset ihdrs
		ipass++;
		
		// at a packet boundary, write the next header
		if (ipoff==0) {
			if (df.hp!=null) { 
				// Headers are taken from buf in order by ihdrs, so the caller must have filled buf
				// with one 64-byte header per packet to be written in this call.
				df.hp.write(buf,ihdrs*headerLength,headerLength);
			}
			else {
				df.io.write(buf,ihdrs*headerLength,headerLength);
			}
			ihoff=ihdrs*headerLength;
			ihdrs++;
		}
		
		int pbytes 	= getBytes(ihoff);
		// Never write past the end of the current packet, so the next header lands exactly at the
		// packet boundary.
		int lenput	= Math.min(len,(pbytes-ipoff));
		int n_done	= (b!=null)?(df.io.write(b,off,lenput)):	// for direct binary
							(df.io.write(p,off,lenput)); // for pipes with file service
		if (n_done<0) {	// abort -- eof reached, etc
			ipass--;
			return n_done;
		} 
		ipoff+=n_done;
		if (ipoff==pbytes) ipoff=0;			 	// reset our data offset  
		if (len>n_done) {
			int n_more=write(df,b,off+n_done,len-n_done,p);
			if (n_more>0) n_done+=n_more;
		}
		ipass--;
		return n_done;
	}

	public void close(DataFile df) {
		if (df.hp!=null) {
			df.hp.close();
		}
	}

	public boolean hasHeader() {
		return (nhdrs>0);
	}

	public String listHeader() {
		String lstr =
		    "ICE-Packet"+
			" Count="+getCount()+
			" Elem="+getSize()+
			" Chan="+getChannel()+
			" Form="+getFormat()+
			" TC="+	getTC()+" at "+ getTCO();
		return lstr;
	}
	
	/**
	 * Returns self-clone
	 * @return self clone
	 */
	public PacketHandler cloneOf() {
		PacketHandler pclone = null;
		// The clone gets its own copy of buf; a failure yields null.
		try {
			ICEPacket ic = (ICEPacket)clone();
			ic.buf = buf.clone();
			pclone = ic;
		} catch (Exception e) {
			// quietly 
		}
		return pclone;
	}
	
	public void copyFrom(ICEPacket ictp) {	
		setBytes(ictp.buf,0);	
	}	
	
	/**
	 * Makes the bufffer space adequate to hold specified
	 * number of headers
	 * @param hmax maximum number of headers to allow
	 */ 
	private void setMaxHeaders(int hmax) {
		// Existing headers up to nhdrs are kept; the rest of the new buffer is zero.
		byte[] ubuf=new byte[hmax*headerLength];
		if (nhdrs>0) System.arraycopy(buf,0,ubuf,0,nhdrs*headerLength);
		buf=ubuf;
		mhdrs=hmax;	
	}

    /**
     * Copy a header into the start of the buffer space.
     */
    public void setBuffer(byte[] b, int off) {
		System.arraycopy(b,off,buf,0,headerLength);
    }
    
}
