package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.records;
import static nxm.sys.prim.PrimFiles.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

/** SYSTEM: statistics of the host and the JVM, to a type 3000 file, results or the terminal. */
public class SystemTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** DISK reads the file system of each AUX (without native code); its columns follow the others. */
  @Test
  public void diskUseToFileAndResults() {
    String out = name(tmp.getRoot(), "sys");
    String said = run("system MEM|DISK TABLE=st FILE=" + out + " /AUXLIST=HOME",
        "say \"path=^st.DISK_HOME.PATH used=^st.DISK_HOME.USED tmby=^st.DISK_HOME.TMBY\"");
    File home = new File(said.replaceAll("(?s).*path=(\\S+) .*", "$1"));
    long total = home.getTotalSpace(), free = home.getUsableSpace();
    assertTrue(said + home, total > 0);
    assertTrue(said, said.contains("tmby=" + (total / 1000000)));
    int got = Integer.parseInt(said.replaceAll("(?s).*used=(\\d+).*", "$1"));
    assertEquals(said, 100 - 100 * (double)free / total, got, 1);
    List<Table> r = records(out);
    assertEquals(1, r.size());
    assertEquals(got, r.get(0).getL("HOME"));
  }

  /** LOAD, MEM, SWAP, PAGE and CPUn come from /proc, to their columns (before the disks) and results. */
  @Test
  public void hostStatsToFileAndResults() throws Exception {
    String out = name(tmp.getRoot(), "host");
    String said = run("system LOAD|MEM|SWAP|PAGE|CPU0|DISK TABLE=st FILE=" + out + " /AUXLIST=HOME",
        "say \"mem=^st.MEM page=^st.PAGE cpu0=^st.CPU0 used=^st.DISK_HOME.USED\"");
    Table r = records(out).get(0);
    assertEquals(said, r.getL("MEM"), Integer.parseInt(said.replaceAll("(?s).*mem=(\\d+).*", "$1")));
    assertEquals(said, r.getL("HOME"), Integer.parseInt(said.replaceAll("(?s).*used=(\\d+).*", "$1")));
    String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
    long total = Long.parseLong(meminfo.replaceAll("(?s).*MemTotal: *(\\d+).*", "$1"));
    long avail = Long.parseLong(meminfo.replaceAll("(?s).*MemAvailable: *(\\d+).*", "$1"));
    assertEquals(said, 100.0 * (total - avail) / total, r.getL("MEM"), 5);
    assertTrue(r.toString(), r.getL("PAGE") > 0 && r.getL("CPU0") >= 0 && r.getL("CPU0") <= 100);
    assertTrue(r.toString(), r.getL("LOAD") >= 0 && r.getL("SWAP") >= 0 && r.getL("SWAP") <= 100);
  }

  /** MONITOR/MEMORY and MONITOR/THREADS write one record a sample, of 8-byte integers. */
  @Test
  public void monitorMemoryAndThreads() {
    String mem = name(tmp.getRoot(), "mem"), thr = name(tmp.getRoot(), "thr");
    String said = run("system MONITOR/MEMORY FILE=" + mem + " /PAUSE=0.5", "system MONITOR/THREADS FILE=" + thr,
        "system MONITOR/DISKS FILE=" + name(tmp.getRoot(), "x"));
    DataFile df = open(mem);
    assertEquals(3000, df.getType());
    assertEquals("SX", df.getRecFormat(0));
    assertEquals(0.5, df.getXDelta(), 0);
    df.close();
    Table m = records(mem).get(0);
    assertTrue(m.toString(), m.getL("USED") > 0 && m.getL("HEAP") <= m.getL("USED"));
    Table t = records(thr).get(0);
    assertTrue(t.toString(), t.getL("CURR") >= 1 && t.getL("PEAK") >= t.getL("CURR"));
    assertTrue(said, said.contains("Illegal MONITOR function: MONITOR/DISKS"));
  }

  /** THREADS lists the thread tree; TOP shows one snapshot of the host's top. */
  @Test
  public void threadsAndTop() {
    String said = run("system THREADS", "system TOP");
    assertTrue(said, said.contains("ALL THREADS"));
    assertTrue(said, said.contains("+-- main"));
    assertTrue(said, said.contains("load average"));
  }
}
