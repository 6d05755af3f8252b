/*
 * Receives UDP datagrams on a unicast, multicast or any-address socket and strips protocol headers
 * so callers get only the payload. open() clears sequence tracking and binds the socket with
 * timeOut as its receive timeout. Each read then does one receive into the shared buf. When rtp is
 * set it parses the RTP header, routes RTCP, filters payload types, counts sequence gaps and reads
 * ICE or SDDS headers from the extension; when sap is set it parses a SAP header. It then copies
 * the bytes from offset onward. Parsed values stay in fields until the next read, so the getters
 * describe the most recent datagram.
 */
package nxm.sys.net;

import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Convert;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Shell;

public class DatagramData {

   // Interfaces
   public interface IceTimeCallBack {
      /**
       * read passes wsec+fsec first, then the double at header offset 56 as dp2 and the one at
       * offset 48 as dp1, so the argument order is the reverse of the byte order.
       */
      public void dgramTime(double tm, double dp2, double dp1);
   }

   public interface IceTimeFloatDataCallBack {
      /**
       * The four floats come from ICE header offsets 48, 52, 56 and 60, in that order.
       */
      public void dgramTimeFloatData(double tm, 
      	float fp1, float fp2, float fp3, float fp4
        );
   }

   public interface SDDSTimeDataCallBack {
      /**
       * tm is in seconds, converted from the SDDS 8-byte time code at 2.5e-10 seconds per tic.
       */
      public void dgramTime(double tm);
   }

   /**
    * parseRTCP calls one of these per sub-packet, chosen by the type byte: 200 SR, 201 RR, 202
    * SDES, 203 BYE, 204 APP, and anything else goes to RTCP_Other.
    */
   public interface RTCPCallBack {
      public void RTCP_SR(byte data[]);
      public void RTCP_RR(byte data[]);
      public void RTCP_SDES(byte data[]);
      public void RTCP_BYE(String cname);	
      public void RTCP_APP(String name, byte data[]);
      public void RTCP_Other(byte type, byte data[]);
   }


  /**
   * Receive timeout in milliseconds; it is applied only inside open(), so changing it later does
   * not affect a socket that is already open.
   */
  private int timeOut = 200;
  private boolean verbose = false;
  private boolean packetDebug = false;
  private boolean packetDataDebug = false;

  private boolean multicast = false;
  /**
   * On by default; read checks rtp before sap, so when both are set the datagram is parsed as RTP.
   */
  private boolean rtp = true;
  private boolean checkhdr = false;
  private boolean sap = false;
  /**
   * Enables sequence tracking: gaps set fillnum, and duplicate or out-of-order packets are dropped
   * with a return of 0.
   */
  private boolean fill = false;
 /**
  * Binds the port on every local address without resolving host, and forces multicast off.
  */
 private boolean alladdr = false;
    private boolean isOpen = false;
   private boolean socketerror = false;
  /**
   * When true and an ICE header was found, read prepends the 64-byte ICE header to the caller's
   * buffer.
   */
  private boolean icehdrinpipe = false;
  /**
   * Makes read parse ICE times and fill lastICE even when no time callback is registered.
   */
  private boolean geticedata = false;

  private String host = new String("127.0.0.1");
   
  private int port = 18800;

  private String osname = System.getProperty("os.name").toUpperCase();
  /**
   * Selects how a multicast socket is bound: on Windows by port only, elsewhere to group address
   * and port.
   */
  private boolean windows = osname.startsWith("WINDOWS");	// TRUE if Windows
  /**
   * Default true: datagrams whose second byte falls in the RTCP range 194..210 are dropped and
   * read returns 0.
   */
  private boolean ignore_rtcp = true;

 /* Hold the values from the times */
  private double wsec;
   private double fsec;
    private double tcoff;
  private double dp1,dp2;
  private float fp1, fp2, fp3, fp4;

  /**
   * Format, size and bytes-per-atom of the last parsed ICE header; they keep their old values
   * until another header is parsed.
   */
  String ifrmt = "";
  int isize = 0;
  int ibpa = 0;
  ICEPacket lastICE = null;
  

	/**
	 * Size of the single receive buffer; any longer datagram is cut to this length by
	 * DatagramSocket.receive.
	 */
	private static final int MAXPKTBUF = 32768;
  private InetAddress addr;
  private DatagramSocket dsock;
  private MulticastSocket msock;
 
  /**
   * Scratch fields shared by read and parseRTCP; parseRTCP overwrites xlen, xtype, pos, hi, lo and
   * ccs, and read returns right after calling it.
   */
  private int len, offset;  
  private int ci,boff,ccs,extendflag,xtype,xlen, sublen,temp,
		ipver,state,encrypt,compress,authlen,datapos,pos,i ;
  /**
   * lastseq is the reference for the next gap check, llseq the value before it, and seq the
   * current packet; -1 means none has been seen yet.
   */
  private int lastseq = -1;
  private int llseq = -1;
  private int seq = -1;
  private int hi,lo;
  /**
   * Number of sequence numbers missing just before the current packet, computed only when fill is
   * on.
   */
  private int fillnum = 0;
  /**
   * Sequence numbers of the current and previous packets that carried an ICE or SDDS header.
   */
  private int lasthdr = -1;
  private int llhdr = -1;
  /**
   * RTP payload type to accept; any negative value accepts all types.
   */
  private int rtpfiltertype = -1;
  /**
   * Largest backward sequence jump that moves lastseq back to the new value; 0 disables it.
   */
  private int seqreset = 0;
   private IceTimeCallBack timeCB = null;
   private IceTimeFloatDataCallBack timeDCB = null;
   private SDDSTimeDataCallBack timeSCB = null;
   private RTCPCallBack rtcpCB = null;
  /* Variables to handle the lower timing and extra headers */
  private int packetStart = 0;
  private int nextPacketStart = 0;
  private int PacketPos = -1;
  private static final int COMPOUND_OFFSET = 20;
   /**
    * Type codes found in the 16-bit profile field of the RTP extension, or of each sub-header
    * inside a compound extension.
    */
   private static final int COMPOUND_PACKET = 255;
  private static final int ICE1_PACKET = 1;
  private static final int ICE2_PACKET = 8;
  private static final int ICE3_PACKET = 16;
   private static final int SDDS_PACKET = 17;
  private static final int XSTREAM_PACKET = 4;

