/*
 * Provides a Swing search panel over a help index: a status line, a query field, a search button
 * and a results list of Lucene Documents. Each insert or removal in the query field runs
 * performSearch with the unfinished-query check. Enter or the button runs it without that check.
 * performSearch asks the Help.Searcher built by setIndexPath for up to maxResults+1 hits, fills
 * resultsModel and reports a count. Choosing a hit turns its "path" field into a file URL for the
 * DocViewerIF. runAsApplication hosts the panel in a JFrame that opens URLs through MJBrowser.
 * HelpApplet resolves the index path from applet parameters and opens documents through the applet
 * context.
 */
package nxm.sys.libg;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nxm.sys.intr.Help;
import nxm.sys.lib.CoreIO;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.StringUtil;

import org.apache.lucene.document.Document;

/**
 *
 * implements a GUI presentation layer for NeXtMidas help/search using {@link Help.Searcher}.
 * 
 * if running in a JApplet browser, the HTML document MUST set the path to calculate the relative path 
 * to the index using the index parameter in the applet tag:
 * <pre>
 * {@code
 * <HTML>
 * 	<HEAD> <TITLE>Example</TITLE> 	</HEAD> 
 * 	<BODY bgcolor="white">
 *  <P>
 *   <applet code="nxm.sys.libg.MJHelp$HelpApplet" codebase="js/nxm/sys/libg" archive="nxm-apps.jar" width="600" height="600">
 *    <param name="index" value="../../../lucene/nxhelp/index"> 
 *   </applet>
 *  </P>  
 * </BODY>
 * </HTML>
 * }
 * </pre>
 * 
 */
@SuppressWarnings("serial")
public class MJHelp extends JPanel {
    /**
     * Status text shown once the searcher is ready, and again whenever the trimmed query is empty.
     */
    private static final String ENTER_SEARCH_MSG = "Enter your search";
    /**
     * Stays null until setIndexPath succeeds; while it is null, performSearch returns without
     * touching the list or the status line.
     */
    private Help.Searcher searcher;
    /**
     * Model behind the results JList; it holds the Document hits of the latest search and is
     * cleared whenever a search gets past the null-searcher check.
     */
    private DefaultListModel resultsModel = new DefaultListModel();
    /**
     * Receives the file URL of the chosen hit in showResultHit. It is set through setViewer: to an
     * anonymous browser viewer in runAsApplication, or to the applet itself in HelpApplet.
     */
    private DocViewerIF viewer;
    /**
     * When true, the renderer appends " - path" to hits that have a title. HelpApplet sets it from
     * its showPath parameter.
     */
    private boolean showPathInResults = false;
    /**
     * Static, so one flag is shared by every panel and applet in the JVM; HelpApplet.init sets it
     * from the debug parameter.
     */
    private static boolean debug = false;
    /**
     * performSearch requests one hit more than this limit so it can tell whether more exist; with
     * 100 it asks for 101.
     */
    private int maxResults = 100; // maximum search results. negative means unlimited.
    private Cursor waitCursor;

