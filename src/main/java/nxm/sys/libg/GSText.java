/*
 * Shows HTML content in a read-only JEditorPane inside the widget panel, sized from character
 * counts. On Linux the pane is wrapped in a JScrollPane that scrolls as needed; elsewhere it is
 * added directly. Resizing reapplies the bounds, and setValue/getValue read and write the pane's
 * text.
 */
package nxm.sys.libg;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Shell;

public class GSText extends GWidget {
  
  protected JEditorPane editorPane;
  private JScrollPane scrollPane;

  /**
   * Constructor
   * @param parent : Parent object responsible for this object instance's creation. For none, specify null.
   * @param title : Text label displayed with widget.
   * @param content : Content to be displayed
   * @param width : Width in characters
   * @param height : Height in characters
   * @param flags : Status flags
   * @param handler : MessageHandler for processing widget messages
   */
  public GSText(Object parent, String title, String content, int width, int height, int flags, MessageHandler handler) {
    super("GSText",parent,title,flags,handler);
    open(title,width,height,content);
    addTo(parent);
  }

  /**
   * Converts character counts to pixels: if tw were 7, a width of 40 gives 280 pixels, and the
   * height adds ta to height*th.
   */
  public void open(String title, int width, int height, String content) {
    open();
    super.open(title,width*tw,height*th+ta);
    setupGSTextArea(content, width, height);
  }

  /**
   * Rejects null content before any component is built, so no half-made pane is left on the panel.
   */
  void setupGSTextArea(String content, int width, int height) {
    if (content == null) {
      throw new IllegalArgumentException("STEXT cannot be null.");
    }
    editorPane = new JEditorPane();
    editorPane.setContentType("text/html");
    editorPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
    editorPane.setText(content);
    editorPane.setVisible(true);
    editorPane.setSize(width*tw, height*th+ta);
    editorPane.setEditable(false);
    editorPane.setBackground(theme.cwbg);
    editorPane.setForeground(theme.cwfg);
    if (Shell.osname.equals("Linux")) {
      scrollPane = new JScrollPane(editorPane);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      panel.add(scrollPane);
    }
    else {
      panel.add(editorPane);
    }
    setBounds();
  }

  @Override
  public void resize(int type) {
    super.resize(type);
    setBounds();
  }

  /**
   * Gives both components the same rectangle below the title, inset by the border, so the scroll
   * pane and the bare pane stay aligned.
   */
  private void setBounds() {
    editorPane.setBounds(bw, bw+titleh, pw, ph);
    if (scrollPane != null)
      scrollPane.setBounds(bw, bw+titleh, pw, ph);
  }

  @Override
  public void setValue(String content) {
    editorPane.setText(content);
  }

  /**
   * With the text/html content type, this returns the document's HTML markup, which can differ
   * from the string passed in.
   */
  @Override
  public String getValue() {
    return editorPane.getText();
  }
  
  @Override
  public void setWidgetTheme(Object oprsTheme) {
    super.setWidgetTheme(oprsTheme);
    editorPane.setForeground(theme.getWidgetForeground());
    editorPane.setBackground(theme.getWidgetBackground());
  }
  
  @Override
  public void setTheme(Theme theme) {
    super.setTheme(theme);
    editorPane.setBackground(theme.cwbg);
    editorPane.setForeground(theme.cwfg);
  }
  
  /**
   * Reads the button field rather than mx; button 3 closes the widget unless flag 1 is set, and
   * every other event returns -1.
   */
  @Override
  protected int processEventMessage (String type, int mx, Object arg) {
    if (button==3 && !is(1)) { close(); return 1; }
    else return -1;
  }
  
}
