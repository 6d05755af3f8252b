package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.PacketHandler;

/** ICE packets: data read and written through a DataFile with packet headers. */
public class ICEPacketTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  @Test
  public void readsPacketsOfDifferentSizesAcrossReads() {
    String name = new File(tmp.getRoot(), "ice").getPath();
    DataFile out = new DataFile();
    out.init(M, name + "{PACKET=ICE}", "1000", "SB", 0);
    out.open(DataFile.OUTPUT);
    ICEPacket p = (ICEPacket)out.getPacketHandler();
    byte[] data = new byte[600];
    for (int i = 0; i < data.length; i++) data[i] = (byte)i;
    int off = 0;
    for (int size : new int[] { 100, 200, 300 }) {   // one packet, with its own header, a write
      p.setSize(size);
      out.write(data, off, size);
      off += size;
    }
    out.close();

    DataFile in = new DataFile();
    in.init(M, name);
    in.open();
    PacketHandler q = in.getPacketHandler();
    byte[] got = new byte[600];
    assertEquals(250, q.read(in, got, 0, 250, 0L));   // the second packet is left part read
    assertEquals(350, q.read(in, got, 250, 350, 0L));
    in.close();
    assertArrayEquals(data, got);
  }
}
