package nxm.sys.net;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Data;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/** Description of dgnetsend
    
 * <br> Sends UDP datagrams (raw, RTP or RTP with an ICE header extension)
 * <br> to a unicast or multicast host.
 * <br> 1) Keep-open Mode - Call write(byte[]), write(String), writeRTP() or writeRTPICE()
 *              Set the mode as follows:
 *                 setKeepOpen(true) (or use one of the open(...) variants)
 *                 setVerbose((boolean) Whether to display more output 
 *                                on the terminal
 *                 setHost(destinationIP) 
 *                 setTTL((int) Time to Live (controls number of hops)
 *                 setPort((int) Destination Port Number
 *                 open()
 * 
 * <br> 2) Addressed Mode - Call write(destIP,destPort,buf) 
 *              Set the mode as follows:
 *                 setKeepOpen(false);
 *                 setVerbose((boolean) Whether to display more output 
 *                                on the terminal
 *                 setTTL((int) Time to Live (controls number of hops)
 *                 open()
 * 
 *  @see     MulticastSocket
*/
public class dgnetsend  {

   private boolean verbose=false;
   private boolean packetDebug=false;
   private boolean multicast=true;
   private boolean keepopen=false;
   private java.util.zip.Deflater Comp=null;
   
   /**
    * Default destination used by keep-open open() when no host is set.
    */
   private String host = new String("238.0.0.1");
   private int port=18800;
   private int ttl=1;

   private int rtphdrlen=0;
   private int icehdrlen=0;
   private int ssrc=0;
   private int csrc0=0;
   private short payload=0;
   
   /**
    * 64 KiB, the upper bound of a UDP datagram.
    */
   private static final int MAXPKTBUF=65536;
   
   private InetAddress addr=null;
   private DatagramSocket dsock=null;
   private MulticastSocket msock=null;
   private String os=System.getProperty("os.name").toUpperCase();
   private boolean windows=os.startsWith("WINDOWS");
   private DatagramPacket dpacki=null;
   
   /**
    * Shared 64-byte "SB" ICE header buffer. Every ICE write rebuilds it in place before sending.
    */
   ICEPacket icePacket=new ICEPacket("SB",64,0);
   
   static final int MAX_UNSIGNED_INT_2 = 65535;
   static final long MAX_UNSIGNED_INT_4 = 4294967296L;
   static final int MAX_INT_4 = Integer.MAX_VALUE;
   
   /**
    * Size of the one reusable packet buffer. RTP header plus payload (or the deflated payload)
    * must fit, or the write fails.
    */
   public static final int MAXPKT = 32768;
   /**
    * Reused across sends, so this object must not send from several threads at once.
    */
   private byte[] rtpbuf = new byte[MAXPKT];
   /**
    * Counters are per object. timestamp and seqnum advance on every RTP send, and count on every
    * framed send.
    */
   private  int timestamp=0;   
   int seqnum=0;
   int count=0;
   
   
   public dgnetsend() {
   }
   
   // main constructor
   public dgnetsend(String host, int port) {
       this.host = host;
       this.port = port;
   }

   /**
    *  get next sequence number
    */
   public int getNextSeqNum() {
       // Mirrors the wrap in the write methods: at 65535 or above the next value is 0, not 65536.
       // This method does not change seqnum.
       if (seqnum >= MAX_UNSIGNED_INT_2) {
           return 0;
       } else {
           return (seqnum + 1);
       }
   }

   /**
    * get sequence number
    */
   public int getSeqNum() {
       return seqnum;
   }

   /**
    * Set sequence  number
    */
   public void setSeqNum(int seqnum) {
       // No range check is made here. A value above 65535 wraps to 0 on the next write, and only
       // its low 16 bits are ever packed.
       this.seqnum = seqnum;
   }


/** get current Number of hops before the packet is "killed off" 
 *   when hopping from one IP to another
 *  @return   Time To Live
 */
   public int getTTL() {
      return ttl;
   }
   
/** Set Number of hops before the packet is "killed off" 
 *     when hopping from one IP to another.
 *  @param     ttl.  Time To live.  Must be >=0 and <=255. 
 */
   public void setTTL(int ttl) { 
       try {
           // The value is kept even if the socket rejects it below, so a later open() applies it
           // again.
           this.ttl = ttl;
           // Before open() there is no socket, so the TTL is only stored and takes effect at
           // open().
           if (this.msock == null) {
               return;
           }
           if (this.multicast) {
               // TTL is applied only to the multicast socket. A unicast DatagramSocket keeps its
               // default.
               this.msock.setTimeToLive(this.ttl);
           }
           if (verbose)
               System.out.println("dgnetsend: setting ttl " + this.ttl);
       }
       catch (Exception e) {
           // MulticastSocket.setTimeToLive throws for values outside 0..255. The message reports
           // the rejected value, which is still stored.
           System.err.println("dgnetsend: Invalid ttl="+ ttl +
                              ". TTL Must be >=0 and <=255");
           e.printStackTrace();
       }
   }
  
   /** Get TimeOut value for successful sends
    *   @deprecated Not used.*/
   @Deprecated
   public int getTimeOut() {
      return 0;
   }
   
    /** Deprecated function to set the TimeOut value.  
     *  This does nothing now.
     *  @param  timeout  (in msec)
     *  @deprecated Not used. 
     */
   @Deprecated
   public void setTimeOut(int timeout)  { 
      System.out.println("dgnetsend: setTimeOut() deprecated: " + 
                                            "did nothing");
   }

   /** Get the current verbose mode used by the object */
   public boolean getVerbose() { return verbose; }
   
/** Set Verbose Mode.
 *   @param Verbose If true, then print Object creation and other status messages
 */
   public void setVerbose(boolean verbose)  { 
      this.verbose=verbose;
      if (this.verbose)
         System.out.println("dgnetsend: setting Verbose " +
                                            verbose); }
   
