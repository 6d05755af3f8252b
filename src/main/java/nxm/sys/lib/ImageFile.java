package nxm.sys.lib;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerImage;

/** Reads Images from a file using the Java ImageIO readers.
 * The following methods are available:
 * <li> <span class="command">readImage</span> - returns a java BufferedImage
 * <li> [ImageFile] <span class="command">listFormats</span> - lists available formats
 */
public class ImageFile extends BaseFile implements PlotFile {
    /** List of properties of this file */
    public final String propertyList = "Name,Size,Comment,Qualifiers,"
            + "XStart,XDelta,XUnits,XFrame,YStart,YDelta,YUnits,YFrame";

    private static final String formatList = "gif,tif,jpg,png,xpm,pdf";
    // Format types described
    private static final int GIF = 1;
    private static final int TIF = 2;
    private static final int JPG = 3;
    private static final int PNG = 4;
    private static final int XPM = 5;
    private static final int PDF = 6;

    private double xstart = 0.0;
    private double ystart = 0.0;
    private double xdelta = Double.NaN;
    private double ydelta = Double.NaN;
    private int xunits = 0;
    private int yunits = 0;
    private int xframe = 1;
    private int yframe = 1;
    private double timecode = 0.0;
    private String format = "UNK"; // Format is taken from the file extension until opened

    // Private Java portions to hold image items
    private InputStream inputStream = null;
    private ImageInputStream iis = null;

    private javax.imageio.ImageReader imageReader = null;
    private javax.imageio.metadata.IIOMetadata metadata = null;

    /** Construct an empty image */
    public ImageFile() {
        super();
    }

    /** Creates a new ImageFile from the given reference.
     * @deprecated The preferred constructor is with the MidasReference argument.
     */
    @Deprecated
    public ImageFile(Object ref, Object arg) {
        super();
        if (ref instanceof MidasReference) {
            init((MidasReference) ref, arg);
        } else {
            init(Convert.ref2Midas(ref), arg);
        }
    }

    /** Creates a new ImageFile from the given MidasReference. */
    public ImageFile(MidasReference arg, Object opt) {
        super();
        init(arg, opt);
    }

    @Override
    public String getMimeType() {
        String type = getFormat();
        if (type != null) {
            type = type.toLowerCase();
            if (type.equals("gif")) { return "image/gif"; }
            if (type.equals("jpg")) { return "image/jpeg"; }
            if (type.equals("jpeg")) { return "image/jpeg"; }
            if (type.equals("png")) { return "image/png"; }
            if (type.equals("tif")) { return "image/tiff"; }
            if (type.equals("tiff")) { return "image/tiff"; }
            if (type.equals("bmp")) { return "image/bmp"; }
            if (type.equals("wbmp")) { return "image/vnd.wap.wbmp"; }
            if (type.equals("pdf")) { return "application/pdf"; }
        }
        return super.getMimeType();
    }

    @Override
    public void setName(Object fs) {
        super.setName(fs);
        // Until the file is opened, the format comes from the uppercase extension.
        format = getFileName().getExt().toUpperCase();
        comment = (String) getQualifier("COMMENT");
    }

    /** Opens the file and, for input, sets up an image reader and the
     * frame sizes of the image. */
    @Override
    public boolean open() {
        // The base open sets isOpen and isInput. Reader setup happens only for input that opened
        // successfully.
        super.open();
        if (isOpen && isInput) {
            try {
                inputStream = io.getInputStream();
                iis = ImageIO.createImageInputStream(inputStream);
                Iterator<ImageReader> itr = ImageIO.getImageReaders(iis);
                // No reader available for this image format
                if (!itr.hasNext()) {
                    String[] names = ImageIO.getReaderFormatNames();
                    throw new MidasException("No appropriate image reader "
                            + "found for " + getName()
                            + " supported types are "
                            + StringUtil.join(names) + ".");
                }
                // Lets start with the first reader found
                imageReader = itr.next();
                // Only image index 0 is used for the metadata, the size and readImage.
                imageReader.setInput(iis, false, false);
                metadata = imageReader.getImageMetadata(0);
                // Replaces the extension-based format with the reader's own name once the file has
                // been opened.
                format = imageReader.getFormatName();
                int frame[] = { imageReader.getWidth(0),
                        imageReader.getHeight(0) };
                setXFrame(frame[0]);
                if (Double.isNaN(xdelta)) {
                    // When no delta was set before opening, the image spans one unit across, e.g.
                    // a 640-pixel width gives an X delta of 1/640. Y uses a negative delta so that
                    // the rows run downward.
                    setXDelta(1.0 / frame[0]);
                }
                setYFrame(frame[1]);
                if (Double.isNaN(ydelta)) {
                    setYDelta(-1.0 / frame[1]);
                }
            } catch (Exception e) {
                close();
                // With flag bit 0x20 set, a failed open returns false (isOpen after close) instead
                // of throwing.
                if ((flags & 0x20) != 0) {
                    // Flag set: report failure through isOpen instead of throwing
                    return isOpen;
                }
                if (e instanceof MidasException) {
                    throw (MidasException) e;
                }
                throw new MidasException("Unable to read " + getName(), e);
            }
        }
        return isOpen;
    }

