/*
 * Writes a small CSV file and runs STATUS and DATALIST on it, copies it into a record data file
 * and checks that file's subrecords, then copies the records back to CSV and reads the text that
 * was written.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A CSV file opened by its extension, listed, and copied into a record data file and back. */
public class CsvFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void opensListsAndCopiesAsRecords() throws Exception {
    File csv = new File(tmp.getRoot(), "n.csv");
    Files.write(csv.toPath(), "A,B\n1.5,2\n2.5,3\n".getBytes());
    // HEADERROWS=1 makes the first line the column names A and B, so they are not counted as data.
    String q = csv.getPath() + "{HEADERROWS=1}", rec = new File(tmp.getRoot(), "rec").getPath();
    String back = new File(tmp.getRoot(), "back.csv").getPath();
    String out = KernelTest.start("-command=status " + q, "-command=datalist " + q,
        "-command=file copy/l " + q + " " + rec + ".tmp", "-command=status " + rec, "-command=datalist " + rec,
        "-command=file copy/l " + rec + " " + back).replace("\r", "");
    // The header row is not counted: two data rows, two columns.
    assertTrue(out, out.contains("Rows        : 2\nColumns     : 2"));
    assertTrue(out, out.contains("       0: {A=1.5,B=2}\n       1: {A=2.5,B=3}\n"));
    // Each column becomes an SD subrecord; A takes 8 bytes, so B starts at offset 8.
    assertTrue(out, out.contains("Subrecord   :  B        Format=SD Offset=8"));
    // After the copy, B is a double and prints as 3.0.
    assertTrue(out, out.contains("       1: {A=2.5,B=3.0}\n"));
    String text = new String(Files.readAllBytes(new File(back).toPath()));
    // The header of the written CSV names each column with its format, as "SD:A".
    assertTrue(text, text.contains("2.5,") && text.contains("\"SD:A\""));
  }
}
