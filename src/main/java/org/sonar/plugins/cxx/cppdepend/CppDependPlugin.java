package org.sonar.plugins.cxx.cppdepend;

import org.sonar.api.Plugin;

/**
 * Entry point of the plugin: registers its extensions with SonarQube.
 */
public class CppDependPlugin implements Plugin {

  @Override
  public void define(Context context) {
    // SonarQube instantiates these classes and passes one into another's constructor where that
    // constructor asks for it.
    context.addExtensions(NdependRulesDefinition.class, NdependRulesFetcher.class, NdependQualityProfile.class,
        CppDependSensor.class, Metrics.class);
  }
}
