package nxm.sys.prim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.MWText;

/**
 * instances of msglog class
 * receive and display log messages.
 *
 *
 * @see MWText
 * @see GPrimitive
 */
public class msglog extends GPrimitive implements ActionListener {
	MWText MWT; // message window object
	String lastmsg; // last message written
	int info; // statistics
	int warn;
	int err;
	int other;
	/**
	 * This is the 1-based index from getChoice on bannerList: 1 is None, 2 is Top, 3 is Pane.
	 */
	int banner; // banner mode, index into bannerList (Top = 2, Pane = 3)
	public static final String bannerList = "None,Top,Pane";


	/**
	 * opens message log window
	 * @return 0
	 */
	public int open() {
		int L = MA.getL("/LINES",200);
		int R = MA.getL("/ROWS",24);
		int C = MA.getL("/COLS",80);
		int F = MA.getL("/FONTSZ",12);
		// These are base option bits passed to MWText. The 0x200 bit is added for /WRAP and the
		// 0x800 bit for the Top banner.
		int O = 9218;
		if (MA.getState("/WRAP")) O |= 0x200;
		banner = MA.getChoice("/BANNER",bannerList,2);
		if (banner==2) O |= 0x800;
		MWT = new MWText("MsgLog",L,R,C,F,O,this);
		MWT.mtext.addActionListener(this);
		setBanner();
		MW = MWT;
		MW.open();
		MW.addTo(this);
		// Registers this log as the active message log; close() clears the registration.
		M.msglog = getID();
		return 0;
	}

	public int process() { return -1; }


	/**
	 * processes incoming messages
	 * recognizes LOG messages, writes them to the message log.
	 * @param mCur A pointer to a message. 
	 * @return return status code
	 */
	public int processMessage(Message mCur) {
		int s = 0;
		// EXIT sets the exit state here, rather than returning a status, and the method still
		// returns 0.
		if (mCur.name.equals("EXIT")) setState(9);
		else if (mCur.name.equals("RESIZE")) {
			MW.resize(0);
			MWT.mtext.setScroll(-1); // scroll to bottom
		}
		else if (mCur.name.equals("LOG")) {
			String prefix = "";
			// Any info value other than 0, 1 or 2 is counted as "other" and is shown without a
			// prefix.
			switch(mCur.info) {
			case 0:
				prefix = "INFO: "; info++;
				break;
			case 1:
				prefix = "WARN: "; warn++;
				break;
			case 2:
				prefix = "ERROR: ";  err++;
				break;
			default:
				other++;
			}
			// The banner is refreshed before the message is added, so the counts already include
			// this message.
			setBanner();
			lastmsg = prefix+mCur.data;
			MWT.mtext.add(lastmsg);
		}
		else if (mCur.name.equals("MSGLOG")) {
			String sCur = mCur.getS();
			if (sCur.equals("CLEAR")) clear();
			if (sCur.equals("CONFIGURE")) configure();
			if (sCur.equals("EXIT")) setState(9);
		}
		else s = MW.processMessage(mCur); // call methods in MWText
		return s;
	}

	public int close() {
		MW.close();
		M.msglog = null;
		return 0;
	}

	private void clear() {
		MWT.mtext.removeAll();
		other = info = warn = err = 0;
		setBanner();
	}

	private void configure() { } // none

	private void setBanner() {
		String t = "MsgLog: "+
				"Info="+info+" "+
				"Warn="+warn+" "+
				"Err="+err+" "+
				"Other="+other;
		if (banner==2) MWT.mtext.setBanner(t);
		else if ((banner==3)&&(MWT.parent instanceof panel.Pane))
			((panel.Pane)MWT.parent).setTitle(t);
	}

	public void actionPerformed(ActionEvent E) {
		String C = E.getActionCommand();
		if (C.equals("POP")) {
			if (MW.status!=-3) MW.pop(-1);
		} else if (C.equals("BANNER")) {
			if (MW.status!=-3) MW.pop(-1);
		} else if (C.equals("BUTTON")&&(E.getModifiers()==2)) {
			new GMenu(MW,"MSGLOG",
					"Clear,Configure,Exit",
					0,0,this);
		}
	}
	
	/**
	 * gets statistics on lines written to log.
	 * @return Table with following keys:
	 * INFO: number of info messages
	 * WARN: number of warnings
	 * ERR: number of errors
	 * OTHER: number of other messages
	 */
	public Table getStats() {
		Table T = new Table();
		T.put("INFO",info);
		T.put("WARN",warn);
		T.put("ERR",err);
		T.put("OTHER",other);
		return T;
	}
	
	public String getLast() {
		return lastmsg;
	}
}
