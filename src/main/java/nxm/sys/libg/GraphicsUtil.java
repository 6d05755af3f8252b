package nxm.sys.libg;

import java.awt.AWTPermission;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Utility class for Graphics operations
 */
public final class GraphicsUtil {
   
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Copy-paste
  
  /**
   * instance to interface with the AWT Clipboard
   */
  private static final ClipboardManager CLIPBOARD_OWNER = new ClipboardManager();

  /**
   * security permission to access the system clipboard
   */
  private static final AWTPermission ACCESS_CLIPBOARD_PERMISSION = new AWTPermission("accessClipboard");

  /**
   * if we have system clipboard permission, set true
   */
  private static final boolean CAN_USE_CLIPBOARD = checkSystemClipboardAccess();

  private static String  clipboard    = null;
  
  private GraphicsUtil() {
  }

  /**
   * Returns null when no toolkit can be created, so callers must check the result.
   */
  static Toolkit getDefaultToolkit() {
    try{
      return Toolkit.getDefaultToolkit();
    }catch(Throwable t){
      return null;
    }
  }
  
  /**
   * beep the default toolkit
   */
  public static void beep(){     
    Toolkit tk = getDefaultToolkit();
    // Headless or with no toolkit, the terminal bell character is written to standard output
    // instead.
    if(tk != null && (!GraphicsEnvironment.isHeadless())){
      tk.beep();
    }else{
      // no usable toolkit: print the terminal bell character
      System.out.print("\007");
      System.out.flush();
    }
  }
  
  /**
   * Set the contents of the Systems clipboard to the string s.
   * @param s String to add to clipboard
   */
  public static boolean toSystemClipboard (String s) {  
    if(CAN_USE_CLIPBOARD){
      return toClipboard(s,getDefaultToolkit().getSystemClipboard());
    }else{
      // The internal clipboard is used only when system clipboard access is denied. Selection
      // calls have no internal fallback.
      clipboard = s;// do it internally
      return true;
    }
  }

  /**
   * Set the contents of the Systems selection to the string s.
   * @param s String to add to Selection
   */
  public static boolean toSystemSelection (String s) { 
    if(CAN_USE_CLIPBOARD){
      return toClipboard(s,getDefaultToolkit().getSystemSelection());
    }else{
      return false;
    }  
  }
  
  
  
  /**
   * Get the contents of the systems clipboard as a string
   */
  public static String fromSystemClipboard() { 
    if(CAN_USE_CLIPBOARD){
      return fromClipboard(getDefaultToolkit().getSystemClipboard());
    }else{
      return clipboard;
    }
  }
  
  /**
   * Get the contents of the systems selection if you can
   */
  public static String fromSystemSelection() { 
    if(CAN_USE_CLIPBOARD){
      return fromClipboard(getDefaultToolkit().getSystemSelection());
    }else{
      return null;
    }
  }

  /**
   * Set the contents of the clipboard to the string s.
   * @param s String to add to clipboard
   */
  private static boolean toClipboard (String s, Clipboard clipboard) {
    boolean rc = false;
    try{
      if(clipboard != null){
        StringSelection stringSelection = new StringSelection(s);
        // The system selection is null on platforms without one. An unavailable clipboard throws
        // IllegalStateException; both cases return false.
        clipboard.setContents(stringSelection, CLIPBOARD_OWNER);
        rc = true;
      }
    }catch(java.lang.IllegalStateException e){};
    return rc;
  }
  
  /**
   * Get the contents of the clipboard as a string.
   * @param clipboard the clipboard to read from
   */
  private static String fromClipboard (Clipboard clipboard) {
    String text = null;
    try{
      if(clipboard != null){			
        Transferable content = clipboard.getContents(null);
        if((content != null) && (content.isDataFlavorSupported (DataFlavor.stringFlavor))){
          text  = (String)content.getTransferData (DataFlavor.stringFlavor);
        }
      }
    }catch (UnsupportedFlavorException ex){
    }catch (IOException ex){
    }catch(java.lang.IllegalStateException e) {
    }
    return text;
  }
  
