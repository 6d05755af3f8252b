/*
 * Writes an 8-byte plain header followed by a deflated copy of 20000 bytes through a ZipResource
 * over a file, checks the file with java.util.zip, then reads it back through a second ZipResource
 * at scattered offsets. Offsets given to ZipResource count uncompressed bytes from the start of
 * the resource, and bytes below the stream start at 8 pass through unchanged.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.InflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A zlib stream inside another resource: written forward, read anywhere, a buffer over a range. */
public class ZipResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  @Test
  public void deflatesWritesAndInflatesReads() throws Exception {
    File f = new File(tmp.getRoot(), "z.bin");
    byte[] head = "HEADER--".getBytes();
    byte[] body = new byte[20000];
    // A repeating pattern of 7 values that shifts up by one every 1000 bytes.
    for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 7 + i / 1000);
    IOResource raw = M.io.findResource(f.getPath(), IOResource.DIR_OUTPUT_TRUNC);
    assertTrue(raw.open());
    ZipResource out = new ZipResource(raw, 8, 0);
    byte[] all = new byte[8 + 100];
    System.arraycopy(head, 0, all, 0, 8);
    System.arraycopy(body, 0, all, 8, 100);
    assertEquals(all.length, out.write(all, 0, all.length, 0));     // straight through, then deflated
    assertEquals(body.length - 100, out.write(body, 100, body.length - 100));
    try {
      // Offset 50 lies behind the stream, which already reaches 20008, and writes may only append.
      out.write(body, 0, 10, 50);
      fail("wrote behind the end of the stream");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("can only append"));
    }
    // The compressed end must equal the file length after closing, header included.
    long end = out.getCompressedOffset();
    out.close();
    raw.close();
    byte[] file = Files.readAllBytes(f.toPath());
    assertEquals(end, file.length);
    assertArrayEquals(head, Arrays.copyOf(file, 8));
    ByteArrayOutputStream inflated = new ByteArrayOutputStream();
    try (InflaterOutputStream s = new InflaterOutputStream(inflated)) {
      s.write(file, 8, file.length - 8);
    }
    assertArrayEquals(body, inflated.toByteArray());

    IOResource rin = M.io.findResource(f.getPath(), IOResource.DIR_INPUT);
    assertTrue(rin.open());
    ZipResource in = new ZipResource(rin, 8, 0);
    byte[] b = new byte[8];
    // Offset 15008 minus the 8-byte header is body index 15000.
    assertEquals(8, in.read(b, 0, 8, 15000 + 8));
    assertArrayEquals(Arrays.copyOfRange(body, 15000, 15008), b);
    assertEquals(8, in.read(b, 0, 8, 8 + 3));                     // back to the start
    assertArrayEquals(Arrays.copyOfRange(body, 3, 11), b);
    assertEquals(4, in.read(b, 0, 4, 2));                          // below the stream: as it is
    assertArrayEquals(Arrays.copyOfRange(head, 2, 6), Arrays.copyOf(b, 4));
    // Reading at the end of the uncompressed stream, 8 + 20000, gives -1.
    assertEquals(-1, in.read(b, 0, 8, 8 + body.length));
    byte[] buf = { 9, 9, 9 };
    // setBuffer makes the 3 bytes at offset 18, body index 10 onward, come from buf instead of the
    // inflated stream.
    in.setBuffer(buf, 8 + 10, 3);
    assertEquals(3, in.read(b, 0, 8, 8 + 10));                    // the buffer, up to its end
    assertArrayEquals(buf, Arrays.copyOf(b, 3));
    in.close();
    rin.close();
  }
}
