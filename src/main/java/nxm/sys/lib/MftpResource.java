/*
 * Reads a remote resource over UDP: each operation sends a brace-delimited text request with an
 * 8-byte header, and replies are parsed into a Table. setURL must run first to fill the local
 * port, remote host, remote port and name. The socket and its two reusable buffers are created
 * lazily by the first send or receive. open stores the remote length and the packet qualifiers
 * that read later puts into its requests. read sends READ requests and copies data packets into
 * the caller's array by the offset each packet carries, asking again for whatever is still
 * missing.
 */
package nxm.sys.lib;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import nxm.sys.inc.DataTypes;
import nxm.sys.net.Rmif;

/**
	Mftp file.
*/
public class MftpResource extends IOResource implements DataTypes
{
/**
 * Stays null until getMftpSocket binds it; sends and receives give up while it is null.
 */
private DatagramSocket		dsock;
private byte[]			buffi;
private byte[]			buffo;
private DatagramPacket		dpacki;
private DatagramPacket		dpacko;
private String			rhost;
private String			rname;
private int			port;
private int			rport;
private InetAddress		raddr;
private int			MAXPKTBUF = 65536;
private int			defaultMftpPort = 7070;
private int			lastMftpPort = 7080;
/**
 * Overridden by the PKTTO qualifier when the socket is created.
 */
private int			timeOut = 2;		// Seconds
private int			pktlen = 8*1024;
private int			pktrate = 0;
/**
 * Set by open from the LENGTH reply field; a negative value leaves the resource closed.
 */
private long			length = 0;
private boolean			dbg = false;


@Override
public void setURL(String u)
{
super.setURL(u);

if(u.startsWith("mftp://")) u = u.substring(7);
else if(u.startsWith("mftp:/")) u = u.substring(6);
else if(u.startsWith("mftp:")) u = u.substring(5);
int i1 = u.indexOf("/");
int i2 = u.indexOf(":");
int i3 = u.indexOf("/", i1 + 1);
if(i1 < i2) port = Convert.s2l(u.substring(0, i1));
else
  {
  port = -1;
  i3 = i1;
  i1 = -1;
  }
rhost = u.substring(i1 + 1, i2);
rport = Convert.s2l(u.substring(i2 + 1, i3));
rname = u.substring(i3 + 1);

}

public boolean exists()
{
sendMftpPacket("{FUNC=EXIST,NAME=" + rname + "}");
String ret = recvMftpPacket();
if(ret == null) return false;
Table t = new Table(ret);
ret = t.getS("EXISTS");
// Only a reply whose EXISTS field is exactly "Y" counts; no reply gives false.
return ret != null && ret.equals("Y");
}

/**
	Open resource.

@return			<code>true</code> if resource was opened. <code>false</code> otherwise.
*/
public boolean open()
{
isOpen = false;
sendMftpPacket("{FUNC=OPEN,NAME=" + rname + "}");
String ret = recvMftpPacket();
if(ret == null) return isOpen;
Table t = new Table(ret);
length = (long)t.getD("LENGTH");
isOpen = length >= 0;
// These qualifiers are read only after a reply arrives, so a failed open leaves the previous
// values.
pktlen = getQual("PKTLEN", pktlen);
pktrate = getQual("PKTRATE", pktrate);
return isOpen;
}

private int getQual(String key, int def)
{
Object value = getQualifier(key);
return value != null ? Convert.o2l(value) : def;
}

public boolean close()
{
sendMftpPacket("{FUNC=CLOSE,NAME=" + rname + "}");
if(dsock != null) dsock.close();
return true;
}

public long getLength()
{
return length;
}

public boolean seek(long o)
{
offset = o;
return true;
}

public long avail()
{
return length - offset;
}
  
public int read(byte[] b, int off, int lenb)
{
long saveOffset = offset;
long endOffset = offset + lenb;
int len = lenb;
while(offset < endOffset)
  {
  long loffset = offset;
  String req = "{FUNC=READ,NAME=" + rname + ",OFFSET=" + offset + ",LENGTH=" + len + ",PKTLEN=" + pktlen + "}";
  if(pktrate > 0) req += "{RATE=" + pktrate + "}";
  sendMftpPacket(req);
  String ret = recvMftpPacket();
  if(ret == null) return -1;
  Table t = new Table(ret);
  // The reply's LENGTH appears only in the debug line; both retry paths overwrite len before the
  // next request.
  len = t.getL("LENGTH");
  while(offset < endOffset)
    {
    int stat = 0;
    try {
        dpacki.setLength(buffi.length);
        dsock.receive(dpacki);
	stat = dpacki.getLength();
	}
    catch(SocketTimeoutException e)
	{
        // A timeout before any byte of this request arrived ends the read with the bytes taken so
        // far. Once some bytes have come, the remainder is requested again.
        if(offset > loffset)
	  {
	  Shell.warning("Mftp Packet TimeOut. Retrying ... ");
	  // The repeated READ asks only for the bytes still missing, starting at the current offset.
	  len = (int)(endOffset - offset);		// Resend...
	  break;
	  }
	Shell.warning("Mftp Packet TimeOut.");
	// Bytes already copied are reported as a short read; -1 only when none arrived.
	return (offset > saveOffset) ? (int)(offset - saveOffset) : -1;
	}
    catch (IOException e)
	{
	Shell.warning(e.toString());
	return -1;
	}
    if(dbg) System.out.println("Get MFTP data packet Stat="
	+ stat + " Bytes=" + len + " Func=" + Rmif.functionName(buffi[0])
	+ " offset=" + offset + " loffset=" + endOffset);
    // Data packets need at least 16 bytes, with fixed values at bytes 0 and 7; the packed offset
    // sits at byte 8 and the payload at byte 16.
    if(stat < 16 || buffi[0] != 112 || buffi[7] != 8) continue;
    long noffset = (long)Convert.unpackD(buffi, 8);
    // A packet ahead of the current offset means a gap, so the remainder is requested again.
    if(noffset > offset)
      {
      Shell.warning("Mftp Packet OutOfOrder. Retrying ... ");
      len = (int)(endOffset - offset);
      break;
      }
    if(noffset < saveOffset || noffset >= endOffset) continue;
    stat -= 16;
    // Clips the last packet to the request. Example: a 10000-byte read at 0 takes 8192 bytes from
    // packet 0, then only 1808 of packet 8192.
    if(stat > endOffset - noffset) stat = (int)(endOffset - noffset);
    System.arraycopy(buffi, 16, b, (int)(off + noffset - saveOffset), stat);
    offset = noffset + stat;
    }
  }
return (int)(offset - saveOffset);
}
  
public int write(byte[] b, int off, int len)
{
sendMftpPacket("{FUNC=WRITE,NAME=" + rname + ",OFFSET=" + offset + ",LENGTH=" + len + "}");
offset += len;
return len;
}


private void getMftpSocket()
{
timeOut = getQual("PKTTO", timeOut);
int fport = defaultMftpPort;
int lport = lastMftpPort;
if(port > 0) fport = lport = port;
// The loop variable is the port field itself, so after a bind it holds the local port in use. A
// BindException moves on to the next port silently; other errors are warned about.
for(port = fport; port <= lport; port++)
	{
	try {
	    dsock = new DatagramSocket(port);
	    dsock.setSoTimeout(timeOut * 1000);
	    dsock.setReceiveBufferSize(1024 * 1024);
	    buffo = new byte[8 + MAXPKTBUF];
	    dpacko = new DatagramPacket(buffo, buffo.length);
	    raddr = InetAddress.getByName(rhost);
	    dpacko.setAddress(raddr);
	    dpacko.setPort(rport);
	    buffi = new byte[8 + MAXPKTBUF];
	    dpacki = new DatagramPacket(buffi, buffi.length);
	    return;
	    }
	catch(BindException e) {}
	catch(Exception e)
	{
	Shell.warning(e.toString());
	}
	}
// dsock stays null here, so the caller skips the send or returns null.
System.out.println("No Mftp ports available from " + fport + " to " + lport);
}

private void sendMftpPacket(String p)
{
if(dbg) System.out.println("Send MFTP packet " + p + " on " + port);
if(dsock == null) getMftpSocket();
if(dsock == null) return;
buffo[0] = 125;
buffo[1] = 0;
buffo[2] = 0;
buffo[3] = 69;
buffo[4] = -1;
buffo[5] = 0;
buffo[6] = 0;
buffo[7] = 0;
byte[] b = p.getBytes();
System.arraycopy(b, 0, buffo, 8, b.length);
dpacko.setLength(8 + b.length);
try {
    dsock.send(dpacko);
    }
catch (IOException e)
    {
    Shell.warning("Err sending MFTP message");
    }
}

private String recvMftpPacket()
{
if(dsock == null) getMftpSocket();
if(dsock == null) return null;
int stat = 0;
// Skips packets shorter than the header or whose first byte differs from the request header's,
// such as stray data packets. A receive timeout lands in the IOException handler and yields null.
while(stat < 8 || buffi[0] != 125)
  {
  try {
      dpacki.setLength(buffi.length);
      dsock.receive(dpacki);
      stat = dpacki.getLength();
      }
  catch (IOException e)
    {
    Shell.warning(e.toString());
    return null;
    }
  }
return new String(buffi, 8, stat - 8);
}

}
