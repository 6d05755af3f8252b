package nxm.ice.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import nxm.sys.lib.Args;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.NeXtMidas;

/** Choosing a core's variant by /CORE, and the errors for one that can't be had. */
public class CoreFactoryTest {

  private static Throwable failure(Midas M, String name, String switches) {
    try {
      // M may be null here.
      Core.forName(name, Args.parseCommand(M, "CORE/COREOPT=ICE" + switches));
    } catch (MidasException e) {
      return e;
    }
    fail(name + switches + " gave a core");
    return null;
  }

  private static String root(Throwable t) {
    while (t.getCause() != null) t = t.getCause();
    return t.getMessage();
  }

  @Test
  public void nativeVariantsWithoutTheirLibraryFailWithTheLoadError() {
    // A native variant fails when the native library can't be loaded.
    String err = "Problem with load of native library: nxm.ice.lib.CoreNative";
    assertEquals(err, root(failure(null, "Conv", "/CORE=CPU")));
    assertEquals(err, root(failure(null, "Smooth", "/CORE=CPU")));
    // VHS with a card named is the card's core; so is ICEX, without the core's own I/O.
    assertEquals(err, root(failure(null, "Demod", "/CORE=VHS/COREDEV=PIC2:CORE21")));
    assertEquals(err, root(failure(null, "Noop", "/CORE=ICEX")));
  }

  @Test
  public void unknownTypesAndMissingVariantsAreErrors() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    assertTrue(failure(M, "Demod", "/CORE=GPX").getMessage().contains("Invalid /CORE=GPX"));
    // The message names the variant class that was not found.
    assertTrue(failure(M, "Smooth", "/CORE=JVM").getMessage().contains("nxm.ice.core.Smooth$JVM"));
  }
}
