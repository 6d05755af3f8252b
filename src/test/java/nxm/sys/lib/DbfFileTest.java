/*
 * Builds dBASE tables byte by byte in a temporary folder and checks them three ways: through the
 * status and datalist commands run by KernelTest, through a file copy to a list file, and through
 * DbfFile.getRecords directly. Each table follows the dBASE layout: a 32-byte header, one 32-byte
 * descriptor per field, a 0x0D terminator, records that each start with a deletion-flag byte, then
 * a closing 0x1A.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A dBASE table opened by its extension and listed record by record. */
public class DbfFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void opensAndListsRecords() throws Exception {
    // The buffer holds the 32-byte header, two descriptors of 32 bytes, the terminator, two
    // records of 19 bytes and the end byte. The header's 97 is 32 + 64 + 1, and the record size 19
    // is the flag byte plus NAME's 10 bytes and VAL's 8.
    ByteBuffer b = ByteBuffer.allocate(32 + 64 + 1 + 2 * 19 + 1).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 3).put(new byte[] { 120, 1, 2 }).putInt(2).putShort((short) 97).putShort((short) 19).put(new byte[20]);
    // Each descriptor is an 11-byte zero-padded name, a type letter, 4 reserved bytes, the field
    // length and 15 more bytes, 32 in all.
    b.put("NAME".getBytes()).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 10).put(new byte[15]);
    b.put("VAL".getBytes()).put(new byte[8]).put((byte) 'N').put(new byte[4]).put((byte) 8).put(new byte[15]);
    b.put((byte) 13).put(" alpha          1.5".getBytes()).put(" beta         22.25".getBytes()).put((byte) 0x1a);
    File f = new File(tmp.getRoot(), "d.dbf");
    Files.write(f.toPath(), b.array());
    String out = KernelTest.start("-command=status " + f.getPath(), "-command=datalist " + f.getPath()).replace("\r", "");
    assertTrue(out, out.contains("Records     :  2\nRecSize     :  19"));
    assertTrue(out, out.contains("Field Name=VAL Type=N Offset=10 Length=8"));
    // Record indexes count from 0, so beta, the second record, is listed as index 1.
    assertTrue(out, out.contains("       1: Record index: 1.0\n    NAME = beta      \n    VAL =    22.25\n"));
  }

  /** A table of two records, each a date (YYYYMMDD) and a logical field, then a text field of width w. */
  private File table(int w) throws Exception {
    int size = 10 + w;
    ByteBuffer b = ByteBuffer.allocate(32 + 96 + 1 + 2 * size + 1).order(ByteOrder.LITTLE_ENDIAN);
    // The header length 129 is 32 for the header, 96 for three descriptors and 1 for the
    // terminator.
    b.put((byte) 3).put(new byte[] { 120, 1, 2 }).putInt(2).putShort((short) 129).putShort((short) size).put(new byte[20]);
    b.put("DAY".getBytes()).put(new byte[8]).put((byte) 'D').put(new byte[4]).put((byte) 8).put(new byte[15]);
    b.put("OK".getBytes()).put(new byte[9]).put((byte) 'L').put(new byte[4]).put((byte) 1).put(new byte[15]);
    b.put("TXT".getBytes()).put(new byte[8]).put((byte) 'C').put(new byte[4]).put((byte) (w - 1)).put(new byte[15]);
    // The first 10 bytes of each record are the deletion flag, the 8-digit date and the one-letter
    // logical, and String.format pads the text to w bytes.
    b.put((byte) 13).put(" 20240315T".getBytes()).put(String.format("%-" + w + "s", "first").getBytes());
    b.put(" 19991231F".getBytes()).put(String.format("%-" + w + "s", "second").getBytes()).put((byte) 0x1a);
    File f = new File(tmp.getRoot(), "t" + w + ".dbf");
    Files.write(f.toPath(), b.array());
    return f;
  }

  @Test
  public void copiesDatesAndLogicalsToAList() throws Exception {
    File f = table(10);
    File csv = new File(tmp.getRoot(), "t.csv");
    KernelTest.start("-command=file copy/l " + f.getPath() + " " + csv.getPath());
    String out = new String(Files.readAllBytes(csv.toPath()));
    // 2024:03:15::00:00:00 and 1999:12:31::00:00:00 in seconds since J1950
    assertTrue(out, out.contains("2.3416128E9,    \"TRUE\""));
    assertTrue(out, out.contains("1.5777504E9,    \"FALSE\""));
  }

  @Test
  public void getRecordsReadsEveryWholeRecord() throws Exception {
    DbfFile d = new DbfFile(new NeXtMidas(new String[0]).getMidas(), table(60).getPath());
    assertTrue(d.open());
    d.seek(0);
    DbfFile.Record[] r = d.getRecords();
    assertEquals(2, r.length);
    // db holds a record's bytes from after the deletion flag, so its first 15 bytes are the date,
    // the logical and the start of the text.
    assertEquals("19991231Fsecond", new String(r[1].db, 0, 15));
    d.close();
  }
}
