package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPanel;

/**
 * <p>
 * A panel showing lines of text, optionally with a banner at the top and an input line at the bottom.
 * Text can be appended using {@link #addText(String)} or {@link #add(String)}.
 * 
 * <p>
 * The behaviour is controlled by the flags named in {@link #flagsList}: {@link #FIFO} drops the oldest line
 * when the buffer is full, {@link #COLS} splits the display into columns, {@link #TEXT} enables word and drag
 * selection with copy to the system selection, {@link #WRAP} wraps long lines, {@link #COLOR} colors lines
 * starting with INFO:, WARN: or ERROR:, and {@link #LOGGER} keeps the input line on the last screen row.
 * 
 * <p>
 * With {@link #INPUT} set, Ctrl-C copies the selected text to the clipboard, Ctrl-V pastes the clipboard
 * into the input, Ctrl-D fires INTERRUPT and Ctrl-P fires POP when no {@link MWindow} is set.
 */
@Deprecated
public class MText extends JPanel
	implements MouseListener,MouseMotionListener,
	KeyListener,FocusListener
{
	public final static String flagsList = "Multiple,Fifo,Tree,Columns,NoSelect,NoHilite,BackLite,Input,Text,Wrap,Color,Banner,AddPlus";
	public final static int 	MULT 	= 1<<0, 	FIFO=1<<1, 
						TREE=1<<2,	COLS=1<<3,
						NOSEL=1<<4,	NOHIL=1<<5, BACKL=1<<6,
						INPUT=1<<7, TEXT=1<<8, WRAP=1<<9, 
						COLOR=1<<10, BANNER=1<<11, ADDPLUS=1<<12, 
						LOGGER=1<<13;
	
	int flags;
	Font font;
	Theme theme;
	int rows,screenRows,cols;
	String[] line;				// line[0] holds the prompt and the current input
	int items;
	int maxlen=0,tw=10,th=20,ta=10,bh=0;
	int selecti1=-1,selecti2=-1,selectc1=-1,selectc2=-1;
	int selecti1_,selecti2_,selectc1_,selectc2_;
	int cw,inrow,nr,si=0,sr=0,mr=1,sv=5;
	int scrollBarWidth=(sv*3);
	boolean hasScroll,dragScroll,dragSelect;
	ActionListener alistener;
	boolean refreshI,refreshO;
	int row2line[];
	String banner,prompt;
	String input;
	int cursor=-1,posi,posc,wraplen;
	MWindow MW;
	/**
	 * Create an empty new MText container.  The FLAGS can be changed using {@link #setFlags}.
	 * @param lines				- number of initial lines, expanded as needed by add()
	 * @param rows				- visible rows of text
	 * @param cols				- visible columns of text
	 * @param fontSize			- the font size
	 * @param theme				- the theme with the colors used 
	 * @param flags 			- the display flags
	 */
	public MText(int lines,int rows,int cols,int fontSize,Theme theme,int flags){
		setFlags(flags);
		// Set the font before the size, since setSize measures in character width and height.
		setFontSize(fontSize);
		setTheme(theme);
		setSize(cols*tw,rows*th);
		setLines(lines);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	    addFocusListener(this);
	    }
	/**
	 * Set the action listener that receives the events of this {@link MText}.
	 * @param al
	 */
	public void addActionListener(ActionListener al) { alistener = al; }
	private void refreshI() { refreshI = true; if(isVisible()) repaint(); }
	/**
	 * Marks the text lines for repaint. 
	 */
	public void refreshO() { refreshO = true; if(isVisible()) repaint(); }
	/**
	 * Sets the {@link MWindow} that receives the mouse X-Y position in its
	 * {@link MWindow#px} and {@link MWindow#py} variables and supplies the theme.
	 * @param mw
	 */
	public void setMWindow(MWindow mw) { MW = mw; theme=MW.theme; }
	public void	setFontSize(int size) {	
		font = new Font("Monospaced",Font.PLAIN,size);
		FontMetrics fm = getFontMetrics(font); 
		tw=fm.stringWidth("0");th=fm.getHeight();ta=fm.getAscent();
	}
	public void setLines(int lines) { 
		String[] new_line = line;
		// Slot 0 holds the input line, so lines run from 1 to items and the array needs one extra
		// slot. Items and maxlen are cleared, so a caller that keeps the lines has to restore
		// them, as add() does.
		line = new String[lines+1];
		if(new_line!=null)
			for(int i=0;i <= items;i++) line[i] = new_line[i]; 
		items = 0; maxlen = 0;
	}
	public void setPrompt(String prompt) { this.prompt=prompt; refreshI(); }
	/** Sets the input line text and moves the cursor to its end.
	 * @param str
	 */
	public void	setInput(String str) { input = str; cursor = input.length(); refreshI(); }
	public String getInput() { return input; }
	/** 
	 * A text string to place at the top of the MText.
	 *  @param str
	 */
	public void	setBanner(String str) { banner = str; refreshO(); }
	public String getBanner() { return(banner); }
	public void addText(String str) {
		int p0 = str.indexOf('\n');
		// The first text creates line 1 to append to. Each '\n' closes the current line and starts
		// an empty one. Example: "a\nb" on an empty panel gives line 1 "a" and line 2 "b".
		if(items==0) line[++items]="";
			while(p0>=0){
				line[items]+=str.substring(0,p0);
				add("");str=str.substring(p0+1);p0=str.indexOf('\n');
				}
			line[items]+=str;
			refreshO();
	}
	public void add(String str) { 
		boolean fifo=(flags&FIFO)!=0,roll = items+1>=line.length;
		if(roll && fifo){
			// When full under FIFO, every slot moves down one and the new text goes in the last
			// slot, so items stays the same.
			for(int i=0;i<items;i++) line[i] = line[i+1];
			setLine(items,str);
		}else{ 
			if(roll) { // double up buffer, keeping the current lines
				// setLines clears items and maxlen, so save them and the doubled buffer keeps its
				// lines.
				int n=items,m=maxlen;
				setLines(line.length*2);
				items=n; maxlen=m;
			}
			setLine(++items,str);
		}
	}
	private int getNumItemsWithWrap(int start) {
		// Extra rows from wrapping, beyond the one row each line gets, for lines start up to
		// items.
		int num=0; for(int i=start;i<=items;i++) num += getNbrWraps(line[i])-1;
		return(num);
	}
	/**
	 * Rows a line takes at the current width; null or empty counts as one. Example: 25 characters
	 * at 10 per row take 3 rows.
	 */
	public int getNbrWraps(String s) { return( (s==null || s.length()==0)?1:(int)Math.ceil((float)s.length()/getNumCharsWidth()) ); }
	/**
	 * Characters per row are the width without the scroll bar, shared by the split columns, less
	 * one character of margin, and never below 2. Example: 400 pixels, one column and 8-pixel
	 * characters give 49.
	 */
	private int getNumCharsWidth() { return( Math.max(2,(getWidth() - (isScroll() ? (scrollBarWidth) : 0))/getNumSplitScreenColumns()/tw - 1));  }
	private int getNumSplitScreenColumns() {
		int c = Math.max(1,rows);
		// Enough columns to hold all lines at rows lines per column, but no more than fit at
		// maxlen+2 characters each. Example: 41 lines, 10 rows, 80 cols and maxlen 18 give
		// min(5,4)=4.
		c = Math.max(1, Math.min((items-1)/c + 1, cols/(maxlen+2))); // vertical columnar text display
		if((flags&COLS)==0) c=1;
		return(c);
	}
	// rows used by the prompt line, none in LOGGER mode
	private int getPromptRows() { if( (flags&LOGGER)!=0) return(0);  return(getNbrWraps(line[0])); }
	public String getLine(int i) {
		if(i<0 || i>items) return(null);
		return(line[i]);
	}
	public void replace(String s) { setLine(items,s); }
	public void setLine(int i,String s) {
		if(i<0 || i>items) return;
		line[i] = s;
		// maxlen only grows here; it sets the split-column width.
		maxlen = Math.max(maxlen,s.length());
		resetScreenIndex();
		refreshO();
	}
	public void removeAll() {
		for(int i=1;i<=items;i++) line[i] = null;
		// line[0], the input line, is kept.
		sr=si=maxlen=items=0;
		selecti1=selecti2=selectc1=selectc2=-1;
		refreshO();
	}
	/** flags
	 * @param val the flags to use for this {@link MText}*/
	public void setFlags(int val) { this.flags = val; refreshO(); }
	public int getFlags() { return(flags); }
	public void setTheme(Theme th) { theme = th; repaint(); }
	public void select(int i1) { select(i1,-1); }
	/** Select the indicated line. 
	 * @param i1  The index of the line to select.
	  * 
	 * @param c1  If indicated, highlight only the whitespace delimited word at this column.
	 */
	public void select(int i1,int c1) { 
		if( (flags&MText.NOSEL)!=0) return;
		if(i1<0 || i1>items) return; 
		String str =  line[i1];int len= str.length();
		// Selecting the selected line again with no column, a column past its end, or a column
		// inside the current selection widens a word to the whole line, or clears a whole-line
		// selection.
		if((i1==selecti1) && (c1<0||c1>=len||(selectc1<=c1&&c1<selectc2)) ){ // reset
			if(selectc1==0 && selectc2==len) selecti1=selecti2=-1;
			else{ selectc1=0;selectc2=len; }
		}else{
			selecti1=selecti2=i1;
			selectc1=0;selectc2=len;
			// A word runs while characters are above space; selectc2 is exclusive.
			if( (flags&MText.TEXT)!=0 && c1>=0 && c1<len && str.charAt(c1)>' ') {
				for(selectc1=c1; selectc1>0 && str.charAt(selectc1-1)>' '; selectc1--);
				for(selectc2=c1; selectc2<len && str.charAt(selectc2)>' '; selectc2++);
			}
		}
		if(alistener!=null) {
			ActionEvent e = new ActionEvent(this, 0, "SELECT", selecti1);
			alistener.actionPerformed(e);
		}
		// With TEXT set, every selection also goes to the system selection.
		copy(1);
		refreshO();
	}
	/**
	 * Copies the current selected text to the System Clipboard.
	 */
	public void copy() { copy(0); }
	private void copy(int sel0clp1) {
		if( (flags&MText.TEXT)!=0 ){
			if(sel0clp1==1) GraphicsUtil.toSystemSelection(getSelectedItem());
			else GraphicsUtil.toSystemClipboard(getSelectedItem());
		}
	}
	public void deselect(int i1) {
		selecti1=selecti2=-1;
		refreshO();
	}
	public String getSelectedItem() {
		int p1=selecti1,p2=selecti2;
		String str=null;
		if(p1>=0){
			// selectc2 is exclusive. Lines of a multi-line selection are joined with "\n".
			if(p1==selecti2) str=line[p1].substring(selectc1,selectc2); // single line
			else{
				for(int i=p1;i<=p2;i++){
					if(i==p1) str=line[i].substring(selectc1)+"\n";
					else if(i==p2) str+=line[i].substring(0,selectc2);
					else str+=line[i]+"\n";
				}
			}
		}
		return(str);
	}
	public String[] getSelectedItems() { return(null); }
	public int getRows() { return(rows); }
	public int getColumns() { return(cols); }
	
	public void update(Graphics g) { paint(g); }
	/**
	 * Paint the banner, the text lines and the input line.
	 * @param g
	 */
	public void paint(Graphics g) {
		int tw=this.tw,th=this.th,ta=this.ta;
		if(g!=null && Theme.getOption(32)) super.paintComponent(g);
		bh = ((flags&BANNER)!=0)?th+6:0;
		boolean input = (flags&INPUT)!=0;
		// When only the input changed, paint just the input row. Both flags are cleared before
		// painting, so any later change asks for a new paint.
		boolean paintInputItem = input && refreshI && !refreshO;
		refreshI=false;refreshO=false;
		int w = this.getWidth();
		// Layout runs before the null check, so paint(null) from setScroll updates rows, columns
		// and scroll state without drawing.
		cols = Math.max(0,(w-scrollBarWidth)/tw);
		calcAvailableScreenRows();
		nr = Math.max(1, rows);
		int splitCols = getNumSplitScreenColumns();
		mr = Math.max(0, (items-1)/splitCols) + 1;
		setHasScroll();
		if( ! isScroll() ) sr=si=0;
		if(si>0) {
			// Round si down to a multiple of splitCols so each row begins in the first column.
			// Example: 3 columns and si 7 give sr 2 and si 6.
			sr = si/splitCols;
			si =  sr*splitCols; // adjust
		}
		cw = (w-(isScroll() ? scrollBarWidth : 0 ))/splitCols;
		int numCharsWidth = getNumCharsWidth();
		// Each wrapped row shows wraplen characters, because paintLine cuts a longer part to the
		// width minus 2.
		wraplen = numCharsWidth - 2;
		if(g==null) return; /* layout only */
		g.setFont(font);
		if(paintInputItem) { paintInput(g); return; } // only the input line changed
		g.setColor(theme.cwbg); g.drawLine(0,1,w-1,1); g.drawLine(0,2,w-1,2);	// draw top line
		if( isScroll() ) paintScroll(g);
		if(bh>0) paintBanner(g);
		if(row2line==null || (row2line.length != nr) ) row2line = new int[nr]; // line index shown at the start of each row, for mouse hits
		int li=0,ci=0,iii=0;
		for(int lineIndex=si+1; lineIndex<=items; lineIndex++){
			paintLine(g,lineIndex,ci*cw,li*th+th+bh,numCharsWidth,iii);
			// Only the first column of each row is recorded; hit() adds the column index to reach
			// lines in the other columns.
			if(ci==0) row2line[li] = lineIndex;
			ci++;
			if(ci>=splitCols) {ci=0;li++;}
			if(li==nr) break;
			// With WRAP, a line longer than the row goes through the loop again with iii advanced
			// by wraplen, so each wrapped part takes one row. Example: width 40 and wraplen 38
			// paint a 100-character line from 0, 38 and 76.
			if( ((flags&WRAP)!=0) && line[lineIndex]!=null && (iii + numCharsWidth < line[lineIndex].length()) ){
				iii += wraplen; lineIndex--;	// paint the next wrapped part of the same line
			}else iii=0;
		}
		if(ci>0) li++; // partly filled last row
		// Top of the first unused row; everything below it is cleared.
		int clri = li*th+th+bh-ta;				// clear below the painted lines
		g.setColor(theme.cwbg); g.fillRect(0, clri, w-1-(isScroll() ? scrollBarWidth : 0), this.getHeight()-(clri));
		setInputRowIndex(li);
		if(input) paintInput(g);
		g.setColor(theme.cwms); g.drawLine(1,0,w-3,0); g.drawLine(1,this.getHeight()-2,w-3,this.getHeight()-2);
		for(int i0=1;i0<splitCols;i0++) g.drawLine(i0 * cw,bh+(tw),i0 * cw,getHeight() - (tw+1));
		// Rows with no line get -1.
		for(; li<row2line.length; li++) row2line[li] = -1;   // set remaining  values to -1
	}
	private void setInputRowIndex(int li) {
		if(isScroll()) {
			if( (flags&LOGGER)!=0 ) inrow = screenRows;// for LOGGER mode, it is last line, all the time.
			else inrow = screenRows - getPromptRows()+1;
		} else inrow = items + getNumItemsWithWrap(1)+1;
	}
	private void calcAvailableScreenRows() {
		// Rows left after the banner, one row height and one ascent; screenRows adds the input
		// row.
		rows = Math.max(0,(this.getHeight()-bh-th-ta)/th);
		screenRows = rows+1;
	}
	private void paintLine(Graphics g,int i,int x0,int y,int width1,int iii1) {
		String str = line[i];
		g.setColor(theme.cwbg); g.fillRect(x0, y-ta, cw-1, th); // erase old
		if(str==null) return;
		int x = x0 + tw,dx=tw,len=str.length();
		Color fg=theme.cwfg;
		if( (flags&COLOR)!=0 ) {
			if(str.startsWith("INFO:")) fg=Color.green;
			else if(str.startsWith("WARN:")) fg=Color.yellow;
			else if(str.startsWith("ERROR:")) fg=Color.red;
		}
		// iii1 is the offset of the wrapped part. Selection columns shift by it and are clamped to
		// the painted part.
		if(iii1>0) str = str.substring(iii1);
		len = str.length();
		// Cut to the width minus 2 so the optional " +" marker still fits in the row.
		if(len>width1) {
			len = width1-2; str = str.substring(0,len);
			if( (flags&ADDPLUS)!=0)  str+=" +";
		}
		if(i>=selecti1 && i<=selecti2){
			int 
			c1 = (i==selecti1)?selectc1-iii1:0,
			c2 = (i==selecti2)?selectc2-iii1:len;
			c1 = Math.max(0,Math.min(len, c1 )); 
			c2 = Math.max(0,Math.min(len, c2 )); 
			if((flags&BACKL)!=0) {		/* backlite */
				g.setColor(theme.cwfh);
				// Backlite fills a box behind the selected columns. Otherwise the selected
				// substring is drawn again over the line in the highlight color.
				g.fillRect( x+c1*dx, y - ta, (c2-c1)*dx, th); // draw selection enclosure
				g.setColor(fg);
				g.drawString(str,x,y);
			}else {					/* highlighted text */
				g.setColor(fg);
				g.drawString(str,x,y);
				g.setColor(theme.cwfh);
				g.drawString(str.substring(c1,c2),x + c1*dx,y);
			}
		} else {
			// The prompt part of the input line is drawn in the highlight color, clamped to both
			// the row width and the text length.
			if(i==0) {
				int start= Math.min( Math.min(width1,prompt.length()), str.length());
				g.setColor(theme.cwfh);
				g.drawString(str.substring(0,start),x,y );
				str = str.substring(start);
				x += (dx)*start; 
			}
			g.setColor(fg);
			g.drawString(str,x,y);
		}
	}
	private void paintBanner(Graphics g) {
		int bw=4,th=this.th,tw=this.tw;
		int w = getWidth()-(isScroll() ? scrollBarWidth-bw/2 : bw/2);
		int hh = (bh),y0=0,y=y0+th;
		if(banner==null) banner="Null Banner";
		g.setColor(theme.cwms);g.fillRect(bw/2,y0,w-bw/2,hh);
		g.setColor(theme.cwfh);g.drawString(banner,tw,y);	
	}
	private void paintInput(Graphics g) {
		// line[0] is rebuilt from prompt and input on each paint, so hit() and getSelectedItem()
		// see the current input.
		line[0] = prompt;
		if(input!=null) line[0] += input;
		if(line[0]==null) return;
		int start = prompt.length(), bw=4;
		int y = (inrow) * th + bh;
		int rightX = this.getWidth()-0-tw-(isScroll() ? scrollBarWidth : bw);
		paintLine(g,0,0,y,(rightX-bw/2)/tw-1,0);
		if(!hasFocus()) return;
		// One character of margin, then the prompt, then the cursor position. The bar is skipped
		// once it reaches the right edge.
		int x = 0+(cursor+start+1)*tw;
		g.setColor(theme.cwfh);
		if(x<rightX) g.drawLine(x, y - 2*th/3, x, y);
		g.setColor(theme.cwfg);
	}
	private boolean updateSelect(int x,int y) {
		boolean changed = false; 
		hit(x,y);
		if(posi<0 || posi>items || line[posi]==null) return(changed);
		if(dragSelect) {	// process new text
			// Only a moved drag end counts as a change, so the first press returns false.
			changed = posi!=selecti2_ || posc!=selectc2_;
			selecti2_ = posi;selectc2_ = posc;
		}else {
			selecti2_ = selecti1_ = posi; selectc2_=selectc1_=posc; dragSelect=true;
		}
		// The press point stays in the fields ending in _. Order the two ends so selecti1/selectc1
		// is always the earlier one, and selectc2 is the later, exclusive end.
		if(selecti2_<selecti1_ || (selecti2_==selecti1_ && selectc2_<=selectc1_)) {
			selecti1=selecti2_;selectc1=selectc2_;selecti2=selecti1_;selectc2=selectc1_;
		}else {
			selecti1=selecti1_;selectc1=selectc1_;selecti2=selecti2_;selectc2=selectc2_;
		}
		if(changed) copy(1);
		return( changed );
	}
	private void startSelect(int x,int y) {
		if( hit(x,y) ) this.select(posi,posc);
	}
	private void paintScroll(Graphics g){
		MWindow.drawVSlider(getWidth() - scrollBarWidth/2-2,0,scrollBarWidth,getHeight() - 2, 
		(double)sr/(mr-nr), 6|(dragScroll?1:0),g,theme);
	}
	public void setScroll(int value) {
		paint((Graphics)null);	// recompute rows and columns
		// A negative value scrolls to the end; a value at or past items stops at the last line.
		if(value<0) value=Math.max(0,items-rows);
		else if(value>=items) value=items-1;
		sr=value;
		si=sr;
		refreshO();
	}
	private boolean	updateScroll(int y0){
		dragScroll = true;
		int h = this.getHeight()-scrollBarWidth-6; if(h<th) return(false);
		// Map y within the track to one of mr rows, then to the line index that row starts with.
		// Example: track 200, mr 50 and y 100 below the top give row 25.
		int row = ((y0-scrollBarWidth/2-3)*mr)/h,
		val=row*getNumSplitScreenColumns();
		if(val>=0 && val < items) {si=val;sr=row;return(true);}
		else return(false);
	}
	private void setHasScroll(){ hasScroll = ((items + getNumItemsWithWrap(1) > getNumSplitScreenColumns() * nr)); }
	public boolean isScroll() { return(hasScroll); }
	private void resetScreenIndex() {
		// si is one less than the first shown line, since painting starts at si+1.
		si = sr = beginLineIndex( true )-1;
	}
	// first line index that lets the last lines fill the screen, counting wrapped rows if requested
	private int beginLineIndex(boolean wrap) {
		int avail = screenRows-getPromptRows();
		int beginItemIndex = Math.max(0, this.items - avail) + 1; 
		if(wrap) {
			int first = items + 1;
			// Count wrapped rows backward from the last line until they exceed the space left
			// after the prompt. Example: with 5 rows free and the last lines taking 2 rows each,
			// only the last two fit, so the first shown is items-1.
			for(int i=items, sum2=0; i>=beginItemIndex; i--) {
				sum2 += getNbrWraps(line[i]);
				if(sum2 > avail) break;
				first--;
			}
			beginItemIndex = first;
		}
		return( Math.max(1, beginItemIndex));
	}

	public void keyPressed(KeyEvent e) {
		if((flags&INPUT)==0) return;
		int code = e.getKeyCode();
		char kchar = e.getKeyChar();
		boolean control = e.isControlDown();
		String cmd=null;
		int kmax = 0;		// step passed with POPCODE
		if(code==KeyEvent.VK_ENTER) {
			cmd = "ENTER";
			resetScreenIndex();
		} else if(code==KeyEvent.VK_BACK_SPACE && cursor>0) {
			input = input.substring(0,cursor-1)+input.substring(cursor);
			cursor-- ;refreshI();
		} else if(code==KeyEvent.VK_DELETE && selecti1==0) {
			// Selection columns on line 0 include the prompt, so subtract its length to get input
			// positions. Example: a 2-character prompt and selection 4 to 6 remove input
			// characters 2 to 4.
			int 
			c1 = Math.max(0, selectc1-prompt.length()), 
			c2 = Math.max(0, selectc2-prompt.length());
			input = input.substring(0, (c1))+input.substring(c2);
			selecti1=selecti2=-1;
			cursor = c1; 
			refreshI();
		} else if(code==KeyEvent.VK_DELETE && cursor<input.length()) {
			input = input.substring(0,cursor)+input.substring(cursor+1);
			refreshI();
		}else if(code==KeyEvent.VK_RIGHT || (control && code==KeyEvent.VK_F)) {
			cursor = Math.min(input.length(),cursor+1); 
			refreshI();
		}else if(code==KeyEvent.VK_LEFT) {
			cursor = Math.max(0,cursor-1); 
			refreshI();
		}else if(code==KeyEvent.VK_UP) {
			// The step is -1 or 1, doubled with Shift.
			kmax = e.isShiftDown()?-2:-1;
			cmd = "POPCODE";
		}else if(code==KeyEvent.VK_DOWN) {
			kmax = e.isShiftDown()?2:1;
			cmd="POPCODE";
		}else if( code==KeyEvent.VK_END || (control && (code==KeyEvent.VK_E)) ) {
			cursor=input.length(); refreshI();
		}else if( code==KeyEvent.VK_HOME || (control && (code==KeyEvent.VK_A || code==KeyEvent.VK_H)) ) {
			cursor=0; refreshI();
		}else if( control && code==KeyEvent.VK_U) {
			setInput("");
		}else if( control && code==KeyEvent.VK_D) {
			cmd="INTERRUPT";
		}else if( control && code==KeyEvent.VK_P) {
			if( MW==null) cmd="POP";
		}else if( control && code==KeyEvent.VK_C) {
			String selection = getSelectedItem();
			if(selection!=null && selection.length()>0) copy();
			else
				addText("INFO: Use Ctrl-D=Interrupt, Ctrl-C=CopySelectedText\n");
		}else if( control && code==KeyEvent.VK_V) {
			paste();
		}else if((kchar >= 32 && kchar <= 126 )&& !control){
			input = input.substring(0,cursor)+kchar+input.substring(cursor);
			// KEYPRESS fires only when the character lands at the start of the input.
			cursor++; if(cursor==1) cmd="KEYPRESS";
			refreshI();
		}
		if( (alistener!=null && cmd!=null) ){
			// The fourth argument is the modifiers field. It carries kmax here, the line index for
			// SELECT, and the button code for BANNER and BUTTON.
			ActionEvent ev = new ActionEvent(this,0,cmd,kmax);
			alistener.actionPerformed(ev);
		}
	}
	/**
	 * insert a string into the input line at the cursor and move the cursor past it
	 * @param str
	 */
	public void addInput(String str) {
		input = input.substring(0,cursor)+str+input.substring(cursor);
		cursor += str.length();
		refreshI();
	}
	public void keyReleased(KeyEvent arg0) {}
	public void keyTyped(KeyEvent arg0) {}
	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}
    public void focusGained(FocusEvent e) {	 refreshI(); }
    public void focusLost(FocusEvent e) {	 refreshI(); }
	private boolean hit(int x,int y){
		int tw=this.tw,cw=this.cw,th=this.th;
		// Split column from x, clamped to the existing columns; screen row from y; character
		// column after one character of margin.
		int sr0 = Math.max(0,Math.min(getNumSplitScreenColumns()-1, (x-tw)/cw));
		int k1  = (y-bh)/th;
		int c1  = (x-tw-(sr0)*cw)/tw;
		int i1  = -1;
		posi = posc = -1;
		// The input row counts as hit only within the length of line 0.
		if(((flags&INPUT)!=0) && k1==inrow && c1<line[0].length()) i1 = 0;
		else if(k1>=0 && k1<nr && row2line[k1]>=0) i1 = row2line[k1] + sr0;
		if(i1<0 || i1>items) return(false);
		// Rows of a wrapped line repeat the same line index in row2line. Walk up to the line's
		// first row, adding wraplen per row, so the screen column becomes a column of the full
		// line.
		while(i1>0 && k1>0 && row2line[k1-1]==row2line[k1]) {	// wrap condition
			c1+=wraplen; k1--;
		} 
		posi = i1; posc = Math.max(0,Math.min(line[i1].length(),c1 ));
		return(true);
	}
	private int event2button(MouseEvent e) {
		int mask = e.getModifiers(), button =1;
 		// Code 1, 2 or 3 for the button, plus 100 for Shift and 200 for Ctrl. Ctrl-Shift-left
 		// gives 301, so only a plain left press matches 1.
 		if ((mask & MouseEvent.BUTTON1_MASK) != 0) 		button = 1;
		else if ((mask & MouseEvent.BUTTON2_MASK) != 0) button = 2;
		else if ((mask & MouseEvent.BUTTON3_MASK) != 0) button = 3;
		if ((mask & MouseEvent.SHIFT_MASK) != 0) 		button += 100;
		if ((mask & MouseEvent.CTRL_MASK) != 0) 		button += 200;
		return(button);
	}
	public void mousePressed(MouseEvent e) {
		int x = e.getPoint().x, y=e.getPoint().y, w = getWidth();
		int button = event2button(e);
		if(button!=1) return;
		if(isScroll() && x > w - scrollBarWidth && updateScroll(y) ) repaint();
	}
	public void mouseReleased(MouseEvent e) {
		if(dragScroll){ dragScroll=false; repaint(); }
		dragSelect=false;
	}
	/**
	 * A left click on the banner fires BANNER and elsewhere selects text, a middle click pastes the
	 * system selection into the input line, and other buttons fire BUTTON.
	 */
	public void mouseClicked(MouseEvent e) {
		int x = e.getPoint().x, y=e.getPoint().y;
		int button = event2button(e);
		if(button == 1){
			if(y<bh){ 
				ActionEvent mpev =  new ActionEvent(this, 0, "BANNER", (button));
				if (alistener != null) alistener.actionPerformed(mpev);
			}else if(x<cw*this.getNumSplitScreenColumns()){
				startSelect(x,y);
			}
		}else if(button==2 && (flags&INPUT)!=0) paste(1);
		else{
			ActionEvent mpev =  new ActionEvent(this, 0, "BUTTON", (button));
			if (alistener != null) alistener.actionPerformed(mpev);
		}
	}
	public void paste(){ paste(0); }
	private void paste(int sel0clp1) {
		if((flags&INPUT)==0) return;
		String s = (sel0clp1==1)?GraphicsUtil.fromSystemSelection():GraphicsUtil.fromSystemClipboard();
		if(s!=null) addInput(s);
	}
	public void mouseMoved(MouseEvent e) {
		if(MW==null) {
			return;
		}
		Rectangle bds = this.getBounds();
		// Add the panel's offset in its parent so px and py are in the parent's coordinates.
		MW.px = bds.x+ e.getPoint().x; 
		MW.py = bds.y + e.getPoint().y;
	}
	private void mouseMovedAction() {
	}
	public void mouseDragged(MouseEvent e) {
		int		button = event2button(e);
		if(button!=1) return;
		int x = e.getPoint().x, y =e.getPoint().y;	
		if(dragScroll){
			if(updateScroll(y)) repaint();
		}else if( (flags&TEXT)!=0 ){
			if(updateSelect(x,y)) repaint();
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {	
		int rows = e.getWheelRotation();
		if(rows>0){
			int begin = beginLineIndex(true);
			// Wheel down stops at the position resetScreenIndex() sets, where the last lines fill
			// the screen.
			if(si >= begin-1) return;
			if(si-1 < begin) resetScreenIndex();
			else si++;
		}
		else if(si > 0) si--;
		else return;
		repaint();
	}

}
