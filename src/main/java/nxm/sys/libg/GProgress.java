package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/**
 * The GProgress class creates a progress bar with associated text.
 */
public class GProgress extends GDialog {

  GText  gtext;
  GValue gval;
  private double val;
  
  /**
   * Constructor
   * @param parent : Parent of this GProgress
   * @param title : Dialog name
   * @param heading : Heading text for the progress bar
   * @param text : Text content to be shown in the progress bar
   * @param width : Width
   * @param height : Height
   * @param flags : Status flags
   * @param handler : Message handler 
   */
  public GProgress (Object parent, String title, String heading, String text, int width, int height, int flags, MessageHandler handler) {
    super(null, title, handler);
    // With no height given, one row is allowed per 40 characters of text, so 85 characters give 3
    // rows.
    if (height<=0) height = text.length()/40 + 1;
    // With no width given, the text is spread over the rows but never narrower than 40 characters.
    if (width<=0) width = Math.max(40,text.length()/height);
    init(heading,"",width*tw,height*th+(int)(th*2.75),flags);
    gval = new GValue(this,"Progress",val,0.0,1.0,0.01,17416,this);
    gtext = new GText(this,"",text,width,height,0,this);
    addTo(parent);
  }

  /**
   * Sets progress value between 0 and 1
   * @param val : Progress value (default 0)
   */
  public void setProgress (double val) {
    // Changes smaller than 0.01, the step given to the progress value, are ignored so small
    // updates do not repaint the bar.
    if (Math.abs(val - this.val) < 0.01) return;
    this.val = val;
    gval.setValue(this.val);
  }

  @Override
  public int processMessage (Message message) {
    if (message.name.equals("DIALOG")) {
      sendWidgetMessage (label, 0, message.data);
      // Flag 1 keeps the dialog open on EXIT; the message is still forwarded first so the handler
      // sees it.
      if (!is(1) && message.data.equals("EXIT")) close(); 
      return 1;
    }
    return 0;
  }
}
