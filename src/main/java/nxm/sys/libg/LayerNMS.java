package nxm.sys.libg;

import java.awt.image.BufferedImage;

import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * LayerNMS is the layer that talks to the NeXtMidas Map Server.
 */
public class LayerNMS extends LayerMap
{
    // These set the protocol and how it works
    private static final String PROTOCOL = "NMS_1";
    private static final boolean CHECK_LENGTH = true;    //!< Check the length returned to be sure that all is well

    private static final int MAX_TRYS = 3;

    protected String options = "DEF";    //!< The options as given by the user
    protected String optionsStr = "DEF";    //!< The options as sent to the map server
    protected String background = "NONE";

    /* ---------------------------------------------------------------------
     * Default Constructor
     * ---------------------------------------------------------------------
     */
    public LayerNMS()
    {
        super("NMS");
        // Tiles are fetched on 8 threads.
        setDownloadThreads(8);

        warn("*********************************************************************");
        warn("** LayerNMS: This is a beta version of LayerNMS used to access the **");
        warn("**     NeXtMidas Map Server. This layer will change significantly  **");
        warn("**     before the next release.                                    **");
        warn("*********************************************************************");
    }

    /*
     * (non-Javadoc)
     * @see nxm.sys.libg.LayerMap#getDefUseTile()
     */
    @Override
    protected boolean getDefUseTile()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see nxm.sys.libg.LayerMap#getDefTileLevels()
     */
    @Override
    protected int getDefTileLevels()
    {
        // Default tiling is 32 levels of 256 by 256 pixel tiles.
        return 32;
    }

    /* (non-Javadoc)
     * @see nxm.sys.libg.LayerMap#getDefTileWidth()
     */
    @Override
    protected int getDefTileWidth()
    {
        return 256;
    }

    /* (non-Javadoc)
     * @see nxm.sys.libg.LayerMap#getDefTileHeight()
     */
    @Override
    protected int getDefTileHeight()
    {
        return 256;
    }

    /*
     * (non-Javadoc)
     * @see nxm.sys.libg.LayerMap#setUseTiles(boolean)
     */
    @Override
    public void setUseTiles(boolean useTiles)
    {
        if (!useTiles)
        {
            warn("This service requires the use of tiles. UseTiles can not be changed to false.");
        }
        // Tiles are always kept on, whatever is passed.
        super.setUseTiles(true);
    }

    @Override
    public boolean isConnected()
    {
        // Connected means a URL is set; the server is not contacted.
        return getURL() != null;
    }

    /**
     * Set the background passed to the map server, refreshing when it changes.
     *
     * @param background -- color as a hex string "0344AE", color name, or "NONE"
     */
    public void setBackground(String background)
    {
        // Compared without case, so "none" and "NONE" do not cause a refresh.
        if (!background.equalsIgnoreCase(this.background))
        {
            this.background = background;
            refresh();
        }
    }

    public String getBackground()
    {
        return background;
    }

    public void setOptions(String options)
    {
        if (!options.equalsIgnoreCase(this.options))
        {
            // Each '|' item is upper-cased, with '-' becoming NO and '+' becoming ADD, e.g.
            // "grid|-roads|+rivers" is sent as "GRID+NOROADS+ADDRIVERS".
            String[] p = options.toUpperCase().split("[|]");
            for (int i=0; i<p.length; i++)
            {
                if (p[i].startsWith("-"))
                {
                    p[i] = "NO"+p[i].substring(1);
                }
                else if (p[i].startsWith("+"))
                {
                    p[i] = "ADD"+p[i].substring(1);
                }
            }
            // The user's form is kept for getOptions and getConfig; only optionsStr goes to the
            // server.
            this.options = options;
            this.optionsStr = StringUtil.join(p, "+");
            refresh();
        }
    }

    public String getOptions()
    {
        return options;
    }

    /**
     * Requests a map tile from the map server, using the options and background
     * specified in the layer, and draws it.
     *
     * @param x -- the x start of the area
     * @param y -- the y start of the area
     * @param w -- width of the area
     * @param h -- height of the area
     * @param width -- image width in pixels
     * @param height -- image height in pixels
     * @param tiled -- whether the area is a tile
     * @param tile -- the tile identifier
     * @return -- returns success code
     */
    @Override
    protected int drawArea(double x, double y, double w, double h, int width,
        int height, boolean tiled, String tile)
    {
        // Background and options are sent with every tile request, so changing them needs the
        // refresh their setters do.
        BufferedImage image = requestImage(mapServer+
                                           "?ver="+PROTOCOL+
                                           "&background="+background+
                                           "&options="+optionsStr+
                                           "&v=3"+
                                           "&t="+tile // passed in call from the LayerMap::drawArea() method
                                           , 3, true, width, height);
        // A failed request leaves the area undrawn; the return value is 0 either way.
        if (image != null)
        {
            drawImage(image, x, y, w, h);
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Table getConfig()
    {
        Table t = super.getConfig();
        // Saves the user forms of background and options with the base layer config.
        t.put("BACKGROUND", getBackground());
        t.put("OPTIONS", getOptions());
        return t;
    }
}
