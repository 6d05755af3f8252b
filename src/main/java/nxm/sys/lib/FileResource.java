package nxm.sys.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.AccessControlException;

/**
 * The FileResource class gives access to file system storage
 * through java.io.
 */

public class FileResource extends IOResource {

  protected File file;
  private RandomAccessFile raf;

  public FileResource() {
  }

  public boolean isContainer() {
    return file.isDirectory();
  }

  /** Does the file exist. */
  public boolean exists() {
    // AccessControlException if no read privilege
    boolean exists = false;
    try {
      exists = file.exists();
    } catch (AccessControlException e) {
    }
    return exists;
  }

  public void setURL(String url) {
    super.setURL(url);
    String fname = FileUtil.toLocalFileName(url);
    file = new File(fname);
  }

  /** Get the URL for the file. */
  public String getURL() {
    
    // A ":/" after at least one character means the string already has a protocol, so it is
    // returned unchanged.
    int i = urlstr != null ? urlstr.indexOf(":/") : -1;
    
    // Either have slash in proto name or
    // have no slash in proto name (DOS C:\ or just simple file).
    if (i > 0) return urlstr;

    try {
      // Without a protocol, the URL is rebuilt from the File; this falls back to the raw string
      // only if that conversion throws.
      if (file != null) return file.toURI().toURL().toString();
    } 
    catch (Exception e) {}
    
    if (urlstr == null)
      return "file:<null url>";
      else {
        if (i < 0) i = urlstr.indexOf(":\\");
        // A backslash after the colon marks a DOS drive path, which is returned as is; anything
        // else gets a "file:" prefix.
        if (i < 0) return "file:" + urlstr;
        return urlstr;
      }
  }