  /**
   * 
   * @return true if can access system clipboard
   */
  private static boolean checkSystemClipboardAccess() {
    try{
      SecurityManager sm = System.getSecurityManager();
      if(sm != null){ 
        // ACCESS_CLIPBOARD_PERMISSION must stay declared above CAN_USE_CLIPBOARD. Static fields
        // initialize in textual order, so a null permission here would throw, be caught, and
        // silently switch all copy-paste to the internal clipboard.
        sm.checkPermission(ACCESS_CLIPBOARD_PERMISSION);
      }
      return true;
    }catch(Exception e){
      Shell.info("System clipboard can not be used due to security restrictions; all copy-paste will done with the internal clipboard.");
      return false;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Thread Safe Swing Proxies
  
  
  /**
   * get a thread safe instance.
   * @param obj the obj must implement interfaceType but can be considered
   *          a Swing Object
   * @param interfaceType its Class
   * @return a proxy that will implement interfaceType
   */
  public static final Object getThreadSafeInstance(Object obj, Class<?> interfaceType){
    return getThreadSafeInstance(obj, new Class[]{interfaceType});
  }
  
  /**
   * get a thread safe instance.
   * @param obj the obj must implement interfaceType but can be considered
   *          a Swing Object
   * @param interfaceTypes its Classes
   * @return a proxy that will implement interfaceType
   */
  public static final Object getThreadSafeInstance(Object obj, Class<?>[] interfaceTypes){
    InvocationHandler ih = new AwtInvocationProxy(obj);
    // The proxy implements only the listed interfaces, which must be visible from obj's class
    // loader. Object methods such as equals, hashCode and toString are dispatched through the
    // handler too, so they also run on the event thread.
    return Proxy.newProxyInstance(obj.getClass().getClassLoader(), interfaceTypes, ih);
  }

  
  /**
   * Invokes the given method, consider must be run in a Swing Thread
   * @param obj the subject
   * @param method the apropreate method
   * @param args the arguments
   * @return the methods result
   */
  private static final Object invoke(Object obj, Method method, Object[] args){    
    // On the event dispatch thread the call runs directly; invokeAndWait must not be used there.
    // Elsewhere, void methods are queued and return at once, so their errors never reach the
    // caller. Non-void methods block until the result or error is available.
    Object rc = null;
    try{
      if(EventQueue.isDispatchThread()){
        rc = method.invoke(obj, args);
      }else{        
        boolean voidReturn = (method.getReturnType() == void.class);       
        SwingTask task = new SwingTask(obj, method, args, voidReturn);
        if (voidReturn) {
          EventQueue.invokeLater(task);
        } else {
          EventQueue.invokeAndWait(task);
          rc = task.getValue();
        }
      }
    }catch(Throwable t){
      // Every failure leaves the proxy as a RuntimeException, including checked exceptions that
      // the interface method declares.
      throw toRuntimeException(t);
    }
    
    return rc;
  }
  
  /**
   * dig out any real cause of error
   * @param t any Throwable
   * @return a RuntimeException
   */
  private static final RuntimeException toRuntimeException(Throwable t){
    // dig out any real cause
    RuntimeException re = null;
    if(t instanceof java.lang.reflect.InvocationTargetException){
      t = ((java.lang.reflect.InvocationTargetException)t).getTargetException();
    }
    if(t instanceof RuntimeException){
      re = (RuntimeException)t;
    }else{
      // A checked exception or Error is wrapped with "ClassName: message" and an empty stack
      // trace; the original stays reachable as the cause.
      String msg = t.getClass().getName() + ": " + t.getMessage();
      re = new RuntimeException(msg, t);
      // now reduce its trace
      re.setStackTrace(new StackTraceElement[0]);
    }
    return re;
  }
  
  /**
   * A proxy to invoke all Swing methods
   */
  private static final class AwtInvocationProxy implements java.lang.reflect.InvocationHandler {
    private final Object obj;
    
    public AwtInvocationProxy(Object obj) {
      this.obj = obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      return GraphicsUtil.invoke(obj, method, args);
    }
  }
  
  /**
   * Runs a method call in the Swing/AWT event dispatch thread and keeps its result or error
   */
  private static final class SwingTask implements Runnable {

    private final Object obj;
    private final Method method;
    private final Object[] args;
    /**
     * True only for void calls. Their caller never reads getValue, so logging in run() is the only
     * place the error shows.
     */
    private final boolean showError; 
    private Object value = null;
    private Throwable throwable = null;
    
    public SwingTask(Object obj, Method method, Object[] args, boolean showError){
       this.obj    = obj;
       this.method = method;
       this.args   = args;
       this.showError = showError;
    }
    

    @Override
    public void run() {
      try{
        value = method.invoke(obj, args);
      }catch(Throwable t){
        if(showError){
          Shell.getSharedMidasContext().printStackTrace("Error running " + this, t);
        }
        throwable = t;
      }
    }
    
    public Object getValue() throws Throwable {
      if(throwable != null){
        // This is the InvocationTargetException thrown by method.invoke; toRuntimeException
        // unwraps it.
        throw throwable;
      }else{
        return value;
      }
    }
    
    @Override
    public String toString(){
      String argz = (args == null) ? "" : StringUtil.join(args);
      String nm = obj.getClass().getName() + "." + method.getName() + "(" + argz + ")";
      String desc = "GraphicsUtil.SwingTask: calling " + nm + " in Swing/AWT event dispatch thread";
      return desc;
    }
    
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  DataFile2Image
  //
  
 /**
  * Creates an embeded log image file from the given data file.  See below for parameter discriptions.
  * @param file the DataFile to be converted.
  * @param map the color map to use when converting the data file.
  * @param format the format of the image file.
  * @param out the ImageFile into which the log is to go.
  * @param compress ignored.
  */
 
 public static void createImageFile(DataFile file, Color[] map, String format, ImageFile out, boolean compress) {
   // The defaults are no clipping, r and g at 50, b at -1, no dot grid, and magnitude for complex
   // data.
   createImageFile (file, map, -Double.MAX_VALUE, Double.MAX_VALUE, format, out, -1, -1, -1, false,"MAG",false);
 }

 /**
  * Creates an embeded log image file from the given data file.  See below for parameter discriptions.
  * @param file the DataFile to be converted.
  * @param map the color map to use when converting the data file.
  * @param lrl the lowest real or imaginary value to be used when converting the file.
  * @param uul the highest real or imaginary value to be used when converting the file.
  * @param format the format of the image file.
  * @param out the ImageFile into which the log is to go.
  * @param compress ignored.
  */
 public static void createImageFile(DataFile file, Color[] map, double lrl, double uul, String format, ImageFile out, boolean compress, int r, int g, int b, boolean isDotGrid) {
   createImageFile (file, map, lrl, uul, format, out, r, g, b, isDotGrid,"MAG",false);
 }

 /**
  * Creates an embeded log image file from the given data file.  See below for parameter discriptions.
  * @param file the DataFile to be converted.
  * @param map the color map to use when converting the data file.
  * @param lrl the lowest real or imaginary value to be used when converting the file (defaults to -Double.MAX_VALUE).
  * @param uul the highest real or imaginary value to be used when converting the file (defaults to Double.MAX_VALUE).
  * @param format the format of the image file.
  * @param out the ImageFile into which the log is to go.
  * @param r the first color adjustment passed to MColor.adjustColor (-1 for 50).
  * @param g the second color adjustment passed to MColor.adjustColor (-1 for 50).
  * @param b the third color adjustment passed to MColor.adjustColor.
  * @param asDotGrid passed to MColor.adjustColor.
  * @param cmode the complex conversion to use if the datafile is in complex mode.
  * @param exSegs whether or not to change the way the min/max of logimages with negative values is calculated
  */
 public static void createImageFile(DataFile file, Color[] map, double lrl, double uul, String format, ImageFile out, int r, int g, int b, boolean asDotGrid, String cmode, boolean exSegs) {
   float min = Float.MAX_VALUE;
   float max = -min;
   int maxIndex = map.length-1;
   int offset = 0;
   String urFormat = "png";
   float frame[]      = null;
   float image2D[]    = null;
   int rgb2D[]        = null;       //Arrays to hold image
   Data indata        = null;

   file.open();                                                               //Open DataFile
   // A positive X delta fills each image row left to right. A positive Y delta places the first
   // data row at the bottom.
   boolean startLeft  = (file.getXDelta()>0d)?true:false;
   boolean startUp    = (file.getYDelta()>0d)?true:false;

   int width   = file.getFrameSize();
   // width*height must fit in an int for the pixel arrays.
   int height  = (int)file.getNumberOfRows();
   BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB); //Creates new image
   rgb2D       =  new int[width*height];                                      //Inits array size
   image2D     =  new float[width*height];                                    //^^^

   // -1 selects 50 for r and g only; b is passed through unchanged.
   if(r==-1)r=50;
   if(g==-1)g=50;
   frame = new float[width];
         
   for(int x= 0;x<height;++x) {                                                     //Starts to loop through DataFile to output to image2D.
     indata = file.getData(x);
     // Complex rows are reduced in place to one real value per element according to cmode before
     // conversion.
     if((file.getFormatMode() == 67)){
     //file is in complex mode!
       convertComplexData(indata, cmode);
    }
    // frame is reused for every row. Exactly width values are converted to float from the row
    // buffer.
    Convert.bb2ja(indata.buf, 0, indata.type, frame, 0, (byte)'F', width);
    for(int y = 0;y<width;y++){
        float value = frame[y];
        // Clipping to [lrl,uul] changes only the stored pixel values. The colour scale still comes
        // from the unclipped min and max.
        if(value<lrl){
           frame[y]=(float)lrl;
        }else if(value>uul){
           frame[y]=(float)uul;
         }
       // min/max are taken from the unclipped values
       if(value<min) {
         min=value;
       }
       if(value>max) {
         max=value;
       }
    }
    // Row x goes into image2D by delta signs. For width 4 and height 3 with row x=0: left/down
    // starts at 0; left/up starts at 8 (last row); right/up starts at 12 and writes 11..8;
    // right/down starts at 4 and writes 3..0.
    if(startLeft && !startUp){
       offset = x*width;
    }else if(startLeft && startUp){
       offset = width*height - width*(x+1);
    }else if(!startLeft && startUp){
      offset = width*height - x*width;
    }else{
      offset = x*width+width;
    }
    for(int y = 0; y<frame.length;y++){
       if(startLeft){
          image2D[offset++] = frame[y];
       }else{
          offset--;
          image2D[offset] = frame[y];
       }
    }
  }
  // The slope maps [min,max] onto [0,maxIndex]. For a 256-entry map, min 0 and max 10 give slope
  // 25.5. With exSegs the range is made symmetric about zero: min -4 and max 10 become min -10,
  // and slope is 255/20 = 12.75.
  float slope;
  if(exSegs){
    min = Math.min(min,-max);    //added for log images with negative numbers
    slope = maxIndex/(-2f*min);
  }else{
    slope = maxIndex/(max-min);
  }
 
  for(int x=0;x<image2D.length;x++){
      double index = (image2D[x]-min)*slope;
      if(index<0){index = 0;}
      // The +1 means map[0] is never chosen when maxIndex is at least 1. For example, value 5 with
      // slope 25.5 gives 127.5 + 1 = 128.5, which selects entry 128. The top clamp keeps the index
      // inside the map.
      index = index+1;
      if(index>maxIndex){index = maxIndex;}
      rgb2D[x] = MColor.adjustColor(map[(int)index].getRGB(),r,g,b,asDotGrid);   //Adding image intensity to each px
  }
  //creates image from arrays
  bi.setRGB(0,0,width,height,rgb2D,0,width);

   try {
     out.open(2);
     OutputStream o = out.io.getOutputStream();
     // ImageIO.write returns false when no writer exists for the format. The image is then written
     // as PNG to the same stream.
     if(!ImageIO.write(bi,format,o)){
         Shell.warning("GraphicsUtil: Unable to create appropriate image writer from format given, using "+urFormat+".");
         ImageIO.write(bi,urFormat,o);
     }
     o.close();
     out.close();
   } catch (IOException e) {
     // An IOException is only printed; the data file is still closed below.
     e.printStackTrace();
   }
   file.close();
 }

 /**
  * cmode is matched ignoring case. A null or unrecognised mode falls back to magnitude.
  */
 private static void convertComplexData(Data indata,String cmode){
         if(cmode != null && cmode.equalsIgnoreCase("PHASE")){
           DataOp.phase(indata,indata, -1, 18);
         }else if(cmode != null && cmode.equalsIgnoreCase("REAL")){
           DataOp.real(indata,indata, -1, 18);
         }else if(cmode != null && cmode.equalsIgnoreCase("IMAG")){
           DataOp.imag(indata,indata, -1, 18);
         }else if(cmode != null && cmode.equalsIgnoreCase("10LOG")){
           DataOp.dblogb(indata,indata, -1, 18);
         }else if(cmode != null && cmode.equalsIgnoreCase("20LOG")){
           DataOp.dblogb2(indata,indata, -1, 18);
         }else {  //default situation
           DataOp.mag(indata,indata, -1, 18);
         }
 }
 
private static final int M_MAG = 0x1;
  
private static final int M_PHASE = 0x2;
    
private static final int M_REAL = 0x3;
      
private static final int M_IMAG = 0x4;
      
private static final int M_RNI = 0x5;

private static final int M_RVI = 0x6;

private static final int M_10LOG = 0x7;
    
private static final int M_20LOG = 0x8;
        
private static final int M_VX = 0x9;

private static final int M_VY = 0x0a;
  
private static final int M_VZ = 0x0b;
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  PNG image rotation
  
    
  /**
   * rotate a BufferedImage by the given angle to a new image
   * @param image source
   * @param angle in radians, amount to rotate.
   * @return a new BufferedImage
   */
  public static BufferedImage rotateImage(BufferedImage image, double angle) {
    double sin = Math.abs(Math.sin(angle));
    double cos = Math.abs(Math.cos(angle));
    int w = image.getWidth();
    int h = image.getHeight();
    // These give the bounding box of the rotated image. A 100x50 image at 45 degrees becomes
    // floor(150*0.7071) = 106 on each side.
    int neww = (int) Math.floor(w*cos+h*sin);
    int newh = (int) Math.floor(h*cos+w*sin);
    // This needs a screen device, so it fails in a headless environment.
    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    BufferedImage result = gc.createCompatibleImage(neww, newh, Transparency.TRANSLUCENT);
    Graphics2D g = result.createGraphics();
    // Translating first centres the source in the larger canvas, then the rotation turns it about
    // its own centre.
    g.translate((neww-w)/2, (newh-h)/2);
    g.rotate(angle, w/2.0, h/2.0);
    g.drawRenderedImage(image, null);
    g.dispose();
    return result;
  }
  
  
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Nested classes
  
  
   /**
    * clipboard
    */
   private static class ClipboardManager implements ClipboardOwner {

    /**
     * Losing ownership needs no action, because nothing is held beyond the copied string.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {      
    }

   }
   
   
}
