package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OS {
  
  public static Table getStatFS(String path){
    if (path==null) return null;
    // Paths with ':' after the first character, such as a URL scheme or drive letter, are not
    // looked up and give null.
    if(path.startsWith("file:")) path = path.substring(5);
    
    if(path.indexOf(':')>0){
      return null;
    }
    // [0]=block size, [1]=total blocks, [2]=available blocks, [3]=free files
    long[] stats = new long[10];
    // On failure, fixed 1024 values are used so the figures below stay defined: about 1 MB total,
    // 1 MB free, 0 files, 0 used.
    if( statfs(path, stats)<0){
      stats[2] = 1024;
      stats[1] = 1024;
      stats[0] = 1024;
      stats[3] = 0;
    }
    
    final int tmby = (int)(stats[0] * stats[1] / 1000000L);
    final int fmby = (int)(stats[0] * stats[2] / 1000000L);
    final int files = (int)stats[3];
    // Percent used from available over total, e.g. 250 of 1000 blocks free gives 75; max(1,...)
    // prevents division by zero.
    final int used = (int)(100 - 100*stats[2]/Math.max(1L, stats[1]));
    
    final StringBuilder sb = new StringBuilder();
    sb.append("{PATH=").append(path)
      .append(",FILES=").append(files)
      .append(",TMBY=").append(tmby)
      .append(",FMBY=").append(fmby)
      .append(",USED=").append(used)
      .append("}");
      
    return new Table(sb.toString());
  }
  
  /**
   * Reads the figures of the file system holding a path as statfs(2) gives them: [0] block size,
   * [1] total blocks, [2] blocks available, [3] free file nodes. With native code in use they come
   * from statfs itself; without it (NONATIVE) from the JDK's file store of the path, which has no
   * count of file nodes, so [3] is then 0.
   * @return 0, or -1 when the path can not be read
   */
  public static int statfs(String path, long[] buf){
    if (Native.canUse) return Native.statfs(path, buf);
    try {
      FileStore fs = Files.getFileStore(Paths.get(path));
      long bs = Math.max(1L, fs.getBlockSize());
      buf[0] = bs;
      buf[1] = fs.getTotalSpace()/bs;
      buf[2] = fs.getUsableSpace()/bs;
      buf[3] = 0;
      return 0;
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }

  public static int getStats(int pid, byte[] buf){
    
    return runCommand("top -n 1 -b", pid, buf);
  }
  
  public static int runCommand(String cmd, int pid, byte[] buf){
    int state = 0;
    int len = 0;
    int timeout = 20;
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      OutputStream os = p.getOutputStream();
      InputStream is = p.getInputStream();
    
      // Stops at end of output, after about 20 idle 0.1 s waits (about 2 s), or when buf is full;
      // returns only the bytes read.
      while(state>=0){   
        if (timeout==0) break;
        if (len >= buf.length) break;
        
        int available = 0;
        if ((available=is.available())>0) {
          int read = is.read(buf, len, Math.min(available, buf.length-len));
          if (read>0) len += read;
          state = 1;
        }
        
        try { 
          p.exitValue();
          // After exit, reading continues while output is still buffered.
          if (is.available()>0) state = 0;
          else state = -1;
        } catch (IllegalThreadStateException e) {
          // process still running: wait while idle, otherwise keep reading
          if (state ==0) {
            Time.sleep(0.1);
            timeout--;
          }else state = 0;
        }
      }
      os.close();
      is.close();
    } catch(Exception ex){
      Shell.printStackTrace("Error running OS cmd", ex);
    }
    return len;
  }
  
}
