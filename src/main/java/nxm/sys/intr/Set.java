package nxm.sys.intr;

/**
 * Used to set a value to a keyword<br>
 * This is the same as results except /SET = YES
 *
 * @see Results
 *
 */
public class Set extends Results
{
  /**
   * Opens the outputs for the command
   */
  @Override
  public int open()
  {
    this.label = MA.getU("LABEL");
    this.value = MA.getUQ("VALUE");
    this.isSet = true;
    return (0);
  }

  @Override
  public int process()
  {
    // The first LABEL,VALUE pair comes from open; further arguments are taken as extra label/value
    // pairs.
    super.process();

    int p = 3;
    while (p <= MA.getNArgs())
    {
      // An odd trailing label gets an empty value from getUQ.
      this.label = MA.getU(p++);
      this.value = MA.getUQ(p++);
      super.process();
    }

    return (9);
  }
}
