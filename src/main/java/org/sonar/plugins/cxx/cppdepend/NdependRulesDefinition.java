/*
 * Registers the rule repository for the cxx language, filling it from rules XML that RulesCreator
 * derives from a CppDepend project file. The file path comes from the sonar.cppdepend.cdproj
 * setting; if it is unset, empty or not a regular file, the classpath resource /Template.cdproj is
 * converted instead. Any exception is logged rather than thrown, so define returns normally even
 * when no rules were loaded.
 */
package org.sonar.plugins.cxx.cppdepend;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionXmlLoader;

public class NdependRulesDefinition implements RulesDefinition {

  
  private static final Logger LOG = LoggerFactory.getLogger(NdependRulesDefinition.class);
  private final RulesDefinitionXmlLoader xmlLoader;
  private final Configuration configuration;


  public static final String RULES_RESOURCE = "/org/sonar/plugins/cppdepend/rules.xml";
  public static final String REPOSITORY_KEY = "cpp-cppdepend";
  public NdependRulesDefinition(RulesDefinitionXmlLoader xmlLoader, Configuration configuration) {
    this.xmlLoader = xmlLoader;
    this.configuration = configuration;
  }

  @Override
  public void define(Context context) {
    LOG.info("Defining rules for CppDepend...");
    
    NewRepository repository = context.createRepository(REPOSITORY_KEY, "cxx");
    repository.setName("CppDepend - cpp");

    try {
      // A missing setting becomes an empty string so it takes the fallback path below.
      String rulesPath = configuration.get("sonar.cppdepend.cdproj").orElse("");
      
      if (!rulesPath.isEmpty()) {
        File f = new File(rulesPath);
        if (f.exists() && f.isFile()) {
           String rules = RulesCreator.fromFile(f).parse();
           // The rules text is encoded and decoded as UTF-8 on both sides so non-ASCII names
           // survive the round trip.
           InputStream stream = new ByteArrayInputStream(rules.getBytes(Charsets.UTF_8));
           
           xmlLoader.load(repository, new InputStreamReader(stream, Charsets.UTF_8));
           repository.done();
           // Returning here keeps the template from also being loaded into the same repository.
           return; // success
        }
      }

      // fallback to internal Template.cdproj if path not provided or invalid
      InputStream xmlStream = getClass().getResourceAsStream("/Template.cdproj");
      if (xmlStream != null) {
        String rules = RulesCreator.fromFile(xmlStream).parse();
        InputStream stream = new ByteArrayInputStream(rules.getBytes(Charsets.UTF_8));
        xmlLoader.load(repository, new InputStreamReader(stream, Charsets.UTF_8));
        repository.done();
      } else {
        // getResourceAsStream gives null when the resource is absent; the repository is then not
        // marked done.
        LOG.error("Default Template.cdproj not found in resources!");
      }
    } catch (IOException e) {
      LOG.error("Failed to retrieve rules: please check that you defined the sonar.cppdepend.cdproj variable", e);
    } catch (Exception e) {
      LOG.error("Failed to retrieve rules: unexpected exception", e);
    }
  }
}
