package nxm.sys.libg;

import static org.junit.Assert.assertEquals;

import nxm.sys.lib.Message;
import org.junit.Test;

/** Layer: every built-in map of its ColorMap menu is taken. */
public class LayerTest {

  @Test
  public void colormapMenuTakesSpectrumAndXDatalist() {
    Layer l = new Layer();
    l.processMessage(new Message("COLORMAP", MColor.SPECTRUM, "Spectrum"));
    assertEquals(MColor.SPECTRUM, l.cmap);
    l.processMessage(new Message("COLORMAP", MColor.XDATALIST, "XDatalist"));
    assertEquals(MColor.XDATALIST, l.cmap);
  }
}