   /**
    * Scratch buffer for the SDDS time code, so that swapping bytes does not disturb buf.
    */
   private byte tcbuf[] = new byte[8];
	/**
	 * 4e9 tics per second matches the 2.5e-10 seconds per tic used when the fraction is converted.
	 */
	private static final long ticsPerSecond = 4000000000L;
	long tics, lwsec, lfsec; 

  /**
   * Every receive overwrites this one buffer; read copies out of it, and getType and the byte[]
   * overloads read it afterwards.
   */
  private byte[] buf = new byte[MAXPKTBUF];
   /**
    * A new array is made for each RTCP sub-packet and handed to the callback.
    */
   private byte rtcpbuf[] = null;

  /**
   * Wraps buf so each receive writes straight into it.
   */
  private DatagramPacket dpacki = new DatagramPacket(buf, buf.length);

   /**
    * Byte offsets in the RTP fixed header; RTPDATA is its 12-byte length, before any CSRC entries.
    */
   private final static byte RTPVPXCC  = 0;
   private final static byte RTPMPT   = 1;
   private final static byte RTPSQH   = 2;
    private final static byte RTPSQL   = 3;
     private final static byte RTPTS1   = 4;
      private final static byte RTPTS2   = 5;
       private final static byte RTPTS3   = 6;
        private final static byte RTPTS4   = 7;
         private final static byte RTPSSRC1   = 8;
          private final static byte RTPSSRC2   = 9;
           private final static byte RTPSSRC3   = 10;
            private final static byte RTPSSRC4   = 11;
             private final static byte RTPDATA = 12;

   /**
    * Byte offsets in the SAP header; SAPDATA, 8, is where the authentication data starts for an
    * IPv4 origin.
    */
   private final static byte SAPVARTEC  = 0;
   private final static byte SAPAUTHLEN   = 1;
   private final static byte SAPMSGHASHH   = 2;
    private final static byte SAPMSHHASHL   = 3;
     private final static byte SAPORIG1   = 4;
      private final static byte SAPORIG2   = 5;
       private final static byte SAPORIG3   = 6;
        private final static byte SAPORIG4   = 7;
         private final static byte SAPDATA  = 8;

	/**
	 * Only stores settings; no socket exists until open() is called.
	 */
	public  DatagramData(){}

	public  DatagramData( String HOST, int PORT){
      host = HOST;
      port = PORT;
	}

    /**
     * Each slot holds one callback, and registering again replaces it; in read, timeCB takes
     * precedence over timeDCB.
     */
    public void registerTimeCB ( IceTimeCallBack tcb ) { timeCB = tcb ; }
    public void registerTimeFloatDataCB ( IceTimeFloatDataCallBack tcb ) { timeDCB = tcb ; }
    public void registerSDDSTimeDataCB ( SDDSTimeDataCallBack tcb ) { timeSCB = tcb ; }
    public void registerRTCPCB ( RTCPCallBack rcb ){ rtcpCB = rcb ; }


  public int getTimeOut() {
      return timeOut;
   }

   public  void setTimeOut(int TO) {
	timeOut = TO;
	if (verbose)
		System.out.println("DatagramData: setting TimeOut " + TO);
   }

   public boolean getVerbose() {
      return verbose;
   }

   public  void setVerbose(boolean TO) {
	verbose = TO;
	if (verbose)
		System.out.println("DatagramData: setting Verbose " + TO);
   }

   public boolean getPacketDebug() {
      return packetDebug;
   }

   public  void setPacketDebug(boolean TO) {
	packetDebug = TO;
	if (verbose)
		System.out.println("DatagramData: setting PacketDebug " + TO);
   }

   public boolean getPacketDataDebug() {
      return packetDataDebug;
   }

   public  void setPacketDataDebug(boolean TO) {
	packetDataDebug = TO;
	if (verbose)
		System.out.println("DatagramData: setting PacketDataDebug " + TO);
   }

   public String getHost() {
      return host;
   }

   public  void setHost(String TO) {
	host = TO;	
	if (verbose)
		System.out.println("DatagramData: setting host " + host);
   }

   public  int getPort() {
      return port;
   }

   public  void setPort(int TO) {
	port = TO;
	if (verbose)
		System.out.println("DatagramData: setting port " + TO);
   }

   public boolean getRTP() {
      return rtp;
   }
   public  void setRTP(boolean TO) {
	rtp = TO;
	if (verbose)
		System.out.println("DatagramData: setting RTP " + TO);
   }

