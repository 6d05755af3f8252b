package nxm.sys.libg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

import nxm.sys.inc.Installation;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;

/**
A drop down list of strings.  The concept of the GAlert is to have a pop-up menu like an ordinary
pop-up menu but with the added capability that this object knows which state the pop-up was in when
it was last closed.  This contrasts MMenu and GMenu that have no state when they are closed.	*/

public class GAlert extends GWidget {
	/**
	 * Element 0 is the title; list items start at index 1, which is why every item loop runs from
	 * 1 to items.
	 */
	private Vector<Object> itemv = new Vector<Object>( 8, 8 ) ;			// all the widget items inc. prompt
	private int pw ;												// prompt width
	private int items ;											// number of items excluding prompt
	private int maxwidth = 0 ;									// max/total width of items depending on is(LIST)
	private int defitem = 0 ;									// default item
	private String list, prompt ;								
	private MBox bp, bt, bc ;									// prompt, text, combo box block bounds
	private ActionListener timeoutHandler;
	private Timer timeoutTimer;

	public	 static final String flagsList = GWidget.flagsList + ",List" ;	// default is drop down box with 1 OK button
	/**
	 * With LIST set maxwidth is the sum of item widths, otherwise the widest item.
	 */
	public final int LIST  = 0x00000100 ;						// if set, displays all the menu items in the box

	/**	Creates a new drop-down list widget (by default displays only
		1 item with an OK button) ;
	@param parent parent of the widget
	@param caption widget caption (remains fixed)
	@param prompt prompt displayed alongside widget
	@param list comma delimited menu items
	@param defitem list item that is currently specified
	@param flags set LIST to display all menu items in box
	@param target list selection message handler
	@param timeoutSeconds if positive, the widget closes itself after this many seconds.
	 * Otherwise it is ignored.
	 */

	public GAlert( Object parent, String caption, String prompt, String list,
			int defitem, int flags, MessageHandler target ){
		this( parent, caption, prompt, list, defitem, flags, target, -1 );
	}
	
	public GAlert( Object parent, String caption, String prompt, String list,
			int defitem, int flags, MessageHandler target, int timeoutSeconds ){
		super( "GAlert", parent, caption, flags, target ) ;
		open( caption, prompt, list, defitem ) ;
		addTo( parent ) ;
		// A zero or negative value leaves the widget open until a selection is made.
		if(timeoutSeconds>0) {
			this.timeoutHandler = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					close() ;
					if(timeoutTimer!=null) {
						// The handler detaches itself and drops the timer so the close runs once;
						// the Timer also repeats unless it is stopped.
						timeoutTimer.removeActionListener(timeoutHandler);
						timeoutTimer = null;
					}
				}
			};
			
