/*
 * Declares open, process and close as int-returning steps, plus named int states and a comma list
 * of state names whose positions map to those values.
 */
package nxm.sys.inc;

public interface Commandable
  {
// native control states
  static final public int   EXIT            = -3;       // the command wants to terminate itself
  static final public int   SUSPEND         = -2;
  static final public int   WAIT            = -1;       // running but waiting for an event
  /**
   * NOOP shares -1 with WAIT and INIT shares 0 with NORMAL, so stateList names each shared value
   * once, as Wait and Init.
   */
  static final public int   NOOP            = -1;
// system state flow
  static final public int   NORMAL          =  0;
  static final public int   INIT            = NORMAL;
  static final public int   OPEN            =  1;
  static final public int   PROCESS         =  2;
  static final public int   CLOSE           =  3;
  static final public int   DONE            =  4;
  static final public int   START           =  5;
  static final public int   STOP            =  6;
  static final public int   RESTART         =  7;
  static final public int   SLEEP           =  8;
  static final public int   FINISH          =  9;
  static final public int   ABORT           = 10;
  static final public int   PAUSE           = 11;
  static final public int   RESUME          = 12;

  static final public String stateList        = "Exit,Suspend,Wait,Init,Open,Process,Close,Done,Start,Stop,Restart,Sleep,Finish,Abort,Pause,Resume";
  /**
   * A 1-based position in stateList plus this offset gives the state value: Exit at 1 gives -3,
   * Open at 5 gives 1, and Resume at 16 gives 12.
   */
  static final public int    stateListOffset  = -4;

  public int open();
  public int process();
  public int close();
  };
