/*
 * Keeps a 64-byte SDDS header image in buf and, as a PacketHandler for a DataFile, interleaves
 * that header with fixed 1024-byte data payloads on read and write. Setters pack keys, port,
 * address, sample bits, sequence count and time code into fixed byte positions of buf, and getters
 * unpack them. dataToPacketOffset turns a data offset into a file offset and sets ipoff, the
 * position inside the current payload, which read and write use to decide when a header is due.
 * When df.hp is set, headers go to a separate header file built by setFileName, indexed by
 * npktoff.
 */
package nxm.sys.lib;

import nxm.sys.inc.PacketHandler;

/**
   Handles SDDS packet headers.
   */

public class SDDSPacket implements PacketHandler, Cloneable {

 public static final int UDP = 1;
 public static final int ICE = 2;
 
 /**
  * 365 days of 86400 seconds; a larger TT in setTC is taken as an absolute time rather than a time
  * within the year.
  */
 private static final double secondsPerYear = 3.1536E07;
 /**
  * Each tic is 250 ps, which is why getTC scales leftover tics by 2.5e-10.
  */
 private static final long ticsPerSecond = (long)4e9;	
 private static final long ticsPerMilliSecond = (long)4e6;	

 /**
  * In non-UDP mode headerOffset 8 skips the key, port and address bytes, so only buf[8..63] goes
  * to the file; UDP mode transfers all 64 bytes.
  */
 private int headerOffset=8, headerLength=56, dataLength = 1024;
 private int totalLength = headerLength+dataLength;
 private int size;
 private int bytes;
 private int count;
 private int fixedSize=1024;
 private int bpa=1;
 /**
  * Zero means the next read or write starts with a header.
  */
 private int ipoff;    // packet offset
 private int missed;
 private int flags;
 private boolean header=false;
 private boolean udp=false;
 private boolean ice=false;
 private boolean tc1ms=true;
 private byte[] buf = new byte[64];
 private double npktoff;
 private double yearInSeconds;
 
 private final byte TCS_1MSV = (byte)0x80;
 private final byte TCS_TTV = (byte)0x40;
 private final byte TCS_SSC = (byte)0x20;

  public SDDSPacket() {
    this("SB",0);
  }

  public SDDSPacket(String format,int flags) {
     this.flags = flags;
     setCount(0);
     setFormat(format);
     setTC(0,0.,0.,0.);
     if( (flags&ICE) != 0) setICE(true);
     else if( (flags&UDP) != 0) setUDP(true);
     setKeys(0xaa55);
     setPort(0);
     setAddress(0);
  }

  public void setUDP(boolean val){
     udp = val;
     // Turning UDP off also clears ICE; turning it on leaves ice as set by setICE.
     if(!udp) ice=val;
     if(udp){ headerOffset=0; headerLength=64; }
     else { headerOffset=8; headerLength=56; }
     totalLength = headerLength+dataLength;
  }

  public void setICE(boolean val){
     ice = val;
     setUDP(val);
  }

  public void setAddress(int address) {
     buf[4]= (byte)((address>>24)&0xff);
     buf[5]= (byte)((address>>16)&0xff);
     buf[6]= (byte)((address>> 8)&0xff);
     buf[7]= (byte)((address>> 0)&0xff);
  }

  public int getAddress() {
     return (((buf[4]&0xff)<<24)|((buf[5]&0xff)<<16)|((buf[6]&0xff)<<8)|(buf[7]&0xff));
  }
  
  public String getAddrStr() {
     return getAddrStr(buf[4])+"."+getAddrStr(buf[5])+"."+
            getAddrStr(buf[6])+"."+getAddrStr(buf[7]);
  }
  
  private String getAddrStr(byte b) {
     return ""+(b&0xff);
  }

  public void setPort(int port){
     buf[2]= (byte)((port>>8)&0xff);
     buf[3]= (byte)((port>>0)&0xff);
  }
  public int getPort(){
     return ((buf[2]<<8)&0xff00)|(buf[3]&0xff);
  }

  public void setKeys(int k){
     buf[0]= (byte)((k>>8)&0xff);
     buf[1]= (byte)((k>>0)&0xff);
  }

  public void setBits(int val) {
     // bpa is bytes per atom, so 4 bits gives 0 and 16 bits gives 2; byte 8 gets 0x80 plus 0, 1 or
     // 2 for up to 4, 8 or 16 bits, and byte 9 keeps the raw bit count.
     bpa = val/8;
     buf[8]=(byte)0x80;
     buf[9]=(byte)val;
     if(val<=4) buf[8]|=0;
     else if(val<=8) buf[8]|=1;
     else if(val<=16) buf[8]|=2;
  }

  public int getBits() {
     return 0x1f&buf[9];
  }

  public void setCount(int c) {
     // The count wraps at 16 bits.
     c &= 0xffff;
     count = c;
     buf[10]=(byte)((c>>8)&0xff);
     buf[11]=(byte)(c&0xff);
  }

