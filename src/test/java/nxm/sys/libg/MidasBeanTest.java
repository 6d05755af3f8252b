/*
 * Starts commands through MidasBean and polls until the bean's state reaches 4; state 2 is seen
 * while the command runs. A bean given a panel and an ID runs its command under the upper-cased ID
 * and registers the panel in the WIN table under it. After the command ends the bean holds no
 * command, and a bean made without panel or ID still runs and leaves its result in M.results.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import nxm.sys.lib.Command;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Table;

import org.junit.Test;

/** A command run as a bean on a thread of its own. */
public class MidasBeanTest {

  private static void waitDone(MidasBean bean) throws InterruptedException {
    // Polls every 50 ms up to 100 times, about five seconds, then fails if the state is still not
    // 4.
    for (int i = 0; i < 100 && bean.getState() != 4; i++) Thread.sleep(50);
    assertEquals(4, bean.getState());
  }

  @Test
  public void beanRunsCommandWithItsPanel() throws Exception {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    MidasDisplay panel = new MidasDisplay();
    // A half-second pause keeps the command alive long enough to read its running state and name.
    MidasBean bean = MidasBean.createBean(M, "pause 0.5", panel, "p1");
    assertEquals(2, bean.getState());                 // running
    Command cmd = bean.getCommand();
    assertEquals("PAUSE", cmd.getName());
    assertEquals("P1", cmd.id);                       // the bean's ID is given to the command
    assertSame(panel, ((Table) M.registry.get("WIN")).get("P1"));
    waitDone(bean);
    assertNull(bean.getCommand());

    bean = MidasBean.createBean(M, "set X 7");
    waitDone(bean);
    assertEquals(7.0, M.results.getD("X"), 0);
  }
}
