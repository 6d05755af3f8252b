/*
 * Shows log messages in a window with three filter buttons and can copy each line to a text file.
 * open builds the window, eight scrolling color lists stacked in a CardLayout, and the error,
 * warning and info buttons. Messages then arrive through processMessage: LOG adds a time-stamped,
 * colored line to each list whose filter bits include its type, while BUTTON or LOGSTATUS flips a
 * filter. The card shown is the sum of the enabled buttons' bit values (error 1, warning 2, info
 * 4), so changing filters only swaps which prefilled list is visible.
 */
package nxm.sys.prim;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.libg.MWindow;

public class messagelog extends GPrimitive {

	/**
	 * Non-null only when /FILE was given; the start and stop stamps and every LOG line are copied
	 * to it.
	 */
	private Logger logfile;
	/**
	 * Each button's Value is its bit (error 1, warning 2, info 4) while on and 0 while off, and
	 * the three Values summed give the card name to show.
	 */
	private LogButton IBut;
	private LogButton WBut;
	private LogButton EBut;
	private Label LogLabel;

	private Panel LogPane;
	private CardLayout CL;
	/**
	 * Index i is a bitmask of visible types, so CLB[5] holds errors and info; handleLogMsg never
	 * fills CLB[0], which is the empty view shown when every filter is off.
	 */
	private ColorListBox[] CLB = new ColorListBox[8]; // One list per ERR/WARN/INFO filter combination

	private Color BGC; // Message Text Background color
	private Color FGC; // Message Text Foreground color
	/**
	 * Each color is used both for the lines of that type and for its button's label while the
	 * button is on.
	 */
	private Color ERRColor = Color.red;
	private Color WRNColor = Color.yellow;
	private Color INFColor = Color.white;

	public int open() {
		// Open log file buffer if specified
		if (MA.find("/FILE")) {
			// /BUFFER defaults to true; a buffered log is flushed only when logfile is closed,
			// while an unbuffered one is flushed after each line.
			if (MA.getState("/BUFFER", true))
				logfile = new Logger(true);
			else
				logfile = new Logger(false);
			logfile.open(MA.getFileName("/FILE"));
			logfile.writeln("Message log started at " + Time.tag());
		}

		// Open GUI
		String title = MA.getS("/TITLE", "NeXt Midas Message Log");
		// The window must exist before the buttons and lists are built, since they are added to
		// MW.panel and take its colors.
		MW = new MWindow(title, this);
		MW.open();
		MW.setSize(400, 200);
		MW.addTo(this); // Associate with me. This should never be done to me.
		MW.setTheme(MA.getO("/THEME"));
		// Read after the theme is applied, so the lists and the off-state buttons match the themed
		// panel.
		BGC = MW.panel.getBackground();
		FGC = MW.panel.getForeground();

		// On and Off buttons for display colors
		EBut = new LogButton("ERRORS ON", "ERRORS OFF", ERRColor, FGC, this);
		// Values are set to match the on state the buttons start in, giving the sum 7 that the
		// first card shown relies on.
		EBut.Value = 0x1;
		WBut = new LogButton("WARNINGS ON", "WARNINGS OFF", WRNColor, FGC, this);
		WBut.Value = 0x2;
		IBut = new LogButton("INFO ON", "INFO OFF", INFColor, FGC, this);
		IBut.Value = 0x4;
		EBut.addTo(MW);
		WBut.addTo(MW);
		IBut.addTo(MW);
		EBut.toggleOn();
		WBut.toggleOn();
		IBut.toggleOn();

		CL = new CardLayout();
		LogPane = new Panel();
		LogPane.setLayout(CL);

		// Trimming at 500 keeps each list to 500 label rows; card names are the decimal mask
		// values, matching the strings passed to CL.show.
		for (int i = 0; i < 8; i++) {
			CLB[i] = new ColorListBox(null, BGC, FGC);
			CLB[i].setTrim(true);
			CLB[i].setTrimSize(500);
			LogPane.add(CLB[i], "" + i);
		}

		MW.panel.add(LogPane);
		CL.show(LogPane, "7"); // Ensure all selected
		LogLabel = new Label("TYP   DAY        TIME        YEAR  TEXT");
		MW.panel.add(LogLabel);

		resize(); // To set sizing of panels

		// If Defaults Set, toggle the appropriate buttons
		if (!MA.getState("/ERROR", true))
			handleButtonMsg(new Message(new String("BUTTON"), 2, new String("ERR")));
		// Every button starts on, so a switch given as false sends one toggle through
		// handleButtonMsg, the same path a click takes; that method reads only the data string,
		// not the info value.
		if (!MA.getState("/WARN", true))
			handleButtonMsg(new Message(new String("BUTTON"), 1, new String("WARN")));
		if (!MA.getState("/INFO", true))
			handleButtonMsg(new Message(new String("BUTTON"), 0, new String("INFO")));
		return 0;
	}

