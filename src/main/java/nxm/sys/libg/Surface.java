/*
 * Holds the drawing options for a surface plot: a type bitmask, a numbered color map and the
 * colors built from it. Changes arrive through direct setter calls or as messages from the menus
 * and prompt that configure and processMessage open. Every change that takes effect ends in
 * refresh, which redraws through layer. So layer must be set before any setter runs.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;

public class Surface implements MessageHandler {
    /**
     * The names are in the same order as the bit values 1, 2, 4 and 8 below.
     */
    public static final String typeList = "Fill,Mesh,Dot,Contour";
    public static final int FILL = 1;
    public static final int MESH = 2;
    public static final int DOTS = 4;
    public static final int CONT = 8;
    public int           type = FILL;
    public int ncolors;
    public int cmap;
    /**
     * ncolors is always one less than the length of this array.
     */
    public Color[]       colors;
    public Layer         layer;
    public MPlot         MP;

    public void setType(int mask) {
        type = mask;
        refresh();
    }

    /**
     * The current type is passed as the default value for the parse.
     */
    public void setType(String ts) {
        setType(Parser.mask(typeList, ts, type));
    }

    public void configure() {
        // The menu lists the four type names plus two submenu entries. The choice comes back to
        // processMessage as a message named SURFACE.CFG.
        new GMenu(MP,"Surface.cfg",typeList+",ColorMap>,Colors>",type,
            1024,this);
    }

    /**
     * Returns 1 when the message was handled here and 0 otherwise.
     */
    public int processMessage(Message msg) {
        if(msg.name.equals("SURFACE.CFG")) {
            String verb = (String)msg.data;
            // COLORMAP> opens an eleven-entry menu, matching the accepted map range of 1 to 11.
            // COLORS> prompts for a color list. Any other reply is treated as a type selection
            // read from msg.info.
            if(verb.equals("COLORMAP>"))
                new GMenu(MP,"Colormap",
                    "GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist",
                    cmap,0,this);
            else if(verb.equals("COLORS>"))
                new GPrompt(MP,"Colors","",0,this);
            else setType(msg.info);
        }
        else if(msg.name.equals("COLORMAP"))
            setColorMap(msg.info);
        else if(msg.name.equals("COLORS"))
            setColors((String)msg.data);
        else if(msg.name.equals("TYPE"))
            setType((String)msg.data);
        else return 0;
        return 1;
    }

    public void setColors(String clist) {
        // An empty list is ignored, and the current colors are kept.
        if(clist.length()==0) return;
        colors = MColor.getColorMap(clist,-1);
        ncolors = colors.length-1;
        refresh();
    }

    public void setColorMap(int map) {
        setColorMap(map,-1);
    }

    public void setColorMap(int map, int n) {
        // A value of -1 keeps the current map. Example: with cmap 3 and ncolors 63,
        // setColorMap(3,63) returns without work. setColorMap(3) passes n as -1, and -1 differs
        // from 63, so the colors are rebuilt.
        if(map==-1) map = cmap;
        // Only maps 1 to 11 are accepted; anything else leaves the colors unchanged.
        if((map<1)||(map>11)) return;
        if((map==cmap)&&(n==ncolors)) return;
        cmap = map;
        colors = MColor.getColorMap(map,n);
        ncolors = colors.length-1;
        refresh();
    }

    public void refresh() {
        // Throws if layer has not been set.
        layer.refresh();
    }
}