   public int getRTPFilter() {
      return rtpfiltertype;
   }
   /**
    * Compared with the low 7 bits of the second byte; for example 96 keeps only packets whose
    * payload type is 96.
    */
   public  void setRTPFilter(int TO) {
	rtpfiltertype = TO;
	if (verbose)
		System.out.println("DatagramData: setting RTP Filter to handle only " + rtpfiltertype);
   }

   public boolean getRTCPIgnore() {
      return ignore_rtcp;
   }

   public  void setRTCPIgnore(boolean TO) {
	ignore_rtcp = TO;
	if (verbose)
		System.out.println("DatagramData: setting RTCP Ignore " + TO);
   }

   public boolean getFill() {
      return fill;
   }

   public  void setFill(boolean TO) {
	fill = TO;
	if (verbose)
		System.out.println("DatagramData: setting fill " + fill);
   }

   public boolean getSAP() {
      return sap;
   }

   /**
    * Turning SAP on overwrites host and port with the SAP announcement group; turning it off
    * leaves them as they are.
    */
   public  void setSAP(boolean TO) {
	sap = TO;
	if (sap) {
		host = "224.2.127.254";
		port = 9875;
	}
	if (verbose)
		System.out.println("DatagramData: setting sap " + sap + ".host="+host + ".port=" + port);
   }

   public boolean getCheck() {
      return checkhdr;
   }

   public  void setCheck(boolean TO) {
	checkhdr = TO;
	if (verbose)
		System.out.println("DatagramData: setting check " + checkhdr);
   }
       
public boolean getIceHdrInPipe() {
      return icehdrinpipe;
   }

   public  void setIceHdrInPipe(boolean TO) {
	icehdrinpipe = TO;
	if (verbose)
		System.out.println("DatagramData: setting ice hdr in pipe " + icehdrinpipe);
   }

   /**
    * Negative values are made positive, for example -5 becomes 5; Integer.MIN_VALUE stays negative
    * after negation, so it acts as disabled.
    */
   public void setAutoSeqResetMAX(int reset){
	seqreset = reset;
	if ( seqreset < 0) 
		seqreset = -seqreset;
   }

   public int getAutoSeqResetMAX(){   return seqreset;   }
       
public boolean getIceData() {
      return geticedata;
   }

   public  void setIceData(boolean TO) {
	geticedata = TO;
	if (verbose)
		System.out.println("DatagramData: setting icedata available " + geticedata);
   }

 /**
  * Valid only with fill on; it describes the packet from the last successful read.
  */
 public int getFillNum(){
	return fillnum;
 }

  /**
   * Returns llhdr, the header packet before the current one, while getCurHdrSeq returns lasthdr.
   */
  public int getLastHdrSeq(){
	return llhdr;
 }

public int getCurHdrSeq(){
	return lasthdr;
 }

 public int getSeq(){
	return seq;
 }
   /**
    * Returns llseq, the value lastseq held before the current packet, not the current reference.
    */
   public int getLastSeq(){
	return llseq;
 }
   /**
    * Sets the reference used by the next gap check, so the next packet is compared against lseq.
    */
   public void setLastSeq( int lseq){
	 lastseq = lseq;
 }


 public double getICETime() { return wsec + fsec; }
 public double getWSEC() { return wsec; }
 public double getFSEC() { return fsec; }
 /**
  * Subtracts the header time-code offset scaled by tcsc; for example wsec 100, fsec 0.5, tcoff
  * 1000 and tcsc 0.001 give 99.5.
  */
 public double getICETimeTCOFF(double tcsc) { return ( wsec + fsec - tcoff * tcsc); }
 /* Get values of user data in ICE packet */
  public double getDU1() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataD(0);
  }
 public double getDU2() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataD(1);
  }

  public double getFU1() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataF(0);
  }
 public double getFU2() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataF(1);
  }
 public double getFU3() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataF(2);
  }

  public double getFU4() {
     if ( lastICE == null )
	return 0.0f;
     return lastICE.getUserDataF(3);
  }

  /**
   * seq changes only when fill is on, while lasthdr is set on any header packet, so this
   * comparison only tracks header packets in fill mode.
   */
  public boolean isIceHdrPacket() {
      return (seq == lasthdr );
  }
 public ICEPacket getICE() {
    return lastICE; 
 }

public String getFormat() { return  ifrmt; }

