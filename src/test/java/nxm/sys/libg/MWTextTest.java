/*
 * Checks MWText windows without needing a display. The text component exists as soon as the
 * constructor returns. The visible row count follows the requested rows in plain and banner
 * styles. A headless window still stores text but attaches nothing, and a click on the input row
 * of a scrolled window must not throw.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** MWText: the text window of DISPLAY, MSGLOG and SHELLGUI, with or without a display. */
public class MWTextTest {

  /**
   * Sizes the text to the window's pos box and paints with a null Graphics so the row count is
   * worked out from that size.
   */
  private static int visibleRows (MWText w) {
    w.mtext.setSize(w.pos.w, w.pos.h);
    w.mtext.paint(null);
    return w.mtext.getRows();
  }

  @Test
  public void windowShowsTheRowsAskedFor() {
    MWText plain = new MWText("T", 10, 3, 40, 12, 0, null);
    assertNotNull("text made at once, display or not", plain.mtext);
    assertEquals(3, visibleRows(plain));
    MWText banner = new MWText("T", 10, 5, 40, 12, MText.BANNER, null);
    assertEquals(5, visibleRows(banner));
  }

  @Test
  public void headlessWindowHasItsTextButShowsNothing() {
    MWText w = new MWText("T", 10, 3, 40, 12, MText.FIFO, null);
    w.setHeadless(true);
    w.open();
    w.addTo(null);
    w.mtext.add("one");
    assertEquals("one", w.mtext.getLine(1));
    assertEquals(null, w.panel.getParent());
    // A headless window opened and added nowhere is expected to report status -2.
    assertEquals(-2, w.status);
  }

  @Test
  public void clickOnTheInputRowOfAFullWindow() {
    MText t = new MWText("T", 50, 5, 40, 12, MText.INPUT, null).mtext;
    t.setPrompt("> ");
    for (int i = 0; i < 20; i++) t.add("line " + i);
    t.paint(new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
    // The click lands at t.inrow times t.th plus t.bh, after 20 lines have filled a 5-row window;
    // the test passes if handling it does not throw.
    t.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 5, t.inrow * t.th + t.bh, 1, false, MouseEvent.BUTTON1));
  }
}