    /** Get PacketDebug mode */
    public boolean getPacketDebug() { return packetDebug; }

/** Set PacketDebug Mode.<br>
 *   @param packetDebug .  If true, print each packet sent
 */
    public void setPacketDebug(boolean packetDebug)  { 
      this.packetDebug=packetDebug;
      if (verbose)
        System.out.println("dgnetsend: setting PacketDebug " +
                                             packetDebug); }
   

/** Set Host IP.
*  @param host IP Address (e.g. 238.0.0.1)
*/
   public void setHost(String host)  {
      this.host=host; 
      if (verbose)
         System.out.println("dgnetsend: setting host " +
                                            host); }

/** Get Host IP.<br>
*   @return Host IP Address (e.g. 238.0.0.1)
*/
   public String getHost() { return host; }

/** Set Host Port.<br>
*    @param port Host Port (e.g. 18800)
*/
   public void setPort(int port)  {
      this.port=port;  
      if (verbose)
         System.out.println("dgnetsend: setting port " +
                                            port); }

/** Get Host Port.
 *   @return Host Port (e.g. 18800)
*/
   public int getPort() { return port; }

/** KeepOpen flag.  If true, open() sets up the socket for the current host
 *                  and port, which write(byte[]), writeRTP() and writeRTPICE() send to
*/
   public void setKeepOpen(boolean keepopen)  { 
      this.keepopen=keepopen;  
      if (verbose)
         System.out.println("dgnetsend: setting keepopen " +
                                            keepopen); }

/** Payload Type in outgoing RTP Packets.
   */
   public short getPayload() { return payload; }
   
/** Set Payload Type in outgoing RTP Packets.
    @param payload type of payload in RTP file
   */
   public void setPayload(short payload)  { 
      this.payload=payload;  
      if (verbose)
         System.out.println("dgnetsend: setting payload " + this.payload); }
        
/** SSRC in outgoing RTP Packets.
   */
   public int getSSRC() { return ssrc; }
   
/** Set SSRC in outgoing RTP Packets.
    @param ssrc SSRC of RTP file
   */
   public void setSSRC(int ssrc)  { 
      this.ssrc=ssrc;  
      if (verbose)
         System.out.println("dgnetsend: setting ssrc " +
                                             this.ssrc); }
  
/** Get CSRC(0) (used in the 4th 32 bit word of RTP Packet)
*/
   public int getCSRC() { return csrc0; }
   
/** Set the first CSRC (in the 4th 32 bit word of RTP Packet)
*  @param csrc0  first contribution CSRC of RTP file
*/
   public void setCSRC(int csrc0)  { 
      this.csrc0=csrc0;  
      if (verbose)
         System.out.println("dgnetsend: setting csrc(0) " + this.csrc0); }
   
   
/** Get whether compression is enabled 
 *   @return true if using the native Deflater
 */
   public boolean getCompress() {
       if (Comp != null) {
           return true;
       }
       else {
           return false;
       }
   }
   
/** Set the compression on or off.  Uses the native Deflater
 *  @param zip  if true, then compress the data
 */
   public void setCompress(boolean zip)  { 
       if (zip) {
           // A new Deflater is created on each enable. Disabling drops the reference without
           // calling end(), so native memory waits for garbage collection.
           Comp=new java.util.zip.Deflater();
       }
       else {
           Comp=null;
       }
      if (verbose)
         System.out.println("dgnetsend: setting compress " + zip); }
   
      
    /** Set the loopback mode on the multicast socket 
     *  @param loopback passed to MulticastSocket.setLoopbackMode 
     *         (true disables local loopback of sent data)
     */
    public void setLoopbackMode(boolean loopback)  { 
       // Before open() there is no multicast socket, and the setting is silently dropped rather
       // than stored for later.
       if (msock == null)
          return;
       try {
          msock.setLoopbackMode(loopback);
       }
       catch (Exception e) {
          e.printStackTrace();
          return;
       }
    }
   
    /** Get the current loopback mode of the multicast socket 
     *  @return MulticastSocket.getLoopbackMode() (true if local loopback is disabled),
     *          false if there is no multicast socket
     */
    public boolean getLoopbackMode()  { 
       if (msock == null)
          return false;
       try {
          return msock.getLoopbackMode();
       }
       catch (Exception e) {
          e.printStackTrace();
          return false;
       }
    }
   
/** Get the current MulticastSocket (if exists)
*/
    public java.net.MulticastSocket getMulticastSocket()  { 
       // The multicast flag is set from the host by open() in keep-open mode. It stays true by
       // default otherwise, so in addressed mode only the multicast socket is returned.
       if (multicast)
          return this.msock;
       else
          return null;
    }
   
/** Get the current DatagramSocket (if exists)
*/
    public java.net.DatagramSocket getDatagramSocket()  { 
       if (!multicast)
          return this.dsock;
       else
          return null;
    }
   
/** Open a socket connection
 *  @param Host IP Address (e.g. 238.0.0.1)
 *  @param Port (e.g. 18800)
 *  @param payload Payload Type in outgoing RTP Packets.
 *  @param ssrc SSRC of RTP file
 *  @param csrc0 first contribution CSRC of RTP file
 *  @return true if successful
*/
   public boolean open(String host, int port, short payload, 
                                   int ssrc, int csrc0) {
       // Replaces the destination and the RTP identifiers and forces keep-open mode before
       // opening.
       this.host=host;this.port=port;this.payload=payload;this.ssrc=ssrc;this.csrc0=csrc0;
       this.keepopen=true;
       return open();
   }
   
/** Open a socket connection
 *  @param Host IP Address (e.g. 238.0.0.1)
 *  @param Port (e.g. 18800)
 *  @return true if successful
*/
   public boolean open(String host, int port) {
       this.host=host;this.port=port;
       this.keepopen=true;
       return open();
   }
   
/** Open a socket connection
 *  @param payload Payload Type in outgoing RTP Packets.
 *  @param ssrc SSRC of RTP file
 *  @param csrc0 first contribution CSRC of RTP file
 *  @return true if successful
*/
   public boolean open(short payload, int ssrc, int csrc0) {
       this.payload=payload;this.ssrc=ssrc;this.csrc0=csrc0;
       this.keepopen=true;
       return open();
   }

/** Open the socket(s) for sending, closing any that are open.
*/
   
   public boolean open( )  {
       try {
           // Any existing sockets are closed first, so calling open() twice does not leak a
           // socket.
           close();
           if (! keepopen) {    // open on demand
               // Addressed mode opens both sockets unbound. write(host,port,buf) then picks one
               // per destination, and addr stays null.
               msock=new MulticastSocket();
               // In this mode the TTL is set only on the multicast socket; the unicast socket
               // keeps its default.
               msock.setTimeToLive(ttl);
               dsock=new DatagramSocket();
           }
           else {
               // note addr is the InetAddress for both DatagramSocket and 
               // MulticastAddress.

               if (this.host == null) {
                   System.err.println("dgnetsend: No Host to open");
                   // A null host in keep-open mode fails before any socket is created. The sockets
                   // closed above stay closed.
                   return false;
               }
               // The destination name is resolved again by getByName just below. The second lookup
               // gives addr, which every keep-open send uses.
               InetSocketAddress local=new InetSocketAddress(host,port);
               addr=InetAddress.getByName(this.host);
               // Whether multicast is used follows the resolved address, not the text of the host.
               // It decides which socket exists and which one later sends use.
               multicast=addr.isMulticastAddress();
               if (verbose) {
                   if (multicast)
                       System.out.println("dgnetsend: Set Multicast on for " + local);
               }
               
               if (multicast) {
                   // Windows does not allow binding to a multicast group address, so only the port
                   // is bound there. Other systems bind to the group and port.
                   if (windows)    // on windows bind to the port only
                       msock=new MulticastSocket(port);
                   else
                       msock=new MulticastSocket(local);
                   msock.setTimeToLive(ttl);
               }
               else
                   dsock=new DatagramSocket();
               if (verbose)
                    System.out.println("dgnetsend: Connected to Socket. Host:" + 
                                       host + ". Port:" + port);
                            
           }                      
           if (verbose)
               System.out.println("dgnetsend: Done open. " +
                                  "dsock=" + dsock + " msock=" + msock);
           return true;           
       }
       catch (Exception e) {
           System.err.println("dgnetsend: Open Error:" + e + ". For IP=" + host +
                             ". Port=" + port);
           if (e instanceof java.net.BindException) {
               // The hint is printed only for this exact message text. Any other bind failure just
               // gets the generic report.
               if ("Cannot assign requested address".equals(e.getMessage())) {
              System.err.println("dgnetsend: On RHEL4+ (system with dual IPv4 "+
                   "and IPv6 stacks), try defining\n"+
                   "           java.net.preferIPv4Stack=true system property to "+
                   "use IPv4 stack.");
               }
           }
           e.printStackTrace();
           return false;
       }         
   }
       

