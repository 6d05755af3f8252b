/*
 * Widget that holds one MWindow and keeps that window's bounds matched to the panel's inner area
 * on setup and resize, leaving a popped window alone unless addWindow forces placement. updateSize
 * shrinks the panel to 1x1, remembering its earlier size, and later restores it.
 */
package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;

public class GPanel extends GWidget {

  private MWindow window;
  private int saveHeight = -1;
  private int saveWidth = -1;
  
  public GPanel(Object parent, String label, int x, int y, int flags, MessageHandler msgHndl) {
    super("GPanel", parent, label, flags, msgHndl);
    open(label,x,y);
    addTo(parent);
  }

  @Override
  public void setup() {
    super.setup();
    setWindowSize(false);
    layout();
  }

  @Override
  public void resize(int operation) {
    super.resize(operation);
    setWindowSize(false);
  }

  public void addWindow(MWindow window) {
    this.panel.add(window.panel);
    this.window = window;
    setWindowSize(true);
    window.resize(1);
  }

  private void setWindowSize(boolean mustSet) {
    if (window != null && (!window.isPopped() || mustSet)) {
      // With flag bit 32 the window is inset 4 pixels on each side to clear the shadow box drawn
      // in paint.
      if (is(32)) window.setBounds(bw + 4, bw + titleh, pw - 8, ph);
      else window.setBounds(bw,bw+titleh,pw,ph);
    }
  }

  protected void updateSize(boolean collapsed) {
    // Saves the size only when none is held yet, so a second collapse cannot overwrite the real
    // size with 1x1.
    if (collapsed && saveWidth == -1 && saveHeight == -1) {
      saveHeight = pos.h;
      saveWidth = pos.w;
      setSize(1, 1);
    }
    else if (!collapsed) {
      setSize(saveWidth, saveHeight);
      saveWidth = -1;
      saveHeight = -1;
    }
    layout();
  }

  public void paint() {
    if (is(32)) shadowbox(0,0,pw,ph,-2);
    super.paint();
  }

  public String toString() {
    return "GPanel=[window="+window+"]";
  }

}
