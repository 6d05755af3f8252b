package nxm.sys.prim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import nxm.sys.lib.Command;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Terminal;
import nxm.sys.lib.Time;
import nxm.sys.libg.MText;
import nxm.sys.libg.MWText;

/**
 * The shell window: a text window with an input line at the bottom. Each line typed there (ended
 * with Enter) is run through the Shell, as at the text prompt, and everything written to the
 * terminal meanwhile (command output and messages) is shown in the window as well. A command run
 * from the window that asks for input (e.g. ASK) shows its prompt on the input line and reads the
 * lines typed there.
 * EXIT or QUIT (when no command has that name), or closing the window, ends it.
 * <p>
 * Switches:
 * <pre>
 *   /ATTACH       run the lines in the context of the command that started it (e.g. the macro
 *                 of a panel), not in that of the main shell
 *   /DISPLAY=FRONT  bring the window (or the pane it went into) to the front
 * </pre>
 * Without a display it runs the text prompt instead.
 */
public class shellgui extends GPrimitive implements ActionListener {

  private static final String PROMPT = "nM> ";
  /** MText flags: Fifo, Input, Color and Logger (the input line on the last row). */
  private static final int FLAGS = MText.FIFO | MText.INPUT | MText.COLOR | MText.LOGGER;

  private MWText MWT;
  /** the context the typed lines run in */
  private Midas context;
  /** lines typed but not yet run, filled on the event thread, run on this command's thread */
  private final LinkedList<String> lines = new LinkedList<String>();
  /** the output listener of the terminal before this window took it */
  private Command oldMessager;
  private Terminal terminal;
  private volatile boolean done;
  /** the prompt of the command run from the window that waits for a line, or null */
  private volatile String asking;

  /**
   * The terminal input of the commands run from the window (as the terminal's leach): the lines
   * typed, after the prompt on the input line; their output goes on to the terminal.
   */
  private final Terminal input = new Terminal() {
    @Override
    public void print (String s) {
      terminal.print(s);
    }

    @Override
    public String getInput (String p, String preload, int flags) {
      // Setting asking makes actionPerformed pass the next line as typed, even when it is empty.
      MWT.mtext.setPrompt(asking = p);
      try {
        String line = null;
        while (!done && (line = nextLine()) == null) Time.sleep(0.05);
        return line;
      }
      finally {
        asking = null;
        MWT.mtext.setPrompt(PROMPT);
      }
    }
  };

  @Override
  public int open() {
    context = M;
    // Without /ATTACH, lines run in the current shell's context when there is one, else in this
    // command's.
    if (!MA.getState("/ATTACH")) {
      Shell sh = Shell.getCurrent();
      if (sh != null && sh.M != null) context = sh.M;
    }
    // Without a display, a text shell runs in the same context, and this command ends when that
    // shell returns.
    if (Shell.isHeadless()) {
      M.warning("SHELLGUI: no display, using the text prompt");
      Shell sh = new Shell();
      sh.M = context;
      sh.process();
      return FINISH;
    }
    MWT = new MWText("Shell", 200, 24, 80, 12, FLAGS, this);
    MWT.mtext.setPrompt(PROMPT);
    MWT.mtext.setInput("");
    MWT.mtext.addActionListener(this);
    MW = MWT;
    MW.open();
    MW.addTo(this);
    String disp = MA.getU("/DISPLAY", "");
    // In a panel pane any /DISPLAY value goes to the pane; otherwise only FRONT is acted on.
    if (MW.parent instanceof panel.Pane && disp.length() > 0) ((panel.Pane)MW.parent).setDisplay(disp);
    else if (disp.equals("FRONT")) MW.display(2);
    MWT.mtext.requestFocusInWindow();

    terminal = context.terminal;
    // The old messager is kept so close can hand the terminal back.
    oldMessager = terminal.messager;
    // From here on, terminal output comes to this command as TEXT messages.
    terminal.messager = this;
    return NORMAL;
  }

  private String nextLine() {
    synchronized (lines) {
      return lines.poll();
    }
  }

  @Override
  public int process() {
    String line = nextLine();
    // A line taken after the window closed is dropped.
    if (done) return FINISH;
    if (line == null) return NOOP;
    // The first word ends at a space, comma or slash: "exit/x" gives EXIT.
    String word = line.split("[\\s,/]", 2)[0].toUpperCase();
    // EXIT or QUIT ends the window only when no command matches that word.
    if ((word.equals("EXIT") || word.equals("QUIT")) && context.dictionary.findMatch(word) < 0) return FINISH;
    Shell sh = context.terminal.getShell();
    if (sh != null) sh.getHistory().push(line);
    // While the line runs, commands that ask for input read from the window.
    terminal.leach = input;
    Shell.runCommand(context, line);
    terminal.leach = null;
    return NORMAL;
  }

  /**
   * Handles TEXT (terminal output, shown in the window), EXIT and the window's CLOSING, and
   * passes the others on.
   */
  @Override
  public int processMessage(Message msg) {
    String n = msg.name;
    if (n.equals("TEXT")) {
      if (msg.data != null) MWT.mtext.addText(msg.data.toString());
      return 0;
    }
    if (n.equals("EXIT") || (n.equals("WINDOW") && "CLOSING".equals(msg.data))) {
      done = true;
      return 0;
    }
    if (n.equals("RESIZE")) {
      MW.resize(0);
      return 0;
    }
    int s = super.processMessage(msg);
    // Messages the superclass leaves unhandled (negative) go to the window.
    return (s < 0) ? MW.processMessage(msg) : s;
  }

  /**
   * Takes a line from the input when Enter is pressed; it runs on this command's thread, or goes
   * to the command that asks for input (an empty line too).
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (!e.getActionCommand().equals("ENTER")) return;
    String line = MWT.mtext.getInput();
    MWT.mtext.setInput("");
    String asked = asking;
    MWT.mtext.addText((asked != null ? asked : PROMPT) + line + "\n");
    // Typed commands are trimmed and blank ones skipped. An answer to a prompt is kept as typed,
    // blank included.
    if (asked == null) line = line.trim();
    if (asked == null && line.length() == 0) return;
    synchronized (lines) {
      lines.add(line);
    }
  }

  @Override
  public int close() {
    // The old messager is restored only if this window still holds the terminal; another may have
    // taken it since.
    if (terminal != null && terminal.messager == this) terminal.messager = oldMessager;
    terminal = null;
    return super.close();
  }
}