    /** Close socket and streams */
    public void close()  {
        if (verbose)
            System.out.println("dgnetsend: Closing");
        try {
            if (dsock!=null) {
                dsock.close();
                // Nulling each reference lets the senders' null checks detect a closed object and
                // makes close() safe to call again.
                dsock=null;
            }
            if (msock!=null) {
                msock.close();
                msock=null;
            }
        }
        catch (Exception e) {
            System.err.println("dgnetsend: Exception: " + e);
            e.printStackTrace(); 
        }
    }
    
/** Write a string to a datagram socket. Formats the buffer as an RTP packet.
 *  @param text formats String buffer as RTP packet. Host and Port set through 
 *              setHost() and setPort(). 
*/
   public boolean writeRTP(String text) {
       return writeRTP(text, payload, ssrc);
   }
   
/** Write a string to a datagram socket. Formats the buffer as a RTP packet.
 *  @param text formats String buffer as RTP packet. Host and Port set through 
 *              setHost() and setPort(). 
 *  @param pload Payload Type in outgoing RTP Packets.
 *  @param ssrc SSRC
*/
public boolean writeRTP(String text, short pload, int ssrc) {
   try {
       // getBytes() uses the platform default charset, so the bytes sent depend on the JVM's
       // default encoding. A null text throws inside the try and returns false.
       byte[] buf=text.getBytes();
       if (buf != null)
          return writeRTP(buf,buf.length,  pload, ssrc,0,this.csrc0);
       else {
          System.err.println("dgnetsend: Null Input");
          return false;
       }
   }
   catch (Exception e) {
      System.err.println("dgnetsend: writeRTP Exception: " + e);
      e.printStackTrace();
      return false;
   }
}

/** Write a byte[] to a datagram socket. Formats the buffer as a RTP packet.
 *@param buf formats String buffer as RTP packet. Host and Port set through 
 *           setHost() and setPort(). 
 *@param blen Length of buffer (bytes)
*/
   public boolean writeRTP(byte[] buf, int blen) {
       return writeRTP(buf,blen,payload, ssrc,0,this.csrc0);
   }
   
   /**
    * Same as writeRTP(buf,blen) but reads the payload from buf starting at offset.
    */
   public boolean writeRTP(byte[] buf, int blen, int offset) {
       return writeRTP(buf,blen,payload, ssrc,offset,this.csrc0);
   }
   
/** Write a string to a datagram socket. Formats the buffer as a RTP packet.
 *  @param buf formats String buffer as RTP packet. Host and Port set through 
 *             setHost() and setPort(). 
 *  @param pload  Payload Type in outgoing RTP Packets.
 *  @param ssrc SSRC of RTP file
*/
   public boolean writeRTP(byte[] buf, int blen, 
                              short pload, int ssrc) {
       return writeRTP(buf,blen,pload, ssrc,0,this.csrc0);
   }
   
/** Write a byte[] to a datagram socket. Formats the buffer as a RTP packet.
 *@param buf formats String buffer as RTP packet. Host and Port set through 
 *           setHost() and setPort(). 
 *@param pload Payload Type in outgoing RTP Packets.
 *@param ssrc SSRC of RTP file
 *@param offset Offset in binary array for buf
*/
   public boolean writeRTP(byte[] buf, int blen, 
                               short pload, int ssrc, int offset) {
       return writeRTP(buf,blen,pload, ssrc,offset,this.csrc0);
   }
   
/** Write a byte[] to a datagram socket. Formats the buffer as a RTP packet.
 *@param buf formats String buffer as RTP packet. Host and Port set through 
 *           setHost() and setPort(). 
 *@param pload Payload Type in outgoing RTP Packets.
 *@param ssrc SSRC of RTP file
 *@param offset Offset in binary array for buf
 *@param csrc the first contributing CSRC of the RTP file (the current CSRC is used)
*/
   public boolean writeRTP(byte[] buf, int blen, 
                               short pload, int ssrc, int offset, int csrc) {
      // lentx is the payload length actually sent. It equals blen without compression and becomes
      // the deflated size with it.
      int lentx=blen;
   try {   
      // The timestamp advances by the uncompressed byte count, not by samples or wall time. After
      // sends of 100 and 50 bytes it has risen by 150. It wraps as a signed int.
      timestamp+=lentx;   // increment to nominal samples
      
      // increment sequence number
      if (seqnum>= MAX_UNSIGNED_INT_2)
          seqnum=0;
      else
          seqnum++;
      
      // increment counter
      if (count >= MAX_INT_4)
          count=0;
      else
          count++;
            
      // The csrc argument is ignored; the header always uses the field csrc0. With null extension
      // data the header is 12 bytes, or 16 when csrc0 is non-zero.
      rtphdrlen=setRTPHeader(rtpbuf,null,0,
                             pload,ssrc,seqnum,timestamp,0,csrc0);

      // rtpbuf holds 32768 bytes. A header plus blen larger than that throws here, and the outer
      // catch returns false.
      if (Comp == null)
          System.arraycopy(buf,offset,rtpbuf,rtphdrlen,blen);
      else {  // compressing the DATA
          // reset() discards state from the previous packet so each datagram is a self-contained
          // zlib stream.
          Comp.reset();
          Comp.setInput(buf,offset,blen);
          Comp.finish();
          // deflate may use the rest of the packet buffer. Output that does not fit leaves the
          // stream unfinished, and the write returns false.
          lentx=Comp.deflate(rtpbuf,rtphdrlen,rtpbuf.length-rtphdrlen);
          if (!Comp.finished())
              return false;
      }

      try {
          if (this.dsock!=null || this.msock != null) {
              // addr is set only by keep-open open(). In addressed mode it is null, and the send
              // throws.
              dpacki = new DatagramPacket(rtpbuf,rtphdrlen+lentx,addr, port);
              // Only the socket matching the multicast flag is used. The null check above passes
              // if either socket exists.
              if (multicast)
                  msock.send(dpacki);
              else
                  dsock.send(dpacki);
              if (packetDebug)
                  System.out.println("dgnetsend: Packet size " + 
                                    (rtphdrlen+lentx) + "-" + 
                                    new String(rtpbuf,0,rtphdrlen+lentx));
              return true;
          }
          else {
              System.err.println("dgnetsend: Null Socket/buffer");
              if (verbose) {
                  StackTraceElement[] st=Thread.currentThread().getStackTrace();
                  for (StackTraceElement s:st) {
                      System.err.println(s);
                  }
              }
              return false;
          }
          
      }
      catch (Exception e) {
          System.err.println("dgnetsend writeRTP socket: Exception: " + e);
          e.printStackTrace();
          
          // A failed send returns false, as setup errors do.
          return false;
      }
   }
   catch (Exception e) {
      System.err.println("dgnetsend: writeRTP Exception: " + e);
      e.printStackTrace();
      return false;
   }
}
    
    
/** Write an ICE packet contained in byte[] to a datagram socket. Formats the buffer as a RTP packet.
 *@param buf formats String buffer as RTP packet. Host and Port set through 
 *           setHost() and setPort(). 
 *@param blen Length of buffer (bytes)
 *@param pload Payload Type in outgoing RTP Packets.
 *@return true if successful
*/

