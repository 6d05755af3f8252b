package nxm.sys.intr;

/**
 * This class implements the GET command. It runs the RESULTS processing for
 * LABEL and for each further argument.
 */
public class Get extends Results {

  public int open() {
    label = MA.getU("LABEL");
    all = MA.getZ("/ALL");
    outRes = MA.getU("/RES", null);
    return 0;
  }

  /**
   * Handles LABEL first, then every further argument from position 2 on, with the same /ALL and
   * /RES settings.
   */
  public int process() {
    super.process();
    int j = 2;
    while (j <= MA.getNArgs()) {
      label = MA.getU(j++);
      super.process();
    }
    return 9;
  }

}