	public int process() {
		return -1;
	}

	public int processMessage(Message m) {
		// When thisIsMe() is false the message is put on MQ instead of being handled here;
		// MButton.processEvent also calls this method, passing its constructor label as data.
		if (!thisIsMe())
			MQ.put(m);
		else if (m.name.equals("RESIZE"))
			resize();
		else if (m.name.equals("EXIT"))
			return 9;
		else if (m.name.equals("LOG"))
			handleLogMsg(m);
		else if (m.name.equals("LOGSTATUS"))
			handleLogStatusMsg(m);
		else if (m.name.equals("BUTTON") && (m.data != null))
			handleButtonMsg(m);
		return 0;
	}

	public int close() {
		// The window is closed before the stop stamp is written; with /BUFFER the log reaches disk
		// when logfile.close flushes it.
		MW.close();
		if (logfile != null) {
			logfile.writeln("Message log stopped at " + Time.tag());
			logfile.close();
		}
		return 0;
	}

	public void resize() {
		// Returns early if RESIZE arrives before open has built the widgets.
		if ((LogPane == null) || (EBut == null) || (WBut == null) || (IBut == null))
			return;
		int w1, w2, h1, h2;
		int width;
		int height;

		// For a 400x200 window: the label takes y 0 to 20, the log pane starts at y 22 with height
		// 172, and three 133-pixel buttons sit at x 0, 133 and 266 on y 158.
		h1 = 20; // Height of Buttons
		w1 = MW.pos.w;
		h2 = MW.pos.h;
		width = MW.pos.w;
		height = MW.pos.h;
		w2 = w1 / 3;
		LogLabel.setBounds(0, 0, width, h1);
		LogPane.setBounds(0, 22, width, height - 28);
		EBut.resize(0, h2 - h1 - 2, w2, h1);
		WBut.resize(w2, h2 - h1 - 2, w2, h1);
		IBut.resize(2 * w2, h2 - h1 - 2, w2, h1);
		for (int i = 0; i < 8; i++) {
			CLB[i].setBounds(0, 22, width, height - 25);
		}
	}

	/**
	 * Handles property changes at run time and returns value unchanged; FONTB sets a monospaced
	 * font of the given point size on the three buttons.
	 */
	public Object setKey(String key, Object value) {
		if (key.equals("FONT")) {
			new Font("monospaced", Font.PLAIN, Convert.o2l(value));
			resize();
		}
		else if (key.equals("FONTH")) {
			new Font("monospaced", Font.PLAIN, Convert.o2l(value));
			resize();
		}
		else if (key.equals("FONTB")) {
			Font font = new Font("monospaced", Font.PLAIN, Convert.o2l(value));
			EBut.setFont(font);
			WBut.setFont(font);
			IBut.setFont(font);
			resize();
		}
		else if (key.equals("THEME")) {
			// The theme's panel colors are pushed to every widget; the buttons' new OffColor only
			// shows at their next toggleOff, and rows already in the lists keep the colors they
			// were added with.
			MW.setTheme((String) value);
			M.info("Changing colors: " + MW.panel.getBackground());
			BGC = MW.panel.getBackground();
			EBut.setBackground(BGC);
			WBut.setBackground(BGC);
			IBut.setBackground(BGC);
			LogLabel.setBackground(BGC);
			LogPane.setBackground(BGC);
			for (int i = 0; i < 8; i++) {
				CLB[i].setListBackground(BGC);
			}
			FGC = MW.panel.getForeground();
			EBut.OffColor = FGC;
			WBut.OffColor = FGC;
			IBut.OffColor = FGC;
			LogLabel.setForeground(FGC);
			// Repaints at once so the new list background shows without waiting for the next
			// update.
			LogPane.paintAll(LogPane.getGraphics());
		}
		return (value);
	}