   public boolean writeRTPICE(byte[] buf, int blen, short pload) {
       return writeRTPICE(buf,blen,pload, ssrc,csrc0);
   }
   
/** Write an ICE packet contained in byte[] to a datagram socket. 
 *   Formats the buffer as a RTP packet. The first 64 bytes of buf are
 *   the ICE header, which goes into the RTP header extension.
 *@param buf formats String buffer as RTP packet. Host and Port set through 
 *             setHost() and setPort(). 
 *@param blen Length of buffer (bytes)
 *@param pload Payload Type in outgoing RTP Packets.
 *@param ssrc SSRC of RTP file
 *@param csrc first contribution CSRC of RTP file
 *@return true if successful
*/
    public boolean writeRTPICE(byte[] buf, int blen, short pload, 
                               int ssrc, int csrc) {
        // The first 64 bytes of buf are taken as the ICE header and the rest as payload. If blen
        // is under 64, lentx is negative and the copy throws.
        int lentx=blen-64;
        try {   
            timestamp+=lentx;   // increment samples
            
            // increment sequence number
            if (seqnum >= MAX_UNSIGNED_INT_2)
                seqnum=0;
            else
                seqnum++;
            
            // use ICE packet to set the header from the packet
            rtphdrlen=setRTPHeader(rtpbuf, buf, 64, pload,ssrc,seqnum,timestamp,0,csrc);
            
            if (Comp == null)
                System.arraycopy(buf,64,rtpbuf,rtphdrlen,blen-64);
            else {
                Comp.reset();
                Comp.setInput(buf,64,blen-64);
                Comp.finish();
                lentx=Comp.deflate(rtpbuf,rtphdrlen,rtpbuf.length-rtphdrlen);
                if (!Comp.finished())
                    return false;
            }
            
            try {
                if (dsock!=null || msock!= null) {
                    dpacki = new DatagramPacket(rtpbuf,rtphdrlen+lentx,addr, port);
                    if (multicast)
                        msock.send(dpacki);
                    else
                        dsock.send(dpacki);
                    if (packetDebug)
                        System.out.println("dgnetsend: Packet size " +
                                           rtpbuf.length + "-"  + 
                                           new String(rtpbuf) + ":::" + dpacki);
                    return true;
                }
                else {
                    System.err.println("dgnetsend: Null Socket/buffer");
                    return false;
                }
            }
            catch (Exception e) {
                System.err.println("dgnetsend writeRTPICE socket: Exception: " + e);
                e.printStackTrace();
                return false;
            }
        }
        catch (Exception e) {
            System.err.println("dgnetsend: writeRTPICE Exception: " + e);
            e.printStackTrace();
            return false;
        }
    }

/** Write a data buffer to a datagram socket as a RTP packet, with a 64 byte
 *   ICE header (iceBuf) in the RTP header extension.
 *@param buf data buffer to write. Host and Port set through 
 *             setHost() and setPort(). 
 *@param iceBuf 64 byte ICE header
 *@param blen Length of data (bytes)
 *@param pload Payload Type in outgoing RTP Packets.
 *@param ssrc SSRC of RTP file
 *@param csrc first contribution CSRC of RTP file
 *@return true if successful
*/
    public boolean writeRTPICE(byte[] buf, byte[] iceBuf, int blen, short pload, 
                               int ssrc, int csrc) {
        return writeRTPICE(buf,iceBuf,blen,pload,ssrc,csrc,0);
    }

/** Write a data buffer to a datagram socket as a RTP packet, with a 64 byte
 *   ICE header (iceBuf) in the RTP header extension.
 *@param buf data buffer to write. Host and Port set through 
 *             setHost() and setPort(). 
 *@param iceBuf 64 byte ICE header
 *@param blen Length of data (bytes)
 *@param pload Payload Type in outgoing RTP Packets.
 *@param ssrc SSRC of RTP file
 *@param csrc first contribution CSRC of RTP file
 *@param offset Offset in binary array for buf
 *@return true if successful
*/
    public boolean writeRTPICE(byte[] buf, byte[] iceBuf, int blen, short pload, 
                               int ssrc, int csrc, int offset) {
        int lentx=blen;
        try {   
            timestamp+=lentx;   // increment to nominal samples
            
            // increment sequence number
            if (seqnum >= MAX_UNSIGNED_INT_2)
                seqnum=0;
            else
                seqnum++;
            
            // iceBuf must hold at least 64 bytes; fewer makes the copy in setRTPHeader throw, and
            // the call returns false.
            rtphdrlen=setRTPHeader(rtpbuf, iceBuf, 64, pload,ssrc,seqnum,timestamp,0,csrc);
            
            // Here offset applies to buf only; the ICE header always comes from the start of
            // iceBuf.
            if (Comp == null)
                System.arraycopy(buf,offset,rtpbuf,rtphdrlen,blen);
            else {
                Comp.reset();
                Comp.setInput(buf,offset,blen);
                Comp.finish();
                lentx=Comp.deflate(rtpbuf,rtphdrlen,rtpbuf.length-rtphdrlen);
                if (!Comp.finished())
                    return false;
            }
            
            try {
                if (dsock!=null || msock!= null) {
                    dpacki = new DatagramPacket(rtpbuf,rtphdrlen+lentx,addr, port);
                    if (multicast)
                        msock.send(dpacki);
                    else
                        dsock.send(dpacki);
                    if (packetDebug)
                        System.out.println("dgnetsend: Packet size " +
                                           rtpbuf.length + "-"  + 
                                           new String(rtpbuf) + ":::" + dpacki);
                    return true;
                }
                else {
                    System.err.println("dgnetsend: Null Socket/buffer");
                    return false;
                }
            }
            catch (Exception e) {
                System.err.println("dgnetsend writeRTPICE socket: Exception: " + e);
                e.printStackTrace();
                return false;
            }
        }
        catch (Exception e) {
            System.err.println("dgnetsend: writeRTPICE Exception: " + e);
            e.printStackTrace();
            return false;
        }
    }

/** writeRTPICE(byte[],int,double,double,double) Write a data buffer
*    (byte[]) to a datagram socket with a 64 byte ICE header (format="SB")
*    holding the time and two user data values. <br>
*    Host and Port set through setHost() and setPort(). <br>
 *@param buf  binary buffer to write <br>
 *@param blen Length of buffer (bytes) <br>
 *@param time  current time <br>
 *@param userData0  first user data value of the ICE header <br>
 *@param userData1  second user data value of the ICE header <br>
 *@return true if successful <br>
*/
public boolean writeRTPICE(byte[] buf, int blen, double time, 
                             double userData0, double userData1) {
    return writeRTPICE(buf,blen,time,userData0,userData1,
                                     this.payload,this.ssrc,0,this.csrc0);
}
    
    
/** writeRTPICE(byte[],int,short,int) Write a data buffer 
* (byte[]) to a datagram socket with a 64 byte ICE header (format="SB")
* holding the current time and zero user data <br>
* */
    public boolean writeRTPICE(byte[] buf, int blen, short pload, 
                               int ssrc) {
        return writeRTPICE(buf,blen,Time.current(),0.,0.,pload,ssrc,0,this.csrc0);
    }
/** writeRTPICE(byte[],int,double,double,double,int) Write a data buffer 
* (byte[]) starting at offset to a datagram socket with a 64 byte ICE header 
* (format="SB") holding the time and user data <br>
* */
    
public boolean writeRTPICE(byte[] buf, int blen, double time, 
                             double userData0, double userData1, int offset) {
    return writeRTPICE(buf,blen,time,userData0,userData1,
                                     this.payload,this.ssrc,offset,this.csrc0);
}
    
/** writeRTPICE(byte[],int,double,double,double,short,int) Write a data buffer 
* (byte[]) to a datagram socket with a 64 byte ICE header 
* (format="SB") holding the time and user data <br>
* */
    
public boolean writeRTPICE(byte[] buf, int blen, double time, 
                             double userData0, double userData1, 
                             short pload, int ssrc) {
    return writeRTPICE(buf,blen,time,userData0,userData1,
                                     pload,ssrc,0,this.csrc0);
}
    
/** writeRTPICE(byte[],int,double,double,double,short,int,int) Write a data buffer 
* (byte[]) starting at offset to a datagram socket with a 64 byte ICE header 
* (format="SB") holding the time and user data <br>
* */
    
public boolean writeRTPICE(byte[] buf, int blen, double time, 
                             double userData0, double userData1,
                             short pload, int ssrc, int offset) {
    return writeRTPICE(buf,blen,time,userData0,userData1,
                                     pload,ssrc,offset,this.csrc0);
}

/** writeRTPICE(byte[],int,double,double,double,short,int,int,int) Write a data buffer 
* (byte[]) to a datagram socket with a 64 byte ICE header 
* (format="SB") holding the time and user data <br>
* */
    
public boolean writeRTPICE(byte[] buf, 
                           int blen, 
                           double time, 
                           double userData0, 
                           double userData1,
                           short pload, 
                           int ssrc, 
                           int offset, 
                           int csrc) {

    // increment counter
    if (count >= MAX_INT_4)
        count=0;
    else
        count++;
      
    // ****** Sets ICE Packet Format Parameters
    icehdrlen=defICE(icePacket.buf,count, blen, "SB", time, userData0, userData1, 0);
    // Called with pload, ssrc, offset, csrc; this order fits the private method's parameters, and
    // the offset becomes the buffer offset below.
    return writeRTPICE(buf,blen,icehdrlen,pload,ssrc, offset, csrc);
}
    
    
/** writeRTPICE(byte[],int,String,...) Define the count, time, format ICE header
*   and write the data buffer<br>
 * @param buf  byte buffer<br>
 * @param blen  size of buffer (bytes)<br>
 * @param format data format <br>
 * @param time time in seconds<br>
 * @param userData0  first user data value of the ICE header<br>
 * @param userData1  second user data value of the ICE header<br>
 * @param pload  Payload Type in outgoing RTP Packets.<br>
 * @param ssrc  SSRC of RTP file<br>
 * @param offset  offset value<br>
 * @param csrc  CSRC in RTP packet<br>
 * @return true if successful<br>
*/
public boolean writeRTPICE(byte[] buf, int blen, String format, 
                           double time,  double userData0, double userData1,
                           short pload, int ssrc, int offset, int csrc) {

    // increment counter
    if (count >= MAX_INT_4)
        count=0;
    else
        count++;
    
    // ****** Sets ICE Packet Format Parameters
    icehdrlen=defICE(icePacket.buf,count, blen, format, time, userData0, userData1, 0);
    return writeRTPICE(buf,blen,icehdrlen,pload,ssrc, offset, csrc);
}
    
    
    /** writeRTPICE Write a data buffer 
     * (byte[]) to a datagram socket with the current ICE header
     * in the RTP header extension
*@param buf formats String buffer as RTP packet. Host and Port set through 
*             setHost() and setPort(). 
*@param blen Length of buffer (bytes)
*@param icehdrlen Length of ICE header
*@param pload Payload Type in outgoing RTP Packets.
*@param ssrc SSRC of RTP file
*@return true if successful
    */
    
