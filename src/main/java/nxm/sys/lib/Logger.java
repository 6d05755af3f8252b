package nxm.sys.lib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Message log of a Midas context. While a context has a logger, its messages go to the log file
 * instead of the terminal (see REPORT ON). Each line reads "TYPE: message [id]".
 * <p>
 * With auto save on (the default), an existing log file is saved off (see {@link #saveOff()})
 * before a new log is started in it, so old logs are kept.
 */
public class Logger {

  private static boolean autoSave = true;

  private final Midas M;
  private TextFile file;
  private String path;

  /** A logger for a context. */
  public Logger(Midas M) {
    this.M = M;
  }

  /** Turns saving off of existing log files on or off. */
  public static void setAutoSave(boolean on) {
    autoSave = on;
  }

  /**
   * Opens the log file for output (an existing file is saved off first when auto save is on).
   * @throws MidasException if the file can not be opened
   */
  public synchronized void open(FileName fn) {
    // A log that is still open is closed before another is started, so only one file is written at
    // a time.
    close();
    TextFile tf = new TextFile(M, fn);
    if (autoSave && tf.exists()) {
      // saveOff renames the file named by path, so path must point at this file first. Otherwise
      // the previous log would be renamed instead.
      path = tf.getURL();
      saveOff();
      tf = new TextFile(M, fn);
    }
    // TRUNCATE starts each log empty. With auto save off, an existing log is overwritten.
    if (!tf.open(BaseFile.OUTPUT | BaseFile.TRUNCATE)) throw new MidasException("Unable to open log file " + fn);
    file = tf;
    path = tf.getURL();
  }

  /**
   * Writes a message to the log.
   * @param type the message type, e.g. "INFO", "WARN"
   * @param msg the message
   * @param ids the ID of the sender, or null
   */
  public synchronized void processMessage(String type, CharSequence msg, String ids) {
    String line = type + ": " + msg + (ids != null ? " [" + ids + "]" : "");
    // With no log file open, messages go to the terminal.
    if (file == null) {
      M.terminal.writeln(line);
      return;
    }
    file.writeln(line);
  }

  /** Writes out what is buffered. */
  public synchronized void flush() {
    if (file != null) file.flush();
  }

  /** Closes the log file. */
  public synchronized void close() {
    if (file != null) {
      file.close();
      file = null;
    }
  }

  /**
   * Saves off the last log file (it must be closed): it is renamed to ROOT_yyyymmdd_hhmmss.EXT
   * in its directory.
   * @return true if renamed
   */
  public synchronized boolean saveOff() {
    // Only local files are renamed; a URL or an unset path gives false.
    if (path == null || !FileUtil.isLocalFileName(path)) return false;
    File f = new File(FileUtil.toLocalFileName(path));
    if (!f.isFile()) return false;
    String n = f.getName();
    int d = n.lastIndexOf('.');
    // The stamp is the file's last change, not the current time. E.g. run.log becomes
    // run_yyyyMMdd_HHmmss.log.
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(f.lastModified()));
    // With d > 0, a name such as ".log" has no extension, so the stamp is appended at its end.
    String saved = (d > 0) ? n.substring(0, d) + "_" + stamp + n.substring(d) : n + "_" + stamp;
    boolean ok = CoreIO.rename(f.getPath(), saved);
    if (!ok) M.warning("Unable to save off log file " + f + " as " + saved);
    return ok;
  }
}
