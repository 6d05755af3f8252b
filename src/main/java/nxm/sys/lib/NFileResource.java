/*
 * A file resource backed by an integer descriptor from Native. open obtains the descriptor, and
 * the seek, read, write and close calls pass it on. Each read loops until the request is filled or
 * a native call returns zero or a negative value. The field offset tracks the position by adding
 * the bytes moved.
 */
package nxm.sys.lib;

public class NFileResource extends FileResource
{
private int fd;

@Override
public boolean open()
{
isOpen = false;
fd = Native.fopen(file.toString(), dir);
// Zero from fopen is treated as failure.
isOpen = fd != 0;
if(isOpen && getStateQualifier("DELETEONEXIT")) file.deleteOnExit();
return isOpen;
}

@Override
public boolean close()
{
if(!isOpen) return false;
Native.fclose(fd);
isOpen = false;
return true;
}

@Override
public boolean seek(long o)
{
// Seeking to the current offset skips the native call.
if(o == offset) return true;
long r = Native.fseek(fd, o);
// If fseek lands anywhere other than o, offset is left unchanged and false is returned.
if(r != o) return false;
offset = o;
return true;
}

@Override
public int read(byte[] b, int off, int len)
{
int result = 0;
int copied = 0;
int boff = off;
int lenb = len;
while(lenb > 0)
  {
  result = Native.freadb(fd, b, boff, lenb);
  if(result <= 0) break;
  lenb -= result;
  boff += result;
  }
copied = boff - off;
// Example: a 100-byte request getting 60 then 0 returns 60. Zero before any byte returns -1, and a
// negative result before any byte returns -3.
if(result == 0 && copied == 0) return -1;
if(result < 0 && copied == 0) return -3;
offset += copied;
return copied;
}
  
@Override
public int write(byte[] b, int off, int len)
{
int result = Native.fwriteb(fd, b, off, len);
// Offset moves only on a positive result, so a failed write leaves the position unchanged.
if(result > 0) offset += result;
return result;
}

@Override
public int read(long offset, int off, int len)
{
int result = 0;
int copied = 0;
int boff = off;
int lenb = len;
while(lenb > 0)
  {
  result = Native.fread(fd, offset, boff, lenb);
  if(result <= 0) break;
  lenb -= result;
  boff += result;
  }
copied = boff - off;
if(result == 0 && copied == 0) return -1;
if(result < 0 && copied == 0) return -3;
this.offset += copied;
return copied;
}

@Override
public int write(long offset, int off, int len)
{
int result = Native.fwrite(fd, offset, off, len);
if(result > 0) this.offset += result;
return result;
}


@Override
public String toString()
{
return "NativeFileResource : " + getURL();
}

}
