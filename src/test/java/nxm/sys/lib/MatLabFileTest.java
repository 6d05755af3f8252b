/*
 * Writes MAT-files byte by byte in the level 5 layout, a 128-byte header followed by tagged data
 * elements, and reads them back through BaseFile.getInstanceFor, which must pick MatLabFile by the
 * .mat extension. It also writes files through MatLabFile and inspects their bytes. matrix builds
 * the uncompressed miMATRIX element, matFile puts a header in front of any element, and read turns
 * a file's data into a flat array of doubles. Compressed elements are made with Deflater and
 * checked with InflaterOutputStream, both of which use the zlib format.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MAT-files (level 5) opened as data files by their extension: plain, compressed, complex. */
public class MatLabFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  /** A double row vector "sig" as the miMATRIX element of a MAT-file (little endian). */
  private static byte[] matrix(double[] v) {
    // The size is the 8-byte tag, the array-flags and dimensions subelements of 16 bytes each, the
    // 8-byte name element, the data tag and 8 bytes per double. For 3 values that is 80 bytes, of
    // which the tag's count covers 72.
    ByteBuffer b = ByteBuffer.allocate(8 + 16 + 16 + 8 + 8 + 8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(14).putInt(b.capacity() - 8);                      // miMATRIX
    b.putInt(6).putInt(8).putInt(6).putInt(0);                  // flags: double
    b.putInt(5).putInt(8).putInt(1).putInt(v.length);           // dimensions 1 x n
    // The name fits the small-element form: read as one little-endian word, the low half is the
    // type 1 and the high half is the count 3, and "sig" plus one zero byte fill the 4 data bytes.
    b.putShort((short) 1).putShort((short) 3).put("sig".getBytes()).put((byte) 0);  // name, small tag
    b.putInt(9).putInt(8 * v.length);                           // miDOUBLE
    for (double x : v) b.putDouble(x);
    return b.array();
  }

  private static byte[] matFile(byte[] element) {
    ByteBuffer b = ByteBuffer.allocate(128 + element.length).order(ByteOrder.LITTLE_ENDIAN);
    byte[] text = new byte[124];
    byte[] s = "MATLAB 5.0 MAT-file, made by a test".getBytes();
    java.util.Arrays.fill(text, (byte) ' ');
    System.arraycopy(s, 0, text, 0, s.length);
    // After 124 bytes of text come the 2-byte version and the 2-byte endian indicator, so the
    // first element starts at byte 128.
    b.put(text).putShort((short) 0x0100).put((byte) 'I').put((byte) 'M').put(element);
    return b.array();
  }

  private double[] read(String name) {
    BaseFile bf = BaseFile.getInstanceFor(M, new File(tmp.getRoot(), name).getPath());
    assertTrue(bf instanceof MatLabFile);
    DataFile df = (DataFile) bf;
    assertTrue(df.open(DataFile.INPUT));
    // getSize gives the element count, so one buffer of that size takes the whole variable in a
    // single read.
    Data d = df.getDataBuffer((int) df.getSize());
    df.read(d);
    // getSPA is the number of scalars per element, so a complex format gives real, imaginary pairs
    // in the flat array.
    double[] v = new double[d.getSize() * d.getSPA()];
    for (int i = 0; i < v.length; i++) v[i] = d.getNumber(i).doubleValue();
    df.close();
    return v;
  }

  @Test
  public void readsPlainAndCompressedMatFiles() throws Exception {
    double[] v = { 1.5, -2.5, 3.25 };
    Files.write(new File(tmp.getRoot(), "p.mat").toPath(), matFile(matrix(v)));
    Deflater z = new Deflater();
    z.setInput(matrix(v));
    z.finish();
    // 1000 bytes is ample for the 80-byte matrix, and deflate returns the compressed length n,
    // which becomes the miCOMPRESSED element's byte count.
    byte[] zb = new byte[1000];
    int n = z.deflate(zb);
    ByteBuffer c = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
    c.putInt(15).putInt(n).put(zb, 0, n);                         // miCOMPRESSED
    Files.write(new File(tmp.getRoot(), "c.mat").toPath(), matFile(c.array()));
    assertEquals(java.util.Arrays.toString(v), java.util.Arrays.toString(read("p.mat")));
    assertEquals(java.util.Arrays.toString(v), java.util.Arrays.toString(read("c.mat")));
    // status reports the compressed file and datalist lists the plain one, and both must show the
    // same three doubles as one SD row.
    String out = KernelTest.start("-command=status " + new File(tmp.getRoot(), "c.mat").getPath(),
        "-command=datalist " + new File(tmp.getRoot(), "p.mat").getPath());
    assertTrue(out, out.contains("Version     :  MATL"));
    assertTrue(out, out.contains("Format      :  SD\nSize        :  3.0"));
    assertTrue(out, out.contains("0: (1.5,-2.5,3.25)"));
  }

  @Test
  public void readsAVariableWithALongName() throws Exception {
    // This is the same matrix as matrix() builds, but the 11-character name is too long for the
    // small form. It takes a full 8-byte tag and 16 data bytes padded to the 8-byte boundary,
    // giving 8 + 16 + 16 + 24 + 8 + 16 = 88 bytes.
    ByteBuffer b = ByteBuffer.allocate(8 + 16 + 16 + 24 + 8 + 16).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(14).putInt(b.capacity() - 8);                      // miMATRIX
    b.putInt(6).putInt(8).putInt(6).putInt(0);                  // flags: double
    b.putInt(5).putInt(8).putInt(1).putInt(2);                  // dimensions 1 x 2
    b.putInt(1).putInt(11).put("signal_data".getBytes()).put(new byte[5]);  // name, 16 bytes
    b.putInt(9).putInt(16).putDouble(1.5).putDouble(-2.5);       // miDOUBLE
    Files.write(new File(tmp.getRoot(), "n.mat").toPath(), matFile(b.array()));
    assertEquals("[1.5, -2.5]", java.util.Arrays.toString(read("n.mat")));
  }

  @Test
  public void writesRealComplexAndCompressedVectors() throws Exception {
    // The {CMP=true} qualifier on the second name asks for a compressed file, and w3 is written as
    // complex double, so its 4 elements hold 8 values.
    String[] names = { "w1.mat", "w2.mat{CMP=true}", "w3.mat" };
    for (String name : names) {
      MatLabFile f = new MatLabFile();
      f.init((nxm.sys.inc.MidasReference) M, new File(tmp.getRoot(), name).getPath());
      f.setFormat(name.startsWith("w3") ? "CD" : "SD");
      f.setSize(4);
      f.open(BaseFile.OUTPUT);
      Data d = f.getDataBuffer(4);
      // i runs over every scalar, so the values go 0.5, 1.5 and on in order, and for CD each pair
      // is a real and an imaginary part.
      for (int i = 0; i < 4 * d.getSPA(); i++) d.setNumber(i, i + 0.5);
      f.write(d);
      f.close();
    }
    assertEquals("[0.5, 1.5, 2.5, 3.5]", java.util.Arrays.toString(read("w1.mat")));
    assertEquals("[0.5, 1.5, 2.5, 3.5]", java.util.Arrays.toString(read("w2.mat")));
    assertEquals("[0.5, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5]", java.util.Arrays.toString(read("w3.mat")));
    // The compressed file is the 128-byte header and one miCOMPRESSED element whose 8-byte tag
    // sits at 128, so the deflated bytes begin at 136.
    byte[] b = Files.readAllBytes(new File(tmp.getRoot(), "w2.mat").toPath());
    ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(15, bb.getInt(128));                              // miCOMPRESSED
    assertEquals(b.length - 136, bb.getInt(132));                  // its size: the rest of the file
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    try (java.util.zip.InflaterOutputStream s = new java.util.zip.InflaterOutputStream(plain)) {
      s.write(b, 136, b.length - 136);
    }
    // Inflating must give one whole miMATRIX element whose count is its length less its own 8-byte
    // tag.
    ByteBuffer m = ByteBuffer.wrap(plain.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(14, m.getInt(0));                                 // the matrix inside
    assertEquals(plain.size() - 8, m.getInt(4));
  }

  @Test
  public void writesCompressedComplexVector() throws Exception {
    MatLabFile f = new MatLabFile();
    f.init((nxm.sys.inc.MidasReference) M, new File(tmp.getRoot(), "w4.mat{CMP=true}").getPath());
    f.setFormat("CF");                                            // 12-byte blocks, padded to 16
    f.setSize(3);
    f.open(BaseFile.OUTPUT);
    Data d = f.getDataBuffer(3);
    for (int i = 0; i < 6; i++) d.setNumber(i, i + 0.5);
    f.write(d);
    f.close();
    // Floats hold these halves exactly, so reading them back as doubles gives the same text.
    assertEquals("[0.5, 1.5, 2.5, 3.5, 4.5, 5.5]", java.util.Arrays.toString(read("w4.mat")));
    byte[] b = Files.readAllBytes(new File(tmp.getRoot(), "w4.mat").toPath());
    assertEquals(b.length - 136, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(132));  // compressed size
  }
}
