/*
 * Runs the sensor end to end on the sample folder, building and scanning it through
 * CppDependExample with the folder's sonar-project.properties, so the CppDepend command named
 * there is actually executed. The tests check the saved measures and issues, the case with no
 * matching project, and a failing run.
 */
package org.sonar.plugins.cxx.cppdepend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;

import org.junit.Test;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.command.CommandException;

public class CppDependSensorTest {

  private static final File SAMPLE = new File("sample").getAbsoluteFile();

  /**
   * Builds new extensions and a new scanned context on each call, so tests share no state.
   */
  private static SensorContextTester analyse(MapSettings settings) throws Exception {
    SensorContextTester context = CppDependExample.scan(SAMPLE, settings);
    CppDependExample.extension(CppDependExample.extensions(settings.asConfig()), Sensor.class).execute(context);
    return context;
  }

  @Test
  public void savesTheMeasuresAndIssuesOfTheReport() throws Exception {
    SensorContextTester context = analyse(CppDependExample.settings(SAMPLE));
    String project = context.project().key();

    assertThat(context.measure(project + ":src/shape.cpp", CoreMetrics.NCLOC).value()).isEqualTo(9);
    // Comes from CCDist [1, 1, 0, 0, 0, 0, 0] of shape.cpp, one count per bound.
    assertThat(context.measure(project + ":src/shape.cpp", CoreMetrics.FUNCTION_COMPLEXITY_DISTRIBUTION).value())
        .isEqualTo("1=1;2=1;4=0;6=0;8=0;10=0;12=0");
    assertThat(context.measure(project, Metrics.NORMALIZED_DISTANCE).value()).isEqualTo(0.12);
    // The report's lines on src/gone.cpp, which is not indexed, are skipped.
    assertThat(context.allIssues()).extracting(issue -> issue.ruleKey().toString(),
        issue -> issue.primaryLocation().inputComponent().key(),
        issue -> issue.primaryLocation().textRange() == null ? 0 : issue.primaryLocation().textRange().start().line())
        .containsExactlyInAnyOrder(
            tuple("cpp-cppdepend:Avoidtoobigmethods", project + ":src/shape.cpp", 7),
            tuple("cpp-cppdepend:Avoidprintf&amp;scanf", project + ":src/shape.h", 0));
  }

  @Test
  public void savesNoProjectMeasureWhenTheReportHasNoProjectOfItsName() throws Exception {
    // No project in the report is named Other, so the parser returns no json and the sensor saves
    // nothing for the project.
    SensorContextTester context = analyse(CppDependExample.settings(SAMPLE).setProperty("sonar.projectName", "Other"));

    assertThat(context.measures(context.project().key())).isEmpty();
  }

  @Test(expected = CommandException.class)
  public void aProjectFileThatDoesNotExistEndsInCommandException() throws Exception {
    // The CommandException escapes unwrapped, because the sensor's catch covers only
    // report-reading errors.
    analyse(CppDependExample.settings(SAMPLE).setProperty("sonar.cppdepend.cdproj", "sample/missing.cdproj"));
  }
}