    private boolean writeRTPICE(byte[] buf, int blen, int icehdrlen, short pload, 
                                int ssrc, int offset, int csrc) {
        int lentx=blen;
        try {   
            timestamp+=lentx;   // increment to nominal samples
            
            // increment sequence number
            if (seqnum>= MAX_UNSIGNED_INT_2)
                seqnum=0;
            else
                seqnum++;
            
            // use ICE packet to set the header from the packet
            rtphdrlen=setRTPHeader(rtpbuf,icePacket.buf,icehdrlen,
                                   pload,ssrc, seqnum, timestamp, 0, csrc);
            
            // buf is read from offset, with or without compression.
            if (Comp == null)
                System.arraycopy(buf,offset,rtpbuf,rtphdrlen,blen);
            else {
                Comp.reset();
                Comp.setInput(buf,offset,blen);
                Comp.finish();
                lentx=Comp.deflate(rtpbuf,rtphdrlen,rtpbuf.length-rtphdrlen);
                if (!Comp.finished())
                    return false;
            }
            
            try {
                if (dsock!=null || msock!= null) {
                    
                    dpacki = new DatagramPacket(rtpbuf,rtphdrlen+lentx,addr, port);
                    if (multicast)
                        msock.send(dpacki);
                    else
                        dsock.send(dpacki);
                    if (packetDebug)
                        System.out.println("dgnetsend: Packet size " +
                                           rtpbuf.length + "-"  + new String(rtpbuf) + ":::" + dpacki);
                    return true;
                }
                else {
                    System.err.println("dgnetsend: Null Socket/buffer");
                    return false;
                }
            }
            catch (Exception e) {
                System.err.println("dgnetsend writeRTPICE socket: Exception: " + e);
                e.printStackTrace();
                return false;
            }
        }
        catch (Exception e) {
            System.err.println("dgnetsend: writeRTPICE Exception: " + e);
            e.printStackTrace();
            return false;
        }
    }

/** Write a string to a datagram socket. Doesn't append RTP header or use compression.
 *  @param text String to write. Host and Port set through setHost() and setPort()
 *  @return true if successful
*/
   public boolean write(String text) {
   boolean flagsent=false;
   try {
       byte[] buf = text.getBytes();
       if (buf != null)
          flagsent=write(buf);
       else
          System.err.println("dgnetsend: Null Input");
   }
   catch (Exception e) {
      System.err.println("dgnetsend: write Exception: " + e);
      e.printStackTrace(); }
   return flagsent;
   }
     
/** Write a byte buffer to a datagram socket. Host and Port are those
set through setHost() and setPort()
@param text byte buffer to write
*/
   public boolean write(byte[] text) {
       // An empty array is refused, so a zero-length datagram can't be sent through this path.
       if (text == null || text.length < 1) {
           System.err.println("dgnetsend: Null data input");
           return false;
       }
       // Keep-open mode is needed because only open() in that mode sets addr, the destination used
       // here.
       if (! keepopen) {
           System.out.println("dgnetsend: Must use write(host,port,buf) if not using keepopen");    
           return false;
       }
       try {
           // send to Default host,port
           try {
               if (dsock!=null || msock != null) {
                   dpacki = new DatagramPacket(text,text.length,addr, port);
                   if (multicast)
                       msock.send(dpacki);
                   else
                       dsock.send(dpacki);
                   if (packetDebug)
                       System.out.println("dgnetsend: Packet size " +
                                          text.length + "-"  + new String(text) + ":::" + dpacki);
               }
               else {
                   System.err.println("dgnetsend: Null Socket/buffer");
                   return false;
               }
           }
           catch(SocketTimeoutException e) {
               if (verbose)
                   System.out.println("dgnetsend: SocketTimeOutException" +e);
               return false;
           }
           
       } // end try
       catch(InterruptedIOException e) {
           if (verbose)
               System.out.println("dgnetsend: Interrupted:" +e);
           return false;
       }
       catch (SocketException e) {
           if (verbose)
               System.out.println("dgnetsend: Socket Closed:" +e);
           return false;
       }
       catch (Exception e) {
           System.err.println("dgnetsend: write Exception: " + e);
           e.printStackTrace(); 
           return false;
       }
       return true;
   }
     
/** Write a text buffer (String) to a specific network location 
*   regardless of host and port 
* @param host Destination IP Address (either Host or MulticastSocket)
* @param port  Destination Port Number
* @param text Text to write
*/  
   public boolean write(String host, int port, String text) {
       boolean flagsent=false;
    try {
        // Default-charset bytes, as in write(String). A null text throws and is caught, returning
        // false.
        byte[] buf = text.getBytes();
        flagsent=write(host,port,buf);
    }
    catch (Exception e) {
        System.err.println("dgnetsend: write Exception: " + e);
        e.printStackTrace(); 
    }
    return flagsent;
} // end write
  
     
/** Write a byte buffer to a specific network location 
*   regardless of host and port 
* @param host Destination IP Address (either Host or MulticastSocket)
* @param port  Destination Port Number
* @param buf byte buffer to write
*/  
   public boolean write(String host, int port, byte[] buf) {
       boolean flagsent=false;
    if (host == null) {
       System.err.println("dgnetsend: No Host for write "); 
       return flagsent;
    }
    try {
       int classD=0;
       // check if this is multicast (first octet 224-239)
       int dot=host.indexOf('.');
       // Multicast is detected from the first dotted field only. A hostname or an IPv6 literal
       // fails parseInt and reaches the outer catch, so nothing is sent.
       int firstOctet=Integer.parseInt(dot > 0 ? host.substring(0,dot) : host);
       if ((firstOctet >= 224) && (firstOctet <= 239)) 
          classD=1;
       if (verbose && classD != 0)
          System.out.println("dgnetsend: Multicast:" + firstOctet);
       
       try {    // check for writing to different host/port.
          // The full buffer length is sent; there is no offset or length argument. The name is
          // resolved on every call.
          dpacki = new DatagramPacket(buf,buf.length,InetAddress.getByName(host), port);
          // Both sockets exist only after open() in addressed mode. In keep-open mode one of them
          // is null, and a send of the other kind fails in the catch below.
          if (classD != 0)
              msock.send(dpacki);
          else
              dsock.send(dpacki);
          
          flagsent=true;
       }
       catch(SocketTimeoutException x) {
          if (verbose)
             System.out.println("dgnetsend: SocketTimeOutException" +x);
       }
       catch(InterruptedIOException x) {
          if (verbose)
             System.out.println("dgnetsend: Interrupted:" +x);
       }
       catch (SocketException x) {
          if (verbose)
             System.out.println("dgnetsend: Socket Closed:" +x);
       }
       catch (Exception e) {
           System.err.println("dgnetsend: write Exception: " + e);
           e.printStackTrace(); 
       }
    }
    catch (Exception e) {
       System.err.println("dgnetsend: Problem with stream address:" 
                             + host + ":" + port + " ->" + e); 
       e.printStackTrace(); 
    }
    return flagsent;
} // end write



/** defICE(byte[],int,int,String,double,double,double,int) Define the format, count, time of the ICE packet
               * 
             * byte[] iceBuf     buffer of the ICE packet (not used) <br>
             * int count     data channel count of packet to send <br>
             * int blen         physical length of packet to send <br>
             * String format    data format (e.g. SB) <br>
             * double time       current time <br>
             * double userData0  first user data value  <br>
             * double userData1  second user data value  <br>
             * int offset  not used <br>
             * @return int  length of the ICE header <br>
*/
    public int defICE(byte[] iceBuf, int count, int blen, String format, double time, 
                      double userData0, double userData1, int offset) {
        byte v0=0;
        short syncStatus=0;
        byte idt=0;
        byte algorithmRevisionLevel=0;
        // Split time into whole seconds and fractional seconds (microsecond resolution)
        time= time + 0.5e-6;  // round to the nearest microsecond
        double tmpseconds=Math.floor(time);
        // The fraction is a multiple of 1e-6 in seconds, despite its name: 10.25 gives 0.25, not
        // nanoseconds.
        double tmpnanoseconds=1e-6*Math.floor(1e6*(time-tmpseconds));
        double spare=0.;
        
        // Channel is always 1 and the representation comes from Shell.rep. The iceBuf and offset
        // arguments are not used; the header always goes into icePacket.
        return setICEPacket(v0, count, blen,
                syncStatus, (short) 1, idt,
                algorithmRevisionLevel, Shell.rep, format,
                (byte) 0,(byte) 0,
                spare, tmpseconds, tmpnanoseconds, userData0, userData1);
    }
 
/** defICE(byte[],int,int,double,double,double,int)
      * Define the count, time, format ICE header with format "SB"
      * 
             byte[] iceBuf     buffer of the ICE packet (not used) <br>
             int count     data channel count of packet to send <br>
             int blen         physical length of packet to send <br>
             double time       current time <br>
             double userData0  first user data value  <br>
             double userData1  second user data value  <br>
             int offset  not used <br>
             return  length of the ICE header <br>

*/
    public int defICE(byte[] iceBuf, int count, int blen, double time, 
                      double userData0, double userData1, int offset) {
        return defICE(iceBuf,count, blen, "SB",time, userData0, userData1, offset);
    }

    
    