	// Toggles the display filter named in the status message
	private void handleLogStatusMsg(Message m) {
		// m.data names the type by prefix ERR or WARN, and any other string means info; because
		// handleButtonMsg reads only the data string, each call flips the named filter once.
		String type = (String) m.data;
		if (type.startsWith("ERR")) {
			int value = (m.info == 0) ? 0 : 1;
			handleButtonMsg(new Message(new String("BUTTON"), value, new String("ERR")));
		}
		else if (type.startsWith("WARN")) {
			int value = (m.info == 0) ? 0 : 2;
			handleButtonMsg(new Message(new String("BUTTON"), value, new String("WARN")));
		}
		else {
			int value = (m.info == 0) ? 0 : 4;
			handleButtonMsg(new Message(new String("BUTTON"), value, new String("INFO")));
		}
	}

	// Adds a log message to every list whose filter includes its type
	private void handleLogMsg(Message m) {
		// Indexed by m.info: 0 info, 1 warning, 2 error; values above 2 get the UNK tag and keep
		// mask 8.
		String[] types = { "INF", "WRN", "ERR", "UNK" };
		Date now = Calendar.getInstance().getTime();
		Color color = null;
		int mask = 8;
		String line;
		// Date.toString gives weekday, month, day, time, zone and year, which is the order of
		// columns in the header label.
		if (m.info > 2)
			line = "UNK  " + now.toString() + "  " + m.data;
		else
			line = types[m.info] + "  " + now.toString() + "  " + m.data;
		switch (m.info) {
		case 0:
			color = INFColor;
			mask = 4;
			break;
		case 1:
			color = WRNColor;
			mask = 2;
			break;
		case 2:
			color = ERRColor;
			mask = 1;
			break;
		default:
			break;
		}
		// A line goes to list i when i contains its bit, so an info line with mask 4 lands in
		// lists 4, 5, 6 and 7. Mask 8 matches no i from 1 to 7, so a line of unknown type reaches
		// only the log file. Every list is scrolled to its end, whether or not it got the line.
		for (int i = 1; i < 8; i++) {
			if ((i & mask) == mask)
				CLB[i].addListItem(line, BGC, color);
			CLB[i].scrollToBottom();
		}
		if (logfile != null)
			logfile.writeln(line);
	}

	// Toggles a filter button and shows the list matching the active filters
	private void handleButtonMsg(Message m) {
		// Prefix matching accepts both the button labels (ERRORS ON, WARNINGS ON, INFO ON) and the
		// short names ERR, WARN and INFO.
		String type = (String) m.data;
		if (type.startsWith("ERR")) {
			EBut.toggleState();
			EBut.Value = EBut.selected ? 1 : 0;
		}
		else if (type.startsWith("WARN")) {
			WBut.toggleState();
			WBut.Value = WBut.selected ? 2 : 0;
		}
		else {
			IBut.toggleState();
			IBut.Value = IBut.selected ? 4 : 0;
		}
		// With errors on, warnings off and info on, the sum is 1+0+4 = 5, and card 5 has been
		// collecting errors and info all along, so nothing is refiltered.
		CL.show(LogPane, "" + (EBut.Value + WBut.Value + IBut.Value));
	}

