/*
 * Checks how BaseFile.getInstanceFor picks a file class from a name's extension or its FG
 * qualifier. It also checks that a name without an extension means the .tmp data file, how missing
 * files fail or quietly return false, how {KEY=value} qualifiers reach setters, and how "_name"
 * resolves to a pipe.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How a name becomes a file: the class its extension registers, the default extension, qualifiers. */
public class BaseFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new test object for each test method, so each test gets its own session.
   */
  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  @Test
  public void extensionChoosesTheRegisteredFileClass() {
    // .tmp, .prm and no extension all give a DataFile; an unregistered extension falls back to
    // BaseFile.
    assertSame(DataFile.class, BaseFile.getInstanceFor(M, "x.tmp").getClass());
    assertSame(DataFile.class, BaseFile.getInstanceFor(M, "x.prm").getClass());
    assertSame(DataFile.class, BaseFile.getInstanceFor(M, "x").getClass());
    assertSame(TextFile.class, BaseFile.getInstanceFor(M, "x.txt").getClass());
    assertSame(CsvFile.class, BaseFile.getInstanceFor(M, "x.csv").getClass());
    assertSame(DbfFile.class, BaseFile.getInstanceFor(M, "x.dbf").getClass());
    assertSame(MatLabFile.class, BaseFile.getInstanceFor(M, "x.mat").getClass());
    assertSame(ImageFile.class, BaseFile.getInstanceFor(M, "x.png").getClass());
    assertSame(Sp3File.class, BaseFile.getInstanceFor(M, "x.sp3").getClass());
    assertSame(BaseFile.class, BaseFile.getInstanceFor(M, "x.unknownext").getClass());
    // The FG=TMP qualifier wins over the .csv extension.
    assertSame(DataFile.class, BaseFile.getInstanceFor(M, "x.csv{FG=TMP}").getClass());
    // The registry key is "FILE." plus the upper-case extension.
    assertEquals("nxm.sys.lib.CsvFile", Registry.getHandlerName("FILE.CSV"));
  }

  @Test
  public void nameWithoutExtensionIsTheDataFileAndMissingFilesSaySo() {
    // The name has no extension, so the file is written as noext.tmp, and opening "noext" again
    // finds it.
    DataFile df = new DataFile(M, path("noext"), "1000", "SB", DataFile.OUTPUT);
    df.open();
    df.close();
    assertTrue(new File(path("noext.tmp")).isFile());
    assertTrue(new DataFile(M, path("noext")).exists());
    BaseFile missing = BaseFile.getInstanceFor(M, path("nothere"));
    assertFalse(missing.exists());
    // Opening a missing file throws MidasException carrying the full path.
    try {
      missing.open();
      fail("opened a missing file");
    } catch (MidasException e) {
      assertEquals("Could not open " + path("nothere") + ": Could not find", e.getMessage());
    }
    BaseFile optional = new BaseFile(M, path("nothere.bin"));
    // With NOABORT, a failed open returns false instead of throwing.
    assertFalse(optional.open(BaseFile.INPUT | BaseFile.NOABORT));
  }

  /** A qualifier is set by the setter that takes its value: FLAGS=MKDIR by setFlags(String). */
  @Test
  public void qualifiersChooseTheSetterOfTheirValue() {
    // MKDIR makes the missing folders a/b before the output file is opened.
    BaseFile out = new BaseFile(M, path("a/b/c.bin") + "{FLAGS=MKDIR}");
    assertTrue(out.open(BaseFile.OUTPUT));
    out.close();
    assertTrue(new File(path("a/b/c.bin")).isFile());
    assertTrue((out.getFlags() & BaseFile.MKDIR) != 0);
    // The qualifiers set the header fields, and TIME_S reads back as units code 1.
    DataFile df = new DataFile(M, path("q") + "{XDELTA=0.5,XUNITS=TIME_S}", "1000", "SF", DataFile.OUTPUT);
    df.open();
    assertEquals(0.5, df.getXDelta(), 0);
    assertEquals(1, df.getXUnits());
    df.close();
    KeyObject.setKey(df, "FLAGS", 0x20);                       // a number takes setFlags(int)
    assertTrue((df.getFlags() & BaseFile.NOABORT) != 0);
  }

  /** A pipe name "_name" is a pipe of the RAM area, where the pipe resource finds it. */
  @Test
  public void pipeNamesResolveToPipeResources() {
    // "_pp" resolves to a pipe resource whose URL is "ram:_pp" before any pipe exists. The
    // resource stays the same object, and exists() looks the pipe up on each call.
    IOResource io = M.io.findResource(new FileName("_pp"), IOResource.DIR_INPUT);
    assertTrue(io instanceof PipeResource);
    assertEquals("ram:_pp", io.getURL());
    assertFalse(io.exists());
    // The pipe is registered under the upper-case name "_PP", yet it is found through the
    // lower-case "_pp".
    M.pipes.put("_PP", new Pipe(M, "_PP"));
    assertTrue(io.exists());
    // The pipe is removed again so that the session's pipe table is left empty.
    M.pipes.remove("_PP");
  }
}
