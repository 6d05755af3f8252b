package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;

/**
 * A window showing lines of text: an {@link MWindow} whose panel is filled by an {@link MText}
 * ({@link #mtext}), through which the text is added, replaced and scrolled.
 * <p>
 * The panel is a Swing panel (the text is a Swing component). In headless mode panel and text
 * are made too (callers use {@link #mtext} straight away) but never shown.
 */
public class MWText extends MWindow {

  /** The text shown in the window. */
  public MText mtext;

// ------------------------------------------------------------
/**
 * Creates a text window; it shows once put somewhere with {@link #addTo(Object)}.
 *@param name the window name (also its title).
 *@param lines the number of lines to keep at first (more are added as needed, see MText FIFO).
 *@param rows the visible rows of text.
 *@param cols the visible columns of text.
 *@param fontSize the font size.
 *@param flags the MText display flags (see {@link MText#flagsList}).
 *@param mh the handler of the window's messages (usually the primitive that owns it).
 */
  public MWText (String name, int lines, int rows, int cols, int fontSize, int flags, MessageHandler mh) {
    // No parent is given, so this is never a popup and keeps the global theme until setTheme is
    // called.
    super(name, mh, null);
    MJPanel p = new MJPanel(name);
    p.setMWindow(this);
    // The panel is set before open(), so open() keeps this Swing panel and does not make one from
    // the Theme options.
    panel = p;
    useSwing = true;
    // The text is made after super(), so the theme field is already set, and before the size below
    // is read from it.
    mtext = new MText(lines, rows, cols, fontSize, theme, flags);
    mtext.setMWindow(this);
    p.add(mtext);
    // The window takes the size of the text area (rows and columns of its font), plus the row and
    // ascent MText keeps below the text and the banner row, so all the rows show.
    pos.w = mtext.getWidth();
    // Worked example: text height 200, th 14, ta 11, with BANNER: h = 200 + 14 + 11 + (14 + 6) =
    // 245.
    pos.h = mtext.getHeight() + mtext.th + mtext.ta + (((flags & MText.BANNER) != 0) ? mtext.th + 6 : 0);
    mtext.setBounds(0, 0, pos.w, pos.h);
  }

// ------------------------------------------------------------
/**
 * Takes the size from the panel (see {@link MWindow#resize(int)}) and makes the text fill it.
 *@param doPass 1 (or more) to also set the panel bounds from the box.
 */
  @Override
  public void resize (int doPass) {
    super.resize(doPass);
    // Guards a call made before the constructor has set mtext.
    if (mtext == null) return;
    mtext.setBounds(0, 0, pos.w, pos.h);
    mtext.refreshO();
  }

// ------------------------------------------------------------
/**
 * Sets the theme of the window and of its text.
 *@param t the theme.
 */
  @Override
  public void setTheme (Theme t) {
    super.setTheme(t);
    // The text takes the theme field, which super.setTheme changes only when t is not null.
    if (mtext != null && t != null) mtext.setTheme(theme);
  }
}
