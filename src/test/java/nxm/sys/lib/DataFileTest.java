/*
 * Writes data files through DataFile and reads them back, checking header fields, the type at byte
 * 48 in both byte orders, and main and extended keywords. It also covers detached data, type
 * conversion with clipping, pipes, name sections and time lines. output() sets a file's header and
 * data byte order; input() reopens the same name.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.Units;

/** The rules of the data file: header layout in either byte order, keywords, detached data, records. */
public class DataFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new test object for each test method, so each test gets its own session.
   */
  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  /**
   * Type and format are left empty for each test to set. Both the header and data byte orders are
   * set to rep, so the whole file is in one order.
   */
  private DataFile output(String name, String rep) {
    DataFile df = new DataFile(M, path(name), "", "", DataFile.OUTPUT);
    df.convertHeaderRep(rep);
    df.setDataRep(rep);
    return df;
  }

  /**
   * The file is reopened by full name, and the open must succeed.
   */
  private static DataFile input(DataFile like) {
    DataFile df = new DataFile(like.M, like.getName().getFullName());
    assertTrue(df.open(DataFile.INPUT));
    return df;
  }

  /** The type at byte 48 as the header's own order says. */
  private int typeOnDisk(String name) throws Exception {
    // The name had no extension, so the file on disk is name.tmp.
    try (RandomAccessFile f = new RandomAccessFile(path(name) + ".tmp", "r")) {
      byte[] b = new byte[52];
      f.readFully(b);
      // Bytes 4..7 hold the header's byte-order name, as text.
      String rep = new String(b, 4, 4);
      // The four bytes are read both ways: big-endian first, then little-endian on the next line.
      int big = ((b[48] & 0xff) << 24) | ((b[49] & 0xff) << 16) | ((b[50] & 0xff) << 8) | (b[51] & 0xff);
      int little = ((b[51] & 0xff) << 24) | ((b[50] & 0xff) << 16) | ((b[49] & 0xff) << 8) | (b[48] & 0xff);
      // IEEE means big-endian; otherwise (EEEI) the little-endian value is the real one.
      return rep.equals("IEEE") ? big : little;
    }
  }

  @Test
  public void headerRoundTripsEachTypeClassInEitherByteOrder() throws Exception {
    for (String rep : new String[] { "IEEE", "EEEI" }) {
      DataFile v = output("v" + rep, rep);                     // 1000: vector
      v.setFormat("SD");
      v.setXStart(-1.5);
      v.setXDelta(0.25);
      v.setXUnits("TIME_S");
      v.setTime(new Time("2020:01:02::03:04:05.5"));
      v.open();
      Data d = v.getDataBuffer(3);
      // The values are 10.5, 21 and 31.5, so element 2 reads back as 31.5.
      for (int i = 0; i < 3; i++) d.setNumber(i, 10.5 * (i + 1));
      v.write(d);
      v.close();
      DataFile w = output("f" + rep, rep);                     // 2000: frames
      w.setType(2000);
      w.setFormat("CF");
      w.setFrameSize(2);
      w.setYDelta(4);
      w.open();
      d = w.getDataBuffer(2);
      // There are 2 frames of 2 complex values with 2 parts each: 8 numbers, -3..4, so the last
      // one is 4.
      for (int i = 0; i < 8; i++) d.setNumber(i, i - 3);
      w.write(d);
      w.close();
      DataFile r = output("r" + rep, rep);                     // 3000: records, one long name
      // LONGNAME is longer than a short name, and TXT holds 4 A scalars.
      r.setSubRecords("A|SD,B|SL,LONGNAME|SI,TXT|4A");
      r.open();
      Table t = new Table();
      t.put("A", 2.5);
      t.put("B", -7);
      t.put("LONGNAME", 300);
      t.put("TXT", "ab");
      r.setData(0, t);
      r.close();
      DataFile c = output("c" + rep, rep);                     // 5000: components
      c.setType(5001);
      // POS is three doubles, 24 bytes, so TIME starts at offset 24.
      c.addComp("POS", "VD", Units.CARTESIAN, 5);
      c.addComp("TIME", "SD", Units.SCALAR, 1);
      c.setReferenceFrame("ECR");
      // Quadword 9 is set to 2020 and must read back the same.
      c.setQuadword(9, 2020);
      c.open();
      t = new Table();
      t.put("POS", "(1,2,3)");
      t.put("TIME", 99.5);
      c.setData(0, t);
      c.close();

      assertEquals(1000, typeOnDisk("v" + rep));
      assertEquals(2000, typeOnDisk("f" + rep));
      DataFile in = input(v);
      assertEquals(rep, in.getDataRep());
      assertEquals("SD", in.getFormat());
      assertEquals(3, in.getSize(), 0);
      assertEquals(-1.5, in.getXStart(), 0);
      assertEquals(0.25, in.getXDelta(), 0);
      assertEquals(1, in.getXUnits());
      assertEquals(new Time("2020:01:02::03:04:05.5").getSec(), in.getTime().getSec(), 1e-9);
      Data x = in.getDataBuffer(3);
      assertEquals(3, in.read(x));
      assertEquals(31.5, x.getNumber(2).doubleValue(), 0);
      in.close();
      in = input(w);
      assertEquals(2000, in.getType());
      assertEquals(2, in.getFrameSize());
      assertEquals(2, in.getSize(), 0);
      assertEquals(4, in.getYDelta(), 0);
      x = in.getDataBuffer(2);
      in.read(x);
      assertEquals(4, x.getNumber(7).doubleValue(), 0);
      in.close();
      in = input(r);
      assertEquals(4, in.getRecordDefCount());
      assertEquals("LONGNAME", in.getRecName(2));          // in full, from the SUBRECORDS keyword
      // In total this is 8 (SD) + 4 (SL) + 2 (SI) + 32 (4A), so 46 bytes per record.
      assertEquals(8 + 4 + 2 + 32, in.getRecLength());     // an A scalar is 8 characters
      Table back = in.getDataTable(0);
      assertEquals(2.5, back.getD("A"), 0);
      assertEquals(-7, back.getL("B"));
      assertEquals(300, back.getL("LONGNAME"));
      assertEquals("ab", back.getS("TXT"));
      in.close();
      in = input(c);
      assertEquals("ECR", in.getReferenceFrame());
      assertEquals(2020, in.getQuadword(9), 0);
      assertEquals(Units.CARTESIAN, in.getCompType(0));
      assertEquals(5, in.getCompUnits(0));
      assertEquals(24, in.getCompOffset(1));
      // Units code 5, given to POS above, reads back as the name DISTANCE_M.
      assertEquals("DISTANCE_M", in.getRecordDef(0).getS("UNITS"));
      back = in.getDataTable(0);
      assertEquals(3, ((Data) back.get("POS")).getNumber(2).doubleValue(), 0);
      assertEquals(99.5, back.getD("TIME"), 0);
      in.close();
    }
  }

  @Test
  public void keywordsMainAndExtendedSurviveInEitherByteOrder() {
    for (String rep : new String[] { "IEEE", "EEEI" }) {
      DataFile df = output("k" + rep, rep);
      df.open();
      df.setSize(2);
      Keywords kw = df.getKeywordsObject();
      // putMain returns true when the keyword fits the main keyword area.
      assertTrue(kw.putMain("SITE", "north", false));
      // An entry that does not fit returns false, and nothing is stored, so getMain gives null
      // below.
      assertFalse(kw.putMain("LONG", new String(new char[90]).replace('\0', 'x'), false));  // 92 bytes in all
      // A "D:" or "L:" prefix sets the stored type: FREQ reads as a double, and IDS keeps type L
      // with three elements.
      kw.put("D:FREQ", "1e6");
      kw.put("L:IDS", "(1,2,3)");
      kw.put("NOTE", "a note");
      kw.put("POS.X", 4.5);
      kw.put("POS.X.UNITS", "DISTANCE_M");
      // add keeps a second NOTE beside the first. get returns the first one, and the iterator
      // counts both.
      kw.add("NOTE", "second");
      df.close();
      DataFile in = input(df);
      kw = in.getKeywordsObject();
      assertEquals("north", kw.getMain("SITE"));
      assertNull(kw.getMain("LONG"));
      assertEquals(1e6, kw.getD("FREQ", 0), 0);
      assertEquals(3, ((Data) kw.get("IDS")).getNumber(2).intValue());
      assertEquals('L', kw.find("IDS").type);
      assertEquals("a note", kw.get("NOTE"));
      // Setting POS.X.UNITS to DISTANCE_M makes units 5 for POS.X.
      assertEquals(5, kw.getUnitsFor("POS.X", 0));
      // Within scope POS, the key "X" reaches POS.X. The scope is cleared before iterating so that
      // every key is seen.
      assertEquals(1, kw.setScope("POS"));
      assertEquals(4.5, kw.getD("X", 0), 0);
      kw.setScope("");
      int notes = 0;
      for (Keywords.Iterator it = kw.iterator(); it.getNext(); ) if (it.name.equals("NOTE")) notes++;
      assertEquals(2, notes);
      assertEquals(2, in.getSize(), 0);                    // the keywords follow the data
      in.close();
    }
  }

  @Test
  public void detachedDataLivesBesideTheHeader() {
    DataFile df = new DataFile(M, path("dt"), "1000", "SL", DataFile.OUTPUT);
    // With detached data, the 4 SL values go to dt.det: 4 x 4 bytes = 16.
    df.setDetached(1);
    df.open();
    Data d = df.getDataBuffer(4);
    for (int i = 0; i < 4; i++) d.setNumber(i, i * 11);
    df.write(d);
    df.getKeywordsObject().put("K", 1.0);
    df.close();
    assertEquals(16, new File(path("dt.det")).length());
    DataFile in = input(df);
    assertEquals(1, in.getDetached());
    // The data start is 0 because the data begins at the start of the .det file.
    assertEquals(0, in.getDataStart(), 0);
    assertEquals(path("dt.det"), in.getDetachName());
    Data x = in.getDataBuffer(4);
    assertEquals(4, in.read(x));
    assertEquals(33, x.getNumber(3).intValue());
    assertEquals(1.0, in.getKeywordsObject().getD("K", 0), 0);
    in.close();
    DataFile other = new DataFile(M, path("ot"), "1000", "SB", DataFile.OUTPUT);
    other.setDetached("raw");                                 // data in ot.raw
    other.open();
    other.write(new byte[] { 1, 2, 3 }, 0, 3);
    other.close();
    assertTrue(new File(path("ot.raw")).isFile());
    // erase(true) removes both the header and the .raw data, and returns 1.
    assertEquals(1, new DataFile(M, path("ot")).erase(true));
    assertFalse(new File(path("ot.raw")).exists());
    assertFalse(new File(path("ot.tmp")).exists());
    DataFile gone = new DataFile(M, path("dt"));
    // With the .det file deleted, the header alone cannot be opened.
    new File(path("dt.det")).delete();
    try {
      gone.open();
      fail("opened without its data");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Detached data " + path("dt.det") + " not found"));
    }
  }

  @Test
  public void typesConvertOnReadAndWriteWithClipping() {
    // Values written as SD to an SB file are rounded and clipped to the byte range: 1.6 becomes 2,
    // -300 becomes -128 and 300 becomes 127.
    DataFile df = new DataFile(M, path("cv"), "1000", "SB", DataFile.OUTPUT);
    df.open();
    Data d = new Data("SD", 3);
    d.setNumber(0, 1.6);
    d.setNumber(1, -300);
    d.setNumber(2, 300);
    assertEquals(3, df.write(d));
    df.close();
    DataFile in = input(df);
    Data x = new Data("SF", 3);
    assertEquals(3, in.read(x));
    assertEquals(2, x.getNumber(0).doubleValue(), 0);
    assertEquals(-128, x.getNumber(1).doubleValue(), 0);
    assertEquals(127, x.getNumber(2).doubleValue(), 0);
    // Reading past the last element gives -1.
    assertEquals(-1, in.read(x));                            // the end
    in.close();
    // Opening with expected type 2000 fails on a type 1000 file, and the message names both types.
    DataFile typed = new DataFile(M, path("cv"), "2000", "C#", 0);
    try {
      typed.open();
      fail("a 1000 file was taken for a 2000");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("has type 1000, expected 2000"));
    }
  }

  /** A data file written to a pipe (_name) is read by the next command of the pipe. */
  @Test
  public void dataFlowsThroughAPipe() throws Exception {
    // The macro writes FLIP's output to the pipe _pp and STATISTICS reads it between PIPE ON and
    // PIPE OFF. Its results are printed after the pipe ends.
    String in = path("pin");
    File mm = tmp.newFile("p.mm");
    java.nio.file.Files.write(mm.toPath(), String.join("\n", "startmacro", "  pipe on", "    flip " + in + " _pp",
        "    statistics _pp MEAN=M MAX=X ELEM=N", "  pipe off", "  say \"^M ^X ^N\"", "endmacro", "").getBytes());
    // A 4-element SF file gets the values 1 and 7 written.
    String out = KernelTest.start("-command=headermod/create " + in + " format=SF size=4",
        "-command=file open/d/w F " + in, "-command=file write F 1", "-command=file write F 7", "-command=file close F",
        "-command=%p /MFN=" + mm.getPath());
    // The mean is 2: the 4 elements sum to 8 (1 + 7). The max is 7 and the count is 4.
    assertTrue(out, out.contains("2 7.0 4.0\n"));
  }

  /** "name(a:b)" reads elements a up to b only, with the start moved; an end left out is the data's. */
  @Test
  public void sectionOfANameLimitsTheElementsRead() {
    // The data is 0..9 with xstart 5 and xdelta 0.5, so each value equals its index.
    DataFile df = new DataFile(M, path("sec"), "1000", "SF", DataFile.OUTPUT);
    df.setXStart(5);
    df.setXDelta(0.5);
    df.open();
    df.write(new Data(new float[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }));
    df.close();
    // Each case is {section, first index, element count}. The end is excluded: (3:6) reads 3,4,5,
    // (7:) reads 7..9, (:2) reads 0,1, and (8:20) is cut to 8,9.
    for (String[] c : new String[][] { { "(3:6)", "3", "3" }, { "(7:)", "7", "3" }, { "(:2)", "0", "2" }, { "(8:20)", "8", "2" } }) {
      DataFile in = new DataFile(M, path("sec") + c[0], "1000", "SF", DataFile.INPUT);
      in.open();
      int a = Integer.parseInt(c[1]), n = (int)in.getSize();
      assertEquals(c[0], Integer.parseInt(c[2]), n);
      // The start moves with the section: (3:6) gives 5 + 0.5 * 3 = 6.5.
      assertEquals(c[0], 5 + 0.5 * a, in.getXStart(), 1e-12);
      Data d = in.getDataBuffer(n);
      in.read(d);
      in.close();
      for (int i = 0; i < n; i++) assertEquals(c[0], a + i, d.castF(true)[i], 0);
    }
  }

  @Test
  public void timeLineIsKeptAsAKeyword() {
    DataFile df = new DataFile(M, path("tl"), "1000", "SF", DataFile.OUTPUT);
    df.setXDelta(0.5);
    // Room is made for up to 4 time-line entries.
    df.setTimeLineLength(4);
    df.open();
    df.write(new Data("SF", 10));
    df.setTimeAt(0, new Time("2021:01:01::00:00:00"));
    df.setTimeAt(6, new Time("2021:01:01::00:00:10"));          // a jump after element 6
    df.close();
    DataFile in = input(df);
    // Two entries were set, at indexes 0 and 6.
    assertEquals(2, in.getTimeLineHandler().getCount());
    // Index 2 is 0 + 2 * 0.5 = 1 s after the first entry. Index 8 is 10 + (8 - 6) * 0.5 = 11 s.
    assertEquals(new Time("2021:01:01::00:00:01").getSec(), in.getTimeAt(2.0), 1e-9);
    assertEquals(new Time("2021:01:01::00:00:11").getSec(), in.getTimeAt(8.0), 1e-9);
    // 10.5 s is 0.5 s past the entry at index 6, which is one step of 0.5, so the index is 7.
    assertEquals(7, in.getIndexAt(new Time("2021:01:01::00:00:10.5").getSec()), 1e-9);
    // The listing shows the second entry with its index and time.
    assertTrue(in.getTimeLineHandler().list(1).contains("Index=           6  Time=2021:01:01::00:00:10.0"));
    in.close();
  }
}
