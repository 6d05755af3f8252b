package nxm.sys.lib;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class IOResource {
	/** The current Midas program context */
	protected Midas M;
	/** Value indication the I/O direction */
	protected int dir;
	/** Value indication the underlying I/O resource type */
	protected int type;
	/** Value indication the I/O offset and length */
	protected long offset=0,length=-1;
	/** Is this resource open. */
	public boolean isOpen;
	/** Value indication an unspecified type */
	public static final int UNKNOWN=0;
	/** Value indication a file I/O resource. */
	public static final int FILE=1;
	/** Value indication a pipe file I/O resource. */
	public static final int PIPE=2;
	/** Value indication a socket I/O resource. */
	public static final int SOCK=3;
	/** Value indication a UDP I/O resource. */
	public static final int UDP=4;
	/** Value indication a HTTP I/O resource. */
	public static final int HTTP=5;
	/** Value indication a JAR I/O resource. */
	public static final int JAR=6;
	/** Value indication a in memory I/O resource. */
	public static final int RAM=7;
	/** Value indication a native file I/O resource. */
	public static final int NFILE=8;
	/** Value indication a ram-disk I/O resource. */
	public static final int RAMD=9;
	/** Value indication a Midas-ftp I/O resource. */
	public static final int MFTP=10;
	/** Value indication a ftp I/O resource. */
	public static final int FTP=11;
	/** Value indication a generic URL I/O resource. */
	public static final int URL=12;
	/** Value indication a user specified resource (plugin). */
	public static final int USER=13;
	/** Legal types as a comma-separated list */
	public static final String typeList="Unknown,File,Pipe,Socket,Udp,Http,Jar,Ram,NFile,RamDisk,MFtp,Ftp,Url,User";
	/** Names of the direction values, starting at DIR_INPUT_TRUNC. */
	private static final String dirList="InputTrunc,Input,InOut,Output,OutputTrunc";
	/** Symbolic name for direction value: Input, truncate on open */
	public static final int DIR_INPUT_TRUNC=-2;
	/** Symbolic name for direction value: Input */
	public static final int DIR_INPUT=-1;
	/** Symbolic name for direction value: Input and output, do not truncate */
	public static final int DIR_INOUT=0;
	/** Symbolic name for direction value: Output */
	public static final int DIR_OUTPUT=1;
	/** Symbolic name for direction value: Output, truncate on open */
	public static final int DIR_OUTPUT_TRUNC=2;
	/** Empty string array (final) to use as marker */
	final static String[] EMPTY_STRING_ARRAY=new String[0];
	/** The URL of this resource */
	protected String urlstr;
	/** The table of qualifiers for this I/O resource */
	protected Table qualTable;

	/** Given the name of a I/O resource such as a file or url returns a
	 * IO resource type as an int (see typeList). */
	public static int getType(String str) {
		int type;
		str=str.toLowerCase();
		// Order matters: "ram:_" has to be tested before "ram:", and the user and URL checks come
		// after every built-in prefix so a handler can't shadow them. Anything unmatched,
		// including a bare path, is taken as FILE.
		if (str.startsWith("_")) type=PIPE;
		else if (str.startsWith("file:")) type=FILE;
		else if (str.startsWith("jar:")) type=JAR;
		else if (str.startsWith("http:")) type=HTTP;
		else if (str.startsWith("https:")) type=HTTP;
		else if (str.startsWith("udp:")) type=UDP;
		else if (str.startsWith("stp:")) type=SOCK;
		else if (str.startsWith("ftp:")) type=FTP;
		else if (str.startsWith("ram:_")) type=PIPE;
		else if (str.startsWith("ram:")) type=RAM;
		else if (str.startsWith("ramd:")) type=RAMD;
		else if (str.startsWith("ice:")) type=RAMD;
		else if (str.startsWith("mftp:")) type=MFTP;
		else if (isUserResource(str)) type=USER;
		else if (isURLResource(str)) type=URL;
		else type=FILE;
		return type;
	}
	
	/** Get an instance of a IO resource. There are several basic types
	 * (See typeList) but plugins mechanism allows an unbounded number
	 * to be added. */
	public static IOResource getInstance(Midas M,int type,String url,int dir,
			Table qual) {
		IOResource io=null;
		if (type==UNKNOWN) type=getType(url);
		// A RAMD name is kept as RAMD only when it ends in ".det" and is opened for DIR_INOUT;
		// every other direction falls back to a plain FILE resource.
		if (type==RAMD && (!url.endsWith(".det")) && dir!=DIR_INOUT) type=FILE;
		if (type==FILE && qual!=null && qual.getState("USENATIVE")) type=NFILE;
		switch (type) {
		case FILE: io=new FileResource();break;
		case PIPE: io=new PipeResource();break;
		case SOCK: io=new SocketResource();break;
		case UDP: io=new UdpResource();break;
		case HTTP: io=new HttpResource();break;
		case JAR: io=new JarResource();break;
		case RAM: io=new RamResource();break;
		case NFILE: io=new NFileResource();break;
		// RAMD is served by the registered "RESOURCE.<prefix>" handler just as USER is, so this
		// yields null when no handler is registered for the prefix.
		case RAMD: io=getUserResource(M,url);break;
		case MFTP: io=new MftpResource();break;
		case FTP: io=new FtpResource();break;
		case URL: io=new UrlResource();break;
		case USER: io=getUserResource(M,url);break;
		}
		// An unmatched type or an unregistered user prefix leaves io null, and null is returned to
		// the caller without any setup.
		if (io!=null) {
			io.setContext(M);
			io.setDir(dir);
			io.setType(type);
			io.setURL(url);
			io.setQualifiers(qual);
		}
		return io;
	}

	/** Returns the Midas context for this I/O resource. */
	public Midas getContext() {return M;}

	/** Sets the Midas context for this I/O resource. */
	public void setContext(Midas M) {this.M=M;}

	/** The interface type e.g. Native file or URL */
	public int getType() {return type;}

	/** Set the interface type e.g. Native file or URL */
	public void setType(int type) {this.type=type;}

	/** Get the symbolic name for the type */
	public String getTypeString() {return Parser.get(typeList,type,-1);}

	/** Returns the (symbolic) resource type of an I/O resource given a
	 * string such as the file name or URL. Used to get the type before
	 * creating the resource, especially for user defined resources. */
	public static String getTypeString(Midas M,String url) {
		int type=getType(url);
		String str=Parser.get(typeList,type,-1);
		if(type==USER) {
			// Only USER names reach here, and isUserResource has already guaranteed a ':' past
			// index 2, so indexOf can't return -1 in this step.
			str=url.substring(0,url.indexOf(':')).toUpperCase();
			str=M.getRegistry().getHandlerName("RESOURCE."+str);
			int j=str.lastIndexOf('.');
			// Keeps only the simple class name and drops a trailing "Resource", so a handler class
			// "a.b.FooResource" reports as "Foo".
			if (j>0) str=str.substring(j+1);
			if(str.endsWith("Resource"))str=str.substring(0,str.length()-8);
		}
		return str;
	}

	/** Get the URL specifying the file or archive containing the object */
	public String getURL() {return urlstr;}

	/** Sets the URL of this resource. */
	public void setURL(String url) {urlstr=url;}

	/** Sets the URL of an entry within an archive. The archive portion of
	 * the given name (everything before the root specifier) is resolved
	 * through the resource search and turned into a file URL. A missing or
	 * misplaced root specifier is repaired where possible, with a warning.
	 * @param protocol the URL protocol prefix, e.g. "jar:"
	 * @param entry the archive suffix, or null
	 * @param list the legal root specifiers, the first one is the default
	 * @param url the name to set
	 */
	protected void setURL(String protocol, String entry, String[] list, String url) {
		String t, s, pfx;
		boolean fnd;
		int idx;
		// Class name used as prefix for warnings
		Class cls = getClass();
		pfx = cls.getName();
		s = url;
		// Check whether any root specifier is present
		for (fnd = false, idx = 0;
				fnd == false && idx < list.length;
				fnd = (url.indexOf(list[idx]) > 0), ++idx);
		// Name ends with the archive suffix: append the default root
		if (fnd == false && entry != null && url.endsWith(entry)) {
			// Add the first ROOT in the list
			url = url + list[0];
			fnd = true;
			if (list.length != 1) {
				t = pfx + ": Missing file root specifier at end of "
						+ s + ", should be one of '"
						+ StringUtil.join(list, "', '") + "'.";
				M.warning(t);
			}
		}
		// Check for sloppy or absent connector (!) and/or root
		if(!fnd) {
			// A '!' without a legal root in front of it is taken as the connector and replaced by
			// the default root, e.g. "x.jar!a" becomes "x.jar" + list[0] + "a".
			if ((idx=url.indexOf("!"))>0) {
				url=url.substring(0,idx)+list[0]+url.substring(idx+1);
				fnd=true;
				t=pfx+": Missing file root specifier in "+s;
				t=t+", found '!' but expected one of '";
				t=t+StringUtil.join(list,"', '")+"'.";
				M.warning(t);
			}
		}
		if(!fnd && entry!=null) {
			int idx2=-1;
			String rnf=null;
			// Looks for the archive suffix followed by a root with its leading character dropped,
			// then inserts '!' straight after the suffix to restore that character.
			for (int i=0; idx2 == -1 && i < list.length; ++i) {
				if(list[i].length()>1) { 
					rnf=list[i].substring(1);
					idx2=url.indexOf(entry+rnf);
				}
			}
			if (idx2 > 0) {
				idx2=idx2+entry.length();
				url=url.substring(0,idx2)+"!"+url.substring(idx2);
				fnd=true;
			t=pfx+": Missing file root specifier in "+s;
				t=t+", found '"+rnf+"' but expected one of '";
				t=t+StringUtil.join(list,"', '")+"'.";
				M.warning(t);
			}
		}
		if(!fnd && entry!=null) {
			// As a last repair, the default root is inserted straight after the first occurrence
			// of the suffix.
			if((idx=url.indexOf(entry))>0) {
				idx=idx+entry.length();
				url=url.substring(0,idx)+list[0]+url.substring(idx);
				fnd=true;
				t=pfx+": Missing file root specifier in "+s;
				t=t+", found '"+entry+"' but expected one of '";
				t=t+StringUtil.join(list,"', '")+"' immediately after "+entry+".";
				M.warning(t);
			}
		}
		if(!fnd) throw new MidasException("Illegal archive specification, "
			+"cound not find file/archive specifier in "+s+".");
		// Every branch that sets fnd leaves a '!' in url, so idx is non-negative here whenever the
		// roots in list start with '!'.
		idx=url.indexOf('!');
		t=url.substring(idx);
		s=url.substring(0,idx);		
		if(s.startsWith(protocol)) s=s.substring(protocol.length());
		// The archive part is resolved through the resource search for input, so the archive has
		// to be findable at this point.
		s=M.io.findResource(s,DIR_INPUT).getURL();
		if(!s.startsWith("file:")&&FileUtil.isLocalFileName(s))s="file:"+s;
		// Get rid of backslash.
		s=s.replace('\\','/');
		urlstr=protocol+s+t; 
	}

	/** Opens the URL of this resource and returns its input stream. */
	public InputStream getUrlStream() throws MalformedURLException, IOException {
		return new URL(getURL()).openStream();
	}

	/** The table of qualifiers for this file object */
	public void setQualifiers(Table tab) {qualTable=tab;}

	/** Get a qualifier from the table of qualifiers.
	 * Returns null if not found.
	 * @param property the property name, e.g. PKVOLTAGE.
	 */
	public Object getQualifier(String property) {
		if(qualTable==null) return null;
		return qualTable.get(property);
	}

	/** Get a data qualifier by searching table of qualifiers.
	 * @param property the property name, e.g. PKVOLTAGE.
	 */
	public boolean getStateQualifier(String property) {
		if(qualTable==null) return false;
		Object o=qualTable.get(property);
		if(o==null) return false;
		else return Convert.o2bool(o,M);
	}

	/** Returns the name of a direction value. */
	static public String dirToString(int dir) {
		String str;
		// The -3 offset maps DIR_INPUT_TRUNC (-2) to the first name in dirList; values outside
		// -2..2 get an empty string and fall back below.
		str=Parser.get(dirList,dir,-3);
		if (str.length()==0) str=(dir<0)?"UnknownInput":"UnknownOutput";
		return str;
	}

	/** Direction this array is to be opened for: i.e. Reading/Writing */
	public int getDir() {return dir;}

	/** Set the direction an I/O resource is being opened for. */
	public void setDir(int dir) {this.dir=dir;}
	
	/** Returns the current offset i.e. byte offset within an
	 * I/O container resource. */
	public long seek() {return offset;}
	
	/** Sets the current offset i.e. byte offset within a resource.
	 * Returns true if the resource is now at that offset. This base
	 * implementation does not move and only succeeds for the current offset.
	 */
	public boolean seek(long offset) {return (offset==this.offset);}
	
	/** Does this IO resource comprise a container/array of data */
	public boolean isContainer() {return false;}
	
	/** Does this IO resource comprise a chunk/block of data (i.e. pipe) or
	 * a container/array of data */
	public boolean isStream() {return false;}
	
	/** Does this IO resource comprise a chunk/block of data that is arriving
	 * in a slow/batch mode or quickly */
	public boolean isStreaming() {
		return false;
	}

	/** Does this IO resource comprise a pipe */
	public boolean isPipe() {return (type==PIPE);}

	/** Does this IO resource comprise a discreet file or ephemeral data */
	public boolean isFile() {return (type==FILE||type==NFILE);}

	/** Does this IO resource exist? */
	public boolean exists() {return false;}

	/** Open the I/O resource. Returns true if valid. */
	public boolean open() {return false;}

	/** Close the I/O resource. Returns true if valid. */
	public boolean close() {return false;}
	
	/** Deletes (or marks for deletion) the resource. */
	public boolean delete() {return false;}

	/** The length of this resource in bytes. */
	public long getLength() {return 0;}
	
	/** Set the length of this resource. */
	public void setLength(long len) {this.length=len;}
	
	/** Returns the number of bytes left, i.e. the length minus the
	 * current offset. */
	public long avail() {return getLength()-offset;}

	/** Is this resource ready (i.e. non-blocking) to perform an operation
	 * on a specified number of items, e.g. bytes. Non-stream resources are
	 * always ready. */
	public boolean isReady(int items) {
		if (isStream()==false) return true;
		else if (avail()>=items) return true;
		else {
			// For a stream holding fewer than items bytes in total, this reports ready when all
			// the remaining bytes are available, so a short final block doesn't wait forever.
			long d=getLength()-seek();
			if(d<items) return avail()==d;
		}
		return false;
	}

	/** The time this resource was last modified, e.g. a file or WEB resource.
	 * @see lastModifiedTime.
	 */
	public long lastModified() { return 0; }

	/** Returns the last modified time as a time object, left at its
	 * default if the modification time is unknown (0).
	 * @see lastModified.
	 */
	public Time lastModifiedTime() {
		long J1970=lastModified();
		Time t=new Time();
		// Zero means the time is unknown, and the Time object is then left at its default.
		if(J1970!=0) t.fromJ1970ms(J1970);
		return t;
	}

	/** Read a block of bytes/words/etc, returns either the number of
	 * items partially read or -1 indicating an EOF (i.e. no data read). */
	public int read(byte[] buf, int off, int len) {return -1;}
	
	/** Write a block of bytes/words/etc. Returns the number of items
	 * written or -1 on failure. */
	public int write(byte[] buf, int off, int len) {return -1;}

	/** Get the list of entries, i.e. subdirectories or JAR/ZIP items.
	 * Directory names are not terminated with '/' or '\' characters. */
	public String[] getEntryList(FilenameFilter filter) {return null;}

	/**
	 * Returns the entries accepted by the filter, in the order supplied.
	 * A null filter returns the given list itself.
	 */
	protected String[] filterEntries(FilenameFilter filter, String[] list) {
		if (filter==null) {
			return list;
		}
		File fll=null;
		ArrayList<String>lst=new ArrayList<String>();
		// FilenameFilter.accept is passed a null directory, so filters used here must not depend
		// on it.
		for(String s : list) if(filter.accept(fll,s)) lst.add(s);
		return lst.toArray(EMPTY_STRING_ARRAY);
	}

	/** Returns an IO resource representing a directory entry, if any. */
	public IOResource getEntry(String filter) {return null;}

	/** Convenience method: Set the direction and open the I/O resource.
	 * Returns true if valid. */
	public final boolean open(int direction) {
		setDir(direction);
		return open();
	}

	/** Convenience method: Read a block of bytes/words/etc at a given
	 * offset or position and refill an array. Returns either the number
	 * of items partially read or -1 indicating an EOF (i.e. no data read). */
	public final int read(byte[] buf, int off, int len, long offset) {
		// The result of seek is ignored. In this base class seek only succeeds at the current
		// offset, so the read still takes place at the current position.
		seek(offset);
		return read(buf,off,len);
	}
	
	/** Read a block of bytes at the current position.
	 * @param addr the straight byte address within a buffer
	 * @param off the offset from the start of the buffer in items (i.e. bytes)
	 * @param len the number of items (i.e. bytes) to read
	 * @return The number of bytes actually read.
	 */
	public int read(long addr, int off, int len) {
		// len is taken as a byte count, and a temporary array of that size is allocated for each
		// call.
		byte[] data=new byte[len];
		int rc=read(data,0,len);
		// All len bytes are copied to native memory even when rc is smaller or -1.
		Native.ja2p(data,0,addr,off,len);
		return rc;
	}

	/** Convenience method: Write a block of bytes/words/etc at a given
	 * offset or position from an array. Returns number of items written. */
	public final int write(byte[] buf, int off, int len, long offset) {
		seek(offset);
		return write(buf,off,len);
	}
	
	/** Write a block of bytes at the current position.
	 * @param addr the straight byte address within a buffer
	 * @param off the offset from the start of the buffer in items (i.e. bytes)
	 * @param len the number of items (i.e. bytes) to write
	 * @return The result of writing. 
	 */
	public int write(long addr, int off, int len) {
		byte[] data=new byte[len];
		Native.p2ja(addr,off,data,0,len);
		return write(data,0,len);
	}

	/** Read a byte, returns -1 on end of the I/O stream. */
	private int read() {
		byte[] buf=new byte[1];
		// The byte is masked to 0..255 so that the value -1 stays reserved for end of stream, as
		// the InputStream contract requires.
		return read(buf,0,buf.length)<0 ? -1 : (buf[0]&0xFF);
	}
	
	/** Write a byte (or int). */
	private void write(int i) {
		byte[] buf=new byte[1];
		buf[0]=(byte)i;
		write(buf,0,buf.length);
	}
	
	/** Returns an input stream reading from this resource. */
	public InputStream getInputStream() {
		InputStream s = new InputStream() {
			public int available() {
				// Clamped because avail() is a long and InputStream.available() returns an int.
				return (int)Math.min(Integer.MAX_VALUE,avail());
			}
			public int read() {return IOResource.this.read();}
			public int read(byte[] buf, int off, int len) {return IOResource.this.read(buf,off,len);}
			public void close() {IOResource.this.close();} 
		};
		return s;
	}

	/** Returns an output stream writing to this resource. */
	public OutputStream getOutputStream() {
		OutputStream s = new OutputStream() {
			public void write(int i) throws IOException {write(new byte[]{(byte)i},0,1);}
			public void write(byte[] buf, int off, int len) throws IOException {
				if (IOResource.this.write(buf,off,len)<0) throw new IOException("Write failed on "+getURL());
			}
			public void close() {IOResource.this.close();} 
		};
		return s;
	}

	// Checks for a registered resource handler using the shared Midas context.
	private static boolean isUserResource(String str) {
		if(Shell.getCurrent()==null) {
			return false;
		}
		Midas M=Shell.getSharedMidasContext();
		if(M==null) return false;
	    return isUserResource(M,str);
	}

	// A user resource has a prefix of more than two characters before ':'
	// with a "RESOURCE.<prefix>" handler in the registry.
	private static boolean isUserResource(Midas M,String str) {
		// Requires at least three characters before ':', so single-letter drive prefixes such as
		// "C:" are never treated as user resources.
		if(str.indexOf(':')<=2) return false;
		str=str.substring(0,str.indexOf(':')).toUpperCase();
		str=M.getRegistry().getHandlerName("RESOURCE."+str);
		return str!=null;
	}

	// Returns the registered handler for a user resource, or null.
	private static IOResource getUserResource(Midas M,String str) {
		if(isUserResource(M,str)==false) return null;
		str=str.substring(0,str.indexOf(':')).toUpperCase();
		return (IOResource)M.getRegistry().getHandler("RESOURCE."+str);
	}

	// A URL starts with a letter and has a ':' after its second character.
	static boolean isURLResource(String str) {
		if(str==null) return false;
		else if(str.indexOf(':')>1) return Character.isLetter(str.charAt(0));
		else return false;
	}

	/** Get the FS-STAT table. */
	public Table getStatFS() {return null;}

	// Closes quietly; returns false if closing failed.
	protected boolean closeIO(Closeable c) {
		boolean fType=false;
		try {
			// A null argument counts as a successful close.
			if (c!=null) c.close();
			fType=true;
		}
		catch (Exception e) {
			fType=false;
		}
		return  fType;
	}

	/** Reads up to len bytes from a stream, waiting for them; returns the count read, or -1 at the
	 * end of the stream (or on an error) with nothing read. */
	protected static int readFully(InputStream in, byte[] buf, int off, int len) {
		int cnt=0, i=0;
		while (cnt<len) {
			try {
				i=in.read(buf,off+cnt,len-cnt);
			} catch (IOException e) {
				i=-1;
			}
			if (i<=0) break;
			cnt+=i;
		}
		return (i<0 && cnt==0) ? -1 : cnt;
	}
}
