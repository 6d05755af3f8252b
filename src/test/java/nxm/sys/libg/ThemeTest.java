/*
 * Covers the static option switches of Theme and how one Theme instance picks its colours. Options
 * are set, cleared and toggled by name, and the original value is restored because the option is
 * shared. A table selects a named base theme and then overrides single colours. A check also
 * forces text too close to its background to black or white.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import nxm.sys.lib.Table;

/** Theme: the global options and how a theme's colours are chosen. */
public class ThemeTest {

  @Test
  public void optionsAreSetClearedAndToggledByName() {
    boolean was = Theme.getOption(Theme.REALTIME);
    try {
      // A leading + sets the option, - clears it and ~ toggles it.
      Theme.setOptions("+RealTime");
      assertTrue(Theme.getOption(Theme.REALTIME));
      Theme.setOptions("-RealTime");
      assertFalse(Theme.getOption(Theme.REALTIME));
      Theme.setOptions("~RealTime");
      assertTrue(Theme.getOption(Theme.REALTIME));
    }
    finally {
      Theme.setOptions(was ? "+RealTime" : "-RealTime");
    }
  }

  @Test
  public void aTableStartsFromANamedThemeAndChangesSomeColours() {
    Theme t = new Theme();
    Table tb = new Table();
    tb.put("THEME_WIDGETHIGHLIGHT", Color.red);
    tb.put("NAME", "WoB");
    tb.put("cwms", Color.blue);
    tb.put("NOSUCH", Color.green);
    // NAME picks the WoB base first; other keys then override single colours, matched with or
    // without the THEME_ prefix and in any case, and unknown keys such as NOSUCH are ignored.
    t.createTheme(tb);
    assertEquals(Color.black, t.cbg);
    assertEquals(Color.white, t.cwfg);
    assertEquals(Color.red, t.cwfh);
    assertEquals(Color.blue, t.getColor("WidgetMark"));

    Color bg = t.cbg;
    t.setByName("NoSuchTheme");
    assertEquals("unknown name keeps the colours", bg, t.cbg);
    // toString gives the upper-cased name of the last theme applied, so the failed NoSuchTheme
    // leaves WOB.
    assertEquals("WOB", t.toString());
  }

  @Test
  public void textTooCloseToItsBackgroundBecomesBlackOrWhite() {
    Theme t = new Theme();
    t.cwbg = new Color(0x101010);
    t.cwfg = new Color(0x141414);
    t.cwfh = Color.yellow;
    t.cbg = new Color(0xF0F0F0);
    t.cfg = new Color(0xEEEEEE);
    // 0x141414 on the dark 0x101010 is too close and becomes white, and 0xEEEEEE on the light
    // 0xF0F0F0 becomes black; yellow on the dark background differs enough to stay.
    t.adjustThemeColorVisibilityIssues(null, false);
    assertEquals(Color.white, t.cwfg);
    assertEquals("far enough: kept", Color.yellow, t.cwfh);
    assertEquals(Color.black, t.cfg);
  }
}
