/*
 * Checks that the rules repository and the built-in profile, both created through CppDependExample
 * as the container would create them, agree with each other. With sample/sample.cdproj set, the
 * keys, severities and types depend on that project, and the profile activates exactly those keys.
 * With an empty or nonexistent cdproj, both produce the same fixed set, TEMPLATE_RULES. Only
 * sonar.cppdepend.cdproj is set, and no sensor runs.
 */
package org.sonar.plugins.cxx.cppdepend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.rules.RuleType;
import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.server.rule.RulesDefinition;

public class RulesTest {

  /**
   * The keys expected whenever the configured cdproj cannot be used.
   */
  private static final String[] TEMPLATE_RULES = {
      "Methodstoolong", "Methodstoocomplex", "Typeswithtoomanymethods", "Avoiddeepinheritance", "Uncheckedformatstrings"};

  private static List<Object> extensions(String cdproj) throws ReflectiveOperationException {
    // Each call builds a fresh set of extensions, so no state carries over between cdproj values.
    return CppDependExample.extensions(new MapSettings().setProperty("sonar.cppdepend.cdproj", cdproj).asConfig());
  }

  private static RulesDefinition.Repository repository(List<Object> extensions) {
    RulesDefinition.Context context = new RulesDefinition.Context();
    CppDependExample.extension(extensions, RulesDefinition.class).define(context);
    // cpp-cppdepend is also the repository part of the issue keys in CppDependSensorTest.
    return context.repository("cpp-cppdepend");
  }

  private static List<String> ruleKeys(List<Object> extensions) {
    return repository(extensions).rules().stream().map(RulesDefinition.Rule::key).collect(Collectors.toList());
  }

  private static List<String> profileRuleKeys(List<Object> extensions) {
    BuiltInQualityProfilesDefinition.Context context = new BuiltInQualityProfilesDefinition.Context();
    CppDependExample.extension(extensions, BuiltInQualityProfilesDefinition.class).define(context);
    // The profile is looked up by language and name, and only this repository's rules are kept.
    return context.profile("cxx", "CppDepend").rules().stream()
        .filter(rule -> rule.repoKey().equals("cpp-cppdepend")).map(rule -> rule.ruleKey()).collect(Collectors.toList());
  }

  @Test
  public void definesTheRulesOfTheConfiguredCdproj() throws ReflectiveOperationException {
    RulesDefinition.Repository repository = repository(extensions("sample/sample.cdproj"));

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

  @Test
  public void profileActivatesTheRulesOfTheConfiguredCdproj() throws ReflectiveOperationException {
    List<Object> extensions = extensions("sample/sample.cdproj");

    // Five keys that match the repository's in any order, so each defined rule is active exactly
    // once and no other rule is active.
    assertThat(profileRuleKeys(extensions)).hasSize(5).containsExactlyInAnyOrderElementsOf(ruleKeys(extensions));
  }

  @Test
  public void withoutAValidCdprojTheBundledTemplateAndRulesXmlGiveTheSameRules() throws ReflectiveOperationException {
    // An empty value and a path to no file both take the same fallback.
    for (String cdproj : new String[] {"", "sample/missing.cdproj"}) {
      List<Object> extensions = extensions(cdproj);

      assertThat(ruleKeys(extensions)).containsExactlyInAnyOrder(TEMPLATE_RULES);
      assertThat(profileRuleKeys(extensions)).containsExactlyInAnyOrder(TEMPLATE_RULES);
    }
  }
}