  public void upCount() {
     // Values whose low 5 bits would be 31 are skipped: 30 steps to 31, which is then bumped to
     // 32.
     if((++count&0x1f)==31) count++;
     setCount(count);
  }

  public void setFormat(String format) {
     if(format.equals("SI")) setBits(16);
     else if(format.equals("SN")) setBits(4);
     else setBits(8);
  }

  public void setTC(int UT,double EDT, double TT, double TTFRAC) {
     if(TT>SDDSPacket.secondsPerYear){
        // The start-of-year offset is computed once and cached, so every later absolute time
        // subtracts the same year.
        if(yearInSeconds==0.) yearInSeconds=(new Time(TT,TTFRAC)).getYiS();
        TT-=yearInSeconds;
     }
     long tt = (long)(ticsPerSecond*TT);
     tt += (long)(ticsPerSecond*TTFRAC);
     // Whole and fractional seconds are stored together as one 64-bit tic count at byte 16.
     Convert.packX(buf,16,tt,(byte)'I');
     int ff=0;
     if(EDT>0.){
        ff=TCS_TTV;
        // Finds how many samples remain before the next millisecond boundary: TTFRAC 0.0004 gives
        // n 1 and t1m 0.001, and with EDT 1e-6 that leaves 600 samples; with bpa 1, 600 is under
        // 1024, so the boundary lies in this payload and the 1 ms flag is set.
        int n = (int)(TTFRAC*1000.)+1;
        double t1m =((double)n)*0.001;
        n = (int)((t1m - TTFRAC)/EDT);
        if(tc1ms && (bpa*n)<1024) ff |= TCS_1MSV;
     }
     buf[12]=(byte)ff;
  }
  
  public Time getTC() {
  	return getTC(buf, 0, 0);
  }
  
  public static Time getTC(byte[] buf, int offset, long mpbuf) {
     int flags = 0;
     // The status flags come from the array when one is given, else from the native buffer.
     if(buf!=null) flags = buf[offset+12]&0xc0;
     else if(mpbuf!=0){
    	 byte[] fb = new byte[1];
    	 Native.p2ja(mpbuf,offset+12,fb,0,1);
    	 flags = fb[0]&0xc0;
     }
     // A header with neither time-valid bit set yields no time code.
     if( flags==0 ) return null;
     long tt=0;
     if(buf!=null) tt = Convert.unpackX(buf,offset+16,(byte)'I');
     else if(mpbuf!=0){
    	 byte[] temp = new byte[8];
    	 Native.p2ja(mpbuf,offset+16,temp,0,8);
    	 tt = Convert.unpackX(temp,0,(byte)'I');
     }
     // Splits tics into seconds and a fraction: 6e9 tics gives tsec 1 and 2e9 leftover tics, or
     // 0.5 s.
     long tsec = tt/ticsPerSecond;
     tt -= tsec*ticsPerSecond;
     double tfrac = tt*2.5e-10;
     Time tc = new Time(tsec,tfrac);
     return tc;
  }

  public int getTCO() {
     if( (buf[12]&TCS_1MSV) == 0) return -1;
     // An 11-bit offset from the low 3 bits of byte 12 and all of byte 13, or -1 when the 1 ms
     // flag is clear.
     return ((buf[12]<<8)&0x0700) | (buf[13]&0xff);
  }

  public int getCount() {
     return ((buf[10]<<8)&0xff00) | (buf[11]&0xff);
  }

  public String getFormat () {
     if(bpa==2) return "SI";
     return "SB";
  }
  
  public int getSize() {
     // Elements per packet: 512 two-byte SI samples, otherwise 1024.
     if(bpa==2) return fixedSize>>1;
     return fixedSize;
  }

	public int getBytes() {
		return fixedSize;
	}

  /**
   * Compares the header count with the expected next count, using the same skip rule as upCount:
   * stored 5 and header 8 expects 6 and adds 2 to missed. The first packet, with count 0, is only
   * recorded.
   */
  private void updateCount() {
    int cc = getCount();
    if(count!=0){
     if((++count&0x1f)==31) count++;
     if(cc>count) missed += (cc-count);
    }
    count=cc;
  }
	
	public String getConfiguration(DataFile df) {
		String config = "SDDS";
		if(ice) config += "/ICE";
		else if(udp) config += "/UDP";
		if(df.hp!=null){
			config+="/DET";
			String s = df.hp.getAux();
			if(s!=null && s.length() >0) config += "="+s;
		}
		return config;
	}

	public void setFileName(DataFile df,
			FileName fname) {
		DataFile sf = new DataFile();
		sf.init(null, fname,"3000","NH",df.getPacketHandlerFlags());
		String hf1 = "FORM|SB,BPS|SB,FRAM|SI,SOFF|SI,OTIC|SI,YTIC|CL,PTIC|SL,SSC|6I,SSD|4B,AAD|5L";
		// UDP mode puts key, port and address fields ahead of the common header fields.
		if(udp) hf1 = "KEY|2B,PORT|SI,ADDR|4B,"+hf1;
		sf.setSubRecords(hf1);
		sf.setDataRep("IEEE");
		df.hp=sf;
	}

