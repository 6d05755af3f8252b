package nxm.ice.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Registry;
import nxm.sys.lib.Table;

/** The handler of ice: names: the AUX that names its config, and the config and device files. */
public class IceResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Object handler = Registry.handlers.get("RESOURCE.ICE");

  @After
  public void restoreHandler() {
    if (handler == null) Registry.handlers.remove("RESOURCE.ICE");
    else Registry.handlers.put("RESOURCE.ICE", handler);
  }

  private File write(String name, String... lines) throws IOException {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes());
    return f;
  }

  /** The resource for ice:DIR/a.det, whose AUX entry names conf. */
  private IceResource open(File conf) {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    String dir = "ice:" + tmp.getRoot().getPath();
    Table aux = (Table)M.results.get("AUX");
    aux.put("ICE", dir + "," + conf.getPath());
    Registry.handlers.put("RESOURCE.ICE", IceResource.class.getName());
    IOResource io = IOResource.getInstance(M, IOResource.UNKNOWN, dir + "/a.det", IOResource.DIR_INOUT, null);
    assertTrue(String.valueOf(io), io instanceof IceResource);
    return (IceResource)io;
  }

  @Test
  public void raidAndRamdConfigsGiveTheDeviceLayout() throws IOException {
    // A striped set of 4 devices, 2048000 sectors, a stripe of 128 sectors.
    File dm = write("dm", "0 2048000 striped 4 128 8:16 0 8:32 0 8:48 0 8:64 0");
    IceResource raid = open(write("raid.conf", "TYPE=RAID", "NMPATH=/data/ice", "DMSETUP=" + dm, "EXTEND=64M"));
    assertEquals(2048000L * 512, raid.getDeviceSize());
    assertEquals(4, raid.getNumDevs());
    assertEquals(128 * 512, raid.getStripeSize());
    assertEquals("/data/ice/", raid.getPath());
    // RAM: base and size are the text between ": " and " Mby", in 10^6 bytes.
    File mem = write("mem", "Base: 2048 Mby", "Size: 512 Mby");
    IceResource ramd = open(write("ramd.conf", "TYPE=RAMD", "NMPATH=/data/ram", "DMSETUP=" + mem, "EXTEND=1M"));
    assertEquals(512000000L, ramd.getDeviceSize());
    assertEquals("/data/ram/", ramd.getPath());
  }

  /** Without its native library, opening an ice: file is the command's error, and the next one runs. */
  @Test
  public void missingNativeLibraryIsAnError() throws IOException {
    File dm = write("dm", "0 2048000 striped 4 128 8:16 0 8:32 0 8:48 0 8:64 0");
    File conf = write("raid.conf", "TYPE=RAID", "NMPATH=/data/ice", "DMSETUP=" + dm, "EXTEND=64M");
    Files.write(new File(tmp.getRoot(), "a.det").toPath(), new byte[16]);
    String dir = tmp.getRoot().getPath();
    String out = KernelTest.start("-path=SYS,ICE", "-aux.ice=ice:" + dir + "," + conf, "-command=status ice:" + dir + "/a.det",
        "-command=say after");
    assertTrue(out, out.contains("Problem with load of native library: nxm.ice.lib.IceResource"));
    assertTrue(out, out.contains("after"));
  }

  /** A RAMD resource being written moves to the place asked for. */
  @Test
  public void ramdSeekWhileWriting() throws IOException {
    File mem = write("mem", "Base: 2048 Mby", "Size: 512 Mby");
    IceResource ramd = open(write("ramd.conf", "TYPE=RAMD", "NMPATH=/data/ram", "DMSETUP=" + mem, "EXTEND=1M"));
    ramd.setDir(IOResource.DIR_OUTPUT);
    assertTrue(ramd.seek(8192));
    assertEquals(8192, ramd.seek());
  }
}
