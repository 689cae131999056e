package org.sonar.plugins.cxx.cppdepend;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.Configuration;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.rule.RulesDefinitionXmlLoader;
import org.sonar.api.utils.Version;

/**
 * Plays SonarQube's part for the plugin, and no more.
 */
public class CppDependExample {

  /**
   * Creates each extension that CppDependPlugin registers as SonarQube's container does: through
   * its constructor, handing in the Configuration, a RulesDefinitionXmlLoader or another extension.
   */
  static List<Object> extensions(Configuration configuration) throws ReflectiveOperationException {
    Plugin.Context context = new Plugin.Context(
        SonarRuntimeImpl.forSonarQube(Version.create(7, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY));
    new CppDependPlugin().define(context);
    List<Object> components = new ArrayList<>(List.of(configuration, new RulesDefinitionXmlLoader()));
    List<Object> extensions = new ArrayList<>();
    for (Object extension : context.getExtensions()) {
      extensions.add(component((Class<?>) extension, context.getExtensions(), components));
    }
    return extensions;
  }

  private static Object component(Class<?> type, List<?> classes, List<Object> components)
      throws ReflectiveOperationException {
    for (Object component : components) {
      if (type.isInstance(component)) {
        return component;
      }
    }
    for (Object extension : classes) {
      if (type.isAssignableFrom((Class<?>) extension)) {
        Constructor<?> constructor = ((Class<?>) extension).getConstructors()[0];
        Object[] parameters = new Object[constructor.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
          parameters[i] = component(constructor.getParameterTypes()[i], classes, components);
        }
        Object component = constructor.newInstance(parameters);
        components.add(component);
        return component;
      }
    }
    throw new IllegalStateException("Nothing provides " + type.getName());
  }

  static <T> T extension(List<Object> extensions, Class<T> type) {
    return extensions.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
  }
}
