package nxm.sys.libg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GText: the text widget keeps its text area also without a display (PANEL refreshes it). */
public class GTextTest {

  @Test
  public void headlessTextHasItsArea() {
    GText t = new GText(null, "Notes", "first", 20, 3, GWidget.HEADLESS, null);
    assertEquals("first", t.getMJTextArea().getText());
    t.setValue("second");
    assertEquals("second", t.getValue());
    // This is only checked not to throw when there is no display.
    t.getMJTextArea().setAttributesGW(t);
  }
}
