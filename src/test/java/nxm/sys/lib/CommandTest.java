package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of a command's run that messages rest on. */
public class CommandTest {

  /** A command that waits for messages; EXIT ends it as the window primitives do. */
  static class Waiter extends Command {
    int closed;

    @Override
    public int process() {
      return NOOP;
    }

    @Override
    public int processMessage(Message m) {
      return m.name.equals("EXIT") ? FINISH : super.processMessage(m);
    }

    @Override
    public int close() {
      closed++;
      return NORMAL;
    }
  }

  /**
   * One pass after runEnter leaves the command in PROCESS, because process() only ever returns
   * NOOP.
   */
  @Test
  public void aMessageHandledWithFinishEndsTheCommandAndOthersDoNot() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    Waiter w = new Waiter();
    w.checkin(M);
    w.runEnter();
    w.runSingle();
    assertEquals(Command.PROCESS, w.state);
    // sent as other commands send: through a queue to this command's own queue
    M.queue.put("OTHER", 0, null, w);
    w.runSingle();
    assertEquals(Command.PROCESS, w.state);
    // EXIT is answered with FINISH, which must move the command to DONE and call close exactly
    // once. OTHER goes to the base handler and leaves it in PROCESS.
    M.queue.put("EXIT", 0, null, w);
    w.runSingle();
    assertEquals(Command.DONE, w.state);
    assertEquals(1, w.closed);
  }
}
