/*
 * Builds headless GMenu widgets with no parent and checks how setValue matches items by text,
 * 1-based number or a | joined mask, and what message a choice sends to its handler.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/** GMenu: the values of menus, choices and masks, and what a choice sends. */
public class GMenuTest {

  @Test
  public void valuesByTextNumberOrMask() {
    GMenu c = new GMenu(null, "Mode", "Fast,Slow,Off", 0, GMenu.CHOICE | GWidget.HEADLESS, null);
    // Text matches by prefix regardless of case, sl picking Slow; a number picks by position, 3
    // giving Off, and 0 clears the value.
    c.setValue("sl");
    assertEquals("Slow", c.getValue());
    c.setValue("3");
    assertEquals("Off", c.getValue());
    c.setValue("nosuch");
    assertEquals("unknown text keeps the value", "Off", c.getValue());
    c.setValue(0);
    assertEquals("", c.getValue());

    GMenu m = new GMenu(null, "Borders", "Left,Right,Top", 0, GMenu.MASK | GWidget.HEADLESS, null);
    m.setValue("Left|Top");
    assertEquals("Left|Top", m.getValue());
  }

  @Test
  public void aChoiceSendsTheItemAndAMomentaryMenuKeepsNoValue() {
    final List<Message> got = new ArrayList<Message>();
    MessageHandler mh = msg -> { got.add(msg); return 0; };
    GMenu c = new GMenu(null, "Mode", "Fast,Slow", 0, GMenu.CHOICE | GWidget.PERM | GWidget.HEADLESS, mh);
    c.setLabel("MODE");
    // The message carries the label as its name, the item text upper-cased as data and the item's
    // 1-based position as info, 2 for Slow.
    c.setAction("Slow");
    assertEquals(1, got.size());
    assertEquals("MODE", got.get(0).name);
    assertEquals("SLOW", got.get(0).data);
    assertEquals(2, got.get(0).info);
    assertEquals("Slow", c.getValue());

    GMenu b = new GMenu(null, "", "Go,Stop", 0, GMenu.BUTTONS | GMenu.MOMENT | GWidget.PERM | GWidget.HEADLESS, mh);
    b.setLabel("B1");
    // A momentary menu sends its item but keeps no selection afterwards.
    b.setAction("Stop");
    assertEquals("STOP", got.get(1).data);
    assertTrue("momentary", b.getValue().equals(""));
  }
}