  /** An input stream for the associated resource. */
  public InputStream getInputStream() {
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
    } catch(IOException e) {
      M.error(e);
    }
    return stream;
  }

  /** An output stream for the associated resource. */
  public OutputStream getOutputStream() {
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
    } catch(IOException e) {
      M.error(e);
    }
    return stream;
  }

  /** Open the resource 
    * @return true, if the open succeeds 
    */
  public boolean open() {
    isOpen = false;
    // dir > 0 means the resource is opened for writing; parent directories are made only when the
    // MKDIR qualifier is set.
    if (dir > 0 && getStateQualifier("MKDIR") && !mkdirs())
        M.error ("Could not create parent directories for " + this);
    try { 
      // Any non-negative dir opens read-write; only a negative dir opens read-only.
      if (dir >= 0) 
        raf = new RandomAccessFile(file,"rw");
      else         
        raf = new RandomAccessFile(file,"r");
      if (dir == 2) { // if create
        // On create the file is truncated or extended to the requested length; a negative length
        // becomes 0, giving an empty file.
        long nl = length < 0 ? 0 : length;
        raf.setLength(nl);
      }
      // isOpen is set only after the file is opened and sized, so any exception leaves it false.
      isOpen = true;
      if (getStateQualifier("DELETEONEXIT")) file.deleteOnExit();
    }
    catch (Exception e) {}
    return isOpen;
  }

  /** Close the resource 
    * @return true, if the close succeeds 
    */
  public boolean close() {
    if (!isOpen) return false;
    try {
      if (raf != null) raf.close();
      isOpen = false;
      return true;
    }
    catch (IOException e) {}
    return false;
  }

  public boolean delete() {
    return file.delete();
  }

  /**
   * Get the length of the associated resource.
   */
  public long getLength() {
    return file.length();
  }

  /** Seek to a new offset in the resource.
    * @param off the new offset
    * @return true, if the seek succeeds.
    */
  public boolean seek(long off) {
    // Seeking to the current offset is skipped without touching the file.
    if (off == offset) return true;
    try {
      raf.seek(off);
    }
    catch (IOException e) {
      return false;
    }
    offset = off;
    return true;
  }

  /**
   * Get the number of bytes available.
   */
  public long avail() {
    // Uses the length on disk, so bytes written through raf are counted once the file reflects
    // them.
    return file.length() - offset;
  }

  /**
    * Read bytes into dst.
    * In general, everything is "up to".
    * Such as fewer bytes than wanted or EOF.
    * The offset is adjusted accordingly.
    */
  public int read(byte dst[], int off, int len) {
    // Loops until len bytes are read or a read returns 0 or -1, so short reads are joined into one
    // count.
    int n = 0, met = off;
    while (len > 0) {
      try {
        n = raf.read(dst, met, len);
      }
      catch (IOException e) {
        n = -1;
      }
      if (n <= 0) break;
      len -= n;
      met += n;
    }
    int cnt = met - off;
    // End of file or an error is reported as -1 only when nothing was read; otherwise the partial
    // count is returned.
    if (n < 0 && cnt == 0) return n;
    offset += cnt;
    return cnt;
  }

  /**
   * Write new bytes into this resource.
   * The offset is advanced accordingly.
   * @param src is the buffer containing the data.
   * @param off is the offset in the src array.
   * @param len is the number of bytes to write.
   * @return the number of bytes actually written, or -1 if error.
   */
  public int write(byte src[], int off, int len) {
    try {raf.write(src, off, len);}
    catch(IOException e) {return -1;}
    // The offset is advanced by the full len, since RandomAccessFile.write either writes all bytes
    // or throws.
    offset += len;
    return len;
  }

  /**
   * Get an array of names of the entries of this resource
   * after applying a filter (can be null).
   * This call only makes sense on directories.
   */
  public String [] getEntryList(FilenameFilter filter) {
    return file.list(filter);
  }

  /**
   * Get an entry resource from this resource (container)
   * given the name of the entry resource.
   * This call only makes sense on containers.
   */
  public IOResource getEntry(String entryName) {
    return null;
  }

  public String toString() {
    return "FileResource : " + getURL(); 
  }

  /** If the parent exists, assure that it is a directory.
      Make the parent directory as required.
      @return true if succeeds or the parent directory already exists, otherwise false. */
  public boolean mkdirs() {
    File par = file.getParentFile();
    if (par == null) return true; // relative name, lives in the current directory
    if (par.exists()) {
      // An existing parent that is not a directory fails, since nothing can be created under it.
      if (par.isDirectory())
        return true;
        else 
        return false;
    }
    else {
      return par.mkdirs();
    }
  }

  /**
   * Get the file system status information (see statfs(2)).
   * Returns a Table with PATH, FILES, TMBY (total MBytes), FMBY (free MBytes)
   * and USED (percent of disk used), or null for a path with a protocol or drive.
   * If the native call fails, all sizes default to 1024.
   */
  public Table getStatFS() {
    String path = urlstr;
    if (path == null) return null;
    if (path.startsWith("file:")) path = path.substring(5);
    // After removing "file:", any colon past the first character marks a protocol or drive, which
    // statfs cannot take.
    if (path.indexOf(':') > 0) return null;
    long [] buf = new long[10];
    int stat = OS.statfs(path, buf);
    long msize = 1024;
    // On failure, block size, total and free blocks are all set to 1024 and the file count to 0,
    // so the table shows 1 MB total, 1 MB free, 0% used.
    if (stat < 0) {
      buf[2] = msize;
      buf[1] = msize;
      buf[0] = msize;
      buf[3] = 0L;
    }
    // Block size times block count, in units of 1,000,000 bytes; for example, 4096-byte blocks
    // times 500000 blocks gives 2048.
    int totMby = (int) (buf[0]*buf[1] / 1000000);
    int freMby = (int) (buf[0]*buf[2] / 1000000);
    int files  = (int) (buf[3]);
    // Math.max keeps a zero block count from dividing by zero.
    int pcUsed = (int) (100 - 100*buf[2]/Math.max(1, buf[1]));
    Table tab  = new Table();
    tab.put("PATH",  path);
    tab.put("FILES", files);
    tab.put("TMBY",  totMby); // Total MBytes
    tab.put("FMBY",  freMby); // Free  MBytes
    tab.put("USED",  pcUsed); // % of disk used
    return tab;
  }
  
  public long lastModified() {
    return file == null ? 0 : file.lastModified();
  }

}
