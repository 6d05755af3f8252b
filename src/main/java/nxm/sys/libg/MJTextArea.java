package nxm.sys.libg;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * The text area of a {@link GText} widget: lines of text, wrapped at word boundaries, drawn in
 * the colours and font of the widget.
 */
public class MJTextArea extends JTextArea {
  private static final long serialVersionUID = 2012021100313L;

// ------------------------------------------------------------
/**
 * Creates a text area.
 *@param text the text to show.
 *@param rows the number of visible rows.
 *@param cols the number of visible columns.
 */
  public MJTextArea (String text, int rows, int cols) {
    super(text, rows, cols);
    setLineWrap(true);
    setWrapStyleWord(true);
    // An empty border of 1 pixel above and below and 2 at the sides keeps the text off the edges.
    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
  }

// ------------------------------------------------------------
/**
 * Takes font, colours and editability from a widget: the widget font, its theme's widget
 * foreground, background and highlight, and editable unless the widget has NoEdit.
 *@param w the widget.
 */
  public void setAttributesGW (GWidget w) {
    if (w == null) return;
    if (w.font != null) setFont(w.font);
    Theme t = w.theme;
    if (t != null) {
      setForeground(t.cwfg);
      setBackground(t.cwbg);
      setCaretColor(t.cwfg);
      setSelectionColor(t.cwfh);
      // Selected text is drawn in the background colour over the highlight colour.
      setSelectedTextColor(t.cwbg);
    }
    // Editability is read from the NOEDIT flag on every call, so calling again after the flag
    // changes updates it.
    setEditable(!w.getFlag(GWidget.NOEDIT));
    repaint();
  }
}
