package nxm.sys.libg;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import nxm.sys.inc.ExportsImage;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Terminal;
import nxm.sys.lib.Time;

/**
 * This class wraps Image.  It provides several useful Image-related features not native to the
 * Java Image API.
 * <ul>
 * 	<li>Write the image to a file, given a file name and a format.</li>
 * 	<li>Create a new image from the current content of a Component (static method export()).</li>
 * 	<li>Backed by a BufferedImage.</li>
 * </ul>
 * @see nxm.sys.inc.ExportsImage
 */
public class ExportImage extends Image{
	/**
	 * Candidate formats in order of preference; getSuggestedType returns the first one a
	 * registered ImageIO writer supports.
	 */
	private static final String[] SUGGESTED_TYPES = { "png", "jpeg", "jpg", "gif" };
	/**
	 * Single-argument writeToFile always writes this type, whatever extension the file name
	 * carries.
	 */
	private static final String DEFAULT_TYPE = SUGGESTED_TYPES[0];
	
	protected BufferedImage image;
	
	public BufferedImage getBufferedImage(){
		return image;
	}
	
	/** Creates a new image of given width and height with colors BufferedImage.TYPE_INT_RGB */
	public ExportImage( int w, int h ){
		this( w, h, BufferedImage.TYPE_INT_RGB );
	}
	/** Constructs an ExportImage of given width and height */
	public ExportImage( int w, int h, int type ){
		// Every forwarding method below delegates to this buffer, so width, height and pixel type
		// are fixed for the life of the object.
		this.image = new BufferedImage( w, h, type );
	}

	/** Get the valid file types that can be written to */
	public static String[] getFileTypes(){
		return getFileTypes( false );
	}
	/** Get the valid file types that can be written to */
	public static String[] getFileTypes( boolean lowercasetypes ){
		String[] s = ImageIO.getWriterFormatNames();
		if( lowercasetypes ){
			ArrayList<String> a = new ArrayList<String>();
			for( String s0 : s ){
				// Keeps only names already in lower case, so a writer registered as both "PNG" and
				// "png" shows up once, as "png".
				if( s0.equals(s0.toLowerCase()) ){
					a.add( s0 );
				}
			}
			// An empty filter result gives an empty array, not null.
			s = a.toArray( StringUtil.EMPTY_STRING_ARRAY );
		}
		return s;
	}
	/** Get a suggested file type */
	public static String getSuggestedType(){
		String[] types = getFileTypes();
		// Sorting is required before binarySearch; with no suggested type present, the first name
		// in sort order is returned, or null when no writer exists.
		Arrays.sort( types );
		for( String type : SUGGESTED_TYPES ){
			if( Arrays.binarySearch(types, type) >= 0 ){
				return type;
			}
		}
		return types.length == 0 ? null : types[0];
	}

	/** Writes image to a file with the default file type. Warns if the name has no extension. */
	public void writeToFile( String fileName ) throws IOException{
		// Only warns; the name is used unchanged, so no extension is appended to the file.
		if( fileName.indexOf(".") < 0 ){
			Shell.warning( "ExportImage: No file type or extension provided, assuming default of " + DEFAULT_TYPE );
		}
		writeToFile( fileName, DEFAULT_TYPE );
	}
	/**
	 * Writes the image to a file, creating the file. If the file name is provided with an extension and that extension
	 * does not match the given file type, prints a warning and still uses the given file type.
	 * @param fileName File name.
	 * @param fileType The type the file will be in, e.g. "png", "jpg", "gif", "jpeg", etc.
	 * @throws MidasException if no image writer is found for the file type
	 */
	public void writeToFile( String fileName, String fileType ) throws IOException{
		// see if extension is embedded in file name and whether it matches file type
		if( fileName.indexOf(".") >= 0 ){
			// Extension runs from the first dot, so "plot.v2.png" yields ".v2.png" and warns even
			// though the type is png.
			String ext = fileName.substring( fileName.indexOf(".") );
			if( ! ext.substring(1).equalsIgnoreCase(fileType) ){
				Shell.warning( "Extension in file name (" + ext + ") does not match given file type (" + fileType + "). Using " + fileType );
			}
		}
		// write the file
		if( ! ImageIO.write( image, fileType, new File(fileName) ) ){
			throw new MidasException( "Could not find image writer for file type (" + fileType + ")." );
		}
	}
	/** Writes the content of the given Component to a file */
	public static void exportToFile( java.awt.Component exports, String filename, String type ) throws IOException{
		export( exports ).writeToFile( filename, type );
	}
	/** Exports image information from the given Component and returns as an ExportImage */
	public static ExportImage export( java.awt.Component exports ){
		// A zero-size component makes the BufferedImage constructor throw
		// IllegalArgumentException.
		ExportImage exported = new ExportImage( exports.getWidth(), exports.getHeight() );
		// print paints into the offscreen graphics, so the component need not be visible on
		// screen.
		exports.print( exported.getGraphics() );
		return exported;
	}
	// Image forwarding methods
	public void flush(){ image.flush(); }
	public Graphics getGraphics(){ return image.getGraphics(); }
	public int getHeight( ImageObserver observer ){ return image.getHeight(observer); }
	public Object getProperty( String s, ImageObserver observer ){ return image.getProperty(s, observer); }
	public ImageProducer getSource(){ return image.getSource(); }
	public int getWidth( ImageObserver observer ){ return image.getWidth(observer); }
	
