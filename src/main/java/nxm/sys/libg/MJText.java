/*
 * Scrollable monospaced text panel that keeps output lines in an array (slot 0 holds the prompt
 * plus typed input, slots 1 to items hold output) and paints them in one or more columns, with
 * optional wrapping, a banner row, a scroll slider and an input row under the last output row.
 * Mutators such as add, addText, setLine and setInput only set the refreshO or refreshI flag and
 * request a repaint. paintComponent then recomputes the whole layout, paints the lines and records
 * row2line. The mouse handlers use row2line to map pixels back to lines and characters for
 * selection. Key, mouse and selection actions are reported to a single ActionListener as command
 * strings.
 */
package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public class MJText extends JPanel
implements MouseListener, MouseMotionListener,
MouseWheelListener, KeyListener, FocusListener
{
	/**
	 * Names in bit order: the name at index i matches the constant 1<<i below, so Multiple is MULT
	 * and Logger is LOGGER (14 names, 14 bits).
	 */
	public static final String flagsList="Multiple,Fifo,Tree," +
		"Columns,NoSelect,NoHilite,BackLite,Input,Text,Wrap,Color,Banner,AddPlus,Logger";

	public static final int MULT=1<<0;		// Multiple Items on a Line
	public static final int FIFO=1<<1;		// Keep up with most recent entries (add)
	public static final int TREE=1<<2;		// Allow Tree Collapse
	public static final int COLS=1<<3;		// Allow Columns
	public static final int NOSEL=1<<4;		// Disable Selectable Lines
	public static final int NOHIL=1<<5;		// Disable Highlighting on Hover
	public static final int BACKL=1<<6;		// Use Background Highlighting
	public static final int INPUT=1<<7;		// Allow Keyboard Input
	public static final int TEXT=1<<8;		// Allow Text Selection
	public static final int WRAP=1<<9;		// Wrap Text Lines
	public static final int COLOR=1<<10;	// Colorize Info:, Warn:, Error:
	public static final int BANNER=1<<11;	// Include (external) Banner
	public static final int ADDPLUS=1<<12;	// Add a '+' in Text Overflow
	public static final int LOGGER=1<<13;	// Internal Use Only

	/**
	 * Visible text rows and columns; paintComponent recomputes them from the panel size on every
	 * paint.
	 */
	int rows, cols;
	int items;
	int flags;
	Font font;
	Theme theme;
	
	/**
	 * Character width, line height and ascent in pixels, set by setFontSize; bh is recomputed on
	 * each paint (line height plus 6 with BANNER, else 0).
	 */
	int tw=10, th=20, ta=10, bh=0; // bh = banner height
	int maxlen=0;
	/**
	 * Normalized selection: selecti1 and selecti2 are the first and last line (-1 means none), and
	 * selectc1 and selectc2 are the start character on the first line and the end character
	 * (exclusive) on the last.
	 */
	int selecti1=-1, selecti2=-1, selectc1=-1, selectc2=-1;
	/**
	 * Raw drag anchor and drag end, in mouse order; updateSelect copies them into the normalized
	 * fields above.
	 */
	int selecti1_, selecti2_, selectc1_, selectc2_;
	// Visual Columns, Rows, Column Width, and Input Row
	int nc, nr, cw, inrow;
	// Scroll Item Offset, Beginning Scroll Row, Maximum (last) Scroll Row
	int si=0, sr=0, mr=1, sv=5, sw=sv*3;
	boolean hasScroll, dragScroll, dragSelect;
	ActionListener actionListener;
	/**
	 * refreshI marks input-only changes and refreshO marks output changes; when only refreshI is
	 * set, paintComponent repaints just the input row.
	 */
	boolean refreshI, refreshO;

	/**
	 * First item index painted in each visible row, or -1 for empty rows; a wrapped line shows the
	 * same index in consecutive rows.
	 */
	int row2line[];
	String line[];
	
	String banner, prompt, input;
	int cursor=-1;
	int posi, posc, wraplen;
	
	MWindow MW;

	public MJText(int items, int rows, int cols, int fontsize, 
		Theme theme, int flags)
	{
		// Font metrics must be set before setSize so that tw and th give the pixel size; setLines
		// allocates the array, since line is still null here and nothing is copied.
		setFlags(flags);
		setFontSize(fontsize);
		setTheme(theme);
		setSize(cols*tw, rows*th);
		setLines(items);
		addMouseListener(this); 
		addMouseMotionListener(this); 
		addKeyListener(this);
		addFocusListener(this);
		addMouseWheelListener(this);
	}

	public void addActionListener(ActionListener al)
	{
		actionListener=al;
	}
	
	private void refreshI()
	{
		refreshI=true;
		if(isVisible())
			repaint();		
	}
	
	public void refreshO()
	{
		refreshO=true;
		if(isVisible())
			repaint();		
	}

	public void setMWindow(MWindow mw)
	{
		MW=mw;
		theme=MW.theme;
	}

	public void setFontSize(int fs)
	{
    	font=new Font("Monospaced", Font.PLAIN, fs);
    	FontMetrics fm=getFontMetrics(font);
    	/* width of char in pixels */ tw=fm.stringWidth("0");
    	/* height of char in pixels */ th=fm.getHeight();
    	/* Ascent of char in pixels */ ta=fm.getAscent();
	}

	public void setLines(int n)
	{
		String nline[]=line;
		// One extra slot because index 0 is reserved for the input line.
		line=new String[n+1]; 
		if(nline!=null)
			for(int i=0; i<=items; i++) line[i]=nline[i];
		items=0;
		maxlen=0;
	}
	
	public void setPrompt(String ps)
	{
		prompt=ps;
		refreshI();
	}

	public void setInput(String is)
	{
		input=is;
		cursor=is.length();
		refreshI();
	}

	public String getInput()
	{
		return(input);
	}

	public void setBanner(String bs)
	{
		banner=bs;
		refreshO();
	}
	
	public String getBanner()
	{
		return(banner);
	}
	
	// add multiple lines of text            
	public void addText(String s)
	{
		int i=s.indexOf('\n');
		if(items==0) line[++items]=""; // must have 1st line
		while(i>=0)
		{
			line[items]+=s.substring(0, i);
			add("");
			s=s.substring(i+1);
			i=s.indexOf('\n');
		}
		line[items]+=s;
		refreshO();
	}
	
	public void add(String s)
	{
		boolean isFifo=(flags&FIFO)!=0;
		// Full when the next index would fall outside the array, whose last usable slot is
		// line.length-1.
		boolean dothrow=items+1>=line.length;
		// Auto-scroll only if the view is already at or near the bottom, so a user scrolled up
		// stays put.
		boolean doscroll=isFifo && si>=items-rows-1;
		
		if(dothrow && isFifo)
		{
			// FIFO: drop the oldest line by shifting all lines down one slot and overwrite the
			// last slot, so items stays the same. Slot 0 is rewritten by paintInput before it is
			// painted.
			for(int i=0; i<items; i++) line[i]=line[i+1]; // down
			setLine(items, s); // out with the old ...
			return;
		}
		
		if(dothrow) 
		{
			int n=items;
			// Grow by doubling; setLines zeroes items, so the count is put back next.
			setLines(line.length*2);
			items=n; // keep the copied lines
		}
		
		// Keeps one more free row at the bottom unless LOGGER is set.
		int dr=1; if((flags&LOGGER)==0) dr=2;
		
		if(doscroll)
			si=sr=Math.max(0, items-rows+dr);
		setLine(++items, s);
	}

	public String getLine(int i)
	{
		if(i<0 || i>items) return(null);
		return(line[i]);
	}

	public void replace(String s)
	{
		setLine(items, s);
	}
	
	public void setLine(int i, String s)
	{
		if(i<0 || i>items) return;
		line[i]=s;   
		// maxlen only grows here; it sets the column count in paint and is reset only by setLines
		// and removeAll.
		maxlen=Math.max(maxlen, s.length());
		refreshO();
	}

	public void removeAll()
	{
		// Slot 0 (the input line) is left untouched.
		for(int i=1; i<=items; i++) line[i]=null;
		maxlen=0; sr=0; si=0; items=0;
		selecti1=selecti2=-1;
		selectc1=selectc2=-1;
		refreshO();
	}
	
	public void setFlags(int flags)
	{
		this.flags=flags;
		refreshO();
	}
	
	public int getFlags()
	{
		return(flags);
	}
	
	public void setTheme(Theme t)
	{
		theme=t;
		repaint();
	}

    public void select(int n)
	{
    	select(n, -1);
	}
    
    public void select(int n, int c)
	{
		String s;
		if((flags&NOSEL)!=0) return; // no select
		if(n<0 || n>items) return;
		s=(line[n]);
		int slen=s.length();
		//
		if(n==selecti1 && ((c<0 || c>=slen || (c>=selectc1 && c<selectc2))))
		{
			if(selectc1==0 && selectc2==slen)
				{ selecti1=selecti2=-1; } // deselect
			else
			{
				selectc1=0; selectc2=slen; // grow selection
			}
		}
		else
		{
			selecti2=selecti1=n;
			selectc1=0; 
			selectc2=slen; // start selection
			if((flags&TEXT)!=0 && (c>=0 && c<slen))
			{
				if(s.charAt(c)>' ')
				{
					// Widen from the clicked character to the nearest characters at or below a
					// space on each side.
					for(selectc1=c; selectc1>0 && s.charAt(selectc1-1)>' '; selectc1--);
					for(selectc2=c; selectc2<slen && s.charAt(selectc2)>' '; selectc2++);
				}
			}
		}
		if(actionListener!=null) 
		{
			// The selected line index is passed as the event's modifiers value.
			ActionEvent ev=new ActionEvent(this, 0, "SELECT", selecti1);
			actionListener.actionPerformed(ev);
		}
		// Each selection change is also put into the system selection (primary), not the
		// clipboard.
		copy(1);
		refreshO();
	}

    /*
     * Copy selected text to the System Clipboard (or, with paste==1, to the
     * System Selection).
     */
	public void copy()
	{
		copy(0);
	}
    private void copy(int paste)
    {
		if((flags&TEXT)!=0)
		{
			if(paste==1)
				GraphicsUtil.toSystemSelection(getSelectedItem());
			else
				GraphicsUtil.toSystemClipboard(getSelectedItem());
		}
    }
	
	public void deselect(int n)
	{
		selecti1=selecti2=-1;
		refreshO();
	}

	public String getSelectedItem()
	{
		String s=null;
		if(selecti1>=0)
		{
			// Across lines, the first line is taken from selectc1, middle lines are taken whole,
			// the last line ends at selectc2, and newlines join them.
			if(selecti1==selecti2)
	        	s=line[selecti1].substring(selectc1, selectc2);
			else
				for(int i=selecti1; i<=selecti2; i++)
					if(i==selecti1) s=line[i].substring(selectc1)+"\n";
					else if(i==selecti2) s+=line[i].substring(0, selectc2);
					else s+=line[i]+"\n";
		}
		return(s);
	}

	public String[] getSelectedItems()
	{
		return(null);
	}
	
    public int getRows()
	{
		return(rows);
	}

    public int getColumns()
	{
		return(cols);
	}

	public void update(Graphics g)
	{
		paintComponent(g);
	}
	
	public void paintComponent(Graphics g) // JFC Component Call
	{
		int width, height, i, j, k;
		boolean dohil=false, doinput=false;
		
		// Theme option 32 selects full Swing background painting; without it, every cell is
		// repainted by hand below.
		if(g!=null && Theme.getOption(32))
			super.paintComponent(g);
		
		bh=(flags&BANNER)!=0 ? th+6 : 0;
		
		doinput=(flags&INPUT)!=0;
		// Only the input row is redrawn when input changed but output did not; both flags are
		// cleared at once so the next repaint starts clean.
		dohil=doinput && refreshI && !refreshO;
		refreshI=refreshO=false;
		
		width=getWidth(); height=getHeight();
		cols=Math.max(0, (width-sw)/tw);
		// The banner height and a 5-pixel margin come off the height first, and with INPUT one row
		// is kept for the prompt.
		rows=Math.max(0, (height-bh-5)/th); 
		if(doinput && rows>0) rows--;
		nr=Math.max(1, rows);
		// The column count is bounded by how many columns the items fill and by how many
		// maxlen-wide columns (plus 2 characters of padding) fit.
		nc=Math.max(1, Math.min((items-1)/nr+1, cols/(maxlen+2)));
		if((flags&COLS)==0)
			nc=1;
		// Number of rows needed to show all items (ceil of items/nc, at least 1); it scales the
		// slider and limits wheel scrolling.
		mr=Math.max(0, (items-1)/nc)+1;
		hasScroll=items>nc*nr; 
		if(!hasScroll) sr=si=0;
		// The scroll offset is snapped down to the start of its row, so si is always a multiple of
		// nc. For example, nc=3 and si=7 gives sr=2 and si=6.
		if(si>0) { sr=si/nc; si=sr*nc; }
		cw=(width-(hasScroll?sw:0))/nc;
		// Characters per column cell. Wrapped rows advance by wraplen = k-2 because paintLine
		// truncates an overlong remainder to wlen-2 characters.
		k=Math.max(2, (cw/tw)-1); // char per run/col (-1)
		wraplen=k-2;
		
		// A null Graphics only recomputes layout (setScroll uses this).
		if(g==null) return;
		// paint items
		g.setFont(font);
		
		if(dohil) { paintInput(g); if(!Theme.getOption(32)) return; }
		g.setColor(theme.cwbg); g.drawLine(0, 1, width-1, 1); g.drawLine(0, 2, width-1, 2);

		if(hasScroll) paintScroll(g);

		if(bh>0) paintBanner(g);
		
		if(row2line==null || row2line.length!=nr) row2line=new int[nr];
		int col=0, row=0;
		int o=0;
		i=si+1;
		while(i<=items)
		{
			// Items go left to right, then down; the y value is a text baseline, one row below the
			// banner.
			paintLine(g, i, col*cw, row*th+th+bh, k, o);
			if(col==0) row2line[row]=i;
			col++; if(col>=nc) { col=0; row++; }
			if(row==nr) break;
			if((flags&WRAP)==0 || line[i]==null || o+k>=line[i].length())
				o=0;
			else
			{ 
				// Wrap trace with k=10 and a 25-character line: the rows show characters 0..7,
				// 8..15 and 16..24, then o returns to 0 and the next item follows.
				o+=wraplen; // continue same line on next row
				i--;
			}
			i++;
		}
		if(col>0) row++; // partly filled last row
		// row keeps going from above
		j=row*th+th+bh-ta; // left off
		g.setColor(theme.cwbg); g.fillRect(0, j, (width-1)-(hasScroll?sw:0), height-j);

		// The input row sits directly after the last painted row, not at the panel bottom; hit
		// compares against this same value.
		inrow=row;
		if(doinput) paintInput(g);
		
		g.setColor(theme.cwms);
		g.drawLine(1, 0, width-3, 0); g.drawLine(1, height-2, width-3, height-2);
		for(i=1; i<nc; i++) g.drawLine(i*cw, bh+tw, i*cw, height-tw-1);

		// Clear stale entries so hit finds no line in unused rows.
		for(i=row; i<row2line.length; i++) row2line[i]=-1;
	}

	// Paint line i at x,y, at most wlen chars, starting at char offset o
	private void paintLine(Graphics g, int i, int x, int y, int wlen, int o)
	{
		int j, r;
		String s=line[i];
		
		g.setColor(theme.cwbg);
		g.fillRect(x, y-ta, cw-1, th);
		
		if(s==null) return;
		// One character of left indent; paintInput and hit account for it.
		x+=tw*1;
			
		Color fg=theme.cwfg;
		if((flags&COLOR)!=0)
		{
			if(s.startsWith("INFO:")) 
				fg=Color.green;
			else if(s.startsWith("WARN:")) 
				fg=Color.yellow;
			else if(s.startsWith("ERROR:")) 
				fg=Color.red;
		} 
		
		if(o>0) s=s.substring(o);
		int slen=s.length();
		// The kept width is wlen-2, which leaves room for the optional " +" marker.
		if(slen>wlen)
		{ 
			slen=wlen-2; s=s.substring(0, slen);
			if((flags&ADDPLUS)!=0)
				s+=" +";
		}
		
		if(i>=selecti1 && i<=selecti2)
		{
			// Selection columns are shifted by the wrap offset and clamped to the visible text, so
			// a wrapped row highlights only its own part of the span.
			r=Math.max(0, Math.min(slen, (i==selecti1 ? selectc1-o : 0)));
			j=Math.max(0, Math.min(slen, (i==selecti2 ? selectc2-o : slen)));
			// BACKLITE
			if((flags&BACKL)!=0)
			{
				g.setColor(theme.cwfh);
				g.fillRect(x+r*tw, y-ta, (j-r)*tw, th);
				g.setColor(fg);
				g.drawString(s, x, y);
			}
			else
			{
				g.setColor(fg);
				g.drawString(s, x, y);
				g.setColor(theme.cwfh);
				g.drawString(s.substring(r, j), x+r*tw, y);
			}
		}
		else
		{
			// On the input line, the prompt part is drawn in the highlight colour and the typed
			// text follows it in the normal colour.
			if(i==0)
			{
				j=Math.min(wlen, prompt.length());
				j=Math.min(j, s.length());
				g.setColor(theme.cwfh);
				g.drawString(s.substring(0, j), x, y);
				s=s.substring(j);
				x+=j*tw;
			}
			g.setColor(fg);
			g.drawString(s, x, y);
		}
	}

	private void paintBanner(Graphics g)
	{
		int j, width;
		int tw=this.tw, th=this.th;
		
		width=getWidth()-(hasScroll?sw-2:2);
		j=bh;
		
		if(banner==null) banner="Null Banner";  
		g.setColor(theme.cwms);
		g.fillRect(2, 0, width-2, j);
		g.setColor(theme.cwfh);
		g.drawString(banner, tw, th);
	}
	

	private void paintInput(Graphics g)
	{
		// Rebuilds slot 0 from prompt and input on every input paint, so changes elsewhere to slot
		// 0 are overwritten here.
		line[0]=prompt;
		if(input!=null) line[0]+=input;
		if(line[0]==null) return; // Not init?
		int plen=prompt.length();

		int x=6*0, y=inrow*th+th+bh;
		int width=getWidth()-x-tw-(hasScroll?sw:4);
		int wlen=(width-2)/tw-1;
		paintLine(g, 0, x, y, wlen, 0);
		if(!hasFocus())
			return;

		// The caret goes after the prompt and cursor characters, plus one for the indent that
		// paintLine adds.
		x+=(cursor+plen+1)*tw;
		g.setColor(theme.cwfh);
		if(x<width) g.drawLine(x, y-2*th/3, x, y);
		g.setColor(theme.cwfg);
	}
	
	// Compute Entry, Scroll Position
    private void paintScroll(Graphics g)
	{
    	// The slider position is the first visible row as a fraction of the rows that can be
    	// scrolled past (sr/(mr-nr)).
    	MWindow.drawVSlider(getWidth()-sw/2-2, 0, sw, getHeight()-2, 
    		(double)sr/(mr-(double)nr),
    		6|(dragScroll?1:0), g, theme);
	}

    public void setScroll(int r)
    {
    	// Recompute rows and layout first, because rows is refreshed only by painting.
    	paintComponent(null);
    	// A negative row means scroll to the end; values past the last item are clamped.
    	if(r<0) r=Math.max(0, items-rows);
    	else if(r>=items) r=items-1;
    	sr=r;
    	si=r;
		refreshO(); 
    }

	public void keyPressed(KeyEvent e) // KeyListener
	{
		if((flags&INPUT)==0) return;
		int kc=e.getKeyCode();
		char kt=e.getKeyChar();
		boolean isctrl=e.isControlDown();
		String action=null;
		int code=0;
		
		// ENTER also jumps to the bottom so that the output that follows is visible; the listener
		// reads the text through getInput.
		if(kc==KeyEvent.VK_ENTER) // 10 \n
			{ action="ENTER"; si=sr=Math.max(0, items-rows+1); }
		else if(kc==KeyEvent.VK_BACK_SPACE && cursor>0) // \b
			{ input=input.substring(0, cursor-1)+input.substring(cursor); cursor--; refreshI(); }
		else if(kc==KeyEvent.VK_DELETE && selecti1==0) // DEL
		{						
			int ss=Math.max(0, selectc1-prompt.length());
			int ee=Math.max(0, selectc2-prompt.length());
			input=input.substring(0, ss)+input.substring(ee);
			selecti1=selecti2=-1; cursor=ss;
			refreshI();
		}
		else if(kc==KeyEvent.VK_DELETE && cursor<input.length()) 
			{ input=input.substring(0, cursor)+input.substring(cursor+1); refreshI(); }
		else if(kc==KeyEvent.VK_RIGHT || (isctrl && kc==KeyEvent.VK_F))
			{ cursor=Math.min(input.length(), cursor+1); refreshI(); }
		else if(kc==KeyEvent.VK_LEFT)
			{ cursor=Math.max(0, cursor-1); refreshI(); }
		else if(kc==KeyEvent.VK_UP)
			{ action="POPCODE"; code=(e.isShiftDown() ? -2 : -1); }
		else if(kc==KeyEvent.VK_DOWN)
			{ action="POPCODE"; code=(e.isShiftDown() ? 2 : 1); }
		else if(kc==KeyEvent.VK_END || (isctrl && (kc==KeyEvent.VK_E)))
			{ cursor=input.length(); refreshI(); }
		else if(kc==KeyEvent.VK_HOME || (isctrl && (kc==KeyEvent.VK_A || kc==KeyEvent.VK_H)))
			{ cursor=0; refreshI(); }
		else if(isctrl && kc==KeyEvent.VK_U)
			{ setInput(""); }
		else if(isctrl && kc==KeyEvent.VK_D)
			{ action="INTERRUPT"; }
		else if(isctrl && kc==KeyEvent.VK_P)
			{ if(MW==null) action="POP"; }   // No Pops inside an MWindow
		else if(isctrl && kc==KeyEvent.VK_C)
		{ 
			String w=getSelectedItem();
			if(w!=null && w.length()>0)
				copy();
			else
				addText("INFO: Use Ctrl-D=Interrupt, Ctrl-C=CopySelectedText\n");
		}
		else if(isctrl && kc==KeyEvent.VK_V)
			{  paste(); }
		else if((int)kt>=32 && (int)kt<=126 && !isctrl) // Actual Addition
		{
			input=input.substring(0, cursor)+kt+input.substring(cursor); 
			cursor++;
			if(cursor==1) action="KEYPRESS";
			refreshI();
		}
		
		// Every action is reported once at the end, with code as the event's modifiers value.
		if(actionListener!=null && action!=null)
		{
			ActionEvent ev=new ActionEvent(this, 0, action, code);
			actionListener.actionPerformed(ev);
		}
	}
	
	public void addInput(String s)
	{
		input=input.substring(0, cursor)+s+input.substring(cursor);
		cursor+=s.length();
		refreshI();
	}
	
 	public void keyReleased(KeyEvent e) {} // KeyListener
	
	public void keyTyped(KeyEvent e) {} // KeyListener

	public void mouseEntered(MouseEvent e) {} 

	public void mouseExited(MouseEvent e) {} 
	
	public void focusGained(FocusEvent fe) // FocusListener
	{
		refreshI();
	}

	public void focusLost(FocusEvent fe) // FocusListener
	{
		refreshI();
	}

	// Scroll Update
	private boolean updateScroll(int y)
	{
		dragScroll=true; 
		
		// Slider travel is the height minus the slider and margins. y is mapped to a row in 0..mr,
		// and a row beyond the items is ignored.
		int height=getHeight()-sw-6; // slider travel
		if(height<th) return(false);
		int r=(y-sw/2-3)*mr/height;
		int i=r*nc;
		if(i<0 || i>=items) return(false);
		si=i;
		sr=r;
		return(true);
	}
	
	
	private boolean hit(int x, int y)
	{
		int r, c;
		// The column is clamped to the visible ones; the row counts from below the banner.
		c=Math.max(0, Math.min(nc-1, (x-tw)/cw));
		r=(y-bh)/th; 
		// columns before plus cursor position within column (0=border)
		x=(x-tw-(c*cw))/tw;
		
		int h=-1;
		posi=posc=-1;
		// The input row is matched first and maps to slot 0.
		if((flags&INPUT)!=0 && r==inrow && x<line[0].length())
			h=0;
		else if(r>=0 && r<nr && row2line[r]>=0)
			h=row2line[r]+c;
		
		if(h<0 || h>items) return(false);
		// wrapped line: add the offsets of the rows above showing the same line
		while(h>0 && r>0 && row2line[r-1]==row2line[r])
		{ x+=wraplen; r--; }
		
		posi=h;
		// posc is clamped to the line length, so a click past the end selects up to the end.
		posc=Math.max(0, Math.min(line[h].length(), x));
		return(true);
	}
	
	// Selection Start
	private void startSelect(int x, int y)
	{
		if(!hit(x, y)) return;
		select(posi, posc);
	}
	
	// Selection Update
	private boolean updateSelect(int x, int y)
	{
		boolean changed=false;
		hit(x, y);
		if(posi>=0 && posi<=items && line[posi]!=null)
		{
			if(dragSelect)
			{
				changed=posi!=selecti2_ || posc!=selectc2_;
				selecti2_=posi; selectc2_=posc; // expand = new
			}
			else
				{ selecti1_=selecti2_=posi; selectc1_=selectc2_=posc; dragSelect=true; }
			// Now Correct
			if(selecti2_<selecti1_ || (selecti2_==selecti1_ && selectc2_<selectc1_))
				{ selecti1=selecti2_; selectc1=selectc2_; selecti2=selecti1_; selectc2=selectc1_; }
			else
				{ selecti1=selecti1_; selectc1=selectc1_; selecti2=selecti2_; selectc2=selectc2_; }
			if(changed)
				copy(1);
			return(changed);
		}
		return(changed);
	}

 	public void mousePressed(MouseEvent e) // MouseListener
	{
		int x=e.getPoint().x, y=e.getPoint().y;
		int width=getWidth();
			if(event2button(e)!=1) return;
		// A press inside the slider strip starts a scroll drag; updateScroll sets dragScroll even
		// when the row is rejected, and mouseReleased clears it.
		if(hasScroll && x>width-sw && updateScroll(y)) // Scroll
			repaint();
	}
	
 	public void mouseReleased(MouseEvent e) // MouseListener
	{
		if(dragScroll) { dragScroll=false; repaint(); }
		dragSelect=false;
	}

	public void mouseClicked(MouseEvent e) // MouseListener
	{
		int x=e.getPoint().x, y=e.getPoint().y;
		int button=event2button(e);
		if(button==1)
		{
			ActionEvent ev;
			if(y<bh)
			{
				ev=new ActionEvent(this, 0, "BANNER", button);
				if(actionListener!=null) actionListener.actionPerformed(ev);
			}
			else if(x<cw*nc)
				startSelect(x, y);
		}
		else if(button==2 && (flags&INPUT)!=0)
			{ paste(1); }
		else
		{
			ActionEvent ev=new ActionEvent(this, 0, "BUTTON", button);
			if(actionListener!=null) actionListener.actionPerformed(ev);
		}
	}

	// Paste from System Clipboard
    public void paste()
    {
    	paste(0);
    }

    private void paste(int paste)
    {
		if((flags&INPUT)==0) return;

		String w=paste==1 ? GraphicsUtil.fromSystemSelection()  
			: GraphicsUtil.fromSystemClipboard();
		if(w!=null) addInput(w);
    }

	public void mouseMoved(MouseEvent e) // MouseMotionListener
	{
		if(MW==null) return;
		Rectangle rec=getBounds();
		// Reports the pointer in the parent's coordinates by adding this panel's bounds offset.
		MW.px=rec.x+e.getPoint().x;
		MW.py=rec.y+e.getPoint().y;
	}
	
	private void mouseMovedAction()
	{
	}

	public void mouseDragged(MouseEvent e) // MouseMotionListener
	{
		if(event2button(e)!=1) return;
		
		int x=e.getPoint().x, y=e.getPoint().y;
		boolean changed=false;
				
		if(dragScroll)
			{ if(updateScroll(y)) changed=true; }
		else if((flags&TEXT)!=0)
			{ if(updateSelect(x, y)) changed=true; }

		if(changed)
			repaint();	
	}

	public void mouseWheelMoved(MouseWheelEvent e) // WheelListener
	{
		if(e.getWheelRotation()>0)
		{ if(si/nc<mr-nr) { si+=nc; repaint(); } }
		else
		{ if(si>0) { si--; repaint(); } }
	}

	private int event2button(final AWTEvent evt)
	{
		int mods=((InputEvent)evt).getModifiers();
		int button=(mods&InputEvent.BUTTON1_MASK)!=0 ? 1
			: (mods&InputEvent.BUTTON2_MASK)!=0 ? 2 
			: (mods&InputEvent.BUTTON3_MASK)!=0 ? 3 : 1;
		if((mods&InputEvent.SHIFT_MASK)!=0) button+=100;
		if((mods&InputEvent.CTRL_MASK)!=0) button+=200;
		return(button);
	}
}
