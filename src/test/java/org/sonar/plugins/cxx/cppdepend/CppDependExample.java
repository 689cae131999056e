/*
 * main walks the extensions in registration order and acts on three kinds. A RulesDefinition
 * prints its repositories, a BuiltInQualityProfilesDefinition prints its profiles' active rules,
 * and a Sensor runs on a freshly scanned context whose measures and issues are then printed; other
 * extensions are created but do nothing. settings, scan, extensions and extension are shared with
 * the tests, which build their contexts the same way.
 */
package org.sonar.plugins.cxx.cppdepend;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionXmlLoader;
import org.sonar.api.utils.Version;

/**
 * Plays SonarQube's part for the plugin, and no more, on a project folder (sample by default):
 * creates the plugin's extensions as SonarQube's container does, with the properties of the
 * folder's sonar-project.properties; prints the rules and the built-in profile that they define;
 * then indexes the folder's C and C++ files, runs the sensor on them and prints the measures and
 * issues that it saved.
 */
public class CppDependExample {

  public static void main(String[] args) throws Exception {
    // The folder must hold sonar-project.properties; the relative default resolves against the
    // working directory.
    File folder = new File(args.length > 0 ? args[0] : "sample").getAbsoluteFile();
    MapSettings settings = settings(folder);
    // The properties reach the extensions as a Configuration, so a constructor asking for one gets
    // these values.
    for (Object extension : extensions(settings.asConfig())) {
      if (extension instanceof RulesDefinition) {
        RulesDefinition.Context context = new RulesDefinition.Context();
        ((RulesDefinition) extension).define(context);
        for (RulesDefinition.Repository repository : context.repositories()) {
          System.out.println("Rules of repository " + repository.key() + " (" + repository.language() + "):");
          repository.rules().forEach(rule -> System.out.println(
              "  " + rule.key() + " | " + rule.name() + " | " + rule.severity() + " | " + rule.type()));
        }
      } else if (extension instanceof BuiltInQualityProfilesDefinition) {
        BuiltInQualityProfilesDefinition.Context context = new BuiltInQualityProfilesDefinition.Context();
        ((BuiltInQualityProfilesDefinition) extension).define(context);
        // The context groups profiles first by language and then by name, hence the two nested
        // loops.
        context.profilesByLanguageAndName().values().forEach(profiles -> profiles.values().forEach(profile -> {
          System.out.println("Active rules of profile " + profile.name() + " (" + profile.language() + "):");
          profile.rules().forEach(rule -> System.out.println("  " + rule.repoKey() + ":" + rule.ruleKey()));
        }));
      } else if (extension instanceof Sensor) {
        // Each sensor gets its own freshly scanned context with a new work directory.
        SensorContextTester context = scan(folder, settings);
        ((Sensor) extension).execute(context);
        for (InputFile file : context.fileSystem().inputFiles(context.fileSystem().predicates().all())) {
          System.out.println("Measures of " + file + ": " + measures(context, file.key()));
        }
        System.out.println("Measures of the project: " + measures(context, context.project().key()));
        System.out.println("Issues:");
        for (Issue issue : context.allIssues()) {
          // A file-level issue has no text range and prints - instead of a line.
          System.out.println("  " + issue.ruleKey() + " | " + issue.primaryLocation().inputComponent() + " | line "
              + (issue.primaryLocation().textRange() == null ? "-" : issue.primaryLocation().textRange().start().line())
              + " | " + issue.primaryLocation().message());
        }
      }
    }
  }

  private static String measures(SensorContextTester context, String componentKey) {
    // Sorted so that the printed order does not depend on how the context stores measures.
    return context.measures(componentKey).stream().map(measure -> measure.metric().key() + "=" + measure.value())
        .sorted().collect(Collectors.joining(", "));
  }

  /** The properties of the folder's sonar-project.properties. */
  static MapSettings settings(File folder) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(folder.toPath().resolve("sonar-project.properties"))) {
      properties.load(reader);
    }
    MapSettings settings = new MapSettings();
    settings.addProperties(properties);
    return settings;
  }

  /** A scanner's context on the folder, with its C and C++ source files indexed as language cxx. */
  static SensorContextTester scan(File folder, MapSettings settings) throws IOException {
    SensorContextTester context = SensorContextTester.create(folder).setSettings(settings);
    // A new temporary directory on each call, so CppDepend's report files land outside the scanned
    // folder and runs don't share them.
    context.fileSystem().setWorkDir(Files.createTempDirectory("cppdepend"));
    try (Stream<Path> paths = Files.walk(folder.toPath())) {
      // matches needs the whole path to match, so one of these extensions must end it; the match
      // is case-sensitive, so Shape.CPP is not indexed.
      for (Path path : paths.filter(p -> p.toString().matches(".*\\.(c|cc|cpp|cxx|h|hh|hpp|hxx)")).collect(Collectors.toList())) {
        // Files get the key project:relative path, such as project + :src/shape.cpp as the tests
        // expect, and their content is read as UTF-8 for line metadata.
        context.fileSystem().add(TestInputFileBuilder.create(context.project().key(), folder, path.toFile())
            .setLanguage("cxx").initMetadata(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).build());
      }
    }
    return context;
  }

  /**
   * Creates each extension that CppDependPlugin registers as SonarQube's container does: through
   * its constructor, handing in the Configuration, a RulesDefinitionXmlLoader or another extension.
   */
  static List<Object> extensions(Configuration configuration) throws ReflectiveOperationException {
    Plugin.Context context = new Plugin.Context(
        SonarRuntimeImpl.forSonarQube(Version.create(7, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY));
    new CppDependPlugin().define(context);
    // Seed instances that constructors may ask for besides the extensions themselves.
    List<Object> components = new ArrayList<>(List.of(configuration, new RulesDefinitionXmlLoader()));
    List<Object> extensions = new ArrayList<>();
    for (Object extension : context.getExtensions()) {
      // Registered classes come back as Class objects; each is built, or reused from components if
      // an earlier constructor already needed it.
      extensions.add(component((Class<?>) extension, context.getExtensions(), components));
    }
    return extensions;
  }

  /**
   * Finds an instance for type: first an existing component of that type, otherwise the first
   * registered class assignable to it, built by resolving each constructor parameter the same way.
   * Example: building NdependQualityProfile resolves its NdependRulesFetcher parameter; a fetcher
   * built earlier is reused, so later constructors and the loop in extensions share one instance.
   */
  private static Object component(Class<?> type, List<?> classes, List<Object> components)
      throws ReflectiveOperationException {
    for (Object component : components) {
      if (type.isInstance(component)) {
        return component;
      }
    }
    for (Object extension : classes) {
      if (type.isAssignableFrom((Class<?>) extension)) {
        // Each registered class needs a public constructor; if it has several, whichever
        // reflection lists first is used.
        Constructor<?> constructor = ((Class<?>) extension).getConstructors()[0];
        Object[] parameters = new Object[constructor.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
          parameters[i] = component(constructor.getParameterTypes()[i], classes, components);
        }
        Object component = constructor.newInstance(parameters);
        // Recorded so that every later request for this type gets the same instance.
        components.add(component);
        return component;
      }
    }
    throw new IllegalStateException("Nothing provides " + type.getName());
  }

  static <T> T extension(List<Object> extensions, Class<T> type) {
    // Returns the first extension of the type in the list; if none matches, orElseThrow ends in
    // NoSuchElementException.
    return extensions.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
  }
}
