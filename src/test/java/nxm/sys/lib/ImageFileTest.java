package nxm.sys.lib;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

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
    String out = KernelTest.start("-headless", "-command=status " + f.getPath() + " XFRAME=XF YFRAME=YF FORMAT=FM",
        "-command=say \"^XF ^YF ^FM\"", "-command=status " + f.getPath()).replace("\r", "");
    assertTrue(out, out.contains("4 3 png\n"));
    assertTrue(out, out.contains("X frame     :  4"));
  }
}