public int getSize() { return  isize; }

 public int getBPA() { return  ibpa; }

 /**
  * For example bpa 4 and size 512 give 2048.
  */
 public int getBytes() { return  ibpa*isize; }

   public void setAllHosts(boolean TO) {
	  alladdr = TO;
	  if (verbose)
		System.out.println("DatagramData: setting ALL hosts " + alladdr + ".port=" + port);
   }
   public boolean getAllHosts() {
	  
	  return alladdr;
   }       

 public boolean isOpen() {
	return isOpen;
   }

 /**
  * Low 7 bits of byte 1 of the last datagram, the RTP payload type, read whatever mode was used.
  */
 public int getType() {
	return (buf[1] & 0x7f);
   }
  public boolean open(String ipx, int iPort){

	  host = ipx;
	  port = iPort;
	  return open();
  }
  /**
   * Resets all sequence state and clears socketerror, then resolves host, creates the socket and
   * sets the timeout; it returns false after printing the error on any failure, and true only on
   * success.
   */
  public boolean open(){

	isOpen = false;
      socketerror = false;
      lastseq = -1;
      llseq  = -1;
      seq  = -1;
      lasthdr  = -1;
      llhdr  = -1;
     fillnum = 0;

	// A null host is allowed only with alladdr, which does not need an address.
	if (host == null && !alladdr) {
	  	System.err.println ("DatagramData: No Host to open");
		return(isOpen);
	}
	
	try {

            if ( alladdr )
                multicast = false;
            else
		{addr = InetAddress.getByName(host);
		 multicast = addr.isMulticastAddress();
                }

		if ( verbose){
			System.out.println("DatagramData: HOST:" + host + ". PORT:" + port);
			if ( multicast) System.out.println("DatagramData: Multicast");
		}
		

		try {

		     // The MulticastSocket is also stored in dsock, so read and close use one socket
		     // reference in every mode.
		     if ( multicast ) {
		            if (windows)
				msock = new MulticastSocket(port);
                           else
		                msock = new MulticastSocket(new InetSocketAddress(host,port));
		            msock.joinGroup(addr);
		            dsock = msock;
	             } else if ( alladdr)
		            dsock = new DatagramSocket(port);
                     else
		           dsock = new DatagramSocket(port, addr);
		 
		    dsock.setSoTimeout(timeOut);

		    if ( verbose)
				System.out.println("DatagramData: Connected to Socket. Host:" + host + ". Port:" + port);


		} catch ( Exception e) {
			System.err.println("DatagramData: Open Error: " + e + ". For IP=" +host+ ". Port=" + port);
                    // Adds a hint on dual-stack systems for this particular bind message.
                    if ( e instanceof BindException ) {
                          String msg = e.getMessage();
                          if ( "Cannot assign requested address".equals(msg) )
                          	System.err.println("DatagramData: On RHEL4+ (system with dual IPv4 and IPv6 stacks), try defining\n" +
                                               "              java.net.preferIPv4Stack=true system property to use IPv4 stack.");
                    }
		    e.printStackTrace();
                    return(isOpen);
		}

	}
	  catch ( Exception e) {
		System.err.println("DatagramData: Problem with stream address:" + host + ":" + port + " ->" + e);
		e.printStackTrace();
                return(isOpen);
	 }
	
	if ( verbose)
		System.out.println("DatagramData: Done HOST:" + host + ". PORT:" + port);

         // Set only after every step above has succeeded.
         isOpen = true;

	 return(true);
	}

  /**
   * Leaves the group first when multicast, then closes; any exception is swallowed.
   */
  public void leave(){

 	if ( verbose)
		System.out.println("DatagramData: Leave Group");
	try{
        if ( multicast )
            msock.leaveGroup(addr);
		if ( dsock != null ) dsock.close();
                    isOpen = false;
         socketerror = false;
        }
	catch ( Exception e){}

	if ( verbose)
		System.out.println("DatagramData: Done Leave Group");

  }
  
  /**
   * Clears isOpen and socketerror before closing, so they are reset even if leaveGroup throws.
   */
  public void close(){

 	if ( verbose)
		System.out.println("DatagramData: Closing");
        isOpen = false;
        socketerror = false;
     try{
        if ( multicast )
          msock.leaveGroup(addr);
           if ( dsock != null ) dsock.close();
     }
	catch ( Exception e){}
  }

   public int read(byte[] dataIn){
	return (read(dataIn, 0));
   }

  /**
   * Returns -1 with no socket, printing the error only once until the next open or close; returns
   * 0 on timeout or a dropped packet; otherwise returns the payload length after the header plus
   * off skipped bytes, plus 64 when the ICE header is prepended. dataIn may be null, which leaves
   * the payload in buf at offset.
   */
  public int read(byte[] dataIn, int off){

	len = 0;
	offset = 0;
	  
	  try {

        if ( dpacki == null || dsock == null )
        {
            if ( !socketerror )
           {
              System.err.println("DatagramData: Null Socket or buffer for host " 
               + host );
              socketerror = true;
           }
           return(-1); 
        
        }
        
        // receive shrinks the packet length to the last datagram, so without this reset a later,
        // larger datagram would be cut short.
        dpacki.setLength(buf.length);
	    try {
                dsock.receive(dpacki);
            } catch(SocketTimeoutException e){ 
                if ( packetDebug )
            		System.out.println("SocketTimeOutException" + e); 
                    return 0;
                }

	    len = dpacki.getLength();

            if (rtp) {   // Parse the RTP

                // Check for RTCP packets
               if ( (buf[1] & 0xff) >= 194 && (buf[1] & 0xff) <= 210 ) {
                  if ( ignore_rtcp ) return(0);
                  // With no callback registered and ignore off, the datagram falls through to
                  // normal RTP parsing.
                  if ( rtcpCB != null ) {
                        // Only compound packets that begin with SR or RR are parsed.
                        if ( (buf[1] & 0xff) != 200 && (buf[1] & 0xff) != 201 ) return(0);
                        parseRTCP(buf, 0, len); return(0);
                  }
              }

            // Now check the payload type if a filter is set
             if ( rtpfiltertype >= 0 ) {
              if ( (buf[1] & 0x7f) != rtpfiltertype )  return(0);
            }

            if ( fill ) {
 		// Sequence number is the unsigned big-endian 16 bits at bytes 2 and 3.
 		hi = buf[2];  lo = buf[3];
   		if ( hi < 0 ) hi += 256; if ( lo < 0 ) lo += 256;
        	seq = hi*256 + lo;
                   fillnum = 0;
		if ( lastseq > -1 ) {
         	    // A backward jump larger than 32767 is treated as wrap-around; for example lastseq
         	    // 65534 and seq 1 give fillnum 65536-65534+1-1 = 2 (65535 and 0 missing).
         	    if ( lastseq - seq > 65535/2 ) { /*rollover*/
        	        fillnum = 65536 - lastseq + seq - 1;
          		if (verbose)
        		   System.out.println("Rollover condition " + lastseq + " to " 
				+ seq + " for host " + host + ". determined fill num of " + fillnum);
                        }
			else if ( lastseq >= seq ) {
      			if (verbose)
         	 	   System.out.println("Skip Out of order or duplicate packet " + 
				lastseq + " to "+ seq + " for host " + host);
			    // Reset the tracked sequence when the jump back is within the reset limit
			    if ( seqreset > 0 ) {
 			    	if ( seq >= lastseq - seqreset)
			    		lastseq = seq;
			    }
        		return(0);
			} else if ( lastseq + 1 != seq ) {
        	    		fillnum = seq - lastseq - 1;
          		if (verbose)
        		   System.out.println("Missed packets from " + lastseq + " to " + seq
				+ " for host " + host + " so fill " + fillnum);
				}
		}
		llseq = lastseq; lastseq = seq;
	    }

	    // Low 4 bits give the CSRC count and bit 0x10 the extension flag; the payload starts after
	    // 4 bytes per CSRC.
	    ccs = buf[0] & 0xf;  //CC
	    extendflag = buf[0] & 0x10;// X
	    datapos = RTPDATA + ccs * 4;   // cc=CSRC CCRCs start at 12 and are four bytes each


	    // Now walk the parsing of rtp packets to read out the packets
	    PacketPos = -1;
	    if ( extendflag > 0 ) {	// Look at the packet if not just parse the data

	       // Read in the EXT headers 1st block


                if ( datapos + 4 > len ) return(0);
                // The extension starts with a 16-bit type and a 16-bit length in 4-byte words; for
                // example ccs 0 and xlen 16 give packetStart 16 and datapos 12+4+64 = 80.
                xtype = unpackINet(buf,datapos);
				// Secondary Header Length in 4 byte words.
               xlen = unpackINet(buf,datapos+2);
	 	  packetStart = datapos + 4;
	        datapos += 4 + xlen*4 ;
	        if ( datapos > len ) return(0);
		// A compound extension holds sub-headers, each with its own type and word length; the loop
		// walks them until an ICE3 or SDDS one appears or no 4-byte sub-header fits, then skips
		// that sub-header's 4 bytes.
		if ( xtype == COMPOUND_PACKET && packetStart + 4 <= datapos ) {
		  xtype = unpackINet(buf,packetStart);
		  sublen = unpackINet(buf,packetStart+2);
		  nextPacketStart = packetStart + 4 + sublen*4;
		  while ( (xtype != ICE3_PACKET) && (xtype != SDDS_PACKET)
			  && (nextPacketStart + 4 <= datapos) ) {
			packetStart = nextPacketStart;
                        xtype = unpackINet(buf,packetStart);
			sublen = unpackINet(buf,packetStart+2);
			nextPacketStart = packetStart + 4 + sublen*4;
		  }
		  packetStart += 4;
		}
		if (  xtype == ICE3_PACKET || xtype == ICE2_PACKET || xtype == ICE1_PACKET ) {
   		    	 llhdr = lasthdr;
		        if ( fill )
		          lasthdr = seq;
		        else {
                          hi = buf[2];  lo = buf[3];
                          if ( hi < 0 ) hi += 256; if ( lo < 0 ) lo += 256;
	                   lasthdr = hi*256 + lo;			
		        }

      		  // The header is used only if all 64 bytes fit in the datagram and ICEPacket.hasSync
      		  // accepts it.
      		  if ( packetStart + 64 <= len && ICEPacket.hasSync(buf, packetStart) ){
		        PacketPos = packetStart;
	                 // The format byte at offset 18 is passed to each Convert.unpackD/unpackF call
	                 // so they decode the header fields in that format.
	                 byte format = buf[PacketPos+18];
                         // Header fields are decoded only when a callback or geticedata needs
                         // them.
                         if( timeCB != null || timeDCB != null || geticedata) {
				wsec = Convert.unpackD(buf, PacketPos + 32, format);
				fsec = Convert.unpackD(buf, PacketPos + 40, format);
		                ibpa = buf[PacketPos + 19];
        		        tcoff = Convert.unpackD(buf, PacketPos + 24, format);

				if ( verbose )
					Shell.info("DGData: Time set " + wsec + "," + fsec + "," + tcoff);	

				lastICE = new ICEPacket( buf, PacketPos );
        		        isize = lastICE.getSize();
        		        ifrmt = lastICE.getFormat();

			       if( timeCB != null ) {
					dp1 = Convert.unpackD(buf, PacketPos + 48, format );
					dp2 = Convert.unpackD(buf, PacketPos + 56, format );
	                	        // An exception thrown by a callback is caught so the packet is
	                	        // still delivered.
	                	        try {
			                        timeCB.dgramTime(wsec + fsec, dp2, dp1);
			                }
			                catch ( Exception ex ){
                                                System.err.println("DatagramData: Error while making ICE time call back to '" +
                                                                   timeCB+"'.");
                			}
			       } else if( timeDCB != null ){
					fp1 = Convert.unpackF(buf, PacketPos + 48, format );
					fp2 = Convert.unpackF(buf, PacketPos + 52, format );
					fp3 = Convert.unpackF(buf, PacketPos + 56, format );
					fp4 = Convert.unpackF(buf, PacketPos + 60, format );
	                	        try {
			                        timeDCB.dgramTimeFloatData(wsec + fsec, fp1, fp2, fp3, fp4);
			                }
			                catch ( Exception ex ){
                                                System.err.println("DatagramData: Error while making ICE time call back to '" +
                                                                   timeDCB+"'.");
                			}
			        }
                    	}  
		    }
		} else if ( xtype == SDDS_PACKET ) {
   		    	llhdr = lasthdr;
		        if ( fill )
		          lasthdr = seq;
		        else {
                          hi = buf[2];  lo = buf[3];
                          if ( hi < 0 ) hi += 256; if ( lo < 0 ) lo += 256;
	                   lasthdr = hi*256 + lo;			
		        }
		        PacketPos = packetStart;	  
			// Time code is read from the 8 bytes at offset 16 of the SDDS header
			if ( timeSCB != null && PacketPos + 24 <= len ) {
			  if ( (buf[PacketPos + 12] & 0xc0 ) != 0 ) {
				System.arraycopy(buf,PacketPos+16,tcbuf, 0, 8);
				Convert.swap8(tcbuf, 0, 1); // Convert from MSB to native
				tics =(  Convert.unpackX(tcbuf, 0));
				// Splits tics into whole seconds and remaining tics; for example 10,000,000,000
				// tics give 2 s plus 2,000,000,000 tics, which is 2.5 s.
				lwsec = tics/ticsPerSecond;	   //Calculate whole seconds
				lfsec = tics - (lwsec * ticsPerSecond); 
				//Calculate fraction in tics
				timeSCB.dgramTime( (double) lwsec + lfsec * 2.5e-10 );
			  }
			} 
		} else if ( xtype != XSTREAM_PACKET ) {
		  	System.err.println("DatagramData: Unknown packet xtype ("+xtype+
					"), expected COMPOUND, ICE1("+ICE1_PACKET+
                                        "), ICE2("+ICE2_PACKET+"), ICE3("+ICE3_PACKET+
					"), or SDDS("+SDDS_PACKET+") packet."); 
		}
	    } else {
	    	// Zeroing xlen keeps the debug block from printing extension details.
	    	xtype = 0; xlen = 0;
	    }

      if ( packetDebug  ) {
	  System.out.println("DatagramData: **RTP Version=" + ((buf[0] & 0xC0)>>6));
	  System.out.println("DatagramData: Len=" + len);
	  System.out.println("DatagramData: Padding=" + (buf[0] &0x20));
	  System.out.println("DatagramData: CCRCs=" + ccs);
	  System.out.println("DatagramData: Extended Header=" + (extendflag>>4));
	  if (xlen > 0) {
             System.out.println("DatagramData: Header Type="+xtype);
             System.out.println("DatagramData: Header Len (4 byte words)="+xlen);
	     if ( PacketPos > 0 ) {
	       System.out.println("DatagramData: ICE/SDDS Header starting at "+PacketPos);
	       lastICE = new ICEPacket(buf, PacketPos);
	       System.out.println("TC="+lastICE.getTC());
	       System.out.println("BPA="+lastICE.getBPA());
               System.out.println("Format="+lastICE.getFormat());
               System.out.println("Size="+lastICE.getSize());
               System.out.println("Count="+lastICE.getCount());
               System.out.println("Data1="+lastICE.getUserDataD(0));
               System.out.println("Data2="+lastICE.getUserDataD(1));
	     }
	  }
	  System.out.println("DatagramData: Marked=" + (buf[1] &0x80));
	  System.out.println("DatagramData: Payload=" + (buf[1] &0x7f));
	    temp = 0;
            // Bytes are assembled big-endian, with negative Java bytes lifted by 256 to make them
            // unsigned.
            if ( buf[RTPSQH] < 0 )   temp = (buf[RTPSQH] + 256) * 256;
            else                   temp = buf[RTPSQH] * 256;
            if ( buf[RTPSQL] < 0 )   temp = temp + (buf[RTPSQL] + 256);
            else                  temp = temp + buf[RTPSQL];
                System.out.println("DatagramData: Sequence=" + temp);
	    temp = 0;
            if ( buf[RTPTS1] < 0 )   temp = (buf[RTPTS1] + 256) * 16777216;
            else                   temp = buf[RTPTS1] * 16777216;
            if ( buf[RTPTS2] < 0 )   temp = temp + (buf[RTPTS2] + 256) * 65536;
            else                  temp = temp + buf[RTPTS2] * 65536;
            if ( buf[RTPTS3] < 0 )   temp = temp + (buf[RTPTS3] + 256) * 256;
            else                  temp = temp + buf[RTPTS3] * 256;
            if ( buf[RTPTS4] < 0 )   temp = temp + (buf[RTPTS4] + 256);
            else                  temp = temp + buf[RTPTS4];
                System.out.println("DatagramData: Timestamp=" + temp);
	    temp = 0;
            if ( buf[RTPSSRC1] < 0 )   temp = (buf[RTPSSRC1] + 256) * 16777216;
            else                   temp = buf[RTPSSRC1] * 16777216;
            if ( buf[RTPSSRC2] < 0 )   temp = temp + (buf[RTPSSRC2] + 256) * 65536;
            else                  temp = temp + buf[RTPSSRC2] * 65536;
            if ( buf[RTPSSRC3] < 0 )   temp = temp + (buf[RTPSSRC3] + 256) * 256;
            else                  temp = temp + buf[RTPSSRC3] * 256;
            if ( buf[RTPSSRC4] < 0 )   temp = temp + (buf[RTPSSRC4] + 256);
            else                  temp = temp + buf[RTPSSRC4];
                System.out.println("DatagramData: SSRC=" + Integer.toHexString(temp));
	  boff = RTPDATA;
	  for ( ci = 0; ci < ccs; ci++) {
               System.out.println("DatagramData: CCRC Num=" + (ci+1));
               System.out.println("DatagramData: CSRC=" + 
			   buf[boff] + "."+buf[boff+1]+"."+buf[boff+2]+"."+buf[boff +3]);
		boff+=4;
	  }
	}

	    // Payload starts off bytes past the headers, clamped to len; for example len 1100, datapos
	    // 80 and off 0 give offset 80 and len 1020.
	    this.offset = datapos + off;
	    if ( this.offset > len)
	    	this.offset = len;
	    if ( len > datapos )
	    		len -= this.offset;
	    else	len=0;
       } else if (sap) {
	    // Byte 0 holds the SAP flags; authlen counts 32-bit words, and an IPv6 origin adds 12
	    // bytes to the 4 already counted; for example IPv4 with authlen 2 gives datapos 16, and
	    // IPv6 with authlen 0 gives 20.
	    ipver = buf[0] & 0x10;
	    state = buf[0] & 0x4;
	    encrypt = buf[0] & 0x2;
	    compress = buf[0] & 0x1;
	    authlen = buf[SAPAUTHLEN] & 0xff;
	    datapos = 8;  // SAP data follows the 8 byte header and the authentication data
	    if ( ipver > 0 ) datapos += authlen * 4 + 12;
	    else datapos += authlen * 4;
	    if ( datapos > len ) return(0);

      if ( packetDebug  ) {
	System.out.println("DatagramData: **SAP Version=" + ((buf[0] & 0xe0)>>5));
	System.out.println("DatagramData: IP Version=" + (ipver>>4));
	System.out.println("DatagramData: Start/Stop=" + (state>>2));
	System.out.println("DatagramData: Encryption=" + (encrypt>>1));
	System.out.println("DatagramData: Compressed=" + (compress));
	System.out.println("DatagramData: Authentication Length=" + (authlen));
	    temp = 0;
            if ( buf[SAPMSGHASHH] < 0 )   temp = (buf[SAPMSGHASHH] + 256) * 256;
            else                   temp = buf[SAPMSGHASHH] * 256;
            if ( buf[SAPMSHHASHL] < 0 )   temp = temp + (buf[SAPMSHHASHL] + 256);
            else                  temp = temp + buf[SAPMSHHASHL];
         System.out.println("DatagramData: Msg ID hash=" + temp);
	 if ( ipver > 0 ) {
		System.out.println("DatagramData: IP6.1=" + buf[SAPORIG1] + "-" + buf[SAPORIG2] + "-" +
						buf[SAPORIG3] + "-" + buf[SAPORIG4]);
		System.out.println("DatagramData: IP6.2=" + buf[8] + "-" + buf[10] + "-" +
						buf[12] + "-" + buf[14]);
		System.out.println("DatagramData: IP6.3=" + buf[12] + "-" + buf[14] + "-" +
						buf[16] + "-" + buf[18]);
		System.out.println("DatagramData: IP6.4=" + buf[16] + "-" + buf[18] + "-" +
						buf[20] + "-" + buf[22]);
	  }
         else

	  System.out.println("DatagramData: IP4=" + buf[SAPORIG1] + "-" + buf[SAPORIG2] + "-" +
						buf[SAPORIG3] + "-" + buf[SAPORIG4]);

	if ( authlen > 0 ) {
	   for ( i = 0, pos = 0; i < authlen; i++, pos+=4) {
		System.out.println("DatagramData: Authdata "+i+"=" + 
			buf[SAPDATA + pos] + "-" + 
			buf[SAPDATA +  pos +1] + "-" +
			buf[SAPDATA + pos +2] + "-" +
			buf[SAPDATA + pos +3] );
	   }
	}

        // Print the SAP data
        byte sapData[] = new byte[len - off];
        System.arraycopy( buf,datapos,sapData,0,len-datapos-off);
        String sapS = new String( sapData );
        System.out.println("DatagramData: SAP Data="+sapS);

	}

  // Write a STOP=<state> line in front of the data for parsing
        this.offset = datapos + off;
   
        // Overwrites the 7 header bytes just before the payload with STOP=0 or STOP=1 and a
        // newline, taken from flag 0x4, and moves offset back so the caller sees that line first.
        if ( datapos > 7 ) {
	  buf[datapos -7] = (byte)'S';
	  buf[datapos -6] = (byte)'T';
	  buf[datapos -5] = (byte)'O';
	  buf[datapos -4] = (byte)'P';
	  buf[datapos -3] = (byte)'=';
	  if ( state > 0 ) buf[datapos -2] = (byte)'1';
	  else buf[datapos-2] = (byte)'0';
	  buf[datapos -1] = (byte)(0x0a);
	   datapos -= 7;
	   this.offset -= 7;
	}

	    if ( len > datapos )
	    		len -= this.offset;
	    else	len=0;
     } else {
            // Raw datagrams skip only the caller's off bytes from the start.
            this.offset = off;
	    if ( packetDebug) {
		    String sin = new String(buf, 0, len);
		    System.out.println("received from:" + dpacki.getAddress() + " "  + len + " bytes ");
		    System.out.println("DatagramData: Data="+sin);
	    }

	    len -= this.offset;
       }

	  // dataIn must hold len bytes, or len+64 with the ICE header; an undersized array throws
	  // inside the try, the catch below prints it, and len is still returned.
	  if (dataIn != null && len > 0 ) {
		if ( icehdrinpipe && PacketPos > -1 ){ 		
		    System.arraycopy(buf, PacketPos, dataIn,0, 64);
		    System.arraycopy(buf, this.offset, dataIn,64, len);
		    return len + 64;
		} else {
	            System.arraycopy(buf, this.offset, dataIn, 0, len);
		    if ( packetDataDebug ) {
	                    String s1 = new String(buf, this.offset, len);
                            System.out.println("DatagramData: Data=" + s1);
	                }
		}
	   }
	 } catch ( Exception e) {
		// Interrupts and socket closure are reported only when verbose; any other exception prints
		// a stack trace.
		if ( e instanceof InterruptedIOException){
			if ( verbose)
				System.out.println("DatagramData: Interrupted:" + e);
	         }
		else if ( e instanceof SocketException){
			if ( verbose)
				System.out.println("DatagramData: Socket Closed:" + e);
	         } else {
		      System.err.println("DatagramData: Exception: " + e);
		      System.err.println("DatagramData: values: len=" + len + "offset=" 
			+ offset);
		 e.printStackTrace();
		}
	}

	return(len);
  }

  /* Parse out RTCP packets */
  public void parseRTCP(byte data[], int start, int length ){

	xlen = 0;
	pos = start;

	do {
	   if ( pos + 4 > length ) return;
	   hi = data[pos+2]; lo = data[pos+3];
   	   if ( hi < 0 ) hi += 256; if ( lo < 0 ) lo += 256;
      	   xlen = hi*256 + lo + 1;
 	   xlen *= 4;
	   if ( xlen >( length - pos ) )
		   xlen = ( length - pos );


	   // Now make copy of the individual header
	   xtype = data[pos +1] & 0xff;
	   // BYE is handled straight from data, so no copy is made for it.
	   if ( xtype != 203 ){
	   	rtcpbuf = new byte[xlen];
            	System.arraycopy( data, pos, rtcpbuf, 0, xlen);
	   }


          if ( xtype == 200 )  // SR
             rtcpCB.RTCP_SR(rtcpbuf);
          else if ( xtype == 201 ) // RR
             rtcpCB.RTCP_RR(rtcpbuf);
          else if ( xtype == 202 ) // SDES
             rtcpCB.RTCP_SDES(rtcpbuf);
          else if ( xtype == 203 ) { // BYE
	     // The low 5 bits give the SSRC count; after the 4-byte header and the SSRC list, one
	     // length byte precedes the reason text, which is clamped to the sub-packet.
	     ccs = data[pos+0] & 0x1f;
	     // Get CNAME to use
	     if ( (ccs * 4 + 4) < xlen ) {
		int cnamePos = pos + ccs * 4 + 4;
		int cnameLen = data[cnamePos] & 0xff;
		cnamePos++;
		if ( cnameLen > pos + xlen - cnamePos )
			cnameLen = pos + xlen - cnamePos;
		try {
			rtcpCB.RTCP_BYE(new String(data, cnamePos, cnameLen, "US-ASCII"));
		} catch( Exception ed){};
		   
	     } else rtcpCB.RTCP_BYE("DONE");
	  } else if ( xtype == 204 )  // APP
             rtcpCB.RTCP_APP("APP",rtcpbuf);	  
  	  else  rtcpCB.RTCP_Other(data[pos+1], rtcpbuf);

	   // Stops once fewer than 4 bytes remain for another header.
	   pos += xlen;
	   if ( pos + 4 > length )
		   break;
       } while( true );

   }
		
  /**
   * Passes null so read leaves the payload in buf at offset, then copies exactly that many bytes;
   * it returns null on timeout, a drop or an error, and the ICE header is never prepended.
   */
  public byte[] read(int start) {
	byte[] dataIn;

	temp = read(null,start);
	
	if ( temp < 1 ) return(null);

	dataIn = new byte[temp];
	System.arraycopy(buf, offset, dataIn, 0, temp);

	return(dataIn);
  }

  public byte[] read() {
	byte[] dataIn;

	temp = read(null,0);

    if ( temp < 1 ) return(null);
	
	dataIn = new byte[temp];
	System.arraycopy(buf, offset, dataIn, 0, temp);

	return(dataIn);
  }

  /**
   * Reads an unsigned big-endian 16-bit value; for example bytes 0x01 and 0xF4 give 500.
   */
  public static int unpackINet(byte[] buf, int bP){
	int value;

	if ( buf[bP] < 0 ) value = (buf[bP] + 256) << 8;
	else value = ((int)buf[bP]) << 8; ;
	if ( buf[bP+1] < 0 ) value = value + (buf[bP+1] + 256);
	else value = value + (int)buf[bP+1];
	return(value);
  }
}
