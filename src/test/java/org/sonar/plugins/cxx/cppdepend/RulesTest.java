package org.sonar.plugins.cxx.cppdepend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import org.junit.Test;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.rules.RuleType;
import org.sonar.api.server.rule.RulesDefinition;

public class RulesTest {

  static RulesDefinition.Repository repository(MapSettings settings) throws ReflectiveOperationException {
    RulesDefinition.Context context = new RulesDefinition.Context();
    CppDependExample.extension(CppDependExample.extensions(settings.asConfig()), RulesDefinition.class).define(context);
    return context.repository("cpp-cppdepend");
  }

  @Test
  public void definesTheRulesOfTheConfiguredCdproj() throws ReflectiveOperationException {
    RulesDefinition.Repository repository = repository(new MapSettings().setProperty("sonar.cppdepend.cdproj", "sample/sample.cdproj"));

    assertThat(repository.language()).isEqualTo("cxx");
    // Inactive queries and groups, skipped groups, unnamed queries and a repeated name give no rule.
    assertThat(repository.rules()).extracting(r -> r.key(), r -> r.name(), r -> r.severity(), r -> r.type())
        .containsExactlyInAnyOrder(
            tuple("Avoidtoobigmethods", "Avoid too big, methods", "MAJOR", RuleType.CODE_SMELL),
            tuple("Avoidmethodswithtoomanyparameters", "Avoid methods with too many parameters", "CRITICAL", RuleType.CODE_SMELL),
            tuple("Keepclassessmall", "Keep classes small", "MINOR", RuleType.CODE_SMELL),
            tuple("Avoidprintf&amp;scanf", "Avoid printf & scanf", "CRITICAL", RuleType.VULNERABILITY),
            tuple("Nullpointerdereference", "Null pointer dereference", "MAJOR", RuleType.BUG));
  }
}
