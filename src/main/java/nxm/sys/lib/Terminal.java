package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import nxm.sys.inc.InternalUseOnly;

/**
 * This class is a common interface to character IO devices. Paged output
 * and tab completion are performed via this class. This version reads from
 * and writes to plain input and output streams, by default the system
 * console.
 *
 */
public class Terminal implements Appendable {

  public static final int INPUT_NO_ESC     = 0x0002;
  public static final int INPUT_TAB_COMPLETE = 0x0001;
  public static final int INPUT_NORMAL     = 0x0000;

  public static final int INPUT_CHAR = -1;
  public static final int INPUT_CHAR_CLEAR = -2;
  public static final int INPUT_RETURN = -3;

  public Midas M;
  protected int morestat = -1;
  private String morestr, morespaces;
  public TextFile archiver = null;
  public Command messager = null;
  public Terminal leach = null;       // when set, output and input are passed to this terminal
  public boolean echo = true;

  protected static final int DEFAULT_ROW_COUNT = 32;
  protected static final int DEFAULT_COL_COUNT = 80;

  public static final int INIT  = 1;
  public static final int FLUSH = 2;
  public static final int EXIT  = 9;

  private int rows = DEFAULT_ROW_COUNT;
  private int columns = DEFAULT_COL_COUNT;

  private Formatter formatter;
  private InputStream in;
  private OutputStream out;
  private Shell shell = null;

  public Terminal() {
    this(null, System.in, System.out, DEFAULT_ROW_COUNT, DEFAULT_COL_COUNT);
  }

  public Terminal(Midas m) {
    this(m, System.in, System.out, DEFAULT_ROW_COUNT, DEFAULT_COL_COUNT);
  }

  public Terminal(InputStream in, OutputStream out) {
    this(null, in, out, DEFAULT_ROW_COUNT, DEFAULT_COL_COUNT);
  }

  protected Terminal(Midas m, int rows, int cols) {
    this(m, System.in, System.out, rows, cols);
  }

  public Terminal(Midas m, InputStream in, OutputStream out, int rows, int cols) {
    M = m;
    this.in = in;
    this.out = out;
    this.rows = rows;
    this.columns = cols;
  }

  public String read() {
    return getInput("", "", INPUT_CHAR);
  }

  public String readln() {
    return getInput("", "", INPUT_NORMAL);
  }

  /**
   * Messager and archiver receive the text even when echo is off. When echo is on, output goes to
   * leach instead of this terminal's own stream.
   */
  public synchronized void write(CharSequence s) {
    String ss = (s==null ? null : s.toString());
    if(messager != null)
      messager.processMessage("TEXT", 0, ss);
    if(archiver != null)
      archiver.write(ss);
    if(echo) {
      if(leach != null)
        leach.write(ss);
      else
        print(ss);
    }
  }

  public void writeln(CharSequence message) {
    write(message + "\n");
  }

  public void println(CharSequence s) {
    print(s + "\n");
  }

  public synchronized void print(String s) {
    try {
      // Uses the platform default charset and flushes on every call. IO errors are ignored.
      out.write(s.getBytes());
      out.flush();
    } catch (IOException ie) {
    }
  }

  /**
   * Returns a string input from the terminal.
   */
  public String getInput(String prompt, String preload) {
    return getInput(prompt, preload, 0);
  }
  /**
   * Prints the prompt and reads one line from the input stream, skipping
   * carriage returns. The line is limited to 1024 characters. Returns null
   * at the end of input when no character was read.
   */
  public String getInput(String prompt, String preload, int flags) {
    // Input is delegated as well, so a leached terminal never reads its own stream.
    if(leach != null)
      return leach.getInput(prompt, preload, flags);

    int c = 0;
    int n = 0;
    int nMax = 1024;
    char[] b = new char[nMax];

    print(prompt);

    // Carriage returns are dropped and a newline ends the line without being stored. A character
    // read once 1024 are stored ends input and is discarded. The end of input (or a read
    // error) ends the line too.
    do { try { c = in.read(); } catch (IOException ie) { c = -1; }
      if(c == -1) return (n > 0 ? new String(b, 0, n) : null);
      if(c != '\r') {
        if(c == '\n' || n >= nMax) break;
        b[n++] = (char)c;
      }
    } while(true);
    return new String(b, 0, n);
  }