    /**
     * initComponents must run first, because requestFocusForSearch uses queryInput, which
     * initComponents creates; the boolean result of the focus request is ignored here.
     */
    public MJHelp() throws HeadlessException {
        super();
        initComponents();
        waitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );
        requestFocusForSearch();
    }
    
    private DefaultListModel getResultsModel() {
        return resultsModel;
    }

    /**
     * set index path for the searcher
     * @param indexPath full path of the index
     * @see HelpApplet
     */
    public void setIndexPath( String indexPath ) {
        // Collects a failure so that exactly one error line replaces the status text.
        String errMsg = null;
        try {
            // If the constructor throws, the assignment never happens and any earlier searcher
            // stays in use.
            searcher = new Help.Searcher( indexPath );
            showMessage( ENTER_SEARCH_MSG );
        } catch ( IOException e ) {
            // An IOException shows the path and the exception text. Any other exception prints its
            // stack trace and shows a shorter message.
            errMsg = "Could not initialize help for index path=" + indexPath + " " + e;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "Could not initialize help! See console for stack trace.";
        }
        if (  errMsg != null ) {
            showMessage( errMsg );
        }
    }
    
    public boolean requestFocusForSearch() {
        // requestFocusInWindow returns false when focus cannot be granted, for example before the
        // panel is in a displayed window.
        return queryInput.requestFocusInWindow();
    }
    
    public DocViewerIF getViewer() {
        return viewer;
    }
    
    /**
     * set the viewer to display URLs of help documents
     * @param viewer
     */
    public void setViewer(DocViewerIF viewer) {
        this.viewer = viewer;
    }
    
    public void setMaxResults( int max ) {
        // The new limit applies from the next search on; the current list is not trimmed. A
        // negative value lifts the limit.
        maxResults = max;
    }
    
    /**
     * set max results using popup menu command name
     * @param cmd
     * @return Integer number if cmd is parse-able as an integer. null otherwise.
     */
    protected Integer setMaxResults( String cmd ) {
        // cmd comes from a radio item's action command: "100", "500" or "-1".
        Integer newmaxres = null;
        try {
            // A non-numeric command makes Integer.valueOf throw; the catch swallows it, so
            // maxResults stays unchanged and null is returned.
            newmaxres = Integer.valueOf( cmd );
            setMaxResults( newmaxres.intValue() );
        } catch ( Exception e ) {
            
        }
        return newmaxres;
    }
    
    private void showMessage( String message ) {
        // The message doubles as the tooltip, so text too long for the one-line field can still be
        // read by hovering.
        showMessage( message, message );
    }
    
    private void showMessage( String message, String tooltip ) {
        // Does nothing until initComponents has created the status field.
        if ( statusLabel != null ) {
            statusLabel.setText( message );
            // Moves the caret back to the start, so the beginning of a long message is the part
            // shown in the narrow field.
            statusLabel.moveCaretPosition( 0 );
            // A null tooltip leaves the previous tooltip in place; runAsApplication passes its own
            // tooltip text instead.
            if( tooltip != null ) {
                statusLabel.setToolTipText( tooltip );
            }
        }
    }

    private static void debug(String s) {
        // Prints only while the shared static debug flag is on.
        if ( debug ) {
            System.out.println( s );
        }
    }
    
    private static void warn( String msg, Throwable t ) {
        // The warning line is always printed; the stack trace is printed only when debug is on and
        // a throwable was given.
        System.out.println("WARN: " + msg );
        if ( debug && t != null ) {
            t.printStackTrace( System.out );
        }
    }
    
    /**
     *  init GUI components
     */
    private void initComponents() {

        // Every component is created before any listener is wired, because FormListener picks its
        // handler by comparing event sources with these fields.
        popupMenu = new JPopupMenu();
        radioMaxResults100 = new JRadioButtonMenuItem();
        radioMaxResults500 = new JRadioButtonMenuItem();
        radioMaxResultsUnlimited = new JRadioButtonMenuItem();
        // The ButtonGroup keeps the three limit items mutually exclusive. The 100 item starts
        // selected to match the default maxResults.
        final ButtonGroup maxResultsGroup = new ButtonGroup();
        statusLabel = new JTextField();
        queryInput = new JTextField();
        executeQuery = new JButton();
        JScrollPane jScrollPane1 = new JScrollPane();
        results = new JList();

        // One listener handles action, key and mouse events for all the components and dispatches
        // by event source.
        FormListener formListener = new FormListener();

        popupMenu.setToolTipText("Search Options");

        maxResultsGroup.add(radioMaxResults100);
        radioMaxResults100.setMnemonic('1');
        radioMaxResults100.setSelected(true);
        radioMaxResults100.setText("100 Max Results");
        radioMaxResults100.setToolTipText("Set Max Search Results to 100");
        // The action command is parsed by setMaxResults(String) into the new limit.
        radioMaxResults100.setActionCommand("100");
        radioMaxResults100.addActionListener(formListener);
        popupMenu.add(radioMaxResults100);

        maxResultsGroup.add(radioMaxResults500);
        radioMaxResults500.setMnemonic('5');
        radioMaxResults500.setText("500 Max Results");
        radioMaxResults500.setToolTipText("Set Max Search Results to 500");
        radioMaxResults500.setActionCommand("500");
        radioMaxResults500.addActionListener(formListener);
        popupMenu.add(radioMaxResults500);

        maxResultsGroup.add(radioMaxResultsUnlimited);
        radioMaxResultsUnlimited.setMnemonic('u');
        radioMaxResultsUnlimited.setText("Unlimited Max Results");
        radioMaxResultsUnlimited.setToolTipText("Set max search results to be unlimited");
        // "-1" becomes a negative limit, which performSearch treats as no limit.
        radioMaxResultsUnlimited.setActionCommand("-1");
        radioMaxResultsUnlimited.addActionListener(formListener);
        popupMenu.add(radioMaxResultsUnlimited);

        popupMenu.getAccessibleContext().setAccessibleName("Search Options");

        setBorder(BorderFactory.createEtchedBorder());
        // Children that call setInheritsPopupMenu(true) show this same limit menu on a
        // right-click.
        setComponentPopupMenu(popupMenu);

        // A non-editable, borderless, transparent text field that looks like a label, while its
        // text can still be selected and dragged.
        statusLabel.setBackground(UIManager.getDefaults().getColor("Label.background"));
        statusLabel.setEditable(false);
        statusLabel.setFont(new Font("Dialog", 0, 11));
        statusLabel.setText("status label");
        statusLabel.setToolTipText("status/informational messages");
        statusLabel.setAlignmentX(1.0F);
        statusLabel.setBorder(null);
        statusLabel.setDragEnabled(true);
        statusLabel.setInheritsPopupMenu(true);
        statusLabel.setOpaque(false);
        statusLabel.setRequestFocusEnabled(false);

        queryInput.setToolTipText("Enter your search here. Boolean operators (AND, OR, +, -, NOT), groupings using parentheses, and wildcards (*, ?) can be used.");
        queryInput.setDragEnabled(true);
        queryInput.setFocusCycleRoot(true);
        queryInput.setInheritsPopupMenu(true);
        // Fires for each character inserted or removed, so searches run while the user types;
        // passing typing=true holds back queries that look unfinished.
        queryInput.getDocument().addDocumentListener(new DocumentListener(){
            // Attribute changes do not alter the query text, so there is nothing to search for
            // here.
            public void changedUpdate(DocumentEvent document){
            }
            public void insertUpdate(DocumentEvent document){
                performSearch(queryInput.getText(), true);
            }
            public void removeUpdate(DocumentEvent document){
                performSearch(queryInput.getText(), true);
            }
        });
        // Pressing Enter in the field fires an action event that runs a full search without the
        // unfinished-query check.
        queryInput.addActionListener(formListener);

        executeQuery.setFont(new Font("Dialog", 1, 10));
        executeQuery.setText("search");
        executeQuery.setToolTipText("");
        executeQuery.setMargin(new Insets(2, 5, 2, 5));
        executeQuery.addActionListener(formListener);

        jScrollPane1.setInheritsPopupMenu(true);

        // The list shows resultsModel entries through ResultsRenderer, which adds numbering and
        // tooltips.
        results.setModel(getResultsModel());
        results.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        results.setCellRenderer(new ResultsRenderer());
        results.setInheritsPopupMenu(true);
        // A mouse click on the list or the Enter key opens the selected hit.
        results.addMouseListener(formListener);
        results.addKeyListener(formListener);
        jScrollPane1.setViewportView(results);

        // Layout: the status line on top, the query field and button sharing one row, and the
        // scrolling list taking the remaining height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(statusLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(queryInput, GroupLayout.DEFAULT_SIZE, 203, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(executeQuery)))
                .addContainerGap())
        );
        // The status line is fixed at 14 pixels high. The button sits in a non-resizable parallel
        // group with minimum and preferred size 0, so it takes the height of the query field.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(executeQuery, 0, 0, Short.MAX_VALUE)
                    .addComponent(queryInput, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)
                .addContainerGap())
        );

    }

    /**
     * button/text field/list action/mouse/key listener for GUI components
     */
    private class FormListener implements ActionListener, KeyListener, MouseListener {
        FormListener() {
        }

        /**
         * Sources are compared by identity with the component fields. The three radio items share
         * one handler because each carries its limit in its action command.
         */
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == MJHelp.this.queryInput) {
                MJHelp.this.queryInputActionPerformed(event);
            }
            else if (event.getSource() == MJHelp.this.executeQuery) {
                MJHelp.this.executeQueryActionPerformed(event);
            }
            else if (event.getSource() == MJHelp.this.radioMaxResults100) {
                MJHelp.this.setMaxResultsActionPerformed(event);
            }
            else if (event.getSource() == MJHelp.this.radioMaxResults500) {
                MJHelp.this.setMaxResultsActionPerformed(event);
            }
            else if (event.getSource() == MJHelp.this.radioMaxResultsUnlimited) {
                MJHelp.this.setMaxResultsActionPerformed(event);
            }
        }

        /**
         * Only key presses on the results list are forwarded; resultsKeyPressed then reacts to
         * Enter alone.
         */
        public void keyPressed(KeyEvent event) {
            if (event.getSource() == MJHelp.this.results) {
                MJHelp.this.resultsKeyPressed(event);
            }
        }

        public void keyReleased(KeyEvent event) {
        }

        public void keyTyped(KeyEvent event) {
        }

        /**
         * Any click on the list, even a single click, opens the selected hit.
         */
        public void mouseClicked(MouseEvent event) {
            if (event.getSource() == MJHelp.this.results) {
                MJHelp.this.resultsMouseClicked(event);
            }
        }

        public void mousePressed(MouseEvent event) {
        }

        public void mouseReleased(MouseEvent event) {
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }
    }

    private void executeQueryActionPerformed(ActionEvent event) {
        // Explicit searches pass typing=false, so a query ending in an operator goes to the parser
        // and may produce the "Invalid search string" message.
        performSearch(queryInput.getText());
    }

    private void queryInputActionPerformed(ActionEvent event) {
        performSearch(queryInput.getText());
    }

    private void setMaxResultsActionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        setMaxResults( cmd );
    }

    private void resultsKeyPressed(KeyEvent event) {
        // Only Enter opens a hit; arrow keys keep their normal list navigation.
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            showResultHit();
        }
    }

    private void resultsMouseClicked(MouseEvent event) {
        // If nothing is selected, showResultHit catches the resulting index error.
        showResultHit();
    }

    /**
     * perform a search with the given query
     * @param queryStr search query
     */
    private void performSearch( String queryStr ) {
        // typing=false: the query runs even if it ends with an operator.
        performSearch( queryStr, false );
    }

    /**
     * perform a search with the given query
     * @param queryStr search query
     * @param typing true when called for each keystroke of the query field
     */
    private void performSearch( String queryStr, boolean typing ) {
        // Without an index this is a silent no-op; the status line keeps whatever setIndexPath
        // reported.
        if( searcher == null ) {
            return;
        }
        // The list is cleared before the empty-query return, so old hits disappear as soon as the
        // field is emptied.
        resultsModel.clear();
        // Trimming makes a query of only spaces count as empty.
        String query = queryStr.trim();
        if ( query.length() == 0 ) {
            showMessage( ENTER_SEARCH_MSG );
            return;
        }
        // performSearch runs on every keystroke through the document listener, so a typed query
        // ending in an operator or an open parenthesis is treated as unfinished. The list is left
        // empty rather than reporting a parse error on each key.
        if ( typing && ( query.matches( "(?s)(.*[\\s(])?(AND|OR|NOT)" ) || query.endsWith( "+" )
             || query.endsWith( "&&" ) || query.endsWith( "^" ) || query.endsWith( "||" ) || query.endsWith( "(" )
             || query.endsWith( "-" ) ) ) {
            // Example: "java AND" matches the pattern because AND follows a space, and "(foo" ends
            // with "(". "BRAND" does not match: the optional prefix must end in whitespace or "(",
            // and the whole text is not just AND.
            showMessage("Waiting for additional search terms...");
            return;
        }

        // The cursors are saved first so the finally block can restore them whether the query
        // succeeds, throws or errors.
        Cursor savedCursor = null;
        Cursor savedQueryCursor = null;
        try {
            savedCursor = getCursor();
            savedQueryCursor = queryInput.getCursor();
            setCursor(waitCursor);
            queryInput.setCursor(waitCursor);
            showMessage("Searching for " + query + " ...");
            // Example: with maxResults 100 the searcher is asked for 101 hits; if 101 return, 100
            // are listed under "100+ results found for: …".
            List<Document> hits = searcher.query( query, maxResults + 1 );
            int len = hits.size();
            
            String msg; 
            // For 0 and 1 hits the singular wording is used: "1 result found for: x".
            if ( len == 0 || len == 1 ) {
                msg = len + " result found for: " + query;
                
            } else {
                // Only a non-negative limit trims the list. With a negative limit every returned
                // hit is listed with a plain count.
                if( len > maxResults && maxResults >= 0 ) {
                    len = maxResults;
                    msg = len + "+ results found for: " + query;
                } else {
                    msg = len + " results found for: " + query;
                }
            }
            showMessage( msg );
            // len may have been cut to maxResults, so the extra hit requested as a probe is never
            // shown.
            for (int i = 0; i < len; i++) {
                resultsModel.addElement(hits.get(i));
            }
        } catch (Exception e) {
        	// Example: a parser message containing "column 5." gives "Invalid search string at
        	// column 5 - " plus the full message; the +7 skips "column " up to the next full stop.
        	String msg = "Invalid search string";
        	String emsg=e.getMessage();
        	int icolumn=emsg.indexOf("column");
        	if (icolumn!=-1) {
        		int ifullStop=emsg.indexOf('.', icolumn);
        		if (ifullStop!=-1)
        			msg+=" at column "+emsg.substring(icolumn+7,ifullStop);
        	}
        	msg +=" - "+emsg;
        	showMessage(msg);
            if ( statusLabel != null ) {
                statusLabel.setToolTipText( msg );
            }
            warn( "HelpApplet - caught exception. " + msg, e );
        } catch (Throwable t){
            String msg = "Reload this page/GUI OR restart browser to recover from: " + t.getMessage();
            showMessage(msg);
            if ( statusLabel != null ) {
                statusLabel.setToolTipText(msg);
            }
            warn("HelpApplet ERROR: " + msg, t);
        } finally {
            // The panel falls back to the default cursor when none was saved; the query field is
            // restored only if its old cursor was saved.
            if( savedCursor != null ) {
                setCursor( savedCursor );
            } else {
                setCursor( Cursor.getDefaultCursor() );
            }
            if ( savedQueryCursor != null ) {
                queryInput.setCursor( savedQueryCursor );
            }
        }
        
    }

    private void showResultHit() {
        // getSelectedIndex is -1 when nothing is selected; resultsModel.get(-1) then throws
        // ArrayIndexOutOfBoundsException, which the catch below treats as no selection.
        int i = results.getSelectedIndex();
        String urlName = "";
        try {
            Document document = (Document) resultsModel.get(i);
            if( document != null ) {
                // The "path" field is a local file path. File.toURI makes it absolute, resolving
                // it against the working directory, and escapes characters such as spaces before
                // it goes to the viewer.
                String path = document.get("path");
                urlName = path;
                viewer.showDocument( new File( path ).toURI().toURL() );
            }
        }catch (MalformedURLException e) {
            // Shows the path that could not be turned into a URL in the status line.
            showMessage("URL not found: " + urlName + " - " + e);
        } catch (ArrayIndexOutOfBoundsException e) {
        	// ignore no document was selected
        	if ( debug ) {
                // want stack trace.
                warn("showResultHit Exception: " + e, e);
            }
        }
    }

    /**
     * render each search result item in the list
     */
    private class ResultsRenderer extends DefaultListCellRenderer {
        /**
         * DefaultListCellRenderer returns a JLabel configured for selection and focus, so the cast
         * below holds; this method then replaces only the text and tooltip.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            int num = index + 1;
            if (value instanceof Document) {
                Document document = (Document) value;
                String scoreStr = document.get("score");
                String title = document.get("title");
                String path = document.get("path");
                // A missing or empty title falls back to the file name of the path. The path is
                // appended only to real titles, and only when showPathInResults is on.
                if ( (title != null) && ( ! title.equals( "" ) )) {
                    if ( showPathInResults && path != null ) {
                        title += " - " + path;
                    }
                } else {
                    title = new File( path ).getName();
                }
                JLabel label = (JLabel) ret;
                label.setText( num + ". " + title );
                // Example: index 0, title "Foo", path "/a/b.html", score "0.8" gives the text "1.
                // Foo" and the tooltip "1. /a/b.html (0.8)".
                label.setToolTipText( num + ". " + path + " (" + scoreStr + ")");
            }
            return ret;
        }
    }
    
    /**
     * show results in a JFrame app
     * @param frameTitle
     * @param indexPath full path of the search index
     * @param w
     * @param h
     * @param defaultCloseOp
     */
    public static void runAsApplication( final String frameTitle, final String indexPath, final int w, final int h, final Integer defaultCloseOp ) {
        // The frame is built on the event dispatch thread; this method returns before the window
        // appears.
        EventQueue.invokeLater(new Runnable(){
            public void run() {
                final JFrame frame = new JFrame(frameTitle);
                // A null close operation leaves the JFrame default, which hides the window on
                // close.
                if ( defaultCloseOp != null ) {
                    frame.setDefaultCloseOperation( defaultCloseOp );
                }
                MJHelp help = new MJHelp();
                help.setIndexPath( indexPath );
                // The viewer shows the URL in the status line, opens it with MJBrowser.browse and
                // reports true without checking the outcome.
                DocViewerIF viewer = new DocViewerIF() {
                    public boolean showDocument(URL url) {
                        String urlStr = url.toString();
                        help.showMessage( urlStr, "Open this URL: " + urlStr );
                        MJBrowser.browse( url );
                        return true;
                    }
                };
                help.setViewer(viewer);
                frame.getContentPane().add(help);
                frame.pack();
                // setSize after pack replaces the packed size with the requested width and height.
                frame.setSize( w, h );
                frame.setVisible(true);
            }
        });
    }
    
    
    public static void main(String[] args) {
        // args[0] is the index path; the window is 300 by 400 and exits the JVM when closed.
        runAsApplication( "NeXtMidas Help", args[0], 300, 400, new Integer(WindowConstants.EXIT_ON_CLOSE));
    }
    
    /**
     * applet hosting the help panel; documents are shown through the applet context
     */
    public static class HelpApplet extends JApplet implements DocViewerIF {
        /**
         * Created on the event thread during init; the applet registers itself as this panel's
         * viewer.
         */
        private MJHelp help;
        /**
         * Frame name from the "target" parameter, passed with every URL to the applet context.
         */
        private String target;
        private AppletContext appletContext;
    
        public HelpApplet() throws HeadlessException {
            super();
        }
    
        
        /**
         * The debug flag is set first so later debug calls print. invokeAndWait makes sure the
         * panel exists before setIndexPath is called on it.
         */
        public void init() {
            try {
                appletContext = getAppletContext();

                target = getParameter("target");
                debug = StringUtil.isTrue( getParameter("debug") );
                if ( debug ) {
                    debug("DEBUG messages to console are on.");
                }
                EventQueue.invokeAndWait( new Runnable() {
                    public void run() {
                        initComponents();
                    }
                } );
                String indexParam = getParameter("index");
                URL codeBase = getCodeBase();

                // A path that FileUtil.startsWithRootDir does not treat as rooted is resolved
                // against the codebase. For example, a codebase path ".../js/nxm/sys/libg/" joined
                // with "../../../lucene/nxhelp/index" gives the path to the index.
                if( ! FileUtil.startsWithRootDir( indexParam ) ) {
                    // best guess for building a valid index path
                    if( codeBase != null ) {
                        indexParam = codeBase.getPath() + indexParam;
                    } else {
                        // leave index param alone if unable to find index path
                        String tryFullpath = findHelpIndexPath( indexParam );
                        if ( tryFullpath != null ) {
                            indexParam = tryFullpath;
                        } else {
                            warn("Unable to figure out relative path to help/search index. Both codebase and docbase are null. Using index path as specified: " + indexParam, null);
                        }
                    }
                }
                help.setIndexPath( indexParam );
                // Read after the index is set; it only changes how later results are rendered.
                help.showPathInResults = StringUtil.isTrue(getParameter("showPath"));
                
            } catch ( Exception e ) {
                // Any failure during init is printed to the console, and the applet stays up with
                // whatever state it reached.
                e.printStackTrace();
            }
            
        }
        
        
        private void initComponents() {
            help = new MJHelp();
            help.setViewer(this);
            // Must run on the event thread; init calls it through invokeAndWait.
            getContentPane().add(help, BorderLayout.CENTER );
        }
    
        public boolean showDocument( URL url ) {
            // Returns false if init has not stored an applet context; otherwise it hands the URL
            // and target frame to the browser and reports true.
            boolean success = false;
            
            if ( appletContext != null ) {
                appletContext.showDocument( url, target );
                success = true;
            }

            return success;
        }
        
        /**
         * try find the index via this class's resource URL; the index path is 
         * resolved relative to the directory containing jars/nxm-sys.jar
         * @param serverIndexPath
         * @return absolute path for index, or null if not found
         */
        private String findHelpIndexPath( String serverIndexPath ) {
            String foundIndexPath = null;
            // The class's resource name, e.g. "nxm/sys/libg/MJHelp$HelpApplet.class", which is
            // used both for the lookup and for the jar suffix below.
            String classRelative = this.getClass().getName().replace( '.', '/' ) + ".class";
            URL thisClassResourceURL = this.getClass().getClassLoader().getResource( classRelative );
            if ( debug ) {
                debug("this class's resource URL  = " + thisClassResourceURL);
            }
            if (thisClassResourceURL != null) {
                String resourcePath = thisClassResourceURL.toString();

                // Dropping "jar:" turns "jar:file:/root/jars/nxm-sys.jar!/…" into a file URL that
                // FileUtil.toLocalFileName can convert.
                if( resourcePath.startsWith("jar:file:" ) ) {
                    // strip off the jar: prefix and cause rest to be file url
                    resourcePath = resourcePath.substring( 4 );
                }

                String localRscPath =  FileUtil.toLocalFileName(resourcePath);
                if ( debug ) {
                    debug("resource URL to local path = " + localRscPath );
                }
                String nmJar = "/jars/nxm-sys.jar!/" + classRelative;
                if( localRscPath != null ) {
                    int nmJarIdx = localRscPath.indexOf( nmJar );
                    // Example: in "/root/jars/nxm-sys.jar!/nxm/…" the suffix starts at 5, so
                    // substring(0, 6) gives "/root/", and the index is guessed as "/root/" plus
                    // the parameter. An index of 0 leaves no root and is skipped.
                    if ( nmJarIdx > 0 ) {
                        String nxmRootGuess = localRscPath.substring( 0, nmJarIdx + 1 );
                        String helpIndexGuess = nxmRootGuess + serverIndexPath;
                        if ( debug ) {
                            debug("possbile NMROOT path     = " + nxmRootGuess );
                            debug("possbile help index path = " + helpIndexGuess );
                        }
                        // The guess is returned only if it exists on disk; otherwise null tells
                        // init to warn and keep the parameter unchanged.
                        if( CoreIO.fexists( helpIndexGuess, true ) ) {
                            foundIndexPath = helpIndexGuess;
                        }
                    }
                }
            }
            
            return foundIndexPath;
        }
        
    }
    
    /**
     * URL/web page viewer
     */
    public interface DocViewerIF {
        /**
         * Returns whether the URL was handed to something able to show it.
         */
        public boolean showDocument( URL url );
    }

    /**
     * All component fields are assigned in initComponents, which the constructor runs first;
     * FormListener compares event sources against them.
     */
    protected JButton executeQuery;
    protected JPopupMenu popupMenu;
    protected JTextField queryInput;
    private JRadioButtonMenuItem radioMaxResults100;
    private JRadioButtonMenuItem radioMaxResults500;
    private JRadioButtonMenuItem radioMaxResultsUnlimited;
    protected JList results;
    protected JTextField statusLabel;

}
