/*
 * Declares the plugin's own SonarQube metrics: PPLOC per file, the project's design ratios and
 * counts, and a DATA metric for the classes JSON. Each is built by metric with a cppdepend_ key
 * prefix and the CppDepend domain, and getMetrics hands all ten to SonarQube.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;

/**
 * The measures of CppDepend that no core metric holds: PPLOC per file, and the project's values
 * of ProjectMetrics.
 */
public class Metrics implements org.sonar.api.measures.Metrics {

  public static final Metric<Integer> PPLOC = metric("pploc", "PPLOC", Metric.ValueType.INT);
  public static final Metric<Double> ABSTRACTNESS = metric("abstractness", "Abstractness", Metric.ValueType.FLOAT);
  public static final Metric<Double> INSTABILITY = metric("instability", "Instability", Metric.ValueType.FLOAT);
  public static final Metric<Double> DISTANCE = metric("distance", "Distance", Metric.ValueType.FLOAT);
  public static final Metric<Double> NORMALIZED_DISTANCE = metric("normalized_distance", "Normalized distance", Metric.ValueType.FLOAT);
  public static final Metric<Double> RELATIONAL_COHESION = metric("relational_cohesion", "Relational cohesion", Metric.ValueType.FLOAT);
  public static final Metric<Integer> AFFERENT_COUPLING = metric("afferent_coupling", "Afferent coupling", Metric.ValueType.INT);
  public static final Metric<Integer> EFFERENT_COUPLING = metric("efferent_coupling", "Efferent coupling", Metric.ValueType.INT);
  public static final Metric<Integer> NAMESPACES = metric("namespaces", "Namespaces", Metric.ValueType.INT);
  public static final Metric<String> CLASSES_JSON = metric("classes_json", "Classes", Metric.ValueType.DATA);

  /**
   * The type parameter comes from the field it is assigned to, so that declared type must agree
   * with the ValueType: Integer for INT, Double for FLOAT, String for DATA. Example: key pploc
   * becomes cppdepend_pploc.
   */
  private static <G extends Serializable> Metric<G> metric(String key, String name, Metric.ValueType type) {
    return new Metric.Builder("cppdepend_" + key, name, type).setDomain("CppDepend").create();
  }

  @Override
  public List<Metric> getMetrics() {
    // Lists each constant above exactly once.
    return Arrays.asList(PPLOC, ABSTRACTNESS, INSTABILITY, DISTANCE, NORMALIZED_DISTANCE, RELATIONAL_COHESION,
        AFFERENT_COUPLING, EFFERENT_COUPLING, NAMESPACES, CLASSES_JSON);
  }
}