    /** setICEPacket Set the ICE header and two double user data values
     * 
     * byte v0, // user key <br>
     * int count, // count of packet <br>
     * int blen, // length of packet (bytes) <br>
     * short syncStatus, // user field <br>
     * short channel, // channel <br>
     * byte idt, byte algorithmRevisionLevel // ID <br>
     * byte rep // data representation <br>
     * String format, // format of atom data <br>
     * double userData0, userData1 // user data values <br><br>
     * @return  length of the ICE header <br>
*/
    public int setICEPacket(byte v0, int count, int blen,
             short syncStatus, short channel, byte idt,
             byte algorithmRevisionLevel, byte rep, String format,
             byte ttsStatus,byte ttdRevisionLevel,
             double timeCodeSpare, double time, double tmpnanoseconds, 
                                double userData0, double userData1) {
        int offset=setICEPacket( v0,  count,  blen,
             syncStatus,  channel,  idt, algorithmRevisionLevel,  rep,  format,
             ttsStatus, ttdRevisionLevel, timeCodeSpare,  time,  tmpnanoseconds);
            // The two user-data values fill slots 0 and 1. They are set after the header fields,
            // so nothing overwrites them.
            icePacket.setUserData(userData0,0);
            icePacket.setUserData(userData1,1);
        return offset;
    }
    
        
/** setICEPacket Define the count, size, format, time of the ICE header
             * byte  u0, // user key <br>
             * int iFC, // internal frame counter <br>
             * int size, // size of data in bytes (stored in atoms of the format) <br>
             * short user, // user field <br>
             * short channel, // channel <br>
             * byte id0, // ID0 (byte) <br>
             * byte id1, // ID1 (byte)  <br>
             * byte rep, // data representation <br>
             * String format,   // format of atom data <br>
             * byte ttsStatus,  // timetag sync (status) <br>
             * byte ttdRevisionLevel, // time tagger revision level and spare <br>
             * double timeCodeSpare,  // time code spare <br>
             * double time,     // time seconds <br>
             * double ns,       // time fractional seconds 
             @ return  length of the ICE header
        */
        public int setICEPacket(byte u0, // user key
                                             int iFC, // internal frame counter
                                             int size, // size of data in bytes
                                             short user, // user field
                                             short channel, // channel
                                             byte id0, // ID0 (byte) 
                                             byte id1, // ID1 (byte) 
                                             byte rep, // data representation
                                             String format,   // format of atom data
                                             byte ttsStatus,  // timetag sync (status)
                                             byte ttdRevisionLevel, // time tagger revision level and spare
                                             double timeCodeSpare,  // time code spare
                                             double time,     // time seconds
                                             double ns       // time fractional seconds
                                             ) {
        
            icePacket.setUserKey(u0);
            icePacket.setCount(iFC);
                        
            // The stored size is the number of atoms of the format, not bytes. Example: 1024 bytes
            // at 2 bytes per atom gives 512.
            int bpa=Data.getBPA(format);                 
            if (bpa > 0) {
                // Integer division drops any trailing partial atom: 1025 bytes at 2 bytes per atom
                // still gives 512.
                size=size/bpa;
            }
            
            icePacket.setSize(size);
            icePacket.setUser(user);
            icePacket.setChannel(channel);
            icePacket.setID(id0,id1);
            icePacket.setRep(rep);
            icePacket.setFormat(format);
            icePacket.setTC(ttsStatus, ttdRevisionLevel, timeCodeSpare, time,ns); 
            // The header is always reported as 64 bytes. setRTPHeader copies that many from
            // icePacket.buf into the extension.
            return 64;
        }
    
    
    /** defICE Define the default ICE header
             byte[] iceBuf     buffer of the ICE packet (not used) <br>
       int count     data channel count of packet to send <br>
      int blen         length of packet to send <br>
    */
    public int defICE(byte[] iceBuf, int count, int blen, int offset) {
        
        byte v0=0;
        short syncstatus=0;
        byte idt=0;
        byte alrevlevel=0;  
        byte ttstatus=(byte) 0;
        byte ttrevlevel=(byte) 0;
        
        // The default header has time 0 and user data 0 and 1. The offset argument is unused.
        return setICEPacket(v0, count, blen,syncstatus, (short) 1, idt,
                alrevlevel, Shell.rep,"SB",
                ttstatus, ttrevlevel,0.,0.,0.,0.,1.);
                
    }
    
/** writeRTPICE Write a data buffer 
* (byte[]) to a datagram socket with a 64 byte ICE header (format="SI")
* holding the time and four float user data values <br>
*@param buf buffer to write from, length must be blen <br>
*@param blen Length of buffer (bytes) <br>
*@param time  current time <br>
*@param userData0 first float user data value <br>
*@param userData1 second float user data value <br>
*@param userData2 third float user data value <br>
*@param userData3 fourth float user data value <br>
*@param pload Payload Type in outgoing RTP Packets <br>
*@param ssrc SSRC of RTP file <br>
*@param offset offset of source «buf»  <br>
*@param csrc CSRC of RTP file <br>
*@return true if successful <br>
*/
    public boolean writeRTPICE(byte[] buf, int blen, 
                               double time, 
                               float userData0, float userData1,
                               float userData2, float userData3,
                               short pload, int ssrc, int offset, int csrc) {

        // increment counter
        if (count >= MAX_INT_4)
            count=0;
        else
            count++;

        // ***** Use SI 4 byte format 
        icehdrlen=defICE(icePacket.buf,count, blen, time, userData0,
                         userData1, userData2, userData3,0);
        
        return writeRTPICE(buf,blen,icehdrlen,pload,ssrc, offset, csrc );
    }
    
