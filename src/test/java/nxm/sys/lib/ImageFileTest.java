/*
 * Tests ImageFile on images written with ImageIO. A PNG in the temporary folder is opened by the
 * kernel's status command through its extension. A GIF is read from inside a jar through a
 * jar:file: URL.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An image opened by its extension: its format and frame sizes. */
public class ImageFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void opensAndGivesFrames() throws Exception {
    File f = new File(tmp.getRoot(), "i.png");
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", f);
    // status with XFRAME=XF, YFRAME=YF and FORMAT=FM stores those values in results, which say
    // then fills in through carets. The last status prints the full report.
    String out = KernelTest.start("-headless", "-command=status " + f.getPath() + " XFRAME=XF YFRAME=YF FORMAT=FM",
        "-command=say \"^XF ^YF ^FM\"", "-command=status " + f.getPath()).replace("\r", "");
    // Width 4 is the X frame and height 3 the Y frame, so the expected line is "4 3 png".
    assertTrue(out, out.contains("4 3 png\n"));
    assertTrue(out, out.contains("X frame     :  4"));
  }

  @Test
  public void readsGifFromJar() throws Exception {
    BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    Random r = new Random(1);
    // Fills all 100 by 100 pixels from a Random seeded with 1, so the image is the same on each
    // run; i % 100 is the column and i / 100 the row.
    for (int i = 0; i < 10000; i++) bi.setRGB(i % 100, i / 100, r.nextInt());
    File jar = new File(tmp.getRoot(), "g.jar");
    try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
      j.putNextEntry(new JarEntry("g.gif"));
      ImageIO.write(bi, "gif", j);
    }
    ImageFile im = new ImageFile(new NeXtMidas(new String[0]).getMidas(), "jar:file:" + jar.getPath() + "!/g.gif");
    assertTrue(im.open());
    // A height of 100 shows the whole GIF was decoded from the jar entry.
    assertEquals(100, im.readImage().getHeight());
    im.close();
  }
}