	/* PRIVATE CLASSES */

	// Handles the Log Button Message
	private class LogButton extends MButton {
		private static final long serialVersionUID = 2012122811331L;
		/**
		 * While off, the label uses OffColor, which open and the THEME key set to the panel
		 * foreground.
		 */
		private Color OnColor;
		private Color OffColor;
		private String OnText;
		private String OffText;
		/**
		 * Tracks the on state; handleButtonMsg derives Value from it after each toggle.
		 */
		private boolean selected;
		private int Value;

		// Constructor--------------------------------------------
		private LogButton(String On, String Off, Color OnC, Color OffC, MessageHandler mh) {
			super(On, mh);
			OnText = On;
			OffText = Off;
			OnColor = OnC;
			OffColor = OffC;
			// A new button starts on; open then sets Value to match.
			toggleOn();
		}

		// toggleState()------------------------------------------
		private void toggleState() {
			if (selected)
				toggleOff();
			else
				toggleOn();
		}

		// toggleOn()---------------------------------------------
		private void toggleOn() {
			setLabel(OnText);
			setForeground(OnColor);
			selected = true;
		}

		// ToggleOff()--------------------------------------------
		private void toggleOff() {
			setLabel(OffText);
			setForeground(OffColor);
			selected = false;
		}
	}

	// File writer class
	private class Logger {
		private boolean _buffered;
		/**
		 * Set only when the FileWriter was created; otherwise writeln and close do nothing and
		 * return false.
		 */
		private boolean _writeable;
		private PrintWriter _writer;

		// Logger()---------------------------------------------
		private Logger(boolean buffered) {
			_buffered = buffered;
			_writeable = false;
		}

		// open()---------------------------------------------
		public boolean open(FileName file) {
			// An empty path is replaced by M.io.getAuxPath("1") before the file is created.
			if ("".equals(file.getPath()))
				file.setPath(M.io.getAuxPath("1"));
			try {
				// FileWriter without the append flag overwrites any existing file of that name.
				FileWriter writer = new FileWriter(file.toString());
				if (_buffered)
					_writer = new PrintWriter(new BufferedWriter(writer));
				else
					_writer = new PrintWriter(writer);
				_writeable = true;
			} catch (Exception e) {
				// A failure to create the file turns logging off, and open still returns true, so
				// callers learn of it only from writeln returning false.
				_writeable = false;
			}
			return (true);
		}

		// writeln()----------------------------------------------
		public boolean writeln(String line) {
			if (_writeable == true) {
				try {
					// Each line ends in a bare newline, whatever the platform separator.
					_writer.write(line + "\n");
					if (!_buffered)
						_writer.flush();
				} catch (Exception e) {
					Shell.printStackTrace(e);
				}
				return (true);
			}
			else return (false);
		}

		// close()------------------------------------------------
		public boolean close() {
			if (_writeable == true) {
				try {
					_writer.flush();
					_writer.close();
				} catch (Exception e) {
					Shell.printStackTrace(e);
				}
				return (true);
			}
			else return (false);
		}
	}

	// Button Class------------------------------------------------------
	public class MButton extends Button
	{
		private static final long serialVersionUID = 2012122812331L;
		public Container panel;
		/**
		 * The constructor text, kept apart from Button's own label, so clicks keep sending it
		 * after toggleOn and toggleOff change the displayed text.
		 */
		public String label;
		public MessageHandler mh;
		
		//	MButton()------------------------------------------------------------
		public MButton(String name, MessageHandler mh)
		{
			super(name);
			this.initialize(name, mh);
		}

		//	MButton()------------------------------------------------------------
		public MButton(String name)
		{
			this(name, null);
		}

		//	initialize()---------------------------------------------------------
		private void initialize(String label, MessageHandler mh)
		{
			this.label = label;
			this.mh = mh;
			// Enabling these events lets processEvent see them without any listeners being
			// registered.
			this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
			this.enableEvents(AWTEvent.KEY_EVENT_MASK);
		}

