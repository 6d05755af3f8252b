package nxm.sys.lib;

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
    // A 32-byte table header, two 32-byte field descriptors, the 13 terminator, two 19-byte
    // records and the 0x1a end mark.
    ByteBuffer b = ByteBuffer.allocate(32 + 64 + 1 + 2 * 19 + 1).order(ByteOrder.LITTLE_ENDIAN);
    // Version 3, three date bytes and a count of 2 records. The header length is 97 = 32 + 64 + 1,
    // and the record length is 19 = 1 flag byte + 10 + 8.
    b.put((byte) 3).put(new byte[] { 120, 1, 2 }).putInt(2).putShort((short) 97).putShort((short) 19).put(new byte[20]);
    b.put("NAME".getBytes()).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 10).put(new byte[15]);
    b.put("VAL".getBytes()).put(new byte[8]).put((byte) 'N').put(new byte[4]).put((byte) 8).put(new byte[15]);
    // Each record starts with a space flag, then 10 characters of NAME and 8 of VAL.
    b.put((byte) 13).put(" alpha          1.5".getBytes()).put(" beta         22.25".getBytes()).put((byte) 0x1a);
    File f = new File(tmp.getRoot(), "d.dbf");
    Files.write(f.toPath(), b.array());
    String out = KernelTest.start("-command=status " + f.getPath(), "-command=datalist " + f.getPath()).replace("\r", "");
    assertTrue(out, out.contains("Records     :  2\nRecSize     :  19"));
    assertTrue(out, out.contains("Field Name=VAL Type=N Offset=10 Length=8"));
    // Character fields keep their padding, and numbers keep their right alignment.
    assertTrue(out, out.contains("       1: Record index: 1.0\n    NAME = beta      \n    VAL =    22.25\n"));
  }
}
