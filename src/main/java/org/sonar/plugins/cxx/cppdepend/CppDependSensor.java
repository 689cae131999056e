/*
 * Runs CppDepend through NDependExecutor so that it writes an XML report into the scanner's work
 * directory, then reads that report with three parsers in turn. Per-file metrics become file
 * measures, the project entry named like sonar.projectName becomes project measures, and rule
 * violations become issues. Entries whose path matches no indexed file are logged and skipped. A
 * report that cannot be read or parsed stops the analysis with an IllegalStateException.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputComponent;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.ce.measure.RangeDistributionBuilder;
import org.sonar.api.config.Configuration;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.measures.Metric;
import org.sonar.api.rule.RuleKey;
import org.sonar.plugins.cxx.cppdepend.CppDependResultParser.CppDependError;
import org.xml.sax.SAXException;

/**
 * Runs CppDepend on the analysed project, then saves the measures and issues of its XML report.
 */
public class CppDependSensor implements Sensor {

  private static final Logger LOG = LoggerFactory.getLogger(CppDependSensor.class);
  // SonarQube's bounds of function complexity; CCDist counts the methods of each range in order.
  private static final Number[] FUNCTION_BOUNDS = {1, 2, 4, 6, 8, 10, 12};

  @Override
  public void describe(SensorDescriptor descriptor) {
    // The scanner runs this sensor only for projects that have files of language cxx.
    descriptor.name("CppDepend").onlyOnLanguage("cxx");
  }

  @Override
  public void execute(SensorContext context) {
    Configuration config = context.config();
    // Both report paths sit in the work directory, but only the XML one is read below, so the
    // executor must have written it before the try block.
    File xmlReport = new File(context.fileSystem().workDir(), "cppdepend-report.xml");
    // Unset properties reach the executor as empty strings; its exceptions are not caught here and
    // end the analysis unchanged.
    new NDependExecutor().execute(config.get("sonar.cppdepend.executable").orElse(""),
        config.get("sonar.cppdepend.cdproj").orElse(""), xmlReport,
        new File(context.fileSystem().workDir(), "cppdepend-report.json"));
    try {
      for (CppDependFileMetric fm : SonarResultParser.fromFile(xmlReport).parse()) {
        saveFileMeasures(context, fm);
      }
      saveProjectMeasures(context,
          ProjectResultParser.fromFile(xmlReport).parse(config.get("sonar.projectName").orElse("")));
      for (CppDependError error : CppDependResultParser.fromFile(xmlReport).parse()) {
        saveIssue(context, error);
      }
    } catch (IOException | SAXException | ParserConfigurationException | XPathExpressionException e) {
      throw new IllegalStateException("Cannot read the CppDepend report " + xmlReport, e);
    }
  }

  private static InputFile inputFile(SensorContext context, String path) {
    FileSystem fs = context.fileSystem();
    // hasPath takes the report's path as given, either relative to the project base directory or
    // absolute; no match gives null.
    InputFile file = fs.inputFile(fs.predicates().hasPath(path));
    if (file == null) {
      LOG.info("Skipping '{}' of the CppDepend report: no indexed file has that path", path);
    }
    return file;
  }

  private static void saveFileMeasures(SensorContext context, CppDependFileMetric fm) {
    InputFile file = inputFile(context, fm.path);
    if (file == null) {
      return;
    }
    save(context, file, CoreMetrics.NCLOC, fm.nloc);
    save(context, file, CoreMetrics.LINES, fm.ploc);
    save(context, file, CoreMetrics.COMMENT_LINES, fm.comments);
    save(context, file, CoreMetrics.COMPLEXITY, fm.cc);
    save(context, file, CoreMetrics.PUBLIC_API, fm.papi);
    save(context, file, CoreMetrics.PUBLIC_UNDOCUMENTED_API, fm.upapi);
    save(context, file, CoreMetrics.CLASSES, fm.nbclasses);
    save(context, file, CoreMetrics.FUNCTIONS, fm.nbmethods);
    save(context, file, CoreMetrics.FILES, fm.nbfiles);
    save(context, file, Metrics.PPLOC, fm.pploc);
    // Example: CCDist [1, 1, 0, 0, 0, 0, 0] adds one method at bound 1 and one at bound 2, giving
    // 1=1;2=1;4=0;6=0;8=0;10=0;12=0. Each bound is the low end of its own range, so adding at
    // FUNCTION_BOUNDS[i] counts into range i.
    RangeDistributionBuilder distribution = new RangeDistributionBuilder(FUNCTION_BOUNDS);
    for (int i = 0; i < Math.min(FUNCTION_BOUNDS.length, fm.CCDist.size()); i++) {
      distribution.add(FUNCTION_BOUNDS[i], fm.CCDist.get(i));
    }
    save(context, file, CoreMetrics.FUNCTION_COMPLEXITY_DISTRIBUTION, distribution.build());
  }

  private static void saveProjectMeasures(SensorContext context, ProjectMetrics pm) {
    // A null json means no project in the report had the wanted name; nothing is saved for the
    // project then, so no zero values get stored.
    if (pm.json == null) {
      LOG.info("The CppDepend report holds no project of this project's name");
      return;
    }
    InputComponent project = context.project();
    save(context, project, Metrics.ABSTRACTNESS, toDouble(pm.Abstractness));
    save(context, project, Metrics.INSTABILITY, toDouble(pm.Instability));
    save(context, project, Metrics.DISTANCE, toDouble(pm.dist));
    save(context, project, Metrics.NORMALIZED_DISTANCE, toDouble(pm.ndist));
    save(context, project, Metrics.RELATIONAL_COHESION, toDouble(pm.rc));
    save(context, project, Metrics.AFFERENT_COUPLING, pm.ac);
    save(context, project, Metrics.EFFERENT_COUPLING, pm.ec);
    save(context, project, Metrics.NAMESPACES, pm.nbnamespaces);
    save(context, project, Metrics.CLASSES_JSON, pm.json);
  }

  private static void saveIssue(SensorContext context, CppDependError error) {
    InputFile file = inputFile(context, error.path);
    if (file == null) {
      return;
    }
    // Issues go to the repository that NdependRulesDefinition declares, under the key that
    // CppDependResultParser derived from the query name.
    NewIssue issue = context.newIssue().forRule(RuleKey.of(NdependRulesDefinition.REPOSITORY_KEY, error.ruleKey));
    NewIssueLocation location = issue.newLocation().on(file).message(error.name);
    if (error.line > 0) {
      location.at(file.selectLine(error.line));
    }
    issue.at(location).save();
  }

  // The float's decimal text, so that 0.12f is saved as 0.12 and not 0.11999999731779099.
  private static double toDouble(float value) {
    return Double.parseDouble(Float.toString(value));
  }

  private static <T extends Serializable> void save(SensorContext context, InputComponent on, Metric<T> metric, T value) {
    context.<T>newMeasure().on(on).forMetric(metric).withValue(value).save();
  }
}