		//	addTo()--------------------------------------------------------------
		public void addTo(MWindow mw)
		{
			panel = mw.panel;
			// Takes the window colors before joining its panel.
			this.setBackground(panel.getBackground());
			this.setForeground(panel.getForeground());
			panel.add(this);
		}
		
		//	close()--------------------------------------------------------------
		public void close()
		{
			if (panel != null)
				panel.remove(this);
		}

		//	processEvent()-------------------------------------------------------
		public void processEvent(AWTEvent e)
		{
			// Each mouse release sends a BUTTON message with info 0 and the constructor label,
			// then lets Button do its normal handling; mh must be set for this to work.
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
				{
				mh.processMessage(new Message("BUTTON",0,label));
				}
			super.processEvent(e);
		}

		//	resize()-------------------------------------------------------------
		public void resize(int x, int y, int w, int h)
		{
			this.setBounds(x,y,w,h);
		}		} // End of MButton Class


	// Scroll Pane Box--------------------------------------------------
	public class ColorListBox
			extends ScrollPane
	{
		private static final long serialVersionUID = 2012122813331L;
		/**
		 * Inner panel with a null layout: each row is a ListItem placed by hand, and the panel's
		 * height is LIWidth times the row count.
		 */
		private Panel P = new Panel();

		private GridLayout GL;
		/**
		 * SelectedItems holds the rows clicked while Selectable; ListItems holds every stored row
		 * in display order.
		 */
		private ArrayList<ListItem> SelectedItems;
		private ArrayList<ListItem> ListItems;

		private boolean Selectable;
		private boolean Trim;
		private int TrimSize;
		/**
		 * Row height in pixels, 14 by default, used for both the row bounds and the panel height.
		 */
		private byte LIWidth;

		//	ColorListBox()-------------------------------------------------------
		public ColorListBox()
		{
			this(null);
		}

		//	ColorListBox()-------------------------------------------------------
		public ColorListBox(String[] items)
		{
			this(items, Color.black);
		}

		//	ColorListBox()-------------------------------------------------------
		public ColorListBox(String[] items, Color textCol)
		{
			this(items, Color.white, textCol);
		}

		//	ColorListBox()-------------------------------------------------------
		public ColorListBox(String[] items, Color bgCol, Color textCol)
		{
			P.setBackground(bgCol); // Background Color of List box
			P.setLayout(null); // Easier internal resize
			this.add(P);
			SelectedItems = new ArrayList<ListItem>(100);
			ListItems = new ArrayList<ListItem>(100);
			Selectable = true;
			Trim = false;
			TrimSize = 0;
			LIWidth = 14;
			// Trim is still false here, so items passed to the constructor are never trimmed on
			// input.
			if (items != null) { // Add items
				for (int i = 0; i < items.length; i++) {
					addListItem(items[i], bgCol, textCol);
				}
			}
		}

		//	add()----------------------------------------------------------------
		public void addListItem(String item)
		{
			addListItem(item, Color.black);
		}

		//	add()----------------------------------------------------------------
		public void addListItem(String item, Color textCol)
		{
			addListItem(item, Color.white, textCol);
		}

		//	add()----------------------------------------------------------------
		public void addListItem(String item, Color bgCol, Color textCol)
		{
			ListItem li = new ListItem(item, bgCol, textCol); // New ListItem
			ListItems.add(li);
			drawListItem(li); // Draws list item
		}

		//    add()----------------------------------------------------------------
		public void addListItem(ListItem li)
		{
			// Takes a ready-made ListItem, whose mouse listener was attached when it was built.
			ListItems.add(li);
			drawListItem(li); // Draws list item
		}

		//	getNumberItems()-----------------------------------------------------        
		public int getNumberOfListItems()
		{
			return ListItems.size();
		}

		//	getNumberItems()-----------------------------------------------------        
		public int getNumberOfSelectedItems()
		{
			return SelectedItems.size();
		}

		//	getListItem()--------------------------------------------------------
		public ListItem getListItem(int i)
		{
			return ListItems.get(i);
		}

		//	getSelectedItems()---------------------------------------------------
		public String[] getSelectedItems()
		{
			String[] items = new String[SelectedItems.size()];
			for (int i = 0; i < SelectedItems.size(); i++) {
				items[i] = SelectedItems.get(i).getText();
			}
			return items;
		}

		//	clearSelectedItems()-------------------------------------------------
		public void clearSelectedItems()
		{
			// Deselects all selected items
			for (int i = 0; i < SelectedItems.size(); i++) {
				ListItem li = SelectedItems.get(i);
				li.setBackground(li.BGC);
				li.Selected = false;
			}
			SelectedItems.clear();
		}

		//	removeAllItems()-----------------------------------------------------
		public void removeAllItems()
		{
			ListItems.clear();
			SelectedItems.clear();
			P.removeAll();
		}

		//	removeListItem()-----------------------------------------------------
		public boolean removeListItem(String item)
		{
			boolean done = false;
			// Only the first row whose text equals item is dropped from ListItems; a selected row
			// is deselected first.
			for (int i = 0; i < ListItems.size(); i++) {
				ListItem li = ListItems.get(i);
				if (item.equals(li.getText())) { // If item found
					if (li.Selected) { // If required, deselect!
						deselectItem(li);
					}
					ListItems.remove(i); // Remove the item from the storage
					done = true;
					break;
				}
			}
			return done;
		}

		//	addTo()--------------------------------------------------------------
		public void addTo(MWindow mw)
		{
			Container panel = mw.panel;
			this.setBackground(panel.getBackground());
			panel.add(this);
		}

		//	scrollToBottom()-----------------------------------------------------
		public void scrollToBottom()
		{
			// The offset is the panel height minus the visible height: 40 rows of 14 pixels in a
			// 150-pixel viewport gives 560 - 150 = 410.
			Dimension port = this.getViewportSize();
			this.setScrollPosition(0, (int)(P.getHeight() - port.getHeight()));
		}

		//	scrollToTop()--------------------------------------------------------
		public void scrollToTop()
		{
			this.setScrollPosition(0, 0);
		}

		//	setSelectable()------------------------------------------------------
		public void setSelectable(boolean S)
		{
			Selectable = S;
		}

		//	isSelectable()-------------------------------------------------------
		public boolean isSelectable()
		{
			return Selectable;
		}

		//	setTrim()------------------------------------------------------------
		public void setTrim(boolean trim)
		{
			// Trims messages on input instead of display.
			Trim = trim;
		}

		//	trimOn()-------------------------------------------------------------
		public boolean trimOn()
		{
			return Trim;
		}

		//	setTrimSize()--------------------------------------------------------
		public void setTrimSize(int s)
		{
			TrimSize = s;
		}

		//	GetTrimSize()--------------------------------------------------------
		public int GetTrimSize()
		{
			return TrimSize;
		}

		//	getItemWidth---------------------------------------------------------
		public byte getItemWidth()
		{
			return LIWidth;
		}

		//	setItemWidth()-------------------------------------------------------
		public void setItemWidth(byte w)
		{
			LIWidth = w;
		}

		//	setListBackground------------------------------------------------
		public void setListBackground(Color col)
		{
			P.setBackground(col);
		}

		//	setSize()------------------------------------------------------------
		public void setColorListBoxSize(int x, int y)
		{
			this.setSize(x, y);
		}

		//	resize()-------------------------------------------------------------
		public void resize(int x, int y, int w, int h)
		{
			this.setBounds(x, y, w, h);
		}

		/* Private Methods */
		//	drawListItem()-------------------------------------------------------
		private void drawListItem(ListItem li)
		{
			// Once ListItems exceeds TrimSize, the new row's text and color are fed in at the
			// bottom, and each existing row takes the text and color of the row below, so the
			// oldest text falls off the top. With TrimSize 500, the 501st message leaves 500
			// labels showing messages 2 to 501. Row backgrounds are not shifted.
			if (Trim && (ListItems.size() > TrimSize)) {
				// For now this is removed from storage too
				Color c1 = li.getForeground();
				String s1 = li.getText();
				Color c2;
				String s2;
				// When rows arrive one at a time after setTrim, the list holds TrimSize+1 entries
				// here, so this removes the new item, which was never placed on P.
				ListItems.remove(TrimSize);
				// Shift texts and colors up one row, putting the new one at the bottom
				for (int i = (ListItems.size() - 1); i >= 0; i--) {
					li = ListItems.get(i);
					c2 = li.getForeground();
					s2 = li.getText();
					li.setForeground(c1);
					li.setText(s1);
					c1 = c2;
					s1 = s2;
				}
			} else {
				// Untrimmed path: P grows by one row and the new label fills its bottom row; the
				// third row, for instance, makes P 42 pixels high and sits at y 28.
				int panelWidth = this.getWidth();
				int panelHeight = LIWidth * ListItems.size();
				P.setBounds(0, 0, panelWidth, panelHeight);
				P.add(li); // Puts item on panel
				int y = panelHeight - LIWidth; // Calculating the where to put
												// this
												// new list item
				li.setBounds(0, y, panelWidth, LIWidth);
				this.paintAll(this.getGraphics()); // Update the list pane
													// screen
			}
		}

		//	selectItem()---------------------------------------------------------
		private void selectItem(ListItem li)
		{
			// Selects an item, adds it to the storage list, and
			// highlights it on the GUI list.
			SelectedItems.add(li);
			// Selection shows as a light gray background; deselection restores the BGC saved at
			// construction.
			li.setBackground(Color.lightGray);
			li.Selected = true;
		}

		//	deselectItem()-------------------------------------------------------
		private void deselectItem(ListItem li)
		{
			// Deselects an item, removes from the storage list
			// and unhighlights it on the GUI list.
			for (int i = 0; i < SelectedItems.size(); i++) {
				// Label does not override equals, so this matches the same object.
				if (li.equals(SelectedItems.get(i))) {
					SelectedItems.remove(i);
					break;
				}
			}
			li.setBackground(li.BGC);
			li.Selected = false;
		}

		// LIClass---------------------------------------------------------
		class ListItem extends Label {
			private static final long serialVersionUID = 2012122814331L;
			// All SETTERS are inherited from the AWT Label class. Be sure to
			// call the super methods as well when calling these on the objects/
			// gets are left to inherited methods also, with exception of...
			private boolean Selected;
			private ListItemListener Listener;
			/**
			 * Background given at construction, restored whenever the row is deselected.
			 */
			private Color BGC;

			//	ListItem()-----------------------------------------------------------------
			ListItem(String txt, Color bc, Color tc)
			{
				// Constructor
				super(txt);
				this.setBackground(bc);
				BGC = bc;
				this.setForeground(tc);
				Listener = new ListItemListener();
				this.addMouseListener(Listener);
			}

			private class ListItemListener
					extends MouseAdapter
			// Class for the ListItem Mouse Click Listener
			{
				public void mouseClicked(MouseEvent e)
				{
					// Selectable belongs to the enclosing ColorListBox and is read at click time,
					// so turning it off stops later clicks from changing the selection.
					if (Selectable) { // If the picklist is in a 'selectable' mode
						ListItem t = (ListItem)e.getSource(); // Gets the item clicked on
						if (!t.Selected) { // If not Selected, add to selected, highlight
							selectItem(t);
						} else
							// Deselect, remove from SelectedItems, unhighlight
							deselectItem(t);
					}
				} // End of mouseClicked()
			} // End of ListItemListener Class
		} // End of ListItem Extension
	} // End of ColorListBox
}
