/*
 * Sends COLORMAP messages to a Surface and checks both the chosen map and its color count: 32 for
 * Spectrum and 16 for XDatalist.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;

import nxm.sys.lib.Message;
import org.junit.Test;

/** Surface: every map of its Colormap menu is taken. */
public class SurfaceTest {

  @Test
  public void colormapMenuTakesSpectrumAndXDatalist() {
    // refresh is overridden to do nothing, so handling a message changes only the fields checked
    // here.
    Surface s = new Surface() {
      @Override public void refresh() { }
    };
    s.processMessage(new Message("COLORMAP", MColor.SPECTRUM, "Spectrum"));
    assertEquals(MColor.SPECTRUM, s.cmap);
    assertEquals(32, s.ncolors);
    s.processMessage(new Message("COLORMAP", MColor.XDATALIST, "XDatalist"));
    assertEquals(MColor.XDATALIST, s.cmap);
    assertEquals(16, s.ncolors);
  }
}
