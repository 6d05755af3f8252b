/*
 * A small Swing HTML viewer: a JEditorPane under a toolbar with Back, Forward, Refresh and Browser
 * buttons and a URL field. Every button, Enter in the URL field and link click reaches a private
 * handler through one FormListener. showDocument loads a page and, only on success, inserts it
 * into the history list after currentPos. back and forward move currentPos, backPos and forwardPos
 * through that list while holding the list's lock. The Browser button and the static browse hand a
 * URL to the system Desktop.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import nxm.sys.lib.Shell;

/**
 * A Simple HTML Browser, based on {@link javax.swing.JEditorPane}.
 * <p>
 * This implementation does not handle the task of completely reproducing
 * the web content. Use a good web browser for viewing the content.
 */
public class MJBrowser extends JPanel implements MJHelp.DocViewerIF {
  private static final long serialVersionUID=2012102410330L;
  /* history of shown URLs for the BACK and FORWARD buttons */
  private ArrayList<URL> history = new ArrayList<>();
  /** Currently shown URL in history.get(index) */
  private int currentPos = -1;
  /** Position in history to go BACK to in back(). */
  private int backPos = -1;
  /** Position in history to go FORWARD to in forward(). */
  private int forwardPos = -1;
  /* print stack traces of failed actions to the console */
  private boolean debug = true;
  /**
   * Stays null when getDesktop throws, for example in a headless or unsupported environment. Then
   * the Browser button stays disabled and browse returns false.
   */
  private static Desktop desktop = null;
  static {
    try { desktop = Desktop.getDesktop(); }
    catch( Exception e ) { Shell.warning("Unable to get java.awt.Desktop instance for using browse(URI) method: "+e); }
  }

  /* Creates new form MJBrowser */
  public MJBrowser() {
    initComponents();
    // initComponents disables the button, so it is turned on only when a Desktop was obtained.
    inBrowser.setEnabled( desktop != null );
  }

  /** Display HTML page if available, otherwise print message. */
  private boolean displayURL(URL url) { boolean r=false; try {
    // The field shows the requested URL even when loading fails. On failure the pane shows a
    // message, and showDocument then leaves the history unchanged.
    jURL.setText(url.toString());
    jEditorPane.setPage(url);
    r=true;
  }
  catch( FileNotFoundException fnf ) {
    jEditorPane.setText("Specified file to display not found:\n"+url);
  }
  catch( Exception e ) {
    String msg="Cannot render this document. Open this URL in your web browser to display the contents:\n"+url;
    jEditorPane.setText(msg);
  }
  return r;
}
  /** Handle action and hyperlink events. */
  private class FormListener implements ActionListener, HyperlinkListener {
    FormListener() {}

    @Override
    public void actionPerformed(ActionEvent evt) {
      // Handlers are chosen by comparing the event source with the widget fields; a text field
      // fires its action when Enter is pressed.
      if( evt.getSource() == back ) back(evt);
      else
      if( evt.getSource() == forward ) forward(evt);
      else
      if( evt.getSource() == refresh ) refresh(evt);
      else
      if( evt.getSource() == inBrowser ) browser(evt);
      else
      if( evt.getSource() == jURL ) jURLActionPerformed(evt);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent evt) {
      if( evt.getSource() == jEditorPane ) jEditorPaneHyperlinkUpdate(evt);
    }
  }

  private void initComponents() {
        JPanel jPanel1 = new JPanel();
        JToolBar jToolBar1 = new JToolBar();
        back = new JButton();
        forward = new JButton();
        refresh = new JButton();
        inBrowser = new JButton();
        jURL = new JTextField();
        JScrollPane jScrollPane1 = new JScrollPane();
        jEditorPane = new JEditorPane();

        FormListener fl = new FormListener();

        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setPreferredSize(new Dimension(640, 480));
        setLayout(new BorderLayout());

        jPanel1.setLayout(new BorderLayout());

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        back.setFont(new Font("Dialog", 1, 10));
        back.setText("Back");
        back.setToolTipText("Go back one page");
        back.setEnabled(false);
        back.addActionListener(fl);

        jToolBar1.add(back);

        forward.setFont(new Font("Dialog", 1, 10));
        forward.setText("Forward");
        forward.setToolTipText("Go forward one page");
        forward.setEnabled(false);
        forward.addActionListener(fl);

        jToolBar1.add(forward);

        refresh.setFont(new Font("Dialog", 1, 10));
        refresh.setText("Refresh");
        refresh.setToolTipText("Reload current page");
        refresh.addActionListener(fl);

        jToolBar1.add(refresh);

        inBrowser.setFont(new Font("Dialog", 1, 10));
        inBrowser.setText("Browser");
        inBrowser.setToolTipText("Display page in browser (Java6 only)");
        inBrowser.setDefaultCapable(false);
        inBrowser.setEnabled(false);
        inBrowser.setFocusable(false);
        inBrowser.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        inBrowser.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        inBrowser.addActionListener(fl);

        jToolBar1.add(inBrowser);

        jPanel1.add(jToolBar1, BorderLayout.LINE_START);

        jURL.setFont(new Font("Dialog", 0, 10));
        jURL.setText("URL");
        jURL.setToolTipText("URL of content. Open this URL in a web browser for better formatting.");
        jURL.setDragEnabled(true);
        jURL.addActionListener(fl);

        jPanel1.add(jURL, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.NORTH);

        jEditorPane.setBorder(null);
        jEditorPane.setContentType("text/html");
        jEditorPane.setEditable(false);
        jEditorPane.setAlignmentX(0.0F);
        jEditorPane.setAlignmentY(0.0F);
        jEditorPane.setMargin(new Insets(0, 0, 0, 0));
        jEditorPane.addHyperlinkListener(fl);

        jScrollPane1.setViewportView(jEditorPane);

        add(jScrollPane1, BorderLayout.CENTER);

    }
  /**
   * Browse the URL in the browser used from the user's operating system.
   *
   * @param url URL for external browser.
   * @return true if system was able to open the URL in a browser.
   */
  public static boolean browse(URL url) {
    boolean r=false;
    if( desktop!=null && url!=null ) { try {
      // A URL that is not a valid URI throws here; the trace is printed and false is returned.
      URI uri=new URI(url.toString());
      desktop.browse( uri );
      r=true;
    }
    catch( Exception e ) { Shell.printStackTrace(e); }
    }
    return r;
  }

