package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.Gui;
import nxm.sys.libg.LayerGeo;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MPlot;

/** XGEOPLOT with a site and three state vectors, and the messages it takes. */
public class XgeoplotTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A site file (keywords S.LAT, S.LON, S.ALT) and a state vector file (ETIMi, POSXi ...). */
  private static String[] files (PlotRun r, File dir) {
    String site = PlotRun.file1000(dir, "site", 0, 1, new float[1]);
    r.run("keyword add " + site + " S.LAT 38.9");
    r.run("keyword add " + site + " S.LON -77.0");
    r.run("keyword add " + site + " S.ALT 0.0");
    String[] sv = new String[3];
    double rad = 6378137 + 500000;
    for (int k = 0; k < 3; k++) {
      sv[k] = PlotRun.file1000(dir, "sv" + (k + 1), 0, 1, new float[1]);
      r.run("keyword add " + sv[k] + " USE_SV_KEYWORDS 1.0");
      for (int i = 1; i <= 2; i++) {
        double lon = Math.toRadians(-90 + 30 * k + 2 * i), lat = Math.toRadians(30 + 5 * k);
        r.run("keyword add " + sv[k] + " ETIM" + i + " " + (1000.0 * i));
        r.run("keyword add " + sv[k] + " POSX" + i + " " + rad * Math.cos(lat) * Math.cos(lon));
        r.run("keyword add " + sv[k] + " POSY" + i + " " + rad * Math.cos(lat) * Math.sin(lon));
        r.run("keyword add " + sv[k] + " POSZ" + i + " " + rad * Math.sin(lat));
        r.run("keyword add " + sv[k] + " VELX" + i + " 0.0");
        r.run("keyword add " + sv[k] + " VELY" + i + " 7000.0");
        r.run("keyword add " + sv[k] + " VELZ" + i + " 0.0");
      }
    }
    return new String[] { site, String.join("|", sv) };
  }

  @Test
  public void siteAndStateVectorsMakeAGeoLayerThatMessagesDrive () throws Exception {
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      String[] f = files(r, dir);
      xgeoplot x = (xgeoplot)r.start("XG", "xgeoplot/bg/id=XG SITE=\"" + f[0] + "{SVPREFIX=S}\" SV=" + f[1]
                                     + " VIEW=LatLon", false);
      MPlot mp = x.MP;
      // One GEO layer a pair of state vectors.
      assertEquals("GRID,GEO1,GEO2,GEO3", mp.layers.getKeyList());
      LayerGeo geo = (LayerGeo)mp.layers.get(1);
      assertEquals("GEO1", geo.getName());
      assertEquals(-77.0, geo.getSite().getLon(), 1e-9);
      assertEquals(38.9, geo.getSite().getLat(), 1e-9);
      assertEquals(0, geo.getEnable() & 1);

      // SETD turns the event on, SETVIEW zooms the map.
      r.send("XG", "SETD 1 {OBJECT=EVENT,VALUE=1}");
      r.send("XG", "SETD 3 {OBJECT=EVENT,VALUE=1}");
      assertEquals(1, geo.getEnable() & 1);
      assertEquals(0, mp.layers.get(2).getEnable() & 1);
      assertEquals(1, mp.layers.get(3).getEnable() & 1);
      r.send("XG", "SETVIEW 1 {VAL1=-130,VAL2=-20,VAL3=0,VAL4=70}");
      assertEquals(-130, mp.rx1, 1e-9);
      assertEquals(-20, mp.rx2, 1e-9);
      assertEquals(0, mp.ry1, 1e-9);
      assertEquals(70, mp.ry2, 1e-9);
      // The GEO layer draws its lines over the map.
      java.awt.image.BufferedImage img = r.export("XG", new File(dir, "xg.png"));
      int lit = 0;
      for (int y = mp.iy1 + 2; y < mp.iy2 - 1; y += 3) for (int xx = mp.ix1 + 2; xx < mp.ix2 - 1; xx += 3) if (PlotRun.lit(img, mp, xx, y)) lit++;
      assertTrue("lit " + lit, lit > 100);

      // MARKER makes a marker feature at lat VAL1, lon VAL2, renamed by VAL4, in colour number info.
      r.send("XG", "MARKER 7 {VAL1=10,VAL2=-100,VAL4=HQ,VAL5=\"Here\"}");
      Feature m = mp.getFeatures().get("HQ");
      assertNotNull(m);
      assertEquals(-100, m.getX(), 1e-9);
      assertEquals(10, m.getY(), 1e-9);
      assertEquals("Here", m.getText());
      assertEquals(MColor.getColorByIndex(7), m.getLine().getColor());
      // Later messages find the renamed marker (names are upper case).
      r.send("XG", "MARKER 7 {VAL1=20,VAL4=\"hq2\"}");
      r.send("XG", "MARKER 7 {VAL2=-90}");
      assertEquals(20, m.getY(), 1e-9);
      assertEquals(-90, m.getX(), 1e-9);

      // ZOOM takes a table of the bounds.
      r.send("XG", "ZOOM 0 {X1=-100,X2=-60,Y1=20,Y2=50}");
      assertEquals(-100, mp.rx1, 1e-9);
      assertEquals(50, mp.ry2, 1e-9);

      // TRACE sets the line of a layer that has a symbol.
      geo.getLine().setSymbol("CROSS");
      r.send("XG", "TRACE 1 {COLOR=5,LINETYPE=1,THICK=3,SYMBOL=SQUARES,RADIUS=4}");
      assertEquals("SQUARE", geo.getLine().getSymbol().getName().toUpperCase());
      assertEquals(3, geo.getLine().getThickness());
      assertEquals(4, geo.getLine().getRadius());

      // T5REC sets a point of a T5 layer (bits 2,3,4: latitude, longitude and name).
      r.run("layer T5 T5L plot=XG");
      assertTrue(Gui.waitFor(() -> mp.layers.size() == 5, 5000));
      r.send("XG", "T5REC 28 {LAYER=4,INDEX=1,LAT=35.5,LON=-80.25,NAME=\"Ship\"}");
      Table pt = ((LayerT5)mp.layers.get(4)).getPoint(0);
      assertEquals(35.5, pt.getD("LAT"), 1e-9);
      assertEquals(-80.25, pt.getD("LON"), 1e-9);
      assertEquals("Ship", pt.getS("NAME"));
      // Layer -1 is the last layer.
      r.send("XG", "T5REC 28 {LAYER=-1,INDEX=1,LAT=1.5,LON=2.5,NAME=\"Last\"}");
      assertEquals("Last", ((LayerT5)mp.layers.get(4)).getPoint(0).getS("NAME"));
    }
  }
}
