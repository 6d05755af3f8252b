/*
 * Checks each KEYWORD function against data files that HEADERMOD creates. These include putting,
 * adding, getting and deleting keywords, scoped access to the main header and to dotted names,
 * listing, and dumping to and loading from a .key text file. The other two tests convert numbered
 * state-vector keywords into a state-vector file and back, and time-code keywords into a packet
 * file and back. Every step runs as one HeadermodTest.run session whose printed output is then
 * searched.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KEYWORD: each function on the keywords of a data file, state vectors and time codes. */
public class KeywordTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Places each test's files in its own temporary folder, so names may repeat across tests.
   */
  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  @Test
  public void listsGetsPutsAddsDeletesDumpsAndLoads() throws Exception {
    String f = path("kw");
    // GET takes key/result pairs: FREQ 1.5e6 lands in F and prints as 1500000, and N (stored as
    // L:N) lands in NN as 3. With scope=pos, the name X resolves to POS.X.
    String out = HeadermodTest.run("headermod/create " + f + " size=4",
        "keyword put " + f + " FREQ 1.5e6 L:N 3 NAME \"a b\" POS.X 3 POS.X.UNITS 5 POS.Y 4",
        "keyword add " + f + " NAME two", "keyword/scope=main put " + f + " MK xyz",
        "keyword get " + f + " FREQ F N NN", "say \"^F ^NN\"",
        "keyword/scope=pos get " + f + " X PX", "say \"PX=^PX\"",
        "keyword del " + f + " FREQ", "keyword list " + f, "keyword/scope=pos list " + f,
        "keyword fget " + f, "keyword tget " + f + " T", "results T", "keyword/flat=false tget " + f + " T2",
        "results T2.POS", "keyword bogus " + f);
    // Only F and NN are printed; the intermediate result N is unused.
    assertTrue(out, out.contains("1500000 3\n"));
    assertTrue(out, out.contains("PX=3\n"));
    assertTrue(out, out.contains("==== MAIN HEADER ==================================\nMK                         = XYZ\n"));
    assertTrue(out, out.contains("N                        L = 3\nNAME                       = a b\n"));
    // ADD given an unquoted value stores it upper-cased, so two is listed as TWO.
    assertTrue(out, out.contains("NAME                       = TWO\n"));
    assertTrue(out, !out.contains("FREQ                     D"));
    assertTrue(out, out.contains("POS.X                    D = 3.0\nPOS.Y                    D = 4.0\n"));
    assertTrue(out, out.contains("POS.X.UNITS    = 5.0"));
    assertTrue(out, out.contains("Unsupported function: BOGUS"));
    String dump = new String(Files.readAllBytes(new File(f + ".key").toPath()));
    // FGET writes f.key with a [MAIN] section followed by an [EXT] section, and each typed keyword
    // carries its type prefix, such as L: or A:.
    assertTrue(dump, dump.startsWith("[MAIN]\nMK=XYZ\n[EXT]\nL:N=3\nA:NAME=a b\n"));
    // The .key file is replaced by hand, so that FPUT loads exactly these two extended keywords.
    Files.write(new File(f + ".key").toPath(), "[EXT]\nD:G=2.5\nNOTE=loaded\n".getBytes());
    out = HeadermodTest.run("keyword fput " + f, "keyword list " + f);
    assertTrue(out, out.contains("G                        D = 2.5\nNOTE                       = loaded\n"));
    assertTrue(out, !out.contains("POS.Y"));                  // FPUT replaces the extended keywords
    // The main-header keyword MK written earlier survives FPUT.
    assertTrue(out, out.contains("MK                         = XYZ"));
  }

  @Test
  public void convertsStateVectorsAndTimeCodes() {
    String f = path("sv"), sv = path("sv5k"), k = path("tc"), pk = path("tcpk"), k2 = path("tc2");
    // The two numbered sets (ETIM, POS, VEL with suffixes 1 and 2) become two records of the
    // state-vector file. Record 1 is the second set, whose POSY is 420000.
    String out = HeadermodTest.run("headermod/create " + f + " size=1",
        "keyword put " + f + " D:USE_SV_KEYWORDS 1 D:ETIM1 2240611200 D:POSX1 6378137 D:POSY1 0 D:POSZ1 0"
            + " D:VELX1 0 D:VELY1 7000 D:VELZ1 0 D:ETIM2 2240611260 D:POSX2 6378137 D:POSY2 420000 D:POSZ2 0"
            + " D:VELX2 0 D:VELY2 7000 D:VELZ2 0",
        "keyword svget/e " + f + " " + sv, "status " + sv, "datalist " + sv,
        "headermod/create " + path("sv2") + " size=1", "keyword svput/v " + path("sv2") + " " + sv,
        "keyword get " + path("sv2") + " POSY_VEC PY", "say \"PY=^PY\"",
        "headermod/create " + k + " size=200",
        "keyword put " + k + " D:TC_WHOLE_1 2240611200 D:TC_FRAC_1 0.25 D:TC_OFFSET_1 0 D:TCSAMPLE_1 1"
            + " D:TC_WHOLE_2 2240611201 D:TC_FRAC_2 0.25 D:TC_OFFSET_2 0 D:TCSAMPLE_2 101",
        "keyword tcget/i/x " + k + " " + pk, "status " + pk + " SZ=N XD=XD", "say \"packets=^N delta=^XD\"",
        "headermod/create " + k2 + " size=200", "keyword tcset/i/x " + k2 + " " + pk,
        "keyword get " + k2 + " TC_WHOLE_2 W TCSAMPLE_2 S", "say \"W=^W S=^S\"");
    assertTrue(out, out.contains("Type        :  5001"));
    assertTrue(out, out.contains("Ref frame   :  ECR"));
    assertTrue(out, out.contains("Component   :  POS      Format=VD Offset=0 Units=DISTANCE_M"));
    assertTrue(out, out.contains("1: {POS=\"(6378137.0,420000.0,0.0)\",VEL=\"(0.0,7000.0,0.0)\""));
    // SVPUT writes each component back as a vector across the records, so POSY_VEC holds 0 from
    // set 1 and 420000 from set 2.
    assertTrue(out, out.contains("PY=(0.0,420000.0)"));
    // Time codes at samples 1 and 101 give 2 packets that lie 101 - 1 = 100 samples apart.
    assertTrue(out, out.contains("packets=2.0 delta=100.0"));
    // TCSET restores the second time code, whole second and sample, in the new file.
    assertTrue(out, out.contains("W=2240611201 S=101"));
  }

  @Test
  public void timeCodeSamplesSurviveUnequalPacketSizes() {
    String k = path("tcu"), pk = path("tcupk"), k2 = path("tcu2");
    // Three time codes at samples 1, 101 and 251 leave gaps of 100 and 150. The round trip must
    // still give back 101 and 251.
    String out = HeadermodTest.run("headermod/create " + k + " size=300",
        "keyword put " + k + " D:TC_WHOLE_1 100 D:TCSAMPLE_1 1 D:TC_WHOLE_2 101 D:TCSAMPLE_2 101"
            + " D:TC_WHOLE_3 102 D:TCSAMPLE_3 251",
        "keyword tcget/i/x " + k + " " + pk, "headermod/create " + k2 + " size=300",
        "keyword tcset/i/x " + k2 + " " + pk, "keyword get " + k2 + " TCSAMPLE_2 A TCSAMPLE_3 B", "say \"S=^A,^B\"");
    assertTrue(out, out.contains("S=101,251"));
  }
}
