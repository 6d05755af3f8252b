/*
 * Wraps a width-by-height pixel buffer as an animated AWT image that is drawn into an MWindow's
 * graphics. The buffer is either bytes indexed through a color model built by MColor, or packed
 * ARGB ints. Later pixel changes reach the image through the MemoryImageSource. The constructor
 * picks the mode, and setColors only works in the byte mode.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class MImage implements ImageObserver {
private MWindow MW;
public Image image;
private byte buf[];
private int bufARGB[];
public ColorModel colormodel;
public MemoryImageSource source;
public int w,h;

/**
 * The two modes exclude each other: a non-null rgbBuf with any non-null b or colors throws
 * MidasException. Both sources read rows from offset 0 with a stride of w.
 */
public MImage(MWindow M, int W, int H, byte b[], Color colors[], int rgbBuf[]) {
  MW=M;w=W;h=H;
  if( rgbBuf != null ) {
    if( b != null || colors != null ) {
      throw new MidasException("MImage: When using rgbBuf, need to set buf=null and colors=null, given buf="+b+" colors="+colors+".");
    }
    bufARGB = rgbBuf;
    source = new MemoryImageSource(w,h,bufARGB,0,w);
  } else {
    buf = b;
    // Here source is still null, so setColors only builds the color model and skips newPixels.
    setColors(colors);
    source = new MemoryImageSource(w,h,colormodel,buf,0,w);
  }
  // Animated mode lets later newPixels calls update the already created image.
  source.setAnimated(true);
  // Uses the window's panel when there is one, otherwise the default toolkit.
  image=(M.panel != null) ? M.panel.createImage(source) : java.awt.Toolkit.getDefaultToolkit().createImage(source);
}
public MImage(MWindow M, int W, int H, byte buf[], Color colors[]) { this(M,W,H,buf,colors,null); }
public MImage(MWindow M, int W, int H, int rgbBuf[]) { this(M,W,H,null,null,rgbBuf); }

public void draw(int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
  MW.g.drawImage(image,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,this);
}
@Override
public boolean imageUpdate(Image i, int j,int l2,int l3,int l4,int l5) {
  return true;
}
public void setColors(Color colors[]) {
  // ARGB pixels carry their own colors and have no color model to replace.
  if( bufARGB != null ) {
    Shell.getSharedMidasContext().warning("MImage: Can not use MImage.setColors() when rgbBuf is being used.");
    return;
  }
  if( colormodel != null ) colormodel.finalize();
  colormodel = MColor.getColorModel(colors);
  // Re-renders the same byte buffer with the new palette.
  if( source != null ) source.newPixels(buf,colormodel,0,w);
}
}
