/*
 * Reads sample/sample.xml directly with the three report parsers, with no scanner and no CppDepend
 * run, pinning the raw values that the sensor later turns into measures and issues.
 */
package org.sonar.plugins.cxx.cppdepend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ReportParsersTest {

  private static final File REPORT = new File("sample/sample.xml");

  @Test
  public void readsFileMetrics() throws Exception {
    List<CppDependFileMetric> files = SonarResultParser.fromFile(REPORT).parse();

    // containsExactly pins the report order, and src/gone.cpp is listed because the parser does
    // not check what is indexed.
    assertThat(files).extracting("path", "nloc", "ploc", "pploc", "comments", "cc", "papi", "upapi", "nbclasses", "nbmethods", "nbfiles")
        .containsExactly(
            tuple("src/shape.cpp", 9, 12, 10, 0, 3, 2, 2, 0, 2, 1),
            tuple("src/shape.h", 16, 18, 0, 1, 0, 6, 5, 3, 4, 1),
            tuple("src/gone.cpp", 5, 5, 5, 0, 1, 0, 0, 0, 1, 1));
    assertThat(files.get(0).CCDist).containsExactly(1, 1, 0, 0, 0, 0, 0);
    // A file with no distribution gets an empty list, so the sensor's loop adds no counts for it.
    assertThat(files.get(1).CCDist).isEmpty();
  }

  @Test
  public void readsTheNamedProjectWithCommaDecimals() throws Exception {
    ProjectMetrics pm = ProjectResultParser.fromFile(REPORT).parse("Sample");

    assertThat(pm).extracting("Abstractness", "Instability", "dist", "ndist", "rc", "ac", "ec", "nbnamespaces")
        .containsExactly(0.33f, 0.5f, 0.17f, 0.12f, 1.25f, 2, 1, 1);
    assertThat(pm.json).contains("\"name\":\"Shape\"", "\"name\":\"Circle\"", "\"LCOM\":\"0.5\"").doesNotContain("__Globals");

    ProjectMetrics none = ProjectResultParser.fromFile(REPORT).parse("Other");
    // With no project of that name, json stays null, which is what the sensor checks, and the
    // counts stay at zero.
    assertThat(none.json).isNull();
    assertThat(none.ac).isZero();
  }

  @Test
  public void readsViolationsWithTheKeysOfTheirRules() throws Exception {
    assertThat(CppDependResultParser.fromFile(REPORT).parse()).extracting("ruleKey", "name", "path", "line")
        .containsExactly(
            tuple("Avoidtoobigmethods", "Avoid too big, methods", "src/shape.cpp", 7),
            tuple("Avoidprintf&amp;scanf", "Avoid printf & scanf", "src/shape.h", 0),
            tuple("Avoidprintf&amp;scanf", "Avoid printf & scanf", "src/gone.cpp", 3));
  }
}