  /** Show HTML page for URL. */
  @Override
  public boolean showDocument(URL url) {
    boolean r=displayURL(url);
    // Example with history [A,B] after going back, so currentPos 0 and backPos -1: showing C makes
    // currentPos 1, inserts C to give [A,C,B], sets backPos 0, then trims B, leaving [A,C].
    if( r ) { synchronized( history ) {
      currentPos++;
      history.add(currentPos,url);
      if( currentPos>0 ) backPos++;
      back.setEnabled(backPos>=0);
      for( int i=history.size()-1; i > currentPos; i-- ) history.remove(i); // delete all "old" forward pages
      forwardPos=-1;
      forward.setEnabled(false);
    }}
    return r;
  }

  private void browser(ActionEvent evt) {
    if (currentPos < 0)
      return;

    try {
      browse(history.get(currentPos));
    }
    catch( Exception e ) { if( debug ) e.printStackTrace(); }
  }

  private void jEditorPaneHyperlinkUpdate(HyperlinkEvent evt) {
    if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // Links that target a frame are resolved inside the document and are not added to the
      // history.
      if (evt instanceof HTMLFrameHyperlinkEvent) {
        ((HTMLDocument)jEditorPane.getDocument()).processHTMLFrameHyperlinkEvent(
              (HTMLFrameHyperlinkEvent)evt);
      } else {
        showDocument(evt.getURL());
      }
    }
  }
  private void jURLActionPerformed(ActionEvent evt) {
    try {
      // Text that is not a well-formed URL throws, so nothing is shown and the history is kept.
      URL url=new URL(jURL.getText());
      showDocument(url);
    }
    catch( Exception e ) { if( debug ) e.printStackTrace(); }
  }
  private void refresh(ActionEvent evt) {
    if (currentPos < 0)
      return;

    URL url=history.get(currentPos);

    try {
      // setPage does not reload a URL that is already shown, so the stream is read directly. The
      // history does not change.
      java.io.InputStream is=url.openStream();
      jEditorPane.read(is, url);
    }
    catch( Exception e ) {
      jEditorPane.setText("Unable to refresh contents of URL: "+url+"\n"+e);
    }
  }
  /**
   * Example with [A,B] after going back (currentPos 0, forwardPos 1): forward shows B, sets
   * backPos 0, currentPos 1 and forwardPos 2. Forward is then disabled because 2 equals the size.
   */
  private void forward(ActionEvent evt) { synchronized( history ) {
    int s=history.size();
    if( forwardPos < s ) {
      URL url=history.get(forwardPos);
      backPos=currentPos;
      currentPos=forwardPos;
      forwardPos++;
      back.setEnabled(true);
      displayURL(url);
    }
    else forwardPos=-1; // Oops, got something wrong in the list
    if( forwardPos < 0 || forwardPos >= s ) forward.setEnabled(false);
  }}
  /**
   * Example with [A,B], currentPos 1 and backPos 0: back shows A, sets forwardPos 1, currentPos 0
   * and backPos -1, so Back is then disabled.
   */
  private void back(ActionEvent evt) { synchronized( history ) {
    if( backPos >= 0 ) {
      URL url=history.get(backPos);
      // keep history of all entries as we go "back"
      forwardPos=currentPos;
      currentPos=backPos;
      backPos--;
      forward.setEnabled(true);
      displayURL(url);
    }
    if( backPos < 0 ) back.setEnabled(false);
  }}

  /**
   * These are created in initComponents, and FormListener matches event sources against them by
   * identity.
   */
  JButton back;
  JButton forward;
  JButton inBrowser;
  JEditorPane jEditorPane;
  JTextField jURL;
  JButton refresh;
}
