package nxm.sys.net;

/**
 * A source of pages of an {@link HServer}: it answers the requests whose path starts with
 * "/<name>/" (or, as the root source, those no other source takes).
 */
public abstract class HSource {

  /** The name of this source, the first part of the paths it answers. */
  protected String name;

  /** Makes a source answering the paths under "/<name>/". */
  public HSource(String name) {
    // The name is compared exactly with the first part of the path, up to its first '/'. A name
    // holding '/' is therefore never reached.
    this.name = name;
  }

  /** Returns the name of this source. */
  public String getName() {
    return name;
  }

  /**
   * Answers a request. The answer is complete once the page is closed; the server closes it
   * after this returns, if it is still open.
   * @param source the path of the request within this source, e.g. "a/b.txt" for "/name/a/b.txt"
   * @param page the request, and the page to answer it on
   */
  public abstract void handleRequest(String source, HPage page);

  public String toString() {
    return getClass().getSimpleName() + " " + name;
  }
}
