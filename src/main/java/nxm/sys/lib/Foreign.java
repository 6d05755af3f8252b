package nxm.sys.lib;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import nxm.sys.inc.InternalUseOnly;

/**
 * A Foreign command is the means to implement the OS command.
 */
public class Foreign extends Command {
  
  private static boolean debug;
  protected boolean canRunExternal;
  
  public Foreign () {
    this(true);
  }
  
  public Foreign (boolean canRunExternal) {
    this.canRunExternal = canRunExternal;
  }
  
  /**
   * Run an OS command. First, an external batch file is tried for
   * shell-like properties. If that is not possible, the command is run internally.
   */
  public void run() {
    runEnter();
    boolean ext = canRunExternal;
    String cmdline = args.getRaw();
    // A leading '$' forces internal running; a second '$' keeps external running allowed. The
    // prefix is removed before running.
    if (cmdline.charAt(0) == '$') {
      cmdline = cmdline.substring(1);
      if (cmdline.charAt(0) == '$')
        cmdline = cmdline.substring(1);
      else
        ext = false;
    }
    String msf = M.results.getString("ENV.MSF");
    if (M.verify != 0) verify();
    try {
      // External running works only outside a macro and only when ENV.MSF is set, since the
      // command goes into an MSF batch file.
      if ( ext && M.macro == null && msf != null) {
        runExternal(M, cmdline);
      }
      else {
        // The command is registered under its id only while it runs internally, so it can be found
        // asynchronously during that time.
        if (id.length() > 0) M.registry.put(id, this); // add async slot 
        runInternal(M, cmdline);
        if (id.length() > 0) M.registry.remove(id);  
      }
    }
    catch (Exception e) {
      processException(e);
    }
    runExit();
  }
  
  /**
   * Run command internal.
   * @param midas The Midas interpreter owning this command.
   * @param command The system command to execute.
   */
  public static void runInternal (Midas midas, String command) {
    runInternal(midas, command, false);
  }
  
  /**
   * Run command internal. Results go to the Midas terminal.
   * @param midas The Midas interpreter owning this command.
   * @param command The system command to execute.
   * @param wait  If a background command ('&amp;') should still wait for results. 
   * @return the exit value of the command.
   */
  public static int runInternal (Midas midas, String command, boolean wait) {
    return runInternal(midas, command, wait, null, null);
  }
  
  /**
   * Run command internal. Output goes to the result named rslt and errors
   * to the result named errs; a null name sends them to the Midas terminal.
   * @param midas The Midas interpreter owning this command.
   * @param command The system command to execute.
   * @param wait  If a background command ('&amp;') should still wait for results. 
   * @param rslt  Name of the result for the output.
   * @param errs  Name of the result for the errors.
   * @return the exit value of the command.
   */
  public static int runInternal (Midas midas, String command, boolean wait, String rslt, String errs) {
    StringBuilder buf = (rslt != null) ? new StringBuilder(512) : null;
    StringBuilder err = (errs != null) ? new StringBuilder(256) : null;
    int stat = _runInternal(midas, command, wait, buf, err);
    if (buf != null) midas.results.put(rslt, buf.toString());
    if (err != null) midas.results.put(errs, err.toString());
    return stat;
  }
  
  /**
   * A low level access to OS data. 
   * Run command internal. Results go to supplied buffers.
   * Always waits for command completion.
   * @param command The system command to execute.
   * @param buf  Where results are written.
   * @param err  Where errors are written.
   * @return the exit value of the command.
   */
  @InternalUseOnly
  public static int runInternal (String command, Appendable buf, Appendable err) {
    return _runInternal(null, command, true, buf, err);
  }
  
