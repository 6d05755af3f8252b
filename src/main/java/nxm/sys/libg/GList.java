package nxm.sys.libg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Parser;

/**
 * A <i>GWidget</i> for creating and interfacing to a <code>MJText</code>.
 * This <i>GWidget</i> sends a widget message when a list entry is selected,
 * unless selection messages are disabled by its flags.
 */
public class GList extends GWidget implements ActionListener {

  //@formatter:off
  public final static String flagsList = GWidget.flagsList+","
      + "Multiple,Fifo,Tree,Columns,NoSelect,NoHilite,BackLite,Input,Text," +
        "Wrap,Color,Banner,AddPlus,Logger";
  /**
   * Flag bits from 0x100 upward are passed to MJText shifted right by 8, so MULT becomes 0x01
   * there.
   */
  public final static int MULT  = 0x0100;  // Accesses 'Multiple' selection in MJText Class
  public final static int FIFO  = 0x0200;  // Accesses 'Fifo' storage in MJText Class
  public final static int TREE  = 0x0400;
  public final static int COLS  = 0x0800;
  public final static int NOSEL = 0x1000;  // Disable Selection of text.
  public final static int NOHIL = 0x2000;
  public final static int MOMENT= 0x4000;
  public final static int INPUT = 0x8000;
  public final static int COLOR = 0x00010000;
  public final static int BANNER= 0x00020000;
  //@formatter:on

  public MJText list;

  /**
   * Initialized to -1 and not changed anywhere in this class.
   */
  int selected = -1;

  /**
   * Creates a <b>GList</b> widget associated with <b>parent</b>. (see details
   * for <code>nxm.sys.libg.GList</code> and <code>MJText</code>)
   * 
   * @param parent GWidget's parent
   * @param label Text printed in the leftmost section of the widget
   * @param txt Initial text to be displayed
   * @param xc Width of the text area in characters
   * @param yc Height of the text area in characters
   * @param flags Widget binary flags (see flagsList)
   * @param msgHndl GWidget's <code>nxm.sys.inc.MessageHandler</code>
   */
  public GList(Object parent, String label, String txt, int xc, int yc, int flags, MessageHandler msgHndl) {
    super("GList", parent, label, flags, msgHndl);
    open(label, xc, yc, txt);
    addTo(parent);
  }

  /**
   * Creates a <b>GList</b> widget associated with <b>parent</b>. (see details
   * for <code>nxm.sys.libg.GList</code> and <code>MJText</code>)
   * 
   * @param parent GWidget's parent
   * @param label Text printed in the leftmost section of the widget
   * @param txt Array of Strings to be displayed
   * @param xc Width of the text area in characters
   * @param yc Height of the text area in characters
   * @param flags Widget binary flags (see flagsList)
   * @param msgHndl GWidget's <code>nxm.sys.inc.MessageHandler</code>
   */
  public GList(Object parent, String label, String[] txt, int xc, int yc, int flags, MessageHandler msgHndl) {
    super("GList", parent, label, flags, msgHndl);
    open(label, xc, yc, null);
    addItems(txt);
    addTo(parent);
  }

  /**
   * Does all of the work associated with "opening" the GList widget. The
   * <b>label</b> is the text shown in the leftmost part of the widget and the
   * <b>xc</b>,<b>yc</b> character count parameters are used to size the widget.
   * The optional string <b>text</b> is parsed and each of its entries is added
   * to the <code>MJText</code>.
   * 
   * @param label The string displayed in the leftmost portion of the widget
   * @param xc Widget width in units of chars
   * @param yc Widget height in units of chars
   * @param text Optional initial text string for the <code>MJText</code>
   */
  public void open(String label, int xc, int yc, String text) {
    // The no-argument open runs first. The labelled open then sizes the widget in pixels from
    // character counts, with ta added once for the title.
    open();
    super.open(label, xc * tw, yc * th + ta);
    setupList(xc, yc, text);
  }

  public void setupList(int xc, int yc, String text) {
    // The actual text display area that holds the lines of text.
    // width and height are given in chars (xc,yc).
    list = new MJText(256, xc, yc, 12, theme, flags >> 8);
    list.setMWindow(this);
    if (text != null) {
      // The initial text is split by Parser, and each token becomes one list line.
      Parser scan = new Parser(text);
      while (scan.more()) {
        list.add(scan.next());
      }
    }
    list.addActionListener(this);
    panel.add(list);
  }

  @Override
  public void resize(int operation) {
    super.resize(operation);
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    // The list fills the client area, inside the borders and below the title.
    pw = pos.w - bw - bw;
    ph = pos.h - titleh;

    if (list != null) list.setBounds(bw, bw + titleh, pw, ph);
  }

  /**
   * Setting a value appends a line; it does not replace the list contents.
   */
  @Override
  public void setValue(String string) {
    list.add(string);
  }

  @Override
  public Object getValue() {
    return list.getSelectedItem();
  }

  public String[] getValues() {
    return list.getSelectedItems();
  }

  @Override
  public void setTheme(Theme theme) {
    super.setTheme(theme);
    list.setTheme(theme);
  }

  public void addItem(String line) {
    list.add(line);
  }

  /**
   * Items are added in array order, and a null array is not accepted.
   */
  public void addItems(String[] line) {
    for (int i = 0; i < line.length; i++) {
      list.add(line[i]);
    }
  }

  //Remove all items from the list.
  public void removeItems() {
    list.removeAll();
  }

  /**
   * Generated when an item is selected by the user.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    int mods = e.getModifiers();
    // The modifiers carry the selected line index, where a negative value means nothing is
    // selected. Flag bit 16 stops selection messages.
    if (cmd.equals("SELECT") && mods >= 0 && !is(16)) {
      String item = list.getLine(mods);
      sendWidgetMessage(label, mods, item);
    }
  }

  @Override
  public boolean isStretchable() {
    return true;
  }

}
