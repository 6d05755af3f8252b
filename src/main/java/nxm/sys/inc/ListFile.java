package nxm.sys.inc;

/** Fine grain control object over the internal list file of
 * a {@link ListInterface}.
*/
public interface ListFile extends RecordFileRW
  {
  };