  public final String getInputTabComplete(String prompt, String preload) {
    final boolean TAB_COMPLETE = true;
    final boolean TAB_LISTING = true;
    String tmp = null;

    if(!TAB_COMPLETE)
      tmp = getInput(prompt, preload, INPUT_NORMAL);
    else {
      tmp = getInput(prompt, preload, INPUT_TAB_COMPLETE);
      // A trailing tab asks for completion. matches[0] becomes the new preload and the other
      // entries are listed. With no matches, the same text is offered again.
      while(tmp != null && tmp.endsWith("\t")) {
        tmp = tmp.substring(0, tmp.length() - 1);
        String[] matches = tabComplete(tmp);
        if(matches == null)
          tmp = getInput(prompt, tmp, INPUT_TAB_COMPLETE);
        else {
          if(TAB_LISTING) {
            for(int i = 1; i < matches.length; i++)
              print("    " + matches[i] + "\n");
          } else
            Shell.beep();
          tmp = getInput(prompt, matches[0], INPUT_TAB_COMPLETE);
        }
      }
    }
    return tmp;
  }

  public int getInterrupt() {
    return 0;
  }

  public void setInterrupt(int i) {
  }

  public int getRows() {
    int rows = this.rows;

    // Falls back from the set value to the device count, then to 32. The device count is -1 unless
    // a subclass overrides it.
    if(rows <= 0)
      rows = getRowCount();
    if(rows <= 0)
      rows = DEFAULT_ROW_COUNT;
    return rows;
  }

  public int getColumns() {
    int cols = columns;

    if(cols <= 0)
      cols = getColCount();
    if(cols <= 0)
      cols = DEFAULT_COL_COUNT;
    return cols;
  }

  protected int getRowCount() {
    return -1;
  }

