package nxm.sys.intr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * The help search index: a Lucene index of help documents (explain files), searched by the help
 * panel (nxm.sys.libg.MJHelp) through {@link Searcher}.
 * <p>
 * Each document of the index has the fields "path" (the local path of the file), "title" (its first
 * non-blank line, e.g. "HELLO - Says hello.") and "contents" (its text, searched, not stored).
 * <p>
 * The index is made by this class's main:
 * <pre>
 *   java -cp nxm.jar nxm.sys.intr.Help INDEX FILE_OR_FOLDER...
 * </pre>
 * which adds the given files, and the explain files (*.exp) under the given folders, to the index
 * in folder INDEX (a file already in it is replaced).
 */
public class Help {

  /**
   * The indexer and the query parser must use the same field name, or nothing matches.
   */
  private static final String CONTENTS = "contents";

  private Help() {
  }

  /**
   * Searches a help index.
   */
  public static class Searcher {
    private final DirectoryReader reader;
    private final IndexSearcher searcher;
    /**
     * The same analyzer as the indexer, so query words are split and lower-cased the way the
     * contents were.
     */
    private final StandardAnalyzer analyzer = new StandardAnalyzer();

    /**
     * Opens an index.
     * @param indexPath the folder of the index
     * @throws IOException if there is no index there
     */
    public Searcher(String indexPath) throws IOException {
      reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
      searcher = new IndexSearcher(reader);
    }

    /**
     * Searches the text of the documents.
     * @param query the query: words, AND, OR, NOT, +, -, (groups), "phrases", wildcards * and ?
     * @param maxResults the most documents to return; 0 or less for all that match
     * @return the documents found, best first, each with its "path" and "title" and a "score"
     * @throws ParseException if the query is not valid (the message gives the column)
     */
    public List<Document> query(String query, int maxResults) throws ParseException, IOException {
      QueryParser parser = new QueryParser(CONTENTS, analyzer);
      // Allows queries such as "*FILE", which the parser refuses by default.
      parser.setAllowLeadingWildcard(true);
      // Lucene needs at least one hit to collect: maxDoc counts every document, so it returns all
      // matches, and Math.max keeps n at 1 on an empty index.
      int n = (maxResults > 0) ? maxResults : Math.max(1, reader.maxDoc());
      TopDocs top = searcher.search(parser.parse(query), n);
      List<Document> list = new ArrayList<Document>();
      for (ScoreDoc hit : top.scoreDocs) {
        Document d = searcher.storedFields().document(hit.doc);
        // The score goes only on the returned Document, not into the index.
        d.add(new StoredField("score", Float.toString(hit.score)));
        list.add(d);
      }
      return list;
    }
  }

  /**
   * Makes or adds to a help index: Help INDEX FILE_OR_FOLDER... (see the class description).
   */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("Usage: Help INDEX FILE_OR_FOLDER...");
      System.err.println("  Adds the files, and the explain files (*.exp) under the folders, to the");
      System.err.println("  help search index in folder INDEX.");
      // Too few arguments ends the program with status 1 before the index is touched.
      System.exit(1);
    }
    List<Path> files = new ArrayList<Path>();
    for (int i = 1; i < args.length; i++) {
      // Absolute, normalized paths give a file the same "path" key however it was named, so
      // indexing it again replaces it instead of adding a copy.
      Path p = Paths.get(args[i]).toAbsolutePath().normalize();
      if (Files.isDirectory(p)) {
        try (Stream<Path> s = Files.walk(p)) {
          // The extension is matched ignoring case; sorting gives the same order on every run.
          s.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().toLowerCase().endsWith(".exp")).sorted().forEach(files::add);
        }
      } else if (Files.isRegularFile(p)) {
        files.add(p);
      } else {
        System.err.println("WARN: " + p + " not found");
      }
    }
    IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
    // An existing index is kept and added to; a missing one is created.
    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    try (IndexWriter w = new IndexWriter(FSDirectory.open(Paths.get(args[0])), config)) {
      for (Path f : files) {
        // Explain files are read as UTF-8.
        String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        String title = "";
        // \R matches any line break, so the title is found in files with CRLF or LF line endings.
        for (String line : text.split("\\R")) {
          if (line.trim().length() > 0) {
            title = line.trim();
            break;
          }
        }
        String path = f.toString();
        Document d = new Document();
        // A StringField is not split into words, so the exact path works as the Term of
        // updateDocument.
        d.add(new StringField("path", path, Field.Store.YES));
        d.add(new StoredField("title", title));
        // Only searched, not stored, so results carry just path, title and score.
        d.add(new TextField(CONTENTS, text, Field.Store.NO));
        // Deletes any document with the same path, then adds this one.
        w.updateDocument(new Term("path", path), d);
      }
    }
    System.out.println("Indexed " + files.size() + " files in " + new File(args[0]).getAbsolutePath());
  }
}
