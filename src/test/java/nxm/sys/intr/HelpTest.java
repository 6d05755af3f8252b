/*
 * Builds a help index with Help.main, giving it an index folder and a folder of explain files,
 * then searches it with Help.Searcher. Each hit is a Lucene Document that holds a title (the first
 * text line), a path and a score. A limit argument bounds the number of hits, and bad queries or a
 * missing index raise exceptions.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The help index: made by Help's main, searched by Help.Searcher. */
public class HelpTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Explain files in exp/ (and a file of another kind), indexed in folder index/. */
  private String index() throws IOException {
    File exp = tmp.newFolder("exp");
    // greet.exp starts with a blank line, yet its title is still the first line of text.
    TreeSession.write(exp, "greet.exp", "", "GREET - Writes a greeting card to a file.", "", "  The card holds a verse.");
    TreeSession.write(exp, "hello.exp", "HELLO - Says hello to a name.", "", "  The greeting is written to the terminal.");
    // notes.txt contains "verse" but is not an explain file, so a search for verse must not find
    // it.
    TreeSession.write(exp, "notes.txt", "a verse that is no explain file");
    String index = new File(tmp.getRoot(), "index").getPath();
    Help.main(new String[] {index, exp.getPath()});
    return index;
  }

  @Test
  public void searcherFindsExplainText() throws Exception {
    Help.Searcher s = new Help.Searcher(index());
    // Only greet.exp matches, so the .txt file was left out of the index.
    List<Document> hits = s.query("verse", 100);
    assertEquals(1, hits.size());
    Document d = hits.get(0);
    assertEquals("GREET - Writes a greeting card to a file.", d.get("title"));
    assertEquals(new File(tmp.getRoot(), "exp/greet.exp").getPath(), d.get("path"));
    assertTrue(Float.parseFloat(d.get("score")) > 0);
    // The wildcard matches greet in one file and greeting in the other.
    assertEquals(2, s.query("greet*", 100).size());
    assertEquals("HELLO - Says hello to a name.", s.query("terminal AND NOT card", 100).get(0).get("title"));
  }

  @Test
  public void limitsReindexingAndBadQueries() throws Exception {
    String index = index();
    // Indexing the same folder again must not duplicate entries: greet* still gives 2.
    Help.main(new String[] {index, new File(tmp.getRoot(), "exp").getPath()});
    Help.Searcher s = new Help.Searcher(index);
    // A limit of 0 returns every hit, while 1 cuts the list to one.
    assertEquals(2, s.query("greet*", 0).size());
    assertEquals(1, s.query("greet*", 1).size());
    try {
      // An unbalanced parenthesis is a Lucene ParseException whose message gives the column.
      s.query("verse)", 10);
      fail("no error for an unbalanced query");
    } catch (ParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("column 5."));
    }
    try {
      // A folder without an index cannot be opened and throws IOException.
      new Help.Searcher(tmp.newFolder("empty").getPath());
      fail("opened a folder without an index");
    } catch (IOException e) {
      assertNotNull(e.getMessage());
    }
  }
}
