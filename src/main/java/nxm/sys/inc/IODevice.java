package nxm.sys.inc;

/**
 *  ...to define a general IO device for print, input and control APIs
 */
public interface IODevice
  {
  abstract public void print(String msg);
  abstract public void println(String msg);
  /**
   * Reads at most maxChars characters after writing output and the prompt.
   */
  abstract public String getInput(String output, String prompt, int maxChars);
  abstract public int getInterrupt();
  abstract public int getRows();
  abstract public int getColumns();
  };