			// Timer delay is in milliseconds, e.g. 5 seconds gives 5000.
			this.timeoutTimer =  new Timer(timeoutSeconds*1000, timeoutHandler);
			this.timeoutTimer.start();
		}
	}

	public void open( String caption, String prompt, String list, int defitem ){
		super.open() ;
		this.prompt = prompt ;									/* specify the prompt ;	*/
		this.list = list ;
		this.defitem = defitem ;								/* record the default item ;	*/
		itemv.addElement( title ) ;								/* initialize the drop list ;	*/
		String text ;  int index, start ;
		// Splits on commas; a trailing comma adds no empty item, but ",," adds an empty one.
		for( start=0, index=0; start<list.length(); start=index+1 ){
			index = list.indexOf( ',', start ) ;
			if( index == -1)
				index = list.length() ;
			text = list.substring( start, index ) ; 
			itemv.addElement( text ) ; 
			int width = stringWidth( text ) + tw ;
			if( is( LIST ) )
				maxwidth += width ;
			else
				maxwidth = Math.max( maxwidth, width ) ;
		}
		// Excludes the title at index 0.
		items = itemv.size()-1 ;
		pw = stringWidth( this.prompt ) ;
		setup() ;
	}
	/**	Lays out the prompt, combo and text boxes and the widget size ;	*/
	public void setup(){
		int th2 = th + ta ;										/* text row height ;	*/
		// Flag 32 removes the border and lets the text box fill the full height.
		bw = is(32) ? 0 : 4 ;	/* border width ;	*/
		bp = new MBox( tw/2, bw, pw, th2 ) ;
		bc = new MBox( bp.x+bp.w, bw, th+tw, th2 ) ;
		bt = new MBox( bc.x+bc.w, bw/2, maxwidth, th2+bw ) ;
		pos.w = bt.x + bt.w + bw ;
		pos.h = bw + th2 + bw ;
		if( is(32) ){
			bt.h = pos.h ;
			bt.y = 0 ;
		}
		layout() ;
	}

	public void paint(){
		if( g == null ) return ;
		if( useSwing || Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME ){	// if no one erases the old stuff, you have to do it yourself...
			g.setColor( theme.cwbg );
			g.fillRect( 0, 0, pos.w, pos.h );
		}
		shadowbox( 0, 0, pos.w, pos.h, 3 ) ;
		int bs = tw * 2 / 3 ;
		int by = pos.h/2 + th/3 ;
		g.setColor( theme.getWidgetTitle() );
		g.drawString( prompt, bp.x, by ) ;
		shadowarrow( bc.x+bc.w/2, bc.y+bc.h/2, bs, 'B' ) ;
		for( int i=1, offs=0; i<=items; i++ ){
			String item = (String)itemv.elementAt( i ) ;			/* get the item to display ;	*/
			// The selected item is highlighted only when there is more than one item to choose
			// from.
			g.setColor( (i==defitem && items>1) ? theme.cwfh : theme.cwfg) ;
			if( i==defitem || is(LIST) )
				g.drawString( item, bt.x+offs, by ) ;			/* display all on LIST else the one selected ;	*/
			if( is(LIST) )
				offs += (item.length()+1)*tw ;							/* update horizontal offset ;	*/
		}
	}

	public int processEventMessage( String label, int info, Object data ){
		if( ! label.equals("BUTTON") ) return -1;
		// Button 1 on the text area selects and closes; button 2 opens a full GMenu whose reply
		// comes back through processMessage.
		if( info == 1 && px > bt.x ){
			if( is(LIST) && items>1 ){
        		for( int i=1, x=bt.x; i<= items; i++ ){
        			x += (((String)itemv.elementAt( i )).length()+1) * tw ;
        			if( px < x ){
        				select( i, 1 ) ;
        				break ;
        			}
        		}
			}else{
				select( defitem, 1 );
			}
		}else if( info == 2 && px > bt.x ){
			new GMenu( parent, "", list, defitem, 0, this ) ;
		}else if( px >= bc.x && px <= bc.x+bc.w ){
        	int item = defitem ;
        	if( info == 1 )
        		item = Math.min( item+1, items ) ;
        	if( info == 3 )
        		item = Math.max( item-1, 1 ) ;
        	if( item != defitem )
        		select( item, 0 ) ;
		}
		return 1;
	}
	public int processMessage( Message msg ){
		// An unnamed message is the reply from the GMenu opened above; msg.info is the chosen
		// index.
		if( msg.name.length() == 0 ){ select( msg.info, 1 ) ; return 1; }
		return super.processMessage( msg );
	}
	private void select( int item, int send ){
		defitem = item ;
		// Data sent out is upper-cased, whatever the case of the list text.
		String data = ((String)itemv.elementAt(item)).toUpperCase();
		if( send == 1 ){
			sendWidgetMessage( label, item, data ) ;		// do all communication through messages ;
			close();
		}else{
			refresh() ;				// default
		}
	}

	public void setText( String text ){
		prompt = text;
		pw = stringWidth( prompt );
		setup();
		panel.setSize( pos.w, pos.h );
		refresh() ;
	}
	public void setValue( String item, int msend ){
		int i=1 ;
		for( ; i<=items; i++ )
			if( ((String)itemv.elementAt(i)).toUpperCase().startsWith( item ) ) break ;
		if( i<=items ){											// found the item ;
			String data = ((String)itemv.elementAt(i)).toUpperCase();
			if( msend > 0 )
				sendWidgetMessage( label, i, data );
			// A name that matches no item leaves the selection unchanged and sends nothing.
			setValue( i ) ;
		}
	}
	// by default, this will not send out a change message.  It will only update the appearance
	// to show the given selection...
	public void setValue( int item ){
		defitem = item ;
		refresh() ;
	}

	/** If key is "ACTION" it does what SET_ACTION does or if key is "VALUE" it does SET_VALUE or if key is "TEXT" it does SET_TEXT,
	 * or if key is "ITEM" it selects the item by index,
	 * or if it is none of the above then call GWidget.setKey(String, Object). 
	 * @param key Key
	 * @param value Value
	 */
	public Object setKey( String key, Object value ){
		if( key.equals( "ACTION" ) ){
			setValue( (String)value, 1 ) ;
		}else if( key.equals( "VALUE" ) ){
			setValue( (String)value, 0 ) ;
		}else if( key.equals( "TEXT" ) ){
			setText( (String)value );
		}else if( key.equals( "ITEM" ) ) {
			// The index is not range-checked; a value outside 0..items makes a later paint or
			// VALUE lookup fail, and 0 selects the title.
			int i = Convert.o2l(value);
			setValue( i ) ;
		}else{
			value = super.setKey( key, value ) ;
		}
		return value;
	}

	/** If key is "VALUE" returns value or if key is "TEXT" returns text or if key is "ITEM" returns the item index,
	 * or if it is none of the above then call GWidget.getKey(String). 
	 * @param key Key
	 */
	public Object getKey( String key ){
		Object value;
		if( key.equals( "VALUE" ) ){
			// Returns the item text as written in the list, not upper-cased as in the sent
			// messages.
			value = itemv.elementAt( defitem ) ;
		}else if( key.equals( "TEXT" ) ){
			value = prompt ;
		}else if( key.equals( "ITEM" ) ){
			value = Convert.l2o( defitem );
		}else{
			value = super.getKey( key ) ;
		}
		return value;
	}
}