  protected int getColCount() {
    return -1;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  /**
   * INIT leaves one row free for the prompt. FLUSH prints any pending column row, and EXIT also
   * turns paging off. The result tells whether paging is still on.
   */
  public boolean more(int mode) {
    if(mode == INIT) {
      morestat = getRows() - 1;
      morestr = "";
      morespaces = "                              ";
    } else if(mode == FLUSH) {
      if(morestr.length() > 0)
        more(morestr);
      morestr = "";
    } else if(mode == EXIT) {
      if(morestr.length() > 0)
        more(morestr);
      morestat = -1;
    }
    return morestat >= 0;
  }

  public boolean more() {
    return morestat >= 0;
  }

  public void more(String message) {
    // Prompts only when the line count reaches zero. A reply starting with q or Q ends paging, and
    // other replies refill the count.
    if(morestat >= 0 && morestat == 0) {

      String input = getInput("Press RETURN=NextLine, SPACE=NextPage, or Q=Quit: ", "", INPUT_CHAR_CLEAR);
      if(input == null)
        morestat = Integer.MAX_VALUE;
      else if(input.startsWith("q"))
        morestat = -1;
      else if(input.startsWith("Q"))
        morestat = -1;
      else if(input.equals("\n"))
        morestat = 1;
      else
        morestat = getRows() - 1;
    }
    if(morestat > 0) {
      morestat--;
      writeln(message);
    }
  }


  public void more(String s, int width) {
    int scols = getColumns();
    // The pending row is printed once the next field would pass the screen width, after trailing
    // padding is trimmed. more(INIT) must come first, since morestr is otherwise unset.
    if(morestr.length() + Math.max(width, s.length()) > scols) {
      if(morestr.endsWith(" ")) {
        int len = morestr.length();
        while(len>0 && morestr.charAt(len-1)==' ')
          len--;
        morestr = morestr.substring(0, len);
      }
      more(morestr);
      morestr = "";
    }
    // Padding reaches the next multiple of width. With width 10, "abc" gets 7 spaces, and a
    // 12-character string gets 8 spaces to fill 20. morespaces holds 30 spaces, so d above 30
    // throws.
    int d = width - s.length();
    while(d <= 0)
      d += width;
    morestr += s + morespaces.substring(0, d);
  }


  public void moreString(String s) { // allows for the string to be multiline.
    String[] sa = StringUtil.cleanSplit(s, "\n");
    moreString(sa);
  }

  public final void moreString(String[] sa) {
    moreString(sa, 0, sa.length-1);
  }

  public final void moreString(String[] sa, int low, int high) {
    if(sa == null)
      return;
    low = Math.max(low, 0);
    high = Math.min(high, sa.length - 1);
    more(INIT);
    // more() is checked before each line so that a quit stops output early.
    for(int i = low; more() && i <= high; i++)
      more(sa[i]);
    more(EXIT);
  }

  public boolean isExtCmdSupported() {
    return true;
  }

  public synchronized Terminal format(String format, Object... args) {
    if(formatter == null)
      formatter = new Formatter(this);
    formatter.format(format, args);
    return this;
  }

  public Terminal printf(String format, Object... args) {
    return format(format, args);
  }

  /**
   * Appends the specified character sequence to this Appendable.
   *
   * Depending on which class implements the character sequence csq,
   * the entire sequence may not be appended. For instance, if csq is a
   * CharBuffer then the subsequence to append is defined by the buffer's
   * position and limit
   *
   * Parameters: csq - The character sequence to append. If csq is null,
   * then the four characters "null" are appended to this Appendable.
   */
  public Appendable append(CharSequence csq) throws IOException {
    write(csq == null ? "null" : csq);
    return this;
  }

  /**
   * Appends a subsequence of the specified character sequence to this
   * Appendable.
   *
   * Depending on which class implements the character sequence csq, the
   * entire character sequence may not be appended. For instance, if csq is
   * a CharBuffer then the subsequence to append is defined by the buffer's
   * position and limit.
   *
   * Parameters: csq - The character sequence from which a subsequence will
   * be appended. If csq is null, then characters will be appended as if csq
   * contained the four characters "null" . start - The index of the
   * first character in the subsequence end - The index of the character
   * following the last character in the subsequence.
   */
  public Appendable append(CharSequence csq, int start, int end) throws IOException {
    CharSequence cs = (csq == null ? "null" : csq);
    write(cs.subSequence(start, end).toString());
    return this;
  }

  /**
   * Appends the specified character to this Appendable.
   *
   * Parameters: c - The character to append
   */
  public Appendable append(char c) throws IOException {
    write(String.valueOf(c));
    return this;
  }

  public InputStream getInputStream() {
    return in;
  }

  public InputStream setInputStream(InputStream in) {
    InputStream old = this.in;
    this.in = in;
    return old;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  public OutputStream setOutputStream(OutputStream out) {
    OutputStream old = this.out;
    this.out = out;
    return old;
  }

  public Shell getShell() {
    return shell;
  }

  @InternalUseOnly
  public void setShell(Shell shell) {
    this.shell = shell;
  }

  private static final String[] CWD_ONLY = {"CWD"};

  /**
   * The following method uses the last token in line as input and creates
   * matches with 1 or more strings returned in the string array reply.
   *
   * @param line The line to be tab completed.
   * @return An array of matching words, if any; otherwise, null
   */
  private String[] tabComplete(String line) {
    List<String> list = null;
    String[] reply = null;
    String token = null;
    boolean ignoreCase = true;
    Parser p = new Parser(line.trim());
    int tokens = p.elements();

    // A trailing space means a new word has started, so there is nothing to complete.
    if(tokens < 1 || line.endsWith(" "))
      return null;

    // Parser elements are numbered from 1 here, so this is the last token and get(1) is the head.
    token = p.get(tokens);
    if(tokens == 1) {
      if(token.startsWith("%"))
        list = findMatches(Dictionary.findPercentMacros(M), token.toUpperCase(), null);
      else {
        list = M.dictionary.findMatches(M, token.toUpperCase());
        if(list.size() == 1) {
          String cmdName = list.get(0);
          // A unique command match is replaced by the name from findName unless the token holds
          // ';'.
          if(token.indexOf(';') < 0)
            cmdName = M.dictionary.findName(cmdName);
          list.set(0, cmdName + " ");
        }
      }
    } else if(token.length() == 0 || token.lastIndexOf("^") > 0) {
      // nothing to complete
    } else if(token.startsWith("^")) {
      list = findMatches(M.results, token, "");
    } else {
       String head = p.get(1).toUpperCase();
      if(head.indexOf('/') > 1)
        head = head.substring(0, head.lastIndexOf('/'));
      // When the head is not a % macro and findMatch is negative, the file search is limited to
      // CWD_ONLY.
      boolean cmdNotAbbrev = (head.charAt(0) != '%' && M.dictionary.findMatch(head) < 0);
      // A colon at index 1 is not counted. "c:x" gives false and "aux:f" gives true.
      boolean dotFile = token.indexOf(":") > 2;
      boolean isLetter = Character.isLetter(token.charAt(0));
      boolean hasBrace = token.indexOf('{') >= 0 || token.indexOf('(') >= 0;
      boolean hasNXM = token.startsWith("nxm.");
      list = new ArrayList<String>();
      ignoreCase = false;
      if(isLetter && !dotFile && !cmdNotAbbrev && !hasBrace)
        list.addAll(findMatches(M.results, token, ""));
      if(list.size() == 0 && (!hasBrace && (!hasNXM || cmdNotAbbrev))) {
        String t = token;
        String u = null;
        // The token is split at the first '.' into name and type. If nothing matches, the whole
        // token is retried as a name.
        if(t.indexOf('.') > 0) {
          u = t.substring(t.indexOf('.')+1);
          t = t.substring(0, t.indexOf('.'));
        }
        list.addAll(findFiles(t, u, cmdNotAbbrev));
        if(list.size() == 0 && u != null) {
          List<String> temp = findFiles(token, null, cmdNotAbbrev);
          list.addAll(temp);
        }
      }
    }
    if(list != null && list.size() > 0 && token != null) {
      // reply[0] is the line up to the last occurrence of the token plus the completion. With
      // several matches it takes their common prefix, and entries 1..n list each match.
      int i = line.lastIndexOf(token);
      String left = (i >= 0 ? line.substring(0, i) : null);
      if(list.size() == 1) {
        reply = new String[1];
        reply[0] = left + list.get(0);
      } else if(left != null) {
        reply = new String[list.size() + 1];
        int c = findCommonCharCount(list, token.length(), ignoreCase);
        reply[0] = left + list.get(0).substring(0, c);
        for(i = 1; i < reply.length; i++)
          reply[i] = list.get(i-1);
      }
    }
    return reply;
  }

  private int findCommonCharCount(List<String> list, int minLength, boolean ignoreCase) {
    String c = list.get(0);
    // The result is never below minLength. For "abcx " and "abdy " with minLength 2, the result is
    // 2.
    for(int i = 1; i < list.size() && c.length() > minLength; i++) {
      String t = list.get(i);
      if(c.length() > t.length())
        c = c.substring(0, t.length());
      else
        t = t.substring(0, c.length());
      while(c.length() > minLength && !equals(c, t, ignoreCase)) {
        t = t.substring(0, c.length() - 1);
        c = c.substring(0, c.length() - 1);
      }
    }
    return c.length();
  }

  private boolean equals(String t, String c, boolean ignoreCase) {
    return (ignoreCase ? t.equalsIgnoreCase(c) : t.equals(c));
  }


  private List<String> findMatches(String[] arr, String match, String prefix) {
    ArrayList<String> matches = new ArrayList<String>();
    match = match.toUpperCase();

    for(String s : arr) {
      if(s.startsWith(match)) {
        if(prefix == null)
          matches.add(s + " ");
        else
          matches.add(prefix + s + " ");
      }
    }

    return matches;
  }

  private List<String> findMatches(Table find, String match, String prefix) {
    boolean takePrefix = match.startsWith("^");
    match = (takePrefix ? match.substring(1) : match);
    match = match.toUpperCase();
    List<String> matches = null;

    // A dotted name descends into the subtable named before the dot. The "^" is carried onto each
    // result.
    if(match.indexOf('.') > 0) {
      String left = match.substring(0, match.indexOf('.'));
      String right = match.substring(match.indexOf('.') + 1);
      Table t = find.getTable(left);

      if(t != null) {
        if(takePrefix)
          prefix = "^" + prefix;
        matches = findMatches(t, right, prefix + left + ".");
      } else
        matches = new ArrayList<String>();
    } else {
      // Okay just do normal key matches now
      String[] k = find.getKeys();
      matches = new ArrayList<String>();

      for(int i = 0; i < k.length; i++) {
        if(k[i].startsWith(match)) {
          String pre = prefix + k[i];

          if(takePrefix)
            pre = "^" + pre;
          // Append nothing if the found object is a table

          if(!(find.get(k[i]) instanceof Table))
            pre += " ";
          matches.add(pre);
        }
      }
    }
    return matches;
  }

  // Lists the files starting with the given name and, when an extension is
  // given, whose type starts with that extension.

  private List<String> findFiles(String f, String ext, boolean cwdOnly) {
    List<String> matches = null;
    String type = null;

    if(ext == null) {
      f += "*";
      type = "*";
    } else
      type = ext + "*";

    matches = new ArrayList<String>();
    boolean filespecStartsWithPath = f.startsWith(File.separator);

    // A drive letter such as "C:" also marks the name as a path.
    if(f.length() > 2 && Character.isLetter(f.charAt(0)) && f.charAt(1) == ':')
      filespecStartsWithPath = true;

    if(filespecStartsWithPath) {
      int div = f.lastIndexOf(File.separatorChar);
      addFilesToList(matches, f.substring(0, div+1), f.substring(div+1), type, null, true);
    } else {
      for(String a : (cwdOnly ? CWD_ONLY : M.io.getReadAux())) {
        if(Shell.getCurrent().isExcludedAux(a))
          continue;

        // The first folder to add files gives untagged names. Folders after any match tag theirs
        // with {AUX=name}.
        String tag = (matches.size() == 0 ? null : "{AUX=" + a + "}");

        addFilesToList(matches, M.io.getAuxPath(a), f, type, tag, false);
      }
    }

    return matches;
  }

  private void addFilesToList(List<String> matches, String dir, String glob,
    String type, String tag, boolean absolute) {
    String file[] = M.io.listFiles(dir, glob, type);
    if(file != null) {
      for (int i = 0; i < file.length; i++) {
        String s;
        s = file[i];
        if(absolute) {
          s = dir + s;
          // Directories get no trailing space so completion can continue into them.
          s += (CoreIO.isDirectoryName(s) ? "" : " ");
        } else
          s += (tag != null ? tag : "") + " ";
        matches.add(s);
      }
    }
    // A wildcard type also lists directories. The recursion stops because the type then becomes
    // "dir".
    if(absolute && type.equals("*")) {
      addFilesToList(matches, dir, glob, "dir", tag, absolute);
    }
  }
}
