/*
 * Console terminal whose input, output, interrupt key and screen size all come from a native
 * library. Construction fails with IllegalArgumentException when that library can't be loaded.
 */
package nxm.sys.lib;

public class NTerminal extends Terminal {

  public NTerminal(Midas M) {
    // Instantiate global console terminal - default auto resize
    super(M, -1, -1);
    boolean ok = Shell.loadLibrary("sys", "lib", "NTerminal");
    if (ok) {
      // Native calls are made only after the library loads, as calling one before would throw
      // UnsatisfiedLinkError.
      getInterrupt(); // get current keys, save their values
    }else {
      throw new IllegalArgumentException("Native Terminal not loaded");
    }
  }

  @Override
  public native String getInput(String prompt, String str, int cMax);

  @Override
  public synchronized native void print(String str);

  @Override
  public native int getInterrupt();

  @Override
  public native void setInterrupt(int interruptKey);

  @Override
  protected native int getRowCount();

  @Override
  protected native int getColCount();
}