	public double naturalDataOffset(DataFile df, double doff) {
		int bpp = fixedSize;
		if(bpp==0) bpp = getBytes();
		// Rounds down to a packet boundary: 2500 gives np 2 and returns 2048.
		double np = Math.floor(doff/bpp);
		return (np*bpp);
	}

	public double dataToPacketOffset(DataFile df, double doff) {
		int bpp = fixedSize;
		double np = Math.floor(doff/bpp);
		double hdroff = np*headerLength;
		// For doff 2500: np 2, hdroff 112, ipoff 452, and with no header file poff is 2500+112+56
		// = 2668, counting the header of the partly read packet; with a header file np becomes 3,
		// the next header record.
		ipoff = (int)(doff - np*bpp);
		double poff = doff;
		if(df.hp==null){
			poff += hdroff;
			if(ipoff>0) poff += headerLength;
		} else {
			if(ipoff>0) np++;
			npktoff = np;
		}
		return poff;
	}

	public double packetToDataOffset(DataFile df, double poff) {
	  if(df.hp!=null) return poff;
		int bpp = fixedSize;
		// Each packet spans payload plus header in the file, so this inverts the mapping back to a
		// payload boundary.
		double np = Math.floor(poff/(bpp + headerLength));
		return (np*bpp);
	}

	public void seek(DataFile df,double doff) {
		double poff = dataToPacketOffset(df,doff);
		if(df.hp!=null) df.hp.seek(npktoff);
		if(df.io!=null) df.io.seek((long)(df.getDataStart()+poff));
	}

	public void open(DataFile df) {
	  setFormat(df.getFormat());
		if(df.hp!=null) df.hp.open();
		missed = 0;
	}

	public int read(DataFile df,byte[] buf, int start, int nbytes, long mpbuf) {
		header = (ipoff==0);
		if(header){
			int nh = (df.hp!=null) ? df.hp.read(this.buf,headerOffset,headerLength) : df.io.read(this.buf,headerOffset,headerLength);
			if(nh<=0) return nh;  // a stream (udp:) has no packet yet
		}
		if(header) updateCount();
		int bpp = getBytes();
		// read just what's left of packet
		int nb = Math.min(nbytes,bpp-ipoff);
		int nr=0;
		if(buf!=null) nr = df.io.read(buf, start, nb);
		else nr = df.io.read(mpbuf, start, nb);
		if(nr<=0) return nr;
		ipoff += nr;
		if(ipoff==bpp) ipoff=0;  // new packet
		// Only a positive count from the recursion is added, so bytes already read are still
		// returned when a later read returns nothing.
		if(nbytes>nr){ int nx = read(df,buf,start+nr,nbytes-nr,mpbuf); if(nx>0) nr += nx; }
		return nr;
	}

	public int write(DataFile df,byte[] buf, int start, int nbytes, long mpbuf) {
		header = (ipoff==0);
		if(header){
			if(df.hp!=null) df.hp.write(this.buf,headerOffset,headerLength);
			else df.io.write(this.buf,headerOffset,headerLength);
		}
		int bpp = getBytes();
		// write just what's needed to fill packet
		int nb = Math.min(nbytes,bpp-ipoff);
		int nr=0;
		if(buf!=null) nr = df.io.write(buf, start, nb);
		else nr = df.io.write(mpbuf, start, nb);
		if(nr<0) return nr;
		ipoff += nr;
		if(ipoff==bpp) ipoff=0;  // new packet
		if(nbytes>nr) nr += write(df,buf,start+nr,nbytes-nr,mpbuf);
		return nr;
	}

	public void close(DataFile df) {
		if(df.hp!=null) df.hp.close();
		if(missed >0) Shell.warning("Packet sequence inconsistency, missed "+missed+
																" packets");
	}

	public boolean hasHeader() {
		return header;
	}

  public String listHeader() {
    Time tc = getTC();
    String tt=null;
    if(tc!=null) tt=tc.toString(12);
    return("SDDS-Packet"+" Addr="+getAddrStr()+" Port="+getPort()+" Count="+getCount()+
           " Elem="+getSize()+" Bits="+getBits()+
           " TC="+tt+" 1msOff="+getTCO());
  }

	/* (non-Javadoc)
	 * @see nxm.sys.inc.PacketHandler#cloneOf()
	 */
	public PacketHandler cloneOf() {
		SDDSPacket ph=null;
		try {
			ph = (SDDSPacket)this.clone();
		} catch (Exception e) {
			// cant clone
		}
		return ph;
	}
  
	public void setBuffer(byte[] buf, int start) {
		// The source must hold 64 bytes from start, which replace the whole header image.
		System.arraycopy(buf, start, this.buf, 0, 64);
	}
	
	public void getBuffer(byte[] buf, int start) {
		System.arraycopy(this.buf, 0, buf, start, 64);
	}
	
	public byte[] getBuffer(){
		return buf;
	}
}