    /** Closes the file and releases the image reader and its streams. */
    @Override
    public void close() {
        // Released in reverse order of creation: reader, then image stream, then the underlying
        // input stream. Close failures are only logged.
        super.close();
        if (imageReader != null) {
            imageReader.dispose();
            imageReader = null;
        }
        if (iis != null) {
            try {
                iis.close();
            } catch (IOException e) {
                M.printStackTrace("ImageFile: Unable to close iis "
                        + getName(), e);
            }
            iis = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                M.printStackTrace("ImageFile: Unable to close inputStream "
                        + getName(), e);
            }
            inputStream = null;
        }
        metadata = null;
    }

    @Override
    public String toString() {
        String str = "Image-" + getFormat() + " ";
        if (io != null) {
            str += io.getTypeString();
        }
        return str + " Resource";
    }

    /** Connect empty method for the image file, since it doesn't contain data */
    @Override
    public void connect(int n) {}

    /** Returns null, an image file has no data buffer */
    @Override
    public Data getDataBuffer(int i) {
        return null;
    }

    /** Reading data is not supported, always returns -1 */
    @Override
    public int read(Data x, int n) {
        return -1;
    }

    /** Reads the image and returns it's buffered image */
    public BufferedImage readImage() {
        if (isOpen && isInput) {
            try {
                // Decodes only the first image of the file.
                return imageReader.read(0);
            } catch (Exception e) {
                throw new MidasException("Unable to read " + getName(), e);
            }
        }
        throw new MidasException("Can not read from " + getName()
                + " file has not been opened for input.");
    }

    /** Lists the formats supported */
    @Deprecated
    public static void listFormats() {
        String[] names = ImageIO.getReaderFormatNames();
        Shell.info("ImageIO current format list: " + StringUtil.join(names));
    }

    @Override
    public String listHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileName    :  " + getURL() + "\n");
        sb.append("Format      :  " + getFormat() + "\n");
        sb.append("Size        :  " + getSize() + "\n");
        sb.append("X units     :  " + DataFile.getUnitsName(getXUnits()) + "\n");
        sb.append("X start     :  " + getXStart() + "\n");
        sb.append("X delta     :  " + getXDelta() + "\n");
        sb.append("X frame     :  " + getXFrame() + "\n");
        sb.append("Y units     :  " + DataFile.getUnitsName(getYUnits()) + "\n");
        sb.append("Y start     :  " + getYStart() + "\n");
        sb.append("Y delta     :  " + getYDelta() + "\n");
        sb.append("Y frame     :  " + getYFrame() + "\n");
        sb.append("Comment     :  " + getComment() + "\n");
        return sb.toString();
    }

    /** Returns the metadata of the first image */
    public IIOMetadata getImageMetadata() {
        return metadata;
    }

    /** Returns the data type */
    public int getType() {
        return 7000;
    }

    /** Returns the mode */
    public int getMode() {
        return 1;
    }

    /** The format type */
    public String getFormat() {
        return format;
    }

    /** The Y start value */
    public double getStart() {
        return ystart;
    }

    /** The Y difference between elements */
    public double getDelta() {
        return ydelta;
    }

    /** Units code */
    public int getUnits() {
        return yunits;
    }

    /** The Autogen X start value */
    public double getXStart() {
        return xstart;
    }

    /** The Autogen X difference between elements */
    public double getXDelta() {
        return xdelta;
    }

    /** Autogen X units code */
    public int getXUnits() {
        return xunits;
    }

    /** Autogen X frame value */
    public int getXFrame() {
        return xframe;
    }

    /** The Y start value */
    public double getYStart() {
        return ystart;
    }

    /** The Y difference between elements */
    public double getYDelta() {
        return ydelta;
    }

    /** Units code */
    public int getYUnits() {
        return yunits;
    }

    /** Autogen Frame Y value */
    public int getYFrame() {
        return yframe;
    }

    /** Returns a new image layer */
    public Layer getLayer() {
        return new LayerImage();
    }

    /** The time code getter */
    public double getTimeAt(double i) {
        return timecode;
    }

    /** The format to set */
    public void setFormat(String str) {
        format = str;
    }

    /** The Autogen X start value. */
    public void setXStart(double val) {
        xstart = val;
    }

    /** The Autogen X delta (spacing) value. */
    public void setXDelta(double val) {
        xdelta = val;
    }

    /** Units code */
    public void setXUnits(int val) {
        xunits = val;
    }

    /** Autogen X Frame (Size) value */
    public void setXFrame(int val) {
        xframe = val;
    }

    /** The Autogen Y start value. */
    public void setYStart(double val) {
        ystart = val;
    }

    /** The Autogen Y delta (spacing) value. */
    public void setYDelta(double val) {
        ydelta = val;
    }

    /** Units code */
    public void setYUnits(int val) {
        yunits = val;
    }

    /** Autogen Y Frame (Size) value */
    public void setYFrame(int val) {
        yframe = val;
    }

    /** Sets the time code at a value */
    public void setTimeCode(double tcode) {
        timecode = tcode;
    }
}
