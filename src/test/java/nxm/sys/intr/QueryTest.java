/*
 * Runs QUERY on a class name, a command name and a result name, and checks that each reports the
 * class behind it and some of its members. An unknown name is reported as not found. /nr=1000
 * raises the limit on printed lines so that the searched members are included.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** QUERY: the members of a class, a command or a result. */
public class QueryTest {

  @Test
  public void queryListsMembersOfClassesCommandsAndResults() {
    TreeSession s = new TreeSession();
    String out = s.run("query nxm.sys.lib.Table /nr=1000");
    assertTrue(out, out.contains("ClassName -> nxm.sys.lib.Table"));
    assertTrue(out, out.contains("getKeyList"));
    assertTrue(out, out.contains(" Fields - "));
    out = s.run("query say /nr=1000");
    assertTrue(out, out.contains("ClassName -> nxm.sys.intr.Say"));
    assertTrue(out, out.contains("process"));
    out = s.run("results T 1", "query T /nr=1000");
    // A result is queried through the class of the value it holds, so the expected name is taken
    // from that object.
    assertTrue(out, out.contains("ClassName -> " + s.M().results.get("T").getClass().getName()));
    out = s.run("query nosuchname");
    assertTrue(out, out.contains("Command not found"));
  }
}