	@Deprecated
	public static void exportFile( final ExportsImage canvas, final MWindow mwindow ){
		final String[] fileTypes = getFileTypes();
		// Runs on its own thread because the dialog helpers block by polling until the user
		// answers; on the event thread they would freeze the UI.
		new Thread(){
			public void run(){
				if( fileTypes.length == 0 ){
					new GDialog( mwindow, "Can not export plot: Java can not find an"
							+ "appropriate file export library.", 0, 0, 0, null );
					return;
				}else{
					String ftype = showOptionSet( mwindow, "Export Format", fileTypes );
					// Default name is built from the chosen format, e.g. "PNG" gives "myplot.png".
					String fname = showTextEntry( mwindow, "Export File Name", "myplot."+ftype.toLowerCase(), 32 );
					try {
						exportToFile( canvas, fname, ftype );
					} catch ( MidasException e ) {
						new GDialog( mwindow, "Can not export plot: File type ("+ftype+") is not supported.", 0, 0, 0, null );
					} catch ( IOException e ) {
						new GDialog( mwindow, "Can not export plot: Error while writing file ("+fname+").", 0, 0, 0, null );
					}
				}
			}
		}.start();
	}
	@Deprecated
	public static void exportFile( final ExportsImage canvas, final Terminal term ){
		final String[] fileTypes = getFileTypes();
		new Thread(){
			public void run(){
				if( fileTypes.length == 0 ){
					term.M.error( "Can not export plot: Java can not find appropriate file export library." );
				}else{
					StringBuffer sb = new StringBuffer();
					sb.append( "File types available for export: " ).append( fileTypes[0] );
					for( int i=1; i<fileTypes.length; i++ ){
						sb.append( ", " ).append( fileTypes[i] );
					}
					term.M.info( sb.toString() );
					// The first writer format is offered as the default answer.
					String ftype = term.getInput( "File Type: ", fileTypes[0] );
					String fname = term.getInput( "File Name: ", "myplot." + ftype.toLowerCase() );
					try {
						exportToFile( canvas, fname, ftype );
					} catch ( Exception e){
						// Thrown on the worker thread, so the exception ends that thread and never
						// reaches the caller of exportFile.
						throw new MidasException( "Can not export plot: File type=" + ftype + " name=" + fname, e );
					}
				}
			}
		}.start();
	}
	
	@Deprecated
	public static void exportToFile( ExportsImage canvas, String filename, String type ) throws IOException {
		export( canvas ).writeToFile( filename, type );
	}
	@Deprecated
	public static ExportImage export( ExportsImage canvas ){
		ExportImage image = new ExportImage( canvas.getExportWidth(), canvas.getExportHeight() );
		canvas.exportTo( image.getGraphics() );
		return image;
	}
	
	@Deprecated
	private static class DelayedMessageHandler implements MessageHandler{
		private Message message = null;
		private boolean messageSet = false;
		public	DelayedMessageHandler (){}
		/**
		 * Synchronized only on the write; getMessage reads the flag without locking and relies on
		 * the polling loop to eventually see it.
		 */
		public synchronized int processMessage( Message msg ){
			message  = msg;
			messageSet = true;
			return 1;
		}
		/** Waits (polling) until a message has been received and returns it */
		public Message getMessage(){
			while( !messageSet ) Time.sleep( .5 );
			return message;
		}
	}

	@Deprecated
	public static String showOptionSet( Object parent, String title, String optionstring ){
		DelayedMessageHandler handler = new DelayedMessageHandler();
		new GMenu( parent, title, optionstring, 0, 0, handler );
		Message msg = handler.getMessage();
		// Returns the payload as text, the chosen menu entry or the typed entry.
		return msg.getData().toString();
	}
	@Deprecated
	public static String showOptionSet( Object parent, String title, String[] options ){
		// Options are joined with commas, so an option that itself contains a comma becomes two
		// menu entries.
		StringBuffer sb = new StringBuffer( 32 );
		for( int i=0; i<options.length; i++ ){
			if( i != 0 )
				sb.append( "," );
			sb.append( options[i] );
		}
		return showOptionSet( parent, title, sb.toString() );
	}
	
	@Deprecated
	public static String showTextEntry( Object parent, String title, String defaultEntryText, int maxLength ){
		DelayedMessageHandler handler = new DelayedMessageHandler();
		new GPrompt( parent, title, defaultEntryText, maxLength, 0, handler );
		Message msg = handler.getMessage();
		return msg.getData().toString();
	}
}