  /**
   * Run command internal. Results written to buf and err, or to the Midas terminal if null.
   * @param midas The Midas interpreter owning this command.
   * @param command The system command to execute.
   * @param wait If a background command ('&amp;') should still wait for results.
   * @param buf  Where results are written.
   * @param err  Where errors are written.
   * @return the exit value of the command.
   */
  @InternalUseOnly
  private static int _runInternal (Midas midas, String command, boolean wait,
    Appendable buf, Appendable err) {

    int scnt = -1;
    int sret = 0;
    // In a Netscape browser the poll loop is limited to 20 idle sleeps, about 2 seconds; elsewhere
    // scnt starts at -1 and never reaches 0.
    boolean netscape = (midas != null) && midas.browserIF.isNetscape();
    if (netscape) scnt = 20;
    if (!Shell.getPriv(1)) throw new MidasException("No privilege to run OS command: '" + command + "'");
    
    // A trailing '&' runs the command in the background; the '&' is removed before the command is
    // split into arguments.
    boolean bckgrnd = command.endsWith("&");
    if (bckgrnd) command = command.substring(0, command.length()-1);
    
    try {
      
      // Split the command into the arguments for exec.
      boolean firstRunning = false;
      Runtime rt = Runtime.getRuntime();
      Parser args = new Parser(command, ' ');
      // Splits on spaces, so arguments that contain spaces are not kept whole; no shell is
      // involved.
      args.clean(false);
      Process proc = rt.exec(args.getArray(0));
      if (debug && midas != null) {
        String [] argv = args.getArray(0);
        if (argv.length > 0){
          midas.type("Foreign.runInternal: command = '" + argv[0] + "'");
          for (int i=1 ; i<argv.length; i++) 
            midas.type("                     arg " + i + " = '" + argv[i] + "'");
        }
        else
          midas.type("Foreign.runInternal: no command specified");
      }
      // A background command without wait returns 0 right away and never reads the process output.
      if (bckgrnd && !wait) return 0;
      
      OutputStream stdin = proc.getOutputStream();
      InputStream  stdout = proc.getInputStream();
      InputStream  stderr = proc.getErrorStream();
      
      // 1 = data was just read, 0 = idle, -1 = process done and drained
      int mcnt = 0;
      // Polls both streams without blocking, so a full stderr pipe cannot stall the process while
      // stdout is read.
      while (mcnt >= 0 && scnt != 0) {

        int avail;
        if ((avail = stdout.available()) > 0) {
          byte [] data = new byte[avail];
          int actual = stdout.read(data);
          if (actual > 0) {
            if (buf != null) {
              buf.append(new String(data, 0, actual));
            }
            else if (midas != null) {
              midas.type(new String(data, 0, actual));
            }
          }
          mcnt = 1;
        }
        
        if ((avail = stderr.available()) > 0) {
          byte [] data = new byte[avail];
          int actual = stderr.read(data);
          if (actual > 0) {
            if (debug && !firstRunning && midas != null) {
              firstRunning = true;
              midas.warning("Got stderr running: " + command);
            }
            if (err != null) {
              err.append(new String(data,0,actual));
            }
            else if (midas != null) {
              midas.type(new String(data, 0, actual));
            }
          }
          mcnt = 1;
        }

        try {
          // exitValue throws until the process ends; after it ends, the loop stops only once both
          // streams are drained.
          sret = proc.exitValue();
          if (stdout.available() <= 0 && stderr.available() <= 0) {
            mcnt = -1;
            continue;
          }
          mcnt = 0;
        }
        catch (IllegalThreadStateException e) {
          // Sleeps only after a pass with no data, so output is read again at once while it keeps
          // arriving.
          if (mcnt == 0) {
            Time.sleep(0.1);
            scnt--;
            continue;
          }
          mcnt = 0;
        }
      }

      stdin.close();
      stdout.close();
      stderr.close();
    }
    catch (Exception e) {
      throw new MidasException("Running OS cmd: " + command, e);
    }
    return sret;
  }
  
  public static void runExternal (Midas midas, String command) { 
    String msf = midas.results.getString("ENV.MSF");
    if (msf == null) throw new MidasException("No ENV.MSF for external OS cmd: '" + command + "'");
    String batfile = msf + ".bat";
    try {
      // Appends to the MSF batch file; status -3 signals that the command was queued for the shell
      // to run rather than run here.
      FileOutputStream fos = new FileOutputStream(batfile, true);  // true means append
      PrintWriter pw = new PrintWriter(fos);
      if ("DOS".equals(Shell.ostype))
        pw.println(command);
      else if ("VMS".equals(Shell.ostype)) 
        pw.println("$" + command);
      else
        pw.println(command);
      pw.close();
      midas.status = -3;
    }
    catch (Exception e) {
      throw new MidasException("Error writing OS file to " + batfile, e );
    }
  }
  
  public String toString () {
    return "O: " + args.cmdline;
  }
  
  /** Get the debug flag.
   * @return whether debug output is enabled.
   */
  public static boolean getDebug() { return debug; }
  
  /**
   * Set the debug flag.
   */
  public static void setDebug (boolean debug) {
    Foreign.debug = debug;
  }
  
}
