package nxm.sys.lib;

import java.io.FilenameFilter;

/**** 
 * RamResource is an IOResource that references a file location in RAM.  <br>
 * The RamResource class will only operate on resources accessed with the <i>ram</i> protocol.  <br>
 * The pipes Table is the collection of RamFile's, <b>the Registry is <i>not</i> used</b>.
 * **/
public class RamResource extends IOResource {
  
public static class RamFile {
 public static final int MAX_SIZE     = Integer.MAX_VALUE;
 /**
  * 4096 * 4096 = 16 MiB, the most a first allocation is sized from; a larger first request still
  * gets a buffer of its full length.
  */
 public static final int MAX_INITIAL  = 4096 * 4096;
 private static final int MAX_INCREMENT = 4096 * 1024;
 public int length = 0;
 public byte [] buffer;
 private int increment = 1024;
 double lastModified = Time.current();
 
 public void setLength(long length) {
  if(length > MAX_SIZE) {
    throw new MidasException("Cannot set RamFile size larger then 2 GiB limit [" + length + "]");
  } else if(length < 0) {
    throw new MidasException("Cannot set RamFile size to negative [" + length + "]");
  }
  byte [] b = buffer;
  int prev = this.length;
  this.length = (int)length; // range checked above so casting is safe
  // if ram has not been initialized do that sized from a max of MAX_INITIAL
  if(buffer == null) {
    // On first allocation only the sizing length is clipped to MAX_INITIAL; the requested length
    // is kept, so a 100 MiB request gives a length and buffer of 100 MiB.
    length = Math.min(MAX_INITIAL, length);
  // if there is enough room already just set the length and leave
  } else if(this.length <= b.length) {
    // When the buffer already has room, only the length changes; a shrink keeps the buffer and the
    // bytes after the new length.
    return;
  }
  // The new buffer leaves headroom of increment bytes beyond the requested length, capped at
  // MAX_SIZE, and is never shorter than the requested length.
  buffer = new byte[ Math.max(this.length, (int)Math.min(MAX_SIZE, length + increment)) ];
  // adjust the increment exponentially to MAX_INCREMENT
  if(increment < MAX_INCREMENT) {
    // The next headroom is twice the requested length, capped at 4 MiB; e.g. a 1000-byte request
    // sets it to 2000.
    increment = (int)Math.min(MAX_INCREMENT, length * 2); 
  }
  if(b != null) {  
    // Only bytes within both the old and the new length are copied.
    System.arraycopy(b, 0, buffer, 0, Math.min(prev, this.length));
  }
 }
 
 public double getLastModified() {return lastModified;}
} // RamFile
  public String name;
  public RamFile ramfile = new RamFile();

  public boolean isFile() {return true;}
  
  public void setURL(String url) {
    super.setURL(url);
    // Drops the first four characters, the "ram:" protocol prefix, to get the pipe name.
    name = url.substring(4);
  }
  
  /***** 
    * Inquires if this object represents a current pipe. 
    * @return true if pipe exists, with no regard to current open status (existence is not affected by calls to open / close).
    * **/
   public boolean exists() {
     return M.pipes.containsKey(name);
   }

  /**** 
    * If the dir variable is positive, registers this RamFile in the pipes table under its name; if a pipe
    * with that name already exists it is resized to this RamFile's length and used instead.  <br>
    * Otherwise the existing pipe with that name is looked up.
    * @return true if a RamFile is available
    * **/
   public boolean open() {
     isOpen = false;
     if(dir > 0) {
       RamFile f = (RamFile)M.pipes.get(name);
       if(f != null) { // reuse the existing pipe
         // The shared pipe takes this resource's length, and the resource then points at the
         // shared RamFile, so writers with the same name share data.
         f.setLength(ramfile.length);
         ramfile = f;
       } else {
         M.pipes.put(name, ramfile);
       }
     } else if(dir <= 0) {
       // Readers never create a pipe; isOpen is false when no pipe has that name.
       ramfile = (RamFile)M.pipes.get(name);
     }
     isOpen = ramfile != null;
     return isOpen;
   }
  
  public boolean close()  {
    return true;
  }
  
   /***** 
    * Removes the pipe, if it exists, from the pipes table.
    * @return always true
    * **/
   public boolean delete() {
     M.pipes.remove(name); 
     return true;
   }
  
     /**** 
     * Get the length of this file, in bytes.
     * @return The length, in bytes, of this pipe.
     * **/
    public long getLength()    {
      return ramfile.length;
    }
    
   /**** 
     * Sets the length of this file, in bytes.
     * @param l Length to set length of this file to.
    * **/
    public void  setLength(long l)      {
      ramfile.setLength(l);
    }
    /***** 
    * Sets the seek pointer of the pipe.
    * @param off A long value indicating the point to set the seek pointer, in bytes.  
    * Note that the seek pointer can be set larger then the length of the file.
    **/
    public boolean seek(long off) {
      offset = off;
      return true;
    }
  /****
     * Reads a sequence of bytes from this pipe into the specified byte array.
     * Bytes are read starting at the current seek offset.
     * If the length of the pipe is less then seek point plus len then fewer bytes are read.
     * The actual number of bytes read is returned. A return of -1 indicates end of file.
     * @param b byte array to read data into
     * @param off offset within read array return data will start. Will generally be set to 0.
     * @param len number of bytes to read into the array. Will generally be set to the length of the array.
     * @return The total number of bytes read into the buffer, or -1 if there is no more data because the end of the pipe has been reached.
    **/
    public int read(byte [] b, int off, int len) {
      // With offset at or past the length, l is zero or negative, so -1 is returned as end of
      // file.
      final long l = Math.min(len, ramfile.length - offset);
      if(l <= 0) {
        return -1; // end of file 
      }
      len = (int)l;
      System.arraycopy(ramfile.buffer, (int)offset, b, off, len);
      offset += len;
      return len;
    }
    /****
     * Writes bytes from an array to the pipe. 
     * The bytes are copied into the file starting at the current offset. 
     * If the write goes past the end of the file the file is increased accordingly.
     * @param b byte array write
     * @param off starting location within the array to start writing from. Will generally be 0.
     * @param len number of bytes to write from the array. Will generally be set to the length of the array.
     **/
    public int write(byte [] b, int off, int len) {
      if(offset + len > ramfile.length)    {
        // Growth goes through RamFile.setLength, which throws a MidasException past
        // Integer.MAX_VALUE bytes.
        ramfile.setLength(offset + len);
      }
      System.arraycopy(b, off, ramfile.buffer, (int)offset, len);
      offset += len;
      ramfile.lastModified = Time.current();
      return len;
    }
      
    /**** 
     * Returns the names of the pipes, filtered by <i>ex</i>.
     * @param ex filter for entries
     * @see nxm.sys.lib.IOResource#getEntryList
     **/
    public String[] getEntryList(FilenameFilter ex) {
      final String result[] = filterEntries(ex, M.pipes.getKeys());
      return result;
    }
    public IOResource getEntry(String name) {return null;}
    
    /****
     * Get the last modified time of this IOResource.
     * @return as a Time
     ***/
    public Time lastModifiedTime() {
      Time t = new Time(ramfile.lastModified);
      return t;
    } 
    
    /****
     * Get the last modified time of this IOResource, converted with Time.toJ1970.
     * @return as a long
     ***/
    public long lastModified() {
      long milli = (long)Time.toJ1970(ramfile.lastModified);
      return milli;
    } 
  
} // RamResource