    /**
     * Builds an "SI" format header with four float user-data values, splitting time the same way
     * as the double variant.
     */
    public int defICE(byte[] iceBuf, int count, int blen,
                      double time, 
                      float userData0, float userData1,
                      float userData2, float userData3,
                      int offset) {
        byte v0=0;
        short syncStatus=0;
        byte idt=0;
        byte algorithmRevisionLevel=0;
        
        // Split time into whole seconds and fractional seconds (microsecond resolution)
        time= time + 0.5e-6;  // round to the nearest microsecond
        double tmpseconds=Math.floor(time);
        double tmpnanoseconds=1e-6*Math.floor(1e6*(time-tmpseconds));
        double spare=0.;
        
        return setICEPacket(v0, count, blen,
                syncStatus, (short) 1, idt,
                algorithmRevisionLevel, Shell.rep, "SI",
                (byte) 0,(byte) 0,
                spare, tmpseconds, tmpnanoseconds, 
                userData0, userData1, userData2, userData3);
    }
        
    /**
     * Same as the double version but fills four user-data slots, 0..3, with floats.
     */
    public int setICEPacket(byte v0, int count, int blen,
             short syncStatus, short channel, byte idt,
             byte algorithmRevisionLevel, byte rep, String format,
             byte ttsStatus,byte ttdRevisionLevel,
             double timeCodeSpare, double time, double tmpnanoseconds, 
                                float userData0, float userData1,
                                float userData2, float userData3) {
        int offset=setICEPacket( v0,  count,  blen,
             syncStatus,  channel,  idt, algorithmRevisionLevel,  rep,  format,
             ttsStatus, ttdRevisionLevel, timeCodeSpare,  time,  tmpnanoseconds);
            icePacket.setUserData(userData0,0);
            icePacket.setUserData(userData1,1);
            icePacket.setUserData(userData2,2);
            icePacket.setUserData(userData3,3);
        return offset;
    }
        
 
    
/** setRTPHeader() Sets 12 byte RTP Header (16 with a CSRC) and appends a header
 *   extension from the csrc buffer.
             * byte[] rtpPkt   buffer containing RTP Packet <br>
             * byte[] csrc     Header extension data. Length must be > 0 and <= 65000 to be <br>
                               inserted. <br>
             * int csrclen     length of the header extension data (bytes) <br>
             * short payload  Sets payload type (Must be < 128) <br>
             * int ssrc     SSRC field (4 bytes) in header <br>
             * int seqnum   Sequence Number field(2 bytes) in header <br>
             * int timestamp Timestamp field(4 bytes) in header <br>
             * int index     starting offset for header in packet <br>
             * int ncsrc     CSRC added to the header if not 0 <br><br>
             * @return  length of header in bytes <br>
                The marker bit is always cleared. <br>
*/
public int setRTPHeader(byte[] rtpPkt, 
                                byte[] csrc, int csrclen,
                                short payload, 
                                int ssrc, int seqnum, int timestamp,
                                int index, int ncsrc) {
    // Header length before any extension: 12 octets, plus 4 when a CSRC is written, so 12 or 16.
    // The return value is where the payload starts in rtpPkt.
    int idx=12;  // at least a 12 octet header
    if (csrc != null && 
        csrclen >0) {    // version 2 with header extension
        // 0x90 is version 2 with the extension bit set; 0x80 is version 2 without it. The low four
        // bits (CSRC count) start at zero and are raised below.
        rtpPkt[index]=(byte) 0x90;
    }
    else
        rtpPkt[index]=(byte)0x80;
    
    if (ncsrc != 0) {
        // Only a single CSRC is ever written, so the count is at most 1 and idx grows by exactly
        // 4.
        rtpPkt[index]|=0x01; // number of CSRC Entries
        idx+=4;
    }
    
    // Only the low 7 bits of payload survive the mask below. A payload of 200 (0xC8) goes out as
    // type 72 (0x48), with the marker cleared.
    rtpPkt[index+1]=(byte) payload;
    rtpPkt[index+1]&=0x7f;  // clear marker bit
    
    // seqnum is written as 2 bytes, so only its low 16 bits reach the wire. Callers keep it in
    // 0..65535.
    netpackI2S(rtpPkt,index+2,seqnum);
    // Timestamp and SSRC are written big-endian as 4 bytes each, at octets 4 and 8 from index.
    netpackL(rtpPkt,index+4,timestamp);
    netpackL(rtpPkt,index+8,ssrc);
    
    if (ncsrc != 0) {
        // The CSRC occupies octets 12..15, which is why idx was raised to 16.
        netpackL(rtpPkt,index+12,ncsrc);
    }
    
    // logic for Header Extension, capped at 65,000 bytes
    if (csrc != null &&
        csrclen > 0 && csrclen <= 65000) {
        // Extension profile bytes 0x00,0x10 are followed by a 16-bit word count. For the 64-byte
        // ICE header that count is 64>>2 = 16.
        rtpPkt[index+idx]=(byte) 0x00;       // extension profile 0x0010
        rtpPkt[index+idx+1]=(byte) 0x10;
        // csrclen>>2 drops any remainder, so a length that is not a multiple of 4 gives a word
        // count shorter than the bytes copied. Example: 66 bytes gives 16 words.
        netpackI2S(rtpPkt,index+idx+2,csrclen>>2); // number of additional 32 bit words.
        // The copy destination is idx+4 without index, while the fields above are written at
        // index+idx. The two agree only when index is 0.
        System.arraycopy(csrc,0,rtpPkt,idx+4,csrclen);
        // Example: with no CSRC and a 64-byte extension, this returns 12+4+64 = 80, and the
        // payload begins at byte 80.
        return idx+4+csrclen;
    }
    
    // This branch is also taken when csrclen is above 65000. The extension bit was already set
    // above, yet no extension bytes follow.
    return idx;
}

    public static void netpackI2S(byte[] buf, int offset, int v) { 
        // Writes v big-endian into 2 bytes: 0x1234 becomes 0x12,0x34. Higher bits are dropped.
        buf[offset+1]=(byte)(v & 0xff);
        buf[offset]=(byte)((v >>8 )& 0xff);
    }

    public static void netpackL(byte[] buf, int offset, int v) { 
        // Writes v big-endian into 4 bytes: 0x01020304 becomes 01,02,03,04 at offset..offset+3.
        buf[offset+3]=(byte)(v & 0xff);
        buf[offset+2]=(byte)((v >>8 )& 0xff);
        buf[offset+1]=(byte)((v >>16 )& 0xff);
        buf[offset]=(byte)((v >>24 )& 0xff);
    }

    
    
} // end dgnetsend
