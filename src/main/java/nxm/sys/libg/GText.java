package nxm.sys.libg;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import nxm.sys.inc.MessageHandler;

/**
 * A <i>GWidget</i> showing a block of text: a title line (when the title is not empty) over a
 * text area ({@link MJTextArea}, see {@link #getMJTextArea()}) of the given rows and columns.
 * Unless NoEdit is set the text can be edited; when the area loses the focus with the text
 * changed, the widget sends a message with the new text (unless NoMsg is set).
 * <p>
 * In headless mode the text area is made but not shown.
 */
public class GText extends GWidget {

  /** Flags that can be parsed by a script. */
  public static final String flagsList = GWidget.flagsList;

  private MJTextArea area;
  private JScrollPane scroll;
  private String text = "";
  private int ncols, nlines;
  /** height of the title line (0 without a title) */
  private int tline;

  /**
   * Constructor
   * @param parent : Parent of this GText
   * @param title : Title shown above the text (none if empty)
   * @param text : Text to show
   * @param ncols : Width of the text in characters
   * @param nlines : Height of the text in lines
   * @param flags : Status flags
   * @param handler : Message handler
   */
  public GText (Object parent, String title, String text, int ncols, int nlines, int flags, MessageHandler handler) {
    super("GText", parent, title, flags, handler);
    open(title, ncols, nlines, text);
    addTo(parent);
  }

  /**
   * Opens the widget and sizes it for the text.
   * @param title : Title shown above the text
   * @param ncols : Width of the text in characters
   * @param nlines : Height of the text in lines
   * @param text : Text to show
   */
  public void open (String title, int ncols, int nlines, String text) {
    open();
    this.text = (text == null) ? "" : text;
    this.ncols = Math.max(1, ncols);
    this.nlines = Math.max(1, nlines);
    tline = (title == null || title.length() == 0) ? 0 : th;
    // E.g. 40 columns at tw 8 is 320 px wide; 5 lines at th 14 with a title is 70 + 14 + ta px
    // high.
    super.open(title, this.ncols * tw, this.nlines * th + tline + ta);
    area = new MJTextArea(this.text, this.nlines, this.ncols);
    area.setAttributesGW(this);
    // The text is sent only when the area loses the focus; typing alone sends nothing.
    area.addFocusListener(new FocusAdapter() {
      @Override public void focusLost (FocusEvent e) { textEdited(); }
    });
    // In headless mode or with no panel the area still holds the text for getValue and setValue,
    // but there is no scroll pane, and placeArea does nothing.
    if (headless || panel == null) return;
    scroll = new JScrollPane(area, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(null);
    // Index 0 puts the scroll pane first in the panel, which Swing paints on top of the other
    // children.
    panel.add(scroll, 0);
    placeArea();
  }

  /** Sends the text when the user changed it. */
  private void textEdited () {
    if (area == null) return;
    String t = area.getText();
    // Focus moving away without a change sends nothing; text holds the text last set or sent.
    if (t.equals(text)) return;
    text = t;
    userAction = true;
    setActionType();
    if (mh != null) sendWidgetMessage(label, actionType, text);
  }

  @Override
  public void setBounds (int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    placeArea();
  }

  @Override
  public void resize (int type) {
    super.resize(type);
    placeArea();
  }

  /** The text area fills the widget inside the border, below the title line. */
  private void placeArea () {
    if (scroll == null) return;
    // The area starts below the border, the widget title strip and this widget's own title line.
    int top = bw + titleh + tline;
    // Sizes are kept at 0 or more when the widget is smaller than its borders.
    scroll.setBounds(bw, top, Math.max(0, pos.w - 2*bw), Math.max(0, pos.h - top - bw));
    scroll.validate();
  }

  @Override
  public void paint () {
    if (g == null) return;
    if (bw == 0) {
      g.setColor(theme.cwbg);
      g.fillRect(0, 0, pos.w, pos.h);
    }
    super.paint();
    if (tline > 0) {
      setColor(theme.cwti);
      g.drawString(title, bw + tw/2, bw + titleh + ta);
    }
  }

  /**
   * Gets the text area of this widget.
   * @return the area (not shown in headless mode)
   */
  public MJTextArea getMJTextArea () {
    return area;
  }

  /**
   * Replaces the text.
   * @param v the new text
   */
  @Override
  public void setValue (String v) {
    // The stored text and the area are updated together, so the next loss of focus sees no edit
    // and sends no message.
    text = (v == null) ? "" : v;
    if (area != null) area.setText(text);
  }

  /**
   * Gets the text (as edited so far).
   * @return the text
   */
  @Override
  public Object getValue () {
    // Reads the area, so edits not yet sent are included.
    return (area != null) ? area.getText() : text;
  }

  @Override
  public void setTheme (Theme theme) {
    super.setTheme(theme);
    // The area copies its look from the widget, so it must be set again after each theme change.
    if (area != null) area.setAttributesGW(this);
  }

  @Override
  public void setWidgetTheme (Object theme) {
    super.setWidgetTheme(theme);
    if (area != null) area.setAttributesGW(this);
  }

  @Override
  public void setFlags (int value) {
    super.setFlags(value);
    // Flags such as NoEdit reach the area only through setAttributesGW.
    if (area != null) area.setAttributesGW(this);
  }

  @Override
  public boolean isStretchable () {
    return true;
  }

  @Override
  public String toString () {
    return toList(String.valueOf(getValue()), "");
  }
}
