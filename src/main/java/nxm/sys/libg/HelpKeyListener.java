package nxm.sys.libg;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.prim.list;

/**
 * Help Key Listener that sends a HELP message for a component
 * when the F1 key is pressed on the component.
 */
public class HelpKeyListener extends KeyAdapter{
  //================================================================================
  //--INSTANCE VARIABLES
  //--------------------------------------------------------------------------------
  MWindow mwindow = null;
  //================================================================================

  public HelpKeyListener (MWindow mw) {
    mwindow = mw;
  }

  /**
   * keyPressed() method is called when an KeyEvent happens.
   * On F1, the name and value of the first active component in the frame are
   * sent as a HELP message to the macro of the Command owning the frame.
   */
  public void keyPressed(KeyEvent e) {

    if (e.getKeyCode() == KeyEvent.VK_F1) {

      // The search starts from the source's parent and climbs to the enclosing Frame or Applet.
      // Only MFrame and MJFrame owners are handled.
      Container caller = ((Component)e.getSource()).getParent();
      while (caller != null && !(caller instanceof Frame || caller instanceof Applet)) {
        caller = caller.getParent();
      }

      MWindow flavor = null;
      if (caller instanceof MFrame)
        flavor = ((MFrame)caller).MW;
      else if (caller instanceof MJFrame)
        flavor = ((MJFrame)caller).MW;
      else 
        return;
 
      Command cmd = null;
      if (flavor.mh instanceof Command)
	cmd = ((Command) flavor.mh);
	// This test sits outside the preceding if. cmd stays null unless the owner is a Command, and
	// then nothing is sent.
	if (cmd!=null && cmd.M.macro!=null) {
	  ArrayList<Component> clist = getComponents(caller);//Now send the event, which to is not important, to help command
	  String var = "";
	  Object val = null;
	  Table t = new Table();
	  for (Component c : clist) {
	    if (c instanceof MPanel) {
	      flavor = ((MPanel)c).MW;
	      if (flavor.pactive) {
		if (flavor instanceof GWidget) {//Get name and value from GWidget
		  var = ((GWidget)flavor).getLabel();
		  val = ((GWidget)flavor).getValue();
		} else if (flavor instanceof MPlot) {//If a plot use plot ID as name: great for built-in PlotTool Help
		  if (flavor.mh instanceof Command)
		    var = ((Command)flavor.mh).getID();
		} else {//Assume C&T component and list SELECTED row and col and extract NAME and VALUE
		  Object t1 = flavor.panel.getComponentAt(flavor.px,flavor.py);//Retrieve actual GUI component
		  if (flavor.mh instanceof Command) {//Retrieve MID and CI
		    if (flavor.mh instanceof list) {
		      int r = ((list)flavor.mh).gs.getSelectedRow();
		      int cl = ((list)flavor.mh).gs.getSelectedColumn();
		      t.put("ROW",r);
		      t.put("COL",cl);      
		      // VALUE is read only when both the row and the column are above 0. ROW and COL are
		      // stored either way.
		      if (r>0 && cl>0)
		        val = ((list)flavor.mh).gs.getCell(r,cl);
		    }
		    var = ((Command)flavor.mh).getID();
		  }
		}
		// var is never cleared, so the first active panel that yields a non-empty name wins.
		if (!var.equals(""))
		  break;
	      }
	    }
	  }
	  // Without a name, no message is sent and the F1 key is left unconsumed.
	  if (var.equals(""))
	    return;
	  t.put("NAME",var);
	  t.put("VALUE",val);
	  Message message = new Message("HELP",0,t);
	  cmd.M.macro.processMessage (message);
	  e.consume ();
	}
    }
  }

  /**
   * Returns c followed by all of its descendants, depth first in container order.
   */
  private ArrayList<Component> getComponents(Component c) {
    ArrayList<Component> alist = new ArrayList<Component>();
    Component co = null;
    alist.add(c);
    if (!(c instanceof Container))
      return alist;
    
    Component[] clist = ((Container)c).getComponents();
    int l = clist.length;
    for (int i=0; i<l; i++) {
      co = clist[i];
      for (Component comp : getComponents(co)) {
	alist.add(comp);
      }
    }
    return alist;
  }
}
