/*
 * Draws a horizontal bar whose panel height is the thickness plus borders and padding, and whose
 * filled width is a percentage of the panel width, placed left, right or centred. The constructor
 * accepts thickness only when positive, percent only within 0..100 and position only when it is
 * one of the three constants, keeping defaults otherwise. Setters repaint only when the value
 * really changes.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Shell;

public class GLine extends GWidget {

  public static final int LEFT = 1;
  public static final int RIGHT = 2;
  public static final int CENTER = 3;

  public static final Color DEF_COLOR = Theme.global().cfg;
  private Color color = DEF_COLOR;

  public static final int DEF_THICKNESS = 4;
  private int thickness = DEF_THICKNESS;

  private int percent = 100;

  public static final int DEF_LINE_POS = CENTER;
  private int linePos = DEF_LINE_POS;

  public GLine() {}

  public GLine(Object parent, String name, Color thick, int line,
    int percent, int position, int flags, MessageHandler msgHndl) {

    super("GLine", parent, name, flags, msgHndl);
    if (line > 0) thickness = line;
    if (percent >= 0 && percent <= 100) this.percent = percent;
    color = thick;
    if (position == LEFT || position == RIGHT || position == CENTER) this.linePos = position;
    open();
    addTo(parent);
  }

  @Override
  public void open() {
    super.open();
    setSize();
  }

  private void setSize() {
    // Height is thickness plus both borders plus 4 pixels of padding, using whatever bw holds at
    // the time of the call.
    panel.setSize(pw, thickness + bw + bw + 2 + 2);
  }

  @Override
  public void setup() {
    if (status == -2) status = 1;
    setSize();
    // Border is dropped when flag bit 32 is set, but restored to 4 when the title flag is set.
    bw = is(32)?0:4;
    titleh = is(268435456) ? th+ta : 0;
    if (is(268435456)) {
      bw = 4;
    }
    if (pw > 0 && thickness > 0) {
      pos.w = pw;
      pos.h = thickness + bw + bw + 2 + 2;
    }
    layout();
  }

  @Override
  public void paint() {
    shadowbox(0, 0, pw, ph, -2);
    g.setClip(4, 2, pw - 8, panel.getHeight() - 4);
    g.setColor(color);

    int w = panel.getWidth();
    // Fill width is a share of the panel width: w 200 and percent 50 give 100, drawn at x 50 when
    // centred, x 100 when right and x 0 when left.
    int line = (int)(w * (percent / 100.0));
    int x, y, center = w / 2;

    if (linePos == CENTER) x = center - line / 2;
    else if (linePos == RIGHT) x = w - line;
    else x = 0;
    y = 0;
    g.fillRect(x, y, line, thickness);

  }

  public void setColor(String name) {
    setColor(MColor.getColor(name));
  }

  @Override
  public void setColor(Color newColor) {
    // Colors are compared by RGB, so an equal color keeps the old object and causes no repaint.
    if (newColor.getRGB() != color.getRGB()) {
      this.color = newColor;
      panel.repaint();
    }
  }

  public Color getColor() {
    return color;
  }

  public String getColorString() {
    return MColor.toString(color);
  }

  public void setThickness(int line) {
    if (line != thickness && line > 0) {
      thickness = line;
      setSize();
      panel.repaint();
    }
  }

  public int getThickness() {
    return thickness;
  }

  public void setLinePos(String string) {
    // Matching is case-insensitive through upper-casing; an unknown name only warns and leaves pos
    // at -1, so the position is unchanged.
    String newPos = string.toUpperCase();
    int pos = -1;

    if (newPos.equals("LEFT")) pos = LEFT;
    else if (newPos.equals("RIGHT")) pos = RIGHT;
    else if (newPos.equals("CENTER")) pos = CENTER;
    else Shell.warning("Invalid Line Position given: '" + newPos + "'. " + "Position must be 'LEFT', 'RIGHT', or 'CENTER'.");

    if (pos > 0 && pos != linePos) {
      linePos = pos;
      panel.repaint();
    }

  }

  public String getLinePos() {
    if (linePos == LEFT) return "LEFT";
    else if (linePos == RIGHT) return "RIGHT";
    else return "CENTER";
  }

  /**
   * Any value is stored here with no range check; paint scales the width by it directly.
   */
  public void setPercent(int p) {
    if (percent != p) {
      percent = p;
      panel.repaint();
    }
  }

  public int getPercent() {
    return percent;
  }

  /**
   * Every string other than LEFT or RIGHT, in any case, maps to CENTER, with no warning.
   */
  public static int getLinePosValue(String string) {
    if (string.equalsIgnoreCase("LEFT")) return LEFT;
    else if (string.equalsIgnoreCase("RIGHT")) return RIGHT;
    else return CENTER;
  }

  @Override
  protected int processEventMessage(String message, int modifier, Object source) {

    // Right button closes the widget unless flag bit 1 is set; all other events return -1.
    if (button == 3 && !is(1)) {
      close();
      return 1;
    }
    return -1;
  }

}
