package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

/**
 * A resource that transfers a file over FTP.
 */
public class FtpResource extends SocketResource {
  private FTPClient ftp;

  private String outName;
  /** The bytes written, stored on the server at close, as a data file writes its header again
   * at its close: obuf[0..olen). */
  private byte[] obuf = new byte[0];
  private int olen;
  private static String userName = "";
  private static String userPass = "";
  private static String ftpDir   = "";
  
  public FtpResource() {}

  /** A file on the server, not a stream. */
  @Override
  public boolean isStream() {
    return false;
  }

  public void setURL(String url)  {
    urlstr = url;
    
    if (url.startsWith("ftp://")) {
      url = url.substring(6);
    }
    else if (url.startsWith("ftp:/")) {
      url = url.substring(5);
    }
    else if (url.startsWith("ftp:")) {
      url = url.substring(4);
    }
    int idx = url.indexOf("/"); 
    if (idx < 0) throw new MidasException("Bad file name. Syntax: ftp:<ip address>:<port>/<filename> or ftp:<ip address>/<filename>");
    outName = url.substring( idx + 1);
    url = url.substring(0, idx);
    idx =  url.indexOf(":"); 
    if ( idx > 0) {
      // A port is read only when a colon follows a non-empty host; otherwise -1 means the client's
      // default port.
      port = Convert.s2l( url.substring(idx+1));
      host = url.substring( 0,idx);
    }
    else {
      port = -1;
      host = url; 
    }

  }
  
  public boolean open() {
    isOpen = false;
    double tmo = 0;
    if (qualTable != null) {
      // Credentials and directory are static, so values given here carry over to later
      // FtpResources that do not set them.
      userName = qualTable.getS("USER", userName);
      userPass = qualTable.getS("PASS", userPass);
      ftpDir   = qualTable.getS("FTPDIR", ftpDir);
      tmo =      qualTable.getD("TIMEOUT", tmo);
    }
    timeout = (int) (tmo * 1000);
    // A positive timeout too small to reach 1 ms becomes 1 ms, because 0 would mean no timeout.
    if (tmo > 0 && timeout <= 0) timeout = 1;
    try {
      ftp = new FTPClient();
      if  (port > 0)
        ftp.connect(host, port);
      else
        ftp.connect(host);
      ftp.setDataTimeout(timeout);
      if (!ftp.login(userName,userPass)) { ftp.disconnect(); throw new IOException("FTP login refused"); }
      ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
      if (!ftpDir.equals(""))
        ftp.cwd(ftpDir);
      if (dir > 0) {
        // isOpen is still false here, so the stream loops do not run and the streams stay null.
        sos = getOutputStream(false);
        System.out.printf("Putting file: %s on ftp:%s\n", outName, host);
      }
      else if (dir < 1) {
        sis = getInputStream(false);
        System.out.printf("getting file: %s on ftp:%s\n", outName, host);
      }
      isOpen = true;
    }
    catch (Exception e){
      if (M.debug(256)) M.warning("FtpResource - exception during open()" + e);
    }
    return isOpen;
  }
  

  /** Close the streams and the connection.
   * @return true if the resource is still open */
  public boolean close() {
    try {
      if (dir > 0 && olen > 0 && getOutputStream(true) != null) sos.write(obuf, 0, olen);
      if (sis  != null) {sis.close();  sis  = null;}
      if (sos != null) {sos.close(); sos = null;}
      if (ftp != null) {ftp.logout();ftp.disconnect(); ftp = null;}
      isOpen = false;
    }
    catch (IOException e) {
      // A failed close leaves the resource marked open, so the return value is true on failure.
      isOpen = true;
    }
    return isOpen;
  }


  @Override
  public boolean seek(long off) {
    if (dir <= 0) return super.seek(off);
    offset = off;
    return true;
  }

  @Override
  public long getLength() {
    return (dir > 0) ? olen : super.getLength();
  }

  /** Writes len bytes at the current offset, to be stored at close; returns len. */
  @Override
  public int write(byte[] buf, int off, int len) {
    int end = (int) offset + len;
    if (end > obuf.length) obuf = java.util.Arrays.copyOf(obuf, Math.max(end, 2 * obuf.length));
    System.arraycopy(buf, off, obuf, (int) offset, len);
    offset = end;
    olen = Math.max(olen, end);
    return len;
  }

  /** Get the input stream.
   * @param wait Whether MUST wait for the underlying handle or not.
   * @return the input stream, maybe null */
  protected InputStream getInputStream(boolean wait) {
    // Loops while retrieveFileStream returns null for a transient (4xx) reply; any other
    // refusal (e.g. 550, no such file) gives null.
    while (isOpen && sis == null) {
      try {
        sis = ftp.retrieveFileStream(outName);
        if (sis == null && !org.apache.commons.net.ftp.FTPReply.isNegativeTransient(ftp.getReplyCode())) break;
      } catch(Exception e) {
        throw new MidasException("Error getting file! " + e);
      }
    }
    return sis;
  }

  /** Get the output stream.
   * @param wait Whether MUST wait for the underlying handle or not.
   * @return the output stream, maybe null */
  protected OutputStream getOutputStream(boolean wait) {
    while (isOpen && sos == null) {
      try {
        sos = ftp.storeFileStream(outName);
        if (sos == null && !org.apache.commons.net.ftp.FTPReply.isNegativeTransient(ftp.getReplyCode())) break;
      } catch(Exception e) {
        throw new MidasException("Error putting file! " + e);
      } 
    }
    return sos;
  }

 }
