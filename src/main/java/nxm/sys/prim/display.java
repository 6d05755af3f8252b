/*
 * Shows a live text window with one line per argument, each holding a prompt and the current
 * string form of a named entry in the results table MR. open parses every argument into an Arg and
 * shows its first value, and process then polls MR at most once per pause seconds. A line is
 * redrawn only when its value's string changes. The /EXIT mask decides whether an EXIT message or
 * a window close sets exiting, after which process returns 9.
 */
package nxm.sys.prim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.Time;
import nxm.sys.libg.MWText;

public class display extends GPrimitive implements ActionListener {

	int nargs,exit;
	double pause,tlast;
	Arg [] args;
	MWText MWT;

	private static final int EXIT_RETURN=1;
	private static final int EXIT_MENU=2;
	private static final int EXIT_MESSAGE=4;
	private static final int EXIT_WINDOW=8;
	private static final int EXIT_ALL=EXIT_RETURN|EXIT_MENU|EXIT_MESSAGE|EXIT_WINDOW;
	private static final int EXIT_AUTO=16;
	private static final String exitList="RETURN,MENU,MESSAGE,WINDOW,AUTO";
	boolean exiting;

	public int open() {
		nargs=MA.numberOf();
		pause=MA.getD("/PAUSE",0.5);
		int fsize=MA.getL("/FONTSZ",12);
		int flags=1344; // text window display flags
		// By default no exit condition is enabled when pipeMode is 1, otherwise all four except
		// AUTO.
		exit=(M.pipeMode==1)?0:EXIT_ALL;
		exit=MA.getOptionMask("/EXIT",exitList,exit);
		// Lines are addressed as i+1, so the default leaves one row beyond the arguments.
		int rows=MA.getL("/ROWS",nargs+1);
		int cols=MA.getL("/COLS",40);
		MWT=new MWText("Display",nargs,rows,cols,fsize,flags,this);
		MWT.mtext.addActionListener(this);
		MW=MWT;
		MW.open();
		MW.addTo(this);
		args=new Arg[nargs];
		for(int i=0;i<nargs;i++) {
			parseArg(i);
		}
		return 0;
	}

	public int process() {
		if(exiting) return 9;
		double tcur=Time.current();
		// tlast starts at 0, so the first call always refreshes; with pause 0.5, tlast 10.0 and
		// tcur 10.3 the call returns -1 and nothing is read.
		if((tcur-tlast)<pause) return -1;
		tlast=tcur;
		for(int i=0;i<nargs;i++) {
			checkArg(i);
		}
		return 0;
	}

	public int processMessage(Message msg) {
		int rval=0;
		if(msg.name.equals("EXIT")) {
			exiting=(exit&EXIT_MESSAGE)!=0;
		} else if(msg.name.equals("RESIZE")) {
			MW.resize(0);
		} else if(msg.name.equals("WINDOW")) {
			if(((String)msg.data).equals("CLOSING")) exiting=(exit&EXIT_WINDOW)!=0;
		} else {
			rval=MW.processMessage(msg);
		}
		return rval;
	}

	public int close() {
		MW.close();
		return 0;
	}

	/**
	 * Parses the syntax name/prompt//separator, stripping one pair of surrounding quotes from
	 * prompt and separator; "ABC/Speed//: " gives name ABC and line text "Speed: ". A split mark
	 * at index 0 is not treated as a split.
	 */
	private void parseArg(int i) {
		String arg=MA.getU(i+1);
		String prompt;
		String s=" ==> ";
		Arg arg1=new Arg();
		int n=arg.indexOf("//");
		if(n>0) {
			s=arg.substring(n+2);
			arg=arg.substring(0,n);
		}
		if(s.charAt(0)=='"') s=s.substring(1,s.length()-1);
		prompt=arg;
		n=arg.indexOf("/");
		if(n>0) {
			prompt=arg.substring(n+1);
			arg=arg.substring(0,n);
		}
		if(prompt.charAt(0)=='"') prompt=prompt.substring(1,prompt.length()-1);
		arg1.name=arg;
		arg1.prompt=prompt+s;
		args[i]=arg1;
		// The line is added before checkArg so that setLine(i+1) has a line to replace.
		MWT.mtext.add(arg1.prompt);
		checkArg(i);
	}

	private void checkArg(int i) {
		Arg arg1=args[i];
		Object obj=MR.get(arg1.name);
		// A name with no result leaves the previous text on the line.
		if(obj==null) return;
		String cs=obj.toString();
		if(arg1.value!=null&&cs.equals(arg1.value)) return;
		arg1.value=cs;
		MWT.mtext.setLine(i+1,arg1.prompt+arg1.value);
	}

	public class Arg {
		String name;
		String prompt;
		String value;
	}

	public void actionPerformed(ActionEvent e) {
		e.getActionCommand();
	}
}
