package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;

/**
 * Erases files: each argument names a file, found as for reading (AUX search paths, default
 * extension of its kind). A data file with detached data loses its data file too.
 * <pre>
 *   ERASE file1 [file2 ...] [/VERBOSE]
 * </pre>
 * A file that is not there gives a warning.
 */
public class Erase extends Intrinsic {

  @Override
  public int process() {
    for (int i = 1; i <= MA.numberOf(); i++) {
      // An empty argument names no file and is skipped; the others keep their numbers for getKey.
      if (MA.getS(i).length() == 0) continue;
      BaseFile file = BaseFile.getInstanceFor(this, MA.getFileName(MA.getKey(i)));
      // Detached data always goes too, and a missing file always gives a warning.
      eraseFile(M, file, verbose, true, true);
    }
    return 9;
  }

  /**
   * Erases a file.
   * @param M the context messages go to
   * @param file the file
   * @param verbose report each file erased
   * @param all erase the detached data of a data file too
   * @param warnMissing warn when the file is not there
   * @return 1 when erased, 0 when not there, -1 when it could not be erased (with a warning)
   */
  public static int eraseFile(Midas M, BaseFile file, boolean verbose, boolean all, boolean warnMissing) {
    int status = file.erase(all);
    if (status > 0) {
      if (verbose) M.info("Erased " + file.getURL());
    } else if (status == 0) {
      if (warnMissing) M.warning("File " + file.getName() + " not found to erase");
    } else {
      // A failure is warned about whatever warnMissing says.
      M.warning("Could not erase " + file.getURL());
    }
    return status;
  }
}
